/*
 * Table viewer window: a frame that shows a TableView of the given data above a right-aligned
 * Close button, and hides itself on close. The view is built only after the frame is shown, so its
 * parent panel already has real bounds when the view sizes itself.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;

public class dataLarge extends Frame {

	Button button = new Button("Close");
	TableView	view;
	Panel midpanel, botpanel;
	
/*	dataLarge constructor
 *	shows the data in a TableView inside this window
 */
	public dataLarge(JDBCDataBuffer data, String name) {
		super(name);
		addComponents();
		pack();	resize(650, 450);
		show();
		midpanel.hide();
		midpanel.removeAll();
		// By now the frame is shown and laid out, so midpanel has bounds for
		// TableView.getPreferredSize to measure against.
		view = new TableView(data);
		midpanel.add(view);
		midpanel.layout();
		midpanel.show();
		layout();
		Graphics g = getGraphics();
		// paintAll draws the new view at once; the Graphics object is disposed afterwards.
		paintAll(g);
		g.dispose();
	}

	void addComponents() {

		setLayout(new BorderLayout(10, 10));
		
		midpanel = new Panel();
		
		Panel botpanel = new Panel(new FlowLayout(FlowLayout.RIGHT));
		botpanel.add(button);
		add("South", botpanel);
		add("Center", midpanel);
	}

	public boolean handleEvent(Event e) {				
		
		if (e.id == Event.WINDOW_DESTROY) {
			hide();
			return true;
		}

		if ((e.id == Event.ACTION_EVENT) && (e.arg.equals("Close"))) {
			hide();
			return true;
		}		

		return false;
	}
}
