import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;

/** Drives Janus as a user would: through the stand-in host, its real buttons, keys and dialogs. */
class Janus {

  /** Run in a JVM of its own: starts Janus and closes its window while the Login dialog is up. */
  public static void main(String[] args) throws Exception {
    // The closing must end this JVM by itself: the test that starts this process checks for exit
    // value 0.
    post(new java.awt.event.WindowEvent(start(), java.awt.event.WindowEvent.WINDOW_CLOSING));
  }

  static AppletViewer start(String... parameters) throws Exception {
    AppletViewer viewer = new AppletViewer(new ConnectSAS(), parameters);
    // Returns only once a LoginDialog is showing, so every caller starts from the logon state.
    window(LoginDialog.class);
    return viewer;
  }

  static void waitFor(String what, BooleanSupplier condition) throws Exception {
    // Polls every 50 ms for up to 30 s and fails the test rather than hang.
    for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(50))
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
    // Then lets the events posted so far run, so later checks see their effects.
    sync();
  }

  /** Waits until the events posted so far have been handled. */
  static void sync() throws Exception {
    // Returns once every event queued before this empty task has been dispatched; it must not be
    // called on the event thread itself.
    EventQueue.invokeAndWait(() -> {});
  }

  /** The newest showing window of that type, waited for. */
  static <T extends Window> T window(Class<T> type) throws Exception {
    // An array so the lambda can set it; the last match in getWindows order wins.
    Object[] found = new Object[1];
    waitFor("a " + type.getName(), () -> {
      for (Window w : Window.getWindows())
        if (type.isInstance(w) && w.isShowing()) found[0] = w;
      return found[0] != null;
    });
    return type.cast(found[0]);
  }

  static boolean showing(Class<? extends Window> type) {
    for (Window w : Window.getWindows())
      if (type.isInstance(w) && w.isShowing()) return true;
    return false;
  }

  /** The first component of that type below c whose label or text is the one given. */
  static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component child : c.getComponents()) {
      // Only Buttons, Labels and Swing buttons carry a text that is matched here; other components
      // never match.
      if (type.isInstance(child) && text.equals(child instanceof Button ? ((Button) child).getLabel()
          : child instanceof Label ? ((Label) child).getText()
          : child instanceof javax.swing.AbstractButton ? ((javax.swing.AbstractButton) child).getText() : null))
        return type.cast(child);
      // Depth first: a child's subtree is searched before its later siblings.
      if (child instanceof Container) {
        T t = find((Container) child, type, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  static Button button(Container c, String label) {
    Button b = find(c, Button.class, label);
    if (b == null) fail("no button " + label);
    return b;
  }

  /** A click on a button, Enter in a text field, or a double click on the list item selected. */
  static void click(Component c) {
    // The command AWT itself sends: the button label, the field text or the selected item. Any
    // other component type throws ClassCastException.
    String command = c instanceof Button ? ((Button) c).getLabel()
        : c instanceof TextField ? ((TextField) c).getText() : ((java.awt.List) c).getSelectedItem();
    // Posted, not dispatched, so the handler runs later on the event thread; wait or sync before
    // checking its effect.
    post(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, command));
  }

  /** A single click on a list item. */
  static void pick(java.awt.List list, String item) {
    for (int i = 0; i < list.getItemCount(); i++)
      if (list.getItem(i).equals(item)) list.select(i);
    // select fires no ItemEvent, so the event a user's click would cause is posted here.
    post(new java.awt.event.ItemEvent(list, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, item, java.awt.event.ItemEvent.SELECTED));
  }

  static void type(TextField field, String text) {
    // setText fires no action; the click stands for Enter.
    field.setText(text);
    click(field);
  }

  /** A key pressed in c, as after a click into it: c gets the focus first, as posted keys go to the focus owner. */
  static void press(Component c, int key, int modifiers) throws Exception {
    c.requestFocus();
    waitFor("the focus on " + c.getClass().getName(), c::isFocusOwner);
    post(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED));
  }

  static void post(java.awt.AWTEvent e) {
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
  }

  static void closeAll() {
    // Hidden windows are disposed too, so the next test finds only its own.
    for (Window w : Window.getWindows()) w.dispose();
  }
}
