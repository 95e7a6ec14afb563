/*
 * Bridges a local VNC server and a remote peer. init reads the server's pixel format, narrows it
 * to any view rectangle, sends that format back to the server and starts the update loop.
 * sendMessage serializes RFB messages from the server through the codec, wraps them in Operations,
 * hands each to sender and enqueues it. After each framebuffer update, sendMessage throttles and
 * calls requestUpdate, which reports viewport changes to the peer and asks the server for the next
 * update. Bytes from the peer go through receive or receiveMessages to the server. init must run
 * first, because it creates codec and serverInit.
 */
package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Deflater;

import prineto.app.vnc.VNCServer;

public class VncClient implements ClientListener {

    private static final int UPDATE_INTERVAL_MS = 100;

    public VncImage         connection;    // Display connection
    public Key          localAddr;     // Local address
    public Key          remoteAddr;    // Remote address
    public PixelFormat          serverInit;    // Server config
    public VNCServer            server;        // VNC Server
    public MessageSender        sender;        // Server connection
    public MessageQueue2          queue;         // Server connection
    public MessageCodec         codec;         // Message handler
    public MediaBandwidthManager      throttle;      // Bandwidth control
    public long                 lastUpdate;    // Timer
    public int                  lastX;
    public int                  lastY;
    public int                  lastWidth;
    public int                  lastHeight;

    public Deflater deflater;
    public byte[] deflateBuffer;
    /**
     * Read once at class load, and true when the system property is set to any value. It decides
     * whether the deflater and buffer exist at all.
     */
    private static final boolean compressEnabled = System.getProperty("mstar.compress_vnc") != null;

    /** Constructor.
      */
    public VncClient(VncImage c, VNCServer s, MessageSender sn, MessageQueue2 q) {
        connection = c;
        localAddr = connection.session;
        remoteAddr = connection.agent.session;
        server = s;
        sender = sn;
        queue = q;
        throttle = BandwidthManager.getInstance().getMediaManager(Constants2.DEFAULT_NAME);
        if (compressEnabled) {
            deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflateBuffer = new byte[65536];
        }
    }

    /** Connection initialiser.
      * Connect to the server and setup for initial update.
      */
    public void init() {
        // When a view rectangle exists, width and height are overwritten on this returned object.
        // Requests built later from serverInit then cover only the view's size, and the view
        // origin becomes the connection's offset.
        serverInit = server.getServerInit();

        Rectangle view = server.getViewRectangle();
        if (view != null) {
            serverInit.width = view.width;
            serverInit.height = view.height;
            connection.setOffset(view.x, view.y);
        }

        /* Client setup */
        connection.setPixelFormat(serverInit);
        // Every later codec read and write uses this format, so sendMessage and receive depend on
        // init having run.
        codec = new MessageCodec(serverInit);

        /* VNC setup */
        SetPixelFormat setPixelFormat = new SetPixelFormat();
        setPixelFormat.bigEndian = serverInit.bigEndian;
        setPixelFormat.trueColour = serverInit.trueColour;
        setPixelFormat.bitsPerPixel = serverInit.bitsPerPixel;
        setPixelFormat.depth = serverInit.depth;
        setPixelFormat.redMax = serverInit.redMax;
        setPixelFormat.greenMax = serverInit.greenMax;
        setPixelFormat.blueMax = serverInit.blueMax;
        setPixelFormat.redShift = serverInit.redShift;
        setPixelFormat.greenShift = serverInit.greenShift;
        setPixelFormat.blueShift = serverInit.blueShift;
        server.send(setPixelFormat);

        // The last* caches start at zero, so a first non-null viewport with nonzero size always
        // triggers sendViewport.
        requestUpdate();

    }

    /** Send a *client-side* message to the remote end.
      * Converts from RFB format and queues it. Sleeps to stay within
      * predefined bandwidth limits.
      */
    public void sendMessage(RFBMessage m) {
        // Type 0 is a framebuffer update, 1 is a colour map, and 2 and 3 share one path. If
        // serialization fails, the error is logged and nothing is sent.
        switch (m.messageType) {
            case 0: // update
                // Convert to bytes
                RectanglesMessage update = (RectanglesMessage)m;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    codec.write((RFBMessage) update, new DataOutputStream(os));
                    os.flush();
                } catch(IOException io) {
                    System.err.println("VNCWBClient: Error writing update message. <"+io+">"); return;
                }                
                byte[] mb = os.toByteArray();

                // Queue for sending
                Operation msg = new Operation(Operation.OP_IMAGE_UPDATE, localAddr, remoteAddr, mb, false);
                // sender gets msg before the compression block can replace its data and opcode.
                // Only the enqueue below happens after that step.
                sender.send(msg);
                if (compressEnabled) {
                    boolean done = false;
                    while (!done) {
                        // Each pass restarts from scratch. If output was cut short, the buffer
                        // grows by mb.length and the pass repeats. For example, a 100000-byte
                        // update that does not fit 65536 bytes retries with 165536.
                        deflater.reset();
                        deflater.setInput(mb);
                        deflater.finish();
                        int deflated = deflater.deflate(deflateBuffer);
                        if (!deflater.finished()) {
                            // Deflate buffer too small if deflate() outputs data
                            // but deflater.finished() returns false.
                            deflateBuffer = new byte[deflateBuffer.length + mb.length];
                            continue;
                        }
                        // Compression is kept only when strictly smaller. Equal or larger output
                        // leaves the original OP_IMAGE_UPDATE unchanged.
                        if (deflated < mb.length) {
                            // Use compressed update if it is smaller than original data.
                            byte[] db = new byte[deflated];
                            System.arraycopy(deflateBuffer, 0, db, 0, db.length);
                            msg.data = db;
                            msg.opCode = Operation.OP_COMPRESSED_IMAGE_UPDATE;
                        }
                        done = true;
                    }
                }
                queue.enqueue(msg,1);

                // Throttle connection
                try {
                    // The delay is based on the uncompressed length even when compressed data is
                    // queued. Any exception, including an interrupt, is only logged, and the next
                    // update is still requested.
                    long bandwidth = throttle.getSendDuration(mb.length);
                    if (bandwidth > 0) {
                        Thread.sleep(bandwidth);
                    }
                } catch(Exception e) {
System.out.println("VNCWBClient error: "+e);
                }

                // Request next update from server
                requestUpdate();

                break;

            // Palette messages are neither throttled nor followed by a new update request.
            case 1: // colour map
                // Convert to bytes
                os = new ByteArrayOutputStream();
                try {
                    codec.write(m, new DataOutputStream(os));
                    os.flush();
                } catch(IOException io) {
                    System.err.println("VNCWBClient: Error writing colour map message. <"+io+">"); return;
                }                
                mb = os.toByteArray();

                // Queue for sending
                msg = new Operation(Operation.OP_PALETTE, localAddr, remoteAddr, mb, false);
                sender.send(msg);
                queue.enqueue(msg,1);

                break;

            case 2:
            case 3:
                // Convert to bytes
                os = new ByteArrayOutputStream();
                try {
                    codec.write(m, new DataOutputStream(os));
                    os.flush();
                } catch(IOException io) {
                    System.err.println("VNCWBClient: Error writing message. <"+io+">"); return;
                }                
                mb = os.toByteArray();

                // Queue for sending
                msg = new Operation(Operation.OP_VNC_SERVER_MESSAGE, localAddr, remoteAddr, mb, true);
                // Types 2 and 3 go out as OP_VNC_SERVER_MESSAGE with the final constructor flag
                // true, unlike updates and palettes.
                sender.send(msg);
                queue.enqueue(msg,1);
                break;

            default:
                // Unknown types are logged and dropped.
                System.err.println("VNCWBClient: Unknown RFB message type "+m.messageType);
        }
    }

    /**
     * Compares against values cached only by sendOffset.
     */
    private boolean positionChanged(int x, int y) {
        return (x != lastX || y != lastY);
    }

    /**
     * Compares against values cached only by sendViewport.
     */
    private boolean sizeChanged(int width, int height) {
        return (width != lastWidth || height != lastHeight);
    }

    /** Request the next update from the VNC server, at most at rate UPDATE_INTERVAL_MS.
      * Check to see if area of interest has changed and send new viewport if needed.
      */
    public void requestUpdate() {
        // Request update from local VNC 
        boolean fullRequest = true;
        // Size is checked before position, so a reshape goes out before an offset when both
        // changed.
        Rectangle viewPort = ImageManager.getInstance().getViewer().getViewport();
        if (viewPort != null) {
            if (sizeChanged(viewPort.width, viewPort.height)) {
                sendViewport(viewPort.width, viewPort.height);
                fullRequest = false;
            }
            if (positionChanged(viewPort.x, viewPort.y)) {
                sendOffset(viewPort.x, viewPort.y);
                fullRequest = false;
            }

        }

        // Without a viewer viewport, the request covers the whole area from the origin, using
        // serverInit dimensions, and the caches stay unchanged.
        if (viewPort == null) {
            viewPort = new Rectangle(0, 0, serverInit.width, serverInit.height);
        }
        UpdateRequest request = new UpdateRequest();
        // If size or position changed, fullRequest is false and the request is non-incremental.
        // Otherwise it is incremental.
        request.incremental = fullRequest;
        request.x = viewPort.x;
        request.y = viewPort.y;
        request.width = viewPort.width;
        request.height = viewPort.height;
        server.send(request);

        // Sleep to limit request rate
        long delay = UPDATE_INTERVAL_MS - (System.currentTimeMillis() - lastUpdate);
        // Keeps successive calls at least UPDATE_INTERVAL_MS apart. If the last call ended at
        // t=1000 and this one runs at t=1030, it sleeps 70 ms. On the first call lastUpdate is 0,
        // so no sleep happens. An interrupt ends the sleep early without error.
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {}
        }
        // Stamped after the sleep, so the interval runs from the end of one call to the end of the
        // next.
        lastUpdate = System.currentTimeMillis();
    }

    /** Process incoming server-side client message.
      */
    public void receive(byte[] message) {
        // Handoff to the server
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(message);
            // Decodes one RFB message from the peer's bytes and passes it straight to the server.
            // On an IOException the stack trace is printed and the message is dropped.
            RFBMessage response = codec.read(new DataInputStream(is));
            server.send(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void receiveMessages(byte[] bytes) {
        // A null result means no messages, and nothing is sent to the server.
        RFBMessage msgs[] = VncImage.createKeyMessages(bytes);

        if(msgs != null){
            for(int i = 0; i < msgs.length; i++) {
                server.send(msgs[i]);
            }
        }
    }

    public void sendUserOn(Integer id) {

        // The mapped id, not the caller's, is written as a 4-byte big-endian int.
        int rid = IdMapper.getInstance().map(id.intValue());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        try {
            dos.writeInt(rid);
            dos.close();
        } catch (Exception e) {
            System.out.println("VNCWBClient, error creating operation: " + e);
        }
        byte[] md = os.toByteArray();
        
        // Queue for sending
        Operation msg = new Operation(Operation.OP_USER_ON, localAddr, remoteAddr, md, true);
        sender.send(msg);
        queue.enqueue(msg,1);
    }

    public void sendUserOff(Integer id) {
    
        int rid = IdMapper.getInstance().map(id.intValue());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        try {
            dos.writeInt(rid);
            dos.close();
        } catch (Exception e) {
            System.out.println("VNCWBClient, error creating operation: " + e);
        }
        byte[] md = os.toByteArray();
        
        // Queue for sending
        Operation msg = new Operation(Operation.OP_USER_OFF, localAddr, remoteAddr, md, true);
        sender.send(msg);
        queue.enqueue(msg,1);

        // After the user-off operation is queued, every message KeyEventTranslator.addMessages
        // adds is sent to the local server, not to the peer.
        Vector messages = new Vector();
        
        KeyEventTranslator.addMessages(messages);
            
        for (int i=0; i < messages.size(); i++) {
            server.send((RFBMessage)messages.elementAt(i));
        }
 
    }

    public void sendOffset(int x, int y) {
        // Cache
        lastX = x;
        // The values are cached before serializing, so positionChanged sees them even if writing
        // fails.
        lastY = y;
        // Convert to bytes
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        try {
            // writeShort keeps only the low 16 bits, so x=70000 goes out as 4464.
            dos.writeShort(x);
            dos.writeShort(y);
            dos.close();
        } catch (Exception e) {
            System.out.println("VNCWBClient, error creating operation: " + e);
        }
        byte[] md = os.toByteArray();
        
        // Queue for sending
        Operation msg2 = new Operation(Operation.OP_OFFSET, localAddr, remoteAddr, md, false);
        sender.send(msg2);
        queue.enqueue(msg2,1);
    }

    /**
     * The payload is four shorts: window position, then position plus size. For p=(10,20) and
     * 800x600 it is 10, 20, 810, 620. Only width and height are cached.
     */
    public void sendViewport(int width, int height) {  
        // Current window position
        Point p = connection.getPosition();
        // Cache
        lastWidth = width;
        lastHeight = height;
        // Convert to bytes
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        try {
            dos.writeShort(p.x);
            dos.writeShort(p.y);
            dos.writeShort(p.x+width);
            dos.writeShort(p.y+height);
            dos.close();
        } catch (Exception e) {
            System.out.println("VNCWBClient, error creating operation: " + e);
        }
        byte[] md = os.toByteArray();
        
        // Queue for sending
        Operation msg2 = new Operation(Operation.OP_RESHAPE, localAddr, remoteAddr, md, false);
        sender.send(msg2);
        queue.enqueue(msg2,1);
    }

}
