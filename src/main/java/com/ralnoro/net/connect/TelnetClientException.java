package com.ralnoro.net.connect;

/**
 * TelnetClientException is thrown by a telnet client when the telnet session
 * cannot be opened, read, written or closed.
 */

public class TelnetClientException extends Exception
{
  /**
   * SASTelnetClient passes the host name when that host is unknown, and the cause's text
   * otherwise.
   */
  public TelnetClientException(String message) {
    super(message);
  }
}
