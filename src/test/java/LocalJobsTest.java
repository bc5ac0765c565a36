/*
 * Exercises the jobs of Janus that need no SAS session through its real widgets. Each test starts
 * the applet in its viewer with the Login dialog up, then drives buttons, lists, file dialogs and
 * the print dialog through the Janus helper. It waits for the visible outcome rather than calling
 * the job code directly. Files go to a fresh temporary directory for each test, and every window
 * is disposed of afterwards, so the next test finds only its own dialogs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Label;
import java.awt.TextArea;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs that need no SAS session, started as a user starts Janus. */
public class LocalJobsTest {

  /**
   * Written files and pane text use the platform line separator, so expected texts are built with
   * it.
   */
  static final String NL = System.getProperty("line.separator");
  AppletViewer viewer;
  ConnectSAS janus;
  File dir;

  @Before
  public void start() throws Exception {
    viewer = Janus.start();
    janus = (ConnectSAS) viewer.applet;
    dir = Files.createTempDirectory("janus").toFile();
  }

  @After
  public void close() {
    Janus.closeAll();
  }

  /** Answers the modal file dialog that the job opens with the file given. */
  void chooseFile(File file) throws Exception {
    // Waits for the file dialog the job opened, then fills it in and hides it on the event thread.
    // Hiding the modal dialog lets the job go on with the directory and file set here.
    FileDialog fd = Janus.window(FileDialog.class);
    java.awt.EventQueue.invokeLater(() -> {
      fd.setDirectory(file.getParent() + File.separator);
      fd.setFile(file.getName());
      fd.setVisible(false);
    });
  }

  @Test
  public void startShowsThePanesAndTheLoginDialog() throws Exception {
    for (String pane : new String[] { "SAS:Output", "SAS:Log", "SAS:Program Editor" })
      assertNotNull(pane, Janus.find(janus, Label.class, pane));
    assertTrue(janus._status.isShowing());
    LoginDialog login = Janus.window(LoginDialog.class);
    assertEquals("Janus Startup Information", login.getTitle());
    assertFalse(janus.submit.isEnabled());
    assertFalse(janus.commandbutton.isEnabled());
  }

  @Test
  public void closingTheWindowBeforeLoggingOnEndsJanus() throws Exception {
    // Janus.main runs in a JVM of its own because closing the window is expected to end the whole
    // process, which must exit with status 0 within 30 seconds.
    Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "Janus").inheritIO().start();
    try {
      assertTrue(child.waitFor(30, TimeUnit.SECONDS) && child.exitValue() == 0);
    } finally {
      // Kills a child that is still running after a failure or a timeout.
      child.destroyForcibly();
    }
  }

  @Test
  public void anEmptyUserIdIsRefusedAndTheDialogStays() throws Exception {
    LoginDialog login = Janus.window(LoginDialog.class);
    // The ID is spaces only, so it must be refused after trimming.
    login.userid.setText("  ");
    Janus.click(login.OK);
    MessageDialog message = Janus.window(MessageDialog.class);
    assertEquals("A User ID must be supplied.", message.label.getText());
    Janus.click(message.okButton);
    Janus.waitFor("the message to close", () -> !message.isShowing());
    assertTrue(login.isShowing());
    // A second refusal is closed through the window's close box instead of its OK button. Either
    // way the login dialog must stay, and the status must not report it closed.
    Janus.click(login.OK);
    MessageDialog closed = Janus.window(MessageDialog.class);
    Janus.post(new java.awt.event.WindowEvent(closed, java.awt.event.WindowEvent.WINDOW_CLOSING));
    Janus.waitFor("the closed message to go", () -> !closed.isShowing());
    assertTrue(login.isShowing());
    assertFalse("Login Dialog closed.".equals(janus._status.getText()));
  }

  @Test
  public void fontOkChangesThePanesAndWritesThePreferencesAndCancelDoesNot() throws Exception {
    String home = System.getProperty("user.home");
    // user.home points at the temporary directory so the preferences file lands there; the finally
    // block puts the old value back for later tests.
    System.setProperty("user.home", dir.getPath());
    try {
      Janus.click(Janus.button(janus, "Font..."));
      FontDialog font = Janus.window(FontDialog.class);
      font.nameList.select("Courier");
      font.sizeList.select("18");
      // checkbox[1] yields the bold style and checkbox[3] yields bold italic, as the saved values
      // below show.
      font.checkbox_group.setSelectedCheckbox(font.checkbox[1]);
      Janus.click(font.ok);
      Janus.waitFor("the font dialog to close", () -> !font.isShowing());
      for (TextArea pane : new TextArea[] { janus._edit, janus._log, janus._list })
        assertEquals(new Font("Courier", Font.BOLD, 18), pane.getFont());
      Properties prefs = new Properties();
      prefs.load(new java.io.FileInputStream(new File(dir, System.getProperty("user.name") + "_Janus.prefs")));
      assertEquals("Courier-bold-18", prefs.getProperty("ConnectSAS.panelFont"));

      Janus.click(Janus.button(janus, "Font..."));
      FontDialog again = Janus.window(FontDialog.class);
      // Cancel must leave the panes at the size chosen before, 18 and not 8.
      again.sizeList.select("8");
      Janus.click(again.cancel);
      Janus.waitFor("the font dialog to close", () -> !again.isShowing());
      assertEquals(18, janus._edit.getFont().getSize());

      Janus.click(Janus.button(janus, "Font..."));
      FontDialog boldItalic = Janus.window(FontDialog.class);
      boldItalic.checkbox_group.setSelectedCheckbox(boldItalic.checkbox[3]);
      Janus.click(boldItalic.ok);
      Janus.waitFor("the font dialog to close", () -> !boldItalic.isShowing());
      // Only the style changes here, so the saved value keeps Courier and 18 from the first OK.
      prefs.load(new java.io.FileInputStream(new File(dir, System.getProperty("user.name") + "_Janus.prefs")));
      assertEquals("Courier-bolditalic-18", prefs.getProperty("ConnectSAS.panelFont"));
    } finally {
      System.setProperty("user.home", home);
    }
  }

  @Test
  public void openFileLoadsTheEditorAndEnablesSubmit() throws Exception {
    File program = new File(dir, "prog.sas");
    Files.write(program.toPath(), ("data _null_;" + NL + "run;" + NL).getBytes());
    Janus.click(Janus.button(janus, "Open File ..."));
    chooseFile(program);
    Janus.waitFor("the program in the editor", () -> janus._edit.getText().equals("data _null_;" + NL + "run;" + NL));
    assertTrue(janus.submit.isEnabled());
  }

  @Test
  public void saveAsWritesEachPaneToTheChosenFile() throws Exception {
    TextArea[] panes = { janus._list, janus._log, janus._edit };
    Container[] panels = { janus.getListPanel(), janus.getLogPanel(), janus.getEditPanel() };
    for (int i = 0; i < panes.length; i++) {
      // Two line separators give an empty middle line, and the non-ASCII characters check the
      // UTF-8 encoding. The file read back ends with one more separator than the pane text.
      panes[i].setText("pane " + i + NL + NL + "third line åć日");
      File saved = new File(dir, "pane" + i + ".txt");
      Janus.click(Janus.button(panels[i], "Save As ..."));
      chooseFile(saved);
      Janus.waitFor("the status after saving", () -> "Save As Dialog closed".equals(janus._status.getText()));
      assertEquals("pane " + i + NL + NL + "third line åć日" + NL, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }
  }

  @Test
  public void printSendsTheTextToThePrintService() throws Exception {
    // Passes only when a print service that puts PDF files under HOME/PDF writes a new one there;
    // the count taken first tells a new file from older ones.
    File pdfs = new File(System.getenv("HOME"), "PDF");
    int before = pdfs.exists() ? pdfs.list().length : 0;
    janus._edit.setText("data _null_;" + NL + "put 'printed by Janus';" + NL + "run;");
    Janus.click(Janus.button(janus.getEditPanel(), "Print..."));
    PrintDemo print = Janus.window(PrintDemo.class);
    assertEquals(janus._edit.getText(), print.textarea.getText());
    Janus.click(print.printText);
    JDialog dialog = Janus.window(JDialog.class);
    // The print dialog is Swing, so its Print button is pressed on the Swing event thread.
    SwingUtilities.invokeLater(() -> Janus.find(dialog.getContentPane(), AbstractButton.class, "Print").doClick());
    Janus.waitFor("a PDF from the print service", () -> pdfs.exists() && pdfs.list().length > before);
  }

  @Test
  public void viewLargeShowsThePaneTextInTheCurrentFontAndIsReused() throws Exception {
    janus._log.setText("the log");
    Janus.click(Janus.button(janus.getLogPanel(), "View Large"));
    ViewLarge large = Janus.window(ViewLarge.class);
    assertEquals("the log", large.textarea.getText());
    assertEquals(janus.panelFont, large.textarea.getFont());
    Janus.click(large.button);
    Janus.waitFor("View Large to hide", () -> !large.isShowing());
    janus.changeFont("Serif", Font.ITALIC, 14);
    janus._edit.setText("the program");
    Janus.click(Janus.button(janus.getEditPanel(), "View Large"));
    // The second View Large shows the same window, now holding the editor's text in the font set
    // by changeFont.
    assertSame(large, Janus.window(ViewLarge.class));
    assertEquals("the program", large.textarea.getText());
    assertEquals(new Font("Serif", Font.ITALIC, 14), large.textarea.getFont());
  }

  @Test
  public void clearEmptiesEachPaneAndGreysSubmit() throws Exception {
    TextArea[] panes = { janus._list, janus._log, janus._edit };
    Container[] panels = { janus.getListPanel(), janus.getLogPanel(), janus.getEditPanel() };
    janus._edit.setText("proc print;run;");
    // Submit is made enabled first, so the last assertion shows that clearing turned it off.
    Janus.waitFor("Submit to be enabled", () -> janus.submit.isEnabled());
    for (int i = 0; i < panes.length; i++) {
      panes[i].setText("text " + i);
      Janus.click(Janus.button(panels[i], "Clear"));
      int pane = i;
      Janus.waitFor("the pane to clear", () -> panes[pane].getText().isEmpty());
    }
    assertFalse(janus.submit.isEnabled());
  }
}
