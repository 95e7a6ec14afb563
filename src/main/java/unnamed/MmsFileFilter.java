package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * MmsFileFilter is a java.io.FileFilter, java.io.FilenameFilter and
 * javax.swing.filechooser.FileFilter implementation intended for filtering
 * .sdp files in addition to virtual files. The matchesMedia flag tells whether
 * .sdp files are accepted.
 */
public
class MmsFileFilter
extends FileFilter
implements java.io.FileFilter, FilenameFilter
{
	/**
	 * The MEDIA_DESCRIPTION constant is the default description used by
	 * the MMS filter.
	 */
    public final static String MEDIA_DESCRIPTION = "Acme media (.sdp, MMS)";

	/*
	 * matchesMedia must be true to accept normal media (SDP) files
     */
    private boolean matchesMedia = true;

    /**
     * Creates a new MmsFileFilter that also accepts normal media files.
     */
    public
    MmsFileFilter()
    {
        this(true);
    }

    /**
     * Creates a new MmsFileFilter that accepts directories and virtual files,
     * and normal media files only if the <code>matchesMedia</code> flag is true.
     * @param matchesMedia controls whether media files will be accepted.
     */
    public
    MmsFileFilter(boolean matchesMedia)
    {
        this.matchesMedia = matchesMedia;
    }

    /**
     * API of java.io.FileFilter interface.
     */
    public
    boolean
    accept(File file)
    {
        // Directories and virtual files always pass, so browsing still works. .sdp files pass only
        // when matchesMedia is set. Everything else is rejected.
        if (file.isDirectory())
            return true;
        else if (file instanceof VirtualFile)
            return true;
        else if (SdpFileFilter.isSdpFile(file))
            return matchesMedia;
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
        // Every name inside a virtual directory passes. Elsewhere only .sdp names pass, and only
        // when matchesMedia is set. Directories are not treated specially here.
        return ((dir instanceof VirtualFile) || (matchesMedia && SdpFileFilter.isSdpName(name)));
    }

    /**
     * API of javax.swing.filechooser.FileFilter
     */
    public
    String
    getDescription()
    {
        // The description is the same for both flag values.
        return MEDIA_DESCRIPTION;
    }

    /**
     * Returns a meaningful String representation of this FileFilter.
     * An object of type MmsFileFilter will be represented by its
     * description.
     */
    public
    String
    toString()
    {
        return getDescription();
    }

    /**
     * Indicate whether this MmsFileFilter is equal to another object.
     */
    public
    boolean
    equals(Object other)
    {
        // Two filters are equal exactly when their matchesMedia flags match.
        if (other instanceof MmsFileFilter)
            return ((MmsFileFilter)other).matchesMedia == matchesMedia;
        else
            return false;
    }
}
