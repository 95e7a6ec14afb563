/*
 * Queue of ControlPacket objects that releases them strictly in sequence order. put keeps items
 * sorted by sequence and drops duplicates, and isEmptyLocked reports empty while the head is not
 * nextSeq. take, or callback delivery in direct mode, advances nextSeq. skip marks sequences that
 * will not arrive, either by advancing nextSeq or by setting their bit in received, which take
 * later steps over. Sequences are shorts, so incrementing 32767 wraps to -32768.
 */
package unnamed;

import java.util.BitSet;

public class JitterBuffer extends MessageQueue
{

    public JitterBuffer()
    {
        // One bit per possible short value, indexed by seq & 0xffff, so sequence -1 uses bit
        // 65535.
        received = new BitSet(0x10000);
    }

    public synchronized void resetTo(short seq)
    {
        clear();
        received = new BitSet(0x10000);
        nextSeq = seq;
        started = true;
    }

    /**
     * Treats a queue whose head is not nextSeq as empty, so consumers wait until the gap fills; it
     * takes no lock itself, and put and skip call it inside synchronized code.
     */
    public boolean isEmptyLocked()
    {
        if(isEmpty())
            return true;
        ControlPacket controlpacket = (ControlPacket)items.firstElement();
        return controlpacket.sequence != nextSeq;
    }

    public void put(Object obj)
    {
        if(!(obj instanceof ControlPacket))
            return;
        ControlPacket controlpacket = (ControlPacket)obj;
        short seq = controlpacket.sequence;
        boolean flag = false;
        synchronized(this)
        {
            // The first packet seen, or the first skip, fixes the starting sequence.
            if(!started)
            {
                nextSeq = seq;
                started = true;
            }
            if(seq == nextSeq)
            {
                items.insertElementAt(controlpacket, 0);
                // In direct mode delivery happens further down; otherwise any thread waiting on
                // this queue is woken.
                if(direct)
                    flag = true;
                else
                    try
                    {
                        notifyAll();
                    }
                    catch(IllegalMonitorStateException illegalmonitorstateexception) { }
            } else
            if(NetUtil3.isRecentShort(nextSeq, seq))
            {
                // Other packets accepted by isRecentShort(nextSeq, seq) go before the first queued
                // packet for which isRecentShort(seq, queued) holds, or at the end; a packet whose
                // sequence is already queued is dropped, as is any packet failing both earlier
                // checks.
                int count = size();
                for(int index = 0; index < count; index++)
                {
                    ControlPacket queued = (ControlPacket)items.elementAt(index);
                    if(queued.sequence == seq)
                        return;
                    if(NetUtil3.isRecentShort(seq, queued.sequence))
                    {
                        items.insertElementAt(controlpacket, index);
                        return;
                    }
                }

                items.addElement(controlpacket);
            }
        }
        if(flag && super.callbackTarget != null)
            synchronized(this)
            {
                // Hands over every packet now in order: with nextSeq 4 and queue 4, 5, 7 it
                // delivers 4 and 5 and stops with nextSeq 6.
                while(!isEmptyLocked()) 
                {
                    Object head = items.remove(0);
                    if(head != null)
                        super.callbackTarget.handleEvent(head, super.callbackData);
                    nextSeq++;
                }
            }
    }

    public synchronized Object take()
    {
        Object obj = super.take();
        nextSeq++;
        // After passing the taken packet, also steps over sequences that skip marked, clearing
        // their bits: with nextSeq 5 and bits 6 and 7 set, taking 5 leaves nextSeq at 8.
        for(; received.get(nextSeq & 0xffff); nextSeq++)
            received.clear(nextSeq & 0xffff);

        return obj;
    }

    /**
     * Marks count sequences from first as never coming and removes any queued packet carrying one
     * of them; skip(10, 3) with nextSeq 10 moves nextSeq to 13.
     */
    public synchronized void skip(int first, int count)
    {
        // The cast wraps first into the same short range as packet sequences.
        short seq = (short)first;
        if(!started)
        {
            nextSeq = seq;
            started = true;
        }
        for(int step = 0; step < count; step++)
        {
            if(seq == nextSeq)
                nextSeq++;
            else
            if(NetUtil3.isRecentShort(nextSeq, seq))
                received.set(seq & 0xffff);
            for(int index = items.size() - 1; index >= 0; index--)
            {
                ControlPacket controlpacket = (ControlPacket)items.elementAt(index);
                if(controlpacket.sequence == seq)
                    items.remove(index);
            }

            seq++;
        }
        // packets held behind the skipped ones go on now
        if(!isEmptyLocked())
            if(direct)
                put(items.remove(0));
            else
                notifyAll();
    }

    public short nextSeq;
    public boolean started;
    public BitSet received;
}
