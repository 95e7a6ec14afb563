package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import prineto.client.ClientUtils;

/** SDP text parsed into a SessionDescription and printed back. */
public class SessionDescriptionTest {

	private static final String SDP =
		"v=0\n"
		+ "o=alice 2890844526 2890842807 IN IP4 10.47.16.5\n"
		+ "s=Seminar\n"
		+ "i=A talk\n"
		+ "c=IN IP4 224.2.17.12/127\n"
		+ "b=AS:256\n"
		+ "t=2873397496 2873404696\n"
		+ "k=clear:secret\n"
		+ "a=recvonly\n"
		+ "a=restrict.web.no-dist\n"
		+ "m=audio 49170 RTP/AVP 0\n"
		+ "a=sendport:49172\n"
		+ "m=video 51372 RTP/AVP 96\n"
		+ "c=IN IP4 224.2.17.13/64\n"
		+ "b=AS:64\n"
		+ "k=base64:c2VjcmV0\n"
		+ "a=rtpmap:96 H264/90000\n";

	/** Two media, attributes and keys come back as written, and parse again to the same session. */
	@Test
	public void printsBackWhatItParsed() throws Exception {
		SessionDescription s = new SessionDescription(SDP);
		assertEquals(SDP, s.toString());

		assertEquals("Seminar", s.name);
		assertEquals("clear:secret", s.encryptionKey);
		assertEquals(256, s.timing.value);
		assertEquals("recvonly", s.getAttribute("recvonly"));
		assertEquals(2, s.media.length);
		assertEquals(Constants2.AUDIO, s.media[0].getMediaType());
		assertEquals("224.2.17.12", s.media[0].getAddress());
		assertEquals("49172", s.media[0].getSendPort());
		assertEquals("224.2.17.13", s.media[1].getAddress());
		assertEquals("base64:c2VjcmV0", s.media[1].encryptionKey);
		assertEquals("H264", SessionDescription.getEncoding(s, 1));
		assertEquals(127, s.getTtl());
		assertTrue(s.isValid());
		assertTrue(s.isMulticast());

		SessionDescription again = new SessionDescription(s.toString());
		assertTrue(again.isSameAs(s));
		assertEquals(s.getId(), again.getId());
	}

	/** A recording played locally has each medium moved to the loopback, as CommandLine does. */
	@Test
	public void aMediumMadeLocalIsOnTheLoopback() throws Exception {
		SessionDescription s = new SessionDescription(SDP.replace("224.2.17.13/64", "10.47.16.5"));
		for (int i = 0; i < s.media.length; i++) {
			s.media[i].setAddress("127.0.0.1");
			s.media[i].setPort("0");
			s.media[i].setAddressCount("0");
			assertTrue(s.media[i].connection, s.media[i].isLoopback());
		}
	}

	/** No text (a SIP INVITE without a body) is refused as unreadable SDP, as a malformed line is. */
	@Test
	public void noTextIsRefusedLikeBadText() {
		String[] texts = { null, "v=0\nnot a line\n" };
		for (int i = 0; i < texts.length; i++) {
			try {
				SdpUtils.rewriteSdp(texts[i], "agent", "127.0.0.1");
				fail("read: " + texts[i]);
			} catch (java.net.ProtocolException expected) {
			}
		}
	}

	/** The net-less and peer-to-peer sessions the client builds read back to themselves. */
	@Test
	public void clientSessionsParseBack() throws Exception {
		SessionDescription netless = ClientUtils.getNetlessSDP();
		SessionDescription back = new SessionDescription(netless.toString());
		assertTrue(back.isSameAs(netless));
		String[] types = { Constants2.MSTAR_CONTROL, Constants2.AUDIO, Constants2.VIDEO,
			Constants2.WEB, Constants2.WB_RELIABLE, Constants2.WB_BEST_EFFORT };
		assertEquals(types.length, back.media.length);
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], back.media[i].getMediaType());
		assertTrue(back.isValid());
		assertTrue(back.isBypass());
		assertFalse(ClientUtils.isPeerToPeerSDP(back));

		SessionDescription p2p = ClientUtils.getPeerToPeerSDP("127.0.0.1", "des", "clear:secret");
		back = new SessionDescription(p2p.toString());
		assertTrue(back.isSameAs(p2p));
		assertTrue(ClientUtils.isPeerToPeerSDP(back));
		assertEquals("alg=des,blm=cbc,pad=pkcs5padding", back.getCipher());
		assertEquals("clear:secret", back.encryptionKey);
		assertEquals(64, back.getTtl());
		assertTrue(back.isValid());
	}
}
