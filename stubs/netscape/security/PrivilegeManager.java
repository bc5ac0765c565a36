package netscape.security;

/**
 * Stand-in for the Netscape browser's security API. Janus calls it only under Netscape
 * Communicator (ConnectSAS.isCommunicator()), which no host here is; outside that browser there
 * is no privilege to enable.
 */
public class PrivilegeManager {
  public static void enablePrivilege(String privilege) {
  }
}
