/*
 * One chunk record: an ssrc, its first SdesItem and a link to the next chunk; toString prints each
 * chunk on its own line.
 */
package unnamed;

public class SdesChunk
{

	public SdesChunk()
	{
	}

	public int ssrc;
	public SdesItem attribute;
	public SdesChunk next;

	public String toString()
	{
		String s = "SSRC=" + ssrc;
		if(attribute != null)
			s = s + " " + attribute.toString();
		if(next != null)
			s = s + "\n" + next.toString();
		return s;
	}
}
