package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidParameterException;

import org.junit.Test;

public class CipherSpecTest {

	/** A spec with its key, as an SDP gives them, written out and read back. */
	@Test
	public void parsesAndReadsBackWhatItWrites() throws Exception {
		byte[] key = new byte[32];
		for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 9);
		CipherSpec spec = new CipherSpec("alg=aes, blm=cbc, pad=pkcs5padding, str=256");
		spec.setAuth(new CipherParams("ALG=AES,STR=256,KEY=" + new String(Base64Codec.encode(key, false))));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		spec.writeExternal(out);
		out.close();
		CipherSpec back = new CipherSpec();
		back.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(CipherConstants.AES, back.getAlgorithm());
		assertEquals(CipherConstants.CBC, back.getBlockMode());
		assertEquals(CipherConstants.PKCS5_PADDING, back.getPaddingType());
		assertEquals(256, back.getStrength());
		assertEquals(spec.toString(), back.toString());
		assertEquals(256, back.getAuth().getStrength());
		assertArrayEquals(key, back.getAuth().getKey());
	}

	@Test
	public void rejectsBadSpecsAndKeys() {
		assertRejectedSpec("alg=rc4,blm=cbc");     // unknown algorithm
		assertRejectedSpec("alg=des,blm=xyz");     // unknown block mode
		assertRejectedSpec("alg=des,str=128");     // no such DES strength
		try {
			new CipherParams(CipherConstants.AES, new byte[10]);
			fail("accepted an 80-bit AES key");
		} catch (InvalidParameterException expected) {
		}
		try {
			new CipherSpec("alg=des,blm=cbc").setAuth(new CipherParams(CipherConstants.AES, new byte[16]));
			fail("accepted an AES key for DES");
		} catch (InvalidParameterException expected) {
		}
	}

	private static void assertRejectedSpec(String spec) {
		try {
			new CipherSpec(spec);
			fail("accepted " + spec);
		} catch (InvalidParameterException expected) {
		}
	}
}
