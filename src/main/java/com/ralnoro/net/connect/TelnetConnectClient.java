package com.ralnoro.net.connect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Properties;

/**
 * TelnetConnectClient launches a telnet session to establish a connection with
 * a SAS/CONNECT server.  It does so by logging onto the host, issuing some
 * host commands if needed, and issuing a SAS/CONNECT command to start a
 * SAS/CONNECT session.  The information needed to establish the telnet session
 * is specified in the properties object.  Upon connection, calls to
 * TelnetConnectClient methods are converted to SAS/CONNECT requests and sent
 * to a SAS/CONNECT server.
 */

public class TelnetConnectClient extends ConnectClient implements Runnable
{
  // telnet i/o thread command
  private static final int TIO_SEND          = 1;
  private static final int TIO_RECEIVE       = 2;
  private static final int TIO_GET_PORT      = 3;

  // property names
  private static final String basePromptName        = "prompt";
  private static final String baseResponseName      = "response";
  private static final String timeOutName           = "Timeout";
  private static final String blotName              = "Blot";
  private static final String passwordResponseName  = "passwordResponse";

  // property values
  private static final String sasPortTagDefault           = "PORT=";
  private static final String sasSessionTagDefault        = "SESSION ESTABLISHED";
  private static final String promptTimeoutDefault        = "0";
  private static final String responseTimeoutDefault      = "0";
  private static final String sasPortTagTimeoutDefault    = "0";
  private static final String telnetClientDefault         = "com.ralnoro.net.connect.SASTelnetClient";
  private static final String telnetLogHeader             = "Telnet Session Log";

  // common variables
  private TelnetClientInterface tio         = null;
  private Thread                tioThread   = null;
  private int                   tioThreadCommand = 0;
  private String                tioResponse      = null;   // actual response
  private String                tioResponsePrint = null;   // response to print for debug
  private String                tioPromptTarget  = null;
  private String                connectPortString= null;
  private ConnectException      tioException     = null;
  private StringBuffer          tioLog           = null;
  private boolean               tioPromptFound   = false;
  private boolean               tioResponseSent  = false;
  private boolean               debugEnabled     = false;
  private String                eoln             = null;
  private String                messageIndex;

/**
  * TelnetConnectClient constructor
  * @param info Properties object
  *   properties needed to manage telnet session
  * @exception ConnectException is thrown upon an error
  */

  public TelnetConnectClient(Properties info) throws ConnectException  {
    super(info);

    if (info == null) {
      messageIndex = "Connect.C74.ex.txt";
      Object[] args = { messageIndex };
      String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Missing Properties object.", args);
      throw new ConnectException(errorMessage);
    }

    // Any non-empty value of debugTelnetConnectClient turns on echoing.
    String
    value = info.getProperty("debugTelnetConnectClient");

    // The platform line separator ends each logged line and separates the log from the message
    // text.
    eoln = System.getProperty("line.separator");
    // echo the telnet session to the console when debugging
    if (value != null && value.length() > 0)
       debugEnabled = true;
  }

  static Class propertiesClass; //for reflection
  
  /**
   * Looks up a class and reports a missing one as the unchecked NoClassDefFoundError.
   */
  static Class classForName(String clsname) {
	    try {
	      return Class.forName(clsname);
	    } catch (ClassNotFoundException x) {
	      throw new NoClassDefFoundError(x.getMessage());
	    }
	  }

/**
 * connect connects to the specified host on the default telnet port.
 * @param node is name of host to connect to.
 * @exception ConnectException is thrown upon an error
 */

  public synchronized void connect(String node)
    throws ConnectException {
    // 23 is the standard telnet port.
    this.connect(node, 23);
  }

/**
 * connect connects to the specified host on the specified port.
 * @param node is name of host to connect to.
 * @param port is port to connect to.
 * @exception ConnectException is thrown upon an error
 */

  public synchronized void connect(String node, int port)
    throws ConnectException {
    // A call made while already connected returns without opening another session.
    if (super.isConnected())
      return;

    int            iPrompt, promptTimeout, responseTimeout, sasPortTimeout, sasPort;
    char[]         cResponse   = null;
    String         responseBlot, passwordResponse;
    String         telnetClient;
    Date           today;
    boolean        socketInherited;

    sasPort = 0;

    telnetClient = info.getProperty("telnetClient", telnetClientDefault);

    tio = getTelnetClient(telnetClient);

    tioLog = new StringBuffer();
    tioException = null;

    // open telnet connection to server

    try {
      tio.connect(node, port);
      today  = new Date();
      // The log is started afresh once the connection is up, and the timeout and exception
      // messages quote it.
      tioLog = new StringBuffer();
      debugMsg(new StringBuffer("Telnet session established on ").append(today.toString() ).append(eoln).toString());
      debugMsg(new StringBuffer("Telnet client: ").append(telnetClient).append(eoln).toString());
      debugMsg(new StringBuffer("Host: ").append(node).append(eoln).toString());
      debugMsg(new StringBuffer("Port: ").append(port).append(eoln).toString());
    } catch (TelnetClientException te) {
      messageIndex = "Connect.C75.ex.txt";
      Object[] args = { messageIndex, te.toString() };
      String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Cannot connect to telnet session {1}", args);
      throw new ConnectException(errorMessage);
    }

    try {
      // send command(s) to the host
      passwordResponse = info.getProperty(passwordResponseName);
      iPrompt = 1;
      tioPromptTarget = info.getProperty(new StringBuffer(basePromptName).append(iPrompt).toString() );
      tioResponse = info.getProperty(new StringBuffer(baseResponseName).append(iPrompt).toString() );

      // Prompts and responses are numbered from 1 and used in order. The loop stops at the first
      // missing or empty promptN or missing responseN, so a gap ends the sequence. An empty
      // responseN is still sent.
      while ((tioPromptTarget != null) && (tioPromptTarget.length() > 0) && (tioResponse != null)) {
       // Timeout properties are given in seconds and turned into milliseconds, so
       // promptTimeout1=30 waits 30000 ms. The default 0 runs the read on this thread with no
       // limit. A non-numeric value throws NumberFormatException, which is rethrown unchanged
       // below.
       promptTimeout = 1000 *
         Integer.parseInt(
         info.getProperty(new StringBuffer(basePromptName).append(timeOutName).append(iPrompt).toString(), promptTimeoutDefault) );

        responseTimeout = 1000 *
         Integer.parseInt(
         info.getProperty(new StringBuffer(baseResponseName).append(timeOutName).append(iPrompt).toString(), responseTimeoutDefault) );

        responseBlot = info.getProperty(new StringBuffer(baseResponseName).append(blotName).append(iPrompt).toString() );
        // The response is masked when responseBlotN is non-empty, or when passwordResponse names
        // this response (for example "response2") and responseBlotN is not set to an empty string.
        // An empty responseBlotN therefore turns the password masking off. Only the masked copy
        // reaches the session log and error messages.
        if ((responseBlot != null && responseBlot.length() > 0) || ((passwordResponse != null) && (passwordResponse.equals( new StringBuffer(baseResponseName).append(iPrompt).toString() ))) && (responseBlot == null || responseBlot.length() > 0))
        { // hide the response in the log - make it contain x's
          cResponse = new char[tioResponse.length()] ;
          for (int i= 0 ; i< cResponse.length ; i++)
            cResponse[i] = 'x';
          tioResponsePrint = new String(cResponse);
        }
        else
        { // normal case
        tioResponsePrint = tioResponse;
        }

        // receive text from the host until the target is found
        tioThreadCommand = TIO_RECEIVE;
        tioPromptFound = false;

        // With a timeout the I/O runs on its own thread so the wait can be bounded. The join also
        // makes the fields set by run() visible on this thread.
        if (promptTimeout != 0) {
          tioThread = new Thread(this, "tioThread");
          tioThread.start();
          tioThread.join(promptTimeout);

          if ( tioThread.isAlive()) {
             // a blocked read or write ends only when its socket is closed; the timeout is reported
             tio.disconnect();
             tioThread.join();
             // Closing the connection makes the blocked I/O fail, and that failure is dropped so
             // the caller reports a timeout from the unset flag instead.
             tioException = null;
          }

          tioThread = null;
        }

        else
        this.run();

        if (tioException != null)
          throw tioException;

        if (!tioPromptFound) {
          messageIndex = "Connect.C76.ex.txt";
          Object[] args = { messageIndex, tioPromptTarget, eoln, tioLog.toString() };
          String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Timeout occurred waiting for \"{1}\" in the following telnet session {2} {3}", args);
          throw new ConnectException(errorMessage);
        }

        // send the response

    	
        tioThreadCommand = TIO_SEND;
        tioResponseSent = false;

        if (responseTimeout != 0) {
          tioThread = new Thread(this, "tioThread");
          tioThread.start();
          tioThread.join(responseTimeout);

          if ( tioThread.isAlive()) {
             // a blocked read or write ends only when its socket is closed; the timeout is reported
             tio.disconnect();
             tioThread.join();
             tioException = null;
          }

          tioThread = null;
        }

        else
        this.run();

        if (tioException != null)
          throw tioException;

        if (!tioResponseSent) {
          messageIndex = "Connect.C77.ex.txt";
          Object[] args = { messageIndex, tioResponsePrint, eoln, tioLog.toString() };
          String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Timeout occurred sending \"{1}\" in the following telnet session {2} {3}", args);
          throw new ConnectException(errorMessage);
        }

        iPrompt++;
        tioPromptTarget = info.getProperty(new StringBuffer(basePromptName).append(iPrompt).toString() );
        tioResponse = info.getProperty(new StringBuffer(baseResponseName).append(iPrompt).toString() );
      } // end while command sent to host

      socketInherited = tio.isSocketInherited();
      // When the telnet client hands over its socket, SAS/CONNECT runs over that same socket, so
      // only the session tag is awaited. Otherwise the port tag is awaited and the port number is
      // read after it.
      if (socketInherited)
         tioPromptTarget = info.getProperty("sasSessionTag", sasSessionTagDefault);
      else
         tioPromptTarget = info.getProperty("sasPortTag",    sasPortTagDefault);

      // This one timeout bounds both the wait for the tag and, when needed, the port read, and
      // each of them gets the full time.
      sasPortTimeout =  1000 * Integer.parseInt(info.getProperty("sasPortTagTimeout", sasPortTagTimeoutDefault) );

      // receive text from the host until the target is found
      tioThreadCommand = TIO_RECEIVE;
      tioPromptFound = false;

      if (sasPortTimeout != 0) {
        tioThread = new Thread(this, "tioThread");
        tioThread.start();
        tioThread.join(sasPortTimeout);

        if ( tioThread.isAlive()) {
           // a blocked read ends only when its socket is closed; the timeout is reported
           tio.disconnect();
           tioThread.join();
           tioException = null;
        }

        tioThread = null;
      }

      else
      this.run();

      if (tioException != null)
        throw tioException;

      if (!tioPromptFound) {
        messageIndex = "Connect.C78.ex.txt";
        Object[] args = { messageIndex, tioPromptTarget,  eoln, tioLog.toString() };
        String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Timeout occurred waiting for \"{1}\" in the following telnet session {2} {3}", args);
        throw new ConnectException(errorMessage);
      }

      if (!socketInherited) {
        // get the port that SAS/CONNECT is listening on
        tioThreadCommand = TIO_GET_PORT;
        connectPortString = null;

        if (sasPortTimeout != 0) {
          tioThread = new Thread(this, "tioThread");
          tioThread.start();
          tioThread.join(sasPortTimeout);

          if ( tioThread.isAlive()) {
             // a blocked read or write ends only when its socket is closed; the timeout is reported
             tio.disconnect();
             tioThread.join();
             tioException = null;
          }

          tioThread = null;
        }

        else
        this.run();

        if (tioException != null)
          throw tioException;

        // Any read error has already been thrown above, so null here means the port read timed
        // out.
        if (connectPortString == null) {
          messageIndex = "Connect.C79.ex.txt";
          Object[] args = { messageIndex, eoln, tioLog.toString() };
          String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Timeout occurred fetching SAS port number in the following telnet session {1} {2}", args);
          throw new ConnectException(errorMessage);
        }
        connectPortString = connectPortString.trim();
        // A non-numeric port string throws NumberFormatException, which the catch below rethrows
        // unchanged after closing the telnet session.
        sasPort = Integer.parseInt(connectPortString);
      }

    } catch (Exception e) {
      // some kind of exception has occurred

      try {
        // Any failure after the telnet connection opened closes it before the error leaves this
        // method.
        if (tio != null) {
          tio.disconnect();
          tio = null;
        }
      } catch (TelnetClientException te) {
         tio = null;  // make sure this gets nulled so we don't try to close the tio again
      }

      // ConnectException and RuntimeException pass through unchanged. Anything else, such as an
      // interrupted join, is wrapped in a new ConnectException.
      if ( e instanceof ConnectException)
         throw (ConnectException) e;

      else if (e instanceof RuntimeException)
         throw (RuntimeException) e;

      messageIndex = "Connect.C82.ex.txt";
      Object[] args = { messageIndex, e.toString() };
      String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Cannot connect to telnet session {1}", args);
      throw new ConnectException(errorMessage);
    }

    // use super to connect to the SAS host; if that fails, the telnet session is closed too
    try {
      if (socketInherited)
         super.connect(tio.getSocket(), tio.getCipher() );
      else
         super.connect(node, sasPort);
    } catch (ConnectException e) {
      // A failure while closing is ignored so the caller sees the original connect error.
      try {
        tio.disconnect();
      } catch (TelnetClientException te) {
      }
      tio = null;
      throw e;
    }
  }

  /**
   * Every message goes to the session log, which the error messages include. It is printed to
   * standard output only when debugging is enabled.
   */
  private void debugMsg(String msg) {
    tioLog.append(msg);
    if (debugEnabled)
      System.out.print(msg);
  }

/**
 * disconnect closes the connection with the server and disconnects from the host.
 * @exception ConnectException is thrown upon an error
 */

  public synchronized void disconnect() throws ConnectException {
    // The SAS/CONNECT session is closed before the telnet session. If super.disconnect throws, the
    // telnet session is left open.
    super.disconnect();

    try {
      if (tio != null) {
        tio.disconnect();
        // tio is cleared only after a successful disconnect, and stays set if that disconnect
        // fails.
        tio = null;
      }
    } catch (TelnetClientException te) {
      messageIndex = "Connect.C83.ex.txt";
      Object[] args = { messageIndex, te.toString() };
      String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Cannot disconnect from telnet session {1}", args);
      throw new ConnectException(errorMessage);
    }
  }

  // dynamically load and instantiate the TelnetClient
  private TelnetClientInterface getTelnetClient(String className)
    throws ConnectException {
    Class cl = null;
    Constructor con = null;

    // build the class object for the telnet client
    try {
      cl = Class.forName(className);
    } catch (ClassNotFoundException e) {
      messageIndex = "Connect.C88.ex.txt";

      Object[] args = { messageIndex, className };
      String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Class {1} was not found.", args);
      throw new ConnectException(errorMessage);
    }

    // build the constructor for the telnet client
    try {
      // The client class needs a public constructor taking one Properties argument, and it
      // receives this client's own info object.
      Class parmtypes[] = new Class[1];
      // The Properties class is looked up once and cached in propertiesClass.
      parmtypes[0] = propertiesClass != null ? propertiesClass : (propertiesClass = classForName("java.util.Properties"));
      con = cl.getConstructor (parmtypes);
    } catch (java.lang.NoSuchMethodException e) {
      throw new ConnectException(e.getMessage() );
    }

    // use the constructor to build an instance of the telnet client
    Object obj = null;
    try {
      Object arglist[] = new Object[1];
      arglist[0] = info;
      obj = con.newInstance(arglist);
    } catch (InstantiationException e) {
      messageIndex = "Connect.C89.ex.txt";
      Object[] args = { messageIndex, className };
      String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Class {1} could not be instantiated.", args);
      throw new ConnectException(errorMessage);
    } catch (IllegalAccessException e) {
      messageIndex = "Connect.C90.ex.txt";
      Object[] args = { messageIndex, className };
      String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Class {1} could not be accessed.", args);
      throw new ConnectException(errorMessage);
    } catch (InvocationTargetException e) {
      throw new ConnectException(e.getMessage() );
    }

    // make sure that the client implements TelnetClientInterface
    if (obj instanceof TelnetClientInterface)
      return (TelnetClientInterface)obj;

    messageIndex = "Connect.C91.ex.txt";
    Object[] args = { messageIndex, className, "com.ralnoro.net.TelnetClientInterface" };
    String errorMessage = ConnectLocalizedError.getLocalizedError("{0}: Class {1} must implement {2}.", args);
    throw new ConnectException(errorMessage);
  }

  // implements Runnable - performs the current telnet i/o command
  public void run() {
    // run() cannot throw checked exceptions, so failures are stored in tioException and the
    // success flags stay false. The caller checks both after the command ends.
    switch (tioThreadCommand) {
      case TIO_SEND : {
        try {
          debugMsg(new StringBuffer("Sent: ").append(tioResponsePrint).append(eoln).toString());
          tio.sendString(tioResponse);
          tioResponseSent = true;
        } catch (TelnetClientException e) {
          messageIndex = "Connect.C84.ex.txt";
          Object[] args = { messageIndex, tioResponsePrint, eoln, e.toString() };
          tioException = new ConnectException(ConnectLocalizedError.getLocalizedError("{0}: Exception while sending \"{1}\" in the following telnet session {2} {3}", args) );
          debugMsg(new StringBuffer("Exception while sending ").append(tioResponsePrint).append(eoln).toString());
        }
        break;
      }

      case TIO_RECEIVE : {
        try {
          debugMsg(new StringBuffer("Looking for message from host containing \"").append(tioPromptTarget).append('"').append(eoln).toString());
          char cPromptTarget[] = tioPromptTarget.toCharArray();
          int nCharMatches = 0;
          debugMsg("Received: ");
          char ch= 0;
          // Characters are consumed until the whole target has been matched in a row; everything
          // read before it is only logged. Without a timeout thread this read blocks with no
          // limit.
          while (nCharMatches < cPromptTarget.length ) {
            ch = tio.receiveChar();
            debugMsg(String.valueOf(ch));
            if (ch == cPromptTarget[nCharMatches ])
              ++nCharMatches;
            else {
              // go back to the longest start of the target that the text read so far ends with
              nCharMatches = matchedAfter(tioPromptTarget, nCharMatches, ch);
            }
          } //looking for data
          tioPromptFound = true;
          debugMsg(eoln);
        } catch (TelnetClientException e) {
          messageIndex = "Connect.C85.ex.txt";
          Object[] args = { messageIndex, tioPromptTarget, eoln, e.toString() };
          tioException = new ConnectException(ConnectLocalizedError.getLocalizedError("{0}: Exception while waiting for \"{1}\" in the following telnet session {2} {3}", args) );
          debugMsg(new StringBuffer("Exception while waiting for ").append(tioPromptTarget).append(eoln).toString());
        }
        break;
      }

      case TIO_GET_PORT : {
        try {
          debugMsg(new StringBuffer("Fetching SAS port number").append(eoln).toString());
          // Exactly five characters after the port tag are read; for "PORT=1234 " the text "1234 "
          // is trimmed to 1234 below. A shorter number must be followed by characters that trim
          // removes, or the parse fails.
          char[] portChars = new char[5];
          for (int i = 0; i < portChars.length; i++) {
            char ch = tio.receiveChar();
            portChars[i] = ch;
          }
          connectPortString = new String(portChars);
        } catch (TelnetClientException e) {
          messageIndex = "Connect.C86.ex.txt";
          Object[] args = { messageIndex, e.toString() };
          tioException = new ConnectException(ConnectLocalizedError.getLocalizedError("{0}: Exception while getting SAS port number. {1}", args) );
          debugMsg(new StringBuffer("Exception while getting SAS port").append(eoln).toString());
        }
        break;
      }

      default : {
    	  
        debugMsg(new StringBuffer("Internal error - Invalid tioThreadCommand").append(eoln).toString());

        messageIndex = "Connect.C87.ex.txt";
        Object[] args = { messageIndex };
        tioException = new ConnectException(ConnectLocalizedError.getLocalizedError("{0}: Internal Error. Invalid tioThreadCommand.", args) );
      }
    }
  }
}
