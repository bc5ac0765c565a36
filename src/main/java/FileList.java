import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Lists the SAS libraries the session serves through JDBC and the members of the library picked;
 * a member picked is shown in a dataLarge table window.
 */
public class FileList extends Dialog implements ActionListener, ItemListener {

  List libList;
  List memberList;
  Button view;
  Button quit;

  ConnectSAS applet;
  Connection connection;

  /**
   * Only tables are listed, in both lists; views and other types are left out.
   */
  static final String[] TABLE_TYPES = { "TABLE" };

  public FileList(Frame parent, String title, boolean modal, ConnectSAS applet, Connection connection) {
    super(parent, title, modal);
    this.applet = applet;
    this.connection = connection;

    Panel label_panel = new Panel(new GridLayout(1, 2));
    label_panel.add(new Label("Libraries"));
    label_panel.add(new Label("Members"));

    Panel list_panel = new Panel(new GridLayout(1, 2));
    list_panel.add(libList = new List(12));
    list_panel.add(memberList = new List(12));
    libList.addItemListener(this);
    memberList.addActionListener(this);

    Panel bttn_panel = new Panel(new FlowLayout(FlowLayout.RIGHT));
    bttn_panel.add(view = new Button("View"));
    bttn_panel.add(quit = new Button("Close"));
    view.addActionListener(this);
    quit.addActionListener(this);

    add("North", label_panel);
    add("Center", list_panel);
    add("South", bttn_panel);
    resize(450, 300);

    // With no connection the lists stay empty, only the status says why, and no library can be
    // picked.
    if (connection == null) {
      applet._status.setText("No connection to the SAS libraries.");
      return;
    }
    // the libraries are the schemas that hold tables, less the SQL standard's own
    try {
      // One row comes back per table, so a library turns up once per member; indexOf keeps only
      // its first.
      ResultSet tables = connection.getMetaData().getTables(null, null, "%", TABLE_TYPES);
      while (tables.next()) {
        String lib = tables.getString("TABLE_SCHEM");
        if (!lib.equals("INFORMATION_SCHEMA") && indexOf(libList, lib) < 0) libList.add(lib);
      }
      tables.close();
      applet._status.setText("SAS libraries listed.");
    } catch (SQLException e) {
      applet._status.setText("Cannot list the SAS libraries: " + e.getMessage());
    }
  }

  /**
   * AWT List has no lookup by text: returns the first index whose item equals item, or -1 when
   * none does.
   */
  static int indexOf(List list, String item) {
    for (int i = 0; i < list.getItemCount(); i++)
      if (list.getItem(i).equals(item)) return i;
    return -1;
  }

  // a library picked lists its members
  public void itemStateChanged(ItemEvent e) {
    // Emptied first so a failed lookup never leaves the members of the library picked before.
    memberList.removeAll();
    try {
      ResultSet tables = connection.getMetaData().getTables(null, libList.getSelectedItem(), "%", TABLE_TYPES);
      while (tables.next()) memberList.add(tables.getString("TABLE_NAME"));
      tables.close();
    } catch (SQLException ex) {
      applet._status.setText("Cannot list the members of " + libList.getSelectedItem() + ": " + ex.getMessage());
    }
  }

  /**
   * View and a double click on a member both land here; nothing happens unless a library and a
   * member are both selected.
   */
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == quit) {
      dispose();
    } else if (libList.getSelectedItem() != null && memberList.getSelectedItem() != null) {
      viewMember(libList.getSelectedItem(), memberList.getSelectedItem());
    }
  }

  void viewMember(String lib, String member) {
    try {
      // The statement and result set are stored on the applet, replacing the ones it held, and
      // dataLarge reads the rows through JDBCDataBuffer.
      applet.jstatement = connection.createStatement();
      // Library and member are double-quoted as SQL identifiers so each name is used as listed.
      applet.resultset = applet.jstatement.executeQuery("select * from \"" + lib + "\".\"" + member + "\"");
      new dataLarge(new JDBCDataBuffer(applet.resultset), lib + "." + member);
      applet._status.setText("Viewing " + lib + "." + member);
    } catch (SQLException e) {
      applet._status.setText("Cannot view " + lib + "." + member + ": " + e.getMessage());
    }
  }
}
