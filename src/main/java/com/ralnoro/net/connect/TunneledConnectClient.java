package com.ralnoro.net.connect;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

/**
 * TunneledConnectClient reaches the SAS session through a router: an HTTP
 * proxy, named by the "routerUrl" property, that opens a tunnel to the
 * session's host and port on a CONNECT request.  Through the tunnel the
 * spawner asks for the user ID and password before it starts the session.
 */

public class TunneledConnectClient extends ConnectClient
{
  public TunneledConnectClient(Properties info) {
    super(info);
  }

/**
 * connect connects through the router to the specified host and port.
 * @exception ConnectException is thrown upon an error
 */

  public synchronized void connect(String node, int port) throws ConnectException {
    // A second connect on a connected client does nothing; synchronized so two callers cannot both
    // open a tunnel.
    if (super.isConnected())
      return;

    String routerUrl = info.getProperty("routerUrl");
    Socket router = null;
    try {
      URL url = new URL(routerUrl);
      // A router URL without a port uses its scheme's default, 80 for http. A missing or malformed
      // routerUrl throws MalformedURLException, handled below.
      router = new Socket(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
      // HTTP/1.0 with no further header lines; the blank line ends the request.
      router.getOutputStream().write(("CONNECT " + node + ":" + port + " HTTP/1.0\r\n\r\n").getBytes("US-ASCII"));

      // read the answer's header a byte at a time: the session's data may follow it
      InputStream in = router.getInputStream();
      StringBuffer header = new StringBuffer();
      while (header.indexOf("\r\n\r\n") < 0) {
        int ch = in.read();
        if (ch == -1)
          throw new IOException("The router closed the connection.");
        header.append((char) ch);
      }
      String status = header.substring(0, header.indexOf("\r\n"));
      // Only status 200 passes: "HTTP/1.1 200 Connection established" is accepted, and any other
      // code, even another 2xx, is refused.
      if (!status.matches("HTTP/\\S+ 200( .*)?"))
        throw new IOException("The router answered " + status);
    } catch (IOException e) {
      // router is null when the URL or the socket failed; otherwise it is closed before the error
      // is thrown.
      try {
        if (router != null)
          router.close();
      } catch (IOException ce) {
      }
      Object[] args = { "Connect.C108.ex.txt", node + ":" + port, routerUrl, e.toString() };
      throw new ConnectException(ConnectLocalizedError.getLocalizedError("{0}: Cannot reach {1} through the router {2} {3}", args));
    }

    // the spawner asks for the user ID and password: answer its prompts as the telnet
    // logon's are answered, then read the session's start; a refused pair ends the tunnel
    try {
      // prompt1 is answered with response1, then prompt2 with response2, each followed by
      // lineTerminator.
      for (int i = 1; i <= 2; i++) {
        waitFor(router.getInputStream(), info.getProperty("prompt" + i));
        router.getOutputStream().write((info.getProperty("response" + i) + info.getProperty("lineTerminator", "\r\n")).getBytes());
      }
      waitFor(router.getInputStream(), "\n");   // the spawner ends the password's line
      // The tunnel socket becomes the session's; waitFor took nothing past the newline, so
      // ConnectClient's reader starts at the session's first byte.
      super.connect(router, null);
    } catch (IOException | ConnectException e) {
      try {
        router.close();
      } catch (IOException ce) {
      }
      Object[] args = { "Connect.C85.ex.txt", node + ":" + port, e.toString() };
      throw new ConnectException(ConnectLocalizedError.getLocalizedError("{0}: Exception while logging on to the SAS spawner at {1} {2}", args));
    }
  }

  // reads the tunnel until the text has come, as the telnet logon's prompts are looked for
  private static void waitFor(InputStream in, String text) throws IOException {
    // Reads byte by byte and unbuffered, so nothing after the text is taken from the stream; an
    // empty text returns at once.
    for (int matched = 0; matched < text.length(); ) {
      int ch = in.read();
      if (ch == -1)
        throw new IOException("The SAS spawner closed the connection.");
      matched = matchedAfter(text, matched, (char) ch);
    }
  }
}
