/*
 * Shows a dialog that browses a remote session's file system, then either loads a chosen file into
 * an editor text area or writes the editor text to a chosen remote file. Every remote action is a
 * statement string passed through submitStatement to the ConnectClient, whose captured log lines
 * are read back as the result, so callers clear the log before submitting and read it right after.
 * The constructor detects the remote OS name, picks matching list, change-directory and
 * print-directory commands, lists the current directory and fills the two lists. Clicks,
 * double-clicks and Enter in the text fields then drive chdir, getDirectory and populateList
 * again, or the open and save paths.
 */
import com.ralnoro.net.connect.ConnectClient;
import com.ralnoro.net.connect.ConnectException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

///////////////////////////////////////////////////////////////////////////////

public class RemoteFileList extends Dialog implements ActionListener {

    /**
     * Directory names parsed from the latest listing; this list and fileList are emptied and
     * refilled on each directory change.
     */
    List fileList;
    List dirList;
    Button open;
    Button quit;
    Button rSave;
    Panel bttn_panel;
    Panel list_panel;
    Panel info_panel;
    Panel bottom_panel;
    Panel filter_panel;
    Panel label_panel;
    Panel top_panel;
    ConnectClient rconnect;
    ConnectSAS applet;
    String os_name;

    TextField status_line;
    TextArea pgm;
    TextArea rlog;
    File cwd;
    /**
     * cd, ls and pwd hold the remote commands chosen by getOSCommands; pwds keeps the last text
     * getPWD read.
     */
    String cd;
    String ls;
    String pwd;
    String pwds;
    /**
     * Separator placed between getPWD's result and the selection when messages name a full path.
     */
    String filesep;
    TextField filterText;

    TextField infoarea;

    static final int OPEN = 0;
    static final int SAVE = 1;
    /**
     * OPEN or SAVE; it decides which action button exists and what Enter in the selection field
     * does.
     */
    int dlgType;

    /**
     * Editor text that save_file writes, one remote put per line.
     */
    String saveText = null;
    /**
     * Starts as REPLACE and is changed only by the overwrite prompt in save_file.
     */
    int writeStatus = MessageDialog.REPLACE;
    Frame parentFrame = null;

////////////////////////////////////////////////////////////////////////////////
    public RemoteFileList(Frame parent,
			  boolean modal,
			  ConnectClient connection,
			  TextArea log,
			  TextArea edit,
			  TextField status,
			  ConnectSAS applet,
			  int type,
			  String textIn) {
	super(parent,"Remote File Selection Dialog",modal);
	parentFrame = parent;
	setModal(modal); //just in case
	this.applet = applet;
	this.status_line = status;
	this.dlgType = type;
	this.pgm = edit;
	this.rlog = log;
	this.rconnect=connection;
	this.saveText=textIn;
	this.cd = "";
	this.ls = "";
    
	this.setFont(new Font("Courier", Font.BOLD, 12));
	addComponents();
    
	// The panels are added and the dialog shown only when the client reports a live connection.
	if ((connection).isConnected()) {

	    status_line.setText("Connection is OKAY");
	    // getOSName returns the raw log text of the OS query; it is trimmed here so getOSCommands
	    // can compare it with exact names.
	    this.os_name = getOSName().trim();

	    // UNKNOWN comes back only when the query submission fails, and in that case the dialog is
	    // never laid out or shown.
	    if ( osNameIsValid(os_name) ) {
		getOSCommands();
		// Sets a wider remote line size for listing output; handleEvent and actionPerformed set it
		// back to 120 when the dialog closes.
		submitStatement("option linesize=256;");
		String dirListing = getDirectory();
		if (dirListing.length() > 0) {
		    populateList(dirListing);
		}

		// getPWD also writes the directory to the status line as a side effect.
		filterText.setText(getPWD());

		this.add("North",this.top_panel);
		this.add("Center",this.list_panel);
		this.add("South",this.bottom_panel);
		resize(550,350);
		show();
	    }
	}
	else {
	    status_line.setText("Connection is NOT OKAY");
	}
    }
////////////////////////////////////////////////////////////////////////////////
    void addComponents() {

	filter_panel = new Panel();
	filter_panel.setLayout(new BorderLayout());

	Label filterLabel = new Label("Enter Directory");
	filterText = new TextField();
	filterText.setEditable(true);

	// Enter in the directory field tries a change of directory and, on success, refills both lists
	// from a new listing; on failure chdir has already beeped and shown the log.
	filterText.addActionListener( new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		if (chdir(filterText.getText())) {
		    String dirListing = getDirectory();
		    if (dirListing.length() > 0) {
			// delItems takes an inclusive range, so count - 1 removes every entry.
			dirList.delItems(0,dirList.getItemCount() - 1);
			fileList.delItems(0,fileList.getItemCount() - 1);
			populateList(dirListing);
		    }
		    else {
			status_line.setText("can not populateList because dirListing is null.");
		    }
		}
	    }
	});

	filter_panel.add("North",filterLabel);
	filter_panel.add("Center",filterText);

	label_panel = new Panel();
	label_panel.setLayout(new GridLayout(1,2));
	Label directoryLabel = new Label("Directories");
	Label fileLabel = new Label("Files");
	label_panel.add(directoryLabel);
	label_panel.add(fileLabel);

	top_panel = new Panel(new BorderLayout());
	top_panel.add("North",filter_panel);
	top_panel.add("South",label_panel);

	list_panel = new Panel();
	list_panel.setLayout(new GridLayout(1,2));

	dirList = new List();
	fileList = new List();
	fileList.minimumSize(12);
	dirList.minimumSize(12);
	fileList.setMultipleSelections(false);
	dirList.setMultipleSelections(false);
	list_panel.add(dirList);
	list_panel.add(fileList);

	info_panel = new Panel();
	info_panel.setLayout(new BorderLayout());
	Label infoLabel = new Label("Selection");
	infoarea = new TextField();
	infoarea.setEditable(true);
	infoarea.requestFocus();

	// Enter in the selection field acts at once: OPEN reads the named remote file back through the
	// log into the editor, SAVE writes saveText to it, and the dialog closes either way.
	infoarea.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		if (infoarea.getText().trim().length() > 0) {
		    if (dlgType == OPEN) {
			rconnect.clearLogLines();

			if (submitStatement("data _null_;  infile '"+infoarea.getText() + "';" +
  				           		   "  input;"+
  				    			   "  put _infile_;" +
					     		   "run;")) {

			    String openRes = rconnect.getLogLines();

			    // A first log token of ERROR: is taken as a failed read; the log text then goes to
			    // the status line instead of the editor.
			    StringTokenizer reviewRes = new StringTokenizer(openRes);
			    String checkerror = reviewRes.hasMoreTokens() ? reviewRes.nextToken() : "";

			    if (checkerror.equalsIgnoreCase("ERROR:")) {
				Toolkit.getDefaultToolkit().beep();
				status_line.setText(openRes);
			    } else {
			        // This replaces the editor's contents, whereas the button path in handleEvent
			        // appends.
			        pgm.setText(openRes);
			    }
			}
			dispose();
			pgm.requestFocus();
		    }
		    else {
			save_file();
			dispose();
   		    }
		}
	    }
  	});

	// Keeps the action button enabled only while the selection field has non-blank text, and for
	// SAVE only when there is also non-blank text to save.
	infoarea.addTextListener(new TextListener() {
	    public void textValueChanged(TextEvent e) {
		if (dlgType == OPEN) {
		    open.setEnabled(infoarea.getText().trim().length() > 0);
		} else {
		    rSave.setEnabled(infoarea.getText().trim().length() > 0 &&
				     saveText.trim().length() > 0);
		}
	    }
	});

	info_panel.add("North",infoLabel);
	info_panel.add("Center",infoarea);

	bttn_panel = new Panel();

	quit = new Button("Close");

	// Only one of open and rSave is ever created, so code touching either must check dlgType
	// first, as the listeners here do.
	if (dlgType == OPEN) {
	    open = new Button("Include File");
	    open.setEnabled(false);
	    bttn_panel.add(open);
	}
	else {
	    rSave = new Button("Save");
	    bttn_panel.add(rSave);
	    rSave.setEnabled(false);
  	    // rSave is handled by actionPerformed, while open and quit are handled through
  	    // handleEvent.
  	    rSave.addActionListener(this);
	}

	bttn_panel.add(quit);

	bottom_panel=new Panel(new BorderLayout());
	bottom_panel.add("Center",info_panel);
	bottom_panel.add("South",bttn_panel);
    }

////////////////////////////////////////////////////////////////////////////////
    void populateList(String listing) {

	// Sorts each listing line into dirList or fileList. Lines starting with d or - are ls -l
	// entries whose name is the last whitespace-separated token, e.g. drwxr-xr-x 2 u g 4096 Jan 1
	// src gives src.
	if (listing.length() > 0) {

	    String st = null;
	    String next = null;

	    // StringTokenizer skips empty tokens, so blank lines never reach charAt(0).
	    StringTokenizer line = new StringTokenizer(listing, System.getProperty("line.separator"));

	    while (line.hasMoreTokens()) {
		String item = line.nextToken();

		if ( item.charAt(0) == 'd' ) { /* ls -l style directory entry */
		    StringTokenizer tok = new StringTokenizer(item);
		    while( tok.hasMoreTokens() ) {
			st = (tok.nextToken()).trim();
  		    }
		    dirList.addItem(st);
		}
		else {
		    if( item.charAt(0) == '-' ) { /* ls -l style file entry */
			StringTokenizer tok = new StringTokenizer(item);
			while( tok.hasMoreTokens() ) {
			    st = (tok.nextToken()).trim();
  		   	}
			fileList.addItem(st);
		    }
		    else { /* other listings, e.g. VMS NAME.TYPE;VERSION names */
                    	StringTokenizer vmstok = new StringTokenizer(item);
		    	while( vmstok.hasMoreTokens() ) {
			    st = (vmstok.nextToken()).trim();
			    String saveit = st;

			    /* Doesn't need st to be trimmed because, it's already done */
		    	    StringTokenizer parseit = new StringTokenizer(st,".;");

			    // count numbers the dot/semicolon parts of one name. FOO.DIR;1: part 2 is DIR, so
			    // the whole token goes to dirList and isDir blocks the file test. BAR.TXT;3: part
			    // 2 is TXT, so the whole token goes to fileList and the loop stops.
			    int count = 1;
			    boolean isDir = false;
			    while ( parseit.hasMoreTokens() ) {
			        next = (parseit.nextToken()).trim();

				if ( next.equalsIgnoreCase("DIR") ) {
			            dirList.addItem(saveit); /* directory name */
				    isDir = true;
				}

			       	// getPWD submits a remote job on each evaluation, so this test costs a round
			       	// trip and rewrites pwds and the status line; a token equal to the current
			       	// directory text is left out.
			       	if ((count > 1) && !isDir && !(getPWD().equalsIgnoreCase(saveit))) {
			            fileList.addItem(saveit); /* file name */
			            break;
			        }
			        count++;
			    }
    		        }
      	            }
		}
            }
        }
    }
//////////////////////////////////////////////////////////////////////////////
public void actionPerformed (ActionEvent evt) {
    // Only rSave registers this listener; it saves, restores the line size to 120 and closes.
    Object obj = evt.getSource();
    if (obj instanceof Button) {
	if (obj == rSave) {
	    status_line.setText("Closing Remote File Dialog");
	    save_file();
	    submitStatement("option linesize=120;");
	    dispose();
	}
    }
}

////////////////////////////////////////////////////////////////////////////////
    public boolean handleEvent(Event e) {

	// Old-style AWT dispatch: the Close button is matched by target before the id switch, and
	// every event is reported as handled by returning true.
	if (e.target == quit) {
	    status_line.setText("Closing Remote File Dialog");
	    submitStatement("option linesize=120;");
	    dispose();
	    return true;
	}

	switch (e.id) {

	// A single click on a file copies its name into the selection field and enables the action
	// button.
	case Event.LIST_SELECT: {
	    if (e.target == fileList) {
		show_info(fileList.getSelectedItem());
		if (dlgType == OPEN) {
		    open.setEnabled(true);
		} else {
		    rSave.setEnabled(true);
		}
	    }
	    break;
	}

	// The window close box only hides the dialog, whereas Close also restores the line size and
	// disposes.
	case Event.WINDOW_DESTROY: {
	    status_line.setText("Closing Remote File Dialog");
	    hide();
	    break;
	}

	case Event.LIST_DESELECT: {
	    break;
	}

	// ACTION_EVENT arrives both for a button press and for a double-click on a List item.
	case Event.ACTION_EVENT: {
	    if ( (e.target == open) ||
		 ( (e.target == fileList) && (dlgType == OPEN) ) ) {
		// Reads the file named in the selection field into the log and appends that text to the
		// editor, with no ERROR: check on this path.
		rconnect.clearLogLines();
		if (submitStatement("data _null_;  infile '"+infoarea.getText() +"';" +
					       "  input;"+
					       "  put _infile_;" +
					       "run;")) {

		    pgm.appendText(rconnect.getLogLines());
		}
		submitStatement("option linesize=120;");
		dispose();
		pgm.requestFocus();
	    }

	    if (e.target == dirList) {
		fileList.deselect(fileList.getSelectedIndex());
		show_info("");
		// On VMS a directory entry such as FOO.DIR;1 becomes the subdirectory spec [.FOO] by
		// taking the text before the first dot or semicolon.
		if ( (os_name.trim().equals("VMS")) ||
		     (os_name.trim().equals("VMS_AXP")) ) {
		    {
			StringTokenizer st = new StringTokenizer(dirList.getSelectedItem(),".;");
			String vmsDir = (st.nextToken()).trim();
			if (chdir("[." + vmsDir + "]")) {
			    String dirListing = getDirectory();
			    if (dirListing.length() > 0) {
				dirList.delItems(0,dirList.getItemCount() - 1);
				fileList.delItems(0,fileList.getItemCount() - 1);
				populateList(dirListing);
			    }
			    else {
				status_line.setText("can't populateList 'cause dirListing is null.");
			    }
			}
		    }
		}
		// The selected entry is then also handed to chdir unchanged, which is how names from ls -l
		// listings are entered.
		if (chdir(this.dirList.getSelectedItem())) {
		    String dirListing = getDirectory();
		    if (dirListing.length() > 0) {
			dirList.delItems(0,dirList.getItemCount() - 1);
			fileList.delItems(0,fileList.getItemCount() - 1);
			populateList(dirListing);
		    }
		    else {
			status_line.setText("can not populate list because dirListing is null.");
		    }
		}
		filterText.setText(getPWD());
	    }
	    break;
	}
	}
	return true;
   }

////////////////////////////////////////////////////////////////////////////////
    String getPWD() {

	// Runs the print-directory command through a pipe fileref and reads its output from the log.
	// Returns the trimmed text, or an empty string if submission fails; submitStatement clears the
	// log first.
	if (submitStatement(new StringBuffer().append("filename foo pipe '").append(pwd).append("';")
					   .append("data _null_;")
					   .append("  infile foo;")
					   .append("  input;")
					   .append("  put _infile_;")
					   .append("run;").toString())) {
	    pwds = rconnect.getLogLines();
	    status_line.setText("pwd is: " + pwds.trim()) ;
            return pwds.trim();
        }
 	return "";
    }

////////////////////////////////////////////////////////////////////////////////
    boolean chdir(String dir) {
	// Runs the change-directory command with dir appended, e.g. cd src or set default [.FOO].
	// Success means the submission went through and left nothing in the log; any log text is shown
	// in the status line and the directory field is selected for retyping.
	if (!submitStatement(new StringBuffer().append("x '").append(cd).append(" ").append(dir).append("';")
					  .append("run;").toString())) {
	    return false;
	}
	String chdirLines = rconnect.getLogLines();

	if(chdirLines.length() <=0 ) {
	    return true;
	}
	else {
	    Toolkit.getDefaultToolkit().beep();
	    status_line.setText(chdirLines);
	    filterText.selectAll();
	    return false;
	}
    }
////////////////////////////////////////////////////////////////////////////////
    boolean submitStatement(String submitString) {  // SUCCESS == true
	turnOffNotesSource();		// FAILURE == false
	rconnect.clearLogLines();

	// A null or empty statement is not submitted and still counts as success. Notes and source
	// echo are switched off before the log is cleared and back on after a successful submission;
	// when rsubmit throws they stay off.
	if ((submitString != null) && (submitString.length() > 0)) {
	    try {
		rconnect.rsubmit(submitString);
		turnOnNotesSource();
	    } catch (ConnectException se) {
		status_line.setText("Submit statement " + submitString + " failed.");
         	return false;
	    }
	}
        return true;
    }

////////////////////////////////////////////////////////////////////////////////
    public void save_file() {
	// It first tries to read the target file; if that does not start with ERROR:, the file is
	// taken to exist and a MessageDialog sets writeStatus to replace, append or cancel. The text
	// then goes out as one remote data step over several submissions: the first carries the
	// filename statement and line one, later lines build one string, and run; closes the step.
	String submitString = null;
	String tempStr = null;
	String firstWord = "";

    /* clear the log */
    rconnect.clearLogLines();
	if (submitStatement("data _null_;  infile '"+infoarea.getText() + "';" +
  					       "  input;"+
  					       "  put _infile_;" +
					       "run;")) {

	    String openRes = rconnect.getLogLines();

	    StringTokenizer reviewRes = new StringTokenizer(openRes);
	    String checkerror = reviewRes.hasMoreTokens() ? reviewRes.nextToken() : "";

	    if (!checkerror.equalsIgnoreCase("ERROR:")) { /* File exists */
		Toolkit.getDefaultToolkit().beep();
		MessageDialog err_dlg = new MessageDialog(parentFrame,
							  applet,
							  MessageDialog.FILESTATUS,
							  getPWD() + filesep +
							  this.infoarea.getText(),
							  "already exits.",
							  "What do you want to do?");
		err_dlg.show();
		writeStatus = err_dlg.getWriteStatus();
	   	err_dlg.dispose();
	    }
	}
	rconnect.clearLogLines();
	try {
	    // every line, blank ones too
	    Iterator<String> st = Arrays.asList(saveText.split(System.getProperty("line.separator"))).iterator();

	    if(st.hasNext()) {
		// CANCEL from the overwrite prompt stops here, before any remote file is opened.
		if (writeStatus == MessageDialog.CANCEL) {
		    dispose();
		    return;
		}
		// APPEND opens the file with MOD so lines follow the existing content; REPLACE, the
		// default, uses NEW.
		if(writeStatus == MessageDialog.APPEND) {
		    submitString = new StringBuffer().append("filename _fooman DISK '").append(infoarea.getText())
						     .append("' MOD;").toString();
		}
		else {
		    submitString = new StringBuffer().append("filename _fooman DISK '").append(infoarea.getText())
						     .append("' NEW;").toString();
		}

		tempStr = st.next();
		StringTokenizer checkLine = new StringTokenizer(tempStr);
		if (checkLine.hasMoreTokens()) {
		    firstWord = checkLine.nextToken();
		}
		// Lines starting like log messages are written inside plain double quotes; other lines are
		// wrapped in %nrbquote and written through a macro variable so special characters in them
		// are masked.
		if (firstWord.equalsIgnoreCase("NOTE:") || firstWord.equalsIgnoreCase("ERROR:") ||
		    firstWord.equalsIgnoreCase("WARNING:")) {
		    submitString = new StringBuffer().append(submitString).append("data _null_;")
						     .append("  file _fooman;")
						     .append("   put \"").append(tempStr).append("\";").toString();
		}
		else {
		    submitString = new StringBuffer().append(submitString).append("data _null_;")
						     .append("  file _fooman;")
						     .append("   %let var=%nrbquote(").append(tempStr).append(");")
						     .append("  put \"&var\";").toString();
		}
		// This submission has no run;, so the data step stays open for the lines that follow.
		rconnect.rsubmit(submitString);
		submitString = null;

	    }
	    // A second line starts a new string with file _fooman mod, which the loop below extends.
	    if(st.hasNext()) {
		tempStr = st.next();
		StringTokenizer checkLine2 = new StringTokenizer(tempStr);
		if (checkLine2.hasMoreTokens()) {
		    firstWord = checkLine2.nextToken();
		}
		if (firstWord.equalsIgnoreCase("NOTE:") || firstWord.equalsIgnoreCase("ERROR:") ||
		    firstWord.equalsIgnoreCase("WARNING:")) {
		    submitString = new StringBuffer().append("data _null_;")
						     .append(" file _fooman mod;")
						     .append("  put \"").append(tempStr).append("\";").toString();
		    firstWord = "";
	    	}
		else {
		    submitString = new StringBuffer().append(" data _null_;")
						     .append("file _fooman mod;")
						     .append("  %let var=%nrbquote(").append(tempStr).append(");")
						     .append("  put \"&var\";").toString();
		}
	    }
	    else {
		// With a single line the step is closed here, the log checked, the fileref cleared, and
		// the method returns early.
		submitString = "run;";
                rconnect.rsubmit(submitString);


		String saveLog = rconnect.getLogLines();

		// Looks for ERROR: Insufficient authorization; only then is a message added to the program
		// log and the status line set.
		StringTokenizer errCheck = new StringTokenizer(saveLog);
		while (errCheck.hasMoreTokens()) {
		    String errTok = errCheck.nextToken();
		    if (errTok.equalsIgnoreCase("ERROR:")) {
			String errTok2 = errCheck.nextToken();
			String errTok3 = errCheck.nextToken();
			if (errTok2.equalsIgnoreCase("Insufficient") &&
			    errTok3.equalsIgnoreCase("authorization")) {
			    Toolkit.getDefaultToolkit().beep();
			    rlog.appendText("ERROR: Insufficient authorization to access " +
					    getPWD() + filesep + this.infoarea.getText() + "." +
					    System.getProperty("line.separator"));
			    this.status_line.setText("File was not saved.  See log for details.");
			}
		    }
		}

		submitString = "filename _fooman CLEAR;";
	        rconnect.rsubmit(submitString);
		return;
	    }
	    // Each remaining line adds one put to the same data step; nothing is submitted until the
	    // run; below.
	    while(st.hasNext()) {
		tempStr = st.next();
		StringTokenizer checkLine3 = new StringTokenizer(tempStr);
		if (checkLine3.hasMoreTokens()) {
		    firstWord = checkLine3.nextToken();
		}
		if(firstWord.equalsIgnoreCase("NOTE:") || firstWord.equalsIgnoreCase("ERROR:") ||
		   firstWord.equalsIgnoreCase("WARNING:")) {
		    submitString = new StringBuffer().append(submitString).append(" put \"")
						     .append(tempStr).append("\";").toString();
		    firstWord = "";
		}
		else {
		    submitString = new StringBuffer().append(submitString).append(" %let var=%nrbquote(")
						     .append(tempStr).append(");")
						     .append("  put \"&var\";").toString();
		}
	    }                                   // End while loop.

	    submitString = new StringBuffer().append(submitString).append("run;").toString();
	    rconnect.rsubmit(submitString);

	    String saveLog = rconnect.getLogLines();

            StringTokenizer errCheck = new StringTokenizer(saveLog);
	    while (errCheck.hasMoreTokens()) {
		String errTok = errCheck.nextToken();
		if (errTok.equalsIgnoreCase("ERROR:")) {
		    String errTok2 = errCheck.nextToken();
		    String errTok3 = errCheck.nextToken();
		    if (errTok2.equalsIgnoreCase("Insufficient") &&
			errTok3.equalsIgnoreCase("authorization")) {
			Toolkit.getDefaultToolkit().beep();
			rlog.appendText("ERROR: Insufficient authorization to access " +
					getPWD() + filesep + this.infoarea.getText() + "." +
					System.getProperty("line.separator"));
			this.status_line.setText("File was not saved.  See log for details.");
		    }
		}
	    }
	    // Clears the _fooman fileref so the next save defines it afresh.
	    submitString = "filename _fooman CLEAR;";
	    rconnect.rsubmit(submitString);
	}                                       // End try.
	   catch (ConnectException se) {
		this.status_line.setText("Submit statement"+ submitString +" failed.");
		return;
	   }
    }

////////////////////////////////////////////////////////////////////////////////
    public void show_info(String filename) {
	this.infoarea.setText(filename);
	this.infoarea.requestFocus();
    }

////////////////////////////////////////////////////////////////////////////////
    void turnOffNotesSource() {
	try {
	    // A failure here only sets the status line; submitStatement carries on regardless.
	    rconnect.rsubmit("options nonotes nosource;run;");
	} catch (ConnectException se) {this.status_line.setText("Submit statement failed.");}
    }
////////////////////////////////////////////////////////////////////////////////
    void turnOnNotesSource() {
	try {
	    rconnect.rsubmit("options notes source;run;");
	} catch (ConnectException se) {this.status_line.setText("Submit statement failed.");}
    }
////////////////////////////////////////////////////////////////////////////////
    public String getOSName() {
	// Returns whatever the query leaves in the log, untrimmed; UNKNOWN only if the submission
	// fails.
	rconnect.clearLogLines();
	if (submitStatement("%put &sysscp;")) {
	    return rconnect.getLogLines();
	}
    	return "UNKNOWN";
    }
////////////////////////////////////////////////////////////////////////////////
    String getDirectory() {
	// Runs the listing command through a pipe and returns its raw output, one entry per line, or
	// an empty string on failure.
	rconnect.clearLogLines();
	if (submitStatement(new StringBuffer().append("filename foo pipe '").append(ls).append("';")
					   .append("data _null_;")
					   .append("  infile foo;")
					   .append("  input;")
					   .append("  put _infile_;")
					   .append("run;").toString())) {
	    return rconnect.getLogLines();
	}
	return "";
    }

////////////////////////////////////////////////////////////////////////////////
    void getOSCommands() {

	// Four Unix names share ls -al, cd and pwd; the VMS names use dir, set default and show
	// default; WIN uses dir and cd. Any other name leaves ls and cd as the empty strings set in
	// the constructor and pwd and filesep unset.
	if( this.os_name.trim().equals("SUN 4") ||
	    this.os_name.trim().equals("HP 800") ||
	    this.os_name.trim().equals("LINUX") ||
	    this.os_name.trim().equals("RS6000")) {

	    ls = "/bin/ls -al";
	    cd = "cd";
	    pwd = "pwd";
	    filesep = "/";

	} else {
	    if ((this.os_name.trim().equals("VMS")) ||
		(this.os_name.trim().equals("VMS_AXP"))) {

		ls = "dir";
		cd = "set default";
		pwd = "show default";
		filesep = ".";
	    }
	    else {
		if (this.os_name.trim().equals("WIN")) {
		    ls = "dir";
		    cd = "cd";
		    pwd = "cd";
		    filesep = "\\";
		}
	    }
	}
    }
////////////////////////////////////////////////////////////////////////////////
    public void setFile(String fileName) { this.infoarea.setText(fileName); }

////////////////////////////////////////////////////////////////////////////////
    public boolean osNameIsValid(String os) {
	// Rejects only the literal UNKNOWN.
	if (os.equals("UNKNOWN")) {
	    return false;
	}
	else
	    return true;
    }
////////////////////////////////////////////////////////////////////////////////
    public void clearDialog() {
	// Empties the selection field, deselects both lists and disables whichever action button this
	// dialog type has.
	show_info("");
	this.fileList.deselect(fileList.getSelectedIndex());
	this.dirList.deselect(dirList.getSelectedIndex());
	if (dlgType == OPEN) {
	    open.setEnabled(false);
	} else {
	    rSave.setEnabled(false);
	}
    }
////////////////////////////////////////////////////////////////////////////////
}
