import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MessageDialog extends Dialog implements ActionListener {

    ConnectSAS applet = null;
    Button okButton = null;
    Button cancelButton = null;
    Button appendButton = null;
    Button replaceButton = null;
    Label label = null;
    Label label2 = null;
    Label label3 = null;
    Label label4 = null;
    Font font = null;
    Panel bttnPanel = null;
    static final int INFO = 0;
    static final int QUESTION = 1;
    static final int ERROR = 2;
    static final int FILESTATUS = 3;
    static final int APPEND = 5;
    static final int REPLACE = 6;
    static final int CANCEL = 7;
    int dlgType;
    String title = null;
    /**
     * Starts as REPLACE, so a caller that reads it after OK or after closing the window gets
     * REPLACE.
     */
    int writeStatus = REPLACE;

    public MessageDialog(Frame parent, ConnectSAS applet, int mode, String message, String message2, String message3) {
	super(parent, true);

	this.applet = applet;
	dlgType = mode;
	
	// Set border layout.
	setLayout(new BorderLayout(15,15));
	// Four rows: message, optional message2, then a blank row and message3 when message3 is given.
	Panel panel = new Panel(new GridLayout(4, 1));
	font = new Font("Courier", Font.BOLD, 18);
	label = new Label(message);
	label.setFont(font);
	panel.add(label);
	if(message2 != null) {
		label2 = new Label(message2);
		label2.setFont(font);
		panel.add(label2);
	}
	if(message3 != null) {
		label3 = new Label("");
		label3.setFont(font);
		panel.add(label3);
		label4 = new Label(message3);
		label4.setFont(font);
		panel.add(label4);
	}

	add("Center", panel);

	// Create an panel with a flow layout for the button.
	bttnPanel = new Panel();
	bttnPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15,15));

	if(dlgType == INFO || dlgType == ERROR) {
		bttnPanel.add(okButton = new Button("OK"));
		okButton.addActionListener(this);
	}
	else if(dlgType == QUESTION) { 
		bttnPanel.add(okButton = new Button("OK"));
		bttnPanel.add(cancelButton = new Button("Cancel"));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}
	else if(dlgType == FILESTATUS) { 
		bttnPanel.add(replaceButton = new Button("Replace"));
		bttnPanel.add(appendButton = new Button("Append"));
		bttnPanel.add(cancelButton = new Button("Cancel"));
		replaceButton.addActionListener(this);
		appendButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}

	add("South", bttnPanel);
	pack();
	// Centers on the parent the same way LoginDialog.addNotify does, but here it happens in the
	// constructor after pack.
	Point listPoint = getParent().location();
	Point point = screenPoint(getParent(), listPoint);
	move(point.x + (getParent().size().width - preferredSize().width) / 2,
	     point.y + (getParent().size().height - preferredSize().height) / 2);

    }
/**
	* public interface methods
*/
    public void setMessage(String message){
	label.setText(message);
    }

    /**
     * Add an OK button to the enabled buttons.
     */
    public void addOkButton() {
	bttnPanel.add(okButton = new Button("OK"));
	okButton.addActionListener(this);
    }

    /**
     * Add an OK button with a label of your choice to the enabled buttons.
     */
    public void addOkButton(String bttnLabel) {
	bttnPanel.add(okButton = new Button(bttnLabel));
	okButton.addActionListener(this);
    }

    /**
     * Add a Cancel button to the enabled buttons.
     */
    public void addCancelButton() {
	bttnPanel.add(cancelButton = new Button("Cancel"));
	cancelButton.addActionListener(this);
    }

    /**
	 * Return the status of the write question asked if the file already exists.
     */
    public int getWriteStatus(){
	return writeStatus;
    }

    /**
     * Add a Cancel button with a label of your choice to the enabled buttons.
     */
    public void addCancelButton(String cancelLabel) {
	bttnPanel.add(cancelButton = new Button(cancelLabel));
	cancelButton.addActionListener(this);
    }

    /**********************************************************************************
     * Handle the events for the dialog buttons.
     * @param    evt  The event object to be handled.
     */
    public void actionPerformed(ActionEvent evt) {

	// Check every button for the source of the event.
	Object obj = evt.getSource();
	if(obj instanceof Button) {
	    // Every button hides the dialog; only buttons that set no status are also disposed.
	    hide();
	    if (obj == appendButton) {
		writeStatus = APPEND;
	    }
	    else if (obj == replaceButton) {
		writeStatus = REPLACE;
	    }
	    else if (obj == cancelButton) {
		writeStatus = CANCEL;
	    }
	    else {
		dispose();
	    }
	}
    }
	
    public boolean handleEvent (Event event) {
	if (event.id == Event.WINDOW_DESTROY) {
	    // closing the window dismisses the dialog; the caller reads the status it has
	    dispose();
	    return true;
	}
	return false;
    }



    protected static Frame frameFromComponent(Component component) {
	if (component == null)
	    return null;

	while (!(component instanceof Frame))
	    component = component.getParent();

	return (component != null) ? (Frame)component : null;
    }


    protected static Point screenPoint(Component component,Point point) {
	Frame frame = frameFromComponent(component);
	return relativePoint(component,frame,point);
    }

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
}
