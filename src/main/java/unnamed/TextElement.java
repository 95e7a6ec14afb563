package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import prineto.util.OS;

/**
 * This object represents a paint operation in a whiteboard. A paint operation is a text message,
 * which is navigated, edited, and added into a whiteboard. This object manages the appearance of a
 * text message during its existence in the Whiteboard.
 *
 */
public class TextElement extends TextItem
{

    public static final TextElement INSTANCE = new TextElement();
    public MetricsTextArea editor;
    public static Border blankBorder;
    public static Border focusBorder;
    public int wrapWidth = -1;
    public int dragStartX;
    public int dragWidthDelta;
    public boolean dragging;
    private FontRegistry fontRegistry = FontRegistry.getInstance();
    public Font font;
    public FontMetrics fontMetrics;
    public int charWidth;

    public TextElement()
    {
        editor = createEditor();
    }

    private MetricsTextArea createEditor()
    {
        MetricsTextArea metricstextarea = new MetricsTextArea();
        metricstextarea.setOpaque(false);
        // The caret stays hidden until setActive(true).
        metricstextarea.getCaret().setVisible(false);
        // Both borders are static and created once, so all elements share them.
        if (focusBorder == null)
            focusBorder = new LineBorder(new Color(192, 192, 192), 2);
        if (blankBorder == null)
            blankBorder = new EmptyBorder(focusBorder.getBorderInsets(metricstextarea));
        metricstextarea.setBorder(blankBorder);
        return metricstextarea;
    }

    /**
     * This method returns the type of this element, the byte that starts its CREATE data.
     * 
     * @return The type.
     */
    public int getType()
    {
        return 10;
    }

    /**
     * This method creates a clone of this element, with the same content, but with completely new
     * editing structures.
     * 
     * @return The cloned object.
     */
    public Object clone()
    {
        TextElement textelement = (TextElement) super.clone();
        // super.clone copies the editor reference, so each clone gets its own editor to avoid two
        // elements editing one text area.
        textelement.editor = createEditor();
        textelement.editor.setText(getText());
        textelement.editor.setBounds(textelement.bounds);
        if (textelement.font != null)
            textelement.editor.setFont(textelement.font);
        return textelement;
    }

    /**
     * This method attempts to perform a single character processing operation to this text
     * element's content. This involves inserting or deleting a character.
     * 
     * @param operation
     *            The operation to process.
     */
    public void applyCharOperation(Operation operation)
    {
        try
        {
            int i = 0;
            // The target index is an int at offset 4 of the data. For opcode 69 a 16-bit character
            // follows at offset 8.
            i = DataUtil.readInt(operation.data, 4);
            if (operation.opCode == Operation.OP_INSERT)
            {
                char c = (char) DataUtil.readShort(operation.data, 8);
                int j = editor.getCaretPosition();
                // An index at or past the end appends, so positions beyond the text never throw.
                if (i >= getText().length())
                {
                    synchronized (editor.getTreeLock())
                    {
                        editor.append(String.valueOf(c));
                    }
                } else if (getText().charAt(i) == '\0')
                {
                    System.err.println("NULL-char in text! This should never happen!");
                } else
                {
                    synchronized (editor.getTreeLock())
                    {
                        editor.insert(String.valueOf(c), i);
                    }
                }
                // The caret shifts right only if the insert was at or before it, keeping it on the
                // same character.
                if (active && i <= j && j < getText().length())
                    editor.setCaretPosition(j + 1);
            } else if (operation.opCode == Operation.OP_REMOVE)
            {
                // A delete past the end is clamped to the last character. On empty text i becomes
                // -1 and nothing is removed.
                if (i >= getText().length())
                    i = getText().length() - 1;
                if (i >= 0)
                {
                    int k = editor.getCaretPosition();
                    synchronized (editor.getTreeLock())
                    {
                        editor.replaceRange("", i, i + 1);
                    }
                    // The caret moves left only when the removed character was before it.
                    if (active && i < k && k > 0)
                        editor.setCaretPosition(k - 1);
                }
            }
            // Every applied operation resizes the element to the new text.
            onDeselect();
        }
        catch (RuntimeException runtimeexception)
        {
            System.err.println("Error performing WBText op (" + operation.opCode + "). <" + runtimeexception + ">");
            runtimeexception.printStackTrace();
        }
    }

    /**
     * This method paints the content of the text into the whiteboard by painting the editor
     * (this is not itself painted normally) into the element's bounds.
     * 
     * @param graphics2d
     *            The canvas to paint into.
     */
    public void draw(Graphics2D graphics2d)
    {
        if (editor != null)
        {
            editor.setForeground(color);
            // The sub-context is translated and clipped to bounds, so the editor paints at its own
            // origin. It is disposed so the caller's context is unchanged.
            Graphics2D graphics2d1 = (Graphics2D) graphics2d.create(bounds.x, bounds.y, bounds.width, bounds.height);
            synchronized (editor.getTreeLock())
            {
                editor.paint(graphics2d1);
            }
            graphics2d1.dispose();
        }
    }

    /**
     * This method is called when the field area should be painted onto the canvas. In this case, it
     * is simply a frame.
     * 
     * @param graphics2d
     *            The canvas to draw into.
     */
    public void drawHandles(Graphics2D graphics2d)
    {
        // The frame is grown by the margin on every side. The -1 compensates for drawRect covering
        // width + 1 pixels.
        graphics2d.drawRect(bounds.x - marginX, bounds.y - marginY, marginX * 2 + bounds.width - 1, marginY * 2 + bounds.height - 1);
    }

    /**
     * This method returns this text element's current content.
     * 
     * @return The text this element displays.
     */
    public String getText()
    {
        return editor != null ? editor.getText() : null;
    }

    /**
     * This method sets this text element's content. When setting the content, the caret's displayed
     * position needs to be reset. This method does this in a simple way.
     * 
     * @param s
     *            The new content.
     */
    public void setText(String s)
    {
        int caret = editor.getCaretPosition();
        int old_length = getText().length();
        editor.setText(s);
        // The caret moves right by however much the text grew, then is clamped to 0..length. Caret
        // 5, length 10 to 12 gives 7. Caret 5, length 10 to 3 gives displacement -2, so the caret
        // stays at 5 and is clamped to 3.
        int displacement = Math.min(caret + s.length() - old_length, s.length());
        int caret2 = Math.max(caret, displacement);
        caret2 = Math.min(caret2, s.length());
        caret2 = Math.max(caret2, 0);
        editor.setCaretPosition(caret2);
    }

    /**
     * This command is activated, if the user selects the command "paste". The content of the
     * system's clipboard is partially or completely pasted into the WBText.
     * 
     * @return A new operation, which has the effect of appending or inserting the given string.
     */
    public Operation pasteOperation()
    {
        Operation operation = null;
        int caretPos = editor.getCaretPosition();
        editor.paste();
        StringBuffer stringbuffer = new StringBuffer(editor.getText());
        // Wrapping runs over the whole text, not just the pasted part, before it is serialized.
        wrapLines(stringbuffer);
        setText(stringbuffer.toString());
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            writeCreateData(new DataOutputStream(bytearrayoutputstream));
            operation = new Operation(Operation.OP_CREATE, session, agent != null ? agent.session : null, bytearrayoutputstream.toByteArray(), false);
        } 
        catch (IOException ioexception)
        {
            System.err.println("Text: Error when building CREATE operation. <" + ioexception + ">");
        }
        // Removes the span between the caret before and after the paste, so only the returned
        // operation carries the pasted text.
        int i = Math.min(caretPos, getText().length());
        int j = editor.getCaretPosition();
        if (j < i)
        {
            i = j;
            j = caretPos;
        }
        editor.replaceRange("", i, j);
        return operation;
    }

    /**
     * This method inserts line-breaks into the given texts, to make it suitable for display in the
     * area reserved for it.
     * 
     * @param stringbuffer
     */
    private void wrapLines(StringBuffer stringbuffer)
    {
        // l and i1 hold the last space and tab on the current line, k1 its pixel width. Uses
        // fontMetrics and charWidth, which only setFont assigns.
        int i = wrapWidth;
        int j = 0;
        int k = 0;
        int l = -1;
        int i1 = -1;
        int j1 = 0;
        int k1 = 0;
        int l1 = editor.getTabSize() * charWidth;
        for (int i2 = 0; i2 < stringbuffer.length(); i2++)
        {
            char c = stringbuffer.charAt(i2);
            k++;
            int j2;
            switch (c)
            {
                case 9: // '\t'
                    i1 = i2;
                    // A tab advances to the next tab stop, a multiple of tab size times charWidth.
                    // With tab size 8 and charWidth 7, l1 is 56, so at k1 = 30 the tab adds 26 and
                    // k1 lands on 56.
                    j2 = (k1 / l1 + 1) * l1 - k1;
                    break;

                case ' ':
                    l = i2;
                    j2 = fontMetrics.charWidth(c);
                    break;

                case 10: // '\n'
                    j2 = 0;
                    break;

                default:
                    j2 = fontMetrics.charWidth(c);
                    break;
            }
            if (c == '\n')
            {
                k1 = 0;
                l = -1;
                i1 = -1;
            } 
            else
            {
                k1 += j2;
                // When the line grows wider than wrapWidth, the later of the last space or tab
                // becomes the break. k2 > 0 means a break at index 0, or no candidate at all (-1),
                // leaves the line unbroken.
                if (k1 > i)
                {
                    int k2 = Math.max(l, i1);
                    if (k2 > 0)
                    {
                        stringbuffer.setCharAt(k2, '\n');
                        // k always equals i2 + 1 here, so the new line's width is measured from
                        // just after the break through the current character.
                        k1 = fontMetrics.stringWidth(stringbuffer.substring(k2 + 1, k));
                        l = -1;
                        i1 = -1;
                    }
                }
            }
        }
    }

    /**
     * Determines whether the edit browser has a selection as a non-zero-length of characters inside
     * it. This method should be called before a cut, paste, etc., operation is given to it.
     * 
     * @return True, iff the item has a non-zero-length selection of characters.
     */
    public boolean hasSelection()
    {
        String s = editor.getSelectedText();
        if (s != null && s.length() > 0)
            return true;
        else
            return false;
    }

    /**
     * This method puts the selected text of the WBText item into the clipboard. The editor's
     * content is restored afterwards.
     * 
     * @return A "CREATE" operation describing the item without the selected text.
     */
    public Operation cutOperation()
    {
        Operation operation = null;
        int selectionStart = editor.getSelectionStart();
        String selectedText = editor.getSelectedText();
        // cut puts the selection on the clipboard and shortens the text, so writeCreateData
        // serializes the text without it. The selection is put back afterwards, leaving the local
        // editor unchanged.
        editor.cut();
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            writeCreateData(new DataOutputStream(bytearrayoutputstream));
            operation = new Operation(Operation.OP_CREATE, session, agent != null ? agent.session : null, bytearrayoutputstream.toByteArray(), false);
        } 
        catch (IOException ioexception)
        {
            System.err.println("Text: Error when building CREATE operation. <" + ioexception + ">");
        }
        editor.insert(selectedText, selectionStart);
        editor.setCaretPosition(selectionStart);
        return operation;
    }

    /**
     * This method puts the selected text of the WBText item into the clipboard.
     */
    public void copySelection()
    {
        editor.copy();
    }

    /**
     * This method deletes the text associated with the selection in the text field.
     * 
     * @return An operation to remove the selected chars, or null if nothing is selected.
     */
    public Operation deleteSelectionOperation()
    {
        Operation operation = null;
        int cursor = editor.getCaretPosition();
        int i = editor.getSelectionStart();
        String selectedText = editor.getSelectedText();
        if (selectedText != null && selectedText.length() > 0)
            operation = replaceSelectionWith("");
        return operation;
    }

    /**
     * Sets whether this item is active or not. This determines whether commands or text navigation
     * read from the keyboard go to this. This also makes text editing apparent in this item, i.e.
     * shows the caret.
     * 
     * @param flag
     *            Whether this item is active or not.
     */
    public void setActive(boolean flag)
    {
        // Repeated calls with the same state do nothing.
        if (flag == active)
            return;
        super.setActive(flag);
        if (editor != null)
        {
            editor.getCaret().setVisible(flag);
            if (!flag)
            {
                // Deactivating collapses any selection onto the caret.
                editor.select(editor.getCaretPosition(), editor.getCaretPosition());
                editor.setBorder(blankBorder);
            } else
            {
                editor.setBorder(focusBorder);
                // Widening wrapWidth to the current width keeps onDeselect from shrinking an
                // element that was already wider.
                if (!isEmpty())
                    wrapWidth = Math.max(wrapWidth, editor.getBounds().width);
            }
            onDeselect();
        }
    }

    /**
     * This method is used to give a new font to use for text in this item, described as font parts.
     * 
     * @param fontname
     *            The family name of the font.
     * @param fontstyle
     *            The style of the font.
     * @param fontsize
     *            The size of the font.
     */
    public void setFont(String fontname, int fontstyle, int fontsize)
    {
        setFont(fontRegistry.getFont(fontname, fontstyle, fontsize));
    }

    /**
     * This method is used to give a new font to use for text in this item.
     * 
     * @param font
     *            The new font to use.
     */
    public void setFont(Font font)
    {
        super.setFont(fontRegistry.getName(font), font.getStyle(), font.getSize());
        if (editor != null)
        {
            synchronized (editor.getTreeLock())
            {
                editor.setFont(font);
                // Re-setting the same text leaves the caret where it was, since the displacement
                // equals the caret.
                setText(getText());
            }
        }
        this.font = font;
        fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        // The width of 'm' is the unit for tab stops in both wrap calculations.
        charWidth = fontMetrics.charWidth('m');
        onDeselect();
    }

    public Font getFont()
    {
        return font;
    }

    /**
     * This method recalculates the size of the item and of the associated text area.
     */
    public void onDeselect()
    {
        if (editor == null)
            return;
        synchronized (editor.getTreeLock())
        {
            Dimension dimension = editor.getPreferredSize();
            // Only an active element uses wrapWidth; an inactive one fits its text exactly.
            // wrapWidth -1 means unset, and the preferred width wins.
            int i = active ? Math.max(wrapWidth, dimension.width) : dimension.width;
            // Called while bounds still hold the old size.
            invalidateArea();
            setBounds(bounds.x, bounds.y, i, dimension.height);
            editor.setBounds(bounds.x, bounds.y, i, dimension.height);
        }
    }

    /**
     * This method returns the location of where the caret is in the whiteboard.
     * 
     * @return The caret location.
     */
    public Point getCaretLocation()
    {
        if (active)
            try
            {
                Rectangle rectangle = editor.modelToView(editor.getCaretPosition());
                if (rectangle != null)
                {
                    Point point = rectangle.getLocation();
                    point.translate(bounds.x, bounds.y);
                    // The caret point is the centre of the caret rectangle in whiteboard
                    // coordinates. If inactive or lookup fails, the last stored location is
                    // returned.
                    point.translate(rectangle.width / 2, rectangle.height / 2);
                    lastPoint = point;
                }
            }
            catch (Exception exception)
            {
                System.err.println("Error determining edit postition. <" + exception + ">");
            }
        return super.getCaretLocation();
    }

    /**
     * This method translates key events to Operation objects, which can be transmitted to the
     * network. The basic characters are trivial, but this method also attempts to deal with
     * navigation keys, such as Page Up and Page Down. Those keys are not native to the area
     * component, so this method synthesizes them.
     * 
     * @param keyevent
     *            The event to translate.
     * @return A series of operations this is equivalent to the event given, or null.
     */
    private Operation[] keyOperations(KeyEvent keyevent)
    {
        Operation aoperation[] = null;
        // Reads of the caret and text and the revision arithmetic below run under the shared lock.
        synchronized (super.lock)
        {
            int i = editor.getCaretPosition();
            switch (keyevent.getKeyCode())
            {
                case KeyEvent.VK_DELETE:
                    // Delete and Backspace with a selection produce nothing here; removing a
                    // selection goes through deleteSelectionOperation.
                    if (editor.getSelectedText() == null && i < getText().length())
                    {
                        aoperation = new Operation[1];
                        aoperation[0] = newRemoveAtRevision(i);
                    }
                    break;

                case KeyEvent.VK_TAB:
                    if (editor.getSelectedText() != null)
                    {
                        aoperation = new Operation[1];
                        aoperation[0] = replaceSelectionWith("\t");
                    } else
                    {
                        aoperation = new Operation[1];
                        aoperation[0] = newInsertOp(i, '\t');
                    }
                    break;

                case KeyEvent.VK_ENTER:
                    if (editor.getSelectedText() != null)
                    {
                        aoperation = new Operation[1];
                        aoperation[0] = replaceSelectionWith("\n");
                    } else
                    {
                        aoperation = new Operation[1];
                        aoperation[0] = newInsertOp(i, '\n');
                    }
                    break;

                case KeyEvent.VK_PAGE_UP:
                case KeyEvent.VK_PAGE_DOWN:
                    // The number of lines one viewport height spans is found from the character at
                    // its bottom edge. That many Up or Down key events are synthesized, since the
                    // text area has no paging of its own. On failure l stays 0 and the caret does
                    // not move.
                    int j = ScreenMetrics.getViewportHeight();
                    int l = 0;
                    try
                    {
                        int i1 = editor.viewToModel(new Point(0, j));
                        l = editor.getLineOfOffset(i1);
                    }
                    catch (Exception exception) { }
                    for (int j1 = 0; j1 < l; j1++)
                    {
                        KeyEvent keyevent1 = new KeyEvent(keyevent.getComponent(), keyevent.getID(), keyevent.getWhen(), keyevent.getModifiers(), keyevent.getKeyCode() == KeyEvent.VK_PAGE_UP ? KeyEvent.VK_UP : KeyEvent.VK_DOWN);
                        editor.dispatchEvent(keyevent1);
                    }

                    aoperation = new Operation[1];
                    aoperation[0] = new Operation(Operation.OP_CARET, session, agent.session, null, true);
                    aoperation[0].enabled = true;
                    break;

                case KeyEvent.VK_UP:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_DOWN:
                case KeyEvent.VK_END:
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_LEFT:
                    // Arrow keys, Home and End go straight to the editor. Only caret movement
                    // results, so the operation carries no data.
                    editor.dispatchEvent(keyevent);
                    aoperation = new Operation[1];
                    aoperation[0] = new Operation(Operation.OP_CARET, session, agent.session, null, true);
                    aoperation[0].enabled = true;
                    break;

                case KeyEvent.VK_BACK_SPACE:
                    if (editor.getSelectedText() == null && i > 0)
                    {
                        aoperation = new Operation[1];
                        aoperation[0] = newRemoveAtRevision(i - 1);
                    }
                    break;

                default:
                    // Only KEY_TYPED reaches character insertion. On Macintosh, characters typed
                    // with META_MASK are ignored.
                    if (keyevent.getID() == KeyEvent.KEY_TYPED)
                    {
                        if (OS.isMacintosh() && (keyevent.getModifiers() & InputEvent.META_MASK) != 0)
                            return null;
                        // Control characters up to ESC, and DEL, are not inserted.
                        if (keyevent.getKeyChar() > '\033' && keyevent.getKeyChar() != '\177')
                        {
                            if (editor.getSelectedText() != null)
                            {
                                Operation aoperation1[] = new Operation[1];
                                aoperation1[0] = replaceSelectionWith(String.valueOf(keyevent.getKeyChar()));
                                return aoperation1;
                            }
                            try
                            {
                                int k1 = editor.getCaretPosition();
                                int l1 = editor.getLineOfOffset(k1);
                                int j2 = editor.getLineStartOffset(l1);
                                String s = getText().substring(j2, k1);
                                int k2 = wrapWidth;
                                int l2 = 0;
                                int i3 = 0;
                                int j3 = -1;
                                int k3 = -1;
                                int l3 = 0;
                                int i4 = 0;
                                int j4 = editor.getTabSize() * charWidth;
                                int k4 = -1;
                                // Replays the widths of the current line up to the caret, using
                                // the same tab and space rules as wrapLines. k4 becomes the break
                                // position relative to the line start.
                                for (int i5 = 0; i5 < k1 - j2; i5++)
                                {
                                    char c = s.charAt(i5);
                                    int l4;
                                    switch (c)
                                    {
                                        case 9: // '\t'
                                            k3 = i5;
                                            l4 = (i4 / j4 + 1) * j4 - i4;
                                            break;

                                        case ' ':
                                            j3 = i5;
                                            l4 = fontMetrics.charWidth(c);
                                            break;

                                        default:
                                            l4 = fontMetrics.charWidth(c);
                                            break;
                                    }
                                    i3++;
                                    i4 += l4;
                                    if (i4 > k2)
                                    {
                                        k4 = Math.max(j3, k3);
                                        if (k4 > 0)
                                            break;
                                    } else if (i5 == (k1 - j2) - 1)
                                    {
                                        char c1 = keyevent.getKeyChar();
                                        if (c1 != ' ' && i4 + fontMetrics.charWidth(c1) > k2)
                                            k4 = Math.max(j3, k3);
                                    }
                                }

                                // A wrap produces three operations on consecutive revisions.
                                // awaitedRevision records the last one. The break offset k4 is
                                // converted back to a document offset by adding the line start j2.
                                if (k4 > 0)
                                {
                                    super.awaitedRevision = new Integer(super.revision + 2);
                                    Operation aoperation2[] = new Operation[3];
                                    aoperation2[0] = newInsertOp(k1, keyevent.getKeyChar());
                                    aoperation2[1] = newRemoveOp(k4 + j2, super.revision + 1);
                                    aoperation2[2] = newInsertOpAt(k4 + j2, '\n', super.revision + 2);
                                    return aoperation2;
                                }
                            }
                            catch (Exception exception1)
                            {
                                System.err.println("Text: could not add linewrap " + exception1);
                            }
                            aoperation = new Operation[1];
                            aoperation[0] = newInsertOp(editor.getCaretPosition(), keyevent.getKeyChar());
                        }
                    }
                    break;
            }
            return aoperation;
        }
    }

    /**
     * This method replaces the current selection with the given string, and returns a CREATE
     * operation describing the item with the replacement. The replaced text is put back into the
     * editor afterwards.
     * 
     * @param s
     *            The string to replace the selection with.
     * @return The CREATE operation, or null if it could not be built.
     */
    private Operation replaceSelectionWith(String s)
    {
        Operation operation = null;
        int selectionStart = editor.getSelectionStart();
        String selectedText = editor.getSelectedText();
        // Same pattern as cutOperation: serialize with the replacement, then swap the original
        // selection back in over the s.length() inserted characters. Afterwards the caret is at
        // selectionStart + s.length() in the restored text.
        editor.replaceSelection(s);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            writeCreateData(new DataOutputStream(bytearrayoutputstream));
            operation = new Operation(Operation.OP_CREATE, session, agent != null ? agent.session : null, bytearrayoutputstream.toByteArray(), false);
        } 
        catch (IOException ioexception)
        {
            System.err.println("Text: Error when building CREATE operation. <" + ioexception + ">");
        }
        editor.replaceRange(selectedText, selectionStart, selectionStart + s.length());
        editor.setCaretPosition(selectionStart + s.length());
        return operation;
    }

    /**
     * This method returns true iff the text field is empty, i.e. has no characters on the screen.
     * This allows this object to determine if it should just have been created, and whether
     * attempts to modify it should actually create it.
     * 
     * @return True, iff the item has no characters on the screen.
     */
    public boolean isEmpty()
    {
        if (editor != null)
            return getText().length() == 0;
        else
            return true;
    }

    /**
     * This method returns true iff the position given as argument is on the resize handle area.
     * 
     * @param i
     *            The position in the topmost whiteboard's display used.
     * @return True iff that position is on the area reserved for the resize handle.
     */
    public boolean isOnResizeHandle(int i)
    {
        if (editor != null)
        {
            // The handle is the right border strip, with 2 pixels of slack on each side. With the
            // 2-pixel border, j is 2, and x hits when it lies within 3 pixels of bounds.x +
            // bounds.width - 1.
            int j = editor.getBorder().getBorderInsets(editor).right;
            if (Math.abs(i - (bounds.x + bounds.width - j / 2)) < j / 2 + 2)
                return true;
        }
        return false;
    }

    /**
     * This method overrides the default method for consuming events to instead handle text
     * specially. It processes character and navigation keys in a special way, to make them
     * "visible" even if no text area has the focus. It also pass mouse events into the text area,
     * so that the caret is navigated to the clicked component.
     * 
     * @param inputevent
     *            The event to handle.
     * @return An array of operations, which represent the event to transmit to other users.
     */
    public Operation[] handleEvent(InputEvent inputevent)
    {
        Operation aoperation[] = null;
        switch (inputevent.getID())
        {
            case KeyEvent.KEY_TYPED:
            case KeyEvent.KEY_PRESSED:
                // Key events on an inactive element fall through to default.
                if (active)
                {
                    aoperation = keyOperations((KeyEvent) inputevent);
                    break;
                }

            default:
                aoperation = super.handleEvent(inputevent);
                break;

            case MouseEvent.MOUSE_PRESSED:
                MouseEvent mouseevent = (MouseEvent) inputevent;
                // A press outside an empty active element moves it to the click point. It is
                // placed 15 pixels up, and wrapWidth is set so text wraps at the viewport's right
                // edge.
                if (active && isEmpty() && !hitTest(mouseevent.getX(), mouseevent.getY()))
                {
                    setBounds(mouseevent.getX(), mouseevent.getY() - 15, 1, 1);
                    color = PaintState.getColor();
                    wrapWidth = ScreenMetrics.getViewportWidth() - mouseevent.getX();
                    setFont(PaintState.getFont());
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    try
                    {
                        // The revision is randomized only if it was never initialized, so it is
                        // not reset on later moves.
                        if (!revisionInitialized)
                            super.revision = NetUtil3.randomInt();
                        writeCreateData(new DataOutputStream(bytearrayoutputstream));
                        aoperation = new Operation[1];
                        aoperation[0] = new Operation(Operation.OP_CREATE, session, agent != null ? agent.session : null, bytearrayoutputstream.toByteArray(), false);
                    }
                    catch (IOException ioexception2)
                    {
                        System.err.println("Text: Error when building CREATE operation. <" + ioexception2 + ">");
                    }
                    break;
                }
                if (hitTest(mouseevent.getX(), mouseevent.getY()))
                {
                    if (selected)
                    {
                        moving = true;
                        moveStartX = (short) mouseevent.getX();
                        moveStartY = (short) mouseevent.getY();
                        break;
                    }
                    // Presses on an inactive element, or away from the resize handle, go to the
                    // editor translated into its own coordinates.
                    if (!active || !isOnResizeHandle(mouseevent.getX()))
                    {
                        editor.dispatchEvent(new MouseEvent(editor, mouseevent.getID(), mouseevent.getWhen(), mouseevent.getModifiers(), mouseevent.getX() - bounds.x, mouseevent.getY() - bounds.y, mouseevent.getClickCount(), false));
                        aoperation = new Operation[1];
                        aoperation[0] = new Operation(Operation.OP_CARET, session, agent.session, null, true);
                        aoperation[0].enabled = true;
                        break;
                    }
                    dragging = true;
                    dragStartX = mouseevent.getX();
                    // dragWidthDelta holds how much wider than its text the element already is, so
                    // resizing starts from the current width.
                    dragWidthDelta = bounds.width - editor.getPreferredSize().width;
                }
                break;

            case MouseEvent.MOUSE_RELEASED:
                MouseEvent mouseevent1 = (MouseEvent) inputevent;
                if (selected && moving)
                {
                    // Coordinates are clamped at 0 and sent as 16-bit values. The result is bounds
                    // plus the pointer's travel from the drag origin.
                    short x = (short) Math.max(mouseevent1.getX(), 0);
                    short y = (short) Math.max(mouseevent1.getY(), 0);
                    byte opData[] = new byte[4];
                    DataUtil.writeShort((short) ((bounds.x + x) - moveStartX), opData, 0);
                    DataUtil.writeShort((short) ((bounds.y + y) - moveStartY), opData, 2);
                    aoperation = new Operation[1];
                    aoperation[0] = new Operation(Operation.OP_MOVE, session, agent.session, opData, false);
                }
                editor.dispatchEvent(new MouseEvent(editor, mouseevent1.getID(), mouseevent1.getWhen(), mouseevent1.getModifiers(), mouseevent1.getX() - bounds.x, mouseevent1.getY() - bounds.y, mouseevent1.getClickCount(), false));
                // A release always ends both a move drag and a resize drag, even when no move
                // operation is built.
                moving = false;
                dragging = false;
                sendCounter = 0;
                break;

            case MouseEvent.MOUSE_DRAGGED:
                MouseEvent mouseevent2 = (MouseEvent) inputevent;
                if (selected && moving)
                {
                    short x = (short) Math.max(mouseevent2.getX(), 0);
                    short y = (short) Math.max(mouseevent2.getY(), 0);
                    byte opData[] = new byte[4];
                    DataUtil.writeShort((short) ((bounds.x + x) - moveStartX), opData, 0);
                    DataUtil.writeShort((short) ((bounds.y + y) - moveStartY), opData, 2);
                    aoperation = new Operation[1];
                    aoperation[0] = new Operation(Operation.OP_MOVE, session, agent.session, opData, false);
                    // The origin moves to the current point, so each operation covers only the
                    // travel since the previous one.
                    moveStartX = x;
                    moveStartY = y;
                    // sendCounter cycles 0 to 3, so three of every four move operations are enabled.
                    if (sendCounter != 3)
                        aoperation[0].enabled = true;
                    sendCounter = sendCounter != 3 ? sendCounter + 1 : 0;
                    break;
                }
                if (active)
                {
                    if (dragging)
                    {
                        // The new width is the preferred width plus the start excess plus the
                        // mouse travel, never less than preferred. Preferred 100, bounds 150,
                        // start x 300, now 320 gives wrapWidth 170.
                        int l = Math.max(0, (dragWidthDelta + mouseevent2.getX()) - dragStartX);
                        wrapWidth = editor.getPreferredSize().width + l;
                        onDeselect();
                    } else
                    {
                        editor.dispatchEvent(new MouseEvent(editor, mouseevent2.getID(), mouseevent2.getWhen(), mouseevent2.getModifiers(), mouseevent2.getX() - bounds.x, mouseevent2.getY() - bounds.y, 1, false));
                    }
                    aoperation = new Operation[1];
                    aoperation[0] = new Operation(Operation.OP_CARET, session, agent.session, null, true);
                    aoperation[0].enabled = true;
                }
                break;

            case MouseEvent.MOUSE_MOVED:
                MouseEvent mouseevent3 = (MouseEvent) inputevent;
                if (active && editor != null && isOnResizeHandle(mouseevent3.getX()))
                {
                    aoperation = new Operation[1];
                    byte cursorData[] = new byte[4];
                    DataUtil.writeInt(Cursor.E_RESIZE_CURSOR, cursorData, 0);
                    aoperation[0] = new Operation(Operation.OP_CURSOR, null, null, cursorData, true);
                    aoperation[0].enabled = true;
                }
                break;
        }
        return aoperation;
    }

    public BoardItem getTemplate()
    {
        return INSTANCE;
    }

    /**
     * Returns a description of this WBText as a string.
     * 
     * @return An explanation, nicely formatted as a string.
     */
    public String toString()
    {
        if (font != null)
        {
            String s = font.isBold() ? " " + Tool.boldText : "";
            s += font.isItalic() ? " " + Tool.italicText : "";
            String as[] = { fontRegistry.getName(font), String.valueOf(font.getSize()), s };
            return Messages.format(Tool.formatPattern, as);
        } else
        {
            return Tool.nullText;
        }
    }

}
