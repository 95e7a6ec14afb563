package prineto.security.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import unnamed.CipherConstants;
import unnamed.CipherParams;
import unnamed.CipherSpec;
import unnamed.Cipher2;

/**
 * Blowfish: 8-byte blocks, keys of 32 to 448 bits. A key that CipherParams marks for
 * padding is zero-padded to 4 bytes or cut to 56.
 * CipherConstants looks this class up by name for verifyParameters; CipherFactory makes it.
 */

public final class BlowfishCipher
extends Cipher2
{
	
	public BlowfishCipher(CipherSpec spec)
	throws GeneralSecurityException
	{
		super(spec, "Blowfish", 8, keyOf(spec, 4, 56));
	}
	
	
	/**
	 * Checks a cipher spec, cipher parameters, or the two together; either may be null.
	 */
	
	public static void verifyParameters(CipherSpec spec, CipherParams params)
	throws InvalidParameterException
	{
		verify(spec, params, CipherConstants.BLOWFISH, 8, 32, 448, 8);
	}
}
