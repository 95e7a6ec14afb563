/*
 * Holds the fields of one application packet with two subtype constants and a name constant;
 * toString prints every field except the payload.
 */
package unnamed;

public class RtcpAppPacket
{

	public RtcpAppPacket()
	{
	}

	public String toString()
	{
		return "subtype=" + subtype + " SSRC=" + ssrc + " name=" + name + " length=" + length;
	}

	public static final byte KIND_NORMAL = 0;
	public static final byte KIND_ALT = 1;
	public static final String MSTR_NAME = "mStr";
	public byte subtype;
	public int ssrc;
	public String name;
	public int length;
	public byte payload[];

}
