package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * A collection of utilities to help handle low-level primitive handling.
 */

public class DataUtil
{
	//
	// NETWORK DATA TYPE HANDLING
	//
			
	/* Converts a byte to its unsigned 8-bit value. */
	public static short unsignedByte(byte a) 
	{ 
		// (byte)0xF0 gives 240 instead of -16.
		return (short)(a & 0xff); 
	}
	
	/* Converts a 16-bit short value to an unsigned 16-bit value. */
	public static int unsignedShort(short a) 
	{ 
		return a & 0xffff; 
	}
	
	/* Converts a 32-bit integer to an unsigned 32-bit value. */
	public static long unsignedInt(int a) 
	{ 
		return a & 0xffffffffL; 
	} 
	
	/* Converts a 32-integer to an ipaddress. */
	public static String intToIpAddress(int a)
	{	
		int len = 32;
		String result = "";	
		
		for (int i = len - 8; i >= 0; i -= 8)
		{
			result += ((a >>> i) & 0xff);
			if (i > 0) 
				result += ".";			
		}
				
		return result;
	}
	
	/* converts ip address from byte array (of length 4) */
	public static String bytesToIpAddress(byte[] buf)
	{
		// Only the first four bytes are read, in network byte order.
		return intToIpAddress(readInt(buf, 0));
	}
	
	/* Converts a ip-string to a long. ip-string is the traditional "dot" separated
	 * address. For example: "203.0.113.6" is converted to a long. Returns -1 
	 * if the address does not have four parts. */
	public static long ipAddressToLong(String s)
	{
		long result = 0;
		// Consecutive dots yield no empty token, so they do not change the count of parts.
		StringTokenizer st = new StringTokenizer(s, ".", false);
		int count = st.countTokens();		
		
		if (count != 4)
			return -1;	// error: more or less than four parts
		
		while (st.hasMoreTokens())
		{							
			// ipaddress specify four 8-bit unsigned values
			count--;
			result += Math.pow(256, count) * Math.abs(Integer.parseInt(st.nextToken()));				
		}				
		
		
		return result;		// this is now the ipaddress as a long
	}
	
	/* Returns the bytes value in binary string form. Useful for debugging when a 
	 * bit level representation is needed. 
	 * 
	 * Example: byteToBinaryString((byte)0) returns "00000000" */
	public static String byteToBinaryString(byte v)
	{
	  return "" + (byte)(v>>7&1) + (byte)(v>>6&1) + (byte)(v>>5&1) + (byte)(v>>4&1) + 
	  		      (byte)(v>>3&1) + (byte)(v>>2&1) + (byte)(v>>1&1) + (byte)(v>>0&1);
	}
	
	/* Returns an integer value in binary representation. Each byte in the integer gets
	 * a bit representation, separated by dashes.
	 * 
	 * Example: intToBinaryAddress(19) returns "00000000-00000000-00000000-00010011" */
	public static String intToBinaryAddress(int value)
	{
		StringBuffer ans = new StringBuffer();
		ans.append(byteToBinaryString((byte)((value>>>24)&0xff)));	
		ans.append("-");
		ans.append(byteToBinaryString((byte)((value>>>16)&0xff)));
		ans.append("-");
		ans.append(byteToBinaryString((byte)((value>>>8)&0xff)));
		ans.append("-");
		ans.append(byteToBinaryString((byte)((value>>>0)&0xff)));
		
		return ans.toString();
	}
	
	/* Returns a long value in binary representation. Each byte in the long gets
	 * a bit representation, separated by a dash.
	 * 
	 * Example: longToBinaryAddress(19) returns "00000000-00000000-00000000-00000000-00000000-00000000-00000000-00010011" */
	public static String longToBinaryAddress(long value)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(byteToBinaryString((byte)((value>>>56)&0xff)));
		buf.append("-");
		buf.append(byteToBinaryString((byte)((value>>>48)&0xff)));
		buf.append("-");
		buf.append(byteToBinaryString((byte)((value>>>40)&0xff)));
		buf.append("-");
		buf.append(byteToBinaryString((byte)((value>>>32)&0xff)));
		buf.append("-");
		buf.append(byteToBinaryString((byte)((value>>>24)&0xff)));
		buf.append("-");
		buf.append(byteToBinaryString((byte)((value>>>16)&0xff)));
		buf.append("-");
		buf.append(byteToBinaryString((byte)((value>>>8)&0xff)));
		buf.append("-");
		buf.append(byteToBinaryString((byte)((value>>>0)&0xff)));		
		return buf.toString();		
	}
		
	//
	// SERIES OF METHODS TO COPY/CONVERT DATA FORMATS.
	//
		
	
	/* Writes a 16-bit integer to an array as two bytes and returns the
	 * number of bytes written (2). Network byte order. */
	public static int writeShort(short value, byte[] buf, int offset)
	{		
		buf[0 + offset] = (byte) ((value >>> 8) & 0xFF); 
		buf[1 + offset] = (byte) ((value >>> 0) & 0xFF);
		
		// Callers can add the returned count to their offset.
		return 2;
	}
	
	/* Reads a 16-bit integer from an array, where bytes represent a value. 
	 * Network byte order. */
	public static short readShort(byte[] buf, int offset)
	{
		// Each byte is masked after the shift because a byte is widened with sign extension.
		// Without the 0xFF mask, a low byte of 0x80 would set every high bit.
		return (short) (((buf[0 + offset]<< 8) & 0xFF00) | ((buf[1 + offset] << 0) & 0xFF));		
	}
	
	/* Writes a 32-bit integer to an array as four bytes and returns the
	 * number of bytes written (4). Network byte order.
	 */
	public static int writeInt(int value, byte[] buf, int offset)
	{ 
		buf[0 + offset] = (byte) ((value >>> 24) & 0xFF); 
		buf[1 + offset] = (byte) ((value >>> 16) & 0xFF);
		buf[2 + offset] = (byte) ((value >>> 8) & 0xFF);
		buf[3 + offset] = (byte) ((value >>> 0) & 0xFF);
		
		return 4;
	}
	
	/* Reads a 32-bit integer from an array, where bytes represent a value.
	 * Network byte order.
	 */
	public static int readInt(byte[] buf, int offset)
	{
		// The masks strip the sign extension of each widened byte, as in readShort.
		int result = (buf[offset]<<24) & 0xFF000000 |((buf[offset+1]<<16) & 0x00FF0000) | 
		 (buf[offset+2]<<8)  & 0x0000FF00 | (buf[offset+3]<< 0) & 0x000000FF;
		
		return result;		
	}
	
	/* Writes a big-endian signed 64-bit int to the buffer at index 'offset' and
	 * returns the number of bytes written (8). */
	public static int writeLong(long value, byte[] buf, int offset)
	{
		buf[offset + 0] = (byte)((value >>> 56) & 0xFF);
		buf[offset + 1] = (byte)((value >>> 48) & 0xFF);
		buf[offset + 2] = (byte)((value >>> 40) & 0xFF);
		buf[offset + 3] = (byte)((value >>> 32) & 0xFF);
		buf[offset + 4] = (byte)((value >>> 24) & 0xFF);
		buf[offset + 5] = (byte)((value >>> 16) & 0xFF);
		buf[offset + 6] = (byte)((value >>> 8) & 0xFF);
		buf[offset + 7] = (byte)((value >>> 0) & 0xFF);
		
		return 8;
	}
	
	/* Reads a 64-bit integer from an array, where bytes represent a value.
	 * Network byte order. */
	public static long readLong(byte [] buf, int offset) 
	{
		// Each byte is cast to long before shifting, because an int shift count is taken modulo
		// 32. Without the cast, << 56 would act as << 24.
		return ((0xFF00000000000000L & ((long)buf[offset]<<56)) | (0x00FF000000000000L & ((long)buf[offset+ 1]<<48)) | 
					  (0x0000FF0000000000L & ((long)buf[offset+ 2]<<40)) | (0x000000FF00000000L & ((long)buf[offset+ 3]<<32)) | 
					  (0x00000000FF000000L & ((long)buf[offset+ 4]<<24)) | (0x0000000000FF0000L & ((long)buf[offset+ 5]<<16)) | 
					  (0x000000000000FF00L & ((long)buf[offset+ 6]<< 8)) | (0x00000000000000FFL & ((long)buf[offset+ 7]<<0)));
	}
	
	
	/* Writes a string to a buffer, prefixed with the length of the string. The
	 * string length is stored in a single byte just before the string.
	 * Returns the offset just past the written string. */
	public static int writeString(StringBuffer src, byte[] buf, int offset)
	{ 
		// The length fits in one byte, so the cast keeps only its low 8 bits. Each char also keeps
		// only its low 8 bits.
		buf[offset] = (byte)src.length();
		
		offset++;
		for (int i = 0; i < src.length(); i++, offset++)
		{
			buf[offset] = (byte)src.charAt(i);
		}
		
		return offset;
	}
	
	/* Reads a string from a buffer, assuming that the first byte is the unsigned
	 * length of the string, and appends its characters to buf. Returns the offset
	 * just past the length byte. */
	public static int readString(StringBuffer buf, byte[] src, int offset)
	{
		// Masking gives lengths 0..255 rather than a negative count.
		int len = unsignedByte(src[offset]);
		
		offset++;
		for (int i = 0; i < len; i++) 
			buf.append((char)src[offset+i]);
		
		return offset;
	}	
	
	/*
	 * Creates a string from 'stop' bytes of the array, beginning at 'start'.
	 */	
	public static String bytesToString(byte[] base, int start, int stop)
	{			
		// Here 'stop' is a byte count, not an end index. The bytes are decoded with the platform
		// default charset.
		return (new String(base, start, stop));
	}	
	
	/*
	 * Copies the bytes of src from offsetSrc up to offsetDst into dst,
	 * beginning at index len. Uses System.arraycopy to do the work.
	 */
	public static void copyStringBytes(String src, int offsetSrc, int offsetDst, byte[] dst, int len)
	{		
		// offsetDst - offsetSrc bytes are copied from the encoded string into dst, starting at dst
		// index len. The string is encoded with the platform default charset.
		System.arraycopy(src.getBytes(), offsetSrc, dst, len, offsetDst-offsetSrc); 
	}
		
		
	//
	// DATE/TIME RELATED METHODS.
	//	
	
	/* Returns a string in the format "hh:mm:ss" given milliscond time of day,
	 * that is [0,86400000[ */
	public static String formatTimeOfDay(int millisTimeOfDay) 
	{
		StringBuffer ans = new StringBuffer();
		
		// 3723000 ms gives "01:02:03".
		int hours   = (millisTimeOfDay % 86400000) / 3600000;	// 60*60*1000
		int minutes = (millisTimeOfDay % 3600000) / 60000;	// 60*1000
		int seconds = (millisTimeOfDay % 60000) / 1000;		// 1000
		
		ans.append(hours < 10 ? "0" : "").append(hours).append(':');
		ans.append(minutes < 10 ? "0" : "").append(minutes).append(':');
		ans.append(seconds < 10 ? "0" : "").append(seconds);
		
		return ans.toString();
	}

	
	/** Takes a time of day in the format HH:mm:ss and returns it as milliseconds
	 *  since midnight. Will return -1 if the string is of the wrong format. */
	public static int parseTimeOfDay(String milliTimeOfDay) 
	{
		int result = -1;
		if (milliTimeOfDay != null && milliTimeOfDay.length() == 8 &&	
			milliTimeOfDay.indexOf(':') == 2 && milliTimeOfDay.lastIndexOf(':') == 5) 
		{
			// Hours wrap modulo 24, and minutes and seconds modulo 60. "12:34:56" gives 45296000,
			// and "25:00:00" gives 3600000. Only the colon positions are checked, so a non-digit
			// elsewhere leaves the result at -1.
			try
			{
				result = Integer.parseInt(milliTimeOfDay.substring(0,2)) % 24 * 3600000 + 
				Integer.parseInt(milliTimeOfDay.substring(3,5)) % 60 * 60000 +
				Integer.parseInt(milliTimeOfDay.substring(6,8)) % 60 * 1000;			
			}
			catch (NumberFormatException e)
			{
				result = -1;
			}
		}
		
		return result;
	}
		
	
	/** This methods formats a data according to the RFC1123pattern
	 * [Day of week,] [DD] [Month] [yyyy] [hh:mm:ss] [Timezone]
	 * 
	 * Example: Wed, 14 Apr 2004 08:14:21 GMT
	 * */
	public static String formatHttpDate(Date date)
	{
		/* Specify GMT timezone */
		TimeZone myTimeZone = TimeZone.getTimeZone("GMT");
		
		/* Specify our own output format */
		SimpleDateFormat df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
		// Locale.US keeps day and month names in English whatever the default locale is. With the
		// GMT zone, "z" prints "GMT".
		df.setTimeZone(myTimeZone);
		
		return df.format(date);			
	}
		
	/** Returns the date and time in ISO format, without the time zone name. */
	public static String formatTimeWithZone(Date date)
	{
		// Passing false for useTimeZone gives "yyyy-MM-dd HH:mm:ss" with no zone name.
		return formatIsoDate(date, true, false);	
	}
	
	
	/** Returns the date and time in ISO format, "yyyy-MM-dd HH:mm:ss",
	 *  followed by the time zone name if showTimeStamp is true. */
	public static String formatIsoDate(Date date, boolean showTimeStamp)
	{
		return formatIsoDate(date, true, showTimeStamp);
	}
	
	
	/** Returns the date as "yyyy-MM-dd", adding " HH:mm:ss" if useTimeStamp
	 *  is true and then " zzzz" if useTimeZone is also true. */
	public static String formatIsoDate(Date date,	boolean useTimeStamp, boolean useTimeZone)
	{	
		SimpleDateFormat df; 
		
		/* First get the default timezone. */
		TimeZone tz = TimeZone.getDefault();
		
		/* Use ECT when the default zone is MET without a one hour raw offset. */
		if (tz.getID().compareTo("MET") == 0 && tz.getRawOffset() != 3600000)
			tz = TimeZone.getTimeZone("ECT");		
		
		/* Build the pattern. */
		StringBuffer myPattern = new StringBuffer();
		myPattern.append("yyyy-MM-dd");
		
		// The zone is only ever appended after a time stamp. A date alone never carries it.
		if (useTimeStamp)
		{
			myPattern.append(" HH:mm:ss");
						
			if (useTimeZone)
				myPattern.append(" zzzz");		
		}		
		
		// A new formatter is built on each call because SimpleDateFormat keeps mutable state and
		// is not thread-safe. The pattern replaces the locale's pattern, but month and zone names
		// still follow the default locale.
		df = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
		df.applyPattern(myPattern.toString());
		df.setTimeZone(tz);
			
		return df.format(date);	
	}
	
	
	/** This method formats the time as HH:mm:ss in the local timezone. */
	public static String formatTime(Date date)
	{
		return formatTimeOptionalZone(date, false);
	}
	
	/** This method formats the time as HH:mm:ss in the local timezone, adding
	 * the timezone name if useZone is true. */
	public static String formatTimeOptionalZone(Date date, boolean useZone)
	{
		return formatTimeWithPrecision(date, useZone, false);
	}
	
	/** This method formats the time in the local timezone. If theZone is true
	 * the form is "HH:mm:ss zzzz"; otherwise it is "HH:mm" when shouldBeShort
	 * is true and "HH:mm:ss" when it is false. */
	public static String formatTimeWithPrecision(Date date, boolean theZone, boolean shouldBeShort)
	{
		SimpleDateFormat df; 
		
		/* First get the default timezone. */
		TimeZone tz = TimeZone.getDefault();
		
		/* Use ECT when the default zone is MET without a one hour raw offset. */
		if (tz.getID().compareTo("MET") == 0 && tz.getRawOffset() != 3600000)
			tz = TimeZone.getTimeZone("ECT");		
			
		// The formatter is built per call for the same thread-safety reason as in formatIsoDate.
		df = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
		
		/* Format with timezone or without. */
		if (theZone)
			df.applyPattern("HH:mm:ss zzzz");
		else if (shouldBeShort)
			df.applyPattern("HH:mm");
		else
			df.applyPattern("HH:mm:ss");
			
		df.setTimeZone(tz);
		return df.format(date);
	}
	
	/** Pads the string with a zero "0" if the input string is only
	 *  one character long. Good for formatting dates below 10, so
	 *  that "1/11" becomes "01/11". */
	public static String padTwoDigits(String number)
	{
		// An empty string is returned unchanged.
		if (number.length() == 1)
			return ("0" + number);
		else
			return number;
	}
	
	
	/** Generates a string with spaces in the format "a b c"
	 *  if strings "a b c" are supplied as input. */
	public static String joinWithSpaces(String[] strs)
	{
		String ans = "";
		
		if (strs == null || strs.length == 0)
			return "";
		else	
			for (int i = 0; i < strs.length; i++)
				ans += " " + strs[i];
		
		// trim also removes leading or trailing whitespace inside the first and last elements. A
		// null element is appended as "null".
		return ans.trim();
	}
	
	//
	// MISC PRINT STUFF
	//
	
	
	/** Dumps a byte array onto the standard error. */
	public static void printHex(byte[] src)
	{
		printHexTo(src, System.err);		
	}
	
	/** Dumps a byte array onto the given stream. */
	public static void printHexTo(byte[] src, OutputStream out)
	{
		InputStream in = new ByteArrayInputStream(src);		
		printStreamHexTo(in, out);
	}
	
	/** Dumps a part of a byte array onto the standard error. */
	public static void printHexRange(byte[] src, int start, int len)
	{
		printHexRangeTo(src, start, len, System.err);
	}
		
	/** Dumps a part of a byte array onto the given stream. */
	public static void printHexRangeTo(byte[] src, int start, int len, OutputStream out)
	{
		InputStream in = new ByteArrayInputStream(src, start, len);	
		printStreamHexTo(in, out);
	}
	
	/* Generic hexdump for an InputStream. */
	public static void printStreamHex(InputStream in)
	{
		printStreamHexTo(in, System.err);
	}

	/* Generic hexdump for an InputStream. */
	public static void printStreamHexTo(InputStream in, OutputStream out)
	{ 						
		// The padding source must hold at least 3 * len = 48 spaces, because each missing byte of
		// a short last row takes three columns. This keeps the ASCII column aligned.
		final String base = 
			"                                                          " + 
			"                                                          " +
			"                                                          ";
		
		try
		{
			PrintStream ps = null;		
			
			// A null stream falls back to standard error. An existing PrintStream is used as is
			// rather than wrapped.
			if (out != null)
			{
				if (out instanceof PrintStream)
					ps = (PrintStream)out;
				else
					ps = new PrintStream(out);
			}
			else
				ps = System.err;
			
			StringBuffer buf = null;
			StringBuffer asci = null;
			String hex       = null;
			int len          = 16;
			int i            = 0;
			int j            = 0;
			byte ch          = 0;

			// The dump ends when available() reports zero. This suits in-memory streams, which
			// report all remaining bytes.
			while (in.available() > 0)
			{
				j = 0;
				buf = new StringBuffer();
				asci = new StringBuffer("  |  ");

				while (j < len && in.available() > 0)
				{
					ch = (byte)in.read();
					// mask out 24 high order bits
					hex = Integer.toHexString(ch & 0x000000FF).toUpperCase();

					buf.append(' ');
					if (hex.length() == 1)
						buf.append('0');
					buf.append(hex);

					// Only letters and digits are shown literally. Spaces, punctuation and control
					// bytes print as '.'.
					if (Character.isLetterOrDigit((char)ch))
						asci.append((char)ch);
					else
						asci.append('.');

					j++;
				}

				if (j < len)
					buf.append(base.substring(0, 3 * (len - j)));
				buf.append(asci.toString());

				ps.println(buf.toString());
			}
		}
		catch (Exception e)
		{
			// Any exception ends the dump after a message. It is not passed on to the caller.
			System.err.println("Error when dumping data");
		}
	}
	
	
	//
	// SUPPORT
	//
	
	/**
	 * Calculates the NTP representation of the provided time parameter
	 *
	 * @param javatime UTC as java long timestamp format.
	 *
	 * @return the UTC in NTP format
	 */
	public static long toNtpTimestamp(long javatime)
	{
		// the integer part, seconds since 1900, goes in the high 32 bits
		long ntptime = javatime / (long) 1000;
		// 2208988800 is the number of seconds from 1900 to 1970. For javatime 0 the result is
		// 2208988800 << 32 with an empty fraction.
		ntptime += 2208988800L;

		// shift this 32 bits up to make room for the decimal part
		ntptime = ntptime << 32; 

		// calculate the fraction of a second in units of 1/2^32 second
		long fraction = Math.round(((javatime % 1000) << 32) / 1000.0);
		
		// combine the two as one 64-bit long variable
		ntptime |= fraction; 

		return ntptime;
	}
	
	
	/**
	 * Represents the provided parameter in java UTC time.
	 *
	 * @param ntptime UTC in NTP timestamp format.
	 *
	 * @return the UTC in java long timestamp format
	 */
	public static long fromNtpTimestamp(long ntptime)
	{
		/* the high 32 bits hold the seconds since 1900; convert them to
		 * milliseconds since 1970 */
		
		long intpart = 1000 * (((ntptime >> 32) & 0xffffffffL) - 2208988800L);
		
		/* the low 32 bits hold the fraction of a second in units of 1/2^32
		 * second; convert it to rounded milliseconds */
		
		long fractpart = Math.round( (ntptime & 0xffffffffL) * (double) 1000 / 4294967296.0);

		// 0x80000000 in the low word gives 2147483648 * 1000 / 2^32 = 500 ms. Rounding keeps a
		// value written by toNtpTimestamp stable across one round trip.
		return intpart + fractpart;
	}
	
}
