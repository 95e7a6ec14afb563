package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** An RTCP compound packet written by RtcpPacket and parsed back, at the start of a buffer and further in. */
public class RtcpPacketTest {

	/**
	 * SR (with a report block and 4 bytes of profile extension) + SDES + BYE. The parser must
	 * step over the extension by the SR's length field wherever the compound starts.
	 */
	@Test
	public void senderReportSdesAndByeParseBack() {
		int[] offsets = {0, 8};
		for (int k = 0; k < offsets.length; k++) {
			int start = offsets[k];
			byte[] buf = new byte[512];
			int end = writeCompound(buf, start);

			RtcpPacket sr = new RtcpPacket();
			sr.parse(buf, end, start);
			assertEquals(RtcpPacket.RTCP_SR, sr.packetType);
			assertEquals(1111, sr.ssrc);
			assertEquals(0x0123456789abcdefL, sr.senderInfo.ntpTimestamp);
			assertEquals(90000, sr.senderInfo.rtpTimestamp);
			assertEquals(12, sr.senderInfo.packetCount);
			assertEquals(1920, sr.senderInfo.octetCount);
			ReceiverReport rr = sr.receiverReports;
			assertEquals(2222, rr.ssrc);
			assertEquals(64, rr.fractionLost);
			assertEquals(-3, rr.cumulativeLost);
			assertEquals(70000, rr.extendedSeqNum);
			assertEquals(55, rr.jitter);
			assertNull(rr.nextReport);

			RtcpPacket sdes = sr.nextPacket;
			assertNotNull("packet after SR at offset " + start, sdes);
			assertEquals(RtcpPacket.RTCP_SDES, sdes.packetType);
			SdesChunk chunk = sdes.sdesChunks;
			assertEquals(1111, chunk.ssrc);
			assertEquals("alice@host", chunk.attribute.data);
			assertEquals("Alice \u00c5", chunk.attribute.next.data);
			assertEquals(8, chunk.attribute.next.next.type);
			assertEquals("x-app", chunk.attribute.next.next.prefixName);
			assertEquals("v1", chunk.attribute.next.next.data);
			assertNull(chunk.attribute.next.next.next);

			RtcpPacket bye = sdes.nextPacket;
			assertEquals(RtcpPacket.RTCP_BYE, bye.packetType);
			assertEquals(2, bye.count);
			assertEquals(1111, bye.byePacket.ssrcs[0]);
			assertEquals(3333, bye.byePacket.ssrcs[1]);
			assertEquals("leaving", bye.byePacket.data);
			assertNull(bye.nextPacket);
		}
	}

	/** Writes the compound at start and returns the offset just past it. */
	private static int writeCompound(byte[] buf, int start) {
		RtcpPacket sr = new RtcpPacket();
		sr.packetType = RtcpPacket.RTCP_SR;
		sr.ssrc = 1111;
		sr.count = 1;
		sr.senderInfo = new SenderInfo();
		sr.senderInfo.ntpTimestamp = 0x0123456789abcdefL;
		sr.senderInfo.rtpTimestamp = 90000;
		sr.senderInfo.packetCount = 12;
		sr.senderInfo.octetCount = 1920;
		sr.receiverReports = new ReceiverReport();
		sr.receiverReports.ssrc = 2222;
		sr.receiverReports.fractionLost = 64;
		sr.receiverReports.cumulativeLost = -3;
		sr.receiverReports.extendedSeqNum = 70000;
		sr.receiverReports.jitter = 55;
		int pos = start + sr.write(buf, start);
		// profile-specific extension: four bytes more, one word more in the length field
		buf[pos++] = 9; buf[pos++] = 9; buf[pos++] = 9; buf[pos++] = 9;
		buf[start + 3]++;

		RtcpPacket sdes = new RtcpPacket();
		sdes.packetType = RtcpPacket.RTCP_SDES;
		sdes.count = 1;
		sdes.sdesChunks = new SdesChunk();
		sdes.sdesChunks.ssrc = 1111;
		SdesItem cname = item(1, "alice@host");
		cname.next = item(2, "Alice \u00c5");
		cname.next.next = item(8, "v1");
		cname.next.next.prefixName = "x-app";
		sdes.sdesChunks.attribute = cname;

		RtcpPacket bye = new RtcpPacket();
		bye.packetType = RtcpPacket.RTCP_BYE;
		bye.count = 2;
		bye.byePacket = new ByePacket();
		bye.byePacket.ssrcs = new int[] {1111, 3333};
		bye.byePacket.data = "leaving";
		sdes.nextPacket = bye;
		return pos + sdes.write(buf, pos);
	}

	private static SdesItem item(int type, String data) {
		SdesItem item = new SdesItem();
		item.type = type;
		item.data = data;
		return item;
	}
}
