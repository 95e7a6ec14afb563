/*
 * Plain record for one control command; next links further commands into a chain that toString
 * prints in order.
 */
package unnamed;

public class ControlCommand
{

	public ControlCommand()
	{
	}

	public int ssrc;
	public int command;
	public short seq;
	public ControlCommand next;

	public String toString()
	{
		String s = "SSRC=" + ssrc + " command=" + command + " seq=" + seq;
		if(next != null)
			s = s + next.toString();
		return s;
	}
}
