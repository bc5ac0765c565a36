package com.ralnoro.net.connect;

import java.net.Socket;

/**
 * TelnetClientInterface is what TelnetConnectClient needs of a telnet client:
 * the class named by the "telnetClient" property implements it and has a
 * public constructor taking a Properties object.
 */

public interface TelnetClientInterface
{
  void connect(String node, int port) throws TelnetClientException;

  /**
   * Sends one line; the implementation appends the line terminator, as SASTelnetClient does.
   */
  void sendString(String s) throws TelnetClientException;

  /**
   * Blocks for the next text character; telnet commands are handled inside and never returned.
   */
  char receiveChar() throws TelnetClientException;

  // true when the SAS session runs on the telnet socket itself
  boolean isSocketInherited();

  Socket getSocket();

  // the cipher of an inherited session, null when it runs in plain text
  Object getCipher();

  void disconnect() throws TelnetClientException;
}
