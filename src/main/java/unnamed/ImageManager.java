package unnamed;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

import prineto.app.vnc.VNCServer;

/**
 * The desktop this program shares in the whiteboard, one at a time: the local VNC server on a
 * loopback port, the VNC image item (type 18) that shows it on a page for everyone, and the
 * VncClient that relays the server's updates into the image and the viewers' keys and pointer
 * (operations 77 and 84 on the image) back to the server. The viewer gives the part of the
 * desktop that is shared: all of it. The menu on the shared image gives participants control
 * (operation 79) and takes it back (80). Sharing ends with release, or with the program.
 */
public class ImageManager {

    private static final String GIVE_CONTROL = Messages.getBundle().getString("wbGiveControl");
    private static final String NO_PARTICIPANTS = Messages.getBundle().getString("wbNoParticipants");

    private static ImageManager instance;

    private Viewer viewer;
    private VNCServer server;
    private VncImage image;
    private VncClient client;
    private MessageQueue2 queue;
    private WhiteboardModel model;
    /** The participants (ssrc) given control. */
    private final Vector controllers = new Vector();

    public static synchronized ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    instance.release();
                }
            });
        }
        return instance;
    }

    public Viewer getViewer() {
        return viewer;
    }

    /**
     * Shares the desktop: starts the local VNC server, puts a VNC image for it on the layer with
     * its top left corner at (x, y), for everyone, and starts relaying. Call on the event thread.
     * Returns the relay, or the one running when the desktop is already shared.
     */
    public synchronized VncClient share(WhiteboardModel model, Layer layer, int x, int y) throws IOException {
        if (client != null)
            return client;
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        VNCServer started = VNCServer.startLocal(port, null);
        PixelFormat format;
        try {
            format = started.connect(null);
        } catch (IOException e) {
            started.close();
            throw e;
        }
        server = started;
        this.model = model;
        viewer = new Viewer(new Rectangle(0, 0, format.width, format.height));

        image = (VncImage)VncImage.instance.clone();
        image.setup(model.newKey(), layer);
        image.setBounds(x, y, 0, 0);
        image.setPixelFormat(format);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        image.writeCreateData(new DataOutputStream(data));
        layer.addItem(image);
        model.perform(new Operation(WhiteboardConstants.CREATE, image.session, layer.session,
                data.toByteArray(), false));

        queue = new MessageQueue2(model);
        client = new VncClient(image, server, new MessageSender(model), queue);
        client.init();
        server.start(client);
        return client;
    }

    /**
     * Passes a viewer's key or pointer message (77) or copy, cut or paste (84) on the shared
     * image to the local VNC server. Returns false for any other image or operation.
     */
    public synchronized boolean receive(VncImage target, Operation op) {
        if (client == null || target != image)
            return false;
        if (op.opCode == Operation.OP_VNC_CLIENT_MESSAGE)
            client.receive(op.data);
        else if (op.opCode == Operation.OP_CLIPBOARD)
            client.receiveMessages(op.data);
        else
            return false;
        return true;
    }

    /**
     * Shows, on the shared image, a menu naming the participants who have worked on the whiteboard
     * (WhiteboardModel.getParticipants): checking one gives that participant control, unchecking
     * takes it back. Returns false for any other image.
     */
    public synchronized boolean showControlMenu(VncImage target, Component on, int x, int y) {
        if (client == null || target != image)
            return false;
        final VncClient relay = client;
        JPopupMenu menu = new JPopupMenu();
        Vector participants = model.getParticipants();
        for (int i = 0; i < participants.size(); i++) {
            Log participant = (Log)participants.elementAt(i);
            final Integer ssrc = new Integer(participant.ssrc);
            String name = participant.displayName != null ? participant.displayName : participant.cname;
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(Messages.format(GIVE_CONTROL, name),
                    controllers.contains(ssrc));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (item.isSelected()) {
                        controllers.addElement(ssrc);
                        relay.sendUserOn(ssrc);
                    } else {
                        controllers.removeElement(ssrc);
                        relay.sendUserOff(ssrc);
                    }
                }
            });
            menu.add(item);
        }
        if (participants.isEmpty())
            menu.add(NO_PARTICIPANTS).setEnabled(false);
        menu.show(on, x, y);
        return true;
    }

    /** Ends the sharing: the relay stops and the local VNC server with it. */
    public synchronized void release() {
        if (server != null)
            server.close();
        if (queue != null)
            queue.close();
        server = null;
        queue = null;
        client = null;
        image = null;
        controllers.removeAllElements();
    }

    /** The part of the desktop that is shared, in the desktop's coordinates. */
    public static class Viewer {

        private final Rectangle viewport;

        public Viewer(Rectangle viewport) {
            this.viewport = viewport;
        }

        public Rectangle getViewport() {
            return new Rectangle(viewport);
        }
    }
}
