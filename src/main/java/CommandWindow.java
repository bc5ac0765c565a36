/*
 * Gives the user a dialog to type a host command, runs it in the remote SAS session as a pipe
 * fileref read by a data step, and shows what that step writes to the log. Enter in the field and
 * the Execute button both lead to runCommand. Close only hides the dialog, so the same instance
 * keeps its text and can be shown again.
 */
import com.ralnoro.net.connect.ConnectClient;
import com.ralnoro.net.connect.ConnectException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs host commands on the remote host through the SAS session, the way RemoteFileList runs its
 * directory commands, and shows their output.
 */
public class CommandWindow extends Dialog implements ActionListener {

  TextField command_line;
  TextArea output;
  Button execute;
  Button quit;

  ConnectClient rconnect;
  TextField status_line;
  ConnectSAS applet;

  public CommandWindow(Frame parent, boolean modal, ConnectClient connection, TextField status, ConnectSAS applet) {
    super(parent, "Host Commands", modal);

    this.rconnect = connection;
    this.status_line = status;
    this.applet = applet;

    Panel commandPanel = new Panel(new BorderLayout());
    commandPanel.add("West", new Label("Host Command:"));
    command_line = new TextField(40);
    command_line.addActionListener(this);
    commandPanel.add("Center", command_line);

    output = new TextArea(15, 80);
    output.setEditable(false);
    output.setFont(applet.panelFont);

    Panel bttn_panel = new Panel(new FlowLayout(FlowLayout.RIGHT));
    bttn_panel.add(execute = new Button("Execute"));
    bttn_panel.add(quit = new Button("Close"));
    execute.addActionListener(this);
    quit.addActionListener(this);

    add("North", commandPanel);
    add("Center", output);
    add("South", bttn_panel);
    addWindowListener(new CommandWindowOpenAdapter(this));
    pack();
  }

  public void setCommandText(String text) {
    command_line.setText(text);
  }

  /**
   * Any event other than Close, from Execute or from Enter in the field, runs the trimmed command;
   * text that is blank or all spaces does nothing.
   */
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == quit) {
      status_line.setText("Closing Command Dialog");
      hide();
    } else if (command_line.getText().trim().length() > 0) {
      runCommand(command_line.getText().trim());
    }
  }

  /**
   * Pipes the command's output into the log with notes and source off, and shows it.
   */
  void runCommand(String command) {
    status_line.setText("Running host command: " + command);
    try {
      // Notes and source echo are turned off before the log is cleared, so the log read after the
      // pipe step holds only the lines that put _infile_ writes, one for each line of the
      // command's output.
      rconnect.rsubmit("options nonotes nosource;run;");
      rconnect.clearLogLines();
      // Each single quote is doubled so the command stays inside the quoted SAS string: echo 'a'
      // is sent as echo ''a''.
      rconnect.rsubmit("filename _hostcmd pipe '" + command.replace("'", "''") + "';" +
                       "data _null_;  infile _hostcmd;  input;  put _infile_;run;");
      output.setText(rconnect.getLogLines());
      rconnect.rsubmit("filename _hostcmd CLEAR;options notes source;run;");
      status_line.setText("Host command completed: " + command);
    } catch (ConnectException e) {
      status_line.setText("Host command " + command + " failed.");
    }
    // Selecting the text means the next command typed replaces this one.
    command_line.selectAll();
  }
}
