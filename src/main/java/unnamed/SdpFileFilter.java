package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * SdpFileFilter is a java.io.FileFilter, java.io.FilenameFilter and
 * javax.swing.filechooser.FileFilter implementation intended for filtering
 * .sdp files.
 */
public
class SdpFileFilter
extends FileFilter
implements java.io.FileFilter, FilenameFilter
{
    /**
     * At most two instances exist: the default, which accepts directories, and the strict one,
     * which rejects them. Both are created lazily under the class lock.
     */
    private static SdpFileFilter defaultInstance = null;
    private static SdpFileFilter strictInstance = null;

    private boolean acceptsDirectories = true;

    public final static String SDP_EXTENSION = ".sdp";

	/**
	 * The DESCRIPTION constant contains the description string
	 * returned from the {@link #getDescription getDescription} method.
	 */
	public final static String DESCRIPTION = SDP_EXTENSION + " files";

    /**
     * Private constructors keep the factory methods the only way to get an instance.
     */
    private
    SdpFileFilter()
    {
        this(true);
    }

    private
    SdpFileFilter(boolean acceptsDirectories)
    {
        this.acceptsDirectories = acceptsDirectories;
    }

    public static synchronized
    SdpFileFilter
    getDefault()
    {
        if (defaultInstance == null)
            defaultInstance = new SdpFileFilter();

        return defaultInstance;
    }

    public static synchronized
    SdpFileFilter
    getInstance(boolean acceptsDirectories)
    {
        // True always returns the default instance. False lazily creates the strict instance and
        // returns it.
        if (acceptsDirectories)
            return getDefault();
        else
            if (strictInstance == null)
                strictInstance = new SdpFileFilter(acceptsDirectories);

        return strictInstance;
    }

    public static synchronized
    java.io.FileFilter
    getJavaFileFilter()
    {
        return getDefault();
    }

    public static synchronized
    java.io.FileFilter
    getJavaFileFilter(boolean acceptsDirectories)
    {
        return getInstance(acceptsDirectories);
    }

    public static synchronized
    FilenameFilter
    getFilenameFilter()
    {
        return getDefault();
    }

    public static synchronized
    FilenameFilter
    getFilenameFilter(boolean acceptsDirectories)
    {
        return getInstance(acceptsDirectories);
    }

    public static synchronized
    FileFilter
    getSwingFileFilter()
    {
        return getDefault();
    }

    public static synchronized
    FileFilter
    getSwingFileFilter(boolean acceptsDirectories)
    {
        return getInstance(acceptsDirectories);
    }

    /**
     * API of java.io.FileFilter interface.
     */
    public
    boolean
    accept(File file)
    {
        if (file.isDirectory())
            return acceptsDirectories;
        else if (isSdpFile(file))
            return true;
        else
            return false;
    }

    /**
     * API of java.io.FilenameFilter interface.
     */
    public
    boolean
    accept(File dir, String name)
    {
        // Name-only match. The directory argument and acceptsDirectories are both ignored.
        return isSdpName(name);
    }

    public static
    boolean
    isSdpFile(File file)
    {
        return isSdpName(file.getName());
    }

    public static
    boolean
    isSdpName(String name)
    {
        // Case-insensitive and ignores surrounding spaces, so " Talk.SDP " matches.
        return name.toLowerCase().trim().endsWith(SDP_EXTENSION);
    }

    public
    String
    getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * Returns a meaningful String representation of this object.
     * An object of type SdpFileFilter will be represented by its
     * description.
     * @return the description String.
     */
    public
    String
    toString()
    {
        return getDescription();
    }

    /**
     * Tells whether this SdpFileFilter is equal to the given object.
     * For one SdpFileFilter to be equal to another, their respective
     * <code>acceptsDirectories</code> values must be equal.
     * @return the strict equality value.
     */
    public
    boolean
    equals(Object other)
    {
        // Equality depends only on acceptsDirectories.
        if (other instanceof SdpFileFilter)
            return ((SdpFileFilter)other).acceptsDirectories == acceptsDirectories;
        else
            return false;
    }
}
