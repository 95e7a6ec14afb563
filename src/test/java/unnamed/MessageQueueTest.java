package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The control bus's sending queue hands what is put into it to the handler, in order. */
public class MessageQueueTest {

	@Test
	public void directQueueDeliversInOrderToHandler() {
		final Vector got = new Vector();
		// Made as ControlBus makes its sender.
		QueueDispatcher queue = new Scheduler(false).createDispatcher();
		queue.setDirect(true);
		queue.setCallback(new EventHandler() {
			public Object handleEvent(Object source, Object arg) {
				got.addElement(source + "/" + arg);
				return null;
			}
		}, "ctx");
		queue.put("one");
		queue.put("two");
		queue.put("three");
		assertEquals("[one/ctx, two/ctx, three/ctx]", got.toString());
		assertTrue(queue.isEmpty());
	}
}
