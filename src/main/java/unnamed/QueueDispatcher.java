package unnamed;

//A message queue whose deliveries are handled through a Scheduler
public class QueueDispatcher extends MessageQueue {
	public Scheduler scheduler;

	public QueueDispatcher(Scheduler scheduler) {
		super();

		this.scheduler=scheduler;
	}

	//Asks the scheduler to deliver the messages of this queue
	public void start() {
		scheduler.flush(this);
	}

	//Hands the payload to the scheduler instead of enqueueing it directly
	public void put(Object payload) {
		scheduler.enqueue(this, payload);
	}

	//Called to actually put the message into the queue
	public void deliverNow(Object message) {
		super.put(message);
	}
}
