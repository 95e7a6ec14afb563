package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-block DES as VNC uses it (its authentication and its password file), on the JDK's
 * javax.crypto. VNC's DES takes each key byte with its bits in reverse order, so the key
 * bytes are mirrored here; callers pass the password bytes as they are. Only the first
 * 8 key bytes count; a shorter key is zero-padded.
 */

public final class DesCipher
{
	
	private final Cipher encrypter;
	
	private final Cipher decrypter;
	
	
	public DesCipher(byte[] key)
	{
		byte[] k = new byte[8];
		for (int i = 0; (i < 8) && (i < key.length); i++)
		{
			int b = key[i] & 0xff;
			int r = 0;
			for (int bit = 0; bit < 8; bit++)
			{
				r = (r << 1) | ((b >> bit) & 1);
			}
			k[i] = (byte) r;
		}
		
		try
		{
			SecretKeySpec ks = new SecretKeySpec(k, "DES");
			this.encrypter = Cipher.getInstance("DES/ECB/NoPadding");
			this.encrypter.init(Cipher.ENCRYPT_MODE, ks);
			this.decrypter = Cipher.getInstance("DES/ECB/NoPadding");
			this.decrypter.init(Cipher.DECRYPT_MODE, ks);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("DES is not available: " + e);
		}
	}
	
	
	/**
	 * Encrypts the 8 bytes of in from inOff into out from outOff.
	 */
	
	public void encrypt(byte[] in, int inOff, byte[] out, int outOff)
	{
		run(this.encrypter, in, inOff, out, outOff);
	}
	
	
	/**
	 * Decrypts the 8 bytes of in from inOff into out from outOff.
	 */
	
	public void decrypt(byte[] in, int inOff, byte[] out, int outOff)
	{
		run(this.decrypter, in, inOff, out, outOff);
	}
	
	
	private static void run(Cipher c, byte[] in, int inOff, byte[] out, int outOff)
	{
		try
		{
			c.doFinal(in, inOff, 8, out, outOff);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("DES block: " + e);
		}
	}
}
