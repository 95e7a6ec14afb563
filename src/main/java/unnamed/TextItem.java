/*
 * Holds a text item's characters, font, colour and position, and keeps copies edited by several
 * senders in step by ordering character operations by revision tag. processOperation sends CREATE,
 * INSERT and REMOVE through receiveOperation. That method finds the operation's slot in history,
 * undoes later entries with the inverses kept in pendingOps, inserts the new one, then recomputes
 * positions and replays the rest. Other operation kinds go straight to applyOperation. The two
 * vectors stay index-aligned, and processOperation holds lock for the whole placement.
 * newInsertOpAt and newRemoveOp build outgoing operations, transformOperation rebases a locally
 * built one over later entries, and writeData and readData carry a snapshot whose revision seeds
 * baseRevision.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Vector;

public class TextItem extends BoardItem {
    
    /**
     * Shared template returned by getTemplate, created once in the static block.
     */
    public static final TextItem instance;
    
    /**
     * Monitor held by transformOperation, findSuccessor and processOperation, and waited on and
     * notified by receiveOperation while awaitedRevision is set.
     */
    public final Object lock;
    public static final int TIME_LIMIT = 1000;
    public String fontName;
    public int fontStyle;
    public int fontSize;
    /**
     * Counter written into the first four bytes of each insert or remove this item builds, then
     * incremented; clone restarts it at 0.
     */
    public int sequence;
    /**
     * Count of operations placed through receiveOperation's history path; it is written into
     * outgoing and rebased operations and into writeData, and the first readData may seed it.
     */
    public int revision;
    /**
     * Records of placed operations in revision order; entry i of pendingOps is the inverse of
     * entry i here, and receiveOperation keeps both vectors the same length.
     */
    public Vector history;
    public Vector pendingOps;
    /**
     * When non-null, operations from other senders wait in receiveOperation until the local
     * operation with this tag comes back.
     */
    public Integer awaitedRevision;
    /**
     * Revision from the loaded snapshot; operations tagged 1 to 999 revisions before it are
     * dropped as already contained in that snapshot.
     */
    public Integer baseRevision;
    public boolean revisionInitialized;
    public Point origin;
    public int spareValue;
    /**
     * Set once a CREATE is applied outside history; while it is set and baseRevision is null,
     * receiveOperation applies operations directly without recording them.
     */
    public boolean deferred;
    public StringBuffer text;
    public int marginX;
    public int marginY;
    
    public int getType() {
        return 10;
    }
    
    /**
     * Gives the copy its own text buffer, origin and empty history and pendingOps, and restarts
     * its sequence at 0, so edits to the copy are logged apart from this item.
     */
    public Object clone() {
        final TextItem textItem = (TextItem) super.clone();
        textItem.text = new StringBuffer(this.getText());
        textItem.sequence = 0;
        textItem.origin = (Point) this.origin.clone();
        textItem.history = new Vector();
        textItem.pendingOps = new Vector();
        return textItem;
    }
    
    /**
     * Rebases a locally built CREATE, INSERT or REMOVE, found in history by tag and stamp, over
     * the entries recorded after it, and writes the current revision into it; other kinds pass
     * through unchanged. Returns null if no entry matches or if another sender already removed the
     * same position.
     */
    public Operation transformOperation(final Operation operation) {
        if (operation.opCode != Operation.OP_CREATE && operation.opCode != Operation.OP_INSERT && operation.opCode != Operation.OP_REMOVE) {
            return operation;
        }
        synchronized (this.lock) {
            final RecordInfo recordInfo = new RecordInfo(operation, -1);
            int next = -1;
            // Searches from newest to oldest, so next is the slot after the latest match; history
            // itself is not changed here.
            for (int i = this.history.size() - 1; i >= 0; --i) {
                final RecordInfo recordInfo2 = (RecordInfo) this.history.elementAt(i);
                // The match needs both tag and stamp, so an entry with the same tag from another
                // sender is not taken for this one.
                if (recordInfo2.tag == recordInfo.tag && recordInfo2.op.stamp == recordInfo.op.stamp) {
                    next = i + 1;
                    break;
                }
            }
            if (next != -1) {
                // Works on a clone so the recorded operation keeps its original position.
                final Operation operation2 = (Operation) operation.clone();
                if (operation.opCode != Operation.OP_CREATE) {
                    // Position sits at offset 4 in both the insert and remove layouts, right after
                    // the four-byte sequence.
                    int position = DataUtil.readInt(operation2.data, 4);
                    int n2 = -1;
                    // Shift the position by the inserts and removes of other senders that came after it
                    for (int j = next; j < this.history.size(); ++j) {
                        final RecordInfo recordInfo3 = (RecordInfo) this.history.elementAt(j);
                        if (recordInfo3.op.stamp != recordInfo.op.stamp) {
                            final int otherPosition = DataUtil.readInt(recordInfo3.op.data, 4);
                            // Earlier positions shift ours: an insert at 5 that follows another
                            // sender's insert at 2 moves to 6, and after a remove at 2 it moves to
                            // 4.
                            if (otherPosition < position) {
                                if (recordInfo3.op.opCode == Operation.OP_INSERT) {
                                    ++position;
                                } else if (recordInfo3.op.opCode == Operation.OP_REMOVE) {
                                    --position;
                                } else {
                                    System.err.println("Unexpected Operation type: " + recordInfo3.op.opCode);
                                }
                            } else if (otherPosition == position) {
                                if (recordInfo3.op.opCode == Operation.OP_INSERT) {
                                    ++position;
                                } else if (recordInfo3.op.opCode == Operation.OP_REMOVE && recordInfo.op.opCode != Operation.OP_INSERT) {
                                    if (recordInfo.op.opCode != Operation.OP_REMOVE) {
                                        System.err.println("Unexpected Operation type: " + recordInfo.op.opCode);
                                    } else if (recordInfo3.op.stamp != recordInfo.op.stamp) {
                                        // Both senders removed the same character, which is
                                        // already gone, so no operation is returned.
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                    DataUtil.writeInt(position, operation2.data, 4);
                }
                // Overwrites the revision field with the current revision, at an offset fixed by
                // each layout.
                if (operation2.opCode == Operation.OP_CREATE) {
                    int length = 1;
                    length += 8 + 3;
                    // Offsets assume one byte ahead of the writeData layout: the font-name length
                    // byte at 12, the text length int after the name, and the revision four bytes
                    // past the text. With a 5-byte name and 3-byte text, n4 is 18 and n6 is 25,
                    // and the revision is written only if data holds at least 29 bytes.
                    final int n3 = length + (operation2.data[length] & 0xFF);
                    final int n4 = n3 + 1;
                    final int n5 = n4 + DataUtil.readInt(operation2.data, n4);
                    final int n6 = n5 + 4;
                    if (operation2.data.length >= n6 + 4) {
                        DataUtil.writeInt(this.revision, operation2.data, n6);
                    }
                } else if (operation2.opCode == Operation.OP_INSERT) {
                    // Insert layout is sequence at 0, position at 4, char at 8 and revision at 10;
                    // shorter data has no revision field to overwrite.
                    if (operation2.data.length >= 14) {
                        DataUtil.writeInt(this.revision, operation2.data, 10);
                    }
                } else if (operation2.opCode==Operation.OP_REMOVE && (operation2.data.length >= 12)) {
                     DataUtil.writeInt(this.revision, operation2.data, 8);
                }
                return operation2;
            }
            // No entry matches, so there is nothing to rebase against.
            return null;
        }
    }
    
    /**
     * Orders two records with the same tag; a negative result puts the first one earlier in
     * history. It never returns 0, so ties fall to the stamp or the operation kind. A CREATE goes
     * first, and two CREATEs, or two operations of other non-character kinds, put the higher stamp
     * first.
     */
    public int compareOps(final RecordInfo recordInfo, final RecordInfo recordInfo2) {
        int n = 0;
        if (recordInfo.op.opCode == Operation.OP_CREATE || recordInfo2.op.opCode == Operation.OP_CREATE) {
            if (recordInfo.op.opCode == Operation.OP_CREATE && recordInfo2.op.opCode == Operation.OP_CREATE) {
                if (recordInfo.op.stamp > recordInfo2.op.stamp) {
                    n = -1;
                } else {
                    n = 1;
                }
            } else if (recordInfo.op.opCode == Operation.OP_CREATE) {
                n = -1;
            } else {
                n = 1;
            }
        } else if ((recordInfo.op.opCode != Operation.OP_REMOVE && recordInfo2.op.opCode != Operation.OP_REMOVE) && (recordInfo.op.opCode != Operation.OP_INSERT && recordInfo2.op.opCode != Operation.OP_INSERT)) {
            if (recordInfo.op.stamp > recordInfo2.op.stamp) {
                n = -1;
            } else {
                n = 1;
            }
        } else if ((recordInfo.op.opCode == Operation.OP_REMOVE && recordInfo2.op.opCode == Operation.OP_REMOVE) || (recordInfo.op.opCode == Operation.OP_INSERT && recordInfo2.op.opCode == Operation.OP_INSERT)) {
            if (recordInfo.size < recordInfo2.size) {
                n = -1;
            } else if (recordInfo.size > recordInfo2.size) {
                n = 1;
            } else if (recordInfo.op.stamp > recordInfo2.op.stamp) {
                n = -1;
            } else {
                n = 1;
            }
        } else if ((recordInfo.op.opCode == Operation.OP_REMOVE && recordInfo2.op.opCode == Operation.OP_INSERT) || (recordInfo.op.opCode == Operation.OP_INSERT && recordInfo2.op.opCode == Operation.OP_REMOVE)) {
            if (recordInfo.size < recordInfo2.size) {
                n = -1;
            } else if (recordInfo.size > recordInfo2.size) {
                n = 1;
            } else if (recordInfo.op.opCode == Operation.OP_REMOVE) {
                n = 1;
            } else {
                n = -1;
            }
        } else if (recordInfo.op.opCode == Operation.OP_INSERT || recordInfo.op.opCode == Operation.OP_REMOVE) {
            n = -1;
        } else {
            n = 1;
        }
        return n;
    }
    
    // Distance from start to end, counted modulo 2^32
    private long wrappedDelta(final int start, final int end) {
        // For example, start 2147483647 and end -2147483648 give a difference of -4294967295,
        // which becomes 1, so a counter that wraps past the int range still reads as one step
        // forward.
        final long difference = (long) (end & 0xFFFFFFFF) - (long) (start & 0xFFFFFFFF);
        long distance;
        if (difference < 0L) {
            distance = difference + 4294967296L;
        }
        else {
            distance = difference;
        }
        return distance;
    }
    
    /**
     * Places an operation in history by its revision tag, rewinds and replays the text around it,
     * and increments revision. It expects lock to be held, as processOperation does, and it waits
     * on lock while another local operation is awaited.
     */
    public void receiveOperation(final Operation operation) {
        final RecordInfo recordInfo = new RecordInfo(operation, this.revision);
        synchronized (this.lock) {
            // While a local operation is awaited, its own return clears the wait and wakes
            // waiters, and any operation from another sender blocks until notified.
            if (this.awaitedRevision != null) {
                if (recordInfo.op.stamp == PaintState.localStamp) {
                    if (recordInfo.tag == this.awaitedRevision) {
                        this.awaitedRevision = null;
                        this.lock.notifyAll();
                    }
                }
                else {
                    try {
                        this.lock.wait();
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // With a snapshot revision known, operations tagged up to 999 before it are dropped, and
        // it is forgotten once tags run more than 1000 past it.
        if (this.baseRevision != null) {
            final long wrappedDelta = this.wrappedDelta(recordInfo.tag, (int) this.baseRevision);
            if (wrappedDelta > 0L && wrappedDelta < 1000L) {
                return;
            }
            if (this.wrappedDelta((int) this.baseRevision, recordInfo.tag) > 1000L) {
                this.baseRevision = null;
            }
            // A CREATE with a different tag arriving at empty text is applied without being
            // recorded, and deferred moves later operations onto the same direct path.
            if (recordInfo.tag != this.revision && this.getText().length() == 0 && recordInfo.op.opCode == Operation.OP_CREATE) {
                this.applyOperation(operation);
                this.deferred = true;
                return;
            }
        }
        else if (!this.revisionInitialized || this.deferred) {
            // Before any revision is known, or after a deferred CREATE, operations change the text
            // but are not logged, and revision does not move.
            this.applyOperation(operation);
            return;
        }
        final long wrappedDelta2 = this.wrappedDelta(this.revision, recordInfo.tag);
        // Accepts tags up to 1000 ahead of revision or up to 1001 behind it; with revision 5000,
        // tags 6001 and 3998 are dropped but 3999 is kept.
        if (wrappedDelta2 > 1000L && wrappedDelta2 < 4294966295L) {
            return;
        }
        int index = 0;
        // Walks back from the newest entry. The slot is after the first entry whose tag is 1 to
        // 999 behind the new tag, or after the first same-tag entry that compareOps puts earlier;
        // an empty history gives slot 0.
        for (int i = this.history.size() - 1; i >= 0; --i) {
            final RecordInfo recordInfo2 = (RecordInfo) this.history.elementAt(i);
            final long wrappedDelta3 = this.wrappedDelta(recordInfo2.tag, recordInfo.tag);
            if (wrappedDelta3 != 0L) {
                if (wrappedDelta3 < 1000L) {
                    index = i + 1;
                    break;
                }
                // If even the oldest entry is not 1 to 999 revisions behind the new tag, the
                // operation is dropped and nothing changes.
                if (i == 0) {
                    return;
                }
            }
            else if (this.compareOps(recordInfo2, recordInfo) < 0) {
                index = i + 1;
                break;
            }
        }
        // A CREATE replaces the whole state, so entries before its slot are removed from both
        // vectors and it becomes the first entry.
        if (operation.opCode == Operation.OP_CREATE) {
            for (int j = 0; j < index; ++j) {
                this.history.removeElementAt(0);
                this.pendingOps.removeElementAt(0);
            }
            index = 0;
        }
        // Undo the later operations, then replay them after the new one
        for (int k = this.pendingOps.size() - 1; k >= index; --k) {
            // Applying the inverses newest first restores the text as it stood before the entry at
            // index.
            this.applyOperation((Operation) this.pendingOps.elementAt(k));
        }
        this.history.insertElementAt(recordInfo, index);
        // This inverse only keeps the vectors aligned; the loop below rebuilds it after the
        // position is recomputed. If none can be built, the operation itself is stored.
        Operation invertOperation = this.buildUpdateOperation(recordInfo.op);
        if (invertOperation == null) {
            invertOperation = operation;
        }
        this.pendingOps.insertElementAt(invertOperation, index);
        // The revision the entry at index counts as applied at. With revision 10, four entries and
        // index = 1, this is 10 - 2 = 8.
        int entryRevision = this.revision - (this.history.size() - 1 - index);
        // Replays the new entry and every later one in order, recomputing each insert or remove
        // position from its size and the entries before it.
        for (int l = index; l < this.history.size(); ++l) {
            final RecordInfo recordInfo3 = (RecordInfo) this.history.elementAt(l);
            // flags restarts from zero on every replay, so shifts from an earlier pass don't add
            // up.
            recordInfo3.flags = 0;
            // If the entry was generated behind the revision of its slot, count back that many
            // earlier entries from other senders, adding 1 for each insert and subtracting 1 for
            // each remove that has a smaller size. For example, an insert of size 7 that is two
            // revisions behind, with earlier foreign entries of an insert at size 3 and a remove
            // at size 9, gets flags 1, and position 8 is written.
            final long wrappedDelta4 = this.wrappedDelta(recordInfo3.tag, entryRevision);
            if (wrappedDelta4 != 0L && wrappedDelta4 < 1000L) {
                final int behind = (int) wrappedDelta4;
                int counted = 0;
                for (int earlier = l - 1; earlier >= 0; --earlier) {
                    final RecordInfo recordInfo4 = (RecordInfo) this.history.elementAt(earlier);
                    if (recordInfo3.op.stamp != recordInfo4.op.stamp) {
                        if (recordInfo3.size > recordInfo4.size) {
                            if (recordInfo4.op.opCode == Operation.OP_INSERT) {
                                ++recordInfo3.flags;
                            }
                            else if (recordInfo4.op.opCode == Operation.OP_REMOVE) {
                                --recordInfo3.flags;
                            }
                        }
                        ++counted;
                    }
                    if (counted == behind) {
                        break;
                    }
                }
            }
            if (recordInfo3.op.opCode == Operation.OP_INSERT || recordInfo3.op.opCode == Operation.OP_REMOVE) {
                DataUtil.writeInt(recordInfo3.size + recordInfo3.flags, recordInfo3.op.data, 4);
            }
            // The inverse is taken before applying, since a remove's inverse reads the character
            // still at that position.
            Operation invertOperation2 = this.buildUpdateOperation(recordInfo3.op);
            if (invertOperation2 == null) {
                invertOperation2 = operation;
            }
            this.pendingOps.setElementAt(invertOperation2, l);
            this.applyOperation(recordInfo3.op);
            ++entryRevision;
        }
        // One revision is added for each placed operation, whatever its slot.
        ++this.revision;
    }
    
    /**
     * Holds lock across placement, so history, pendingOps and revision change as one step for each
     * CREATE, INSERT or REMOVE.
     */
    public boolean processOperation(final Operation operation) {
        synchronized (this.lock) {
            if (operation.opCode == Operation.OP_INSERT || operation.opCode == Operation.OP_REMOVE || operation.opCode == Operation.OP_CREATE) {
                this.receiveOperation(operation);
                return true;
            }
            return this.applyOperation(operation);
        }
    }
    
    /**
     * Changes the item's state directly, without touching history or revision. Returns true for
     * the kinds handled here, even when a CREATE fails to load; for other kinds it returns the
     * superclass result.
     */
    public boolean applyOperation(final Operation operation) {
        switch (operation.opCode) {
            case Operation.OP_CREATE: {
                if (operation.data != null && operation.data.length > 0) {
                    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(operation.data));
                    try {
                        this.readCreateData(dataInputStream);
                    }
                    catch (Exception ex) {
                        System.err.println("Error restoring Text object <" + ex + ">");
                        ex.printStackTrace();
                    }
                    break;
                }
                break;
            }
            case Operation.OP_INSERT:
            case Operation.OP_REMOVE: {
                this.applyCharOperation(operation);
                break;
            }
            case Operation.OP_FONT: {
                // Font layout is size short at 0, style short at 2, name length byte at 4 and name
                // bytes from 5, as buildUpdateOperation writes it.
                final short size = DataUtil.readShort(operation.data, 0);
                final short style = DataUtil.readShort(operation.data, 2);
                // The name bytes are decoded with the platform default charset.
                this.setFont(new String(operation.data, 5, operation.data[4] & 0xFF), style, size);
                break;
            }
            default: {
                return super.applyOperation(operation);
            }
        }
        return true;
    }
    
    /**
     * Applies one character edit, reporting any runtime error instead of throwing it, for example
     * the one a negative insert position raises in charAt.
     */
    public void applyCharOperation(final Operation operation) {
        try {
            final int position = DataUtil.readInt(operation.data, 4);
            if (operation.opCode == Operation.OP_INSERT) {
                final char char1 = (char) DataUtil.readShort(operation.data, 8);
                // Positions at or past the end append, so an insert beyond the text does not fail.
                if (position >= this.getText().length()) {
                    this.text.append(char1);
                    return;
                }
                // An insert in front of a NUL character is refused and only reported.
                if (this.text.charAt(position) == '\0') {
                    System.err.println("NULL-char in text! This should never happen!");
                    return;
                }
                this.text.insert(position, char1);
            }
            else if (operation.opCode == Operation.OP_REMOVE) {
                int index = position;
                // A remove past the end deletes the last character; on empty text the index
                // becomes -1 and nothing is removed.
                if (index >= this.getText().length()) {
                    index = this.getText().length() - 1;
                }
                if (index >= 0) {
                    this.text.deleteCharAt(index);
                }
            }
        }
        catch (RuntimeException ex) {
            System.err.println("Error performing WBText op (" + operation.opCode + "). <" + ex + ">");
        }
    }
    
    /**
     * Builds the operation that undoes the given one against the current text, which
     * receiveOperation keeps in pendingOps; for a remove it must be called before the remove is
     * applied.
     */
    public Operation buildUpdateOperation(final Operation operation) {
        Operation operation2 = null;
        switch (operation.opCode) {
            case Operation.OP_CREATE: {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    this.writeCreateData(new DataOutputStream(byteArrayOutputStream));
                    // A CREATE is undone by a snapshot of the whole current state.
                    operation2 = new Operation(Operation.OP_CREATE, this.session, (this.agent != null) ? this.agent.session : null, byteArrayOutputStream.toByteArray(), false);
                }
                catch (IOException ex) {
                    System.err.println("BasicText: Error when building CREATE operation. <" + ex + ">");
                }
                break;
            }
            case Operation.OP_INSERT: {
                byte[] data = null;
                // An insert becomes a remove with the same sequence and position, and its revision
                // moves from offset 10 to 8 when present.
                if (operation.data.length > 10) {
                    data = new byte[12];
                    System.arraycopy(operation.data, 10, data, 8, 4);
                }
                else {
                    data = new byte[8];
                }
                System.arraycopy(operation.data, 0, data, 0, 8);
                (operation2 = new Operation(Operation.OP_REMOVE, operation.start, operation.end, data, false)).stamp = operation.stamp;
                break;
            }
            case Operation.OP_REMOVE: {
                byte[] data2 = null;
                // A remove becomes an insert of the character now at the clamped position, and its
                // revision moves from offset 8 to 10.
                if (operation.data.length > 8) {
                    data2 = new byte[14];
                    System.arraycopy(operation.data, 8, data2, 10, 4);
                }
                else {
                    data2 = new byte[10];
                }
                System.arraycopy(operation.data, 0, data2, 0, 8);
                int index = DataUtil.readInt(operation.data, 4);
                if (index >= this.getText().length()) {
                    index = this.getText().length() - 1;
                }
                if (index >= 0) {
                    DataUtil.writeShort((short) this.getText().charAt(index), data2, 8);
                    (operation2 = new Operation(Operation.OP_INSERT, operation.start, operation.end, data2, false)).stamp = operation.stamp;
                    break;
                }
                // On empty text there is no character to put back, so an OP_COLOR carrying the
                // current RGBA takes the inverse's place.
                operation2 = new Operation(Operation.OP_COLOR, operation.start, operation.end, new byte[] { (byte) this.color.getRed(), (byte) this.color.getGreen(), (byte) this.color.getBlue(), (byte) this.color.getAlpha() }, false);
                break;
            }
            case Operation.OP_FONT: {
                // Font name bytes use the platform default charset and a one-byte length, matching
                // what applyOperation reads.
                final byte[] bytes = this.fontName.getBytes();
                final byte[] data3 = new byte[5 + bytes.length];
                DataUtil.writeShort((short) this.fontSize, data3, 0);
                DataUtil.writeShort((short) this.fontStyle, data3, 2);
                data3[4] = (byte) bytes.length;
                System.arraycopy(bytes, 0, data3, 5, bytes.length);
                operation2 = new Operation(Operation.OP_FONT, operation.start, operation.end, data3, false);
                break;
            }
            default: {
                return super.buildUpdateOperation(operation);
            }
        }
        return operation2;
    }
    
    public void draw(final Graphics2D graphics2D) {
    }
    
    public void drawHandles(final Graphics2D graphics2D) {
    }
    
    /**
     * Matches writeData: 3 colour bytes, four shorts, a name length byte, two ints and an alpha
     * byte make 21, plus the UTF-8 name and text; font Serif with text hi gives 28.
     */
    public int getDataSize() {
        int n = 21 + Utf8.utf8Length(this.fontName);
        final String text = this.getText();
        if (text != null) {
            n += Utf8.utf8Length(text);
        }
        return n;
    }
    
    /**
     * Field order must match readData and the offsets used in transformOperation.
     */
    public void writeData(final DataOutputStream dataOutputStream) throws IOException {
        // Layout is RGB, x, y, size, style, a length-prefixed UTF-8 font name, int-prefixed UTF-8
        // text, the revision int and then alpha.
        dataOutputStream.write(this.color.getRed());
        dataOutputStream.write(this.color.getGreen());
        dataOutputStream.write(this.color.getBlue());
        dataOutputStream.writeShort(this.bounds.x);
        dataOutputStream.writeShort(this.bounds.y);
        dataOutputStream.writeShort(this.fontSize);
        dataOutputStream.writeShort(this.fontStyle);
        final byte[] encodeUtf8 = Utf8.encodeUtf8(this.fontName);
        // Only the low eight bits of the length are written, and readData reads them back
        // unsigned.
        dataOutputStream.write(encodeUtf8.length);
        dataOutputStream.write(encodeUtf8, 0, encodeUtf8.length);
        final String text = this.getText();
        int n = 0;
        byte[] array = null;
        if (text != null) {
            array = Utf8.encodeUtf8(text);
            n = array.length;
        }
        dataOutputStream.writeInt(n);
        if (array != null) {
            dataOutputStream.write(array);
        }
        // Revision and alpha come last, so readData can still load data that stops before them.
        dataOutputStream.writeInt(this.revision);
        dataOutputStream.write(this.color.getAlpha());
        dataOutputStream.flush();
    }
    
    /**
     * Loads the writeData layout into this item. Malformed UTF-8 falls back to the default
     * charset, and missing trailing fields leave revision unchanged and alpha at 255.
     */
    public void readData(final DataInputStream dataInputStream) throws IOException {
        final int red = dataInputStream.read();
        final int green = dataInputStream.read();
        final int blue = dataInputStream.read();
        this.bounds.x = dataInputStream.readShort();
        this.bounds.y = dataInputStream.readShort();
        final short size = dataInputStream.readShort();
        final short style = dataInputStream.readShort();
        final byte[] array = new byte[dataInputStream.read() & 0xFF];
        dataInputStream.read(array, 0, array.length);
        String fontName;
        try {
            fontName = Utf8.decodeUtf8(array);
        }
        catch (UTFDataFormatException ex) {
            fontName = new String(array);
        }
        final int textLength = dataInputStream.readInt();
        if (textLength > 0) {
            final byte[] array2 = this.readBytes(dataInputStream, textLength);
            String s;
            try {
                s = Utf8.decodeUtf8(array2);
            }
            catch (UTFDataFormatException ex2) {
                s = new String(array2);
            }
            this.setText(s);
        }
        else {
            this.setText("");
        }
        this.setFont(fontName, style, size);
        if (dataInputStream.available() >= 4) {
            final int storedRevision = dataInputStream.readInt();
            // Only the first stored revision sets revision and baseRevision; later reads keep the
            // running revision.
            if (!this.revisionInitialized) {
                this.revision = storedRevision;
                this.baseRevision = new Integer(this.revision);
                this.revisionInitialized = true;
            }
        }
        int alpha = 255;
        if (dataInputStream.available() >= 1) {
            alpha = dataInputStream.read();
        }
        this.color = new Color(red, green, blue, alpha);
    }
    
    // Reads up to length bytes, growing the buffer only as data actually arrives
    private byte[] readBytes(final DataInputStream dataInputStream, final int length) throws IOException {
        // Caps the buffer at 8192 bytes, so a large declared length allocates nothing up front; a
        // stream that ends early yields fewer than length bytes.
        final byte[] buffer = new byte[Math.min(length, 8192)];
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            final int count = dataInputStream.read(buffer, 0, Math.min(remaining, buffer.length));
            if (count < 0) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, count);
            remaining -= count;
        }
        return byteArrayOutputStream.toByteArray();
    }
    
    public String getText() {
        return this.text.toString();
    }
    
    public void setText(final String s) {
        this.text = new StringBuffer(s);
    }
    
    public void setFont(final String fontName, final int fontStyle, final int fontSize) {
        this.fontName = fontName;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
    }
    
    public void onDeselect() {
    }
    
    /**
     * Bounds grown by the margins on each side; with the default 5 and 5, a 100 by 20 box at 0,0
     * becomes 110 by 30 at -5,-5.
     */
    public Rectangle getFullBounds() {
        final Rectangle rectangle = (Rectangle) this.getBounds().clone();
        rectangle.grow(this.marginX, this.marginY);
        return rectangle;
    }
    
    /**
     * Writes in the current revision, which transformOperation can later replace.
     */
    public Operation newInsertOp(final int position, final char c) {
        return this.newInsertOpAt(position, c, this.revision);
    }
    
    /**
     * Builds a 14-byte insert with sequence at 0, position at 4, char at 8 and revision at 10; it
     * needs agent to be set, and each call uses up one sequence number.
     */
    public Operation newInsertOpAt(final int position, final char c, final int revision) {
        final byte[] array = new byte[14];
        DataUtil.writeInt(this.sequence++, array, 0);
        DataUtil.writeInt(position, array, 4);
        DataUtil.writeShort((short) c, array, 8);
        DataUtil.writeInt(revision, array, 10);
        return new Operation(Operation.OP_INSERT, this.session, this.agent.session, array, false);
    }
    
    public Operation newRemoveAtRevision(final int position) {
        return this.newRemoveOp(position, this.revision);
    }
    
    /**
     * Builds a 12-byte remove with sequence at 0, position at 4 and revision at 8; it needs agent
     * to be set, and each call uses up one sequence number.
     */
    public Operation newRemoveOp(final int position, final int revision) {
        final byte[] array = new byte[12];
        DataUtil.writeInt(this.sequence++, array, 0);
        DataUtil.writeInt(position, array, 4);
        DataUtil.writeInt(revision, array, 8);
        return new Operation(Operation.OP_REMOVE, this.session, this.agent.session, array, false);
    }
    
    /**
     * Returns the entry logged right after the one matching start, tag and stamp, or null when
     * that entry is last or absent.
     */
    public RecordInfo findSuccessor(final Operation operation, final int tag) {
        synchronized (this.lock) {
            for (int i = this.history.size() - 1; i >= 0; --i) {
                final RecordInfo recordInfo = (RecordInfo) this.history.elementAt(i);
                if (recordInfo != null && operation.start.equals(recordInfo.op.start) && recordInfo.tag == tag && recordInfo.op.stamp == operation.stamp) {
                    return (i + 1 < this.history.size()) ? (RecordInfo) this.history.elementAt(i + 1) : null;
                }
            }
            return null;
        }
    }
    
    /**
     * Non-null text resets bounds to a 1 by 1 box at 10,10 and takes colour and font from
     * PaintState; null only empties the text.
     */
    public void setContents(final String text) {
        if (text != null) {
            try {
                this.setBounds(10, 10, 1, 1);
                this.color = PaintState.getColor();
                this.setText(text);
                this.setFont(PaintState.getFontName(), PaintState.getFontStyle(), PaintState.getFontSize());
            }
            catch (Exception ex) {
                System.err.println("Text setData " + ex);
            }
        }
        else {
            this.setText("");
        }
    }
    
    public String getDisplayText() {
        return this.getText();
    }
    
    public boolean isEmpty() {
        if (this.getText() != null) {
            return this.getText().length() == 0;
        }
        return true;
    }
    
    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }
    
    public boolean isResizable() {
        return false;
    }
    
    public BoardItem getTemplate() {
        return TextItem.instance;
    }
    
    /**
     * Style bit 1 adds the bold label and bit 2 the italic label, so style 3 lists both after the
     * name and size.
     */
    public String toString() {
        if (this.fontName != null) {
            final String s = ((this.fontStyle & 0x1) != 0x0) ? " " + BoardItem.boldText : "";
            final String s2 = ((this.fontStyle & 0x2) != 0x0) ? " " + BoardItem.italicText : "";
            final String[] array = { this.fontName, String.valueOf(this.fontSize), s + s2 };
            return Messages.format(BoardItem.formatPattern, array);
        }
        return BoardItem.nullText;
    }
    
    static {
        instance = new TextItem();
    }
    
    /**
     * Starts with empty text, empty logs and margins of 5; revision stays uninitialized until
     * readData finds a stored one.
     */
    public TextItem() {
        this.lock = new Object();
        this.marginX = 5;
        this.marginY = 5;
        this.origin = new Point(0, 0);
        this.text = new StringBuffer();
        this.history = new Vector();
        this.pendingOps = new Vector();
    }
}
