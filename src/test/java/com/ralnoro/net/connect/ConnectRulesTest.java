/*
 * Checks the byte-level rules of the connect layer against a scripted Host thread on a loopback
 * port: which telnet options the client refuses and which bytes it passes on, the request and
 * logon the tunneled client sends, and the error keys of failed connects. Each Host accepts one
 * client and writes its first bytes. It then records what it hears until a given ending, writes
 * its answer and closes. A test joins the Host before it reads heard.
 */
package com.ralnoro.net.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import org.junit.Test;

/** The telnet and router rules that logging on rests on, against hosts that answer as given. */
public class ConnectRulesTest {

  /**
   * Telnet command bytes; 24 and 1 in the tests are the terminal-type and echo options.
   */
  static final int IAC = 255, SB = 250, SE = 240, WILL = 251, WONT = 252, DO = 253, DONT = 254;

  /** A host that says its first bytes, listens until it has heard the end given, then answers. */
  static class Host extends Thread {
    /**
     * Port 0 picks a free port and backlog 1 suits the one client; the socket is bound before the
     * constructor body runs, so a client may connect as soon as the Host exists.
     */
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    final byte[] first, answer;
    final String until;
    /**
     * Written only by the host thread, so tests read it only after join().
     */
    final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    Host(byte[] first, String until, byte[] answer) throws Exception {
      this.first = first;
      this.until = until;
      this.answer = answer;
      // Started in the constructor, so creating a Host is enough to get a listening peer.
      start();
    }

    public void run() {
      try (ServerSocket s = server; Socket client = s.accept()) {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        out.write(first);
        while (!heard.toString("ISO-8859-1").endsWith(until)) heard.write(in.read());
        out.write(answer);
        out.flush();
        // Keeps the socket open briefly after the answer before the try block closes it; any
        // socket error ends the Host quietly.
        Thread.sleep(200);
      } catch (Exception e) {
      }
    }
  }

  static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    // Casting keeps the low eight bits, so 255 becomes the byte -1 that the wire carries as 0xFF.
    for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
    return b;
  }

  static Properties info(String name, String value) {
    Properties info = new Properties();
    info.put(name, value);
    return info;
  }

  @Test
  public void theTelnetClientRefusesEveryOptionAndPassesOnOnlyText() throws Exception {
    // The host asks for terminal type (DO 24), offers echo (WILL 1), sends a subnegotiation, then
    // the text "ok" and an escaped 255 (IAC IAC).
    Host host = new Host(bytes(IAC, DO, 24, IAC, WILL, 1, IAC, SB, 24, 1, IAC, SE, 'o', 'k', IAC, IAC), "user\r", new byte[0]);
    SASTelnetClient telnet = new SASTelnetClient(info("lineTerminator", "\r"));
    telnet.connect("localhost", host.server.getLocalPort());
    assertEquals('o', telnet.receiveChar());
    assertEquals('k', telnet.receiveChar());
    // The doubled IAC reaches the caller as a single 255 data byte.
    assertEquals(255, telnet.receiveChar());
    telnet.sendString("user");
    host.join();
    // The client must answer DO with WONT and WILL with DONT, send nothing for the subnegotiation,
    // and end "user" with the lineTerminator given, here \r.
    assertArrayEquals(bytes(IAC, WONT, 24, IAC, DONT, 1, 'u', 's', 'e', 'r', '\r'), host.heard.toByteArray());
    try {
      // The Host has closed by now, so reading past the end of the stream must throw.
      telnet.receiveChar();
      fail("no TelnetClientException at the end of the telnet stream");
    } catch (TelnetClientException e) {
    }
  }

  @Test
  public void theRouterTunnelAnswersTheLogonKeepsTheSessionDataAndRefusalsAreC108() throws Exception {
    // After the tunnel is established, the router gives both prompts; once it has heard the
    // password it sends the session's opening data, with one log line after LOG 1.
    Host router = new Host("HTTP/1.0 200 Connection established\r\n\r\nUsername: Password: ".getBytes(), "secret\r",
        "\r\nLOG 1\nSAS session\nLIST 0\n".getBytes());
    Properties info = info("routerUrl", "http://localhost:" + router.server.getLocalPort() + "/");
    String[] logon = { "prompt1", "Username:", "response1", "janus", "prompt2", "Password:", "response2", "secret", "lineTerminator", "\r" };
    // Adds the prompt and response pairs to the properties, so the client answers Username: with
    // janus and Password: with secret.
    for (int i = 0; i < logon.length; i += 2) info.put(logon[i], logon[i + 1]);
    TunneledConnectClient client = new TunneledConnectClient(info);
    client.connect("sashost", 7551);
    assertEquals("SAS session" + System.getProperty("line.separator"), client.getLogLines());
    router.join();
    // The request must be exactly one HTTP/1.0 CONNECT line and a blank line, followed by the two
    // responses, each ending with \r.
    assertEquals("CONNECT sashost:7551 HTTP/1.0\r\n\r\njanus\rsecret\r", router.heard.toString());

    // Waits for the end of the request headers, then refuses the tunnel with 403.
    Host refusing = new Host(new byte[0], "\r\n\r\n", "HTTP/1.0 403 Forbidden\r\n\r\n".getBytes());
    try {
      new TunneledConnectClient(info("routerUrl", "http://localhost:" + refusing.server.getLocalPort() + "/")).connect("sashost", 7551);
      fail("no ConnectException for a refused tunnel");
    } catch (ConnectException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Connect.C108.ex.txt: "));
      // Besides its key, the message must read as a sentence of at least eight words.
      assertTrue(e.getMessage(), e.getMessage().split(" ").length >= 8);
    }
  }

  @Test
  public void aRetryAfterATelnetErrorStartsAfresh() throws Exception {
    Properties info = info("prompt1", "Username:");
    info.put("response1", "janus");
    info.put("lineTerminator", "\r");
    // One client object is used for both failures, so the second connect must not be affected by
    // the first.
    TelnetConnectClient client = new TelnetConnectClient(info);
    // The empty ending makes this host close at once without writing anything, which must give
    // C85.
    Host closing = new Host(new byte[0], "", new byte[0]);
    try {
      client.connect("localhost", closing.server.getLocalPort());
      fail("no ConnectException for a host that closes");
    } catch (ConnectException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Connect.C85.ex.txt: "));
    }
    // This host prompts and accepts the user name, but sends "PORT=" with no digits after it,
    // which must give C86.
    Host noPort = new Host("Username: ".getBytes(), "janus\r", "\r\nPORT=".getBytes());
    try {
      client.connect("localhost", noPort.server.getLocalPort());
      fail("no ConnectException for a host that tells no port");
    } catch (ConnectException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Connect.C86.ex.txt: "));
    }
  }
}
