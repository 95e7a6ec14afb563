package unnamed;

import java.util.Vector;

/**
 * Hands what arrives on a MessageQueue to an EventHandler, one item at a time on a thread of its
 * own, together with the data it was made with: the packets a session receives to the tool that
 * records or plays them, the messages a control bus sends to that bus. close (or stop) ends it.
 * <p>
 * For a ControlBus the link goes further. Each message the bus sends reaches every other control
 * bus of this program, and each bus takes what is addressed to it (ControlBus.matchLevel). A message
 * addressed beyond this host (a Global one) also goes out to the other participants, as the
 * payload of an RTP packet on the group session of each bus that has one (each group once); what
 * such a group brings in, apart from the buses' own packets coming back, reaches every bus here.
 */
public class Connection implements Runnable, EventHandler {
    /** Handing on only data packets (ControlPacket), not control packets. */
    public static final int DATA_ONLY = 1;

    /** The connections of the control buses of this program. */
    private static Vector buses = new Vector();
    private static final Object GROUP_TOKEN = new Object();

    public EventHandler handler;
    public Object data;
    public MessageQueue source;
    public int type = 0;
    private Thread thread;
    /** For a bus with a group: the connection reading what the group receives. */
    private Connection groupLink = null;

    public Connection(EventHandler handler, Object data, MessageQueue source) {
        this.handler = handler;
        this.data = data;
        this.source = source;
        if (handler instanceof ControlBus) {
            RtpSession group = ((ControlBus)handler).group;
            if (group != null)
                groupLink = new Connection(this, GROUP_TOKEN, group.socket);
            buses.addElement(this);
        }
        thread = ThreadUtil.createThread(this, "mStar - Connection");
        thread.setDaemon(true);
        thread.start();
    }

    /** 0 hands on everything, DATA_ONLY only data packets. */
    public void setType(int type) {
        this.type = type;
    }

    public void close() {
        buses.removeElement(this);
        Thread t = thread;
        thread = null;
        if (t != null)
            t.interrupt();
        if (groupLink != null)
            groupLink.close();
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            // take gives null when close interrupts the wait
            Object item = source.take();
            if (item == null || thread != Thread.currentThread())
                continue;
            if (type == DATA_ONLY && !(item instanceof ControlPacket))
                continue;
            try {
                if (handler instanceof ControlBus)
                    route((ControlBus)handler, item);
                else
                    handler.handleEvent(item, data);
            } catch (Throwable t) {
                System.err.println("Connection: " + handler + " failed on " + item);
                t.printStackTrace();
            }
        }
    }

    /**
     * A packet the bus's group received: a message from another participant.
     */
    public Object handleEvent(Object item, Object token) {
        if (token != GROUP_TOKEN || !(item instanceof ControlPacket))
            return null;
        ControlPacket packet = (ControlPacket)item;
        Object[] all = buses.toArray();
        for (int i = 0; i < all.length; i++) {
            RtpSession group = ((ControlBus)((Connection)all[i]).handler).group;
            if (group != null && group.ssrc == packet.ssrc)
                return null;
        }
        try {
            deliver(new Message2(packet.payload.getData(), packet.payload.getOffset(),
                                 packet.payload.getLength(), System.currentTimeMillis()), null);
        } catch (ParseException2 e) {
            // not a control bus message
        }
        return null;
    }

    private void route(ControlBus bus, Object item) {
        Message2 message;
        if (item instanceof Message2) {
            message = (Message2)item;
        } else {
            try {
                message = new Message2((String)item);
            } catch (ParseException2 e) {
                System.err.println("CB: unparsable message " + item);
                return;
            }
        }
        deliver(message, bus);
        if (message.toAddress.equalsIgnoreCase(bus.hostAddress) || message.toAddress.equalsIgnoreCase(bus.hostName))
            return;
        byte[] bytes = message.toBytes();
        Vector groups = new Vector();
        Object[] all = buses.toArray();
        for (int i = 0; i < all.length; i++) {
            RtpSession group = ((ControlBus)((Connection)all[i]).handler).group;
            if (group != null && !group.disconnected && !groups.contains(group.group)) {
                groups.addElement(group.group);
                group.getMessageQueue().put(bytes);
            }
        }
    }

    /** Hands a message to every control bus of this program but the one that sent it. */
    private static void deliver(Message2 message, ControlBus sender) {
        Object[] all = buses.toArray();
        for (int i = 0; i < all.length; i++)
            if (((Connection)all[i]).handler != sender)
                ((Connection)all[i]).handler.handleEvent(message, null);
    }
}
