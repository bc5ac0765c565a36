/*
 * Shows a font picker for the applet, where a name list, a size list and four mutually exclusive
 * style checkboxes update a sample text area at once. The constructor builds these controls and
 * seeds them from the applet's panelFont through setSelectedItems. It then centres the packed
 * dialog over its parent, using screenPoint. On OK, handleEvent passes the chosen name, style and
 * size to applet.changeFont and saves the applet's panelFont to a properties file in the user's
 * home directory. Cancel and closing the window only reset the sample and dispose. The static
 * helpers walk the parent chain to add up component positions.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import netscape.security.PrivilegeManager;

public class FontDialog extends Dialog {
  ConnectSAS applet = null;
  Button ok = null;
  Button cancel = null;
  Label label = null;
  CheckboxGroup checkbox_group = null;
  Checkbox[] checkbox;
  GridLayout grid;
  Choice nameList = new Choice();
  Choice sizeList = new Choice();
  int numCheckBoxes;

  TextArea sampleText;

  public FontDialog(Frame parent, boolean modal, ConnectSAS applet) {
    super(parent, "Select Font", modal);

    this.applet = applet;
    // The dialog's own labels use the applet's label font, while the sample below uses panelFont.
    setFont(applet.labelFont);

    setResizable(false);
    // Opening the dialog replaces the text in the applet's status field.
    applet._status.setText("Select Font Dialog");
    // Fifteen-pixel gaps separate the controls at the top, the sample in the centre and the
    // buttons at the bottom.
    setLayout(new BorderLayout(15, 15));

    // list panel
    Panel listPanel = new Panel();
    add("North", listPanel);

    // font name and list
    Panel namePanel = new Panel();
    namePanel.setLayout(new BorderLayout());
    Label nameLabel = new Label("Name:");
    namePanel.add("North", nameLabel);
    // Each entry is used verbatim as the family name when a Font is built from the current
    // selection.
    nameList.add("TimesRoman");
    nameList.add("Helvetica");
    nameList.add("Courier");
    nameList.add("Dialog");
    nameList.add("DialogInput");
    nameList.add("Serif");
    nameList.add("SansSerif");
    nameList.add("Monospaced");
    // SelectItem listener
    nameList.addItemListener(
        new ItemListener() {
          // Keeps the sample's current style and size and swaps only the family, so the preview
          // adds up changes from all three kinds of control.
          public void itemStateChanged(ItemEvent e) {

            Font newFont = new Font(nameList.getSelectedItem(), sampleText.getFont().getStyle(), sampleText.getFont().getSize());
            sampleText.setFont(newFont);
            sampleText.repaint();
          }
        });

    namePanel.add("South", nameList);
    listPanel.add("East", namePanel);

    // font size choice
    Panel sizePanel = new Panel();
    sizePanel.setLayout(new BorderLayout());
    Label sizeLabel = new Label("Size:");
    sizePanel.add("North", sizeLabel);
    // Sizes are stored as strings that the size listener and the OK handler parse with
    // Integer.parseInt, so each entry must stay a plain integer.
    sizeList.add("8");
    sizeList.add("10");
    sizeList.add("12");
    sizeList.add("14");
    sizeList.add("18");
    sizeList.add("20");
    sizeList.add("24");
    sizeList.add("36");
    sizeList.addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            System.out.println("In sizeList.itemStateChanged. selectedItem is: " + sizeList.getSelectedItem());
            // Keeps family and style and replaces only the point size: choosing "18" while the
            // sample is 12-point bold Courier gives 18-point bold Courier.
            Font newFont = new Font(sampleText.getFont().getName(), sampleText.getFont().getStyle(), Integer.parseInt(sizeList.getSelectedItem()));
            sampleText.setFont(newFont);
            sampleText.repaint();
          }
        });

    sizePanel.add("South", sizeList);
    listPanel.add("West", sizePanel);

    // font style choices
    Panel checkboxPanel = new Panel();
    checkboxPanel.setLayout(new GridLayout(5, 1));
    // Sharing one group means that at most one style checkbox is checked at a time;
    // setSelectedItems later checks the one matching panelFont.
    checkbox_group = new CheckboxGroup();
    checkbox = new Checkbox[4];
    checkbox[0] = new Checkbox("PLAIN", checkbox_group, false);
    // SelectItem listener
    checkbox[0].addItemListener(
        new ItemListener() {
          // Each style listener ignores the event details and forces its own style while keeping
          // the sample's family and size.
          public void itemStateChanged(ItemEvent e) {

            Font newFont = new Font(sampleText.getFont().getName(), Font.PLAIN, sampleText.getFont().getSize());
            sampleText.setFont(newFont);
            sampleText.repaint();
          }
        });

    checkbox[1] = new Checkbox("BOLD", checkbox_group, false);
    checkbox[1].addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent e) {

            Font newFont = new Font(sampleText.getFont().getName(), Font.BOLD, sampleText.getFont().getSize());
            sampleText.setFont(newFont);
            sampleText.repaint();
          }
        });

    checkbox[2] = new Checkbox("ITALIC", checkbox_group, false);
    checkbox[2].addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent e) {

            Font newFont = new Font(sampleText.getFont().getName(), Font.ITALIC, sampleText.getFont().getSize());
            sampleText.setFont(newFont);
            sampleText.repaint();
          }
        });
    checkbox[3] = new Checkbox("BOLD+ITALIC", checkbox_group, false);
    checkbox[3].addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent e) {

            // Font.ITALIC + Font.BOLD is 2 + 1 = 3, the same as BOLD | ITALIC, because the two
            // flags occupy different bits.
            Font newFont = new Font(sampleText.getFont().getName(), Font.ITALIC + Font.BOLD, sampleText.getFont().getSize());
            sampleText.setFont(newFont);
            sampleText.repaint();
          }
        });

    checkboxPanel.add("checkbox0", checkbox[0]);
    checkboxPanel.add("checkbox1", checkbox[1]);
    checkboxPanel.add("checkbox2", checkbox[2]);
    checkboxPanel.add("checkbox3", checkbox[3]);
    // Records the number of style choices, 4, taken from the array length.
    numCheckBoxes = checkbox.length;
    listPanel.add("South", checkboxPanel);

    // let's do the bottom area text box
    sampleText = new TextArea("The quick brown fox jumped over the lazy dog.");
    sampleText.append(System.getProperty("line.separator"));
    sampleText.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    sampleText.append(System.getProperty("line.separator"));
    sampleText.append("1234567890");
    // The preview starts in the applet's current panel font, which OK and Cancel also put back
    // before closing.
    sampleText.setFont(this.applet.panelFont);
    add("Center", sampleText);

    // Must follow the filling of the lists and checkboxes, since it selects entries among them;
    // select and setSelectedCheckbox calls from code do not fire item listeners, so the sample
    // keeps panelFont.
    setSelectedItems(applet.panelFont.getName(), applet.panelFont.getStyle(), applet.panelFont.getSize());

    Panel bttnPanel = new Panel();
    bttnPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
    bttnPanel.add(ok = new Button("OK"));
    bttnPanel.add(cancel = new Button("Cancel"));
    add("South", bttnPanel);
    // pack sets the dialog to its preferred size, which the centring below relies on.
    pack();
    Point listPoint = getParent().location();
    Point point = screenPoint(getParent(), listPoint);
    // Centres the dialog by adding half the size difference to the parent's origin: a 600x400
    // parent at (100, 50) with a 300x200 dialog gives (250, 150).
    move(point.x + (getParent().size().width - preferredSize().width) / 2, point.y + (getParent().size().height - preferredSize().height) / 2);
  }

  public boolean handleEvent(Event e) {
    // closing the window disposes the dialog
    if (e.id == Event.WINDOW_DESTROY) {
      dispose();
      return true;
    }
    if (e.target instanceof Button) {
      if (e.target == ok) {
        // the selected size string is converted to an integer
        int fontSize = Integer.parseInt(sizeList.getSelectedItem());
        // The family comes from nameList and the style from whichever checkbox is checked; if none
        // were checked, no branch would run and the applet font would stay as it was.
        if (checkbox[0].getState()) {
          applet.changeFont(nameList.getSelectedItem(), Font.PLAIN, fontSize);
        } else if (checkbox[1].getState()) {
          applet.changeFont(nameList.getSelectedItem(), Font.BOLD, fontSize);
        } else if (checkbox[2].getState()) {
          applet.changeFont(nameList.getSelectedItem(), Font.ITALIC, fontSize);
        } else if (checkbox[3].getState()) {
          applet.changeFont(nameList.getSelectedItem(), Font.BOLD + Font.ITALIC, fontSize);
        }
        // the preferences are written to <user.home>/<user.name>_Janus.prefs
        if (ConnectSAS.isCommunicator()) {
          // When isCommunicator reports true, the file-access privilege is requested before the
          // FileOutputStream below is opened.
          PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        try {
          // Opening a FileOutputStream on the path truncates any earlier file, so each save leaves
          // only the single ConnectSAS.panelFont entry.
          Properties fontProperties = new Properties();
          FileOutputStream fileOut = new FileOutputStream(
              System.getProperty("user.home")
                      + System.getProperty("file.separator")
                      + System.getProperty("user.name")
                      + "_"
                      + "Janus.prefs");
          System.out.println(
              "Trying to write out the file to "
                  + (System.getProperty("user.home")
                      + System.getProperty("file.separator") + System.getProperty("user.name") + "_" + "Janus.prefs"));
          DataOutputStream out = new DataOutputStream(fileOut);
          // The saved value is name-style-size read back from the applet's panelFont, with style
          // one of plain, bold, italic or bolditalic: 14-point bold Courier is stored as
          // Courier-bold-14.
          if (this.applet.panelFont.isPlain()) {
            fontProperties.put(
                "ConnectSAS.panelFont",
                this.applet.panelFont.getName()
                    + "-"
                    + "plain"
                    + "-"
                    + this.applet.panelFont.getSize());
          } else if (applet.panelFont.isBold() && !applet.panelFont.isItalic()) {
            fontProperties.put(
                "ConnectSAS.panelFont",
                this.applet.panelFont.getName()
                    + "-"
                    + "bold"
                    + "-"
                    + this.applet.panelFont.getSize());
          } else if (applet.panelFont.isItalic() && !applet.panelFont.isBold()) {
            fontProperties.put(
                "ConnectSAS.panelFont",
                this.applet.panelFont.getName()
                    + "-"
                    + "italic"
                    + "-"
                    + this.applet.panelFont.getSize());
          } else {
            fontProperties.put(
                "ConnectSAS.panelFont",
                this.applet.panelFont.getName()
                    + "-"
                    + "bolditalic"
                    + "-"
                    + this.applet.panelFont.getSize());
          }

          // save is the older Properties method; it writes the header comment, a timestamp comment
          // and the key=value line.
          fontProperties.save(out, "Janus Preferences");
          fileOut.close();
        } catch (IOException x) {
          // A failure opening or closing the file only shows the path in the status field; the
          // font change made above stands and the dialog still closes.
          this.applet._status.setText(
              "Error writing to file: "
                  + (System.getProperty("user.home")
                      + System.getProperty("file.separator")
                      + System.getProperty("user.name")
                      + "_"
                      + "Janus.prefs"));
        }

        sampleText.setFont(this.applet.panelFont);
        dispose();
        return true;
      }
      if (e.target == cancel) {
        sampleText.setFont(this.applet.panelFont);
        dispose();
        return true;
      }
    }
    // Returning false leaves other events unhandled, so AWT passes them on to default handling.
    return false;
  }
  /** Global Functions. */
  protected static Frame frameFromComponent(Component component) {
    // Climbs the parent chain from component until it reaches a Frame, and returns null for a null
    // argument.
    if (component == null) {
      return null;
    }
    Component comp = component;
    while (!(comp instanceof Frame)) {
      comp = comp.getParent();
    }
    return (comp != null) ? (Frame) comp : null;
  }

  protected static Point screenPoint(Component component, Point point) {
    // Finds the enclosing frame and returns the component's location summed over each ancestor up
    // to and including that frame.
    Frame frame = frameFromComponent(component);
    return relativePoint(component, frame, point);
  }

  protected static Point relativePoint(Component aComponent, Component bComponent, Point point) {
    // Each location is relative to its parent, so the locations are summed up the chain and the
    // stopping component's own location is added too; a panel at (10, 20) inside a frame at (100,
    // 50) gives (110, 70). bComponent must be aComponent or one of its ancestors.
    Point bPoint = new Point(0, 0);
    Component tempComponent = aComponent;
    while (!tempComponent.equals(bComponent)) {
      Point tempPoint = tempComponent.location();
      bPoint.x += tempPoint.x;
      bPoint.y += tempPoint.y;
      tempComponent = tempComponent.getParent();
    }
    Point tempPoint = tempComponent.location();
    bPoint.x += tempPoint.x;
    bPoint.y += tempPoint.y;
    return bPoint;
  }

  public void setSelectedItems(String fontName, int fontStyle, int fontSize) {

    int i;

    // Selects the entry equal to fontName; with no match, the list keeps its current choice.
    for (i = 0; i < nameList.getItemCount(); i++) {
      if (nameList.getItem(i).compareTo(fontName) == 0) nameList.select(i);
    }

    for (i = 0; i < sizeList.getItemCount(); i++) {
      // The size is compared as a string, so 11 matches no entry and sizeList stays where it was.
      if (sizeList.getItem(i).compareTo(String.valueOf(fontSize)) == 0) sizeList.select(i);
    }

    // Style values other than BOLD, ITALIC or BOLD+ITALIC fall back to the PLAIN checkbox.
    if (fontStyle == Font.BOLD) {
      checkbox_group.setSelectedCheckbox(checkbox[1]);
    } else if (fontStyle == Font.ITALIC) {
      checkbox_group.setSelectedCheckbox(checkbox[2]);
    } else if (fontStyle == Font.BOLD + Font.ITALIC) {
      checkbox_group.setSelectedCheckbox(checkbox[3]);
    } else {
      checkbox_group.setSelectedCheckbox(checkbox[0]);
    }
  }
}
