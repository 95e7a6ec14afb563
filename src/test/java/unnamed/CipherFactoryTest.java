package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CipherFactoryTest {

	/**
	 * Per algorithm, as the sockets and the recorder use a cipher: four bytes through update,
	 * the packet through process; the same packet again gives the same bytes (each packet
	 * stands alone), and the receiving cipher gives both parts back in one process call.
	 * The last DES key is a 6-byte password that SessionLauncher marks for padding (VRF=FALSE).
	 */
	@Test
	public void encryptsAndDecryptsEachPacketWithEachAlgorithm() throws Exception {
		String[] specs = { "alg=des,blm=cbc,pad=pkcs5padding", "alg=blowfish,blm=cbc,pad=pkcs5padding",
				"alg=aes,blm=cbc,pad=pkcs5padding", "alg=des,blm=cbc,pad=pkcs5padding" };
		String[] keys = { "ALG=DES,KEY=" + b64("8bytekey"), "ALG=BLOWFISH,KEY=" + b64("sixteen byte key"),
				"ALG=AES,KEY=" + b64("thirty-two bytes of an AES key!!"), "ALG=DES,KEY=" + b64("secret") + ",VRF=FALSE" };
		byte[] prefix = { 1, 2, 3, 4 };
		byte[] packet = new byte[32];
		for (int i = 0; i < packet.length; i++) packet[i] = (byte) (i * 7);

		for (int c = 0; c < specs.length; c++) {
			CipherSpec spec = new CipherSpec(specs[c]);
			spec.setAuth(new CipherParams(keys[c]));
			Cipher2 enc = CipherFactory.create(spec);
			enc.init(CipherConstants.ENCRYPT);
			Cipher2 dec = CipherFactory.create(spec);
			dec.init(CipherConstants.DECRYPT);

			byte[][] wire = new byte[2][enc.getOutputSize(36)];
			for (int k = 0; k < 2; k++) {
				int n = enc.update(prefix, 0, wire[k], 0, 4);
				assertEquals(specs[c], wire[k].length, n + enc.process(packet, 0, wire[k], n, 32));
			}
			assertArrayEquals(wire[0], wire[1]);

			byte[] plain = new byte[wire[0].length];
			assertEquals(specs[c], 36, dec.process(wire[0], 0, plain, 0, wire[0].length));
			assertArrayEquals(prefix, Arrays.copyOfRange(plain, 0, 4));
			assertArrayEquals(packet, Arrays.copyOfRange(plain, 4, 36));
		}
	}

	private static String b64(String s) {
		return new String(Base64Codec.encode(s.getBytes(), false));
	}
}
