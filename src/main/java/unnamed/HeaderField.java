package unnamed;

/**
 * Hold information of one headerfield in an ice http method.
 */
public class HeaderField implements Cloneable {

	public String name;
	public String value;
	public boolean hasValue;


	/**
	 * Creates a new object holding information of one headerfield.
	 *
	 * @param line the entire line containing name and value
	 */
	public HeaderField(String line) {
		// Splits on the first colon only. Example: "Host: a:80" gives name "Host" and value
		// "a:80". A line without a colon leaves value null.
		int colon = line.indexOf(':');
		if (colon == -1) {
			this.hasValue = false;
			this.name = line.trim();
		} else {
			this.hasValue = true;
			this.name = line.substring(0, colon).trim();
			this.value = line.substring(colon + 1).trim();
		}
	}

	/**
	 * Check if the Object has a value or not.
	 *
	 * @return TRUE if the header has a value
	 */
	public boolean hasValue() {
		return hasValue;
	}


	/**
	 * Get the name of the headerfield
	 *
	 * @return The name of the headerfield
	 */
	public String getName() {
		return name;
	}


	/**
	 * Get the value of the headerfield
	 *
	 * @return The value of the headerfield
	 */
	public String getValue() {
		return value;
	}


	/**
	 * Get the value as Integer of the headerfield
	 *
	 * @return The value of the headerfield
	 */
	public int getIntValue() {
		// Throws NumberFormatException when the value is null or not a decimal integer.
		return Integer.valueOf(value).intValue();
	}


	/**
	 * Get a clone of this object.
	 */
	public Object clone() {
		try {
			// A shallow copy. The fields are Strings and a boolean, so the copy shares nothing
			// mutable.
			return super.clone();
		}
		catch (Exception e) {
			return null;
		}
	}



	/**
	 * Get information of this Object
	 */
	public String toString() {
		return "Name =" + getName() + "\n" + "Value =" + getValue() + "\n";
	}



	/**
	 * Get the generated headerline
	 */
	public String toHeaderLine() {
		StringBuffer buf = new StringBuffer(30);
		buf.append(name);
		if (hasValue()) {
			buf.append(':');
			buf.append(' ');
			buf.append(value);
		}
		// Each line ends with CR LF, as HTTP header lines require.
		buf.append('\r');
		buf.append('\n');
		return buf.toString();
	}

}
