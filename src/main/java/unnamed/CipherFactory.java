package unnamed;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import prineto.security.crypto.AESCipher;
import prineto.security.crypto.BlowfishCipher;
import prineto.security.crypto.DESCipher;

/**
 * Makes the cipher that a CipherSpec names, keyed with the spec's auth parameters.
 * The caller sets its direction with init.
 */

public final class CipherFactory
{
	
	private CipherFactory()
	{
	}
	
	
	public static Cipher2 create(CipherSpec spec)
	throws GeneralSecurityException
	{
		if (spec == null)
		{
			throw new GeneralSecurityException("No cipher specification.");
		}
		
		switch (spec.getAlgorithm())
		{
			case CipherConstants.DES:
				return(new DESCipher(spec));
				
			case CipherConstants.BLOWFISH:
				return(new BlowfishCipher(spec));
				
			case CipherConstants.AES:
				return(new AESCipher(spec));
				
			default:
				throw new NoSuchAlgorithmException("Unsupported cipher algorithm "
						+ spec.getAlgorithm() + ".");
		}
	}
}
