/*
 * Drives the applet end to end against a SASHost that is started once for the whole class, with a
 * single user, janus, whose password is secret. Each test logs on through the Login dialog and
 * checks what the applet's fields, status line, dialogs and files show. The helpers build on one
 * another. login fills and submits the dialog and keeps the viewer and applet in fields, logon
 * adds the wait for the connected status, submit assumes a logged-on session, and remoteDialog
 * assumes one too. Tests that log on more than once call Janus.closeAll between sessions, so
 * viewer and janus always point at the current applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.TextArea;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that drive a SAS session, against the SAS host stand-in, as a user starts Janus. */
public class SessionJobsTest {

  /**
   * Expected editor, listing and saved-file texts are built with the platform line separator, so
   * the exact-match assertions follow it.
   */
  static final String NL = System.getProperty("line.separator");
  /**
   * Shared by every test; the tests only read its ports, so one host serves them all.
   */
  static SASHost host;
  AppletViewer viewer;
  ConnectSAS janus;

  @BeforeClass
  public static void startHost() throws Exception {
    // Ports 0 let SASHost bind each loopback service to a free port, which the tests read back
    // through telnetPort() and spawnerPort(); the one-entry user map makes any password but secret
    // a refusal.
    host = new SASHost(0, 0, 0, new File("stubs/sasdata"), Collections.singletonMap("janus", "secret"));
  }

  @AfterClass
  public static void stopHost() {
    host.close();
  }

  @After
  public void close() {
    // Runs after every test, pass or fail, so one test's windows and session do not carry into the
    // next.
    Janus.closeAll();
  }

  /** Fills the Login dialog and presses OK. */
  LoginDialog login(String hostName, int port, String password, String... parameters) throws Exception {
    viewer = Janus.start(parameters);
    janus = (ConnectSAS) viewer.applet;
    LoginDialog login = Janus.window(LoginDialog.class);
    login.hostf.setText(hostName);
    login.portf.setText(String.valueOf(port));
    login.userid.setText("janus");
    login.password.setText(password);
    Janus.click(login.OK);
    // The dialog is returned so a caller can check that a later LoginDialog is a different window.
    return login;
  }

  void logon(int port, String... parameters) throws Exception {
    login("localhost", port, "secret", parameters);
    // Only a successful logon sets this exact status text, so a refused logon fails here instead
    // of passing silently.
    Janus.waitFor("the connection", () -> "SAS initialized, connection complete".equals(janus._status.getText()));
  }

  void submit(String program) throws Exception {
    // Clearing the status first keeps the "completed" text of an earlier submit from satisfying
    // the wait at once.
    janus._status.setText("");
    janus._edit.setText(program);
    Janus.click(janus.submit);
    Janus.waitFor("the submit", () -> "Submit statement completed.".equals(janus._status.getText()));
  }

  String messageAfter(LoginDialog login) throws Exception {
    MessageDialog message = Janus.window(MessageDialog.class);
    // The text is read before OK is clicked, because clicking OK lets the applet move on, for
    // example to a new Login dialog.
    String text = message.label.getText();
    Janus.click(message.okButton);
    return text;
  }

  boolean sessionPageShown() {
    // The ended-session page counts as shown only when the applet has been replaced by a single
    // TextArea whose text has "session has ended".
    return viewer.getComponentCount() == 1 && viewer.getComponent(0) instanceof TextArea
        && ((TextArea) viewer.getComponent(0)).getText().contains("session has ended");
  }

  @Test
  public void logOnShowsTheSessionLogAndEnablesTheButtons() throws Exception {
    logon(host.telnetPort());
    assertTrue(janus._log.getText().contains("SAS"));
    for (String label : new String[] { "Commands ...", "Open Remote ...", "SAS Libraries...", "Exit" })
      assertTrue(label, Janus.button(janus, label).isEnabled());
    // These two save buttons are checked by field, since the loop above finds buttons by their
    // labels.
    assertTrue(janus.saveRemoteButton2.isEnabled() && janus.saveRemoteButton3.isEnabled());
  }

  @Test
  public void aWrongPasswordOrHostShowsItsMessageThenTheLoginDialogAgain() throws Exception {
    LoginDialog login = login("localhost", host.telnetPort(), "wrong");
    assertEquals("A Valid User ID and Password must be supplied.", messageAfter(login));
    LoginDialog again = Janus.window(LoginDialog.class);
    // A fresh dialog is expected, but the user ID, password and port must be carried over into it,
    // as the following asserts check.
    assertTrue(again != login);
    assertEquals("janus", again.userid.getText());
    assertEquals("wrong", again.password.getText());
    assertEquals(String.valueOf(host.telnetPort()), again.portf.getText());

    // The .invalid top-level domain never resolves, so the name lookup itself fails and its
    // exception text is what the message shows.
    again.hostf.setText("no-such-host.invalid");
    Janus.click(again.OK);
    assertEquals("UnknownHostException: no-such-host.invalid", messageAfter(again));
    // A LoginDialog must appear once more after the host error as well.
    Janus.window(LoginDialog.class);
  }

  @Test
  public void cancelInTheLoginDialogShowsTheSessionPage() throws Exception {
    viewer = Janus.start();
    Janus.click(Janus.window(LoginDialog.class).Cancel);
    Janus.waitFor("close.html", this::sessionPageShown);
  }

  @Test
  public void logOnThroughTheRouterAndARouterThatFails() throws Exception {
    // With routerUrl set, the logon goes to the spawner port through the router, and the
    // connection must be the tunneled client.
    logon(host.spawnerPort(), "routerUrl=http://localhost:8888/");
    assertTrue(janus.connection instanceof com.ralnoro.net.connect.TunneledConnectClient);
    submit("%put through the router;");
    assertTrue(janus._log.getText().contains("through the router"));
    Janus.closeAll();

    LoginDialog login = login("localhost", host.spawnerPort(), "wrong", "routerUrl=http://localhost:8888/");
    assertEquals("A Valid User ID and Password must be supplied.", messageAfter(login));
    Janus.closeAll();

    // Correct credentials with a router URL on port 1, where no router is expected to answer, must
    // give the tunneling message and not the password one.
    login = login("localhost", host.spawnerPort(), "secret", "routerUrl=http://localhost:1/");
    assertEquals("Tunneling Error - Unable to start SAS session.", messageAfter(login));
  }

  @Test
  public void submitShowsLogAndOutputAndClearsTheEditor() throws Exception {
    logon(host.telnetPort());
    // The file print statement sends the put text to the listing, so the output window must hold
    // exactly that line and the log the echoed source.
    submit("data _null_;" + NL + "  file print;" + NL + "  put \"Hello from SAS\";" + NL + "run;");
    assertTrue(janus._log.getText().contains("put \"Hello from SAS\";"));
    assertTrue(janus._log.getText().contains("NOTE:"));
    assertEquals("Hello from SAS" + NL, janus._list.getText());
    assertEquals("", janus._edit.getText());

    // A program of blanks must grey out Submit, and F3 must then only report the key; the
    // half-second sleep gives a submit that starts wrongly time to change the log before it is
    // compared.
    janus._edit.setText("   ");
    Janus.waitFor("Submit greyed", () -> !janus.submit.isEnabled());
    String log = janus._log.getText();
    Janus.press(janus._edit, KeyEvent.VK_F3, 0);
    Janus.waitFor("F3", () -> "Submit function key pressed".equals(janus._status.getText()));
    Thread.sleep(500);
    assertEquals(log, janus._log.getText());
    assertEquals("   ", janus._edit.getText());
  }

  @Test
  public void recallBringsBackTheSubmittedProgramsNewestFirst() throws Exception {
    logon(host.telnetPort());
    // Each program is submitted with F3, and the status is cleared afterwards, so the next wait
    // needs a fresh completion.
    for (String program : new String[] { "%put one;", "%put two;" }) {
      janus._edit.setText(program);
      Janus.press(janus._edit, KeyEvent.VK_F3, 0);
      Janus.waitFor("the submit", () -> "Submit statement completed.".equals(janus._status.getText()));
      janus._status.setText("");
    }
    // Each F4 puts one older program in front of what is already recalled: first "%put two;", then
    // "%put one;" above it, then a status saying nothing is left.
    Janus.press(janus._edit, KeyEvent.VK_F4, 0);
    Janus.waitFor("the recall", () -> janus._edit.getText().equals("%put two;" + NL));
    Janus.press(janus._edit, KeyEvent.VK_F4, 0);
    Janus.waitFor("the recall", () -> janus._edit.getText().equals("%put one;" + NL + "%put two;" + NL));
    Janus.press(janus._edit, KeyEvent.VK_F4, 0);
    Janus.waitFor("nothing left", () -> "Nothing to Recall".equals(janus._status.getText()));
  }

  @Test
  public void ctrlCCancelsTheRunningSubmit() throws Exception {
    logon(host.telnetPort());
    long start = System.currentTimeMillis();
    // The x statement runs sleep 30 on the host, so finishing in under 20000 ms shows that the
    // cancel cut the command short.
    janus._edit.setText("x 'sleep 30';");
    Janus.click(janus.submit);
    Janus.waitFor("the submit to start", () -> janus._status.getText().startsWith("Submitting:"));
    Janus.press(janus._edit, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
    ConfirmCancel confirm = Janus.window(ConfirmCancel.class);
    Janus.click(confirm.okButton);
    Janus.waitFor("the cancel", () -> janus._log.getText().contains("cancel"));
    assertTrue(System.currentTimeMillis() - start < 20000);
    // The status is read half a second after the log shows the cancel, giving the applet time to
    // set its final text.
    Thread.sleep(500);
    assertEquals("Submitted Job has ben canceled.", janus._status.getText());
  }

  @Test
  public void f1ShowsTheSessionsVersionHostAndPort() throws Exception {
    logon(host.telnetPort());
    // F1 on the log must open the About dialog, and the padded labels must match the dialog's
    // columns exactly; the port is the telnet logon port, not the session port.
    Janus.press(janus._log, KeyEvent.VK_F1, 0);
    String info = Janus.window(AboutDialog.class).appletinfo.getText();
    assertTrue(info, info.contains("SAS Major:                  9"));
    assertTrue(info, info.contains("SAS Minor:                  4"));
    assertTrue(info, info.contains("SAS Host :                  localhost"));
    assertTrue(info, info.contains("Port     :                  " + host.telnetPort()));
  }

  @Test
  public void aHostCommandRunsOnTheHostAndShowsItsOutput() throws Exception {
    logon(host.telnetPort());
    Janus.click(Janus.button(janus, "Commands ..."));
    CommandWindow commands = Janus.window(CommandWindow.class);
    // Two shell commands on one line; the expected pwd line is this test process's working
    // directory, since the host runs in the same JVM.
    Janus.type(commands.command_line, "echo 'Hello from the host'; pwd");
    Janus.waitFor("the output", () -> commands.output.getText().equals(
        "Hello from the host" + NL + System.getProperty("user.dir") + NL));
    Janus.click(commands.quit);
    Janus.waitFor("the dialog to hide", () -> !commands.isShowing());
  }

  /** Opens the remote file dialog of that button, in that directory. */
  RemoteFileList remoteDialog(String button, File dir) throws Exception {
    // The button is looked up on the edit panel, and the directory typed into the filter text
    // decides what the dialog lists.
    Janus.click(Janus.button(janus.getEditPanel(), button));
    RemoteFileList remote = Janus.window(RemoteFileList.class);
    Janus.type(remote.filterText, dir.getPath());
    Janus.sync();
    return remote;
  }

  @Test
  public void openRemoteListsChangesDirectoryAndIncludesTheFile() throws Exception {
    // A directory holding one file and one subdirectory with its own file, so the test can check
    // both the file list and the directory change.
    File dir = Files.createTempDirectory("remote").toFile();
    new File(dir, "sub").mkdir();
    Files.write(new File(dir, "top.sas").toPath(), "%put top;\n".getBytes());
    Files.write(new File(dir, "sub/inner.sas").toPath(), "%put inner;\n".getBytes());
    logon(host.telnetPort());
    RemoteFileList remote = remoteDialog("Open Remote ...", dir);
    // Only top.sas is at the top level; sub must appear in the directory list, not in the file
    // list.
    assertEquals(1, remote.fileList.getItemCount());
    assertEquals("top.sas", remote.fileList.getItem(0));
    assertTrue(Janus.find(remote, java.awt.Label.class, "Directories") != null);
    // Selecting sub and clicking the list changes directory, which the filter text must then show
    // as the sub path.
    remote.dirList.select(java.util.Arrays.asList(remote.dirList.getItems()).indexOf("sub"));
    Janus.click(remote.dirList);
    Janus.waitFor("the sub directory", () -> remote.filterText.getText().equals(new File(dir, "sub").getPath()));
    // Picking a file must enable the include button, and including appends the file's text to the
    // editor.
    Janus.pick(remote.fileList, "inner.sas");
    Janus.waitFor("Include File", () -> remote.open.isEnabled());
    Janus.click(remote.open);
    Janus.waitFor("the file in the editor", () -> janus._edit.getText().equals("%put inner;" + NL));

    // The second include names the file by typing it in the info area, and its text must follow
    // the earlier included text.
    RemoteFileList typed = remoteDialog("Open Remote ...", dir);
    typed.infoarea.setText("top.sas");
    Janus.waitFor("Include File", () -> typed.open.isEnabled());
    Janus.click(typed.open);
    Janus.waitFor("the typed file in the editor", () -> janus._edit.getText().equals("%put inner;" + NL + "%put top;" + NL));
    Files.write(new File(dir, "empty.sas").toPath(), new byte[0]);
    RemoteFileList empty = remoteDialog("Open Remote ...", dir);
    Janus.type(empty.infoarea, "empty.sas");
    Janus.waitFor("the empty file in the editor", () -> !empty.isShowing() && janus._edit.getText().isEmpty());
    janus._edit.setText("%put inner;" + NL);

    RemoteFileList missing = remoteDialog("Open Remote ...", dir);
    Janus.type(missing.infoarea, "nofile.sas");
    // A missing file must report the error in the status line and leave the editor as it was.
    Janus.waitFor("the error", () -> janus._status.getText().startsWith("ERROR: Physical file does not exist"));
    assertEquals("%put inner;" + NL, janus._edit.getText());
  }

  void saveRemote(File dir, String name, String answer) throws Exception {
    RemoteFileList remote = remoteDialog("Save Remote ...", dir);
    Janus.type(remote.infoarea, name);
    // A null answer means the file is not expected to exist yet; otherwise the answer is the label
    // of the button to click in the exists dialog, such as Append or Replace.
    if (answer != null) {
      MessageDialog exists = Janus.window(MessageDialog.class);
      Janus.click(Janus.button(exists, answer));
    }
    Janus.waitFor("the save", () -> !remote.isShowing());
  }

  @Test
  public void saveRemoteWritesReplacesAndAppendsAndReportsAFileItMayNotWrite() throws Exception {
    File dir = Files.createTempDirectory("remote").toFile();
    File saved = new File(dir, "saved.sas");
    logon(host.telnetPort());
    // The apostrophe, semicolon and parentheses must reach the file unchanged, each line ending
    // with the platform separator.
    String program = "data _null_;" + NL + "  put \"it's; (quoted)\";" + NL + "run;";
    janus._edit.setText(program);
    saveRemote(dir, "saved.sas", null);
    assertEquals(program + NL, new String(Files.readAllBytes(saved.toPath())));
    janus._edit.setText("%put again;");
    saveRemote(dir, "saved.sas", "Append");
    assertEquals(program + NL + "%put again;" + NL, new String(Files.readAllBytes(saved.toPath())));
    saveRemote(dir, "saved.sas", "Replace");
    assertEquals("%put again;" + NL, new String(Files.readAllBytes(saved.toPath())));
    // A NOTE: line, a line of blanks and an empty line must all be saved as typed; empty.sas
    // exists even with no bytes, so the Replace question still comes.
    janus._edit.setText("%put a;" + NL + "NOTE: a note" + NL + "  " + NL + NL + "%put b;");
    File empty = new File(dir, "empty.sas");
    Files.write(empty.toPath(), new byte[0]);
    saveRemote(dir, "empty.sas", "Replace");
    assertEquals("%put a;" + NL + "NOTE: a note" + NL + "  " + NL + NL + "%put b;" + NL, new String(Files.readAllBytes(empty.toPath())));

    // An existing file the process may not write: it still brings the exists dialog, and the
    // failure must show in both the log and the status.
    saveRemote(dir, "/proc/version", "Replace");
    assertTrue(janus._log.getText().contains("ERROR: Insufficient authorization to access"));
    assertEquals("File was not saved.  See log for details.", janus._status.getText());
  }

  @Test
  public void sasLibrariesListsMembersAndShowsOneInATable() throws Exception {
    logon(host.telnetPort());
    Janus.click(Janus.button(janus, "SAS Libraries..."));
    FileList libraries = Janus.window(FileList.class);
    Janus.pick(libraries.libList, "SAMPLE");
    // The SAMPLE library must list exactly two members once its member list arrives.
    Janus.waitFor("the members", () -> libraries.memberList.getItemCount() == 2);
    libraries.memberList.select(java.util.Arrays.asList(libraries.memberList.getItems()).indexOf("SALES"));
    Janus.click(libraries.view);
    dataLarge window = Janus.window(dataLarge.class);
    // The data window's title is library.member, and the first column of the table is OBS.
    assertEquals("SAMPLE.SALES", window.getTitle());
    TableView table = window.view;
    assertEquals("OBS", table.names[0]);
    Janus.waitFor("the table laid out", () -> table.rowbar != null && table.columnbar != null);
    assertEquals("1", table.row_header.cell[0][0].getText());
    // Scrolling the row bar by a whole page of maxRows rows must make the first row header show
    // rows+1, for example 21 when maxRows is 20.
    int rows = table.maxRows;
    table.rowbar.setValue(rows);
    Janus.post(new AdjustmentEvent(table.rowbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.BLOCK_INCREMENT, rows));
    Janus.waitFor("the next page of rows", () -> String.valueOf(rows + 1).equals(table.row_header.cell[0][0].getText()));
    // One unit step on the column bar must move the grid's current column from 1 to 2.
    table.columnbar.setValue(1);
    Janus.post(new AdjustmentEvent(table.columnbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.UNIT_INCREMENT, 1));
    Janus.waitFor("the next column", () -> table.grid.current_column == 2);
    for (int column = 3; column <= 4; column++) {   // dragged from 2 to 4, then from 3 to 4
      // Copied into an effectively final variable so the lambda below can read it.
      int next = column;
      table.columnbar.setValue(4);
      Janus.post(new AdjustmentEvent(table.columnbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 4));
      Janus.waitFor("the dragged column", () -> table.grid.current_column == next);
    }
  }

  @Test
  public void exitClosingTheWindowAndLeavingThePageEndTheSession() throws Exception {
    logon(host.telnetPort());
    // A one-second host command keeps a submit running while Exit is pressed, and its source must
    // still reach the log.
    janus._edit.setText("x 'sleep 1';");
    Janus.click(janus.submit);
    Janus.waitFor("the submit to start", () -> janus._status.getText().startsWith("Submitting:"));
    Janus.click(Janus.button(janus, "Exit"));
    Janus.waitFor("close.html", this::sessionPageShown);
    assertFalse(janus.connect);
    assertTrue("the running submit's log", janus._log.getText().contains("x 'sleep 1';"));
    Janus.closeAll();

    logon(host.telnetPort());
    // Closing the frame goes through the viewer's window listener, which hands the applet a
    // WINDOW_DESTROY event.
    Janus.post(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
    Janus.waitFor("close.html", this::sessionPageShown);
    assertFalse(janus.connect);
    Janus.closeAll();

    login("localhost", host.telnetPort(), "secret");
    Janus.waitFor("the connect thread", () -> janus.connectThread != null);
    // stop() is called while the logon is still in progress.
    janus.stop();
    Janus.waitFor("close.html", this::sessionPageShown);
    assertFalse(janus.connect);
    Janus.closeAll();

    // Port 70000 is above 65535, so the connect thread cannot open the socket and ends; stop() run
    // on a second thread must then return within five seconds.
    login("localhost", 70000, "secret");
    Janus.waitFor("the connect thread", () -> janus.connectThread != null);
    janus.connectThread.join(30000);
    Thread leaving = new Thread(janus::stop);
    leaving.start();
    leaving.join(5000);
    assertFalse("stop() waits for a connect thread that has died", leaving.isAlive());
  }
}
