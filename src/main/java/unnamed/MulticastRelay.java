/*
 * Relays UDP traffic between a multicast group and a set of unicast peers, on one or two port
 * pairs at offsets 0 and 1 from the base ports. A packet from a peer's unicast socket registers or
 * refreshes that peer, is re-sent to the group with the configured TTL and is copied to every
 * other peer; a packet from the group is sent to all peers. handleEvent picks the branch by the
 * tag given to each receiver, and timerTick drives expirePeers. Multicast receive sockets are
 * opened and joined only when a first peer registers, and the groups are left when the last peer
 * expires. All relays send through one static MulticastSocket.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Iterator;

public class MulticastRelay implements EventHandler {
    /**
     * Tag passed back to handleEvent by the shared timer, asking for peer expiry rather than
     * packet handling.
     */
    public static final Object timerTick = new Object();

    /**
     * Tags naming the socket a packet came from: "primary" means port offset 0 and "secondary"
     * offset 1, whatever primaryIndex is. RecvTag packets come from the multicast group; McastTag
     * packets come from unicast peers and are to be multicast.
     */
    public static final Object primaryRecvTag = new Object();
    public static final Object secondaryRecvTag = new Object();
    public static final Object primaryMcastTag = new Object();
    public static final Object secondaryMcastTag = new Object();

    /**
     * One send socket shared by every relay in the process; handleEvent compares its local port to
     * drop packets the relay sent itself.
     */
    public static MulticastSocket sendSocket;

    /**
     * Creates the shared socket on first call; the lock keeps two relays starting at once from
     * each creating one.
     */
    public static MulticastSocket getSendSocket() throws IOException {
        synchronized (socketLock) {
            if (sendSocket == null) sendSocket = new MulticastSocket();
            return sendSocket;
        }
    }
    public static final Object socketLock = new Object();

    /* Settings */
    public String groupName;
    public int multicastPort;
    public int unicastPort;
    public int ttl;
    /**
     * Number of port pairs, 1 or 2, checked in the constructor.
     */
    public int portCount;
    public boolean primaryFirst;
    /**
     * Port offset whose unicast socket is opened at construction; secondaryIndex is the other
     * offset, or -1 when portCount is 1.
     */
    public int primaryIndex;
    public int secondaryIndex;
    public String label;

    /* State */
    public DatagramSocket[] unicastSockets;
    public MulticastSocket[] receiveMulticastSockets;
    /**
     * Resolved from groupName only in openSockets(false), so it stays null until the first peer
     * registers.
     */
    public InetAddress multicastAddress;
    public InetAddress localAddress;
    public MulticastSocket sendSocketInstance;
    /**
     * Local port of the shared send socket, used with localAddress to recognise packets that come
     * back from the relay's own sends.
     */
    public int localPort;
    public PacketTranslator[] multicastReceivers;
    public PacketTranslator[] unicastReceivers;
    public Object timerHandle;
    public boolean running;

    /**
     * Set once the multicast receive sockets exist; leaveGroups does not clear it, so a later
     * first peer rejoins without reopening sockets.
     */
    public boolean groupJoined;

    /* Peer-management */
    public int peerTimeoutSeconds;
    public HashMap peers;    // Maps peer-addresses to TranslatorMembers
    /**
     * Holds the same members as peers and is replaced by a new array on every change, never edited
     * in place, so handleEvent can loop over it without peersLock.
     */
    public TranslatorMember[] peerArray;    // TranslatorMembers.

    public byte[] buffer;
    /**
     * Reusable outgoing packets, one per tag branch; each is readdressed for every send, so a
     * branch must finish one send before setting the packet up again.
     */
    public DatagramPacket unicastPacket;
    public DatagramPacket unicastPacket2;
    public DatagramPacket multicastPacket;
    public DatagramPacket multicastPacket2;

    public Object peersLock;

    /**
     * Group packets seen per port offset; only every forwardEvery-th is relayed, so forwardEvery
     * must be at least 1 as it is used as a modulus.
     */
    public int[] packetCounts;
    public int forwardEvery;

    public boolean rateMeasuring;
    public ExponentialAverage rateMeter;
    /**
     * Cumulative bits, not bytes, added by countBytes and passed to rateMeter by measureRate.
     */
    public volatile int byteCount;

    /**
     * Time in milliseconds of the last packet from any peer.
     */
    public long lastActivity=System.currentTimeMillis();


    public MulticastRelay() {  }

    public MulticastRelay(String multicastAddress,
                   int multicastPort,
                   int unicastPort,
                   int ttl,
                   String label) throws RelayException {
        // Defaults: two ports with offset 1 opened first, a 30-second peer timeout, and every
        // group packet forwarded.
        this (multicastAddress, multicastPort, unicastPort, ttl, label,
                2, false, 30, 1);
    }

    public MulticastRelay(String multicastAddress,
                          int multicastPort,
                          int unicastPort,
                          int ttl,
                          String label,
                          int portCount,
                          boolean primaryFirst,
                          int seconds,
                          int forwardEvery0) throws RelayException {
        this.groupName = multicastAddress;
        this.multicastPort = multicastPort;
        this.unicastPort = unicastPort;
        this.ttl = ttl;
        this.label = label;
        this.peerTimeoutSeconds = seconds;
        this.portCount = portCount;
        this.primaryFirst = primaryFirst;
        this.forwardEvery = forwardEvery0;
        if (portCount > 2) throw new RelayException("Number of ports, "+portCount+"> 2");
        if (portCount < 1) throw new RelayException("Number of ports, "+portCount+"< 1");
        // Example: portCount 2 and primaryFirst false give primaryIndex 1, so the unicast socket
        // opened now listens on unicastPort+1.
        if (portCount > 1) {
            if (primaryFirst) {
                primaryIndex = 0; secondaryIndex = 1;
            } else { primaryIndex = 1; secondaryIndex = 0; }
        } else { primaryIndex = 0; secondaryIndex = -1; }
        unicastSockets = new DatagramSocket[portCount];
        receiveMulticastSockets = new MulticastSocket[portCount];
        multicastReceivers = new PacketTranslator[portCount];
        unicastReceivers = new PacketTranslator[portCount];
        packetCounts = new int[portCount];
        try {
            localAddress = HostInfo.getLocalAddress();
        }
        catch (Exception e) {
            System.err.println("Error getting localhost-info, "+e);
            throw new RelayException("Error getting localhost-info, "+e);
        }

        groupJoined = false;

        // On failure whatever was opened is released before rethrowing; close3 skips unset entries
        // because each is null-checked, and leaveGroups does nothing while groupJoined is false.
        try { openSockets(true); }  // create send- and unicast-receive-sockets
        catch (RelayException re) {
            close3();
            throw re;
        }

        peers = new HashMap();
        peerArray = new TranslatorMember[0];
        peersLock = new Object();

        // Schedules timerTick for this handler with an interval of 100 times the timeout, e.g.
        // 3000 for the 30-second default.
        timerHandle = SharedTimer.getInstance().schedule(this, timerTick, 100*seconds);

        running=true;
    }

    public void setRateMeasuring(boolean b) {
        // Acts only when the flag changes; enabling resets an existing meter instead of replacing
        // it, and disabling keeps it for a later enable.
        if (b^rateMeasuring) {
            if (b) {
                if (rateMeter==null)
                    rateMeter = new ExponentialAverage();
                else
                    rateMeter.reset();
            }
            rateMeasuring=b;
        }
    }

    public boolean isRateMeasuring() { return rateMeasuring; }

    public long getLastActivity() { return lastActivity; }

    /**
     * Needs openSockets(false) to have run, since that creates the receive sockets and resolves
     * multicastAddress. Any failure shuts the whole relay down.
     */
    public void joinGroups() {

        try {
            receiveMulticastSockets[primaryIndex].joinGroup(multicastAddress);
            if (portCount > 1)
                receiveMulticastSockets[secondaryIndex].joinGroup(multicastAddress);
        } catch (Exception e) {
            System.err.println("Error joining multicast-group: "+multicastAddress);
            e.printStackTrace();
            close3();
        }
    }

    /**
     * A SocketException while leaving is ignored silently; other errors are logged and the second
     * socket is still tried.
     */
    public void leaveGroups() {
        if (!groupJoined) return;
        try { receiveMulticastSockets[primaryIndex].leaveGroup(multicastAddress); }
        catch (java.net.SocketException swe) {}
        catch (Exception e) {
            System.err.println("Error leaving multicast-group 1");
            System.err.println(primaryIndex);
            System.err.println(receiveMulticastSockets);
            System.err.println(receiveMulticastSockets[primaryIndex]);
            System.err.println(multicastAddress);

            e.printStackTrace();
        }
        try { if (portCount > 1)
            receiveMulticastSockets[secondaryIndex].leaveGroup(multicastAddress); }
        catch (java.net.SocketException swe) {}
        catch (Exception e) {
            System.err.println("Error leaving multicast-group 2");
            System.err.println(secondaryIndex);
            System.err.println(receiveMulticastSockets);
            System.err.println(receiveMulticastSockets[secondaryIndex]);
            System.err.println(multicastAddress);
            e.printStackTrace();
        }
    }

    /**
     * Stops the timer, leaves the groups, then closes sockets and stops receivers for each offset,
     * nulling each entry so repeated calls do nothing more. Each offset has its own try, so an
     * error on the primary side does not skip the secondary, though it skips the remaining steps
     * for that offset.
     */
    public void close3() {
        running=false;
        if (timerHandle != null) {
            SharedTimer.getInstance().cancel(timerHandle);
            timerHandle =null;
        }
        leaveGroups();
        try {
            if (receiveMulticastSockets[primaryIndex] != null) {
                receiveMulticastSockets[primaryIndex].close();
                receiveMulticastSockets[primaryIndex] = null;
            }
            if (unicastSockets[primaryIndex] != null) {
                unicastSockets[primaryIndex].close();
                unicastSockets[primaryIndex] = null;
            }
            if (multicastReceivers[primaryIndex] != null) {
                multicastReceivers[primaryIndex].stop();
                multicastReceivers[primaryIndex] = null;
            }
            if (unicastReceivers[primaryIndex] != null) {
                unicastReceivers[primaryIndex].stop();
                unicastReceivers[primaryIndex] = null;
            }
        } catch (Exception e) {
            System.err.println("Error stopping Translator. <"+e+">");
            e.printStackTrace();
        }
        if (portCount > 1) {
            try {
                if (receiveMulticastSockets[secondaryIndex] != null) {
                    receiveMulticastSockets[secondaryIndex].close();
                    receiveMulticastSockets[secondaryIndex] = null;
                }
                if (unicastSockets[secondaryIndex] != null) {
                    unicastSockets[secondaryIndex].close();
                    unicastSockets[secondaryIndex] = null;
                }
                if (multicastReceivers[secondaryIndex] != null) {
                    multicastReceivers[secondaryIndex].stop();
                    multicastReceivers[secondaryIndex] = null;
                }
                if (unicastReceivers[secondaryIndex] != null) {
                    unicastReceivers[secondaryIndex].stop();
                    unicastReceivers[secondaryIndex] = null;
                }
            } catch (Exception e) {
                System.err.println("Error stopping Translator. <"+e+">");
                e.printStackTrace();
            }
        }
    }

    /**
     * With sendOnly true, run at construction, it opens the primary unicast socket, its
     * low-priority receiver and the shared send socket. With false, run for the first peer, it
     * adds the multicast receive socket(s), with two ports also the secondary unicast socket, and
     * raises receiver priorities. Sockets bind to base port plus offset, e.g. multicastPort 6000
     * with primaryIndex 1 binds 6001.
     */
    public void openSockets(boolean sendOnly) throws RelayException {
        if (sendOnly) {
            buffer = new byte[8192];
            try {
                unicastSockets[primaryIndex] = new DatagramSocket(unicastPort+primaryIndex);
                unicastSockets[primaryIndex].setReceiveBufferSize(65536);
            } catch (Exception e) {
                throw new RelayException("Error setting up primary sockets: " + e);
            }

            // The unicast receiver is tagged by its port offset, not by being the primary one.
            Object recvLabel = primaryIndex == 0 ? primaryMcastTag : secondaryMcastTag;
            unicastReceivers[primaryIndex] =
                    new PacketTranslator(this, recvLabel, 8192,
                            unicastSockets[primaryIndex]);
            // Kept low until a peer appears; the other branch raises it.
            unicastReceivers[primaryIndex].thread.setPriority(Thread.MIN_PRIORITY);
            try {
                sendSocketInstance = getSendSocket();
            } catch (IOException e) {
                System.err.println("Error getting static multicast send socket.");
                e.printStackTrace();
                throw new RelayException("Error getting static multicast send socket: " + e);
            }
            // Needed by handleEvent's check for self-sent packets.
            localPort = sendSocketInstance.getLocalPort();
            unicastPacket = new DatagramPacket(new byte[0], 0);
            unicastPacket2 = new DatagramPacket(new byte[0], 0);
            multicastPacket = new DatagramPacket(new byte[0], 0);
            multicastPacket2 = new DatagramPacket(new byte[0], 0);
        } else {
            try {
                receiveMulticastSockets[primaryIndex] = new MulticastSocket(multicastPort+primaryIndex);
                // Resolving the group address here must come before joinGroups and any multicast
                // send.
                multicastAddress = InetAddress.getByName(groupName);
                receiveMulticastSockets[primaryIndex].setReceiveBufferSize(65536);
                Object tag = ((primaryIndex == 0) ? primaryRecvTag : secondaryRecvTag);
                multicastReceivers[primaryIndex] =
                        new PacketTranslator(this, tag, 8192, receiveMulticastSockets[primaryIndex]);

                // Relies on the primary unicast receiver made by the earlier sendOnly call.
                unicastReceivers[primaryIndex].thread.setPriority(Thread.NORM_PRIORITY+1);
                multicastReceivers[primaryIndex].thread.setPriority(Thread.NORM_PRIORITY+1);
                if (portCount > 1) {

                    // The secondary unicast port is opened only now, so before the first peer
                    // nothing listens on it.
                    unicastSockets[secondaryIndex] = new DatagramSocket(unicastPort+secondaryIndex);
                    unicastSockets[secondaryIndex].setReceiveBufferSize(65536);
                    receiveMulticastSockets[secondaryIndex] = new MulticastSocket(multicastPort+secondaryIndex);
                    receiveMulticastSockets[secondaryIndex].setReceiveBufferSize(65536);
                    Object tag1 = ((secondaryIndex == 0) ? primaryRecvTag : secondaryRecvTag);
                    multicastReceivers[secondaryIndex] =
                            new PacketTranslator(this, tag1, 8192,
                                    receiveMulticastSockets[secondaryIndex]);

                    Object tag2 = secondaryIndex == 0 ? primaryMcastTag : secondaryMcastTag;
                    unicastReceivers[secondaryIndex] =
                            new PacketTranslator(this, tag2, 8192,
                                    unicastSockets[secondaryIndex]);
                    unicastReceivers[secondaryIndex].thread.setPriority(Thread.NORM_PRIORITY+1);

                    multicastReceivers[secondaryIndex].thread.setPriority(Thread.NORM_PRIORITY+1);
                }
            } catch (Exception e) {
                throw new RelayException("Error setting up secondary sockets: " + e);
            }
        }
    }

    /**
     * Called from registerPeer while peersLock is held and after the peer is added, so size 1
     * means it is the only peer. Sockets open only for the first peer ever; later empty-to-one
     * changes just rejoin. A failure shuts the relay down.
     */
    public void onPeerJoined(TranslatorMember peer) {
        log("joined "+peer.address.getHostName()+" "+peers.size());
        if (peers.size() == 1) {
            if (!groupJoined) {
                try { openSockets(false); }
                catch (RelayException re) {
                    re.printStackTrace();
                    close3();
                    return;
                }
                groupJoined = true;
            }
            joinGroups();
        }
    }

    /**
     * Called from expirePeers after removal; with no peers left the groups are left but the
     * sockets stay open.
     */
    public void onPeerLeft(TranslatorMember peer) {
        log("left "+peer.address.getHostName()+" "+peers.size());
        if (peers.size() == 0) leaveGroups();
    }

    public void log(String s) {
        System.out.println(label+": "+s);
    }

    /**
     * Removes peers unseen for more than peerTimeoutSeconds, e.g. 30 gives 30000 ms, measured
     * against one timestamp taken at the start.
     */
    public void expirePeers() {
        long time = System.currentTimeMillis();
        synchronized (peersLock) {
            Iterator i = peers.values().iterator();
            while (true) {
                TranslatorMember peer;
                try {
                    if (i.hasNext()) {
                        peer =(TranslatorMember) i.next();
                    } else break;
                } catch (java.util.ConcurrentModificationException cme) {
                    return;
                }
                if ((time - peer.lastSeen > 1000*peerTimeoutSeconds)) {
                    i.remove();
                    // The copy is one shorter because registerPeer keeps exactly one array entry
                    // per key.
                    TranslatorMember[] pa2 = new TranslatorMember[peerArray.length-1];
                    int k=0;
                    for (int n=0; n< peerArray.length; n++)
                        if (!peerArray[n].key.equals(peer.key)) {
                            pa2[k]= peerArray[n];
                            k++;
                        }
                    peerArray = pa2;
                    // Runs after both structures drop the peer, so peers.size() already excludes
                    // it.
                    onPeerLeft(peer);
                }
            }
        }
    }

    /**
     * Returns null in every case. Timer ticks expire peers; packets are handled by the tag naming
     * their source socket.
     */
    public Object handleEvent(Object rcv, Object tag) {
        if (tag == timerTick) {
            expirePeers();
            return null;
        }

        DatagramPacket pp = (DatagramPacket) rcv;
        // ignore packets sent by our own send socket
        try {
            // Drops packets whose source is the shared send socket, such as the relay's own
            // multicast output received back; if the check throws, the packet is handled normally.
            if ( (pp.getAddress().equals(localAddress)) &&
                    (pp.getPort() == localPort) ) return null;

        } catch (Exception e) {}

        if (tag == primaryRecvTag) {
            try {

                // Counted by the offset the tag names. Example: forwardEvery 3 forwards the 3rd,
                // 6th and 9th packets; the rest return before the rate count.
                packetCounts[0]++;
                if ((packetCounts[0] % forwardEvery) != 0) return null;

                // Sends the group packet to each peer's offset-0 unicast port; a send IOException
                // is ignored so one unreachable peer does not stop the rest.
                for (int i=0; i < peerArray.length; i++) {
                    try {
                        TranslatorMember m = peerArray[i];
                        unicastPacket.setAddress(m.address);
                    } catch (Exception e) {
                        System.err.println("Exception: "+e);
                        return null;
                    }
                    unicastPacket.setPort(unicastPort);
                    unicastPacket.setData(pp.getData());
                    unicastPacket.setLength(pp.getLength());
                    try {
                        sendSocketInstance.send(unicastPacket);
                    } catch (java.io.IOException iox) {}
                }

            } catch (Exception e) {

                System.err.println("Error sending unicast: "+e);
                e.printStackTrace();
                // Any other error in this branch shuts the relay down.
                close3();
            }
        } else if (tag == secondaryRecvTag) {

            packetCounts[1]++;
            if ((packetCounts[1] % forwardEvery) != 0) return null;

            try {
                for (int i=0; i < peerArray.length; i++) {
                    try {
                        TranslatorMember m = peerArray[i];
                        unicastPacket2.setAddress(m.address);
                    } catch (Exception e) {
                        System.err.println("Exception: "+e);
                        return null;
                    }
                    // Mirrors the primary branch with the offset-1 peer port.
                    unicastPacket2.setPort(unicastPort+1);
                    unicastPacket2.setData(pp.getData());
                    unicastPacket2.setLength(pp.getLength());
                    try {
                        sendSocketInstance.send(unicastPacket2);
                    } catch (java.io.IOException iox) {}
                }

            } catch (Exception e) {

                System.err.println("Error sending unicast: "+e);
                e.printStackTrace();
                close3();
            }
        } else if (tag == primaryMcastTag) {
            // Registration comes first because for the first peer it opens the sockets and
            // resolves multicastAddress, which the send below needs.
            registerPeer(pp);

            // forward to multicast-group
            multicastPacket.setAddress(multicastAddress);
            multicastPacket.setPort(multicastPort);
            multicastPacket.setData(pp.getData());
            multicastPacket.setLength(pp.getLength());
            try {
                // Sends with the configured TTL for this packet; an IOException is ignored, other
                // errors shut the relay down.
                sendSocketInstance.send(multicastPacket, (byte) ttl);
            } catch (java.io.IOException iox) {
            } catch (Exception e) {
                System.err.println("Error sending multicast: "+e);
                e.printStackTrace();
                close3();
            }

            try {

                // forward to known peers
                Integer key =new Integer(DataUtil.readInt(pp.getAddress().getAddress(), 0));

                for (int i=0; i < peerArray.length; i++) {
                    TranslatorMember m;
                    try {
                        m = peerArray[i];
                    } catch (Exception e) {
                        System.err.println("Exception: "+e);
                        return null;
                    }
                    if ( !key.equals(m.key)) {
                        // Reuses multicastPacket, which works only because the group send above
                        // has already completed.
                        multicastPacket.setAddress(m.address);
                        multicastPacket.setPort(unicastPort);
                        multicastPacket.setData(pp.getData());
                        multicastPacket.setLength(pp.getLength());
                        try {
                            sendSocketInstance.send(multicastPacket);
                        } catch (java.io.IOException iox) {}
                    }
                }

            } catch (Exception e) {

                System.err.println("Error sending unicast: "+e);
                e.printStackTrace();
                close3();
            }
        } else if (tag == secondaryMcastTag) {
            // Same as the primary branch but on offset 1: multicastPort+1 for the group and
            // unicastPort+1 for peers.
            registerPeer(pp);

            // forward to multicast-group
            multicastPacket2.setAddress(multicastAddress);
            multicastPacket2.setPort(multicastPort+1);
            multicastPacket2.setData(pp.getData());
            multicastPacket2.setLength(pp.getLength());
            try {
                sendSocketInstance.send(multicastPacket2, (byte) ttl);
            } catch (java.io.IOException iox) {
            }catch (Exception e) {

                System.err.println("Error sending multicast: "+e);
                e.printStackTrace();
                close3();
            }

            try {
                // forward to known peers
                Integer key =new Integer(DataUtil.readInt(pp.getAddress().getAddress(), 0));

                for (int i=0; i < peerArray.length; i++) {
                    TranslatorMember m;
                    try {
                        m = peerArray[i];
                    } catch (Exception e) {
                        System.err.println("Exception: "+e);
                        return null;
                    }
                    if ( !key.equals(m.key)) {
                        multicastPacket2.setAddress(m.address);
                        multicastPacket2.setPort(unicastPort+1);
                        multicastPacket2.setData(pp.getData());
                        multicastPacket2.setLength(pp.getLength());
                        try {
                            sendSocketInstance.send(multicastPacket2);
                        } catch (java.io.IOException iox) {}
                    }
                }

            } catch (Exception e) {

                System.err.println("Error sending unicast: "+e);
                e.printStackTrace();
                close3();
            }

        }

        // Only packets that did not return early reach this, so group packets skipped by
        // forwardEvery and self-sent packets are not counted.
        if (rateMeasuring)
            countBytes(pp);

        return null;
    }

    /**
     * Adds a new peer to both the map and a grown copy of peerArray, or refreshes lastSeen of a
     * known one; either way lastActivity moves to that time.
     */
    public void registerPeer(DatagramPacket pp) {
        Integer key =new Integer(DataUtil.readInt(pp.getAddress().getAddress(), 0));
        synchronized (peersLock) {
            TranslatorMember peer = (TranslatorMember) peers.get(key);
            if (peer == null) {
                peer = new TranslatorMember (System.currentTimeMillis(), pp.getAddress(), key);
                peers.put(key, peer);
                TranslatorMember[] pa2 = new TranslatorMember[peerArray.length+1];
                System.arraycopy(peerArray, 0, pa2, 0, peerArray.length);
                pa2[peerArray.length] = peer;
                peerArray = pa2;
                // Called inside peersLock, so socket setup for the first peer holds off
                // expirePeers until it finishes.
                onPeerJoined(peer);
            } else peer.lastSeen = System.currentTimeMillis();
            lastActivity=peer.lastSeen;
        }
    }

    public void countBytes(DatagramPacket packet) {
        // Example: a 100-byte packet at offset 0 adds 800.
        int l=packet.getLength()-packet.getOffset();
        l*=8;
        synchronized (this) {
            byteCount+=l;
        }
    }

    /**
     * With accumulate, the running byteCount total is passed to the meter before its average is
     * read; returns 0.0 when measuring is off.
     */
    public double measureRate(boolean accumulate) {
        if (rateMeasuring) {
            if (accumulate) {
                rateMeter.update(byteCount);
            }
            return (rateMeter.getAverage());
        }
        return 0.0;
    }

    public boolean isRunning() { return running; }

    /**
     * Iterates the live map values without taking peersLock.
     */
    public Iterator peerIterator() { return peers.values().iterator(); }
}
