package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The shared timer calls its callback, and stops calling it once cancelled with the returned key. */
public class SharedTimerTest {

	private final Object lock = new Object();
	private Object key;
	private int calls;
	private Object lastSource, lastArg;

	@Test
	public void firesUntilCancelledWithItsKey() throws Exception {
		final SharedTimer timer = SharedTimer.getInstance();
		EventHandler handler = new EventHandler() {
			public Object handleEvent(Object source, Object arg) {
				synchronized (lock) {
					calls++;
					lastSource = source;
					lastArg = arg;
					// As MessageDialog does: the first call cancels the timer.
					timer.cancel(key);
					lock.notifyAll();
				}
				return null;
			}
		};
		synchronized (lock) {
			key = timer.schedule(handler, "payload", 50, true);
			long end = System.currentTimeMillis() + 5000;
			while (calls == 0 && System.currentTimeMillis() < end) {
				lock.wait(end - System.currentTimeMillis());
			}
		}
		Thread.sleep(400);
		synchronized (lock) {
			assertEquals(1, calls);
			assertSame(timer, lastSource);
			assertEquals("payload", lastArg);
		}
		assertFalse(timer.isScheduled("payload"));
	}
}
