package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.InvalidParameterException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Cipher parameters: algorithm, key strength and key.
 */

public final class CipherParams
extends CipherConstants
implements Externalizable
{
	
	private final static Class[] PARAM_TYPES = { CipherSpec.class, CipherParams.class };
	
	
	/** Cipher algorithm constant. */
	
	private int algorithm;
	
	/** Cipher key */
	
	private byte[] key = new byte[0];
	
	/** Cipher key strength in bits. */
	
	private int strength;
	
	/** Padding enabled? */
	
	private boolean padding;
	
	
	/**
	 * Creates empty cipher parameters.
	 */
	
	public CipherParams(){
		;
	}
	
	
	/**
	 * Creates cipher parameters based on String representation of them.
	 * In this string the cipher name, key strength and key should be
	 * specified as comma separated "property=value" pairs. 
	 * The properties recognised are:
	 * 		"ALG" - the algorithm (i.e. cipher) name
	 * 		"STR" - Strength of cipher (40, 64, 128...).
	 *      "KEY" - The cipher key. If not specified here it SHOULD be specified
	 * 				later on. 
	 * For example:
	 * 		"ALG=AES, STR=256, KEY=AB01020..."
	 * 
	 * @param parsedString String representation of a cipher parameters.
	 * @throws InvalidParameterException 
	 */
	
	public CipherParams(String parsedString)
	throws InvalidParameterException{
		this.parseProperties(parsedString);
		CipherParams.validateParameters(this);
	}
	
	
	/**
	 * Creates cipher parameters for the specified cipher and strength.
	 * 
	 * @param cipher	Cipher algorithm.
	 * @param strength	Key strength in bits; 0 selects the algorithm's default.
	 * 
	 * 	@throws InvalidParameterException 
	 */
	
	public CipherParams(int cipher, int strength)
	throws InvalidParameterException{
		this.algorithm = cipher;
		this.key = new byte[0];
		this.strength = strength;
		
		if(strength == 0){
			switch(algorithm){
				case DES:{
					this.strength = 64;
					break;
				}
				case AES:{
					this.strength = 256;
					break;
				}
				case BLOWFISH:{
					this.strength = 128;
					break;
				}
				default: break;
			}
		}
		
		CipherParams.validateParameters(this);		
	}
	
	
	/**
	 *  Creates cipher parameters for the specified cipher and the specified key.
	 *  Strength will be set to the length of the key.
	 * 
	 * @param cipher Cipher algorithm.
	 * @param key Cipher Key.
	 * 
	 * @throws InvalidParameterException If the supplied parameters are invalid.
	 */
	
	public CipherParams(int cipher, byte[] key)
	throws InvalidParameterException{
		this.algorithm = cipher;
		this.key = (byte[])(key.clone());
		this.strength = key.length << 3;
		
		CipherParams.validateParameters(this);
	}
	
	public final int getAlgorithm(){
		return this.algorithm;
	}
	
	public final int getStrength(){
		return this.strength;
	}
	
	/**
	 * Any key set on this instance of cipher parameters.
	 * 
	 * @return Cipher key.
	 */
	
	public final byte[] getKey(){
		return this.key;
	}
	
	public final boolean isPadding(){
		return this.padding;
	}
	
	public final void readExternal(ObjectInput in)
	throws IOException{
		byte[] temp = new byte[4];
		in.read(temp, 0, 4);
		int length = ((temp[0] << 24) & 0xff000000) | ((temp[1] << 16) & 0x00ff0000)
					| ((temp[2] << 8) & 0x0000ff00) | (temp[3] & 0x000000ff);
		if(length < 0){
			throw new IOException("Invalid cipher parameter length " + length + ".");
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.min(length, 4096)];
		int remaining = length;
		while(remaining > 0){
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n < 0){
				throw new EOFException("Unexpected end of cipher parameters.");
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		temp = buffer.toByteArray();

		try{
			String s = new String(temp);
			this.parseProperties(s);
			CipherParams.validateParameters(this);
		}
		catch(InvalidParameterException ipe){
			IOException ioe = new IOException();
			ioe.initCause(ipe);
			throw ioe;
		}
	}
	
	public final void writeExternal(ObjectOutput out)
	throws IOException{
		StringBuffer buf = new StringBuffer();
		buf.append(ALGORITHM_KEY);
		buf.append('=');
		buf.append(CipherConstants.toName(this.algorithm));
		buf.append(',');
		buf.append(STRENGTH_KEY);
		buf.append('=');
		buf.append(String.valueOf(strength));
		
		if((this.key != null) && (this.key.length > 0)){
			buf.append(',');
			buf.append(KEY_PROPERTY);
			buf.append('=');
			buf.append(new String(Base64Codec.encode(this.key, false)));
		}
		
		String s = buf.toString();
		byte[] temp = s.getBytes();

		byte[] b = new byte[4];
		b[0] = (byte)((temp.length >>> 24) & 0xff);
		b[1] = (byte)((temp.length >>> 16) & 0xff);
		b[2] = (byte)((temp.length >>> 8) & 0xff);
		b[3] = (byte)((temp.length) & 0xff);
		out.write(b);
		out.write(temp);
		out.flush();
	}
	
	private final void parseProperties(String parsedString)
	throws InvalidParameterException{
	
		String paramType = null;
		
		String[] prop = null;
		StringTokenizer tok = new StringTokenizer(
				parsedString.replaceAll(" ", ""), ",", false);  
		
		try{
			while(tok.hasMoreTokens()){
				paramType = "cipher property";
				// Split into property=value
				prop = tok.nextToken().split("=", 2);
				
				if(prop[0] != null){
					switch(CipherConstants.fromName(prop[0])){
					
						// Cryptographic algorithm:
						case ALG_ID:
							paramType = "cryptographic algorithm";
							this.algorithm = CipherConstants.checkValue(
									prop[1], CipherConstants.VALID_CIPHERS);
							break;

						// Strength of cipher key
						case STR_ID:
							paramType = "cipher strength";
							this.strength = Integer.parseInt(prop[1]);
							break;
							
						// Cipher key verification
						case VRF_ID:
							this.padding = ! (new Boolean(prop[1]));
							break;
					
						// Cipher key
						case KEY_ID:
							paramType = "key";
							this.key = Base64Codec.decode(prop[1].getBytes());
							
							if(this.strength == 0){
								this.strength = this.key.length << 3;
							}
							
							break;			
							
						default:{
							throw new InvalidParameterException("Unknown cipher "
									+ "property '" + prop[0] + "'.");
						}
					}
				}
			}
			
			if( (this.algorithm != DES)
				&& (this.algorithm != BLOWFISH)){
				 this.padding = false;
			}
			
		}
		catch(NoSuchElementException nsee){
			nsee.printStackTrace();
			InvalidParameterException ipe = new InvalidParameterException(
					"Unknown/unsupported " + paramType + " '" + prop[0] + "'.");
			ipe.initCause(nsee);
			throw ipe;
		}
		catch(NumberFormatException nfe){
			nfe.printStackTrace();
			InvalidParameterException ipe = new InvalidParameterException(
					"Invalid cipher property assignment '" + paramType + "=" + prop[0] + "'.");
			ipe.initCause(nfe);
			throw ipe;
		}
	}
	
	private final static void validateParameters(CipherParams cp)
	throws InvalidParameterException{
		
		// Verify the parameters through the algorithm's cipher class,
		// which is looked up reflectively.
		
		try{
			CipherConstants.invokeCipherMethod(
					cp.getAlgorithm(),
					"verifyParameters",
					PARAM_TYPES,
					new Object[] { null, cp });
		}
		catch(Exception e){
			InvalidParameterException ipe = new InvalidParameterException(
					e.getMessage());
			ipe.initCause(e);
			throw ipe;
		}
	}
}
