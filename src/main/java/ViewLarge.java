/*
 * Large-text viewer window: a TextArea set with the given text and font fills the centre, and a
 * right-aligned Close button sits below it. Closing the window or pressing Close only hides the
 * frame, so setText can fill it again and the caller can show it once more.
 */
import java.awt.Button;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;

public class ViewLarge extends Frame {

	Button button = new Button("Close");
	TextArea textarea = new TextArea();
	
/*	ViewLarge constructor
 *	places text of query into the TextArea of this object
 */
	public ViewLarge(String query_text, Font selfont) {	
		super("Large View");
		addComponents();

		textarea.setText(query_text);
		textarea.setFont(selfont);
		textarea.repaint();

		// pack runs first so that peers and layout exist; resize then sets the window to a fixed
		// 700 by 700.
		pack();	resize(700, 700);	
		show();
	}

	void addComponents() {

		add("Center", textarea);

		Panel panel = new Panel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(button);
		
		add("South", panel);
		
	}
	
//	sets text of query into TextArea
	public void setText(String query_text, Font currFont) {

		textarea.setText(query_text);
		textarea.setFont(currFont);
		textarea.repaint();

	}

	public boolean handleEvent(Event e) {				
		
		if (e.id == Event.WINDOW_DESTROY) {
			hide();
			return true;
		}

		// The Close button is matched by its label string, which is the action argument.
		if ((e.id == Event.ACTION_EVENT) && (e.arg.equals("Close"))) {
			hide();
			return true;
		}		

		return false;
	}
}
