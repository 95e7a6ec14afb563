/*
 * Runs a sending loop on its own thread, delivering every object passed to enqueue to each
 * RtpSession in receivers along with the current frame size. start and stop flip the running flag
 * that the loop waits on under lock, and shutdown clears thread so the loop exits. takeNextPacket
 * supplies the next item, dropping packets that are too old. Pacing comes from a token bucket when
 * the mstar.tb.video property is "true"; otherwise the thread sleeps for time accumulated from
 * getSendDuration.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import prineto.nativeinterface.Buffer;

/**
 * Video Sender Thread.
 * 
 * Takes queued packets and sends them to all registered receivers, pacing
 * the send rate either by the bandwidth manager's send duration or by an
 * optional token bucket. Packets older than the optional maximum send delay
 * are dropped.
 *
 * @see RtpSession
 * @see MessageQueue
 */
public class VideoSender implements Runnable
{
    private RtpSession currentTarget;
    /**
     * Each session is stored as both key and value, so adding the same session twice leaves a
     * single entry and it is sent each packet only once.
     */
    private Hashtable receivers = null;
    private MessageQueue sendQueue;
    private MediaBandwidthManager bitrateConfig;
    private final Object lock = new Object();
    private Thread thread = null;
    private boolean running = false;
    private int frameWidth;
    private int frameHeight;
    /**
     * Kept across loop iterations so that short per-packet delays add up to one sleep; it is
     * capped at maxDelay and reset only after a sleep.
     */
    private int sendDelayAccum = 0;
    private int minSleep = 10;
    private int maxDelay = 40;
    private int queueThreshold = 2;
    private int queueDivisor = 4;
    /**
     * A value of -1 turns off dropping of late packets.
     */
    private int maxSendDelayMs;

    public VideoSender(RtpSession aOutput)
    {
        receivers = new Hashtable();
        // sendQueue is still null at this point, which is why setTarget checks it before clearing.
        setTarget(aOutput);
        bitrateConfig = BandwidthManager.getInstance().getMediaManager(Constants2.VIDEO);

        // Setup queue for outgoing packets
        sendQueue = new MessageQueue();

        // Set the max send delay if the property is set
        maxSendDelayMs = -1;
        String sMaxSendDelayMs = System.getProperty("mstar.max_send_delay.video");
        if (sMaxSendDelayMs != null) {
            // A value that is not a number makes parseInt throw NumberFormatException out of the
            // constructor.
            maxSendDelayMs = Integer.parseInt(sMaxSendDelayMs);
            System.out.println("VideoSender using max send delay: " + maxSendDelayMs + " ms");
        }
    }

    public void setTarget(RtpSession aOutput)
    {
        // A null session leaves the target and receivers unchanged, but the queue below is still
        // cleared.
        if(aOutput!=null)
        {
            currentTarget = aOutput;
            frameWidth = currentTarget.getFrameWidth();
            frameHeight = currentTarget.getFrameHeight();

            // Any receivers added earlier are discarded, so the new target becomes the only one.
            receivers.clear();
            receivers.put(aOutput, aOutput);
        }

        if(sendQueue!=null)
            sendQueue.clear();
    }

    public void addReceiver(RtpSession aOutput)
    {
        if(aOutput!=null)
        {
            receivers.put(aOutput, aOutput);
        }
    }

    public void removeReceiver(RtpSession aOutput)
    {
        if(receivers!=null)
        {
            receivers.remove(aOutput);
        }
    }

    public void setFrameWidth(int aFrameWidth)
    {
        // Only the width changes and frameHeight is kept; queued packets are discarded.
        frameWidth = aFrameWidth;
        if(sendQueue!=null)
            sendQueue.clear();
    }


    /**
     * Starts a new thread calling the run-method.
     * Returns immediately.
     */
    public void start()
    {
        synchronized(lock)
        {
            running = true;
            // Wakes the run thread if it is blocked in lock.wait while stopped; a thread is
            // created only when none exists.
            lock.notifyAll();
            if (thread == null)
            {
                thread = ThreadUtil.createThread(this, "mStar - VideoSender");
                thread.start();
            }
        }
    }


    /**
     * Stops sending
     */
    public void stop()
    {
        synchronized(lock)
        {
            try {
                // Only lowers the flag; the run thread notices it at the top of its next
                // iteration.
                running = false;
            }
            catch (Exception e) {
                System.out.println("VideoSender.stop");
                e.printStackTrace();
            }
        }
    }


    /**
     * Stops sending and removes the thread
     */
    public void shutdown() {
        synchronized(lock)
        {
            if(thread==null) {
                return;
            }

            try {
                stop();
                // Clearing thread ends the while condition in run, and notifyAll wakes a thread
                // waiting while stopped so it can break. A later start creates a fresh thread.
                thread = null;
                lock.notifyAll();
            }
            catch (Exception e) {
                System.out.println("VideoSender.shutdown");
                e.printStackTrace();
            }
        }
    }

    public void enqueue(Object msg) {
        sendQueue.put(msg);
    }

    public void run()
    {
        TokenBucket tokenBucket = null;
        // Divides both bucket size and rate; with 1 it leaves the values unchanged.
        int tbDiv = 1;
        String tbProp = System.getProperty("mstar.tb.video");
        if("true".equals(tbProp)) {
            System.out.println("VideoSender using TokenBucket for send rate control");
            tokenBucket = new TokenBucket();
            int tbMode = 0;
            String tbModeProp = System.getProperty("mstar.tb_mode.video");
            if(tbModeProp!=null) {
                tbMode = Integer.parseInt(tbModeProp);
            }
            System.out.println("VideoSender using TokenBucket mode " + tbMode);
            tokenBucket.setMode(tbMode);
            // Sized in bytes and passed to the bucket in bits. For example, an MTU of 1500 gives
            // 6000 bytes, passed as 48000.
            int tbBucketSize = 4 * BandwidthManager.getMtu(bitrateConfig.getMediaName());
            String tbBucketSizeProp = System.getProperty("mstar.max_burst.video");
            if(tbBucketSizeProp!=null) {
                tbBucketSize = Integer.parseInt(tbBucketSizeProp);
            }
            System.out.println("VideoSender using TokenBucket bucket size " + tbBucketSize + " bytes");
            tokenBucket.setBucketSize((tbBucketSize * 8)/tbDiv);
            tokenBucket.setRate(bitrateConfig.getCurrentBandwidth()/tbDiv);
        }
        Buffer aBuf = null;
        Object o = null;
        RtpPacket p = null;
        while (thread == Thread.currentThread())
        {
            try
            {
                int delay;
                int packageSize = 0;

                // Wait while sending is stopped
                synchronized(lock)
                {
                    while (!running && thread == Thread.currentThread()) {
                        lock.wait();
                    }
                }
                // Checked again after waking, because shutdown may have cleared thread while it
                // waited.
                if (thread != Thread.currentThread()) {
                    break;
                }

                // Get the next packet from the queue
                o = takeNextPacket();

                // Get package size and buffer reference.
                if(o instanceof RtpPacket) {
                    // For objects that are not RtpPacket, packageSize stays 0, so they cost no
                    // tokens and add getSendDuration(0) of delay.
                    p = (RtpPacket)o;
                    packageSize = p.getLength();
                    aBuf = p.getBuffer();
                }
                else {
                    aBuf = null;
                }

                // send through the token bucket
                if(tokenBucket != null) {
                    // The rate is refreshed for each packet so that bandwidth changes take effect
                    // right away.
                    tokenBucket.setRate(bitrateConfig.getCurrentBandwidth()/tbDiv);
                    // A denied packet is neither sent nor requeued, but its buffer is still
                    // returned to the pool below.
                    if(tokenBucket.consume((packageSize * 8)/tbDiv)) {
                        Enumeration elements = receivers.elements();
                        while(elements.hasMoreElements())
                        {
                            ((RtpSession)(elements.nextElement())).send(o, frameWidth, frameHeight);
                        }
                    }
                    else {
                        System.err.println("****  TokenBucket denied send request!! ****");
                    }
                    if(aBuf != null) {
                        // Returned only after every receiver has sent, since all of them use the
                        // same buffer.
                        aBuf.returnToPool();
                    }
                    if(sendQueue.size() > 20) {
                        System.out.println("Queue size: " + sendQueue.size());
                    }
                }
                else {
                    Enumeration elements = receivers.elements();
                    while(elements.hasMoreElements())
                    {
                        ((RtpSession)(elements.nextElement())).send(o, frameWidth, frameHeight);
                    }
                    if(aBuf!=null) {
                        aBuf.returnToPool();
                    }

                    delay = bitrateConfig.getSendDuration(packageSize);

                    // Adjust when queue grows
                    if(sendQueue.size() > queueThreshold) {
                        // With more than two packets waiting, the delay is quartered; for example
                        // 20 ms becomes 5 ms, so the backlog drains faster.
                        delay = delay / queueDivisor;
                    }

                    // Accumulate added delay
                    sendDelayAccum += delay;
                    // For example, delays of 4, 4 and 4 ms reach 12, which is at least minSleep,
                    // so the thread sleeps 12 ms and resets. Any total is cut to 40 ms.
                    if(sendDelayAccum > maxDelay)
                        sendDelayAccum = maxDelay;

                    // Sleep once enough delay has accumulated
                    try
                    {
                        if(sendDelayAccum>=minSleep)
                        {
                            Thread.sleep( sendDelayAccum );
                            sendDelayAccum = 0;
                        }
                    }
                    catch(Exception e) {
                    }
                }

            }
            catch (Throwable th)  { // Safety measure in order to prevent the thread from shutting down
                // Catching every Throwable keeps one failing send from ending the loop.
                th.printStackTrace();
            }
        } // End of outer-loop
    }

    private Object takeNextPacket() {
        // Converts milliseconds to 90 kHz ticks kept to 32 bits, the same units as the buffer time
        // stamp. For example, now at 1000 ms gives 90000; a stamp of 81000 leaves a difference of
        // 9000, which is divided by 90 to give 100 ms.
        long nowClamped = (System.currentTimeMillis() & 0xffffffffL) * 90 & 0xffffffffL;
        Object nextPacket = null;

        // Keeps taking until an item is accepted; it returns null if thread was changed before
        // anything was taken.
        while(thread == Thread.currentThread()) {

            // Pick next work element
            nextPacket = sendQueue.take();
            nowClamped = (System.currentTimeMillis() & 0xffffffffL) * 90 & 0xffffffffL;

            // If packet is no longer valid to send, throw it back and take another one.
            if (nextPacket instanceof RtpPacket) {
                RtpPacket packet = (RtpPacket) nextPacket;
                Buffer buf = packet.getBuffer();
                if (buf == null) {
                    System.out.println("VideoSender found queued ROOS without special buffer");
                    // Packets without a buffer are handed on without the age check.
                    break;
                } else {
                    long timeStampClamped = buf.getTimeStamp() & 0xffffffffL;
                    long timeDiffMs = (nowClamped - timeStampClamped) / 90;
                    // Is the send limit set, and is the packet deemed unworthy?
                    if(maxSendDelayMs != -1 && timeDiffMs > maxSendDelayMs) {
                        // The dropped packet's buffer goes back to the pool here, because run
                        // never sees this packet.
                        buf.returnToPool();
                        System.out.println("Dropping late packet: " + timeDiffMs + " > " + maxSendDelayMs + " ms (now: " + nowClamped + ", sample time: " + timeStampClamped + ", clamped: " + (nowClamped & 0xffffffffL) + ")");
                        // Go again
                    } else {
                        break;
                    }
                }
            } else {
                System.out.println("VideoSender found queued object != ROOS: " + nextPacket.getClass().getName());
                // Queued objects that are not packets are handed on unchecked.
                break;
            }
        }
        return nextPacket;

    }


}
