package unnamed;

import java.util.Vector;

//A queue shared by a producing and a consuming thread
public class MessageQueue {
	public static final int NO_LIMIT=-1;

	//Target that receives the items when the queue is in direct mode
	public EventHandler callbackTarget=null;
	
	public Object callbackData=null;
	
	//If this is set to 'true' then the queue is a pure 'delivery' queue: items are delivered
	//synchronously (just before 'put' returns) and are not enqueued
	public boolean direct=false;

	//Storage for objects currently waiting to be taken
	public Vector items;
	
	//The maximum number of items that can be held in the Vector above; when it is reached the
	//oldest item is dropped
	public int capacity=NO_LIMIT;
	
	public MessageQueue() {
		items=new Vector();
	}

	public MessageQueue(int capacity) {
		this();
		this.capacity=capacity;
	}
	
	public void setDirect(boolean direct) {
		this.direct=direct;
	}
	
	public void setCallback(EventHandler callbackTarget, Object callbackData) {
		this.callbackTarget=callbackTarget;
		this.callbackData=callbackData;
	}

	public synchronized void clear() {
		items.removeAllElements();
	}
	
	public synchronized int size() {
		return items.size();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	//Retrieves and dequeues the first element in the queue, waiting until one is available;
	//returns null if the wait is interrupted
	public synchronized Object take() {
		try {
			while (isEmptyLocked()) {
				wait();
			}
		} catch (InterruptedException e) {
			return null;
		} catch (IllegalMonitorStateException e) {
			return null;
		}

		Object o=items.elementAt(0);
		items.removeElementAt(0);
		return o;
	}

	public void put(Object element) {
		//Deliver the message directly, instead of buffering it
		if (direct) {
			if (callbackTarget!=null && element!=null) {
				callbackTarget.handleEvent(element, callbackData);
			}
		} else {
			//Enqueue this message and signal that there is work to be done
			synchronized (this) {
				//Check if, by adding this element, I will get above the storage limit...
				if (capacity!=NO_LIMIT && items.size()>=capacity) {
					//Remove the oldest element first
					items.remove(0);
				}

				items.addElement(element);

				try {
					notifyAll();
				} catch (IllegalMonitorStateException e) {
				}
			}
		}
	}

	public synchronized boolean isEmptyLocked() {
		return this.isEmpty();
	}

	public synchronized String toString() {
		return items.toString();
	}
	
	//Set and get the maximum number of items that this queue can accept, before discarding
	//oldest items
	public void setCapacity(int capacity) {
		this.capacity=capacity;
	}
	
	public int getCapacity() {
		return capacity;
	}
}
