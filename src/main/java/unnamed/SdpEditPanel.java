/*
 * Shows one bordered row per media description of a SessionDescription. Each row has an enable
 * checkbox and editable fields for group, port and TTL; the TTL field is read from and written to
 * the media address count. loadSdp reads and parses a file and hands the result to showSdp, which
 * rebuilds all components. Edits are tracked by the validated flag: typing and checkbox toggles
 * clear it. applyEdits then re-parses the shown packet, applies the enabled rows, and caches the
 * result in modifiedSdp and valid. Only checkbox toggles notify the registered EditListeners,
 * through fireChange.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class SdpEditPanel extends JPanel
   implements ItemListener, ComponentSource, KeyListener {

   /* Resource strings.
   */
   private static final String enableLabel;
   /**
    * These labels and messages are filled once in the static block below; the component arrays
    * that follow exist only after showSdp has run.
    */
   private static final String groupLabel;
   private static final String portLabel;
   private static final String ttlLabel;
   private static final String fileNotFoundHeader;
   private static final String fileNotFoundMessage;
   private static final String errorReadingFileHeader;
   private static final String errorReadingFileMessage;

   // Components.
   private JPanel[] entryPanels;
   private JTextField[] groupFields;
   private JTextField[] portFields;
   private JTextField[] ttlFields;
   private JCheckBox[] enableBoxes;

   // Debugging flag.
   private static final boolean debugMode = false;

   /* The SDP packet shown in this panel.
    */
   private SessionDescription sdp;

   /* The SDP packet that agrees with user edits, valid
    * only if valid == true.
    */
   private SessionDescription modifiedSdp;

   // The base panel in which all components are placed.
   private JScrollPane scrollPane;
   private JPanel contentPanel;
   
   /**
    * True while valid and modifiedSdp reflect the current field contents; keyTyped,
    * itemStateChanged and showSdp reset it.
    */
   private boolean validated;
   private boolean valid;
   
   /**
    * Created on the first addListener call; stays null until then.
    */
   private Vector listeners;

   static {
      // ResourceBundle.getString throws MissingResourceException for an absent key, which would
      // fail class initialization.
      ResourceBundle msgs = Messages.getBundle();

      enableLabel = msgs.getString("enableButtonName");
      groupLabel = msgs.getString("groupLabel");
      portLabel = msgs.getString("portLabel");
      ttlLabel = msgs.getString("ttlLabel");
      fileNotFoundHeader = msgs.getString("fileNotFoundHeader");
      fileNotFoundMessage = msgs.getString("fileNotFoundMessage");
      errorReadingFileHeader = msgs.getString("errorReadingFileHeader");
      errorReadingFileMessage = msgs.getString("errorReadingFileMessage");
   }

   /**
    * File given is validated as SDP and displayed.
    * 
    * @param f SDP file.
    */
   public void loadSdp(File f) {
       
       String sdpText;
       
       // readFile shows its own error dialog and returns null when the file cannot be read.
       sdpText = readFile(f);
       
       // Parse the SDP packet.
       SessionDescription sdp = null;
       try {
           sdp = new SessionDescription(sdpText);

       } catch (Exception e) {

           System.err.println("SDPDialog " + e);
           // A null sdpText means readFile already showed a dialog, so a second one is skipped;
           // parse errors on real text get the reading-error dialog.
           if (sdpText != null) {
               JOptionPane.showOptionDialog(this,
                     Messages.format(errorReadingFileMessage, f.getName()),
                     errorReadingFileHeader,
                     JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
                     null,
                     DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
           }

           // On failure the previously shown packet and components stay as they were.
           return;
       }
       
       showSdp(sdp);
   }
   
   /**
    * SDP object is validated and displayed.
    *  
    * @param sdp SDP file.
    */
   public void showSdp(SessionDescription sdp) {
       
      // Each call builds a fresh scroll pane and content panel; removeAll below drops the old ones
      // from this panel.
      scrollPane = new JScrollPane();
      contentPanel = new JPanel();

      // Save the SDP packet.
      this.sdp = sdp;
      validated = false;
      
      int n = sdp.media.length;

      // Initialize.
      removeAll();
      entryPanels = new JPanel[n];
      groupFields = new JTextField[n];
      portFields = new JTextField[n];
      ttlFields = new JTextField[n];
      enableBoxes = new JCheckBox[n];
      
      // Setup the layout for the top panel.
      GridBagLayout gridbag;
      GridBagConstraints constraints;
      gridbag = new GridBagLayout();
      constraints = new GridBagConstraints();
      contentPanel.setLayout(gridbag);
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      // REMAINDER puts each entry panel on its own row, and weightx 1 stretches it to the full
      // width.
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1.0;
      constraints.insets = new Insets(2, 5, 2, 5);

      // For all entries,
      for (int i = 0; i < n; i++) {

          // Create an entry panel.
          entryPanels[i] = new JPanel();
          
          // Add the media line to the border.
          entryPanels[i].setBorder(new TitledBorder(
                  new EtchedBorder(EtchedBorder.RAISED), sdp.media[i].mediaLine));
          
          // Add a check box.
          enableBoxes[i] = new JCheckBox(enableLabel, true);
          // Toggles reach itemStateChanged, which enables or disables the row's fields and fires
          // an edit event.
          enableBoxes[i].addItemListener(this);
          entryPanels[i].add(enableBoxes[i]);

          // Add a text field for the IP group.
          groupFields[i] = new JTextField();
          groupFields[i].setColumns(12);
          groupFields[i].setText(sdp.media[i].getAddress());
          // Key typing only clears validated through keyTyped; it fires no event.
          groupFields[i].addKeyListener(this);
          entryPanels[i].add(new JLabel(groupLabel));
          entryPanels[i].add(groupFields[i]);

          // Add a text field for the port.
          portFields[i] = new JTextField();
          portFields[i].setColumns(5);
          portFields[i].setText(sdp.media[i].getPortText());
          portFields[i].addKeyListener(this);
          entryPanels[i].add(new JLabel(portLabel));
          entryPanels[i].add(portFields[i]);

          // Add a text field for the TTL.
          ttlFields[i] = new JTextField();
          ttlFields[i].setColumns(3);
          ttlFields[i].setText(sdp.media[i].getAddressCountText());
          ttlFields[i].addKeyListener(this);
          entryPanels[i].add(new JLabel(ttlLabel));
          entryPanels[i].add(ttlFields[i]);

          // Layout constraints for the entry panel.
          if (i == n - 1) {
             // Only the last row takes the extra vertical space, so with the NORTHWEST anchor the
             // rows stay packed at the top.
             constraints.weighty = 1f;
          }
          gridbag.setConstraints(entryPanels[i], constraints);
          contentPanel.add(entryPanels[i]);
      }
      scrollPane.getViewport().add(contentPanel);
      // Scrolls 5 pixels per unit step.
      scrollPane.getVerticalScrollBar().setUnitIncrement(5);
      
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      add(scrollPane);
   }

   public void setFieldsEditable(boolean set) {
       // Before any packet is shown there are no fields, so the call is ignored; checkboxes are
       // never affected.
       if (sdp == null) return;
       
       int n = sdp.media.length;
       for (int i = 0; i < n; i++) {
           groupFields[i].setEditable(set);
           portFields[i].setEditable(set);
           ttlFields[i].setEditable(set);
       }
   }
   
   
   public Dimension getMaximumSize() {
       return new Dimension(800, 600);
   }
   
   /**
    * The size is at least the viewport's preferred size, so the panel asks for room for all rows;
    * getMinimumSize returns the same value.
    */
   public Dimension getPreferredSize() {
       Dimension size = super.getPreferredSize();
       if (scrollPane != null) {
           Dimension viewSize = scrollPane.getViewport().getPreferredSize();
           size.width = Math.max(size.width, viewSize.width);
           size.height = Math.max(size.height, viewSize.height);
       }
       return size;
   }
   
   public Dimension getMinimumSize() { 
       return getPreferredSize();
   }
   

   public void itemStateChanged(ItemEvent e) {
      
       /* The segment is selected.
       */
       JCheckBox select = (JCheckBox) e.getSource();
       int i = 0;
       boolean selected = select.isSelected();

       // Finds the row by a linear search; the event source must be one of enableBoxes.
       while (select != enableBoxes[i])
           i++;

       groupFields[i].setEnabled(selected);
       portFields[i].setEnabled(selected);
       ttlFields[i].setEnabled(selected);
      
       validated = false;
       // When applyEdits fails it leaves modifiedSdp unchanged, so the event may carry an earlier
       // copy; its valid flag tells listeners whether that copy matches the fields.
       boolean valid = applyEdits();
       
       fireChange(new EditEvent(this, 0, modifiedSdp, valid));
   }
   
   private int countSelected() {
       int count = 0;
       for (int i = 0; i < enableBoxes.length; i++) {
           if (enableBoxes[i].isSelected()) count++;
       }
       
       return count;
   }
   
   /**
    * Returns the cached copy without calling applyEdits, so call applyEdits first to include the
    * latest typing.
    */
   public SessionDescription getModifiedSdp() {
       if (modifiedSdp != null) return modifiedSdp;
       
       return null;
   }

   /**
    * Returns one row of five strings per selected entry, in media order: media type, group, port,
    * TTL text and media line. Field texts are not trimmed here. Example: with three media and the
    * second unchecked, the result has two rows, built from entries 0 and 2.
    */
   public String[][] getSelectedValues() {
       
       final int n = countSelected();
       
       String[][] values = new String[n][5];
       int row = 0;
       for (int i = 0; i < enableBoxes.length; i++) {
           if (enableBoxes[i].isSelected()) {
               values[row][0] = sdp.media[i].getMediaType();
               values[row][1] = new String(groupFields[i].getText());
               values[row][2] = new String(portFields[i].getText());
               values[row][3] = new String(ttlFields[i].getText());
               values[row][4] = new String(sdp.media[i].mediaLine);
               row++;
           }
       }
       
       return values;
   }
  
   public String getSessionName() {
       if (sdp != null) return sdp.name;
       
       return null;
   }
   
   public String getSessionInfo() {
       if (sdp != null) return sdp.information;
       
       return null;
   }
   
   /* Resolves a sdp file based on its name and returns it as a String.
    * Returns null and displays an error message if the file was not found.
   */
   private String resolveFile(String prefix, String name) {
      // Uses name alone when prefix is null, otherwise name inside the prefix directory. A missing
      // path or a directory gets the not-found dialog and null.
      String sdp = null;
      File file = null;
      
      /* Get the SDP packet, or return if it is not found.
      */
      if (prefix == null) {
         file = new File(name);
      } else {
         file = new File(prefix, name);
      }
      
      if (file == null || file.isFile() == false) {
         JOptionPane.showOptionDialog(this,
               Messages.format(fileNotFoundMessage, name),
               fileNotFoundHeader,
               JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
               null,
               DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
         return null;
      }
      sdp = readFile(file);    
      
      return sdp; 
   }

   private String readFile(File file) {
       
       FileInputStream in = null;
       DataInputStream din;
       byte[] array = null;
       String str = null;
       
       try {
            in = new FileInputStream(file);
            din = new DataInputStream(in);
            // The buffer is sized from available(), and readFully fills it. The bytes are decoded
            // with the platform default charset.
            array = new byte[in.available()];
            din.readFully(array);
            str = new String(array);
            in.close();
            return str;
      
        } catch (FileNotFoundException exc) {
           JOptionPane.showOptionDialog(this,
                 Messages.format(fileNotFoundMessage, file.getName()),
                 fileNotFoundHeader,
                 JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
                 null,
                 DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
           return null;
           
        } catch (IOException exc) {
           JOptionPane.showOptionDialog(this,
                 Messages.format(errorReadingFileMessage, file.getName()),
                 errorReadingFileHeader,
                 JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
                 null,
                 DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
           return null;
        } finally {
           if (in != null) {
              // Closes the stream again on every path, including after the close in the try block;
              // close errors are ignored.
              try { in.close(); } catch (IOException e) { }
           }
        }
   }
   
   /* Removes all occurrences of the name field from the SDP packet
    * buffer.
   */
   public String removeNameLines(String packet) {

      // Splits on '\n' and keeps every line not starting with "n=", adding '\n' after each kept
      // line. StringTokenizer skips empty tokens, so blank lines vanish and the result always ends
      // with a newline. Example: "v=0\nn=x\ns=y" gives "v=0\ns=y\n".
      String result = "";
      StringTokenizer tokenizer = new StringTokenizer(packet, "\n");
      String token = null;
      
      while (tokenizer.hasMoreTokens()) {
         token = tokenizer.nextToken();
         if (token.startsWith("n=") == false) {
               result = result + token + "\n";
         }
      }
      return result;
   }
   
   /* Does nothing.
    */
   public void setActive(boolean set) {
       return;
   }

   /* This panel is this component's source.
    */
   public Component getComponent() {
       return this;
   }
   
   /**
    * Cached: after one evaluation it returns the stored result until something clears validated. A
    * new packet is parsed from sdp.toString(), so editing it leaves the shown packet untouched.
    * Its media indices match the rows because both come from the same text. Enabled rows get their
    * trimmed field texts, and only those media are kept, in their original order. With no row
    * enabled, or on a ProtocolException, valid stays false and modifiedSdp keeps its previous
    * value.
    */
   public boolean applyEdits() {
       if (validated == false) {
           valid = false;
           if (enableBoxes != null && sdp != null) {
               try {
                   SessionDescription test = new SessionDescription(sdp.toString());
                   Vector enabled = new Vector();
                   for (int i = 0; i < enableBoxes.length; i++) {
                       if (enableBoxes[i].isSelected()) {
                           test.media[i].setAddress(groupFields[i].getText().trim());
                           test.media[i].setPort(portFields[i].getText().trim());
                           test.media[i].setAddressCount(ttlFields[i].getText().trim());
                           enabled.addElement(test.media[i]);
                       }
                   }
                   if (!enabled.isEmpty()) {
                       test.media = new MediaDescription2[enabled.size()];
                       enabled.copyInto(test.media);
                       modifiedSdp = test;
                       
                       if (!modifiedSdp.isSameAs(sdp)) {
                           // If the edited packet differs from the shown one, its origin
                           // address is set to a random int and its origin line is rebuilt from
                           // the origin.
                           modifiedSdp.origin.address = String.valueOf(NetUtil3.randomInt());
                           modifiedSdp.originLine = modifiedSdp.origin.toString();
                       }
                       valid = true;
                   }
               } catch (ProtocolException e) { 
               }
           }
           // Set even after a failure, so a bad edit is not re-tried until the next key or toggle.
           validated = true;
       }
       
       return valid;
   }
   
   public void addListener(EditListener listener) {
       if (listeners == null) listeners = new Vector();
       // Adding the same listener twice has no effect.
       if (!listeners.contains(listener)) listeners.addElement(listener);
   }
   
   public void removeListener(EditListener listener) {
       if (listeners != null) listeners.removeElement(listener);
   }
   
   public void keyPressed(KeyEvent e) {
   }
   
   public void keyReleased(KeyEvent e) {
   }
   
   public void keyTyped(KeyEvent e) {
       validated = false;
   }
   
   public void fireChange(EditEvent e) {
       if (listeners != null) {
           // Listeners are called in registration order on the calling thread, normally the Swing
           // event thread for checkbox toggles.
           for (int i = 0; i < listeners.size(); i++) {
               ((EditListener)listeners.elementAt(i)).onEdit(e);
           }
       }
   }
   
   private final static void noop(Object o) { return; }
   
}
