/*
 * Lets the user type a custom away message and converts between display text and the encoded form,
 * where the first character of an encoded message is a mode code. resolveMessage turns an encoded
 * message into the text to show, and the constructor uses it to prefill the field. On OK,
 * actionPerformed encodes the field text again and hides the dialog, and getMessage then returns
 * it. Cancel or Escape hides the dialog and leaves the message that was passed to the constructor.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class AwayMessageDialog extends JDialog
   implements ActionListener {

   /**
    * Each mode value is the character code of its prefix character; resolveMessage switches on the
    * same characters written as literals, so the two must stay in step.
    */
   public static final int MODE_BLANK = 32;   // ' '
   public static final int MODE_CUSTOM = 33;  // '!' followed by custom text
   public static final int MODE_AWAY = 34;    // '"'
   public static final int MODE_LUNCH = 35;   // '#'
   public static final int MODE_BUSY = 36;    // '$'

   /**
    * Loaded once from the popup bundle in the static block; ResourceBundle.getString throws
    * MissingResourceException for an absent key, which would fail class initialisation.
    */
   public static final String AWAY_TEXT;
   public static final String LUNCH_TEXT;
   public static final String BUSY_TEXT;
   public static final String CUSTOM_TEXT;
   public static final String NONE_TEXT;

   private static final String CUSTOM_BORDER_TITLE;

    static {
      ResourceBundle bundle = Messages.getPopupBundle();
      AWAY_TEXT = bundle.getString("popupAwayMessageAway");
      LUNCH_TEXT = bundle.getString("popupAwayMessageLunch");
      BUSY_TEXT = bundle.getString("popupAwayMessageBusy");
      CUSTOM_TEXT = bundle.getString("popupAwayMessageCustom");
      NONE_TEXT = bundle.getString("popupAwayMessageNone");
      CUSTOM_BORDER_TITLE = bundle.getString("customAwayBorderText");
    }

   /**
    * Encoded message that getMessage returns: it holds the constructor argument until OK replaces
    * it, so a cancelled dialog hands back its input unchanged.
    */
   private String awayMessage;

   private JTextField messageField;
   private JButton okButton, cancelButton;

   public AwayMessageDialog(Frame frame, String message) {
      super(frame);
      ResourceBundle map = Messages.getDialogBundle();
      JPanel panel = new JPanel();
      JPanel textPanel = new JPanel();
      textPanel.setBorder(
	 new TitledBorder(
	    new EtchedBorder(EtchedBorder.RAISED), CUSTOM_BORDER_TITLE));
      panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      okButton = new JButton(map.getString("okButtonName"));
      cancelButton = new JButton(map.getString("cancelButtonName"));
      // Escape anywhere in the window fires this listener with the cancel button as source, so it
      // is handled exactly like a Cancel click.
      cancelButton.registerKeyboardAction(this,
	 cancelButton.getActionCommand(),
	 KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	 JComponent.WHEN_IN_FOCUSED_WINDOW);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      panel.add(okButton);
      panel.add(cancelButton);
      messageField = new JTextField(32);
      // Caps the typed text at 254 characters, so the encoded result with its one-character prefix
      // is at most 255.
      messageField.setDocument(new LimitedDocument(254));
      // Only a custom message is prefilled: "!Back soon" shows "Back soon", selected so typing
      // replaces it; preset modes and null leave the field empty.
      if (message != null && message.length() > 0
	 && (message.charAt(0) & 0xffff) == MODE_CUSTOM) {
	 messageField.setText(resolveMessage(message));
	 messageField.selectAll();
      }
      getContentPane().setLayout(new BorderLayout(5, 5));
      textPanel.add(messageField, BorderLayout.CENTER);
      getContentPane().add(textPanel, BorderLayout.CENTER);
      getContentPane().add(panel, BorderLayout.SOUTH);
      pack();
      awayMessage = message;
      setLocation(FontNameResolver.locationFor(frame, getSize()));
      JRootPane rootPane = getRootPane();
      if (rootPane != null) {
	 // Enter then triggers OK.
	 rootPane.setDefaultButton(okButton);
      }
   }

   public String getMessage() {
      return awayMessage;
   }

   /**
    * Decodes by the first character: " " gives "", "!Out" gives "Out", the away, lunch and busy
    * codes give their localized texts, null or empty gives "", and any other first character
    * returns the whole string unchanged.
    */
   public static String resolveMessage(String s) {
      if (s != null && s.length() > 0)
	 switch ((s.charAt(0) & 0xffff)) {
	 case ' ':

	    return "";
	 case '!':

	    return s.substring(1);
	 case '"':

	    return AWAY_TEXT;
	 case '#':

	    return LUNCH_TEXT;
	 case '$':

	    return BUSY_TEXT;
	 default:

	    return s;
	 }
      else return "";
   }

   public void actionPerformed(ActionEvent event) {
      if (event.getSource() == okButton) {
	 String message = messageField.getText();
	 // Empty text is stored as the blank mode " " rather than a bare "!"; both would resolve to
	 // "".
	 if (message.length() == 0) {
	    awayMessage = String.valueOf((char)MODE_BLANK);
	 }
	 else {
	    // char plus String is string concatenation, so "Out" becomes "!Out".
	    awayMessage = '!' + message;
	 }
	 setVisible(false);
      }
      else if (event.getSource() == cancelButton) {
	 setVisible(false);
      }
   }
}
