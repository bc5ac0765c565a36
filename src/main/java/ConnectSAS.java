/*
 * Runs an applet front end for a remote SAS session: an output area and a log area on top, a
 * program editor in the middle and a status line at the bottom, with button rows and function keys
 * driving each area. start() shows a login dialog, and loginDone() copies the entered credentials
 * into the shared info Properties and starts a connect thread whose run() calls connect(), which
 * picks a Telnet or a tunneled ConnectClient depending on whether the routerUrl parameter is set.
 * A failed connect splits the error message into the error fields and opens a message dialog on
 * its own thread, which then shows the login dialog again. Submits from the Submit button or F3
 * run on a SubmitThread that sends the editor text, records it for F4 recall and appends the
 * returned output and log lines; Exit and window close submit an end statement, after which that
 * thread disconnects. The connect flag, checkSubmit, statement and connection are shared between
 * the AWT event thread and these worker threads.
 */
import java.awt.print.PageFormat;
import java.awt.PrintJob;
import com.ralnoro.net.connect.ConnectClient;
import com.ralnoro.net.connect.ConnectException;
import com.ralnoro.net.connect.TelnetConnectClient;
import com.ralnoro.net.connect.TunneledConnectClient;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

/***********  ConnectSAS Overview ****************************************
ConnectSAS is Javasoft applet that controls the SAS System.
***********  Methods, Variable Declaration, and Init Routine  ***********/

public class ConnectSAS extends Applet implements Runnable {

  // Global vars for connect thread
  static final int doConnect = 1;
  /**
   * Command codes stored in cThreadCommand before the connect thread starts; run() has a case only
   * for doConnect, and any other value passes through the switch and just resets the thread state.
   */
  static final int doSubmit = 2;

  /**
   * True from a successful connect() until disconnect(); it decides whether window close must end
   * the session first and whether stop() has to disconnect.
   */
  boolean connect = false;


  /**
   * Set by loginDone() and cleared by run() as it ends, so stop() copies it to a local before
   * waiting on it.
   */
  Thread connectThread = null;
  /**
   * Volatile because stop() polls it from a different thread than the connect thread that sets it.
   */
  volatile boolean cThreadDone = false;
  /**
   * Raised by stop() for its whole run so the connect thread can bail out at either of its yield
   * checkpoints.
   */
  boolean stopCalled = false;
  int cThreadCommand = 0;

  /**
   * host and port are handed unchanged to connection.connect(); port starts at the standard Telnet
   * port 23.
   */
  String host = null;
  int port = 23;
  /**
   * Index of the newest statement stored in submittedlines; 0 means none, because storage starts
   * at index 1.
   */
  int submittedcount = 0;
  /**
   * Index of the next statement F4 will recall; each submit resets it to submittedcount and each
   * recall lowers it by one.
   */
  int recalledcount = 0;
  String[] submittedlines;
  /**
   * Read from the applet parameter at each login; a non-null value selects the tunneled client
   * instead of Telnet.
   */
  String routerUrl = null;
  String userNameResponse = null;
  // Properties object for passing in to connect clients.
  Properties info = new Properties();
  // Sharenet JDBC objects for populating data views
  Statement jstatement = null;
  ResultSet resultset = null;
  /**
   * Obtained from the client right after connecting and handed to the library dialog for its data
   * views.
   */
  Connection jdbcConnection = null;
  /**
   * Text for the next SubmitThread to send; each SubmitThread copies it when constructed, so this
   * field can be reset for the next submit.
   */
  String statement  = "";
  // connection object
  ConnectClient connection = null;
  // Need something to hold results inside
  String lines = "";

  /**
   * True while a submit is pending or running; Ctrl-C offers to cancel only then, and
   * SubmitThread.run does nothing if it is false by the time the thread runs.
   */
  boolean checkSubmit = false;
  boolean closeSAS = false;

  //New Thread variables
  SubmitThread  submitThread = null;
  CommandThread commandThread = null;
  MessageThread messageThread = null;

  // Message window catch string
  String errMsg = null;
 

  //Print objects
  PrintJob pj;
  PageFormat pf;
  /**
   * Set in logonPrompt and passed to the worker threads and dialogs as their owner applet.
   */
  ConnectSAS rootthis = null;
  /**
   * Enclosing Frame found by walking up the parents; it is null when no ancestor is a Frame, and
   * every dialog here uses it as its parent.
   */
  Frame rootthisparent = null;
  /**
   * One font shared by all three text areas; changeFont replaces it and getFont returns it.
   */
  Font panelFont;
  Font labelFont;


  // Text Areas to show input/output
  TextArea _list;
  /**
   * The three areas are built lazily by their getters, which also attach the focus listeners that
   * recolour the labels.
   */
  TextArea _log;
  TextArea _edit;

  // Labels
  private Label _listLabel;
  private Label _logLabel;
  private Label _editLabel;

  // Status line
  public TextField _status;

  private OutputStream _listOutputStream;
  private OutputStream _logOutputStream;

  // Panels
  private Container _listPanel;
  private Container _logPanel;
  private Container _editPanel;
  private Container _statusPanel;

  //New Window Variables
  private CommandWindow cmd_dlg = null;
  private FileList sasfile_dlg=null;
  private PrintDemo prt_dlg=null;
  private FontDialog fontDlg=null;
  private ViewLarge viewlg_dlg = null;
  private AboutDialog about_dlg = null;
  private MessageDialog err_dlg = null;

  /**
   * Filled from the tokens of a failed connect's message and read by ViewMessageWindow to choose
   * the dialog text.
   */
  private String errorIndex = null;
  private String errorPrompt = null;
  private String errorException = null;
  private String errorDetail = null;

  Thread MessageThread=null;

  /**
   * Every button kept in a field except submit starts disabled and is enabled by a successful
   * connect(); submit follows the editor text instead.
   */
  Button submit =null;
  Button commandbutton=null;
  Button saveRemoteButton=null;
  Button saveRemoteButton2=null;
  Button saveRemoteButton3=null;
  Button openRemoteButton=null;
  Button filebutton=null;
  Button exitbutton=null;

  public void init() {

    // Holds recall history at indices 1 to 124 only; see updateSubmittedStatements for the limit.
    submittedlines = new String[125];

    //Establish root layout manager, also utilized by other panels, e.g. edit panel, log panel, etc.
    setLayout(new BorderLayout(1,5));

    // Two rows so the output panel sits above the log panel, both in the north of the applet.
    Panel panel = new Panel(new GridLayout(2,1,1,5));

    // Must be set before the panels are built, because the text area getters apply it as they
    // create each area.
    panelFont = new Font( "Monospaced", Font.PLAIN, 12 );

    // getFont is overridden below to return panelFont, so this reads the Monospaced 12 font just
    // made, and labelFont becomes Monospaced bold 12 for every label and button built next.
    Font font = getFont();
    if (font != null) {
      labelFont = new Font( font.getName(), Font.BOLD, font.getSize() );
    }

    // The panel getters cache what they build, so these first calls create the panels and any
    // later call returns the same objects.
    panel.add(getListPanel());
    panel.add(getLogPanel());

    add("North", panel);
    add("Center", getEditPanel());
    add("South", getStatusPanel());

  }

  /**
   * Uses the old AWT event model; only window destruction is handled here and every event is still
   * passed on to the superclass.
   */
  public boolean handleEvent(Event event) {
    // Closing the window follows the same path as the Exit button: it submits endsas, and
    // SubmitThread then disconnects. With no session open there is nothing to end, so Janus
    // closes as closing the Login dialog does.
    if (event.id == Event.WINDOW_DESTROY) {
      // Without a session the JVM exits at once; rootthisparent must already be set by logonPrompt
      // for this line to work.
      if (!connect) {
        rootthisparent.dispose();
        System.exit(0);
      }
      // Same steps as the Exit button: the endsas statement is queued and a new SubmitThread sends
      // it.
      _status.setText("Exiting SAS");
      statement = "endsas;run;";
      closeSAS = true;
      checkSubmit = true;
      submitThread = new SubmitThread(rootthis);
      submitThread.start();
    }
    return super.handleEvent(event);
  }

/*********  Safety Measures   ********************************************/
  // Detects Netscape Communicator's security classes
  private static Boolean communicator;
  /**
   * The probe runs once; synchronization keeps two callers from racing on the cached value, and
   * any failure to load the class leaves the answer false.
   */
  public static synchronized boolean isCommunicator() {
    if ( communicator == null ) {
      communicator = Boolean.FALSE;
      try {
        Class.forName( "netscape.security.UserDialogHelper" );
        communicator = Boolean.TRUE;
      }
      catch ( Exception e ) {
      }
    }
    return communicator.booleanValue();
  }
  /*********  Start Up and General Connect Informatoion   ******************/
  public void start()
  {
    // Every applet start shows the login dialog, with test false; a retry after a failed connect
    // passes true instead.
    logonPrompt( false );
  }

  /**
   * test is passed straight to LoginDialog; ViewMessageWindow calls this with true after a
   * connection error.
   */
  public void logonPrompt(boolean test)
  {
    Component parent;
    // Find the enclosing frame to use as the dialog parent
    parent = this;
    rootthis = this;
    // Climbs the container chain until a Frame or the top is reached; the result may be null.
    while ( parent != null && !( parent instanceof Frame) ) {
      parent = parent.getParent();
    }
    rootthisparent = (Frame)parent;
    // Establish and show the Login dialog
    LoginDialog dialog = new LoginDialog( rootthisparent, "Janus Startup Information", false, this, test );
    dialog.show();
  }

  /**
   * After the Login dialog closes, copies the credentials to the keys the client expects, then
   * starts the connect thread.
   */
  public void loginDone()
  {
    _status.setText("Login Dialog closed.");
    // When info names a response key under userNameResponse, say R, the user name is also stored
    // under R; the same is done for the password, and because Properties rejects null values each
    // named value must be present.
    String userName = (String)info.get("userName");
    String temp = (String)info.get("userNameResponse");
    if (temp != null) info.put(temp, userName);
    String password = (String)info.get("password");
    temp = (String)info.get("passwordResponse");
    if (temp != null) info.put(temp, password);
    // Only a non-null parameter is put into info, since Properties cannot hold null; a value left
    // from an earlier login stays in info otherwise.
    routerUrl = getParameter("routerUrl");
    if (routerUrl != null) info.put("routerUrl", routerUrl);
    // The done flag and command are set before start() so run() sees doConnect even if it begins
    // at once.
    cThreadDone = false;
    cThreadCommand = doConnect;
    connectThread = new Thread(this, "Connect thread");
    connectThread.start();
  }

  /**
   * Body of the connect thread: checks stopCalled before and after connecting so stop() can end it
   * early, and always leaves connectThread null and cThreadDone true on the way out.
   */
  public void run(){
    cThreadDone = false;
    switch (cThreadCommand) {
      case doConnect:
        // Yielding gives a pending stop() a chance to set stopCalled before the long-running
        // connect begins.
        try { Thread.yield(); }
        catch (Exception e) {}
        if (stopCalled) {
            cThreadDone = true;
            cThreadCommand = 0;
            connectThread = null;
            return;
        }
        // A second login while a session is open does not reconnect.
        if (!connect) {
            connect();
            // Replaces the log area with the lines the client gathered while logging on.
            getLog().setText(connection.getLogLines());
        }
        try { Thread.yield(); }
        catch (Exception e) {}
        if (stopCalled) {
            cThreadDone = true;
            cThreadCommand = 0;
            connectThread = null;
            return;
        }
        break; // End Case doConnect
    } // End Switch doConnect/doSubmit/none
    // cThreadDone is set last so stop(), which polls it, sees the command already cleared.
    cThreadCommand = 0;
    cThreadDone = true;
    connectThread = null;
  }

  /**
   * Clears checkSubmit first so further Ctrl-C presses no longer offer a cancel, then asks the
   * client to cancel the remote job.
   */
  public void confirmDone ()
  {
    checkSubmit = false;
    connection.rcancel();
    _status.setText("Submitted Job has ben canceled.");
  }


  /*********  Connection Procedures   **************************************/

  // connect to a remote destination host
  synchronized void connect() {

    // Runs on the connect thread, and synchronized so two connects cannot overlap; success enables
    // the session buttons, failure hands the error to the message dialog.
    try {
      _status.setText("Logging onto "+host+" using "+routerUrl);
      // The client type depends only on routerUrl, and both receive the same info Properties
      // holding the login responses.
      if ( routerUrl == null ) {
        _status.setText("TelnetConnectClient: "+info.get("userName")+" "+info.get("response3"));
        connection = new TelnetConnectClient(info);
      }
      else {
        _status.setText("TunneledConnectClient: "+info.get("userName")+" "+info.get("response3"));
        connection = new TunneledConnectClient(info);
      }
      connection.connect(host, port);
      // Get handle for Sharenet API connection for populating dataviews
      jdbcConnection = connection.getSharenet();
      // Set only after connect and getSharenet both return without throwing.
      connect = true;
      _status.setText("SAS initialized, connection complete");
      // submit is not enabled here; the editor's text listener controls it.
      commandbutton.setEnabled(true);
      saveRemoteButton.setEnabled(true);
      saveRemoteButton2.setEnabled(true);
      saveRemoteButton3.setEnabled(true);
      openRemoteButton.setEnabled(true);
      filebutton.setEnabled(true);
      exitbutton.setEnabled(true);
      _edit.requestFocus();
    }
    catch (ConnectException e) {
      // Split the error message into tokens for the message dialog
      _status.setText(e.getMessage());
      // The message is split on whitespace, and fixed token positions are read. Token 1 goes to
      // errorIndex, token 6 ends up in errorPrompt, and tokens 7 and 8 go to errorException and
      // errorDetail. A message with fewer than eight tokens leaves the missing ones empty.
      StringTokenizer error_list = new StringTokenizer(e.getMessage());
      // Cleared first so tokens from an earlier failure never mix with this one.
      errorIndex = errorPrompt = errorException = errorDetail = "";
      try {
        errorIndex = error_list.nextToken();
        errorPrompt = error_list.nextToken();
        // These repeated reads only move past tokens 3 to 5. Only the last value assigned to
        // errorPrompt is kept.
        errorPrompt = error_list.nextToken();
        errorPrompt = error_list.nextToken();
        errorPrompt = error_list.nextToken();
        errorPrompt = error_list.nextToken();
        errorException = error_list.nextToken();
        errorDetail = error_list.nextToken();
      }
      catch (NoSuchElementException nse) {}
      // The dialog opens on its own thread, so connect() and the connect thread can finish; that
      // thread then shows the login dialog again.
      messageThread = new MessageThread(rootthis);
      messageThread.start();
    } //catch for connect
  } //Connect

  // stop the applet
  public void stop() {
    // Kept true until the end so a connect thread still running sees it at its checkpoints and
    // returns early.
    stopCalled = true;
    // if the connect thread is running, wait for it to finish; run() clears connectThread when it
    // ends, so the thread is kept here
    Thread thread = connectThread;
    // The wait ends when run() finishes or the thread dies; only then are the submit worker and
    // the connect thread stopped.
    if ( thread != null )
    {
      // Polls every 500 ms. This ends once run() sets cThreadDone, or the thread has died.
      while ( cThreadDone == false && thread.isAlive() )
      {
        try {
          Thread.sleep(500);
        }
        catch ( InterruptedException ie ) {}
      }
      if ( submitThread != null ) submitThread.stop();
      thread.stop();
      connectThread = null;
    }
    // if connected, disconnect
    if ( connect )
    {
      // A live session is closed here; disconnect() also clears the applet and opens the close
      // page.
      if ( submitThread != null ) submitThread.stop();
      disconnect();
    }
    stopCalled = false;
  }// stop

  /**
   * The UI is removed only if the log area was ever created; connect is cleared even when the
   * client's disconnect throws, so a second call skips the client step.
   */
  void disconnect()
  {
    if ( _log != null ) {
      this.removeAll();
    }
    if ( connect ) {
      try {
        connection.disconnect();
        connect = false;
      }
      catch ( Exception e ) {
        // Ignore shutdown errors
        connect = false;
      }
      connection = null;
    }

    // Show the close.html page from the code base
    try {
      // Resolved against the code base, so close.html is expected next to the applet code; any
      // failure only prints a console line.
      URL closeIt = new URL(getCodeBase(), "close.html");
      rootthis.getAppletContext().showDocument(closeIt);
    }
    catch (Exception mue) {
      System.out.println("close.html failed to open");
    }
  }/*  Disconnect */


/*********  SAS I/O Text Areas and Panels   *********************************/

// Text areas used by the panels
  public TextArea getList()
  {
    // Returns the cached area; the first call creates a read-only 8 by 40 area in the current
    // panelFont.
    if ( _list != null ) return _list;
    _list = new TextArea( 8, 40 );
    _list.setEditable( false );
    _list.setFont( panelFont );
    //For focus handling sending title bar color
    _list.addFocusListener(new FocusAdapter()
    {
      public void focusGained(FocusEvent evt)
      {
         showListActive();
      }
      public void focusLost(FocusEvent evt)
      {
         showListInactive();
      }
    });
    return _list;
  }

  public TextArea getLog()
  {
    // Same lazy pattern as getList, for the log area.
    if ( _log != null ) return _log;
    _log = new TextArea( 8, 40 );
    _log.setEditable( false );
    _log.setFont( panelFont );
    //For focus handling sending title bar color
    _log.addFocusListener(new FocusAdapter()
    {
      public void focusGained(FocusEvent evt)
      {
        showLogActive();
      }
      public void focusLost(FocusEvent evt)
      {
        showLogInactive();
      }
    });
    return _log;
  }

  public TextArea getEdit()
  {
    // Same lazy pattern, but editable, since this is the area whose text is submitted.
    if ( _edit != null ) return _edit;
    _edit = new TextArea( 8, 40 );
    _edit.setEditable( true );
    _edit.setFont( panelFont );
    //For focus handling sending title bar color
    _edit.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent evt)
      {
        showEditActive();
      }
      public void focusLost(FocusEvent evt)
      {
         showEditInactive();
      }
    });
    return _edit;
  }
  /**
   * The clear methods go through the getters, so they also work before a panel has built its area.
   */
  public void clearList() {
    getList().setText( "" );
  }

  public void clearLog() {
    getLog().setText( "" );
  }

  public void clearEdit() {
    getEdit().setText( "" );
  }

/*********  Open Large Edit/View Dialog (SAS I/O)   *******************************/

  public void OpenViewLarge (String viewText) {
    // The first call only constructs the dialog with the text; later calls load the new text and
    // font into it and show it again.
    if (viewlg_dlg != null){
      viewlg_dlg.setText(viewText,panelFont);
      _status.setText("Open View Large");
      viewlg_dlg.show();
    }
    else {
      viewlg_dlg= new ViewLarge(viewText,panelFont);
      _status.setText("Open View Large");
    }
  }

/*********  Print Text Procedures    ****************************************/

  public void PrintText (String printThis) {
    _status.setText("Print text");
    // Reuses one print dialog: later calls replace its text and show it.
    if ( prt_dlg != null) {
      prt_dlg.setText(printThis);
      prt_dlg.show();
    }
    else {
      prt_dlg=new PrintDemo(printThis);
    }
  }

/*********  Display Confirm Cancel Dialog   ****************************/

  public void CallConfirm() {
    // A new confirmation dialog is made on each request, owned by the enclosing frame.
    ConfirmCancel dialog = new ConfirmCancel(rootthisparent, "Confirm Cancel", false, this );
    dialog.show();
  }

/*********  Display About Dialog   ****************************/

  public void DisplayAboutInfo() {
    _status.setText("Display About Info");
    // The dialog is built once with the connection current at that time and only shown again
    // afterwards.
    if( about_dlg != null ) {
      about_dlg.show();
    } else {
      about_dlg=new AboutDialog(rootthisparent, true,connection, this);
    }
  }

/*********  Display Commands Window Dialog   ****************************/

  public void ViewCommandWindow() {
    _status.setText("Open Command Dialog");
    // Reused dialogs get their command text cleared before being shown again.
    if( cmd_dlg != null ) {
      cmd_dlg.setCommandText("");
      cmd_dlg.show();
    } else {
      cmd_dlg=new CommandWindow(rootthisparent, true, connection, _status, this);
      cmd_dlg.show();
    }
  }

/*********  Display Connection Error Message Dialog   ****************************/

  public void ViewMessageWindow() {
    // Chooses a message from the token in errorIndex; a token that matches none of the cases shows
    // no dialog, but the login prompt still follows.
    _status.setText("Open Message Dialog");
    //Show a message for the connection error, then prompt for login again
    if (errorIndex.equalsIgnoreCase("Connect.C85.ex.txt:")) {
      err_dlg = new MessageDialog(rootthisparent, this, MessageDialog.ERROR, "A Valid User ID and Password must be supplied.", null, null );
      err_dlg.show();
    }
    else if (errorIndex.equalsIgnoreCase("Connect.C75.ex.txt:")) {
      // The exception token tells an unknown host apart from a spawner that cannot be reached.
      if (errorException.equalsIgnoreCase("com.ralnoro.net.connect.TelnetClientException:")) {
        err_dlg = new MessageDialog( rootthisparent, this, MessageDialog.ERROR, "UnknownHostException: " + errorDetail, null, null );
      }
      else {
          err_dlg = new MessageDialog( rootthisparent, this, MessageDialog.ERROR, "SAS Spawner Service is not available.", null, null );
      }
      err_dlg.show();
    }
    else if (errorIndex.equalsIgnoreCase("Connect.C76.ex.txt:")) {
      String prompt3 = ((String)info.get("prompt3")).trim();
      // errorPrompt holds a quoted prompt token. If it equals the whole trimmed prompt3 in quotes,
      // it is shown as is. Otherwise the closing quote is added. prompt3 must be present in info,
      // or trim() fails.
      if (errorPrompt.equalsIgnoreCase("\"" + prompt3 + "\"")) {
        err_dlg = new MessageDialog( rootthisparent, this, MessageDialog.ERROR, "Error while waiting for " + errorPrompt, null, null);
      }
      else {
        err_dlg = new MessageDialog( rootthisparent, this, MessageDialog.ERROR, "Error while waiting for " + errorPrompt + "\"", null, null);
      }
      err_dlg.show();
    }
    else if (errorIndex.equalsIgnoreCase("Connect.C78.ex.txt:")) {
      err_dlg = new MessageDialog( rootthisparent, this, MessageDialog.ERROR, "Error in SAS Command: " + info.get("response3"), null, null );
      err_dlg.show();
    }
    else if (errorIndex.equalsIgnoreCase("Connect.C108.ex.txt:")) {
      err_dlg = new MessageDialog( rootthisparent, this, MessageDialog.ERROR, "Tunneling Error - Unable to start SAS session.", null, null );
      err_dlg.show();
    }
    // Whatever the error was, the Login dialog is shown again with test true.
    logonPrompt(true);
  }
/*
SAS Server Directory Management
*/
  public void SaveRemoteFiles(String saveText) {
    // A new directory dialog is made per request; SAVE mode carries the text to write, OPEN mode
    // passes null and fills the editor.
    _status.setText("Getting Remote directory listing - SAVE.");
    new RemoteFileList(rootthisparent,true,connection,_log,_edit,_status,this,RemoteFileList.SAVE,saveText);
  }

  public void OpenRemoteFiles() {
    _status.setText("Getting Remote directory listing - OPEN.");
    new RemoteFileList (rootthisparent,true,connection,_log,_edit,_status,this,RemoteFileList.OPEN,null);
  }

/*********  DataView FileList Dialog   ***********************************/

  public void CallFileList() {
     // A new library dialog is made on each press, using the JDBC connection obtained at connect
     // time.
     sasfile_dlg=new FileList(rootthisparent,"View SAS Files",false, this, jdbcConnection);
     sasfile_dlg.show();
  }

  /**
   * Overrides Component.getFont so the applet reports panelFont, including to the init call that
   * derives labelFont.
   */
  public Font getFont() {
     return panelFont;
  }
/*********  Font Dialog   ********************************************/

  public void changeFont(String fontface, int fontstyle, int fontsize) {
     // fontstyle takes Font style constants; all three text areas must exist already, which init
     // guarantees.
     panelFont = new Font(fontface, fontstyle, fontsize);
     _edit.setFont(panelFont);
     _log.setFont(panelFont);
     _list.setFont(panelFont);
     repaint();
  }

/***********  Methods used to setup visual Panels **********************/
  public Container getListPanel()
  {
    // Built once; the label, the area and a row of buttons share a BorderLayout.
    if ( _listPanel != null ) return _listPanel;
    _listPanel = new Panel(new BorderLayout());
    //Focusing the label passes the focus on to the text area
    _listLabel = new Label("SAS:Output");
    // Focusing the label hands focus to the area, whose own listener then shows the active
    // colours.
    _listLabel.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent evt) {
        _list.requestFocus();
      }
      public void focusLost(FocusEvent evt) {
        showListInactive();
      }
    });
    _listLabel.setFont(labelFont);
    _listLabel.setAlignment(Label.CENTER);
    // Output and log labels start in inactive colours while the editor label starts active,
    // matching the focus the editor gets after connecting.
    _listLabel.setBackground(SystemColor.inactiveCaption);
    _listLabel.setForeground(SystemColor.inactiveCaptionText);
    _listPanel.add("North", _listLabel);
    _listPanel.add("Center", getList());

    Panel panel;

    // second panel is the row of buttons
    panel = new Panel(new GridLayout(1, 6, 3, 5));
    // The blank label fills the first of six grid cells so the five buttons take the rest.
    Label dummy = new Label();
    panel.add(dummy);
    saveRemoteButton2 = new Button("Save Remote ...");

    saveRemoteButton2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SaveRemoteFiles(_list.getText());
      }
    });
    saveRemoteButton2.setFont(labelFont);
    // Remote save needs a connection, so it stays disabled until connect() succeeds.
    saveRemoteButton2.setEnabled(false);
    panel.add(saveRemoteButton2);
//
    Button printme3 = new Button("Print...");
    printme3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _status.setText("Open Print Window");
        PrintText(_list.getText());
      }
    });
    printme3.setFont(labelFont);
    panel.add(printme3);
//
    Button saveAs3 = new Button("Save As ...");
    saveAs3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Delimiters are returned as tokens, so saveAs writes line separators back and keeps blank
        // lines.
        StringTokenizer st_list = new StringTokenizer(_list.getText(),System.getProperty("line.separator"),true);
        saveAs(st_list);
      }
    });
    saveAs3.setFont(labelFont);
    panel.add(saveAs3);
//
    Button button = new Button("Clear");
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearList();
      }
    });
    button.setFont(labelFont);
    panel.add(button);
//
    Button button2 = new Button("View Large");
    button2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _status.setText("View Large Output Window");
        OpenViewLarge(_list.getText());
       }
    });
    button2.setFont(labelFont);
    // Lets Ctrl-C, F1, F3 and F4 work while the output area has focus.
    getList().addKeyListener(new FunctionKeyListener(this));
    panel.add(button2);

    _listPanel.add("South", panel);
    return _listPanel;
  }

  public Container getLogPanel()
  {
    if ( _logPanel != null ) return _logPanel;
    // Mirrors getListPanel for the log area, with its own Save Remote, Print, Save As, Clear and
    // View Large buttons.
    _logPanel = new Panel( new BorderLayout() );
    //Focusing the label passes the focus on to the text area
    _logLabel = new Label("SAS:Log");
    _logLabel.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent evt) {
        _log.requestFocus();
      }
      public void focusLost(FocusEvent evt) {
        showLogInactive();
      }
    });
    _logLabel.setFont(labelFont);
    _logLabel.setAlignment(Label.CENTER);
    _logLabel.setBackground(SystemColor.inactiveCaption);
    _logLabel.setForeground(SystemColor.inactiveCaptionText);
    _logPanel.add("North", _logLabel);
    _logPanel.add("Center", getLog());

    Panel panel;

    panel = new Panel(new GridLayout(1, 6, 3, 5));
    Label dummy = new Label();
    panel.add(dummy);
    saveRemoteButton3 = new Button("Save Remote ...");
    saveRemoteButton3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SaveRemoteFiles(_log.getText());
      }
    });
    saveRemoteButton3.setFont(labelFont);
    saveRemoteButton3.setEnabled(false);
    panel.add(saveRemoteButton3);
//
    Button printme2 = new Button("Print...");
    printme2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _status.setText("Open Print Window");
        PrintText(_log.getText());
      }
    });
    printme2.setFont(labelFont);
    panel.add(printme2);
//
    Button saveAs2 = new Button("Save As ...");
    saveAs2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        StringTokenizer st_log = new StringTokenizer(_log.getText(),System.getProperty("line.separator"),true);
        saveAs(st_log);
      }
    });
    saveAs2.setFont(labelFont);
    panel.add(saveAs2);
//
    Button button = new Button("Clear");
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearLog();
      }
    });
    button.setFont(labelFont);
    panel.add(button);
//
    Button button2 = new Button("View Large");
    button2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _status.setText("View Large Log Window");
        OpenViewLarge(_log.getText());
       }
    });
    button2.setFont(labelFont);
    // Same function keys for the log area.
    getLog().addKeyListener(new FunctionKeyListener(this));
    panel.add(button2);
    _logPanel.add("South", panel);
    return _logPanel;
  }

  public Container getEditPanel()
  {
    if ( _editPanel != null ) return _editPanel;
    _editPanel = new Panel(new BorderLayout());
    //Focusing the label passes the focus on to the text area
    _editLabel = new Label("SAS:Program Editor");
    _editLabel.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent evt) {
        _edit.requestFocus();
      }
      public void focusLost(FocusEvent evt) {
        showEditInactive();
      }
    });
    _editLabel.setFont(labelFont);
    _editLabel.setAlignment(Label.CENTER);
    _editLabel.setBackground(SystemColor.activeCaption);
    _editLabel.setForeground(SystemColor.activeCaptionText);
    _editPanel.add("North", _editLabel);
    _editPanel.add("Center", getEdit());

    Panel panel;

    // GridLayout with a non-zero row count derives the columns: twelve buttons in 2 rows gives 6
    // per row, so the 5 given here is not used.
    panel = new Panel( new GridLayout( 2, 5, 3, 3 ) );
    commandbutton = new Button( "Commands ..." );
    commandbutton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The command dialog is opened from a new thread so the action handler returns at once.
        commandThread = new CommandThread(rootthis);
        commandThread.start();
      }//actionperformed
    });
    commandbutton.setFont(labelFont);
    commandbutton.setEnabled(false);
    panel.add(commandbutton);
//
    saveRemoteButton = new Button( "Save Remote ..." );
    saveRemoteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SaveRemoteFiles(_edit.getText());
      }//actionperformed
    });
    saveRemoteButton.setFont(labelFont);
    saveRemoteButton.setEnabled(false);
    panel.add(saveRemoteButton);
//
    openRemoteButton = new Button( "Open Remote ..." );
    openRemoteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OpenRemoteFiles();
      }//actionperformed
    });
    openRemoteButton.setFont(labelFont);
    openRemoteButton.setEnabled(false);
    panel.add(openRemoteButton);
//
    filebutton = new Button("SAS Libraries...");
    filebutton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _status.setText("Open SAS Library Dialog");
        CallFileList();
      }
    });
    filebutton.setFont(labelFont);
    filebutton.setEnabled(false);
    panel.add(filebutton);
//
    Button fontButton = new Button( "Font..." );
    fontButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _status.setText("in Font dialog code ");
        // A new font dialog is made per press and preset to the current panelFont before it is
        // shown.
        fontDlg = new FontDialog( rootthisparent, true, rootthis );
        fontDlg.setSelectedItems( panelFont.getName(), panelFont.getStyle(), panelFont.getSize());
        fontDlg.show();
      }
    });
    fontButton.setFont(labelFont);
    panel.add(fontButton);
//
    submit = new Button( "Submit" );
    // Disabled until the editor holds non-blank text; the listener below keeps it in step.
    submit.setEnabled(false);
    submit.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String text = getEdit().getText();
        // Whitespace-only text is not submitted.
        if ( text.trim().length() > 0 ) {
           statement = text;
           checkSubmit = true;
           submitThread = new SubmitThread(rootthis);
           submitThread.start();
        }
      }
    });
    submit.setFont(labelFont);
    panel.add(submit);

    // Runs on every text change, so clearing or typing flips the Submit button's state.
    getEdit().addTextListener(new TextListener(){
      public void textValueChanged(TextEvent e) {
        submit.setEnabled(getEdit().getText().trim().length()>0);
      }
    });
    getEdit().addKeyListener(new FunctionKeyListener(this));
//
    Button openFile = new Button( "Open File ..." );
    openFile.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { openFile(); }
    });
    openFile.setFont(labelFont);
    panel.add(openFile);
//
    Button printme = new Button("Print...");
    printme.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _status.setText("Open Print Window");
        PrintText(_edit.getText());
      }//actionperformed
    });
    printme.setFont(labelFont);
    panel.add(printme);
//
    Button saveAs = new Button( "Save As ..." );
    saveAs.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        StringTokenizer st_edit = new StringTokenizer(_edit.getText(),System.getProperty("line.separator"),true);
        saveAs(st_edit);
      }
    });
    saveAs.setFont(labelFont);
    panel.add(saveAs);
//
    Button button = new Button( "Clear" );
    button.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearEdit();
        // Submit is disabled directly here rather than relying on the text listener.
        submit.setEnabled(false);
        _edit.requestFocus();
       }
    });
    button.setFont(labelFont);
    panel.add(button);
//
    Button buttonvl = new Button( "View Large" );
    buttonvl.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _status.setText("View Large Program Editor Window");
        OpenViewLarge(_edit.getText());
       }
    });
    buttonvl.setFont(labelFont);
    panel.add( buttonvl );
//
    exitbutton = new Button( "Exit" );
    // Exit uses the same path as window close: the endsas statement goes through SubmitThread,
    // which then disconnects.
    exitbutton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        _status.setText("Exiting SAS");
        statement = "endsas;run;";
        closeSAS = true;
        checkSubmit = true;
        submitThread = new SubmitThread(rootthis);
        submitThread.start();
      }
    } );
    exitbutton.setFont(labelFont);
    exitbutton.setEnabled(false);
    panel.add( exitbutton );
    _editPanel.add( "South", panel );
    return _editPanel;
  }

	 /**
	  * Built once; the status field is the single line every method reports to.
	  */
	 public Container getStatusPanel()
  {
    if ( _statusPanel != null ) return _statusPanel;

    _statusPanel = new Panel( new BorderLayout() );
    _status = new TextField( "", 40 );
    _status.setFont(labelFont);
    _statusPanel.add( "Center", _status );
    return _statusPanel;
  }
/*********  SAS I/O Text Utilities   **********************************/

  public void saveAs(StringTokenizer st) {
    /* Writes the tokenized window text to the file chosen in the dialog */
    {
        // Writes the token stream to a local file; a cancelled dialog writes nothing.
        _status.setText( "Saving Window Text" );
        FileDialog fsd = new FileDialog( rootthisparent, "File Selection Dialog" );
        fsd.setMode( FileDialog.SAVE );
        fsd.show();
        // getFile() is null when the user cancels the dialog.
        if (fsd.getFile() != null) {
          try {
      // Under Communicator the file access privilege is requested before the local file is opened.
      if ( isCommunicator() ) {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      }
                DataOutputStream out=new DataOutputStream(new FileOutputStream(fsd.getDirectory()+fsd.getFile()));
                _status.setText("Directory: "+ fsd.getDirectory() + "File: " + fsd.getFile());
                //Used instead of .getText(); the line separators come as tokens too, so blank lines
                //are kept, and the last line gets one if it has none
                String token = "";
                // After the loop token holds the last token written, which the check below uses.
                while(st.hasMoreTokens()){
                out.write((token = st.nextToken()).getBytes());
                }
                // Example with separator \n: text a\nb gives tokens a, \n, b; b is not a suffix of
                // \n, so a newline is added. Text a\n ends on token \n and gets none; empty text
                // leaves token empty, which is always a suffix, so the file stays empty.
                if (!System.getProperty("line.separator").endsWith(token))
                out.write(System.getProperty("line.separator").getBytes());
                out.close();
                _edit.requestFocus();
              } /* end try */
          catch (IOException x) {
            _status.setText("Error writing to file: "+ fsd.getDirectory()+fsd.getFile());
          } /* wrapup IOException try/catch */
          finally { _status.setText("Save As Dialog closed"); }
        } /* wrapup FileDialog */
    }
  }

  /**
   * Reads a local file into the editor line by line; a cancelled dialog changes nothing.
   */
  public void openFile() {
    {
      _status.setText("Opening File..");
      FileDialog fsd = new FileDialog(rootthisparent, "Open File Dialog", FileDialog.LOAD);
      String fullPath = null;
      String fileName = null;
      // The dialog blocks until it is closed; fullPath is built even on cancel but is only used
      // when a file was chosen.
      fsd.setVisible(true);
      fileName = fsd.getFile();
      fullPath = fsd.getDirectory()+fileName;
        if (fileName != null) {
        try {
    if ( isCommunicator() ) {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
          }
          _status.setText("Opening File: "+ fullPath);
          FileReader fr = new FileReader(fullPath);
          BufferedReader br = new BufferedReader(fr);
          String str = null;
          // Runs after FileReader opened the file, so a missing file throws first and leaves the
          // editor untouched.
          clearEdit();
          // Append contents to text area
          while ((str = br.readLine()) != null)
            _edit.append(str + System.getProperty("line.separator"));
          // readLine strips line ends, so each line gets the platform separator again as it is
          // appended.
          br.close();
          _edit.requestFocus();
          // Enabled directly so a loaded file can be submitted at once.
          submit.setEnabled(true);
        } /* end try */
        catch (IOException x) {
           _status.setText("Error opening file: "+fullPath);
       } /* wrapup IOException try/catch */
        finally { _status.setText("File Open Dialog was closed. "); }
       }/* wrapup if filename null*/
       }
  }

  /**
   * One instance per text area; all keys act on the owning applet, so the same shortcuts work in
   * every area.
   */
  static class FunctionKeyListener extends KeyAdapter {
    private final ConnectSAS owner;

    FunctionKeyListener(ConnectSAS owner) {
      this.owner = owner;
    }

    public void keyPressed(KeyEvent evt) {

      //Ctrl-C/Break Function Key Pressed
      if ((evt.getKeyCode() == KeyEvent.VK_C)&&(evt.isControlDown())) {
        // The cancel confirmation is offered only while a submit is pending.
        owner._status.setText("Ctrl-C function key pressed");
        if (owner.checkSubmit) owner.CallConfirm();
      }
      // About Dialog Call via F1
      if (evt.getKeyCode() == KeyEvent.VK_F1) {
        owner._status.setText("Display About Janus Dialog.");
        owner.DisplayAboutInfo();
      }
      /*
           Recall last submitted statement with Function key=F4
      */
      if (evt.getKeyCode() == KeyEvent.VK_F4) {
            // Walks the history back from newest: after three submits, F4 inserts entries 3, 2 and
            // 1 at the top of the editor, then recalledcount is 0 and the next F4 beeps.
            if (owner.recalledcount > 0) {
              owner.getEdit().insert(owner.submittedlines[owner.recalledcount]+System.getProperty("line.separator"),0);
              owner.recalledcount--;
              owner._status.setText("Recall function key pressed");
            }
            else {
              Toolkit.getDefaultToolkit().beep();
              owner._status.setText("Nothing to Recall");
            }
      }
      // Submit Function Key Pressed
      if (evt.getKeyCode() == KeyEvent.VK_F3) {
        // Same checks and steps as the Submit button.
        owner._status.setText("Submit function key pressed");
        String text = owner.getEdit().getText();
        if (text.trim().length() > 0) {
           owner.statement = text;
           owner.checkSubmit = true;
           // The listener is a static class, so the inner SubmitThread needs an explicit enclosing
           // instance.
           owner.submitThread = owner.new SubmitThread(owner.rootthis);
           owner.submitThread.start();
        }
      }
    }
  }

  //Field Focus Colors
  public void showEditActive() {
    // These six methods set label colours from the system caption colours, called from the focus
    // listeners.
    _editLabel.setBackground(SystemColor.activeCaption);
    _editLabel.setForeground(SystemColor.activeCaptionText);
    _editLabel.repaint();
  }

  public void showEditInactive() {
    _editLabel.setBackground(SystemColor.inactiveCaption);
    _editLabel.setForeground(SystemColor.inactiveCaptionText);
    _editLabel.repaint();
  }

  public void showLogActive() {
    _logLabel.setBackground(SystemColor.activeCaption);
    _logLabel.setForeground(SystemColor.activeCaptionText);
    _logLabel.repaint();
  }

  public void showLogInactive() {
    _logLabel.setBackground(SystemColor.inactiveCaption);
    _logLabel.setForeground(SystemColor.inactiveCaptionText);
    _logLabel.repaint();
  }

  public void showListActive() {
    _listLabel.setBackground(SystemColor.activeCaption);
    _listLabel.setForeground(SystemColor.activeCaptionText);
    _listLabel.repaint();
  }

  public void showListInactive() {
    _listLabel.setBackground(SystemColor.inactiveCaption);
    _listLabel.setForeground(SystemColor.inactiveCaptionText);
    _listLabel.repaint();
  }
  /*
    Code to recall Submitted Statements
  */
  public void updateSubmittedStatements(String newStatement){
    // entries are stored from index 1 upwards
    if (submittedcount + 1 < submittedlines.length) {
      // Stores while submittedcount + 1 is below 125, so entries fill indices 1 to 124 and
      // statements after the 124th are not recorded.
      submittedcount++;
      submittedlines[submittedcount] = newStatement;
    }
  }

  /******  Classes used for Thread work */
  class SubmitThread implements Runnable {

    /**
     * Worker for one submit; start() creates its thread only once per instance, so each submit
     * makes a new SubmitThread.
     */
    ConnectSAS parent;
    Thread submitThread;
    // this submit's own statement, so a later submit or exit does not overwrite it while it runs
    String statement = ConnectSAS.this.statement;

    public SubmitThread(ConnectSAS parent) {
      this.parent = parent;
    }

    public void start() {
      if (submitThread == null) {
        submitThread = new Thread(this);
        submitThread.setName("Submit thread");
        submitThread.start();
      }
    }

    /**
     * Clears the thread reference, which lets start() create a thread again on a later call.
     */
    public void stop() { submitThread = null; }

    public void run() {
      // If checkSubmit was cleared, by a cancel for example, before the thread ran, nothing is
      // sent.
      if (checkSubmit == true) {
        //Show what we are submitting
        _status.setText("Submitting: " +statement);
        // Submit lines to remote SAS
        try {
          // Empty statements are skipped and leave the history unchanged.
          if ( (statement != null) && (statement.length() != 0) ) {
          /*
            Code to recall Submitted Statements
          */
          updateSubmittedStatements(statement);
          // Recall restarts from the newest statement after every submit.
          recalledcount = submittedcount;
          // Both buffers are cleared before sending so the lines read afterwards belong only to
          // this submit.
          connection.clearListLines();
          connection.clearLogLines();
          connection.rsubmit(statement);
          // The editor is emptied only after rsubmit returns without throwing.
          getEdit().setText( "" );
          checkSubmit=false;
        // if statement is an endsas command, disconnect from SAS
          if (statement.equals("endsas;run;")) {
            // Only an exact match of the end statement disconnects; output and log are not read
            // for it.
            disconnect();
            submitThread.stop();
            return;
          }

          /*  Update Areas First */
          connection.clearEditLines();

          //append to list
          statement = connection.getListLines();
          // The statement field is reused to hold the list lines and then the log lines; empty
          // results are not appended.
          if (statement.length() != 0) {
            getList().append(statement);
            repaint();
          }

          //append to log
          statement = connection.getLogLines();
          if (statement.length() != 0) {
            getLog().append(statement);
            repaint();
          }
          // Cleared so the next pass starts from a new copy.
          statement = null;
          _status.setText("Submit statement completed.");
          }
        } // Try submit
        catch (ConnectException se) {
          // On failure the editor keeps its text and checkSubmit stays true, since both are reset
          // only after rsubmit returns.
          _status.setText("Submit statement failed.");
        } // Catch submit failure
           // Focus goes back to the editor after each pass, whether or not it succeeded.
           _edit.requestFocus();
           submitThread.stop();
      } // Button checkSubmit is TRUE
    } // end run method
  } // end SubmitThread class

  /**
   * Opens the command dialog on its own thread; start() creates that thread at most once per
   * instance.
   */
  class CommandThread implements Runnable {

    ConnectSAS parent;
    Thread commandThread;

    public CommandThread(ConnectSAS parent) {
      this.parent = parent;
    }

    public void start() {
      if (commandThread == null) {
        commandThread = new Thread(this);
        commandThread.setName("Command thread");
        commandThread.start();
      }
    }

    public void stop() { commandThread = null; }

    public void run() {
      _status.setText("Open Command Dialog");
      ViewCommandWindow();
    } // end run method
  } // end CommandThread class

  /**
   * Opens the connection error dialog on its own thread, which then shows the login prompt again.
   */
  class MessageThread implements Runnable {

    ConnectSAS parent;
    Thread messageThread;

    public MessageThread(ConnectSAS parent) {
      this.parent = parent;
    }

    public void start() {
      if (messageThread == null) {
        messageThread = new Thread(this);
        messageThread.setName("Message thread");
        messageThread.start();
      }
    }

    public void stop() { messageThread = null; }

    public void run() {
      _status.setText("Open Message Dialog");
      ViewMessageWindow();
    } // end run method
  } // end MessageThread class
}
