/*
 * Collects the telnet host, port, remote login and password prompts, prompt character, SAS
 * command, user ID and password, and hands them to a ConnectSAS object. The constructor builds a
 * grid-bag form and shows it. Each field starts with a default, or with the values a previous
 * submit stored on the ConnectSAS when reshow is set. Pressing Enter in a field moves focus down
 * the form. Enter in the password field, or OK, checks the user ID and port, writes host, port and
 * a set of prompt/response entries into the info map, disposes the dialog and calls loginDone;
 * Cancel disposes it and calls disconnect. addNotify and its static helpers center the dialog over
 * its parent frame.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class LoginDialog extends Dialog implements ActionListener {

	/**
	 * Gap in pixels between the buttons, and the extra inset that insets() adds on every side;
	 * with 2, a default inset of 4 becomes 6.
	 */
	int border = 2;

	Button OK = null;

	Button Cancel = null;

	TextField userid = null;

	TextField password = null;

	TextField hostf = null;

	TextField promptf = null;

	TextField promptl = null;

	TextField promptp = null;

	TextField portf = null;

	TextField sCom = null;
	
	/**
	 * Source of the reshow values (host, port, info) and target of a submit, which writes those
	 * same members before calling loginDone; Cancel calls its disconnect instead.
	 */
	ConnectSAS applet = null ;

	Frame parent = null ;
	/**
	 * debugTelnetConnectClient is put into info only when this is checked at submit; leaving it
	 * unchecked does not remove an entry that an earlier submit made.
	 */
	Checkbox debugOption = null;
	/**
	 * setVisible(true) is the last step, so a modal dialog blocks here until OK, Cancel or the
	 * window close ends it. With reshow true, the ConnectSAS must already hold host, port and the
	 * info keys read below, which are the keys actionPerformed writes.
	 */
	public LoginDialog(Frame parent, String title,
					   boolean modal, ConnectSAS applet, boolean reshow) {
		super(parent, title, modal);
		this.applet = applet;

		setLayout(new BorderLayout(4,4));

		Panel workPanel = new Panel();
		add("Center", workPanel);

		// Buttons
		Panel btnPanel = new Panel();
		btnPanel.setLayout(new BorderLayout());

		Panel innerBtnPanel = new Panel();
		innerBtnPanel.setLayout(new GridLayout(1, 3, border, border));

		// The button row sits at the East edge of the south panel, so the buttons line up on the
		// right.
		btnPanel.add("East", innerBtnPanel);
		add("South", btnPanel);

			GridBagLayout grid = new GridBagLayout();
			workPanel.setLayout(grid);

			// Create attribute input fields
			Label labelh = new Label("Host:", Label.RIGHT);
			// Each row puts a right-aligned label in column 0 with no horizontal weight and the
			// field in columns 1 to 2 with weight 1, so any extra width goes to the fields.
			addToPanel(workPanel, labelh, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL );
			hostf = new TextField(12);
			hostf.addActionListener(this);
			addToPanel(workPanel, hostf, 1, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);
			hostf.setText("telnet-host.example");
			// Reshow replaces the default with the host saved on the ConnectSAS by the previous
			// submit.
			if(reshow) 
				hostf.setText(applet.host);

			Label label = new Label("Port:", Label.RIGHT);
			addToPanel(workPanel, label, 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
			portf = new TextField(12);
			portf.addActionListener(this);
			addToPanel(workPanel, portf, 1, 1, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);
			portf.setText("2323");
			if(reshow) 
				portf.setText(String.valueOf(applet.port));

			Label labellp = new Label("Remote Login Prompt:", Label.RIGHT);
			addToPanel(workPanel, labellp, 0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL);
			promptl = new TextField(12);
			promptl.addActionListener(this);
			addToPanel(workPanel, promptl, 1, 2, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);
			promptl.setText("Username:");
			if(reshow) 
				promptl.setText((String) applet.info.get("prompt1"));

			Label labelpp = new Label("Remote Password Prompt:", Label.RIGHT);
			addToPanel(workPanel, labelpp, 0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL);
			promptp = new TextField(12);
			promptp.addActionListener(this);
			addToPanel(workPanel, promptp, 1, 3, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);
			promptp.setText("Password:");
			if(reshow)
				promptp.setText((String) applet.info.get("prompt2"));;

			Label labelp = new Label("Remote User Prompt Char:", Label.RIGHT);
			addToPanel(workPanel, labelp, 0, 4, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL);
			promptf = new TextField(12);
			promptf.addActionListener(this);
			addToPanel(workPanel, promptf, 1, 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);
			promptf.setText(">");
			if(reshow) 
				promptf.setText((String) applet.info.get("prompt3"));;

			Label labels = new Label("SAS Command:", Label.RIGHT);
			addToPanel(workPanel, labels, 0, 5, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL);
			sCom = new TextField(12);
			sCom.addActionListener(this);
			addToPanel(workPanel, sCom, 1, 5, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);


			  sCom.setText("/801p0/usrlibsas/sas -dmr -nosyntaxcheck -noterminal -cleanup -config /801p0/usrlibsas/sasv8.cfg -set SASROOT /801p0/usrlibsas");

			if(reshow) 
				sCom.setText((String) applet.info.get("response3"));;

			Label label1 = new Label("User ID:", Label.RIGHT);
			addToPanel(workPanel, label1, 0, 6, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL);
			userid = new TextField(12);
			userid.addActionListener(this);
			addToPanel(workPanel, userid, 1, 6, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);
			if(reshow)
				userid.setText((String) applet.info.get("userName"));

			Label label2 = new Label("Password:", Label.RIGHT);
			addToPanel(workPanel, label2, 0, 7, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL);
			password = new TextField(12);
			// Only the display is masked; getText still returns the typed characters, and those go
			// into info on submit.
			password.setEchoCharacter('*');
			password.addActionListener(this);
			addToPanel(workPanel, password, 1, 7, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);
			if(reshow)
				password.setText((String) applet.info.get("password"));

			debugOption = new Checkbox("Enable TelnetConnection Debug Option", false);

			// Row 8 is left empty and GridBagLayout gives an empty row no height, so the checkbox
			// sits directly below the password row.
			addToPanel(workPanel, debugOption, 1, 9, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);


		  	// put spacer above bottom of panel
		  	addToPanel(workPanel, new Label(" "), 0, 10, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);


		OK = new Button("OK");
		OK.addActionListener(this);
		innerBtnPanel.add(OK);
		Cancel = new Button("Cancel");
		Cancel.addActionListener(this);
		innerBtnPanel.add(Cancel);

		/* closing the dialog exits the application */
		addWindowListener(new WindowAdapter() {
			// Closing the window ends the whole program, while Cancel only disposes the dialog and
			// calls disconnect.
			public void windowClosing(WindowEvent evt) {
				dispose();
			   	System.exit(0);
			}
		});		

		addWindowListener(new WindowAdapter() {
			// Focus starts on the user ID, skipping the prefilled host and prompt fields.
			public void windowOpened(WindowEvent e) { 
				userid.requestFocus();
			}
		});

		pack();

		// setSize after pack replaces the packed size with a fixed 600 by 350.
		setSize(600, 350);

		setVisible(true);
	}


	/**
	 * Respond to action events.
	*/

	public void actionPerformed(ActionEvent evt) {
 		// check every button for the source of the event
        	Object obj = evt.getSource();

		// The Cancel test here and below are exclusive, and since the source is a single object,
		// at most one of the field checks that follow can match.
		if( obj != Cancel) {
			if(obj == hostf) {
				// Enter moves focus along host, port, login prompt, password prompt, prompt char,
				// SAS command, user ID, password. The listener is taken off the next field while
				// focus moves and is added back right after.
				portf.setCaretPosition(0);
				portf.removeActionListener(this);
				portf.requestFocus();
				portf.addActionListener(this);
			}
			if(obj == portf) {
				promptl.setCaretPosition(0);
				promptl.removeActionListener(this);
				promptl.requestFocus();
				promptl.addActionListener(this);
			}
			if(obj == promptl) {
				promptp.setCaretPosition(0);
				promptp.removeActionListener(this);
				promptp.requestFocus();
				promptp.addActionListener(this);
			}
			if(obj == promptp) {
				promptf.setCaretPosition(0);
				promptf.removeActionListener(this);
				promptf.requestFocus();
				promptf.addActionListener(this);
			}
			if(obj == promptf) {
				sCom.setCaretPosition(0);
				sCom.removeActionListener(this);
				sCom.requestFocus();
				sCom.addActionListener(this);
			}
			if(obj == sCom) {
				userid.setCaretPosition(0);
				userid.removeActionListener(this);
				userid.requestFocus();
				userid.addActionListener(this);
			}
			if(obj == userid) {
				password.setCaretPosition(0);
				password.removeActionListener(this);
				password.requestFocus();
				password.addActionListener(this);
			}
			// Enter in the password field submits just as OK does.
			if(obj == password || obj == OK) {
					/* need some validation here */
					String uid = userid.getText().trim();
					if(uid.length() == 0) {
						// The error dialog needs a Frame owner, so the component tree is walked up
						// from this dialog to the first Frame.
						Component tmp = this;
						while(tmp != null && !(tmp instanceof Frame))
							tmp = tmp.getParent();
						MessageDialog errorMsg = new MessageDialog((Frame) tmp, applet, MessageDialog.ERROR, "A User ID must be supplied.", null, null);
						errorMsg.show();
						// Returning leaves the dialog open, with nothing written to the
						// ConnectSAS.
						return;
						}
				// host is written before the port is parsed, so a rejected port still leaves the
				// new host on the ConnectSAS.
				applet.host = hostf.getText().trim();

				// A port that is empty or not a number is refused, and the dialog stays.
				try {
					applet.port = Integer.parseInt(portf.getText().trim());
				} catch (NumberFormatException nfe) {
					new MessageDialog((Frame) getParent(), applet, MessageDialog.ERROR, "A Port number must be supplied.", null, null).show();
					return;
				}

				// Three prompt/response steps are stored. Steps 1 and 2 have empty responses and
				// are named by userNameResponse and passwordResponse. Step 3 answers the prompt
				// char with the untrimmed SAS command.
				applet.info.put("prompt1", promptl.getText().trim());
				applet.info.put("promptTimeout1", "0");
				applet.info.put("response1", "");

				applet.info.put("prompt2", promptp.getText().trim());
				applet.info.put("promptTimeout2", "0");
				applet.info.put("response2", "");
				applet.info.put("userNameResponse", "response1");
				applet.info.put("passwordResponse", "response2");

				applet.info.put("prompt3", promptf.getText().trim());
				applet.info.put("promptTimeout3", "0");
				applet.info.put("response3", sCom.getText());
				applet.info.put("responseTimeout3",  "0");

				applet.info.put("sasPortTagTimeout", "0");
				applet.info.put("lineTerminator", "\r");
				applet.info.put("encryptionPolicy", "optional");

				applet.info.put("userName", uid);
				applet.info.put("password", password.getText().trim());

				// set telnetconnect debug
				if( debugOption.getState() ) {
					applet.info.put("debugTelnetConnectClient", "On");
				}
				
				// The dialog is disposed before loginDone, so the ConnectSAS continues with the
				// dialog already gone.
				dispose();
				applet.loginDone();
			}
		}
		// Cancel discards the form; nothing entered is stored before disconnect.
		if( obj == Cancel) {
			dispose();
			applet.disconnect();
		}

	}


    /**
     * Centers the dialog over its parent once its peer exists. For a parent Frame at (100,50)
     * sized 800 by 600 and a preferred size of 400 by 300, the dialog moves to (300,200).
     */
    public synchronized void addNotify() {
	super.addNotify();
	Point listPoint = getParent().location();
	Point point = screenPoint(getParent(), listPoint);
	move(point.x + (getParent().size().width - preferredSize().width) / 2,
	     point.y + (getParent().size().height - preferredSize().height) / 2);
    }


    /**
     * Walks up the parent chain until it reaches a Frame; a null component returns null.
     */
    protected static Frame frameFromComponent(Component component) {
	if (component == null)
	    return null;

	while (!(component instanceof Frame))
	    component = component.getParent();

	return (component != null) ? (Frame)component : null;
    }


    /**
     * Sums the locations of component and its ancestors up to its Frame.
     */
    protected static Point screenPoint(Component component,Point point) {
	Frame frame = frameFromComponent(component);
	return relativePoint(component,frame,point);
    }

    /**
     * Adds the locations of aComponent and of each parent up to and including bComponent, which
     * must be aComponent or one of its ancestors. If aComponent is a Frame at (100,50), the loop
     * is skipped and the result is (100,50); a panel at (10,20) inside it gives (110,70).
     */
    protected static Point relativePoint(Component aComponent, Component bComponent, Point point) {
	Point bPoint = new Point(0,0);

	while (!aComponent.equals(bComponent)) {
	    Point componentLocation = aComponent.location();
	    bPoint.x += componentLocation.x;
	    bPoint.y += componentLocation.y;
	    aComponent = aComponent.getParent();
	}
	Point componentLocation = aComponent.location();
	bPoint.x += componentLocation.x;
	bPoint.y += componentLocation.y;
	return bPoint;
    }
    /**
     * Widen the default insets by the border width on every side.
     */
    public java.awt.Insets insets() {
	    // Default insets of 25, 4, 4, 4 become 27, 6, 6, 6 when border is 2.
	    java.awt.Insets inset = super.insets();
	    return new java.awt.Insets(inset.top + border, inset.left + border,
	    inset.bottom + border, inset.right + border);
    }



    protected void addToPanel(Panel panel, Component component, int gridX, int gridY,
    int gridW, int gridH, double weightX, double weightY, int anchor, int fill) {
	// The panel must use GridBagLayout because its layout is cast to one below; fresh constraints
	// per call keep settings from carrying over between components.
	GridBagConstraints c = new GridBagConstraints();
	c.gridx = gridX;
	c.gridy = gridY;
	c.gridwidth = gridW;
	c.gridheight = gridH;
	c.anchor = anchor;
	c.fill = fill;
	c.weightx = weightX;
	c.weighty = weightY;
	c.insets = new java.awt.Insets(0, 0, 0, 0);	// no insets on any side
	((GridBagLayout)panel.getLayout()).setConstraints(component,c);
	panel.add(component);
    }


}
