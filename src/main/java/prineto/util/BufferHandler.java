/*
 * Pools fixed-size native buffers in a singly linked free list: the constructor preallocates n,
 * getFree pops the head or allocates a fresh one when the list is empty, and returnBuffer resets a
 * buffer and pushes it back.
 */
package prineto.util;

import prineto.nativeinterface.Buffer;

public class BufferHandler {
	public int size;
	public int tot;
	public int numfree = 0;
	public Buffer firstfree;

	public BufferHandler(int n, int size) {
		this.size = size;
		setupBuffers(n, size);
		this.numfree = n;
		this.tot = n;
	}

	public void setupBuffers(int n, int size) {
		Buffer b = firstfree = new  Buffer(size, this);
		n--;
		Buffer nextb;

		while (n-- > 0) {
			nextb  =new Buffer(size, this);
			b.setNext(nextb);
			b = nextb;
		}

	}

	public synchronized Buffer getFree() {
		if (firstfree != null) {
			Buffer b = firstfree;
			firstfree = b.getNext();
			b.setNext(null);
			numfree--;
			return b;
		} else {
			tot++;
			return new Buffer(size,this);
		}

	}

	/**
	 * tot counts every buffer created, including those allocated on demand by getFree.
	 */
	public synchronized int getUsed() {
		return tot - numfree;
	}

	public synchronized void returnBuffer(Buffer b) { 
		numfree++;
		b.setNext(firstfree);
		b.reset();
		firstfree = b;
	}

}
