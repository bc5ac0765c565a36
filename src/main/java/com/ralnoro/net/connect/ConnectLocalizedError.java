package com.ralnoro.net.connect;

import java.text.MessageFormat;

/**
 * ConnectLocalizedError builds the text of a connect error message.
 */

public class ConnectLocalizedError
{
/**
 * getLocalizedError fills the {n} slots of a message pattern.
 * @param pattern is the message text with its {n} slots
 * @param args are the values for the slots, {0} first
 */

  public static String getLocalizedError(String pattern, Object[] args) {
    // MessageFormat reads a single quote in the pattern as quoting, so a literal one must be
    // doubled there; args are not parsed.
    return MessageFormat.format(pattern, args);
  }
}
