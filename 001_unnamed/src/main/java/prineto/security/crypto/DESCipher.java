package prineto.security.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import unnamed.CipherConstants;
import unnamed.CipherParams;
import unnamed.CipherSpec;
import unnamed.Cipher2;

/**
 * DES: 8-byte blocks, 64-bit keys. A key that CipherParams marks for padding is
 * zero-padded or cut to 8 bytes.
 * CipherConstants looks this class up by name for verifyParameters; CipherFactory makes it.
 */

public final class DESCipher
extends Cipher2
{
	
	public DESCipher(CipherSpec spec)
	throws GeneralSecurityException
	{
		super(spec, "DES", 8, keyOf(spec, 8, 8));
	}
	
	
	/**
	 * Checks a cipher spec, cipher parameters, or the two together; either may be null.
	 */
	
	public static void verifyParameters(CipherSpec spec, CipherParams params)
	throws InvalidParameterException
	{
		verify(spec, params, CipherConstants.DES, 8, 64, 64, 8);
	}
}
