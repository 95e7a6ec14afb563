package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * Each tool turns the user's input into operations; applied to the page the tool is drawn on and,
 * through OperationIO as on the wire, to a second page holding only an empty layer, they leave
 * the same item on both.
 */
public class WhiteboardToolsTest {

    private static final Component source = new JPanel();
    private static final Key PAGE = new Key(7, 1);
    private static final Key LAYER = new Key(7, 2);
    private int next = 10;

    private Page local = emptyPage();
    private Page remote = emptyPage();

    private static Page emptyPage() {
        Page page = new Page();
        page.setup(PAGE, null);
        Layer layer = new Layer();
        layer.setup(LAYER, page);
        page.addItem(layer);
        return page;
    }

    /** A new item of the tool's kind on the local page's layer, as the tool bar makes it. */
    private BoardItem draw(BoardItem template) {
        BoardItem item = (BoardItem) template.clone();
        Layer layer = (Layer) local.findItem(LAYER);
        item.setup(new Key(7, next++), layer);
        layer.addItem(item);
        return item;
    }

    /** Hands the event to the item and its operations to both pages, the remote one by stream. */
    private void send(BoardItem item, InputEvent e) {
        Operation[] ops = item.handleEvent(e);
        if (ops == null) {
            return;
        }
        for (int i = 0; i < ops.length; i++) {
            local.applyOperation(ops[i]);
            remote.applyOperation(wire(ops[i]));
        }
    }

    /** The operation as another client reads it. */
    private static Operation wire(Operation op) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OperationIO.writeOperation(new DataOutputStream(bytes), op);
        return OperationIO.readOperation(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private static MouseEvent mouse(int id, int x, int y) {
        return new MouseEvent(source, id, 0L, 0, x, y, 1, false);
    }

    private void pressDragRelease(BoardItem item) {
        send(item, mouse(MouseEvent.MOUSE_PRESSED, 40, 50));
        send(item, mouse(MouseEvent.MOUSE_DRAGGED, 70, 65));
        send(item, mouse(MouseEvent.MOUSE_DRAGGED, 95, 120));
        send(item, mouse(MouseEvent.MOUSE_DRAGGED, 130, 90));
        send(item, mouse(MouseEvent.MOUSE_RELEASED, 130, 90));
    }

    private static byte[] data(BoardItem item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        item.writeCreateData(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** The remote copy of the item: same class, same data, in the same layer. */
    private BoardItem assertCopied(BoardItem item) throws IOException {
        BoardItem copy = remote.findItem(item.session);
        assertNotNull(item + " was not created on the second page", copy);
        assertSame(item.getClass(), copy.getClass());
        assertArrayEquals(item.toString(), data(item), data(copy));
        assertSame(remote.findItem(LAYER), copy.agent);
        return copy;
    }

    @Test
    public void shapesDrawnOnOnePageAppearOnAnEmptyOne() throws Exception {
        PaintState.setColor(new Color(200, 30, 40));
        PaintState.setStrokeWidth((byte) 3);
        Tool[] tools = {FreehandTool.INSTANCE, LineTool.INSTANCE, Arrowhead.INSTANCE,
            RectangleShape.INSTANCE, OutlineBoxShape.INSTANCE};
        for (int i = 0; i < tools.length; i++) {
            BoardItem item = draw(tools[i]);
            pressDragRelease(item);
            assertEquals(item.toString(), item.getBounds(), assertCopied(item).getBounds());
            assertEquals(new Color(200, 30, 40), item.color);
            assertEquals(3, ((Tool) item).getStrokeWidth());
        }
        // The drawn geometry, checked on the copies.
        FreehandTool freehand = (FreehandTool) remote.findItem(new Key(7, 10));
        assertEquals(4, freehand.pointCount);
        assertEquals(95, freehand.xPoints[2]);
        assertEquals(120, freehand.yPoints[2]);
        LineTool line = (LineTool) remote.findItem(new Key(7, 11));
        assertEquals(40, line.x1);
        assertEquals(50, line.y1);
        assertEquals(130, line.x2);
        assertEquals(90, line.y2);
        assertTrue(line.hitTest(85, 70));
        OutlineBoxShape box = (OutlineBoxShape) remote.findItem(new Key(7, 14));
        assertEquals(40, box.left);
        assertEquals(50, box.top);
        assertEquals(130, box.right);
        assertEquals(90, box.bottom);
        assertEquals(5, ((Layer) remote.findItem(LAYER)).items.size());
    }

    private static KeyEvent typed(char c) {
        return new KeyEvent(source, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, c);
    }

    private static KeyEvent pressed(int code) {
        return new KeyEvent(source, KeyEvent.KEY_PRESSED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED);
    }

    private TextElement startText(int x, int y) {
        TextElement text = (TextElement) draw(TextElement.INSTANCE);
        text.setActive(true);
        send(text, mouse(MouseEvent.MOUSE_PRESSED, x, y));
        return text;
    }

    private void type(TextElement text, String s) {
        for (int i = 0; i < s.length(); i++) {
            send(text, pressed(KeyEvent.VK_A));
            send(text, typed(s.charAt(i)));
        }
    }

    /** Whether the item paints any pixel in the colour. */
    private static boolean paints(BoardItem item, Color color) {
        BufferedImage image = new BufferedImage(700, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 700, 300);
        item.paint(g);
        g.dispose();
        for (int x = 0; x < 700; x++) {
            for (int y = 0; y < 300; y++) {
                if (image.getRGB(x, y) == color.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void typedAndDeletedTextAppearsOnAnEmptyPage() throws Exception {
        PaintState.setColor(Color.blue);
        TextElement text = startText(60, 80);
        type(text, "Hello!");
        send(text, pressed(KeyEvent.VK_BACK_SPACE));
        type(text, "?x");
        text.editor.setCaretPosition(1);
        send(text, pressed(KeyEvent.VK_DELETE));
        assertEquals("Hllo?x", text.getText());
        TextElement copy = (TextElement) assertCopied(text);
        assertEquals("Hllo?x", copy.getText());
        assertEquals(Color.blue, copy.color);
        assertEquals(new Point(60, 65), copy.getBounds().getLocation());
        assertEquals(text.revision, copy.revision);
        assertTrue(paints(copy, Color.blue));

        // Typing past the right edge of the view breaks the line at the last space.
        ScreenMetrics.setViewportSize(640, 480);
        TextElement wrapped = startText(560, 80);
        type(wrapped, "one two three");
        assertEquals("one two\nthree", wrapped.getText());
        assertEquals("one two\nthree", ((TextElement) assertCopied(wrapped)).getText());
    }

    @Test
    public void concurrentInsertsGiveTheSameTextInEitherOrder() throws Exception {
        TextElement mine = startText(20, 30);
        type(mine, "ab");
        TextElement theirs = (TextElement) remote.findItem(mine.session);
        theirs.setActive(true);

        // Each side inserts before the other's operation arrives: 'x' after "a" here, 'y' after
        // "ab" there, each from its own client.
        int stamp = PaintState.localStamp;
        mine.editor.setCaretPosition(1);
        PaintState.localStamp = 11;
        Operation[] x = mine.handleEvent(typed('x'));
        theirs.editor.setCaretPosition(2);
        PaintState.localStamp = 22;
        Operation[] y = theirs.handleEvent(typed('y'));
        PaintState.localStamp = stamp;

        local.applyOperation(x[0]);
        local.applyOperation(wire(y[0]));
        remote.applyOperation(wire(y[0]));
        remote.applyOperation(wire(x[0]));
        assertEquals("axby", mine.getText());
        assertEquals("axby", theirs.getText());
        assertEquals(mine.revision, theirs.revision);
    }
}
