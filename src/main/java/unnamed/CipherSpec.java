/*
 * Holds a cipher specification and converts it to and from a comma-separated key=value string. The
 * string constructor and readExternal both follow the same order: reset the fields, parse the
 * string, then ask the algorithm's cipher class, through reflection, to verify the result.
 * toString builds the string and caches it. writeExternal writes an auth-presence byte, the auth
 * parameters if present, a 4-byte big-endian length and the string bytes, and readExternal reads
 * them back in that order.
 */
package unnamed;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.InvalidParameterException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class CipherSpec extends CipherConstants implements Externalizable {
    
    /**
     * Parameter types used to look up verifyParameters on the cipher class, for both setAuth and
     * verifySelf.
     */
    private static final Class[] verifyArgTypes = { CipherSpec.class, CipherParams.class };
    
    private int             algorithm;
    private int             blockSize;
    private int             blockMode;
    private int             paddingType;
    private int             operationMode;
    private int             rounds;
    private int             strength;
    private byte[]          initVector;
    private String          cachedString;
    private CipherParams	auth;
    
    public CipherSpec() {
	reset();
    }
    
    public CipherSpec(String spec) throws InvalidParameterException {
	reset();
	parse(spec);
	verifySelf(this);
    }
    
    public final int getAlgorithm() {
	return algorithm;
    }
    
    public final int getBlockMode() {
	return blockMode;
    }
    
    public final int getBlockSize() {
	return blockSize;
    }
    
    public final int getOperationMode() {
	return operationMode;
    }
    
    public final int getPaddingType() {
	return paddingType;
    }
    
    public final int getRounds() {
	return rounds;
    }
    
    public final int getStrength() {
	return strength;
    }
    
    public final byte[] getInitVector() {
	return initVector;
    }
    
    /**
     * The lookup uses the auth's own algorithm, not this spec's. The field is assigned only after
     * the check passes, so on any failure the previous auth stays. Every exception, reflective
     * ones included, is rethrown as InvalidParameterException with its cause kept.
     */
    public final void setAuth(CipherParams auth) throws InvalidParameterException {
	try {
	    CipherConstants.invokeCipherMethod(auth.getAlgorithm(), "verifyParameters", verifyArgTypes, 
					       new Object[] { this, auth });
	    this.auth = auth;
	} catch (Exception e) {
	    InvalidParameterException x = new InvalidParameterException(e.getMessage());
	    x.initCause(e);
	    throw x;
	}
    }
    
    /**
     * Sets PKCS5 padding on or off and the key strength in bits, as the VCR control's
     * rtp_filter command gives them.
     */
    public final void configure(boolean padding, int strength) {
	synchronized (this) {
	    paddingType   = padding ? PKCS5_PADDING : UNSET;
	    this.strength = strength;
	    cachedString  = null;
	}
    }
    
    public final String toString() {		
	synchronized (this) {
	    // The cache is cleared by reset() and configure(). Fields left at zero or empty are
	    // omitted, so parsing the string back leaves them at their reset values.
	    if (cachedString == null) {
		StringBuffer buf = new StringBuffer();
		
		buf.append(ALGORITHM_KEY).append('=');
		buf.append(toName(algorithm));
		buf.append(',');
		buf.append(BLOCK_MODE_KEY).append('=');
		buf.append(toName(blockMode));
		buf.append(',');
		buf.append(PADDING_KEY).append('=');
		buf.append(toName(paddingType));
		if (operationMode != 0) {
		    buf.append(',');
		    buf.append(OPERATION_MODE_KEY).append('=');
		    buf.append(toName(operationMode));
		}
		if (blockSize != 0) {
		    buf.append(',');
		    buf.append(BLOCK_SIZE_KEY).append('=');
		    buf.append(blockSize);
		}
		if (rounds != 0) {
		    buf.append(',');
		    buf.append(RANDOM_SOURCE_KEY).append('=');
		    buf.append(rounds);
		}
		if (strength != 0) {
		    buf.append(',');
		    buf.append(STRENGTH_KEY).append('=');
		    buf.append(strength);
		}
		if (initVector != null && initVector.length > 0) {
		    buf.append(',');
		    buf.append(IV_KEY).append('=');
		    buf.append(new String(Base64Codec.encode(initVector, false)));
		}
		cachedString = buf.toString();
	    }
	    return cachedString;
	}
    }
    
    public final CipherParams getAuth() {
	return auth;
    }
    
    public final void readExternal(ObjectInput in) throws IOException {
	int        len;
	byte[]     b;
		
	reset();
	// A positive first byte means auth parameters follow; writeExternal writes 1 or 0.
	if (in.read() > 0) {
	    auth = new CipherParams();
	    auth.readExternal(in);
	}
	len = 4;
	b = new byte[len];
	in.readFully(b, 0, len);
	// Rebuilds the big-endian length, masking each byte to undo sign extension; the bytes 00 00 01
	// 2C give 300.
	len = ((b[0] << 24) & 0xFF000000) | ((b[1] << 16) & 0x00FF0000) | 
		    ((b[2] << 8) & 0x0000FF00) | (b[3] & 0x000000FF); 
	// The bytes are decoded with the platform default charset, and writeExternal encodes with it
	// too, so both ends must share that charset.
	b = new byte[len];
	in.readFully(b, 0, len);
	try {
	    parse(new String(b));
	    verifySelf(this);
	} catch (InvalidParameterException e) {
	    IOException x = new IOException();
	    x.initCause(e);
	    throw x;
	}
    }
    
    public final void writeExternal(ObjectOutput out) throws IOException {
	byte[]     b;
	int        len;
		
	if (auth != null) {
	    out.write(1);
	    auth.writeExternal(out);
	} else {
	    out.write(0);
	}
	b = toString().getBytes();
	len = b.length;
	// Writes the length as four big-endian bytes; 300 becomes 00 00 01 2C.
	out.write(new byte[] { (byte)((len >>> 24) & 0x00FF), (byte)((len >>> 16) & 0x00FF),
	(byte)((len >>> 8) & 0x00FF), (byte)(len & 0x00FF) });
	out.write(b);
	out.flush();
    }
    
    private final void reset() {
	algorithm     = 0;
	// These are the same values that parse puts back when a parsed block mode or padding comes out
	// as zero.
	blockMode     = 402;
	paddingType   = 500;
	blockSize     = 0;
	operationMode = 0;
	rounds        = 0;
	strength      = 0;
	initVector    = new byte[0];
	cachedString  = null;
	auth          = null;
    }
    
    private final void parse(String spec) throws InvalidParameterException {
	StringTokenizer    st;
	String[]           pv;
	String             t = null; 
		
	pv = null;
	t  = null;
	// Spaces are stripped before splitting on commas. Each token is split at its first '=' only,
	// so a Base64 value ending in '=' stays whole.
	st = new StringTokenizer(spec.replaceAll(" ", ""), ",");
	try {
	    while (st.hasMoreTokens()) {
		// t names the property being parsed, so the catch blocks can say which one failed.
		t  = "cipher property";		
		pv = st.nextToken().split("=", 2);
		if (pv[0] != null) {
		    // Any property number outside 1 to 8 reaches the default branch and throws.
		    switch (fromName(pv[0])) {
		    case 1:
			t = "cryptographic algorithm";
			algorithm = checkValue(pv[1], VALID_CIPHERS);
			break;
		    case 4:
			t  = "init vector";
			initVector = Base64Codec.decode(pv[1].getBytes());
			break;
		    case 2:
			t = "cipher block mode";
			blockMode = checkValue(pv[1], VALID_MODES);
			// A zero result falls back to the reset default.
			if (blockMode == 0) {
			    blockMode = 402;
			}
			break;
		    case 5:
			t = "cipher padding type";
			paddingType = checkValue(pv[1], VALID_PADDINGS);
			if (paddingType == 0) {
			    paddingType = 500;
			}
			break;
		    case 3:
			t = "block size";
			blockSize = Integer.parseInt(pv[1]);
			break;
		    case 6:
			t = "cipher rounds";
			rounds = Integer.parseInt(pv[1]);
			break;
		    case 7:
			t = "cipher strength";
			strength = Integer.parseInt(pv[1]);
			break;
		    case 8:
			t = "operation mode";
			operationMode = checkValue(pv[1], VALID_DIRECTIONS);
			break;
		    default:
			throw new InvalidParameterException("Unknown cipher property '" + pv[0] + "'.");
		    }
		}
	    }
	} catch (NoSuchElementException e) {
	    // The message quotes the key if the failure came while naming the property, and the value
	    // otherwise.
	    e.printStackTrace();
	    InvalidParameterException x = new InvalidParameterException("Unknown/unsupported " + t + " '" + ("cipher property".equals(t) ? pv[0] : pv[1]) + "'.");
	    x.initCause(e);
	    throw x;
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	    // Reached when a block size, rounds or strength value is not an integer; the message pairs
	    // the property description with the raw value.
	    InvalidParameterException x = new InvalidParameterException("Invalid cipher property assignment '" + t + "=" + pv[1] + "'.");
	    x.initCause(e);
	    throw x;
	}
    }    

    private final static void verifySelf(CipherSpec self) throws InvalidParameterException {
	try {
	    // Passes null as the auth argument, so verifyParameters checks the spec on its own.
	    invokeCipherMethod(self.getAlgorithm(), "verifyParameters", verifyArgTypes, new Object[] { self, null });
	} catch (Exception e) {
	    InvalidParameterException x = new InvalidParameterException(e.getMessage());
	    x.initCause(e);
	    throw x;
	}
    }
}
