/*
 * Builds and shows an About dialog with two read-only text areas, one holding fixed descriptive
 * text and one listing connection details. The constructor keeps the connection and applet, then
 * calls addComponents to create the panels and widgets. It fills both areas and places the three
 * panels in the dialog's default border layout before showing it. Major and minor version numbers
 * come from the connection, while host, port and an optional router URL are read from fields of
 * the applet.
 */
import com.ralnoro.net.connect.ConnectClient;
import com.ralnoro.net.connect.ConnectException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;

public class AboutDialog extends Dialog {
  TextArea infoarea;
  TextArea appletinfo;
  Label janusLabel;
  Label appletLabel;
  Button quit;
  Panel bttn_panel;
  Panel janusPanel;
  Panel appletPanel;

  ConnectClient rconnect;
  ConnectSAS applet;

  public AboutDialog(Frame parent, boolean modal, ConnectClient connection, ConnectSAS applet) {
    super(parent, "About the Janus Applet", modal);

    this.applet = applet;
    rconnect = connection;

    // addComponents must run first because it creates infoarea, appletinfo and the panels that the
    // following lines write into.
    addComponents();

    infoarea.setText("Janus  \"JAY nus\"   is the sixth of Saturn's known satellites: ");
    infoarea.appendText(System.getProperty("line.separator"));
    infoarea.appendText(System.getProperty("line.separator"));
    infoarea.appendText("orbit:    151,472 km from Saturn");
    infoarea.appendText(System.getProperty("line.separator"));
    infoarea.appendText("diameter: 178 km (196 x 192 x 150)");
    infoarea.appendText(System.getProperty("line.separator"));
    infoarea.appendText("mass:     2.01e18 kg");

    // A ConnectException from either lookup skips the version lines still to come and prints a
    // console message; the host and port lines below are appended anyway.
    try {
      appletinfo.appendText("SAS Major:                  " + rconnect.getMajorSasVersion());
      appletinfo.appendText(System.getProperty("line.separator"));
      appletinfo.appendText("SAS Minor:                  " + rconnect.getMinorSasVersion());
      appletinfo.appendText(System.getProperty("line.separator"));
    } catch (ConnectException e) {
      System.out.println("Could not get Major and Minor SAS Version Numbers");
    }
    appletinfo.appendText("SAS Host :                  " + applet.host);
    appletinfo.appendText(System.getProperty("line.separator"));
    appletinfo.appendText("Port     :                  " + applet.port);
    appletinfo.appendText(System.getProperty("line.separator"));
    // The router URL line appears only when the applet has one, and as the last line it needs no
    // trailing separator.
    if (applet.routerUrl != null) {
      appletinfo.appendText("RouterURL:         " + applet.routerUrl);
    }
    add("North", janusPanel);
    add("Center", appletPanel);
    add("South", bttn_panel);

    // resize and show are the AWT 1.0 forms of setSize and setVisible; for a modal dialog, show
    // blocks until the dialog is disposed.
    resize(350, 300);
    show();
  }

  void addComponents() {
    janusPanel = new Panel();
    janusPanel.setLayout(new java.awt.BorderLayout());

    janusLabel = new Label("Janus Version 1.0, Example Software Ltd");
    infoarea = new TextArea();
    infoarea.setRows(5);
    infoarea.setColumns(35);
    infoarea.setEditable(false);
    janusPanel.add("North", janusLabel);
    janusPanel.add("Center", infoarea);

    appletPanel = new Panel();
    appletPanel.setLayout(new java.awt.BorderLayout());
    appletLabel = new Label("Applet Information");
    appletinfo = new TextArea();
    appletinfo.setEditable(false);
    appletinfo.setRows(5);
    appletinfo.setColumns(35);
    appletPanel.add("North", appletLabel);
    appletPanel.add("Center", appletinfo);

    // A right-aligned flow layout keeps the Close button at the lower right of the dialog.
    bttn_panel = new Panel(new FlowLayout(FlowLayout.RIGHT));
    quit = new Button("Close");
    bttn_panel.add(quit);
  }

  /**
   * In the AWT 1.0 event model, an event aimed at the Close button disposes the dialog, and
   * returning true marks every event as handled.
   */
  public boolean handleEvent(Event e) {
    if (e.target == quit) {
      dispose();
    }
    return true;
  }
}
