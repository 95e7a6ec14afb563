package unnamed;

import java.awt.Image;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

/**
 * This class creates descriptions and icons for Prineto media files.
 */
public class MmsFileView extends FileView {
    
    /** The type description for Prineto media files. */
    public static final String TYPE_DESCRIPTION = "Prineto media";
    
    /** The icon displayed for Prineto Media files. */
    private static Icon icon;
    
    /** The unique instance of this class. */
    private static MmsFileView instance;
    
    /**
     * Creates a new MmsFileView object.
     */
    private MmsFileView() {
        loadIcon();
    }

    /**
     * Gets the unique instance of this class.
     */
    public static MmsFileView getInstance() {
        if (instance == null) {
            instance = new MmsFileView();
        }
        return instance;
    }
    
    /**
     * Loads the icon for Prineto Media files.
     */
    private static synchronized void loadIcon() {
        if (icon == null) {
            Image image = null;
            try {
                image = ImageLoader.getClassPathImage("prineto/img/mDeskSmall.jbm");
            } catch (Exception ex) {
                System.err.println("Error loading image: <" + ex + ">");
            }
            icon = new ImageIcon(image);
        }
    }
    
    public String getName(File f) {
        return null;
    }
    
    public String getDescription(File f) {
        return null;
    }

    /**
     * Returns the type description for the given file.
     *
     * @return <code>Prineto media</code> for sdp files and for
     * <code>VirtualFile</code> objects that are files, <code>null</code>
     * for all other files.
     */
    public String getTypeDescription(File f) {
        if (SdpFileFilter.isSdpFile(f) ||
            (f instanceof VirtualFile && f.isFile())) {
            return TYPE_DESCRIPTION;
        }
        return null;
    }

    /**
     * Returns the icon for sdp files and for <code>VirtualFile</code>
     * objects that are files or have no parent.
     *
     * @return The icon for the file given, <code>null</code> otherwise.
     */
    public Icon getIcon(File f) {
        if (SdpFileFilter.isSdpFile(f) || 
            (f instanceof VirtualFile && (f.isFile() || f.getParent() == null))) {
            return icon;
        }
        return null;
    }

    public Boolean isTraversable(File f) {
        return null;
    }
}
