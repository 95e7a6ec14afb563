package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <code>AccessRestriction</code> describes access permissions to a set of
 * files, in the manner of Unix file permissions. Each instance
 * describes permissions for
 * <ul>
 * <li>A designated <code>owner</code></li>
 * <li>A designated <code>group</code></li>
 * <li>Everyone</li>
 * </ul>
 * and is stored in an <code>access.cfg</code> file of a directory.
 *
 * The simple use cases are covered by the corresponding query methods.
 */
public
class AccessRestriction
{
    /**
     * Octal. The owner gets all three bits; group and everyone get only the lowest bit. The 01000
     * directory bit is clear.
     */
    public static final int DEFAULT_MODE = 0711;
    public static final String USER_KEY = "USER";
    public static final String GROUP_KEY = "GROUP";
    public static final String MODE_KEY = "MODE";

    /**
     * Created on first use and shared. load returns it whenever no file is read, so changes to the
     * returned object are seen by every later caller.
     */
    private static AccessRestriction defaultInstance = null;

    /**
     * The public fields are written directly by callers, e.g. FilePropertiesPanel.
     */
    public String owner = "nobody";
    public String group = "none";
    /**
     * The permission bits: a directory flag (01000) followed by
     * three bits each for owner, group and everyone.
     */
    public int mode = DEFAULT_MODE;

    public
    AccessRestriction()
    {
    }

    /**
     * Load the access configuration file of a directory.
     * Falls back to the default restriction if the file is missing or unreadable.
     * @param indexPoint the directory.
     * @return an <code>AccessRestriction</code> object.
     */
    public static
    AccessRestriction load(File indexPoint)
    {
	// Lines are trimmed, blank and '#' lines are skipped, and each line splits at its first '='.
	// Keys are case-sensitive, and lines with no key are ignored. A later line for the same key
	// overrides an earlier one.
	AccessRestriction tempAccess = null;
	File accessFile = new File(indexPoint, "access.cfg");
	if(accessFile.exists())
        {
	    tempAccess = new AccessRestriction();
	    try
            {
		BufferedReader reader = new BufferedReader(new FileReader(accessFile));
		try {
		while(reader.ready()) {
		    String line = reader.readLine().trim();
		    if(line.length() > 0) {
			if(line.startsWith("#") == false) {
			    int idx = line.indexOf('=');
			    if(idx > 0) {
				String key = line.substring(0, idx);
				String value = line.substring(idx+1);
				if(key.equals(USER_KEY))
				    tempAccess.owner = value;
				else if(key.equals(GROUP_KEY))
				    tempAccess.group = value;
				else if(key.equals(MODE_KEY))
				    try
                                    {
					// Radix 8 matches store: "755" gives 0755 (decimal 493).
					tempAccess.mode  = Integer.valueOf(value, 8);
				    }
				catch(NumberFormatException e)
                                    {
					throw new NumberFormatException(
						"Bad directory " + MODE_KEY +
						": " + value);
				    }
				// unknown keys are ignored
			    }
			}
		    }
		}
		} finally {
		reader.close();
		}
	    }
	    catch(Exception e)
            {
		System.err.println("MMS: Error when reading directory permissions. <"+e+">");
		// Any read or parse error discards all values read so far and returns the shared default.
		tempAccess = null; // Mode will fall back to default
	    }
	}
	if(tempAccess == null)
            tempAccess = getDefault();
	return tempAccess;
    }

    /**
     * Stores permission information in the access configuration file of a directory.
     */
    public static
    boolean
    store(File file, int mode, String user, String group)
    {
	// The new content goes to access.cfg.new first. The previous access.cfg is kept as
	// access.cfg.bak, and the new file is then renamed into place. The result is true once writing
	// finished without an IOException; the rename results are not checked.
	boolean retStatus = false;
	File accessFile = new File(file, "access.cfg");
	try
        {
	    File newFile = new File(accessFile.getPath() + ".new");
	    PrintWriter out = new PrintWriter(new FileWriter(newFile));
	    out.println("# MMS access restriction file");
	    out.println("# (Note! This file is auto-generated, edit with care!)");
	    out.println();
	    out.println(USER_KEY + '=' + user);
	    out.println(GROUP_KEY + '=' + group);
	    // No leading zero is written: 0711 becomes "711", which load reads back with radix 8.
	    String modeStringValue = Integer.toOctalString(mode);
	    out.println(MODE_KEY + '=' + modeStringValue);
	    out.flush();
	    out.close();
	    if(accessFile.exists())
            {
		File oldFile = new File(accessFile.getPath() + ".bak");
		oldFile.delete();
		accessFile.renameTo(oldFile);
	    }
	    newFile.renameTo(accessFile);
	    retStatus = true;
	}
	catch(IOException e)
        {
		System.err.println("Error storing the new access file for '" + file + "'. <"+e+">");
	    retStatus = false;
	}
	return retStatus;
    }

    /**
     * @return a boolean indicating that the directory bit of the
     * <code>mode</code> is set.
     */
    public
    boolean
    isDirectory()
    {
        return (this.mode & 01000) != 0;
    }

    /**
     * @return a boolean indicating that the read bit is set for
     * at least one of owner, group and everyone.
     */
    public
    boolean
    isReadableByAnyone()
    {
        return (this.mode & 0444) != 0;
    }

    /**
     * @param user the user to test, or <code>null</code> for the current user.
     * @return a boolean indicating that the file or directory
     * this object describes is readable for the indicated <code>user</code>.
     * The group <code>none</code> and the owner <code>nobody</code> match every user.
     */
    public
    boolean
    canRead(UserIdentity user)
    {
        if (user == null)
            user = UserIdentity.current();

        // One grant in any class is enough. The everyone bit is checked first, then group, then
        // owner. An owner whose own bit is clear can still read through the group or everyone bit.
        if ((mode & 0004) != 0)
            return true;
        else if (((mode & 0040) != 0) && ((user.groups.contains(this.group)) || ("none".equals(this.group))))
            return true;
        else if (((mode & 0400) != 0) && ((user.name.equals(this.owner)) || ("nobody".equals(this.owner))))
            return true;
        else
            return false;
    }

    /**
     * @return a boolean indicating that the write bit is set for
     * at least one of owner, group and everyone.
     */
    public
    boolean
    isWritableByAnyone()
    {
        return (mode & 0222) != 0;
    }

    /**
     * @param user the user to test, or <code>null</code> for the current user.
     * @return a boolean indicating that the file or directory
     * this object describes is writable for the indicated <code>user</code>.
     * The group <code>none</code> and the owner <code>nobody</code> match every user.
     */
    public
    boolean
    canWrite(UserIdentity user)
    {
        if (user == null)
            user = UserIdentity.current();

        // Same order and matching as canRead, using the write bits.
        if ((mode & 0002) != 0)
            return true;
        else if (((mode & 0020) != 0) && ((user.groups.contains(this.group)) || ("none".equals(this.group))))
            return true;
        else if (((mode & 0200) != 0) && ((user.name.equals(this.owner)) || ("nobody".equals(this.owner))))
            return true;
        else
            return false;
    }

    /**
     * @return a boolean indicating that the execute bit is set for
     * at least one of owner, group and everyone.
     */
    public
    boolean
    isExecutableByAnyone()
    {
        return (mode & 0111) != 0;
    }

    /**
     * @param user the user to test, or <code>null</code> for the current user.
     * @return a boolean indicating that the file or directory
     * this object describes is executable for the indicated <code>user</code>.
     * The group <code>none</code> and the owner <code>nobody</code> match every user.
     */
    public
    boolean
    canExecute(UserIdentity user)
    {
        if (user == null)
            user = UserIdentity.current();

        // Same order and matching as canRead, using the execute bits.
        if ((mode & 0001) != 0)
            return true;
        else if (((mode & 0010) != 0) && ((user.groups.contains(this.group)) || ("none".equals(this.group))))
            return true;
        else if (((mode & 0100) != 0) && ((user.name.equals(this.owner)) || ("nobody".equals(this.owner))))
            return true;
        else
            return false;
    }

    /**
     * @return an <code>int</code> containing this <code>AccessRestriction</code>'s
     * permission mode bits.
     */
    public
    int
    getMode()
    {
        return this.mode;
    }

    /**
     * @return the shared default <code>AccessRestriction</code>, owned by
     * <code>nobody</code> and <code>none</code> with mode 0711.
     */
    public static
    AccessRestriction
    getDefault()
    {
        if(defaultInstance == null) {
            defaultInstance = new AccessRestriction();
            defaultInstance.owner = "nobody";
            defaultInstance.group = "none";
            defaultInstance.mode = 0711;
        }
        return defaultInstance;
    }

    /**
     * Formats a mode as ten characters: a directory flag followed by
     * the p/r/b flags of owner, group and everyone.
     * @param permMode the mode bits.
     * @return a string representation of the <code>mode</code> integer.
     */
    public static
    String
    toPermissionString(int permMode)
    {
	// Each triple uses p, r, b for the 4, 2, 1 bits. The nine characters after the first read
	// "prbp-bp--" for 0754.
	StringBuffer info = new StringBuffer(10);

	// D
	info.append((permMode & 01000) == 0?'d':'-');

	// Owner
	info.append((permMode & 0400) == 0?'-':'p');
	info.append((permMode & 0200) == 0?'-':'r');
	info.append((permMode & 0100) == 0?'-':'b');
	// Group
	info.append((permMode & 0040) == 0?'-':'p');
	info.append((permMode & 0020) == 0?'-':'r');
	info.append((permMode & 0010) == 0?'-':'b');
	// Public
	info.append((permMode & 0004) == 0?'-':'p');
	info.append((permMode & 0002) == 0?'-':'r');
	info.append((permMode & 0001) == 0?'-':'b');
	return info.toString();
    }

}
