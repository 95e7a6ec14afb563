package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DesCipherTest {

	/**
	 * Known answer from the DES standard's worked example: key 133457799BBCDFF1, plaintext
	 * 0123456789ABCDEF, ciphertext 85E813540F0AB405. DesCipher mirrors each key byte's bits as
	 * VNC's DES does, so it gets the key bytes mirrored (0x13 = 00010011 -> 11001000 = 0xC8).
	 * The block sits at offset 8, where the VNC handshake puts its second one.
	 */
	@Test
	public void encryptsTheKnownAnswerAndDecryptsItBack() {
		byte[] key = { (byte) 0xC8, (byte) 0x2C, (byte) 0xEA, (byte) 0x9E,
				(byte) 0xD9, (byte) 0x3D, (byte) 0xFB, (byte) 0x8F };
		byte[] plain = { 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };
		byte[] expected = { (byte) 0x85, (byte) 0xE8, 0x13, 0x54, 0x0F, 0x0A, (byte) 0xB4, 0x05 };

		byte[] out = new byte[16];
		new DesCipher(key).encrypt(plain, 8, out, 8);
		byte[] cipher = new byte[8];
		System.arraycopy(out, 8, cipher, 0, 8);
		assertArrayEquals(expected, cipher);

		byte[] back = new byte[16];
		new DesCipher(key).decrypt(out, 8, back, 8);
		assertArrayEquals(plain, back);
	}
}
