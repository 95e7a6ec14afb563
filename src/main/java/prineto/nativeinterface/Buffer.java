/*
 * A reusable byte array with a payload length, two timestamps and a marker flag, which can be
 * chained into a singly linked list through next. Further buffers come from the BufferHandler
 * given at construction and go back to it. So getFree and returnBuffer own the pooling, and reset
 * clears only length and marker, leaving bytes, timestamps and the link untouched.
 */
package prineto.nativeinterface;

import prineto.util.BufferHandler;

public class Buffer {
	private int size, len;
	private byte[] buf;
	private Buffer next;
	private long timestamp,sampleTime;
	private BufferHandler handler;
	private boolean marker;
	
	public Buffer(int size, BufferHandler handler) {
		this.size = size;
		this.handler = handler;
		len = 0;
		marker=false;
		next = null;
		allocateNewBuffer();
	}

	public void reset() {
		len=0;
		marker=false;
	}
	
	/**
	 * Drops the current array and makes a fresh zeroed one of the constructor's size. An array
	 * swapped in through setBuffer does not change that size.
	 */
	public void allocateNewBuffer() {
		buf=new byte[size];
	}
	
	/**
	 * After this call, getBuffer returns null until allocateNewBuffer or setBuffer runs.
	 */
	public void deallocateBuffer() {
		buf=null;
	}
	
	public byte[] getBuffer() {
		return buf;
	}

    public int getLength() {
    	return len;
    }
    
    public void setLength(int len) {
    	this.len = len;
    }

	public long getSampleTime() {
		return sampleTime;
	}

	public void setSampleTime(long sampleTime) {
		this.sampleTime = sampleTime;
	}

	public long getTimeStamp() {
		return timestamp;
	}

	public void setTimeStamp(long timestamp) {
		this.timestamp = timestamp;
	}
    
    public Buffer getNext() {
		return next;
	}

	public void setNext(Buffer next) {
		this.next = next;
	}

    public void setBuffer(byte[] buf) {
    	this.buf=buf;
    }
    
    public void setMarker(boolean m) {
    	this.marker=m;
    }
    
    public boolean getMarker() {
    	return marker;
    }
    
    /**
     * Stores length and timestamp, then either takes the next buffer from the handler or clears
     * the link, and returns that link. A writer can therefore step along a chain with b =
     * b.setLengthandGetNext(ts, n, true).
     */
    public Buffer setLengthandGetNext(long timestamp, int len, boolean getNext) {
    	this.len = len;
    	this.timestamp=timestamp;
    	if(getNext) {
    	    getNewBuffer();
    	} else {
    	    this.next=null;
    	}
    	return next;
    }
    
    /**
     * Same as setLengthandGetNext but leaves the timestamp unchanged.
     */
    public Buffer getNext(int len, boolean getNext) {
    	this.len = len;
    	if(getNext) {
    	    getNewBuffer();
    	} else {
    	    this.next=null;
    	}
    	return next;
    }
    
    public Buffer getNewBuffer() {
    	next=handler.getFree();
    	return next;
    }
    
    public void returnToPool() {
    	handler.returnBuffer(this);
    }
}
