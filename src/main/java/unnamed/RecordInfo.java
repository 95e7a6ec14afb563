/*
 * Summarizes an Operation for printing: the constructor pulls a size and a tag out of the
 * operation's data bytes at offsets that depend on the op code, and toString prints them with the
 * op code, stamp and leading int as an angle-bracketed tuple.
 */
package unnamed;

public class RecordInfo {
	public Operation op;
	public int tag;
	public int size;
	public int flags;

	public RecordInfo(Operation operation, int tag) {
		this.op = operation;
		this.tag = tag;

		// Insert layout puts the size at offset 4 and the tag at offset 10; each read has its own
		// length guard, so shorter data leaves size at 0 and tag at the constructor argument.
		if (operation.opCode==Operation.OP_INSERT && operation.data.length>=4) { // insertPost
			if (operation.data.length >= 8) {
				size = DataUtil.readInt(operation.data, 4);
			}
			if (operation.data.length >= 14) {
				this.tag = DataUtil.readInt(operation.data, 10);
			}
		} else
		if (operation.opCode==Operation.OP_REMOVE && operation.data.length>=4) { // modifyPost
			if (operation.data.length >= 8) {
				size = DataUtil.readInt(operation.data, 4);
			}
			if (operation.data.length >= 12) {
				this.tag = DataUtil.readInt(operation.data, 8);
			}
		} else
		if (operation.opCode==Operation.OP_CREATE && operation.data.length > 12 && (operation.data[0]&0xFF) == 10 ) { // updateActivePage
			// With a page name length of 3 at byte 12, pos goes 1, 12, 15, 16; the int at 16 is a
			// skip count, and the tag is read 4 bytes past the skipped block, which the bound on
			// skip keeps inside the array.
			int pos = 1;
			pos += 11; // skip the page geom
			pos += (operation.data[12]&0xFF); // skip the page name
			pos++;
			if (operation.data.length >= pos + 4) {
				int skip = DataUtil.readInt(operation.data, pos);
				if (skip >= 0 && skip <= operation.data.length - pos - 8) {
					pos += skip; // point to AdditionalData
					pos += 4;
					this.tag = DataUtil.readInt(operation.data, pos);
				}
			}
		}
	}

	public String toString() {
		StringBuffer tmp = new StringBuffer();
		tmp.append('<');
		tmp.append(op.opCode).append(", "); // opCode
		tmp.append(op.stamp).append(", "); // stamp
		if (op.data != null && op.data.length >= 4) {
			tmp.append(DataUtil.readInt(op.data, 0)).append(", "); // objectId/requestId
		} else {
			tmp.append("'', ");
		}
		tmp.append(size).append(", "); // data size
		tmp.append(flags).append(", "); // flags
		if (op.opCode==Operation.OP_INSERT && op.data != null && op.data.length>=10) {  // insertPost
			// Bytes 8 and 9 of an insert are shown as one quoted char.
			tmp.append('\'').append((char)DataUtil.readShort(op.data, 8)).append('\'');
		} else {
			tmp.append("''");
		}
		tmp.append(", ").append(tag).append('>');
		return tmp.toString();
	}
}
