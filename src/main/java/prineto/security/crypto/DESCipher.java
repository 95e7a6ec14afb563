package prineto.security.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import unnamed.CipherConstants;
import unnamed.CipherParams;
import unnamed.CipherSpec;
import unnamed.Cipher2;

/**
 * DES: 8-byte blocks, 64-bit keys. A key of any other length is zero-padded or cut to 8
 * bytes, as one that CipherParams marks for padding is, so that every key the key prompt
 * accepts (6 characters and up) works and both ends derive the same key from it.
 * CipherConstants looks this class up by name for verifyParameters; CipherFactory makes it.
 */

public final class DESCipher
extends Cipher2
{
	
	public DESCipher(CipherSpec spec)
	throws GeneralSecurityException
	{
		super(spec, "DES", 8, fitted(keyOf(spec, 8, 8)));
	}
	
	
	private static byte[] fitted(byte[] key)
	{
		byte[] k = new byte[8];
		System.arraycopy(key, 0, k, 0, Math.min(key.length, 8));
		return(k);
	}
	
	
	/**
	 * Checks a cipher spec, cipher parameters, or the two together; either may be null.
	 */
	
	public static void verifyParameters(CipherSpec spec, CipherParams params)
	throws InvalidParameterException
	{
		verify(spec, null, CipherConstants.DES, 8, 64, 64, 8);
		if ((params != null) && (params.getAlgorithm() != CipherConstants.DES))
		{
			throw new InvalidParameterException("Cipher parameters are not for DES.");
		}
	}
}
