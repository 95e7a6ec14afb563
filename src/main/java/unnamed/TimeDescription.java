package unnamed;

import java.net.ProtocolException;

/**
 * This class implements information for bandwidth content for use with
 * SessionDescription.
 * @see SessionDescription
 */
public class TimeDescription implements Cloneable {

	/** Bandwidth type */
	public String type;

	/** Bandwidth value. */
	public int value;

	/** Raw content */
	public String raw;

    /** Parses the given String to a bandwidth. Should only be called
     * with input containing only one bandwidth definition. */
    public TimeDescription(String rawBandwidth)
    		throws ProtocolException {
        raw = rawBandwidth;
        // Input is "type:value". For example, " as:128.7 " gives type "AS" and value 128, because
        // the fraction is cut off rather than rounded. A missing colon or a non-integer value
        // raises ProtocolException.
        int index = raw.indexOf(':');
        try {
                type = raw.substring(0, index).toUpperCase().trim();
                String valuestr = raw.substring(index+1).trim();
                if (valuestr.indexOf(".") > -1) {
                        valuestr = valuestr.substring(0, valuestr.indexOf("."));
                        valuestr.trim();
                }
                this.value = new Integer(valuestr).intValue();
        } catch (Exception e) {
                System.err.println("SDPBandwidth: error parsing bandwidth: "+raw);
                e.printStackTrace();
                throw new ProtocolException("SDP Bandwidth parse error: "+raw);
        }
    }

	/** Clones this object. */
	public Object clone() {
	    try {
	        return super.clone();
	    } catch (CloneNotSupportedException e) {
	        // this should not happen, the class is Cloneable
	        throw new InternalError(e.toString());
	    }
	}
}
