/*
 * Shows a text area with font, style and size choices and prints its text over as many pages as it
 * needs. The Print button's listener opens a print job through PrintData, sets the chosen font
 * through ChangeFont, then draws the text line by line. When the bottom margin is reached it ends
 * the page and starts a new graphics. These inner classes share the job, the current page
 * graphics, the saved font settings and the line height through fields of the enclosing frame, so
 * PrintData must run before ChangeFont and the drawing loop.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

public class PrintDemo extends Frame {

    /**
     * Asks the toolkit for a print job, which shows the print dialog, and stores it in pj. If the
     * user cancels, pj is null and g is not set. Under Communicator a print privilege is requested
     * first.
     */
    class PrintData {
	public int pageWidth, pageHeight;
	PrintData(String jobName) {
	    if(isCommunicator()) 
		PrivilegeManager.enablePrivilege("UniversalPrintJobAccess");
	    pj = getToolkit().getPrintJob(PrintDemo.this, jobName, null);
	    if (pj != null) {
		pageWidth = pj.getPageDimension().width;
		pageHeight = pj.getPageDimension().height;
		g = pj.getGraphics();
	    }
	}
    }

    /**
     * Sets the font on the current page graphics and keeps face, style and size so later pages can
     * repeat them; with no graphics it does nothing.
     */
    class ChangeFont {
	ChangeFont(String face, int style, int point) {
	    if (g != null) {
		g.setFont(new Font(face, style, point));
		keepface = face;
		keepstyle = style;
		keeppoint = point;
		stringHeight = g.getFontMetrics().getHeight();
	    }
	}

	int stringWidth (String s) {
	    return g.getFontMetrics().stringWidth(s);
	}

	/**
	 * Returns the enclosing frame's stringHeight, so resetting that field on a new page is seen
	 * here too.
	 */
	int stringHeight () {
	    return stringHeight;
	}

    }

    class PrintListener implements ActionListener {
	
	public void actionPerformed(ActionEvent e) {
	    
	    PrintData pd = new PrintData("Janus Applet");
	    ChangeFont cf = null;
	    
	    // A cancelled print dialog leaves pj null and ends the action.
	    if (pd == null || pj == null) return;
	    
	    String s = textarea.getText();
	    
	    int fsize = Integer.parseInt(sizes.getSelectedItem());
	    
	    String style = styles.getSelectedItem();
	    
	    if(style.equalsIgnoreCase("PLAIN")) {
		cf = new ChangeFont(faces.getSelectedItem(), Font.PLAIN, fsize);
	    }
	    else if(style.equalsIgnoreCase("BOLD")) {
		cf = new ChangeFont(faces.getSelectedItem(), Font.BOLD, fsize);
	    }
	    else if(style.equalsIgnoreCase("ITALIC")) {
		cf = new ChangeFont(faces.getSelectedItem(), Font.ITALIC, fsize);
	    }
	    else {
		// Only BOLD+ITALIC reaches this branch; Font.BOLD plus Font.ITALIC gives style 3.
		cf = new ChangeFont(faces.getSelectedItem(), Font.BOLD + Font.ITALIC, fsize);
	    }
	    
	    g.setColor(Color.black);
	    
	    // Each character of the line separator is a delimiter, and empty tokens are never
	    // returned, so blank lines are dropped from the printout.
	    StringTokenizer st = new StringTokenizer(s, System.getProperty("line.separator"));
	    
	    // Margins are fractions of the page. On a 612 by 792 page, x is 19, y starts at 49, and
	    // lines are drawn while y stays below 693, which is the height minus an eighth.
	    int x = pd.pageWidth/32;
	    int y = pd.pageHeight/16;
	    while (st.hasMoreTokens()) {
		while (y < pd.pageHeight - pd.pageHeight/8 && st.hasMoreTokens()) {
		    String temp = st.nextToken();
		    // Try as we might we can't work carriage control chars 
		    // into this handy little routine. 
		    if (temp.length() > 1)
			temp.replace('\n', ' ');
		    g.drawString(temp, x, y);
		    y += cf.stringHeight();
		}
		// Disposing the graphics ends the current page; a new one is fetched only if text remains.
		g.dispose();
		if (st.hasMoreTokens()) {
		    g = pj.getGraphics();
		    // A new page graphics starts with its own default font, so the saved face, style and
		    // size are applied again and the line height is recomputed.
		    g.setFont(new Font(keepface, keepstyle, keeppoint));
		    stringHeight = g.getFontMetrics().getHeight();
		    y = pd.pageHeight/16;
		    g.setColor(Color.black);
		}
	    }
	    // Ending the job after the last page releases it.
	    pj.end();
	}
    }

    Button printText = new Button("Print...");
    Choice faces = new Choice();
    Choice styles = new Choice();
    Choice sizes = new Choice();

    Graphics g;
    PrintJob pj;

    Toolkit tk = Toolkit.getDefaultToolkit();
    Button closeButton = new Button("Close");
    TextArea textarea = new TextArea();
    String keepface;
    /**
     * keeppoint starts at 8; keepface and keepstyle are set only by ChangeFont.
     */
    int keepstyle,keeppoint = 8;
    int stringHeight;
    
    private static Boolean communicator;
    
    public PrintDemo(String text) { 
        super("Print");

	textarea.setText(text);
	
	Panel p = new Panel();
	p.setLayout(new FlowLayout());
	printText.addActionListener(new PrintListener());
	p.add(new Label("Font:"));
	p.add(faces);
	p.add(new Label("Style:"));
	p.add(styles);
	p.add(new Label("Size:"));
	p.add(sizes);
	p.add(printText);
	p.add(closeButton);
	
	setLayout(new BorderLayout());
	add(p, BorderLayout.NORTH);
	add(textarea, BorderLayout.CENTER);
	
	String[] fontList = tk.getFontList();
	for (int i =0; i<fontList.length; i++)  faces.add(fontList[i]);
	faces.select("Serif");
	String[] styleList = {"BOLD","PLAIN","ITALIC", "BOLD+ITALIC"};
	for (int i =0; i<styleList.length; i++)  styles.add(styleList[i]);
	styles.select("PLAIN");
	
	String[] sizeList = {"8","10","12","14"};
	for (int i =0; i<sizeList.length; i++)  sizes.add(sizeList[i]);
	sizes.select("10");
	
	pack();
	resize(700, 400);
	show();
    }

    /**
     * Caches the first result; Communicator counts as present when this class can be loaded.
     */
    public static synchronized boolean isCommunicator() {
	if (communicator == null) {
	    communicator = Boolean.FALSE;
	    // really cheesy check for Communicator
	    try {
		Class.forName("netscape.security.UserDialogHelper");
		communicator = Boolean.TRUE;
	    } catch (Exception e) {}
	}
	return communicator.booleanValue();
    }

    public void setText(String text) {
	textarea.setText(text);
    }

    /**
     * Both the window close and the Close button hide the frame rather than disposing it. The
     * Close button has no listener and is caught here by its label.
     */
    public boolean handleEvent (Event event) {
	if (event.id == Event.WINDOW_DESTROY) {
	    hide();
	    return true;
	}
	if ((event.id == Event.ACTION_EVENT) && (event.arg.equals("Close"))) {
	    hide();
	    return true;
	}
	return false;
    }

}
