/*
 * One item in a linked list of items; toString adds the prefix fields only for type 8 and follows
 * next on the same line.
 */
package unnamed;

public class SdesItem
{

	public SdesItem()
	{
	}

	public int type;
	public int length;
	public String data;
	public String prefixName;
	public int prefixLength;
	public SdesItem next;

	public String toString()
	{
		String s = "len=" + length + " type=" + type + " data=" + data;
		if(type == 8)
			s = s + " prefixlen=" + prefixLength + " prefixname=" + prefixName;
		if(next != null)
			s = s + " " + next.toString();
		return s;
	}
}
