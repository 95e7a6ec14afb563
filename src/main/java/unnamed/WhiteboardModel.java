package unnamed;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The whiteboard's content and its link to the other participants. The content is a container of
 * pages, each holding layers of items, and it changes only through operations: one made here is
 * sent and applied here; one that arrives is applied as it is. Operations go on the reliable
 * channel (wbreliable, repaired by selective repeat), except those the tools mark enabled -- the
 * steps in between of a drag, the moves of a pointer -- which go on the best-effort channel
 * (wbbesteffort) when there is one. Every whiteboard starts with the same first page, made by no
 * one, so that what is drawn on it reaches everyone present.
 * <p>
 * Operations are applied on the event thread. Listeners then hear "PageAdded", "PageRemoved",
 * "PageTitled" (source: the page) and "Changed" (source: the model).
 * <p>
 * A whiteboard file (.mwb) is a stream of operations as OperationIO writes them: saving writes,
 * for each page, the operations that make it anew; opening applies those of a file, under new
 * keys, as if made here, so that a file opened twice gives new pages each time.
 * <p>
 * An operation larger than a packet holds goes in parts, which the receiver joins again.
 */
public class WhiteboardModel implements WhiteboardConstants {

    private static final String PAGE_TITLE = Messages.getBundle().getString("wbPageTitle");
    /** The most bytes of an operation that go in one packet, short of the socket chain's headers. */
    private static final int PART_SIZE = Session.PACKET_SIZE - 1024;
    /** The first byte of a packet carrying a part of an operation: format identifier 3 (OperationIO). */
    private static final int PART = 3 << 5;

    private final Container2 root = new Container2();
    private final Vector listeners = new Vector();
    private int lastId;
    private Channel reliable;
    private Channel bestEffort;

    public WhiteboardModel() {
        root.items = new Vector();
        Key page = new Key(0, FIRST_PAGE);
        apply(new Operation(CREATE, page, null, pageData(Messages.format(PAGE_TITLE, "1")), false));
        apply(new Operation(CREATE, new Key(0, FIRST_LAYER), page, layerData(), false));
    }

    public void addActionListener(ActionListener listener) {
        listeners.addElement(listener);
    }

    private void fire(Object source, String command) {
        ActionEvent event = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command);
        for (int i = 0; i < listeners.size(); i++)
            ((ActionListener)listeners.elementAt(i)).actionPerformed(event);
    }

    /** A key for a new item: this client's stamp and the next number. */
    public synchronized Key newKey() {
        return new Key(PaintState.localStamp, ++lastId);
    }

    public int getPageCount() {
        return root.items.size();
    }

    public Page getPage(int index) {
        return (Page)root.items.elementAt(index);
    }

    public Page findPage(Key key) {
        for (int i = 0; key != null && i < root.items.size(); i++)
            if (key.equals(getPage(i).session))
                return getPage(i);
        return null;
    }

    public BoardItem findItem(Key key) {
        return root.findItem(key);
    }

    private static byte[] createData(BoardItem item) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            item.writeCreateData(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return bytes.toByteArray();
    }

    private static byte[] pageData(String title) {
        Page page = new Page();
        page.setTitle(title);
        return createData(page);
    }

    private static byte[] layerData() {
        Layer layer = new Layer();
        layer.type = Page.LAYER_TYPE_NORMAL;
        return createData(layer);
    }

    /** Makes a page with a layer to draw on, here and for everyone, and returns it. */
    public Page createPage() {
        Key page = newKey();
        perform(new Operation(CREATE, page, null, pageData(Messages.format(PAGE_TITLE,
                String.valueOf(getPageCount() + 1))), false));
        Page made = findPage(page);
        addLayer(made);
        return made;
    }

    /** Gives a page a new layer to draw on, here and for everyone, and returns it. */
    public Layer addLayer(Page page) {
        Key layer = newKey();
        perform(new Operation(CREATE, layer, page.session, layerData(), false));
        return (Layer)findItem(layer);
    }

    /** The operation that gives a page a title. */
    public static Operation titleOperation(Page page, String title) {
        byte[] text = Utf8.encodeUtf8(title);
        byte[] data = new byte[Math.min(text.length, 255) + 1];
        data[0] = (byte)(data.length - 1);
        System.arraycopy(text, 0, data, 1, data.length - 1);
        return new Operation(TITLE, page.session, null, data, false);
    }

    /** The operation that takes an item off its container. */
    public static Operation deleteOperation(BoardItem item) {
        return new Operation(DELETE, item.session, item.agent != null ? item.agent.session : null, null, false);
    }

    /** Applies operations made here and sends them to the others. */
    public void perform(Operation[] ops) {
        for (int i = 0; ops != null && i < ops.length; i++)
            if (ops[i] != null)
                perform(ops[i]);
    }

    public void perform(Operation op) {
        // Written out before it is applied: applying may keep the operation and change it later.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OperationIO.writeOperation(new DataOutputStream(bytes), op);
        apply(op);
        send(op.enabled, bytes.toByteArray());
    }

    /** Sends an operation to the others without applying it here. */
    public void send(Operation op) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OperationIO.writeOperation(new DataOutputStream(bytes), op);
        send(op.enabled, bytes.toByteArray());
    }

    /**
     * Sends an operation's bytes; more than a packet holds go in parts, each led by the PART byte
     * (plus 1 on the last), which the receiver joins again.
     */
    private void send(boolean enabled, byte[] bytes) {
        Channel channel = (enabled && bestEffort != null) || reliable == null ? bestEffort : reliable;
        if (channel == null)
            return;
        MessageQueue queue = channel.session.getMessageQueue();
        if (bytes.length <= PART_SIZE) {
            queue.put(bytes);
            return;
        }
        synchronized (channel) {
            for (int offset = 0; offset < bytes.length; offset += PART_SIZE) {
                int length = Math.min(PART_SIZE, bytes.length - offset);
                byte[] part = new byte[length + 1];
                part[0] = (byte)(PART | (offset + length == bytes.length ? 1 : 0));
                System.arraycopy(bytes, offset, part, 1, length);
                queue.put(part);
                // A part a millisecond at most: a burst of them would overrun the receivers' buffers.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * The other participants whose stamps are known (they have sent an operation): their Logs, the
     * ssrcs of which IdMapper maps to the stamps.
     */
    public Vector getParticipants() {
        Vector participants = new Vector();
        Channel channel = reliable != null ? reliable : bestEffort;
        if (channel == null)
            return participants;
        for (Enumeration e = channel.session.getLogs(); e.hasMoreElements();) {
            Log log = (Log)e.nextElement();
            if (!log.local && IdMapper.getInstance().map(log.ssrc) != log.ssrc)
                participants.addElement(log);
        }
        return participants;
    }

    /**
     * Applies an operation to the content: DELETE here, any other through the container of pages.
     * A CREATE without a container must make a page.
     */
    public boolean apply(Operation op) {
        if (op.start == null)
            return false;
        if (op.opCode == CREATE && op.end == null && (op.data == null || op.data.length == 0 || op.data[0] != 15))
            return false;
        Page before = findPage(op.start);
        boolean applied;
        if (op.opCode == DELETE) {
            BoardItem item = root.findItem(op.start);
            applied = item != null && item.agent instanceof Container2;
            if (applied) {
                Container2 container = (Container2)item.agent;
                synchronized (container) {
                    container.items.removeElement(item);
                }
            }
        } else {
            applied = root.applyOperation(op);
        }
        if (!applied)
            return false;
        Page page = findPage(op.start);
        if (op.opCode == CREATE && before == null && page != null)
            fire(page, "PageAdded");
        else if (op.opCode == DELETE && before != null)
            fire(before, "PageRemoved");
        else if (op.opCode == TITLE && page != null)
            fire(page, "PageTitled");
        fire(this, "Changed");
        return true;
    }

    /** The operations that make a page anew: the page, its layers, their items (pointers left out). */
    public Vector pageOperations(Page page) {
        Vector ops = new Vector();
        ops.addElement(new Operation(CREATE, page.session, null, createData(page), false));
        for (int i = 0; i < page.items.size(); i++) {
            Layer layer = (Layer)page.items.elementAt(i);
            ops.addElement(new Operation(CREATE, layer.session, page.session, createData(layer), false));
            for (int j = 0; j < layer.items.size(); j++) {
                BoardItem item = (BoardItem)layer.items.elementAt(j);
                if (!(item instanceof TelePointer))
                    ops.addElement(new Operation(CREATE, item.session, layer.session, createData(item), false));
            }
        }
        return ops;
    }

    /** Writes the pages to a whiteboard file, which they then belong to. */
    public void save(File file, Vector pages) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            for (int i = 0; i < pages.size(); i++) {
                Vector ops = pageOperations((Page)pages.elementAt(i));
                for (int j = 0; j < ops.size(); j++)
                    OperationIO.writeOperation(out, (Operation)ops.elementAt(j));
            }
        } finally {
            out.close();
        }
        for (int i = 0; i < pages.size(); i++)
            ((Page)pages.elementAt(i)).setFile(file);
    }

    /**
     * Applies the operations of a whiteboard file, under new keys, here and for everyone, and
     * returns the pages it made. A page without a title takes the file's name.
     */
    public Vector open(File file) throws IOException {
        Vector pages = new Vector();
        Hashtable keys = new Hashtable();
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            while (in.available() > 0) {
                Operation op = OperationIO.readOperation(in);
                if (op == null) {
                    if (keys.isEmpty())
                        throw new IOException(Messages.format(Messages.getBundle().getString("wbNotAFile"),
                                file.getName()));
                    break;
                }
                op.start = newKey(keys, op.start);
                op.end = newKey(keys, op.end);
                if (op.opCode == CREATE && op.data != null && op.data.length > 0 && op.data[0] == 15)
                    op.end = null;
                boolean known = findPage(op.start) != null;
                perform(op);
                Page page = findPage(op.start);
                if (!known && page != null) {
                    page.setFile(file);
                    pages.addElement(page);
                }
            }
        } finally {
            in.close();
        }
        String name = file.getName();
        if (name.toLowerCase().endsWith(FILE_EXTENSION))
            name = name.substring(0, name.length() - FILE_EXTENSION.length());
        for (int i = 0; i < pages.size(); i++) {
            Page page = (Page)pages.elementAt(i);
            if (page.getTitle() == null)
                perform(titleOperation(page, name));
        }
        return pages;
    }

    private Key newKey(Hashtable keys, Key key) {
        if (key == null)
            return null;
        Key mapped = (Key)keys.get(key);
        if (mapped == null) {
            mapped = newKey();
            keys.put(key, mapped);
        }
        return mapped;
    }

    /**
     * Joins a channel: the reliable one for a medium of stream type 1 (selective repeat), else
     * the best-effort one. Receiving starts at once.
     *
     * @param port     the local port
     * @param sendPort the port sent to; 0 for the local port
     */
    public void addChannel(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                           String mediaName) throws IOException {
        if (sendPort <= 0)
            sendPort = port;
        int streamType = Constants2.getStreamType(mediaName);
        Channel channel = new Channel();
        channel.session = NetControl.getInstance().createSession(channel.incoming, new MessageQueue(), host,
                port, sendPort, ttl, url, streamType, 0, mediaName, false, false, true, null, cipher, null);
        Log me = channel.session.logger;
        IdMapper.getInstance().register(PaintState.localStamp, me.displayName, me.nickname, me.cname);
        Channel old;
        synchronized (this) {
            old = streamType == 1 ? reliable : bestEffort;
            if (streamType == 1)
                reliable = channel;
            else
                bestEffort = channel;
        }
        close(old);
        channel.start();
    }

    /** Starts receiving again on the channels joined. */
    public synchronized void start() {
        if (reliable != null)
            reliable.start();
        if (bestEffort != null)
            bestEffort.start();
    }

    /** Asks the receiving threads to end. */
    public synchronized void signalStop() {
        if (reliable != null)
            reliable.signalStop();
        if (bestEffort != null)
            bestEffort.signalStop();
    }

    public void awaitStop() {
        Channel[] channels;
        synchronized (this) {
            channels = new Channel[] {reliable, bestEffort};
        }
        for (int i = 0; i < channels.length; i++)
            if (channels[i] != null)
                channels[i].awaitStop();
    }

    /** Leaves both channels; the pages stay. */
    public void leave() {
        Channel[] channels;
        synchronized (this) {
            channels = new Channel[] {reliable, bestEffort};
            reliable = null;
            bestEffort = null;
        }
        for (int i = 0; i < channels.length; i++)
            close(channels[i]);
    }

    private static void close(Channel channel) {
        if (channel != null) {
            channel.signalStop();
            channel.awaitStop();
            channel.session.leave(null);
        }
    }

    /** An operation from another participant: who sent it is learnt, and it is applied in turn. */
    private void receive(Channel channel, ControlPacket packet) {
        RtpSession session = channel.session;
        byte[] data = packet.payload.getData();
        int offset = packet.payload.getOffset();
        int length = packet.payload.getLength();
        if (length > 0 && (data[offset] & 7 << 5) == PART) {
            Integer key = new Integer(packet.ssrc);
            ByteArrayOutputStream whole = (ByteArrayOutputStream)channel.parts.get(key);
            if (whole == null)
                channel.parts.put(key, whole = new ByteArrayOutputStream());
            whole.write(data, offset + 1, length - 1);
            if ((data[offset] & 1) == 0)
                return;
            channel.parts.remove(key);
            data = whole.toByteArray();
            offset = 0;
            length = data.length;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
        final Operation op = OperationIO.readOperation(in);
        if (op == null)
            return;
        IdMapper ids = IdMapper.getInstance();
        ids.setMapping(packet.ssrc, op.stamp);
        Log source = session.getSource(new Integer(packet.ssrc));
        if (source != null && (source.displayName != null || source.cname != null))
            ids.register(op.stamp, source.displayName, source.nickname, source.cname);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                apply(op);
            }
        });
    }

    /** A joined medium and the thread taking what arrives on it; its own packets are passed over. */
    private class Channel implements Runnable {
        RtpSession session;
        final MessageQueue incoming = new MessageQueue();
        /** Per source (ssrc): the parts of an operation received so far. */
        final Hashtable parts = new Hashtable();
        Thread thread;
        volatile boolean stopping;

        synchronized void start() {
            if (thread != null && thread.isAlive())
                return;
            stopping = false;
            thread = ThreadUtil.createThread(this, "Whiteboard " + session.cname);
            thread.setDaemon(true);
            thread.start();
        }

        public void run() {
            while (!stopping) {
                Object packet = incoming.take();
                if (packet instanceof ControlPacket && ((ControlPacket)packet).ssrc != session.ssrc)
                    receive(this, (ControlPacket)packet);
            }
        }

        synchronized void signalStop() {
            stopping = true;
            if (thread != null)
                thread.interrupt();
        }

        void awaitStop() {
            Thread running = thread;
            if (running != null && running != Thread.currentThread()) {
                try {
                    running.join(2000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
