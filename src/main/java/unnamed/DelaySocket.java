/*
 * Delays traffic through the wrapped next socket. On the receive side, the receiver thread reads
 * each datagram from next and copies it into a right-sized packet stamped with arrival time plus
 * receiveDelay. receive() then takes the head of that queue and sleeps until its stamp. On the
 * send side, send() stamps each packet with now plus sendDelay and queues it with its optional TOS
 * byte, and the sender thread later pops, waits and forwards it. The parallel queues change only
 * under their packet Vector's monitor, the two lock objects park a thread whose delay is 0, and
 * close() clears running to end both loops.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.Vector;

/**
 * Wraps the next link and holds each packet back by receiveDelay or sendDelay milliseconds, using a
 * queue served by a background thread. A delay of 0 passes calls straight through. One Runnable
 * serves both threads, and run() picks its role by comparing the current thread.
 */
public class DelaySocket extends BaseDatagramSocket implements Runnable
{
    /**
     * The receiver thread waits on receiveLock while receiveDelay is 0, and setReceiveDelay and
     * close() notify it.
     */
    private final Object receiveLock = new Object();
    private final Object sendLock = new Object();
    private int priority = 14;
    private int receiveDelay;
    private int sendDelay;
    private Thread receiveThread, sendThread;
    /**
     * receiveDeadlines and receivedPackets are parallel queues: entry i of one belongs to entry i
     * of the other, and both are added to and removed from only while holding receivedPackets'
     * monitor.
     */
    private Vector receiveDeadlines, receivedPackets, sendDeadlines;
    /**
     * sendDeadlines, sendTypes and sendPackets are parallel queues kept in step under sendPackets'
     * monitor; a null entry in sendTypes marks a packet queued without a TOS byte.
     */
    private Vector sendTypes, sendPackets;
    /**
     * Only close() clears this; both loops check it on every pass, and dequeuePacket checks it
     * while waiting.
     */
    private boolean running = true;
    /**
     * This is the requested timeout, kept here for dequeuePacket's wait and reported by
     * getSoTimeout.
     */
    private int soTimeout;

    public DelaySocket()
    {
        this(0, 0);
    }

    public DelaySocket(int receiveDelay, int sendDelay)
    {
        setReceiveDelay(receiveDelay);
        setSendDelay(sendDelay);
        setNext(null);
    }

    public int getType()
    {
        return priority;
    }

    public void setReceiveDelay(int delay)
    {
        this.receiveDelay = delay;
        // Negative delays clamp to 0, which makes receive() pass straight through to next.
        if (this.receiveDelay < 0)
            this.receiveDelay = 0;
        // The first positive delay builds the queues and the thread, which receive() starts later.
        // A later positive delay only wakes a receiver parked on receiveLock. Setting 0 keeps
        // both, and the thread parks on its next pass.
        if (this.receiveDelay > 0)
            if (receiveThread == null) {
                receiveDeadlines = new Vector();
                receivedPackets = new Vector();
                receiveThread = ThreadUtil.createThread(this, "mStar - UDPDelaySocket receiver");
            }
            else
                synchronized (receiveLock) {
                    receiveLock.notifyAll();
                }
    }

    public void setSendDelay(int delay)
    {
        this.sendDelay = delay;
        if (this.sendDelay < 0)
            this.sendDelay = 0;
        if (this.sendDelay > 0)
            if (sendThread == null) {
                sendDeadlines = new Vector();
                sendTypes = new Vector();
                sendPackets = new Vector();
                sendThread = ThreadUtil.createThread(this, "mStar - UDPDelaySocket sender");
            }
            else
                synchronized (sendLock) {
                    sendLock.notifyAll();
                }
    }

    public void receive(DatagramPacket packet)
            throws IOException
    {
        if (receiveDelay > 0) {
            // The receiver is started lazily, so nothing is pulled from next until the first
            // delayed receive.
            if (!receiveThread.isAlive())
                receiveThread.start();
            dequeuePacket(packet);
        }
        else
            super.next.receive(packet);
    }

    public void send(DatagramPacket packet)
            throws IOException
    {
        if (sendDelay > 0) {
            if (!sendThread.isAlive())
                sendThread.start();
            // All three queues are appended under one lock so their indexes stay aligned. For
            // example, with sendDelay 200 at time 1000 the packet is forwarded no earlier than
            // 1200. The notifyAll ends the sender's 1000 ms wait early.
            synchronized (sendPackets) {
                Long deadline = new Long(System.currentTimeMillis() + sendDelay);
                sendDeadlines.addElement(deadline);
                // The null entry makes the sender thread use the plain send without TOS.
                sendTypes.addElement(null);
                sendPackets.addElement(packet);
                sendPackets.notifyAll();
            }
        }
        else
            super.next.send(packet);
    }

    public void send(DatagramPacket packet, byte tos)
            throws IOException
    {
        if (sendDelay > 0) {
            if (!sendThread.isAlive())
                sendThread.start();
            synchronized (sendPackets) {
                Long deadline = new Long(System.currentTimeMillis() + sendDelay);
                sendDeadlines.addElement(deadline);
                sendTypes.addElement(new Byte(tos));
                sendPackets.addElement(packet);
                sendPackets.notifyAll();
            }
        }
        else
            super.next.send(packet, tos);
    }

    private void dequeuePacket(DatagramPacket packet)
            throws IOException
    {
        Object byte_packet = null;
        Long deadline;
        synchronized (receivedPackets) {
            if (receivedPackets.isEmpty()) {
                try {
                    // With no timeout set, the wait repeats in 1000 ms steps until a packet
                    // arrives or the socket is closed.
                    int delay = getSoTimeout();
                    if (delay <= 0)
                        while (receivedPackets.isEmpty() && running)
                            receivedPackets.wait(1000);
                    else
                        receivedPackets.wait(delay);
                }
                catch (InterruptedException _ex) {
                }
                // A close() during the wait is reported as a closed socket rather than as a
                // timeout.
                if (!running)
                    throw new IOException("Socket closed");
            }
            // With a positive timeout there is only one wait, so the queue can still be empty when
            // it ends; that empty queue is reported as InterruptedIOException, like a socket
            // timeout.
            if (receivedPackets.isEmpty()) {
                throw new InterruptedIOException("SO Timeout");
            }
            deadline = (Long) receiveDeadlines.remove(0);
            DatagramPacket tmp_packet = (DatagramPacket) receivedPackets.remove(0);
            // The queued copy is copied into the caller's own array, truncated to its length.
            int length = Math.min(tmp_packet.getLength(), packet.getLength());
            // The copy starts at each packet's own offset.
            System.arraycopy(tmp_packet.getData(), tmp_packet.getOffset(), packet.getData(), packet.getOffset(), length);
            packet.setLength(length);
            packet.setAddress(tmp_packet.getAddress());
            packet.setPort(tmp_packet.getPort());
        }
        // The sleep happens outside the lock so the receiver thread can keep queuing. For example,
        // a packet queued at 5000 with receiveDelay 300 and taken at 5100 sleeps 200 ms.
        // Remainders of 10 ms or less are not slept.
        long delay = deadline.longValue() - System.currentTimeMillis();
        if (delay > 10L)
            try {
                Thread.sleep(delay);
            }
            catch (InterruptedException _ex) {
            }
    }

    public void run()
    {
        // The role is chosen by thread identity, so any thread other than receiveThread runs the
        // sender loop.
        if (Thread.currentThread() == receiveThread) {
            // 65536 bytes holds any UDP datagram, and the buffer is reused for every read.
            byte[] buffer = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (running) {
                try {
                    synchronized (receiveLock) {
                        // While the delay is 0, receive() reads next directly, so this thread
                        // parks instead of competing for packets; continue then rechecks running.
                        if (receiveDelay == 0) {
                            try {
                                receiveLock.wait();
                            }
                            catch (InterruptedException _ex) {
                            }
                            continue;
                        }
                    }
                    // If setSoTimeout set a 500 ms timeout here, this returns regularly by
                    // InterruptedIOException, which is ignored, letting the loop see running
                    // cleared.
                    super.next.receive(packet);
                    // The datagram is copied out at its exact length so the shared buffer can be
                    // reused for the next read.
                    byte[] pdata = new byte[packet.getLength()];
                    System.arraycopy(buffer, packet.getOffset(), pdata, 0, pdata.length);
                    DatagramPacket q_packet = new DatagramPacket(pdata, 0, pdata.length, packet.getAddress(), packet.getPort());
                    Long deadline = new Long(System.currentTimeMillis() + receiveDelay);
                    synchronized (receivedPackets) {
                        receiveDeadlines.addElement(deadline);
                        receivedPackets.addElement(q_packet);
                        receivedPackets.notifyAll();
                    }
                }
                catch (InterruptedIOException _ex) {
                }
                catch (Throwable error) {
                    System.err.println(receiveThread.getName() + " got error! <" + error + ">");
                }
                // receive() shrinks the packet length to the last datagram's size, so the full
                // length must be restored or later datagrams would be truncated.
                packet.setData(buffer, 0, buffer.length);
            }
        }
        else
            while (running) {
                try {
                    synchronized (sendLock) {
                        // The thread parks only when the delay is 0 and nothing is queued, so
                        // packets queued before the delay dropped to 0 are still sent.
                        if (sendDelay == 0 && sendPackets.isEmpty()) {
                            try {
                                sendLock.wait();
                            }
                            catch (InterruptedException _ex) {
                            }
                            continue;
                        }
                    }
                    Object queuedDeadline = null;
                    Object queuedType = null;
                    Object queuedPacket = null;
                    Long deadline;
                    Byte tos;
                    DatagramPacket packet;
                    synchronized (sendPackets) {
                        if (sendPackets.isEmpty()) {
                            try {
                                // This waits up to 1 s for send() to notify, then loops to recheck
                                // running and the delay.
                                sendPackets.wait(1000L);
                            }
                            catch (InterruptedException _ex) {
                            }
                            continue;
                        }
                        deadline = (Long) sendDeadlines.remove(0);
                        tos = (Byte) sendTypes.remove(0);
                        packet = (DatagramPacket) sendPackets.remove(0);
                    }
                    // The sleep happens outside the lock so send() callers never block, and
                    // packets leave in queue order.
                    long delay = deadline.longValue() - System.currentTimeMillis();
                    if (delay > 10L)
                        try {
                            Thread.sleep(delay);
                        }
                        catch (InterruptedException _ex) {
                        }
                    if (tos == null)
                        super.next.send(packet);
                    else
                        super.next.send(packet, tos.byteValue());
                }
                catch (Throwable error) {
                    // Errors from next are printed and the loop carries on with the next packet.
                    System.err.println(sendThread.getName() + " got error! <" + error + ">");
                }
            }
    }

    public void close()
    {
        // Clearing running ends both loops at their next check. The notifies wake threads parked
        // on the delay locks, while timed waits notice within their timeout.
        running = false;
        synchronized (receiveLock) {
            receiveLock.notifyAll();
        }
        synchronized (sendLock) {
            sendLock.notifyAll();
        }
        super.close();
    }

    public void setSoTimeout(int soTimeout)
            throws SocketException
    {
        // With a receive delay, the first call gives the wrapped socket a 500 ms timeout so the
        // receiver thread's blocking receive returns regularly, and the requested value is only
        // stored for dequeuePacket's wait. Without one, receive passes straight through, and so
        // does the timeout.
        if (receiveDelay == 0)
            super.next.setSoTimeout(soTimeout);
        else if (this.soTimeout == 0)
            super.next.setSoTimeout(500);
        // The value is stored even when it was passed through, so getSoTimeout reports the last
        // request, not next's setting.
        this.soTimeout = soTimeout;
    }

    public int getSoTimeout()
    {
        return soTimeout;
    }

}
