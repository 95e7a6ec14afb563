package prineto.app.vnc;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import prineto.nativeinterface.VNCServerNative;
import unnamed.ClientListener;
import unnamed.MessageCodec;
import unnamed.PasswordSource;
import unnamed.PixelFormat;
import unnamed.RFBMessage;
import unnamed.RfbHandshake;
import unnamed.SetEncodings;
import unnamed.SetPixelFormat;

/** The link to a VNC server whose screen is shared, usually the local
  * desktop server started through VNCServerNative. Connects as an RFB
  * client, sends it client messages, and hands every message it sends to
  * a ClientListener from a reader thread.
  */
public class VNCServer implements Runnable {

    /** Encodings asked for, preferred first: hextile, CoRRE, RRE, copy, raw. */
    public static final int[] ENCODINGS = { 5, 4, 2, 1, 0 };

    private String host;
    private int port;
    private byte[] password;

    private Socket socket;
    private DataInputStream input;
    private OutputStream output;
    private PixelFormat serverInit;
    private MessageCodec codec;
    private Rectangle view;
    private ClientListener listener;
    private volatile boolean closed;

    /** The local desktop server this link started, if any. */
    private VNCServerNative desktop;

    public VNCServer(String host, int port, byte[] password) {
        this.host = host;
        this.port = port;
        this.password = password;
    }

    /** Start the local desktop server on a loopback port, with the password
      * (null for none), and return a link to it; connect() opens the link.
      */
    public static VNCServer startLocal(int port, String password) throws IOException {
        VNCServerNative desktop = new VNCServerNative();
        if (!VNCServerNative.loaded || !desktop.initServer(port, 6, 75, 0, 0, password)
                || !desktop.startServer(null, 0, null)) {
            throw new IOException("Could not start the local VNC server on port " + port);
        }
        VNCServer server = new VNCServer("127.0.0.1", port,
            password == null ? null : password.getBytes());
        server.desktop = desktop;
        return server;
    }

    /** Connect and run the handshake, then ask for the pixel format and the
      * encodings the VNC image decodes: pixel values big-endian and, in 32
      * bits, red in the low byte. Returns the server's data in that format.
      */
    public PixelFormat connect(PasswordSource passwordProvider) throws IOException {
        socket = new Socket(host, port);
        input = new DataInputStream(socket.getInputStream());
        output = socket.getOutputStream();
        try {
            serverInit = new RfbHandshake(input, output).handshake(password, passwordProvider);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        codec = new MessageCodec(serverInit);

        if (serverInit.bitsPerPixel > 16) {
            serverInit.bitsPerPixel = 32;
            serverInit.depth = 24;
            serverInit.trueColour = true;
            serverInit.redMax = serverInit.greenMax = serverInit.blueMax = 255;
            serverInit.redShift = 0;
            serverInit.greenShift = 8;
            serverInit.blueShift = 16;
        }
        serverInit.bigEndian = true;
        SetPixelFormat format = new SetPixelFormat();
        format.bitsPerPixel = serverInit.bitsPerPixel;
        format.depth = serverInit.depth;
        format.bigEndian = true;
        format.trueColour = serverInit.trueColour;
        format.redMax = serverInit.redMax;
        format.greenMax = serverInit.greenMax;
        format.blueMax = serverInit.blueMax;
        format.redShift = serverInit.redShift;
        format.greenShift = serverInit.greenShift;
        format.blueShift = serverInit.blueShift;
        send(format);
        send(new SetEncodings(ENCODINGS));
        return serverInit;
    }

    /** Hand every message from the server to the listener, from a thread of its own. */
    public void start(ClientListener listener) {
        this.listener = listener;
        Thread reader = new Thread(this, "VNCServer " + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    public void run() {
        try {
            while (!closed) {
                RFBMessage m = codec.readMessage(input);
                if (listener != null) {
                    listener.sendMessage(m);
                }
            }
        } catch (IOException e) {
            if (!closed) {
                System.err.println("VNCServer: connection lost. <" + e + ">");
            }
        }
    }

    /** Send a client message to the server. A pixel format sent is the one
      * later updates are read in.
      */
    public synchronized void send(RFBMessage m) {
        if (m instanceof SetPixelFormat) {
            SetPixelFormat format = (SetPixelFormat) m;
            serverInit.bitsPerPixel = format.bitsPerPixel;
            serverInit.depth = format.depth;
            serverInit.bigEndian = format.bigEndian;
            serverInit.trueColour = format.trueColour;
            serverInit.redMax = format.redMax;
            serverInit.greenMax = format.greenMax;
            serverInit.blueMax = format.blueMax;
            serverInit.redShift = format.redShift;
            serverInit.greenShift = format.greenShift;
            serverInit.blueShift = format.blueShift;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            codec.writeMessage(m, new DataOutputStream(bytes));
            output.write(bytes.toByteArray());
            output.flush();
        } catch (IOException e) {
            System.err.println("VNCServer: Error sending message. <" + e + ">");
        }
    }

    /** The server's data, in the pixel format asked for. */
    public PixelFormat getServerInit() {
        return serverInit;
    }

    /** The part of the screen that is shared, or null for all of it. */
    public Rectangle getViewRectangle() {
        return view;
    }

    public void setViewRectangle(Rectangle view) {
        this.view = view;
    }

    /** Close the link, and stop the local desktop server if this link started it. */
    public void close() {
        closed = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
        if (desktop != null) {
            desktop.stopServer();
            desktop.closeServer();
            desktop = null;
        }
    }

}
