/*
 * Puts a yes-or-no question over the applet with OK and Cancel buttons.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Asks whether the running submit is to be cancelled; OK cancels it through the applet, Cancel
 * lets it run on.
 */
public class ConfirmCancel extends Dialog implements ActionListener {

    ConnectSAS applet = null;
    Button okButton = null;
    Button cancelButton = null;

    public ConfirmCancel(Frame parent, String title, boolean modal, ConnectSAS applet) {
	super(parent, title, modal);
	this.applet = applet;

	setLayout(new BorderLayout(15,15));
	add("Center", new Label("Cancel the submitted job?", Label.CENTER));

	Panel bttnPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 15, 15));
	bttnPanel.add(okButton = new Button("OK"));
	bttnPanel.add(cancelButton = new Button("Cancel"));
	okButton.addActionListener(this);
	cancelButton.addActionListener(this);
	add("South", bttnPanel);
	pack();
    }

    /**
     * Either button closes the dialog first. Only OK then calls the applet's confirmDone, so the
     * dialog is already gone while the applet handles it, and Cancel leaves the submitted job
     * alone.
     */
    public void actionPerformed(ActionEvent evt) {
	dispose();
	if (evt.getSource() == okButton) {
	    applet.confirmDone();
	}
    }
}
