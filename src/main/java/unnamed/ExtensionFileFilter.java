/*
 * Filters files by a set of lowercase extensions for both Swing file choosers and java.io
 * listings, and can also pass every directory; accept asks extensionOf for a name's suffix and
 * looks it up in the table that addExtension fills.
 */
package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter
        implements java.io.FileFilter {

    /**
     * Keys are lowercased extensions; the value is this filter itself, used only as a non-null
     * marker for lookups.
     */
    private Hashtable extensions;
    private String description;
    private String name;
    private boolean acceptDirectories = true;

    public ExtensionFileFilter(String extension, String description) {
        addExtension(extension);
        this.description = description;
        this.acceptDirectories = true;
    }

    public ExtensionFileFilter(String extension, String description, boolean acceptDirectories) {
        addExtension(extension);
        this.description = description;
        this.acceptDirectories = acceptDirectories;
    }

    public boolean accept(File f) {
        if (f != null) {
            // When directories are accepted, a directory passes here whatever its name, so the
            // extension test is never reached for it.
            if (acceptDirectories && f.isDirectory()) {
                return true;
            }

            String extension = extensionOf(f);
            if (extension != null &&
                    extensions.get(extensionOf(f)) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Extensions are appended with no separator, in Hashtable key order, so png and gif might give
     * "Images (*.png*.gif)".
     */
    public String getDescription() {
        String pattern = "(";
        String extension;

        Enumeration enumeration = extensions.keys();
        while (enumeration.hasMoreElements()) {
            extension = (String) enumeration.nextElement();
            String oneMoreExtension = "*." + extension;
            pattern += oneMoreExtension;
        }

        pattern += ")";

        return description + " " + pattern;
    }

    public void addExtension(String extension) {
        if (extensions == null) {
            extensions = new Hashtable(5);
        }
        // Lowercasing matches the lowercase result of extensionOf, so "TXT" and "txt" are one
        // entry, and adding one twice just replaces it.
        extensions.put(extension.toLowerCase(), this);
    }

    /**
     * Finds the lowercase extension of this file.
     *
     * @return <code>null</code> if it could not be found.
     */
    public String extensionOf(File f) {
        if (f != null) {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            // A dot at index 0 or at the very end yields null, so ".profile" and "notes." have no
            // extension, while "a.B" gives "b".
            if (i > 0 && i < filename.length() - 1) {
                return filename.substring(i + 1).toLowerCase();
            }
        }
        return null;
    }
}
