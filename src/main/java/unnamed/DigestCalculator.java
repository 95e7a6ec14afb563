package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digest answer to an authentication challenge (RFC 2617). Without a client nonce it is
 * KD(H(A1), nonce ":" H(A2)), the form for challenges without qop; with one it is the qop=auth form
 * for the first request on the nonce (nonce-count 00000001).
 */
public class DigestCalculator {

	private static final String NONCE_COUNT = "00000001";

	private String digest;

	public void compute(String realm, String userName, String uri, String nonce, String password,
			String method, String cnonce, String algorithm) throws NoSuchAlgorithmException {
		String ha1 = hash(userName + ":" + realm + ":" + password, algorithm);
		String ha2 = hash(method + ":" + uri, algorithm);
		if (cnonce == null) {
			digest = hash(ha1 + ":" + nonce + ":" + ha2, algorithm);
		}
		else {
			digest = hash(ha1 + ":" + nonce + ":" + NONCE_COUNT + ":" + cnonce + ":auth:" + ha2, algorithm);
		}
	}

	public String getDigest() {
		return digest;
	}

	private static String hash(String text, String algorithm) throws NoSuchAlgorithmException {
		byte[] bytes = MessageDigest.getInstance(algorithm).digest(Utf8.encodeUtf8(text));
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			hex.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			hex.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return hex.toString();
	}
}
