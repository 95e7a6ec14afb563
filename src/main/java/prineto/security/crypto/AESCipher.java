package prineto.security.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import unnamed.CipherConstants;
import unnamed.CipherParams;
import unnamed.CipherSpec;
import unnamed.Cipher2;

/**
 * AES: 16-byte blocks, 128-, 192- or 256-bit keys.
 * CipherConstants looks this class up by name for verifyParameters; CipherFactory makes it.
 */

public final class AESCipher
extends Cipher2
{
	
	public AESCipher(CipherSpec spec)
	throws GeneralSecurityException
	{
		super(spec, "AES", 16, keyOf(spec, 16, 32));
	}
	
	
	/**
	 * Checks a cipher spec, cipher parameters, or the two together; either may be null.
	 */
	
	public static void verifyParameters(CipherSpec spec, CipherParams params)
	throws InvalidParameterException
	{
		verify(spec, params, CipherConstants.AES, 16, 128, 256, 64);
	}
}
