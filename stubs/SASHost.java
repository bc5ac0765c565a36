// Stand-in for the remote SAS host, for development and tests only (no real SAS here).
// SASHost runs three loopback services: a telnet logon service that starts a SAS
// session on "sas ..." and tells its port ("PORT=nnnnn"), a spawner port that asks for the
// same user name and password, then runs a SAS session on that connection, and an H2 TCP
// server holding the SAS libraries (one schema per folder of the data directory, one table
// per CSV file).

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SASHost implements Closeable {
  static {  // H2 reads this once: bind its TCP server to loopback only
    if (System.getProperty("h2.bindAddress") == null)
      System.setProperty("h2.bindAddress", InetAddress.getLoopbackAddress().getHostAddress());
  }
  private static final AtomicInteger COUNT = new AtomicInteger();
  private static final int IAC = 255, WILL = 251, WONT = 252, ECHO = 1;

  private final Map<String, String> users;
  private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
  private ServerSocket telnet, spawner;
  private org.h2.tools.Server h2;
  private Connection db;
  private String sharenetUrl;
  private volatile boolean closed;

  public SASHost(int telnetPort, int spawnerPort, int sharenetPort, File dataDir,
                 Map<String, String> users) throws Exception {
    this.users = new HashMap<>(users);
    try {
      String name = "sas" + ProcessHandle.current().pid() + "_" + COUNT.incrementAndGet();
      db = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "sa");
      loadLibraries(dataDir);
      h2 = org.h2.tools.Server.createTcpServer("-tcpPort", String.valueOf(sharenetPort), "-tcpDaemon").start();
      sharenetUrl = "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/mem:" + name + ";USER=sa;PASSWORD=sa";
      telnet = listen(telnetPort);
      spawner = listen(spawnerPort);
      daemon(() -> accept(telnet, s -> daemon(() -> logon(s), "sas-telnet")), "sas-telnet-accept");
      daemon(() -> accept(spawner, s -> daemon(() -> spawn(s), "sas-spawner")), "sas-spawner-accept");
    } catch (Exception e) {
      close();
      throw e;
    }
  }

  public int telnetPort() { return telnet.getLocalPort(); }
  public int spawnerPort() { return spawner.getLocalPort(); }
  public int sharenetPort() { return h2.getPort(); }
  public String sharenetUrl() { return sharenetUrl; }

  public void close() {
    closed = true;
    for (Closeable c : new ArrayList<>(open)) quietly(c);
    if (telnet != null) quietly(telnet);
    if (spawner != null) quietly(spawner);
    if (h2 != null) h2.stop();
    try {
      if (db != null) { db.createStatement().execute("SHUTDOWN"); db.close(); }
    } catch (SQLException e) { /* already gone */ }
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> opts = new HashMap<>(Map.of("-telnet", "2323", "-spawner", "7551",
        "-sharenet", "9092", "-data", "stubs/sasdata")), users = new LinkedHashMap<>();
    for (int i = 0; i < args.length; i++) {
      int colon = args[i].indexOf(':');
      if (opts.containsKey(args[i]) && i + 1 < args.length) opts.put(args[i], args[++i]);
      else if (colon > 0) users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
      else { users.clear(); break; }
    }
    if (users.isEmpty()) {
      System.err.println("usage: SASHost [-telnet 2323] [-spawner 7551] [-sharenet 9092] [-data stubs/sasdata] user:password ...");
      System.exit(2);
    }
    SASHost host = new SASHost(Integer.parseInt(opts.get("-telnet")), Integer.parseInt(opts.get("-spawner")),
        Integer.parseInt(opts.get("-sharenet")), new File(opts.get("-data")), users);
    Runtime.getRuntime().addShutdownHook(new Thread(host::close));
    System.out.println("SASHost: telnet logon service on 127.0.0.1:" + host.telnetPort());
    System.out.println("SASHost: SAS spawner on 127.0.0.1:" + host.spawnerPort());
    System.out.println("SASHost: sharenet (H2 TCP) on 127.0.0.1:" + host.sharenetPort() + " as " + host.sharenetUrl());
    Thread.currentThread().join();
  }

  // ---- network services ----

  private static ServerSocket listen(int port) throws IOException {
    ServerSocket ss = new ServerSocket();
    ss.setReuseAddress(true);
    ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    return ss;
  }

  private static void daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
  }

  private static void quietly(Closeable c) {
    try { c.close(); } catch (IOException e) { /* closed anyway */ }
  }

  private interface Handler { void handle(Socket s) throws IOException; }

  private void accept(ServerSocket ss, Handler h) {
    while (!closed) {
      try {
        h.handle(ss.accept());
      } catch (IOException e) {
        if (ss.isClosed()) return;
      }
    }
  }

  private void startSession(Socket s) throws IOException {
    SASSession session = new SASSession(s, sharenetUrl);
    open.add(session);
    if (closed) session.close();
    daemon(() -> { try { session.run(); } finally { open.remove(session); } }, "sas-session");
  }

  // the spawner: user name and password, then the SAS session on the same connection
  private void spawn(Socket s) {
    try {
      TelnetIn in = new TelnetIn(s.getInputStream());
      OutputStream out = s.getOutputStream();
      send(out, "Username: ");
      String user = in.readLine();
      send(out, "Password: ");
      String password = in.readLine();
      if (user != null && password != null && password.equals(users.get(user.trim()))) {
        send(out, "\r\n");
        startSession(s);
        return;
      }
      send(out, "\r\nLogin incorrect\r\n");
    } catch (IOException e) { /* client gone */ }
    quietly(s);
  }

  // the telnet logon: user name, password, one command line
  private void logon(Socket s) {
    open.add(s);
    try (s) {
      TelnetIn in = new TelnetIn(new BufferedInputStream(s.getInputStream()));
      OutputStream out = s.getOutputStream();
      send(out, "Username: ");
      String user = in.readLine();
      out.write(new byte[] { (byte) IAC, (byte) WILL, ECHO });
      send(out, "Password: ");
      String password = in.readLine();
      out.write(new byte[] { (byte) IAC, (byte) WONT, ECHO });
      if (user == null || password == null) return;
      if (!password.equals(users.get(user.trim()))) {
        send(out, "\r\nLogin incorrect\r\n");
        return;
      }
      send(out, "\r\n> ");
      String command = in.readLine();
      if (command == null) return;
      String program = command.trim().split("\\s+")[0];
      program = program.substring(program.lastIndexOf('/') + 1);
      if (!program.equals("sas")) {
        send(out, "\r\n" + program + ": command not found\r\n");
        return;
      }
      ServerSocket ls = fiveDigitListener();
      open.add(ls);
      daemon(() -> {
        try (ls) {
          ls.setSoTimeout(600_000);
          startSession(ls.accept());
        } catch (IOException e) { /* nobody came */ }
        finally { open.remove(ls); }
      }, "sas-session-accept");
      send(out, "\r\nPORT=" + ls.getLocalPort() + "\r\n");
      while (in.data() >= 0) { /* keep the logon open until the client closes it */ }
    } catch (IOException e) {
      /* client gone */
    } finally {
      open.remove(s);
    }
  }

  private static void send(OutputStream out, String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  // the client reads exactly five digits after "PORT="
  private static ServerSocket fiveDigitListener() throws IOException {
    for (int i = 0; ; i++) {
      try {
        ServerSocket ss = listen(i < 10 ? 0 : 10000 + new Random().nextInt(55536));
        if (ss.getLocalPort() >= 10000) return ss;
        ss.close();
      } catch (IOException e) {
        if (i > 500) throw e;
      }
    }
  }

  // telnet input with the commands (IAC ...) taken out
  private static final class TelnetIn {
    private final InputStream in;
    private boolean afterCr;

    TelnetIn(InputStream in) { this.in = in; }

    int data() throws IOException {
      for (;;) {
        int c = in.read();
        if (c != IAC) return c;
        int cmd = in.read();
        if (cmd == IAC || cmd < 0) return cmd;
        if (cmd >= WILL) in.read();           // WILL, WONT, DO, DONT + option
        else if (cmd == 250)                  // SB ... IAC SE
          for (int p = 0, q; (q = in.read()) >= 0 && !(p == IAC && q == 240); )
            p = (p == IAC) ? 0 : q;
      }
    }

    // a line ends with \r, \r\n, \r\0 or \n
    String readLine() throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (;;) {
        int c = data();
        if (c < 0) return b.size() > 0 ? b.toString(StandardCharsets.UTF_8) : null;
        if (afterCr && (c == '\n' || c == 0)) { afterCr = false; continue; }
        afterCr = c == '\r';
        if (c == '\r' || c == '\n') return b.toString(StandardCharsets.UTF_8);
        if (c != 0) b.write(c);
      }
    }
  }

  // ---- the libraries ----

  private void loadLibraries(File dir) throws Exception {
    File[] libs = dir.listFiles(File::isDirectory);
    if (libs == null) {
      System.err.println("SASHost: no data directory " + dir.getAbsolutePath() + ", no libraries");
      return;
    }
    Arrays.sort(libs);
    for (File lib : libs) {
      String schema = ident(lib.getName());
      db.createStatement().execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
      File[] members = lib.listFiles((d, n) -> n.toLowerCase().endsWith(".csv"));
      Arrays.sort(members);
      for (File m : members) loadMember(schema, m);
    }
  }

  private void loadMember(String schema, File csv) throws Exception {
    List<String[]> rows = new ArrayList<>();
    for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8))
      if (!line.isBlank()) rows.add(parseCsv(line));
    if (rows.isEmpty()) return;
    String[] head = rows.remove(0);
    boolean[] numeric = new boolean[head.length];
    String table = "\"" + schema + "\".\"" + ident(csv.getName().replaceAll("(?i)\\.csv$", "")) + "\"";
    StringBuilder ddl = new StringBuilder("CREATE TABLE " + table + " (");
    for (int c = 0; c < head.length; c++) {
      int len = 1, digits = 1, scale = 0;
      boolean num = true, any = false;
      for (String[] row : rows) {
        String v = value(row, c);
        if (v.isEmpty()) continue;
        any = true;
        len = Math.max(len, v.length());
        if (num && v.matches("[-+]?\\d*\\.?\\d+")) {
          BigDecimal d = new BigDecimal(v);
          scale = Math.max(scale, Math.max(d.scale(), 0));
          digits = Math.max(digits, d.precision() - d.scale());
        } else num = false;
      }
      numeric[c] = num && any;
      ddl.append(c > 0 ? ", \"" : "\"").append(ident(head[c])).append("\" ")
         .append(numeric[c] ? "DECIMAL(" + (digits + scale) + "," + scale + ")" : "VARCHAR(" + len + ")");
    }
    db.createStatement().execute(ddl.append(")").toString());
    String marks = String.join(",", Collections.nCopies(head.length, "?"));
    try (PreparedStatement ps = db.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
      for (String[] row : rows) {
        for (int c = 0; c < head.length; c++) {
          String v = value(row, c);
          if (v.isEmpty()) ps.setNull(c + 1, numeric[c] ? Types.DECIMAL : Types.VARCHAR);
          else if (numeric[c]) ps.setBigDecimal(c + 1, new BigDecimal(v));
          else ps.setString(c + 1, v);
        }
        ps.addBatch();
      }
      ps.executeBatch();
    }
  }

  private static String value(String[] row, int c) {
    return c < row.length ? row[c].trim() : "";
  }

  private static String ident(String name) {
    String s = name.trim().toUpperCase().replaceAll("[^A-Z0-9_]", "_");
    return s.isEmpty() || Character.isDigit(s.charAt(0)) ? "_" + s : s;
  }

  // one CSV line: fields split at commas, "..." quoting with "" for a quote
  private static String[] parseCsv(String line) {
    List<String> fields = new ArrayList<>();
    StringBuilder f = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c != '"') f.append(c);
        else if (i + 1 < line.length() && line.charAt(i + 1) == '"') { f.append('"'); i++; }
        else quoted = false;
      } else if (c == '"') quoted = true;
      else if (c == ',') { fields.add(f.toString()); f.setLength(0); }
      else f.append(c);
    }
    fields.add(f.toString());
    return fields.toArray(new String[0]);
  }
}
