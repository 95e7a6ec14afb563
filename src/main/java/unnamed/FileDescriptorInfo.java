/*
 * Holds one descriptor's type byte, payload, length, label, offsets and extra bytes, plus a list
 * of shorts that insertSorted keeps in ascending unsigned order.
 */
package unnamed;

import java.util.Vector;

public class FileDescriptorInfo {

	public byte type;
	public byte[] payload;
	public int length;
	
	public String label;
	
	public long startOffset;
	public long endOffset;
	
	public byte[] extra;
	
	public Vector sortedShorts;

	public FileDescriptorInfo() {
		sortedShorts = new Vector();
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	public void setEndOffset(long endOffset) {
		this.endOffset = endOffset;
	}
	
	public synchronized void insertSorted(short item) {	
		
		// Convert to int to get unsigned compare
		int convertedValToInsert = item & 0xFFFF;
		
		// Scans from the largest end and inserts just after the first smaller value, so a
		// duplicate lands before its equals: inserting 5 into [3,5,9] gives index 1. The short -1
		// counts as 65535 and sorts last.
		for (int i = sortedShorts.size() - 1; i >= 0; i--) {
			
			// This simple trick works for unsigned shorts, just convert
			int index = ((Short) sortedShorts.elementAt(i)).intValue() & 0xFFFF;
			
			if (index < convertedValToInsert) {
				sortedShorts.insertElementAt(new Short(item), (i + 1));
				return;
			}
		}
		
		// Reached when the list is empty or no element is smaller.
		sortedShorts.insertElementAt(new Short(item), 0);
	}

	public String toString() {
		// Masking makes a type of -1 print as 255.
		return new String("FDInfo " + (type & 0xff));
	}


}
