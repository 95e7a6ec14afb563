package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain-text document that keeps only characters 0 to 127. All other characters are dropped, and
 * the rest are inserted in their original order.
 */
public class AsciiOnlyDocument extends PlainDocument {

	/**
	 * Inserts content into the document, keeping only characters below 128.
	 *
	 * @param offset	The starting offset. >= 0.
	 * @param str		The string to insert.
	 * @param attr		The attributes for the inserted content.
	 * @exception BadLocationException	Thrown if the given insert position is
	 *									not a valid position within the document.
	 */

	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		if (str == null) {
			return;
		}

		// if the string to be inserted is a single character of Unicode value above 127,
		// we ignore the insertion.
		if (str.length() == 1 && (str.charAt(0) & 0x0000FFFF) > 127)
		{
			return;
		}
		StringBuffer strBuff = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			if ((str.charAt(i) & 0x0000FFFF) < 128)
			{
				strBuff.append(str.charAt(i));
			}
		}
		// If every character was dropped, super.insertString is not called and the document stays
		// unchanged.
		if (strBuff.length() > 0)
		{
			super.insertString(offset, strBuff.toString(), attr);
		}
	}
}
