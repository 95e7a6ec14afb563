package unnamed;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.util.Vector;

import org.junit.Test;

/** JitterBuffer hands out received RTP packets in sequence order. */
public class JitterBufferTest {

	/** Packets as a PacketBuffer2 of one source builds them, parsed as received. */
	private static ControlPacket[] received(int firstSeq, int count) {
		PacketBuffer2 sender = new PacketBuffer2(Constants2.AUDIO, 77);
		sender.setSource(77, firstSeq);
		ControlPacket[] packets = new ControlPacket[count];
		for (int i = 0; i < count; i++) {
			DatagramPacket dp = sender.buildPacket(new byte[] {(byte)i}, 0, 1, 0);
			packets[i] = new ControlPacket();
			assertTrue(packets[i].readFrom(dp));
		}
		return packets;
	}

	/** A buffer in direct mode that adds the sequence number of each packet it delivers to got. */
	private static JitterBuffer direct(final Vector got) {
		JitterBuffer buffer = new JitterBuffer();
		buffer.setDirect(true);
		buffer.setCallback(new EventHandler() {
			public Object handleEvent(Object source, Object arg) {
				got.addElement(new Integer(((ControlPacket)source).sequence));
				return null;
			}
		}, null);
		return buffer;
	}

	/** Taken in order across the sequence wrap, however they arrived (a gap would block take). */
	@Test(timeout = 5000)
	public void takeReordersAcrossTheWrap() {
		ControlPacket[] p = received(65534, 5);
		JitterBuffer buffer = new JitterBuffer();
		int[] arrival = {0, 2, 4, 1, 3};
		for (int i = 0; i < arrival.length; i++)
			buffer.put(p[arrival[i]]);
		for (int i = 0; i < p.length; i++)
			assertSame(p[i], buffer.take());
		assertTrue(buffer.isEmpty());
	}

	/** In direct mode a packet after a gap waits for the gap to fill or be skipped. */
	@Test
	public void directDeliveryWaitsForGapsAndSkips() {
		ControlPacket[] p = received(100, 5);
		Vector got = new Vector();
		JitterBuffer buffer = direct(got);
		buffer.put(p[0]);
		buffer.put(p[2]);
		assertEquals("[100]", got.toString());
		buffer.put(p[1]);
		assertEquals("[100, 101, 102]", got.toString());
		buffer.skip(103, 1);
		buffer.put(p[4]);
		assertEquals("[100, 101, 102, 104]", got.toString());
	}

	/** A repair that arrives twice while a gap is open is delivered once and holds nothing up. */
	@Test
	public void aDuplicateBehindAGapDoesNotStallDirectDelivery() {
		ControlPacket[] p = received(100, 5);
		Vector got = new Vector();
		JitterBuffer buffer = direct(got);
		int[] arrival = {0, 2, 2, 1, 4, 3};
		for (int i = 0; i < arrival.length; i++)
			buffer.put(p[arrival[i]]);
		assertEquals("[100, 101, 102, 103, 104]", got.toString());
	}
}
