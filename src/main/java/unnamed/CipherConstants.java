package unnamed;

import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Collection of constant values needed for managing Ciphers and 
 * Cipher operations.
 *
 */

public class CipherConstants
{
	
	public final static int ENCRYPT = 200;
	
	public final static int DECRYPT = 202;
	
	public final static int ENCRYPT_DEFAULT = ENCRYPT;
	
	public final static int DES = 302;
	
	public final static int BLOWFISH = 304;
	
	public final static int AES = 306;
	
	public final static int AES_DEFAULT = AES;
	
	public final static int ECB = 400;
	
	public final static int CBC = 402;
	
	public final static int CBC_DEFAULT = CBC;
	
	public final static int PKCS5_PADDING = 500;
	
	public final static int PKCS5_PADDING_DEFAULT = PKCS5_PADDING;
	
	public final static int UNSET = 0;
	
	
	public final static int ALG_ID = 1;
	
	public final static int BLM_ID = 2;
	
	public final static int BLS_ID = 3;
	
	public final static int IVE_ID = 4;
	
	public final static int PAD_ID = 5;
	
	public final static int RDS_ID = 6;
	
	public final static int STR_ID = 7;
	
	public final static int OPM_ID = 8;
	
	public final static int KEY_ID = 9;
	
	public final static int VRF_ID = 10;
	
	
	public final static int[] VALID_DIRECTIONS = 
	{
		ENCRYPT,
		DECRYPT
	};
	
	
	public final static int[] VALID_CIPHERS = 
	{
		DES,
		AES,
		BLOWFISH
	};
	
	public final static int[] VALID_MODES = 
	{
		ECB,
		CBC,
		UNSET
	};
	
	public final static int[] VALID_PADDINGS = 
	{
		PKCS5_PADDING,
		UNSET
	};
	
	
	public final static String ALGORITHM_KEY = "ALG".intern();
	
	public final static String BLOCK_MODE_KEY = "BLM".intern();
	
	public final static String BLOCK_SIZE_KEY = "BLS".intern();
	
	public final static String IV_KEY = "IVE".intern();
	
	public final static String PADDING_KEY = "PAD".intern();
	
	public final static String RANDOM_SOURCE_KEY = "RDS".intern();
	
	public final static String STRENGTH_KEY = "STR".intern();
	
	public final static String OPERATION_MODE_KEY = "OPM".intern();
	
	public final static String KEY_PROPERTY = "KEY".intern();
	
	public final static String VERIFY_KEY = "VRF".intern();
	
	
	private final static Hashtable PROPERTY_VALUES = new Hashtable();
	
	static 
	{
		// Initialise property constant values.
		PROPERTY_VALUES.put("UNSET",  new Integer(UNSET));
		
		// Cipher properties
		PROPERTY_VALUES.put("AES", new Integer(AES));
		PROPERTY_VALUES.put("DES", new Integer(DES));
		PROPERTY_VALUES.put("BLOWFISH", new Integer(BLOWFISH));
		PROPERTY_VALUES.put("ECB", new Integer(ECB));
		PROPERTY_VALUES.put("CBC", new Integer(CBC));
		PROPERTY_VALUES.put("PKCS5PADDING", new Integer(PKCS5_PADDING));
		PROPERTY_VALUES.put("ENCRYPT", new Integer(ENCRYPT));
		PROPERTY_VALUES.put("DECRYPT", new Integer(DECRYPT));
				
		// Initialisation property keys.
		PROPERTY_VALUES.put(ALGORITHM_KEY, new Integer(ALG_ID));
		PROPERTY_VALUES.put(BLOCK_MODE_KEY, new Integer(BLM_ID));
		PROPERTY_VALUES.put(BLOCK_SIZE_KEY, new Integer(BLS_ID));
		PROPERTY_VALUES.put(IV_KEY, new Integer(IVE_ID));
		PROPERTY_VALUES.put(PADDING_KEY, new Integer(PAD_ID));
		PROPERTY_VALUES.put(RANDOM_SOURCE_KEY, new Integer(RDS_ID));
		PROPERTY_VALUES.put(STRENGTH_KEY, new Integer(STR_ID));
		PROPERTY_VALUES.put(OPERATION_MODE_KEY, new Integer(OPM_ID));
		PROPERTY_VALUES.put(KEY_PROPERTY, new Integer(KEY_ID));
		PROPERTY_VALUES.put(VERIFY_KEY, new Integer(VRF_ID));
	}
	

	/**
	 * Convert the supplied string value to it's corresponding universal integer constant.
	 * 
	 * @param name The string name.
	 * @return The universal integer value.
	 * @throws NoSuchElementException If no such value for the specified name exists.
	 */
	
	public final static int fromName(String name)
	throws NoSuchElementException
	{
		if (name == null)
		{
			throw new NoSuchElementException("No string constant specified.");
		}
		
		Integer value = (Integer) PROPERTY_VALUES.get(name.toUpperCase());
		
		if (value == null)
		{
			throw new NoSuchElementException("No such value or property '" + name + "'.");
		}
		
		return(value.intValue());
	}
	
	
	/**
	 * Find the string name value for the supplied integer constant value.
	 * 
	 * @param value The integer constant value:
	 * @return The string name.
	 * @throws NoSuchElementException
	 */
	
	public final static String toName(int value)
	throws NoSuchElementException
	{
		Integer probe = new Integer(value);
		
		if (PROPERTY_VALUES.contains(probe))
		{
			for (Enumeration e=PROPERTY_VALUES.keys(); e.hasMoreElements(); )
			{
				Object key = e.nextElement();
				
				java.lang.Integer v = (java.lang.Integer) PROPERTY_VALUES.get(key);
				if (v != null && v.intValue() == value)
				{
					return((String) key);
				}
			}
		}
		
		throw new NoSuchElementException("Could not find matching string "
				+ " value for constant '" + value + "'.");
	}
	

	/**
	 * Convert the supplied name to its integer constant and verify that
	 * it is one of the accepted values.
	 * 
	 * @param key The name of the value.
	 * @param validValues Comparison values, if any.
	 * @return	The integer constant for the name.
	 * @throws NoSuchElementException if the name was not found or recognised.
	 * @throws InvalidParameterException if the value did not match any accepted value.
	 */
	
	public final static int checkValue(String key, int[] validValues)
	throws NoSuchElementException, InvalidParameterException
	{
		int property = CipherConstants.fromName(key);
		
		if (validValues == null)
		{
			return(property);
		}
		
		for (int i=0; i<validValues.length; i++)
		{
			if (property == validValues[i])
			{
				return(property);
			}
		}
		
		throw new InvalidParameterException("Unsupported parameter value '" + key + "'.");
	}
	
	
	/**
	 * Looks up the cipher class for the specified algorithm and 
	 * invokes the named static method of that class.
	 * 
	 * @param cipher The cipher algorithm constant.
	 * @param method The name of the static method.
	 * @param argTypes The parameter types of the method.
	 * @param values The arguments to pass.
	 * @return The result of the method.
	 */
	
	public final static Object invokeCipherMethod(
			int cipher, String method, Class[] argTypes, Object[] values)
	throws Exception
	{
		Class c = null;
		
		switch(cipher)
		{
			case 302:	// DES
				c = (DES_CIPHER_CLASS == null) ? 
					(DES_CIPHER_CLASS = classForName("prineto.security.crypto.DESCipher")) 
					: DES_CIPHER_CLASS;
				break;
				
			case 304:	// BLOWFISH
				c = (BLOWFISH_CIPHER_CLASS == null) ? 
					(BLOWFISH_CIPHER_CLASS = classForName("prineto.security.crypto.BlowfishCipher"))
					: BLOWFISH_CIPHER_CLASS;
				break;
				
			case 306:	// AES
				c = (AES_CIPHER_CLASS == null) ? 
					(AES_CIPHER_CLASS = classForName("prineto.security.crypto.AESCipher"))
					: AES_CIPHER_CLASS;
				break;
				
			default:
				throw new InvalidParameterException();
		}

		return(c.getDeclaredMethod(method, argTypes).invoke(null, values));
	}
	
	public static Class classForName(String classname) {
		try {
			return ((Class)Class.forName(classname));
		} catch (ClassNotFoundException e) { throw (java.lang.NoClassDefFoundError)new java.lang.NoClassDefFoundError().initCause(e); }
	}
	
	
	public static Class AES_CIPHER_CLASS;
	public static Class DES_CIPHER_CLASS;
	public static Class BLOWFISH_CIPHER_CLASS;
}
