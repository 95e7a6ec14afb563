/*
 * Lets items pile up in the inherited items vector until their count passes capacity2, then
 * releases the oldest one: in direct mode it is removed and handed at once to the callback target,
 * otherwise waiting threads are woken with notifyAll.
 */
package unnamed;

public class BaseEventQueue extends MessageQueue {
    
    public int capacity2;

    public BaseEventQueue(int buffersize) {
        // Zero is allowed and makes every put overflow at once.
        if (buffersize < 0) {
            throw new IllegalArgumentException("Illegal buffer size: " + buffersize + " < 0");
        }
        this.capacity2 = buffersize;
    }
    
    public int getCapacity2() {
        return this.capacity2;
    }
    
    public void setCapacity2(int anInt) {
        if (anInt < 0) {
            throw new IllegalArgumentException("Illegal buffer size: " + anInt + " < 0");                               
        }
        this.capacity2 = anInt;
    }
    
    public boolean isEmptyLocked() {
        // True while the count is at most capacity2; with capacity 2, the third item makes it
        // false.
        return this.items.size() <= this.capacity2;
    }
    
    public void put(Object buffer) {
        if (this.direct) {
            this.items.addElement(buffer);
            if (!this.isEmptyLocked()) {
                // Only one item leaves per put, so a queue at capacity stays at capacity.
                Object data = this.items.remove(0);
                if (super.callbackTarget != null && data != null) {
                    super.callbackTarget.handleEvent(data, super.callbackData);
                }
            }
        } else {
            synchronized (this) {
                this.items.addElement(buffer);
                if (!this.isEmptyLocked()) {
                    try {
                        this.notifyAll();
                    } catch (IllegalMonitorStateException e) {
                    } 
                }
            }
        }
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(",bufsize=");
        buf.append(this.capacity2);
        return buf.toString();
    }

}
