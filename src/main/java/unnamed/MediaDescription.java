/*
 * Parses one media line of the form "type codec address/port[/ttl]" into public fields and turns
 * it into a command line for a per-media tool. getCommand picks the tool by mediaType, and
 * toString rebuilds the line's text form.
 */
package unnamed;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class MediaDescription
{
	private static final boolean debug = false;
	public String mediaType;
	public String codec;
	public String address;
	public int port;
	public int ttl;
	public String line;


	public MediaDescription(String line)
	{
		this.line = line;
		StringTokenizer st = new StringTokenizer(line, " ");
		mediaType = st.nextToken();
		codec = st.nextToken();
		st = new StringTokenizer(st.nextToken(), "/");
		address = st.nextToken();
		port = new Integer(st.nextToken()).intValue();

		if (st.hasMoreTokens())
		{
			// The ttl is cast to a byte and passed through DataUtil.unsignedByte; -1 marks an
			// absent ttl for getCommand and toString.
			ttl = DataUtil.unsignedByte((byte)(new Integer(st.nextToken()).intValue()));
		}
		else
		{
			ttl = -1;
		}

		// Only the part after the last "/" of the codec token is kept.
		int idx = codec.lastIndexOf("/");
		if (idx != -1)
		{
			codec = codec.substring(idx+1, codec.length());
		}
	}

	public MediaDescription()
	{
	}

	public MediaDescription(String mediaType, String codec, String address, int port, int ttl)
	{
		this.mediaType = mediaType;
		this.codec = codec;
		this.address = address;
		this.port = port;
		this.ttl = ttl;
	}

	public String getCommand()
	{
		String command = "";
		String realAddress = address;
		try {
			if ((InetAddress.getByName(address).getAddress()[0] & 0xf0) != 0xe0) {
				realAddress = HostInfo.getLocalHostAddress();
			}
		} catch (Exception e) {
			realAddress = address;
		}
		if (mediaType.compareTo("audio") == 0)
		{
			command = "vat -r -X maxPlayout=1 -C "+codec;
			if (ttl > -1)
			{
				command = command+" -t "+ttl;
			}
			command = command + " "+realAddress+"/"+port;
		}
		else if (mediaType.compareTo("video") == 0)
		{
			command = "vic -C "+codec;
			if (ttl > -1)
			{
				command = command+" -t "+ttl;
			}
			command = command + " "+realAddress+"/"+port;
		}
		else if (mediaType.compareTo("text") == 0)
		{
			command = "nt -C "+codec;
			if (ttl > -1)
			{
				command = command+" -t "+ttl;
			}
			command = command + " "+realAddress+"/"+port;
		}
		else if (mediaType.compareTo("html") == 0)
		{
			command = "mWeb";
			if (ttl > -1)
			{
				command = command+" -t "+ttl;
			}
			command = command + " "+realAddress+"/"+port;
		}
		else if (mediaType.compareTo("whiteboard") == 0)
		{
			command = "wb -C "+codec;
			if (ttl > -1)
			{
				command = command+" -t "+ttl;
			}
			command = command + " "+realAddress+"/"+port;
		}
		else if (mediaType.compareTo("mdesk") == 0)
		{
			// mdesk takes the address and port as separate flags, with the ttl after them.
			command = "mdesk -g "+realAddress+" -p "+port;
			if (ttl > -1)
			{
				command = command+" -t "+ttl;
			}
		}
		else
		{
			// Unknown types yield a description rather than a runnable command.
			command = "unknown media, "+mediaType+" ("+realAddress+"/"+port+"/"+ttl+")";
		}
		return command;
	}

	public String toString()
	{
		String text = mediaType+" "+codec+" "+address+"/"+port;
		if (ttl != -1)
		{
			text = text+"/"+ttl;
		}
		return text;
	}

	private static void ignore(Object o){}
}
