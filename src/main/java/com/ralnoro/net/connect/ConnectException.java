package com.ralnoro.net.connect;

/**
 * ConnectException is thrown when a connection to a SAS session, or a request
 * sent over it, fails.  Its message starts with the index of the message text.
 */

public class ConnectException extends Exception
{
  /**
   * Takes the finished text as is; the builder of the message puts the index first.
   */
  public ConnectException(String message) {
    super(message);
  }
}
