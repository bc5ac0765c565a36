/*
 * Opens a plain TCP socket to a telnet host and turns its byte stream into characters. Every DO or
 * WILL is answered with a refusal and subnegotiations are dropped, so only data bytes reach the
 * caller. Writes go out as the string followed by the configured line terminator. The socket can
 * be reached through getSocket, while no cipher and no inherited session are reported.
 */
package com.ralnoro.net.connect;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * SASTelnetClient is the default telnet client of TelnetConnectClient.  It
 * refuses every option the host offers or asks for, so the session stays a
 * plain network virtual terminal, and passes on only the text.
 */

public class SASTelnetClient implements TelnetClientInterface
{
  // telnet commands
  private static final int SE   = 240;
  private static final int SB   = 250;
  private static final int WILL = 251;
  private static final int WONT = 252;
  private static final int DO   = 253;
  private static final int DONT = 254;
  private static final int IAC  = 255;

  private Properties   info;
  private Socket       socket = null;
  private InputStream  in     = null;
  private OutputStream out    = null;

  public SASTelnetClient(Properties info) {
    this.info = info;
  }

  public void connect(String node, int port) throws TelnetClientException {
    try {
      socket = new Socket(node, port);
      in  = new BufferedInputStream(socket.getInputStream());
      out = socket.getOutputStream();
    } catch (UnknownHostException e) {
      throw new TelnetClientException(node);
    } catch (IOException e) {
      throw new TelnetClientException(e.toString());
    }
  }

  public void sendString(String s) throws TelnetClientException {
    // The terminator comes from the lineTerminator property, CR LF when it is unset, and the text
    // is encoded in the platform's default charset.
    send((s + info.getProperty("lineTerminator", "\r\n")).getBytes());
  }

  public char receiveChar() throws TelnetClientException {
    int ch = read();
    // The loop runs again when another IAC sequence follows a command. Other two-byte commands,
    // such as NOP, simply fall through to the next read.
    while (ch == IAC) {
      int command = read();
      if (command == IAC)
        break;                                  // an escaped data byte 255
      // The option byte is echoed in the refusal: IAC DO 24 is answered with IAC WONT 24, and IAC
      // WILL 1 with IAC DONT 1.
      if (command == DO || command == WILL)
        send(new byte[] { (byte) IAC, (byte) (command == DO ? WONT : DONT), (byte) read() });
      else if (command == DONT || command == WONT)
        read();                                 // the option is off already
      else if (command == SB)
        while (read() != IAC || read() != SE);  // skip the subnegotiation
      ch = read();
    }
    // Each byte from 0 to 255 maps to the char of the same value, with no charset decoding.
    return (char) ch;
  }

  private int read() throws TelnetClientException {
    int ch;
    try {
      ch = in.read();
    } catch (IOException e) {
      throw new TelnetClientException(e.toString());
    }
    // End of stream becomes an exception, so receiveChar never returns a value made from -1.
    if (ch == -1)
      throw new TelnetClientException("The telnet session was closed by the host.");
    return ch;
  }

  private void send(byte[] bytes) throws TelnetClientException {
    try {
      out.write(bytes);
      out.flush();
    } catch (IOException e) {
      throw new TelnetClientException(e.toString());
    }
  }

  public boolean isSocketInherited() {
    return false;
  }

  public Socket getSocket() {
    return socket;
  }

  public Object getCipher() {
    return null;
  }

  public void disconnect() throws TelnetClientException {
    try {
      if (socket != null)
        socket.close();
      socket = null;
    } catch (IOException e) {
      throw new TelnetClientException(e.toString());
    }
  }
}
