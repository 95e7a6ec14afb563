/*
 * Runs a receive loop on its own thread that reads datagrams from a ChainSocket and hands them to
 * a PacketHandler with a stream type, optionally dropping those not from a peer address. start()
 * creates the thread, and stop() clears the thread field, which ends the loop once the current
 * receive returns within its 1 s timeout. stopAndWait() blocks on lock until run() sets finished.
 * In bufferless mode a new array is allocated after the handler keeps one; otherwise one array is
 * reused.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import prineto.util.OS;

public class UdpSocketHandler
        implements Runnable
{
    /**
     * lock guards finished and carries the notify that stopAndWait waits for.
     */
    private final Object lock = new Object();
    /**
     * This field is the stop signal: the loop runs only while it equals the running thread.
     */
    public Thread thread = null;
    public int packetSize;
    public int receiveBufferSize;
    public ChainSocket socket;
    public PacketHandler handler;
    public int streamType;
    public boolean bufferless = false;
    /**
     * This is true when the handler returned non-null for the last packet, which in bufferless
     * mode forces a new array before the next receive.
     */
    public boolean packetReceived = true;
    /**
     * finished starts true so stopAndWait before any start returns at once.
     */
    public boolean finished = true;
    public boolean stopRequested;
    public InetAddress peerAddress;
    public InetAddress alternatePeerAddress;

    public UdpSocketHandler(PacketHandler handler, int streamType, ChainSocket socket, int packetSize, int receiveBufferSize, boolean bufferless)
    {
        this.handler = handler;
        this.streamType = streamType;
        this.socket = socket;
        this.packetSize = packetSize;
        this.receiveBufferSize = receiveBufferSize;
        this.bufferless = bufferless;
        if (this.bufferless)
            packetReceived = false;
    }

    public void setPeerAddress(InetAddress peerAddress_)
    {
        peerAddress = peerAddress_;
        // Clearing the peer also clears the alternate, which turns filtering off completely.
        if (peerAddress == null)
            alternatePeerAddress = null;
    }

    public InetAddress getPeerAddress()
    {
        return peerAddress;
    }

    public InetAddress getAlternateAddress()
    {
        return alternatePeerAddress;
    }

    public void run()
    {
        byte[] bytes = null;
        // Without bufferless mode the same array is overwritten by every receive, so packet data
        // the handler keeps changes under it.
        if (!bufferless)
            bytes = new byte[packetSize];
        Object lastPacket = null;
        try {
            // The 1 s timeout makes receive return regularly so the loop can see stop(). A failure
            // here is only logged.
            socket.setSoTimeout(1000);
        }
        catch (Exception ex) {
            System.err.println("Error when setting SO_TIMEOUT. <" + ex + ">");
            if (DebugFlags.debug) {
                System.out.println("Thread: " + Thread.currentThread().getName());
                ex.printStackTrace();
            }
        }

        try {
            socket.setReceiveBufferSize(receiveBufferSize);
        }
        catch (Exception ex) {
            System.err.println("Error when setting receive buffer size. <" + ex + ">");
            if (DebugFlags.debug) {
                System.out.println("Thread: " + Thread.currentThread().getName());
                ex.printStackTrace();
            }
        }
        // After stop() and a new start(), the old thread also leaves this loop because the field
        // now holds the new thread.
        while (thread == Thread.currentThread()) {
            try {
                // A fresh buffer is needed once the previous one was handed to the handler
                if (bufferless && (bytes == null || packetReceived))
                    bytes = new byte[packetSize];
                packetReceived = false;
                DatagramPacket packet = new DatagramPacket(bytes, packetSize);
                socket.receive(packet);
                // This check is repeated after the blocking receive so a packet arriving after
                // stop() is not delivered.
                if (thread == Thread.currentThread())
                    if (peerAddress != null) {
                        InetAddress remote = packet.getAddress();
                        // Packets from any other address are dropped silently. A non-null result
                        // marks the buffer as taken by the handler.
                        if (((remote.equals(peerAddress)) || (alternatePeerAddress != null) && (remote.equals(alternatePeerAddress))) &&
                                (handler.handlePacket(streamType, packet) != null)) {
                            packetReceived = true;
                        }
                    }
                    else if (handler.handlePacket(streamType, packet) != null)
                        packetReceived = true;
            }
            catch (PacketError error) {
                // A PacketError goes to the handler with the same stream type, and the loop
                // continues.
                handler.handleError(streamType, error);
            }
            catch (InterruptedIOException e) {
            }
            catch (IOException e) {
                // On Windows 2000/XP under a security manager the socket is rebuilt
                if (
                        (!stopRequested) &&
                                ((OS.isWindows2k()) || (OS.isWindowsXP())) &&
                                (System.getSecurityManager() != null)) {
                    try {
                        NetControl.rebuildSocket(socket);
                        try {
                            // The timeout and buffer size are applied again after the rebuild.
                            socket.setSoTimeout(1000);
                        }
                        catch (Exception ex) {
                            System.err.println("Error when setting SO_TIMEOUT. <" + ex + ">");
                            if (DebugFlags.debug) {
                                ex.printStackTrace();
                            }
                        }

                        try {
                            socket.setReceiveBufferSize(receiveBufferSize);
                        }
                        catch (Exception ex) {
                            System.err.println("Error when setting receive buffer size. <" + ex + ">");
                        }
                    }
                    catch (Exception ex) {
                        System.err.println("Error when rebuilding socket. <" + ex + ">");
                    }
                }
                try {
                    // The 500 ms pause follows every IOException, rebuilt or not, so a failing
                    // socket does not spin the loop.
                    Thread.sleep(500L);
                }
                catch (Exception ex2) {
                }
            }
            catch (OutOfMemoryError e) {
                try {
                    // Allocation is inside the try, so running out of memory only pauses and
                    // retries.
                    Thread.sleep(500L);
                }
                catch (Exception ex2) {
                }
            }
            catch (Exception e) {
                System.err.println(Thread.currentThread().getName() + ": Exception in run(). <" + e + ">");
                if (DebugFlags.debug) {
                    e.printStackTrace();
                }
            }
        }
        synchronized (lock) {
            // This is set under lock after the loop ends, and notifyAll releases stopAndWait.
            finished = true;
            lock.notifyAll();
        }
    }

    /**
     * The new socket is picked up by run() on its next pass; its receive buffer size is not
     * reapplied, and timeout errors are ignored.
     */
    public synchronized void setSocket(ChainSocket socket)
    {
        this.socket = socket;
        try {
            this.socket.setSoTimeout(1000);
        }
        catch (Exception ex) {
        }
    }

    public void start()
    {
        stopRequested = false;
        // Only one thread is created; a call while it runs just resets the flags. The name uses
        // the Session's cname, "rtp" for stream type 0 or "rtcp" otherwise, and the local port.
        if (thread == null) {
            thread = ThreadUtil.createThread(this);
            thread.setName("mStar - UDPSocketHandler (" + (handler instanceof Session ? ((Session) handler).cname : "null") + " " +
                    (streamType == 0 ? "rtp" : "rtcp") +
                    ") @ " + socket.getLocalPort());
            thread.start();
        }
        synchronized (lock) {
            finished = false;
        }
    }

    public void stop()
    {
        // This returns at once; the thread exits after its current receive returns, and
        // stopRequested suppresses socket rebuilding.
        stopRequested = true;
        thread = null;
    }

    public void stopAndWait()
    {
        synchronized (lock) {
            if (thread != null) {
                stop();
            }
            // Interrupts are logged and waiting continues until run() reports finished.
            while (!finished) {
                try {
                    lock.wait();
                }
                catch (InterruptedException ex) {
                    System.err.println("Interrupted while waiting for UDPSocketHandler to stop. <" + ex + ">");
                }
            }
        }
    }

    public boolean isRunning()
    {
        // This returns false right after stop() even if the old thread is still finishing.
        if (thread != null) {
            return thread.isAlive();
        }
        return false;
    }

    public void setPriority(int priority_)
    {
        // thread must be non-null here, that is after start() and before stop().
        thread.setPriority(priority_);
    }
}
