/*
 * Moves keyboard focus to the command window's command_line as soon as that window opens.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CommandWindowOpenAdapter extends WindowAdapter {
  private final CommandWindow commandWindow;

  CommandWindowOpenAdapter(CommandWindow commandWindow) {
    this.commandWindow = commandWindow;
  }

  public void windowOpened(WindowEvent e) {
    commandWindow.command_line.requestFocus();
  }
}
