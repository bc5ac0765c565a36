package com.ralnoro.net.connect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * ConnectClient is the client side of a SAS session.  It sends requests to
 * the session as lines of text on one socket: "SUBMIT n" followed by the n
 * program lines, "CANCEL", "VERSION", "SHARENET" and "BYE".  The session
 * answers a submit with "LOG n" and "LIST m", each followed by its lines,
 * which pile up here until they are cleared.
 */

public class ConnectClient
{
  protected Properties info;

  private Socket         socket  = null;
  private BufferedReader in      = null;
  private Writer         out     = null;
  /**
   * Lines pile up across requests until a clear call; each ends with this platform's line
   * separator, whatever the session sent.
   */
  private StringBuffer   logLines  = new StringBuffer();
  private StringBuffer   listLines = new StringBuffer();
  /**
   * Set only while an rsubmit waits for its answer, so rcancel can join that thread; volatile
   * because rcancel reads it without the lock.
   */
  private volatile Thread submitThread = null;
  private String         eoln = System.getProperty("line.separator");

  // requests that wait for an answer take this lock; CANCEL does not
  private final Object   requestLock = new Object();

  public ConnectClient(Properties info) {
    this.info = info;
  }

  public boolean isConnected() {
    // True from a successful connect until disconnect; a failed start sets it back to false.
    return socket != null;
  }

/**
 * connect connects to the SAS session listening on the specified port.
 * @exception ConnectException is thrown upon an error
 */

  public void connect(String node, int port) throws ConnectException {
    try {
      connect(new Socket(node, port), null);
    } catch (IOException e) {
      throw error("Connect.C75.ex.txt", "Cannot connect to SAS session", e);
    }
  }

/**
 * connect runs the SAS session on a socket that is already open.  No cipher
 * exists: with the cipher null the session runs in plain text.
 * @exception ConnectException is thrown upon an error
 */

  public void connect(Socket session, Object cipher) throws ConnectException {
    try {
      in  = new BufferedReader(new InputStreamReader(session.getInputStream(), StandardCharsets.UTF_8));
      out = new OutputStreamWriter(session.getOutputStream(), StandardCharsets.UTF_8);
      // Set before the start log is read; if that read fails the catch resets it, so isConnected
      // stays false.
      socket = session;
      readAnswer();   // the log of the session's start
    } catch (IOException e) {
      socket = null;
      throw error("Connect.C92.ex.txt", "Cannot start the SAS session", e);
    }
  }

  public void disconnect() throws ConnectException {
    if (socket == null)
      return;
    // BYE is sent on a best-effort basis; the socket is closed whatever happens to it.
    try {
      send("BYE");
    } catch (IOException e) {
      // the session has ended already, e.g. after endsas
    }
    try {
      socket.close();
    } catch (IOException e) {
      throw error("Connect.C93.ex.txt", "Cannot disconnect from SAS session", e);
    } finally {
      // Nulled even when close throws, so the client counts as disconnected either way.
      socket = null;
    }
  }

/**
 * rsubmit runs the program in the SAS session and waits for its log and listing.
 * @exception ConnectException is thrown upon an error
 */

  public void rsubmit(String program) throws ConnectException {
    // Any of the three line endings splits, and split drops trailing empty strings: "a;\nb;\n"
    // sends SUBMIT 2, and "" sends SUBMIT 1 with one empty line.
    String[] lines = program.split("\r\n|\r|\n");
    StringBuffer request = new StringBuffer("SUBMIT ").append(lines.length);
    for (int i = 0; i < lines.length; i++)
      request.append('\n').append(lines[i]);
    // Held across send and read so no other request's answer can mix with this one's LOG and LIST
    // lines.
    synchronized (requestLock) {
      try {
        submitThread = Thread.currentThread();
        send(request.toString());
        readAnswer();
      } catch (IOException e) {
        throw error("Connect.C94.ex.txt", "Submit to the SAS session failed", e);
      } finally {
        // Cleared in finally so a later rcancel never joins a thread that is done with the
        // session.
        submitThread = null;
      }
    }
  }

/**
 * rcancel stops the submit that is running, then waits a while for the thread
 * that submitted it to finish with it.
 */

  public void rcancel() {
    // Read without the lock: rsubmit holds requestLock while it waits, and CANCEL has to get
    // through during that wait.
    Thread running = submitThread;
    try {
      send("CANCEL");
      // Not joined from the submitting thread itself, which would only wait out the full 5000 ms
      // on itself.
      if (running != null && running != Thread.currentThread())
        running.join(5000);
    } catch (IOException e) {
      // no session, nothing to cancel
    } catch (InterruptedException e) {
    }
  }

  public String getLogLines() {
    return logLines.toString();
  }

  public String getListLines() {
    return listLines.toString();
  }

  public void clearLogLines() {
    logLines.setLength(0);
  }

  public void clearListLines() {
    listLines.setLength(0);
  }

  public void clearEditLines() {
    // the session sends no lines for the program editor
  }

/**
 * getSharenet opens a JDBC connection to the libraries the session serves.
 * @exception ConnectException is thrown upon an error
 */

  public Connection getSharenet() throws ConnectException {
    // The answer is SHARENET followed by a JDBC URL; the name is cut off here and the rest is
    // trimmed.
    String url = request("SHARENET").trim();
    try {
      return DriverManager.getConnection(url);
    } catch (SQLException e) {
      throw error("Connect.C95.ex.txt", "Cannot open the SAS libraries at " + url, e);
    }
  }

  public int getMajorSasVersion() throws ConnectException {
    // The rest of the answer is "major minor": "VERSION 9 4" gives 9 here and 4 below, one request
    // per call. A non-numeric part throws NumberFormatException, not ConnectException.
    return Integer.parseInt(request("VERSION").trim().split(" ")[0]);
  }

  public int getMinorSasVersion() throws ConnectException {
    return Integer.parseInt(request("VERSION").trim().split(" ")[1]);
  }

  // sends a request whose answer is one line that starts with the request's name
  private String request(String name) throws ConnectException {
    synchronized (requestLock) {
      try {
        send(name);
        String answer = in.readLine();
        if (answer == null || !answer.startsWith(name))
          throw new IOException("Unexpected answer from the SAS session: " + answer);
        // The rest keeps its leading space, so callers trim it.
        return answer.substring(name.length());
      } catch (IOException e) {
        throw error("Connect.C96.ex.txt", "The SAS session did not answer " + name, e);
      }
    }
  }

  // how much of a prompt text is matched once ch is read after its first matched characters:
  // on a mismatch, the longest start of the text that what was read ends with
  static int matchedAfter(String text, int matched, char ch) {
    // matched must be below text.length(). With text "abab" and matched 3, 'b' gives 4 and 'a'
    // gives 1, since "abaa" ends only with "a".
    String seen = text.substring(0, matched) + ch;
    for (matched = seen.length(); matched > 0 && !seen.endsWith(text.substring(0, matched)); matched--);
    return matched;
  }

  private void send(String request) throws IOException {
    if (socket == null)
      throw new IOException("Not connected to a SAS session.");
    // Locks on out, not requestLock, so a CANCEL from another thread is never written into the
    // middle of a SUBMIT.
    synchronized (out) {
      out.write(request + "\n");
      out.flush();
    }
  }

  private void readAnswer() throws IOException {
    // LOG always comes before LIST; any other header throws.
    readLines("LOG ", logLines);
    readLines("LIST ", listLines);
  }

  private void readLines(String tag, StringBuffer lines) throws IOException {
    String header = in.readLine();
    if (header == null || !header.startsWith(tag))
      throw new IOException("Unexpected answer from the SAS session: " + header);
    // The count follows the tag: "LOG 3" reads three lines, 0 reads none, and a count that is not
    // a number throws NumberFormatException.
    for (int n = Integer.parseInt(header.substring(tag.length()).trim()); n > 0; n--) {
      String line = in.readLine();
      if (line == null)
        throw new IOException("The SAS session ended.");
      lines.append(line).append(eoln);
    }
  }

  /**
   * The message reads "index: text cause", with the index first as ConnectException's messages
   * require.
   */
  private ConnectException error(String index, String text, Exception e) {
    Object[] args = { index, text, e.toString() };
    return new ConnectException(ConnectLocalizedError.getLocalizedError("{0}: {1} {2}", args));
  }
}
