import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the applet's host (a browser's Java plug-in or appletviewer, neither of which runs
 * on Java 17). It does the host's part and no more: a Frame holding the applet, the applet's
 * parameters from name=value pairs on the command line, init, show and start; closing the window
 * is handed to the applet, and a document the applet shows replaces it in the window.
 *
 *   java -cp target/classes:... AppletViewer [routerUrl=http://localhost:8888/]
 */
public class AppletViewer extends Frame implements AppletStub, AppletContext {

  Applet applet;
  Properties parameters = new Properties();
  URL codeBase;

  public static void main(String[] args) throws Exception {
    new AppletViewer(new ConnectSAS(), args);
  }

  public AppletViewer(Applet applet, String[] args) throws Exception {
    super("Janus");
    this.applet = applet;
    for (int i = 0; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    // the code base is where the applet's classes and close.html are
    codeBase = new URL(applet.getClass().getResource(applet.getClass().getName() + ".class"), ".");
    applet.setStub(this);
    addWindowListener(new Closer());
    add("Center", applet);
    resize(800, 700);
    applet.init();
    show();
    applet.start();
  }

  // a listener, not handleEvent: once the input methods add theirs, no 1.0 window event comes
  class Closer extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
      if (applet.getParent() == AppletViewer.this) {
        applet.handleEvent(new Event(AppletViewer.this, Event.WINDOW_DESTROY, null));
      } else {
        dispose();
        System.exit(0);
      }
    }
  }

  // AppletStub
  public boolean isActive() { return true; }
  /**
   * A browser gives the URL of the page holding the applet; this stub gives the code base instead.
   */
  public URL getDocumentBase() { return codeBase; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return parameters.getProperty(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { resize(width, height); }

  // AppletContext: the page shown takes the applet's place in the window, as text
  public void showDocument(URL url) {
    String text;
    try (InputStream in = url.openStream()) {
      text = new String(in.readAllBytes()).replaceAll("<[^>]*>", "").trim();
    } catch (Exception e) {
      text = "Cannot open " + url + ": " + e;
    }
    removeAll();
    add("Center", new TextArea(text));
    validate();
  }
  public void showDocument(URL url, String target) { showDocument(url); }
  /**
   * The status text is dropped here, whereas a browser shows it in its status line.
   */
  public void showStatus(String status) { }
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return getToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
