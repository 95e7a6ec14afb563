/*
 * Loads an index file of fixed-size records into memory and maps time values to file offsets. The
 * constructor reads one record at a time. It appends each record's timeDelta to offsets in file
 * order and maps that key to the record's offset in offsetIndex. The lookup methods walk offsets
 * and then fetch the offset from the table, so the two collections must stay in step; clear
 * empties both together.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FileIndex
{

	public FileIndex(String s)
		throws IOException
	{
		offsets = new Vector();
		offsetIndex = new Hashtable();
		IndexEntry indexentry = new IndexEntry();
		byte buffer[] = new byte[IndexEntry.getSize()];
		RandomAccessFile randomaccessfile = new RandomAccessFile(s, "r");
		do
		{
			try
			{
				// A short read ends loading, so a trailing partial record is dropped without
				// error.
				if(randomaccessfile.read(buffer, 0, IndexEntry.getSize()) < IndexEntry.getSize())
				{
					randomaccessfile.close();
					return;
				}
				indexentry.readFrom(buffer, 0);
			}
			catch(EOFException eofexception)
			{
				randomaccessfile.close();
				return;
			}
			catch(IOException ioexception)
			{
				// The file is closed on every exit path before the error is passed on.
				randomaccessfile.close();
				throw ioexception;
			}
			catch(RuntimeException runtimeexception)
			{
				randomaccessfile.close();
				throw runtimeexception;
			}
			Long key = new Long(indexentry.timeDelta);
			offsets.addElement(key);
			// A repeated timeDelta adds a second entry to offsets but overwrites the table value,
			// so both entries then give the later offset.
			offsetIndex.put(key, new Long(indexentry.offset));
		} while(true);
	}

	public void clear()
	{
		offsets.removeAllElements();
		offsetIndex.clear();
	}

	/**
	 * Walks the keys in file order and returns the offset of the key just before the first one
	 * greater than l. With keys 10, 20, 30 and l = 25 it returns the offset for 20; with l = 5 it
	 * returns -1; with l = 99 it returns the offset for 30.
	 */
	public long findPrev(long l)
	{
		Long previous = null;
		Enumeration enumeration = offsets.elements();
		do
		{
			if(!enumeration.hasMoreElements())
				break;
			Long current = (Long)enumeration.nextElement();
			if(current.longValue() > l)
			{
				if(previous == null)
					return -1L;
				else
					return ((Long)offsetIndex.get(previous)).longValue();
			}
			previous = current;
		} while(true);
		if(previous != null)
			return ((Long)offsetIndex.get(previous)).longValue();
		System.err.println("Warning, illegal index requested in findPrev(), " + l);
		return -1L;
	}

	/**
	 * Returns the offset of the first key greater than l, so with keys 10, 20, 30 and l = 20 it
	 * gives the offset for 30; it returns -1 with a warning when no key exceeds l.
	 */
	public long findNext(long l)
	{
		Enumeration enumeration = offsets.elements();
		do
		{
			if(!enumeration.hasMoreElements())
				break;
			Long current = (Long)enumeration.nextElement();
			if(current.longValue() > l)
				return ((Long)offsetIndex.get(current)).longValue();
		} while(true);
		System.err.println("Warning, illegal index requested in findNext(), " + l);
		return -1L;
	}

	public long getLast()
	{
		// Both end lookups return 0, not -1, when the index holds too few entries.
		if(offsets.size() == 0)
			return 0L;
		Long key = (Long)offsets.lastElement();
		return ((Long)offsetIndex.get(key)).longValue();
	}

	public long getSecondLast()
	{
		if(offsets.size() <= 1)
			return 0L;
		Long key = (Long)offsets.elementAt(offsets.size() - 2);
		return ((Long)offsetIndex.get(key)).longValue();
	}

	public Vector offsets;
	public Hashtable offsetIndex;
}
