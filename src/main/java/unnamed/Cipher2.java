package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher set up from a CipherSpec and the key it carries (its auth CipherParams), on
 * the JDK's javax.crypto. After init gives the direction, each process call handles one whole
 * packet and leaves the cipher ready for the next, which starts again from the spec's init
 * vector (all zero bytes when the spec gives none). The algorithms extend it
 * (prineto.security.crypto.DESCipher, BlowfishCipher, AESCipher); CipherFactory makes them.
 */

public abstract class Cipher2
{
	
	private final Cipher cipher;
	
	private final SecretKeySpec key;
	
	/** Init vector for CBC; null in ECB mode. */
	
	private final IvParameterSpec iv;
	
	/** Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE once init has run, else 0. */
	
	private int mode;
	
	
	/**
	 * @param spec		Block mode, padding and init vector.
	 * @param name		The JDK's name of the algorithm.
	 * @param blockSize	Block size in bytes.
	 * @param key		The key, already fitted to the algorithm.
	 */
	
	protected Cipher2(CipherSpec spec, String name, int blockSize, byte[] key)
	throws GeneralSecurityException
	{
		boolean ecb = (spec.getBlockMode() == CipherConstants.ECB);
		boolean pad = (spec.getPaddingType() == CipherConstants.PKCS5_PADDING);
		
		this.cipher = Cipher.getInstance(name + (ecb ? "/ECB/" : "/CBC/")
				+ (pad ? "PKCS5Padding" : "NoPadding"));
		this.key = new SecretKeySpec(key, name);
		
		byte[] v = spec.getInitVector();
		if (ecb)
		{
			this.iv = null;
		}
		else
		{
			this.iv = new IvParameterSpec((v != null && v.length > 0) ? v : new byte[blockSize]);
		}
	}
	
	
	/**
	 * Sets the direction: CipherConstants.ENCRYPT or DECRYPT.
	 */
	
	public final void init(int direction)
	throws GeneralSecurityException
	{
		if (direction == CipherConstants.ENCRYPT)
		{
			this.mode = Cipher.ENCRYPT_MODE;
		}
		else if (direction == CipherConstants.DECRYPT)
		{
			this.mode = Cipher.DECRYPT_MODE;
		}
		else
		{
			throw new InvalidParameterException("Unknown cipher direction " + direction + ".");
		}
		
		if (this.iv == null)
		{
			this.cipher.init(this.mode, this.key);
		}
		else
		{
			this.cipher.init(this.mode, this.key, this.iv);
		}
	}
	
	
	/**
	 * The most bytes that the next process call gives for len more input bytes.
	 */
	
	public final int getOutputSize(int len)
	{
		return(this.cipher.getOutputSize(len));
	}
	
	
	/**
	 * Takes in the first part of a packet; process takes the rest.
	 * 
	 * @return The number of bytes written to out (whole blocks only), or -1 on error.
	 */
	
	public final int update(byte[] in, int inOff, byte[] out, int outOff, int len)
	{
		try
		{
			return(this.cipher.update(in, inOff, len, out, outOff));
		}
		catch (GeneralSecurityException e)
		{
			reset();
			return(-1);
		}
	}
	
	
	/**
	 * Encrypts or decrypts the (rest of the) packet: len bytes of in from inOff,
	 * into out from outOff.
	 * 
	 * @return The number of bytes written to out, or -1 when the input can't be
	 * 		processed (a wrong key, a length that is no multiple of the block size,
	 * 		out too small).
	 */
	
	public final int process(byte[] in, int inOff, byte[] out, int outOff, int len)
	{
		try
		{
			return(this.cipher.doFinal(in, inOff, len, out, outOff));
		}
		catch (GeneralSecurityException e)
		{
			reset();
			return(-1);
		}
	}
	
	
	/**
	 * Drops any input taken by update and not yet processed.
	 */
	
	public final void doFinal()
	{
		reset();
	}
	
	
	private final void reset()
	{
		if (this.mode == 0)
		{
			return;
		}
		
		try
		{
			if (this.iv == null)
			{
				this.cipher.init(this.mode, this.key);
			}
			else
			{
				this.cipher.init(this.mode, this.key, this.iv);
			}
		}
		catch (GeneralSecurityException e)
		{
			// The same key and parameters were accepted by init before.
		}
	}
	
	
	/**
	 * The key of the spec's auth; one that CipherParams marks for padding is
	 * zero-padded to min bytes or cut to max bytes.
	 */
	
	protected static byte[] keyOf(CipherSpec spec, int min, int max)
	throws InvalidKeyException
	{
		CipherParams auth = spec.getAuth();
		byte[] k = (auth != null) ? auth.getKey() : null;
		
		if ((k == null) || (k.length == 0))
		{
			throw new InvalidKeyException("No cipher key set.");
		}
		
		if (auth.isPadding() && ((k.length < min) || (k.length > max)))
		{
			byte[] fitted = new byte[(k.length < min) ? min : max];
			System.arraycopy(k, 0, fitted, 0, Math.min(k.length, fitted.length));
			k = fitted;
		}
		
		return(k);
	}
	
	
	/**
	 * Checks a cipher spec, cipher parameters, or both, for one algorithm: either may be null.
	 * Key strengths run from minBits to maxBits in steps of stepBits; a key marked for
	 * padding may have any length.
	 * 
	 * @throws InvalidParameterException naming what doesn't fit.
	 */
	
	protected static void verify(CipherSpec spec, CipherParams params, int algorithm,
			int blockSize, int minBits, int maxBits, int stepBits)
	throws InvalidParameterException
	{
		String name = CipherConstants.toName(algorithm);
		
		if (spec != null)
		{
			if (spec.getAlgorithm() != algorithm)
			{
				throw new InvalidParameterException("Cipher specification is not for " + name + ".");
			}
			
			int s = spec.getStrength();
			if ((s != 0) && ((s < minBits) || (s > maxBits) || ((s - minBits) % stepBits != 0)))
			{
				throw new InvalidParameterException("Unsupported " + name + " strength " + s + ".");
			}
			
			byte[] v = spec.getInitVector();
			if ((v != null) && (v.length != 0) && (v.length != blockSize))
			{
				throw new InvalidParameterException(name + " init vector must be "
						+ blockSize + " bytes.");
			}
		}
		
		if (params != null)
		{
			if (params.getAlgorithm() != algorithm)
			{
				throw new InvalidParameterException("Cipher parameters are not for " + name + ".");
			}
			
			int s = params.getStrength();
			int k = params.getKey().length;
			if (! params.isPadding())
			{
				if ((s < minBits) || (s > maxBits) || ((s - minBits) % stepBits != 0))
				{
					throw new InvalidParameterException("Unsupported " + name + " key strength " + s + ".");
				}
				
				if ((k != 0) && ((k << 3) != s))
				{
					throw new InvalidParameterException("The " + name + " key is "
							+ (k << 3) + " bits, not " + s + ".");
				}
			}
			
			if ((spec != null) && (spec.getStrength() != 0) && (spec.getStrength() != s))
			{
				throw new InvalidParameterException("Key strength " + s
						+ " does not match the cipher strength " + spec.getStrength() + ".");
			}
		}
	}
}
