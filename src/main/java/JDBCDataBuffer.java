/*
 * Wraps a JDBC ResultSet and caches its rows as string arrays, reading forward only as far as a
 * requested row. The column count and metadata are taken once in the constructor. Every array from
 * fields, names, labels, lengths, types and fetchRow has one extra leading slot for an OBS column.
 * In those arrays, index j holds JDBC column j. fetchRow appends to the public buffer Vector,
 * which callers can read directly once rows are loaded.
 */
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class JDBCDataBuffer {

  ResultSet result;
  String[] row;
  protected ResultSetMetaData meta;

  /**
   * Rows are cached in fetch order, so element j holds observation j+1.
   */
  public Vector buffer = new Vector(2);
  public int nvars;
  /**
   * When true, fields prefers column labels and uses the column name wherever a label is null or
   * empty.
   */
  boolean useLabels = false;

  public JDBCDataBuffer(ResultSet resultset) {
    // initialize the main variables
    result = resultset;

    try {
      meta = result.getMetaData();
      nvars = meta.getColumnCount();
    } catch (SQLException e) {
      // With nvars at 0, each accessor returns only the OBS entry and each fetched row holds only
      // its observation number.
      nvars = 0;
    }
    // variable buffer for one row of data
    row = new String[nvars];
  }

  // allow them to set the use of labels
  public JDBCDataBuffer(ResultSet r, boolean useLabels) {
    this(r);
    // Set after this(r), because the delegated constructor leaves useLabels false.
    this.useLabels = useLabels;
  }

  public String[] fields() {
    String[] f = new String[nvars + 1];

    f[0] = "OBS";
    for (int i = 0; i < nvars; i++) {
      // A failing metadata lookup leaves only that slot null and the loop goes on with the next
      // column.
      try {
        if (useLabels) {
          f[i + 1] = meta.getColumnLabel(i + 1);
          if (f[i + 1] == null || f[i + 1].length() == 0)
            f[i + 1] = meta.getColumnName(i + 1);
        } else
          f[i + 1] = meta.getColumnName(i + 1);
      } catch (SQLException e) {
      }
    }

    return f;
  }

  public String[] names() {
    String[] f = new String[nvars + 1];
    f[0] = "OBS";
    for (int i = 0; i < nvars; i++) {
      try {
        f[i + 1] = meta.getColumnName(i + 1);
      } catch (SQLException e) {
      }
    }
    return f;
  }

  public String[] labels() {
    String[] f = new String[nvars + 1];
    f[0] = "OBS";

    for (int i = 0; i < nvars; i++) {
      try {
        f[i + 1] = meta.getColumnLabel(i + 1);
      } catch (SQLException e) {
      }
    }
    return f;
  }

  public int[] lengths() {
    int[] l = new int[nvars + 1];

    // Slot 0 gives the OBS column a display width of 8; a failed lookup below leaves that column's
    // width at 0.
    l[0] = 8;
    for (int i = 0; i < nvars; i++) {
      try {
        l[i + 1] = meta.getColumnDisplaySize(i + 1);
      } catch (SQLException e) {
      }
    }
    return l;
  }

  public int[] types() {
    int[] t = new int[nvars + 1];
    // OBS is reported as a CHAR column; a failed lookup below leaves that column's type at 0.
    t[0] = Types.CHAR;
    for (int i = 0; i < nvars; i++) {
      try {
        t[i + 1] = meta.getColumnType(i + 1);
      } catch (SQLException e) {
      }
    }
    return t;
  }

  // fetches the nth row from the result set
  // if the row needed is past the buffer, then
  // it reads the rows from the variable up to
  // the row number passed in
  public String[] fetchRow(int i) {
    // Cached rows are returned without touching the ResultSet; otherwise rows are read from the
    // cursor onward up to i, so with 2 cached a request for index 5 reads indexes 2 through 5.
    if (i >= buffer.size()) {

      for (int j = buffer.size(); j <= i; j++) {
        boolean notEOF;
        try {
          // End of data or a SQLException returns null, but rows read before that stay cached, so
          // a later call for a lower index still succeeds.
          notEOF = result.next();
        } catch (SQLException e) {
          notEOF = false;
          return null;
        }

        if (!notEOF)
          return null;

        String[] s = new String[nvars + 1];
        // set the first observation number to the string
        s[0] = Integer.toString(j + 1);

        for (int k = 0; k < nvars; k++) {
          try {
            String temp = result.getString(k + 1);
            // SQL NULL and unreadable values both become empty strings, so slots 1 through nvars
            // of a fetched row are never null.
            if (temp == null)
              temp = "";
            s[k + 1] = temp;
          } catch (SQLException e) {
            s[k + 1] = "";
          }
        }
        buffer.addElement(s);
      }
    }
    // A negative i skips the loop, and elementAt then throws ArrayIndexOutOfBoundsException.
    return (String[]) buffer.elementAt(i);
  }

  public void setUseLabels(boolean useLabels) {
    this.useLabels = useLabels;
  }
}
