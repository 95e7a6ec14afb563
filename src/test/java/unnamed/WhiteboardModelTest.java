package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ChildPrograms.freePortPairs;
import static unnamed.ChildPrograms.lines;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two whiteboards on 127.0.0.1, each a program of its own (NetControl is one to a program), joined
 * on a reliable and a best-effort channel with the ports the other way round, drawn on through
 * their controllers. Each side reports on its standard output; the test tells them when to go on.
 */
public class WhiteboardModelTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private Process a;
    private Process b;
    private Vector heardA;
    private Vector heardB;

    /**
     * A draws a line and a freehand stroke and types a text; once B has it, A types on at the end
     * of the text while B draws an oval and types at its start. Both end with the same items, to
     * the byte, and the text with both edits.
     */
    @Test
    public void drawingAndTextEditsConverge() throws Exception {
        startBoth();
        tell(a, "draw");
        await(heardA, "DRAWN");
        await(heardB, "SEEN");
        tell(a, "edit");
        tell(b, "edit");
        await(heardA, "EDITED");
        await(heardB, "EDITED");
        Thread.sleep(3000);
        tell(a, "state");
        tell(b, "state");
        await(heardA, "END");
        await(heardB, "END");
        Vector stateA = state(heardA);
        Vector stateB = state(heardB);
        assertEquals(stateB, stateA);
        assertEquals(5, stateA.size());
        assertTrue(stateA.toString(), stateA.contains("TEXT Oh Hello world"));
        String kinds = stateA.toString();
        assertTrue(kinds, kinds.contains("LineTool") && kinds.contains("FreehandTool") && kinds.contains("RectangleShape"));
    }

    /**
     * A shares a picture of 160 by 120 pixels of noise in a VNC image (an update of 77 kB, more
     * than a packet holds); B's image shows every pixel of it.
     */
    @Test
    public void aLargeImageUpdateArrivesWhole() throws Exception {
        startBoth();
        tell(a, "share");
        await(heardA, "SHARED");
        String shown = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            tell(b, "pixels");
            await(heardB, "END");
            shown = (String)heardB.elementAt(heardB.indexOf("END") - 1);
            heardB.removeElement("END");
            if (heardA.contains(shown))
                break;
        }
        assertTrue(shown, heardA.contains(shown) && shown.startsWith("PIXELS "));
    }

    /** Starts A, then B, each on the ports the other sends to, and waits until they hear each other. */
    private void startBoth() throws Exception {
        int[] ports = freePortPairs(4);
        a = start("a", ports[0], ports[1], ports[2], ports[3]);
        heardA = lines(a);
        // Each side stamps its items with a number seeded by the time (ms) its board starts:
        // b starts once a's board is up, as two people never start in the same millisecond.
        await(heardA, "READY");
        b = start("b", ports[1], ports[0], ports[3], ports[2]);
        heardB = lines(b);
        // Drawing starts once each side has heard of the other on both channels (RTCP), as when
        // people draw on a whiteboard some time after joining.
        await(heardA, "HEARD");
        await(heardB, "HEARD");
    }

    @After
    public void stopBoth() {
        if (a != null)
            a.destroy();
        if (b != null)
            b.destroy();
    }

    private Process start(String role, int reliable, int otherReliable, int bestEffort, int otherBestEffort)
            throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home.newFolder(role).getPath(), "-cp", System.getProperty("java.class.path"),
                Side.class.getName(), role, String.valueOf(reliable), String.valueOf(otherReliable),
                String.valueOf(bestEffort), String.valueOf(otherBestEffort))
                .redirectErrorStream(true).start();
    }

    private static void tell(Process process, String command) throws Exception {
        OutputStream in = process.getOutputStream();
        in.write((command + "\n").getBytes());
        in.flush();
    }

    private static void await(Vector heard, String line) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !heard.contains(line)
                 && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        assertTrue("no " + line + " in " + heard, heard.contains(line));
    }

    /** The items a side reported, sorted. */
    private static Vector state(Vector heard) {
        Vector state = new Vector();
        for (int i = 0; i < heard.size(); i++) {
            String line = (String)heard.elementAt(i);
            if (line.startsWith("ITEM ") || line.startsWith("TEXT "))
                state.addElement(line);
        }
        Collections.sort(state);
        return state;
    }

    /**
     * One whiteboard: arguments its role (a or b) and its reliable port, the other's, its
     * best-effort port and the other's. It says READY once joined and acts on the lines it reads.
     */
    public static class Side {
        private static WhiteboardModel model;
        private static WhiteboardView view;
        private static WhiteboardController controller;

        public static void main(String[] args) throws Exception {
            final int[] ports = new int[4];
            for (int i = 0; i < 4; i++)
                ports[i] = Integer.parseInt(args[i + 1]);
            onEventThread(new Runnable() {
                public void run() {
                    model = new WhiteboardModel();
                    view = new WhiteboardView(model, true);
                    controller = new WhiteboardController(model, view);
                    view.setPage(model.getPage(0));
                }
            });
            model.addChannel("127.0.0.1", ports[0], ports[1], 0, null, null, Constants2.RELIABLE);
            model.addChannel("127.0.0.1", ports[2], ports[3], 0, null, null, Constants2.BEST_EFFORT);
            System.out.println("READY");
            for (long end = System.currentTimeMillis() + 10000; !heard() && System.currentTimeMillis() < end;)
                Thread.sleep(50);
            System.out.println("HEARD");
            BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
            boolean a = args[0].equals("a");
            for (String command; (command = commands.readLine()) != null;) {
                if (command.equals("draw")) {
                    drag(LineTool.INSTANCE, 20, 20, 120, 80);
                    drag(FreehandTool.INSTANCE, 30, 100, 90, 140);
                    onEventThread(new Runnable() {
                        public void run() {
                            controller.setTool(TextElement.INSTANCE);
                            mouse(MouseEvent.MOUSE_PRESSED, 40, 200);
                            mouse(MouseEvent.MOUSE_RELEASED, 40, 200);
                            type("Hello");
                        }
                    });
                    System.out.println("DRAWN");
                } else if (command.equals("edit") && a) {
                    onEventThread(new Runnable() {
                        public void run() {
                            key(KeyEvent.VK_END);
                            type(" world");
                        }
                    });
                    System.out.println("EDITED");
                } else if (command.equals("edit")) {
                    drag(RectangleShape.INSTANCE, 200, 50, 260, 90);
                    onEventThread(new Runnable() {
                        public void run() {
                            TextElement text = text();
                            controller.setTool(TextElement.INSTANCE);
                            mouse(MouseEvent.MOUSE_PRESSED, text.bounds.x + 5, text.bounds.y + 5);
                            mouse(MouseEvent.MOUSE_RELEASED, text.bounds.x + 5, text.bounds.y + 5);
                            key(KeyEvent.VK_HOME);
                            type("Oh ");
                        }
                    });
                    System.out.println("EDITED");
                } else if (command.equals("share")) {
                    share();
                    System.out.println("SHARED");
                } else if (command.equals("pixels")) {
                    onEventThread(new Runnable() {
                        public void run() {
                            System.out.println("PIXELS " + pixels());
                        }
                    });
                    System.out.println("END");
                } else if (command.equals("state")) {
                    onEventThread(new Runnable() {
                        public void run() {
                            report();
                        }
                    });
                    System.out.println("END");
                }
            }
            System.exit(0);
        }

        static {
            // B says SEEN once A's text has reached it.
            Thread watch = new Thread() {
                public void run() {
                    try {
                        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
                            final boolean[] seen = new boolean[1];
                            if (model != null) {
                                onEventThread(new Runnable() {
                                    public void run() {
                                        TextElement text = text();
                                        seen[0] = text != null && "Hello".equals(text.getText());
                                    }
                                });
                            }
                            if (seen[0]) {
                                System.out.println("SEEN");
                                return;
                            }
                            Thread.sleep(50);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            watch.setDaemon(true);
            watch.start();
        }

        /** Whether every session of this program knows a source other than its own. */
        static boolean heard() {
            Vector sessions = NetControl.getSessions();
            for (int i = 0; i < sessions.size(); i++) {
                boolean other = false;
                for (Enumeration e = ((RtpSession)sessions.elementAt(i)).getLogs(); e.hasMoreElements();)
                    other |= !((Log)e.nextElement()).local;
                if (!other)
                    return false;
            }
            return !sessions.isEmpty();
        }

        static void onEventThread(Runnable work) {
            try {
                SwingUtilities.invokeAndWait(work);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }

        static Layer layer() {
            return (Layer)model.getPage(0).items.elementAt(0);
        }

        static TextElement text() {
            for (int i = 0; i < layer().items.size(); i++)
                if (layer().items.elementAt(i) instanceof TextElement)
                    return (TextElement)layer().items.elementAt(i);
            return null;
        }

        static void mouse(int id, int x, int y) {
            int down = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
            MouseEvent e = new MouseEvent(view, id, 0L, down, x, y, 1, false, MouseEvent.BUTTON1);
            if (id == MouseEvent.MOUSE_PRESSED)
                controller.mousePressed(e);
            else if (id == MouseEvent.MOUSE_DRAGGED)
                controller.mouseDragged(e);
            else
                controller.mouseReleased(e);
        }

        static void drag(final BoardItem tool, final int x1, final int y1, final int x2, final int y2) {
            onEventThread(new Runnable() {
                public void run() {
                    controller.setTool(tool);
                    mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
                    for (int i = 1; i <= 6; i++)
                        mouse(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 6, y1 + (y2 - y1) * i / 6);
                    mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
                }
            });
        }

        static void key(int code) {
            controller.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED));
        }

        static void type(String s) {
            for (int i = 0; i < s.length(); i++) {
                controller.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_A, KeyEvent.CHAR_UNDEFINED));
                controller.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, s.charAt(i)));
            }
        }

        /** A VNC image of a 32-bit desktop, and an update of it with a raw rectangle of noise. */
        static void share() throws Exception {
            final PixelFormat format = new PixelFormat();
            format.width = 320;
            format.height = 240;
            format.bitsPerPixel = 32;
            format.depth = 24;
            format.trueColour = true;
            format.bigEndian = true;
            format.redMax = format.greenMax = format.blueMax = 255;
            format.greenShift = 8;
            format.blueShift = 16;
            RawRectangle noise = new RawRectangle(0, 0, 160, 120);
            noise.pixelData = new byte[160 * 120 * 4];
            new java.util.Random(7).nextBytes(noise.pixelData);
            RectanglesMessage update = new RectanglesMessage();
            update.rectangles = new RectangleHeader[] {noise};
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new MessageCodec(format).write(update, new DataOutputStream(bytes));
            final byte[] data = bytes.toByteArray();
            onEventThread(new Runnable() {
                public void run() {
                    VncImage image = (VncImage)VncImage.instance.clone();
                    image.setup(model.newKey(), layer());
                    image.setPixelFormat(format);
                    ByteArrayOutputStream create = new ByteArrayOutputStream();
                    try {
                        image.writeCreateData(new DataOutputStream(create));
                    } catch (Exception e) {
                        throw new RuntimeException(e.toString());
                    }
                    layer().addItem(image);
                    model.perform(new Operation(WhiteboardConstants.CREATE, image.session, layer().session,
                            create.toByteArray(), false));
                    byte[] viewport = new byte[8];
                    DataUtil.writeShort((short)format.width, viewport, 4);
                    DataUtil.writeShort((short)format.height, viewport, 6);
                    model.perform(new Operation(Operation.OP_RESHAPE, image.session, layer().session, viewport, false));
                    model.perform(new Operation(Operation.OP_IMAGE_UPDATE, image.session, layer().session, data, false));
                    System.out.println("PIXELS " + pixels());
                }
            });
        }

        /** The pixels of the first VNC image's noise area, summed up. */
        static String pixels() {
            for (int i = 0; i < layer().items.size(); i++) {
                if (layer().items.elementAt(i) instanceof VncImage) {
                    VncImage image = (VncImage)layer().items.elementAt(i);
                    long sum = 0;
                    for (int y = 0; image.image != null && y < 120; y++)
                        for (int x = 0; x < 160; x++)
                            sum = sum * 31 + image.image.getRGB(x, y);
                    return Long.toHexString(sum);
                }
            }
            return "none";
        }

        /** Each item of the first page: its kind and its data, and what a text says. */
        static void report() {
            for (int i = 0; i < layer().items.size(); i++) {
                BoardItem item = (BoardItem)layer().items.elementAt(i);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    item.writeCreateData(new DataOutputStream(data));
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
                StringBuffer hex = new StringBuffer();
                byte[] bytes = data.toByteArray();
                for (int j = 0; j < bytes.length; j++)
                    hex.append(Integer.toHexString((bytes[j] & 0xff) | 0x100).substring(1));
                System.out.println("ITEM " + item.getClass().getName() + " " + item.session + " " + hex);
                if (item instanceof TextElement)
                    System.out.println("TEXT " + ((TextElement)item).getText());
            }
        }
    }
}
