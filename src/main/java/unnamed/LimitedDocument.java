/*
 * A PlainDocument that rejects any insertion that would take its length past maxLength.
 */
package unnamed;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedDocument extends PlainDocument {

   /**
    * Zero or a negative value means no limit.
    */
   public int maxLength = -1;

   public LimitedDocument(int max) {
      maxLength = max;
   }

   public void insertString(
      int offset, String s, AttributeSet attributeSet)
      throws BadLocationException {
      // The whole insertion is refused with a beep, not truncated: with a limit of 254 and 250
      // characters present, pasting 10 characters inserts none.
      if (s != null && maxLength > 0
	 && getLength() + s.length() > maxLength) {
	 Toolkit.getDefaultToolkit().beep();
	 return;
      }
      super.insertString(offset, s, attributeSet);
   }
}
