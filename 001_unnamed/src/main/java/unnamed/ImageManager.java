package unnamed;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import prineto.app.vnc.VNCServer;

/**
 * The desktop this program shares in the whiteboard, one at a time: the local VNC server on a
 * loopback port, the VNC image item (type 18) that shows it on a page for everyone, and the
 * VncClient that relays the server's updates into the image and the viewers' keys and pointer
 * (operations 77 and 84 on the image) back to the server. The viewer gives the part of the
 * desktop that is shared: all of it. Sharing ends with release, or with the program.
 */
public class ImageManager {

    private static ImageManager instance;

    private Viewer viewer;
    private VNCServer server;
    private VncImage image;
    private VncClient client;
    private MessageQueue2 queue;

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
        if (op.opCode == 77)
            client.receive(op.data);
        else if (op.opCode == 84)
            client.receiveMessages(op.data);
        else
            return false;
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
