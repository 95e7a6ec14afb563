/*
 * Keeps QueueEntry objects ordered by time for one recorder and releases the head once more than
 * the capacity are held, straight to the callback in direct mode or by waking waiters otherwise.
 * Prioritized entries are matched by source ssrc and 16-bit sequence number, both when inserting,
 * where qe.time may be replaced by an estimate from its neighbours, and when removing a run of
 * sequence numbers. Every public method synchronizes on the queue, so the direct-mode callback
 * runs while its monitor is held.
 */
package unnamed;

public class EventQueue2 extends BaseEventQueue {
    
    private static final boolean debug = false;
    public static final int MIN_GAP = 20;
    public static final int MAX_PACKET_SIZE = 1500;

    public EventQueue2(int buffersize) {
        super(buffersize);
    }

    public synchronized int removeMatching(int ssrc, short sequence, long maxDropped) {
        // Sequences are compared as plain 0..65535 values: for 65530 with maxDropped 10 the window
        // is 65530..65540, so a wrapped number such as 3 is not removed.
        int last = sequence & '\uffff';
        long largest = (long)last + maxDropped;
        int removed = 0;
        int index = this.items.size() - 1;
        // Walking from the end keeps removals from shifting entries not yet visited.
        while (index >= 0) {
            QueueEntry qe = (QueueEntry)this.items.elementAt(index);
            if (qe.prioritized && ssrc == qe.source.ssrc) {
                int check = qe.source.sequence & '\uffff';
                if (check >= last && (long)check <= largest) {
                    this.items.removeElementAt(index);
                    ++removed;
                }
            }
            --index;
        }
        return removed;
    }

    public synchronized QueueEntry peek() {
        if (this.items.isEmpty()) {
            return null;
        }
        return (QueueEntry)this.items.firstElement();
    }

    public synchronized void put(Object buffer) {
        if (buffer instanceof QueueEntry) {
            this.addPacket((QueueEntry)buffer);
        } else {
            throw new IllegalArgumentException("Object type not supported: " + buffer.getClass().getName());
        }
    }

    public synchronized void addPacket(QueueEntry qe) {
        this.insertSorted(qe);
        // The entry is sorted in first, so the one released on overflow is the head after sorting.
        if (!this.isEmptyLocked()) {
            if (this.direct) {
                QueueEntry data = (QueueEntry)this.items.remove(0);
                if (super.callbackTarget != null && data != null) {
                    super.callbackTarget.handleEvent(data, super.callbackData);
                }
            } else {
                try {
                    this.notifyAll();
                }
                catch (IllegalMonitorStateException e) {
                }
            }
        }
    }

    /**
     * Inserts an entry ordered by time. A prioritized entry close in sequence to an
     * entry of the same source gets its time estimated from the neighbouring entries.
     */
    public synchronized void insertSorted(QueueEntry qe) {
        if (qe.prioritized) {
            int insertPos1;
            boolean first = true;
            int nextAudio = -1;
            short offset1 = qe.source.sequence;
            int offset2 = qe.source.ssrc;
            insertPos1 = this.items.size() - 1;
            // Scans backwards over same-source prioritized entries; nextAudio ends at the nearest
            // one whose sequence test failed, or stays -1 if none was seen.
            while (insertPos1 >= 0) {
                QueueEntry audio = (QueueEntry)this.items.elementAt(insertPos1);
                if (audio.prioritized && offset2 == audio.source.ssrc) {
                    if (NetUtil3.unsignedShortDiff(audio.source.sequence, offset1) < 3000L) {
                        // When the newest same-source entry passes the test, qe keeps its own time
                        // and the search may run to the queue end.
                        if (first) {
                            nextAudio = this.items.size();
                        } else {
                            QueueEntry nextQe = (QueueEntry)this.items.elementAt(nextAudio);
                            long seqDelta = NetUtil3.unsignedShortDiff(offset1, nextQe.source.sequence);
                            // Assumes 20 per sequence step back from the later entry; e.g.
                            // nextQe.time 1000 and seqDelta 5 give 900.
                            long estDelta = nextQe.time - 20L * seqDelta;
                            // If that lands before the earlier neighbour, the time is interpolated
                            // instead: audio.time 950 and fullDelta 10 give ratio 0.5 and 1000 -
                            // 50 * 0.5 = 975.
                            if (estDelta < audio.time) {
                                long fullDelta = NetUtil3.unsignedShortDiff(audio.source.sequence, nextQe.source.sequence);
                                double dratio = (double)seqDelta * 1.0 / (double)fullDelta;
                                estDelta = nextQe.time - (long)((double)(nextQe.time - audio.time) * dratio);
                            }
                            qe.time = estDelta;
                        }
                        // Inserts before the first entry between the two neighbours whose time is
                        // not earlier, or at nextAudio if there is none.
                        int actualPos = nextAudio;
                        int k = insertPos1 + 1;
                        while (k < nextAudio) {
                            QueueEntry later = (QueueEntry)this.items.elementAt(k);
                            if (qe.time <= later.time) {
                                actualPos = k;
                                break;
                            }
                            ++k;
                        }
                        this.items.insertElementAt(qe, actualPos);
                        return;
                    }
                    if (first) {
                        first = false;
                    }
                    nextAudio = insertPos1;
                }
                --insertPos1;
            }
            // No entry passed the test: qe goes after the last entry earlier than it, searching
            // only before the nearest failing same-source entry, or the whole queue when there was
            // none, and at the front if none is earlier.
            if (nextAudio == -1) {
                nextAudio = this.items.size();
            }
            insertPos1 = nextAudio - 1;
            while (insertPos1 >= 0) {
                if (((QueueEntry)this.items.elementAt(insertPos1)).time < qe.time) {
                    this.items.insertElementAt(qe, insertPos1 + 1);
                    return;
                }
                --insertPos1;
            }
            this.items.insertElementAt(qe, 0);
        } else {
            // Non-prioritized entries skip all ordering and go to the end.
            this.items.addElement(qe);
        }
    }

}
