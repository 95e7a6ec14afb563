package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * One class serves as a Swing chooser filter, a java.io.FileFilter and a FilenameFilter, so the
 * same shared instance can be handed to any of the three APIs.
 */
public class ImageFileFilter 
	extends javax.swing.filechooser.FileFilter 
	implements java.io.FileFilter,
	FilenameFilter
{
	
	// File extension constants
	public static final String GIF_EXTENSION = ".gif";
	public static final String JPG_EXTENSION = ".jpg";
	public static final String JPEG_EXTENSION = ".jpeg";
	public static final String PNG_EXTENSION = ".png";
	
	/**
	 * Shared instances are created lazily, one per flag combination, by the synchronized getters
	 * under the class lock.
	 */
	private static ImageFileFilter defaultInstance;
	private static ImageFileFilter noDirectoriesInstance;
	private static ImageFileFilter gifOnlyInstance;
	private static ImageFileFilter jpgOnlyInstance;
	private static ImageFileFilter pngOnlyInstance;
	
	
	private boolean acceptDirectories = true;
	private boolean acceptGif = true;
	private boolean acceptJpg = true;
	private boolean acceptPng = true;
	
	
	
	/**
	 * 
	 * Construct and initialize a FileFilter.
	 * 
	 */
	private ImageFileFilter() {
		this(true, true, true, true);
	}
	
	
	
	/**
	 * 
	 * Construct and initialize a FileFilter.
	 * 
	 */
	private ImageFileFilter(boolean acceptDirectories,
			boolean acceptGif, boolean acceptJpg, boolean acceptPng
	) {
		this.acceptDirectories = acceptDirectories;
		this.acceptGif = acceptGif;
		this.acceptJpg = acceptJpg;
		this.acceptPng = acceptPng;
	}
	
	
	
	public static synchronized ImageFileFilter getInstance() {
		if (defaultInstance == null) 
			defaultInstance = new ImageFileFilter();
		return defaultInstance;
	}
	
	
	
	public static synchronized ImageFileFilter getGifOnlyInstance() {
		// The single-type instances still accept directories, so a chooser using them can navigate
		// into folders.
		if (gifOnlyInstance == null) 
			gifOnlyInstance = new ImageFileFilter(true, true, false, false);
		return gifOnlyInstance;
	}
	
	
	
	public static synchronized ImageFileFilter getJpgOnlyInstance() {
		if (jpgOnlyInstance == null) 
			jpgOnlyInstance = new ImageFileFilter(true, false, true, false);
		return jpgOnlyInstance;
	}
	
	
	
	public static synchronized ImageFileFilter getPngOnlyInstance() {
		if (pngOnlyInstance == null) 
			pngOnlyInstance = new ImageFileFilter(true, false, false, true);
		return pngOnlyInstance;
	}
	
	
	
	/**
	 * Passing true returns the default instance itself. Passing false creates, once, an instance
	 * that accepts every image type but rejects directories.
	 */
	public static synchronized ImageFileFilter getInstanceFor(boolean acceptDirectories) {
		if (acceptDirectories) {
			
			return getInstance();
		
		} else {
			if (noDirectoriesInstance == null)
				noDirectoriesInstance = new ImageFileFilter(acceptDirectories, true, true, true);
			return noDirectoriesInstance;
		}
	}
	
	
	
	public static synchronized java.io.FileFilter asFileFilter() {
		return getInstance();
	}
	
	
	
	public static synchronized java.io.FileFilter asFileFilterFor(boolean acceptDirectories) {
		return getInstanceFor(acceptDirectories);
	}
	
	
	
	public static synchronized FilenameFilter asFilenameFilter() {
		return getInstance();
	}
	
	
	
	public static synchronized FilenameFilter asFilenameFilterFor(boolean acceptDirectories) {
		return getInstanceFor(acceptDirectories);
	}
	
	
	
	public static synchronized FileFilter asSwingFilter() {
		return getInstance();
	}
	
	
	
	public static synchronized FileFilter asSwingFilterFor(boolean acceptDirectories) {
		return getInstanceFor(acceptDirectories);
	}
	
	
	
	/**
	 * 
	 * Accept directories (if enabled) and file names ending in an enabled
	 * image extension (gif, jpg, jpeg, or png).
	 * 
	 * 
	 */
	public boolean accept(File pathname) {
		// Directories are decided by the flag alone and never by name, so a folder named "a.gif"
		// follows acceptDirectories.
		if (pathname.isDirectory()) {
			return acceptDirectories;
		} else if (acceptsFile(pathname)) {
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in an enabled image extension.
	 * 
	 * 
	 */
	public boolean accept(File dir, String name) {
		// This check looks only at the name and ignores dir and acceptDirectories. A directory
		// whose name ends in an image extension passes.
		return acceptsName(name);
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in an enabled image extension.
	 * 
	 * 
	 */
	public boolean acceptsFile(File file) {
		return acceptsName(file.getName());
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in an enabled image extension.
	 * 
	 * 
	 */
	public boolean acceptsName(String name) {
		// Lowercased and trimmed, so " Photo.JPG " matches ".jpg". A null name throws
		// NullPointerException.
		String lcasePath = name.toLowerCase().trim();
		
		// The JPG flag covers both ".jpg" and ".jpeg".
		return (
				(acceptGif && (lcasePath.endsWith(GIF_EXTENSION)))
				|| (acceptPng && (lcasePath.endsWith(PNG_EXTENSION)))
				|| (acceptJpg && (lcasePath.endsWith(JPG_EXTENSION) || lcasePath.endsWith(JPEG_EXTENSION)))
		);
	}
	
	
	
	/**
	 * 
	 * Get a description of the files accepted by this FileFilter.
	 * 
	 * @return    a String describing what files are accepted.
	 * 
	 */
	public String getDescription() {
		// isExt decides whether a separator is needed. The default instance gives "Image Files
		// (*.gif, *.jpg, *.jpeg, *.png)", and the JPG-only instance gives "Image Files (*.jpg,
		// *.jpeg)".
		StringBuffer buf = new StringBuffer("Image Files (");
		boolean isExt = false;
		
		if (acceptGif){
			buf.append("*" + GIF_EXTENSION);
			isExt = true;
		}
		
		if (acceptJpg){
			if (isExt){
				buf.append(", ");
			}
			buf.append("*" + JPG_EXTENSION + ", *" + JPEG_EXTENSION);
			isExt = true;
		}
		
		if (acceptPng){
			if (isExt){
				buf.append(", ");
			}
			buf.append("*" + PNG_EXTENSION);
			isExt = true;
		}
		
		buf.append(')');
		
		return buf.toString();
	}
	
	
	/**
	 * 
	 * Returns the description of the files accepted by this FileFilter.
	 * 
	 * @return a String describing what files are accepted.
	 * 
	 */
	public String toString() {
		return getDescription();
	}
	
	
	
	/**
	 * 
	 * Tests if the FileFilters are equal.
	 * 
	 * @param obj   The Object against which the FileFilter is being tested.
	 * @return      Boolean "true" if the FileFilters are equal.
	 * 
	 */
	public boolean equals(Object obj) {
		// All four flags are compared, so filters accepting different types are not equal.
		if (obj instanceof ImageFileFilter) {
			ImageFileFilter other = (ImageFileFilter) obj;
			return other.acceptDirectories == acceptDirectories
					&& other.acceptGif == acceptGif
					&& other.acceptJpg == acceptJpg
					&& other.acceptPng == acceptPng;
		}
		
		return false;
	}
	
	
	
	public int hashCode() {
		return (acceptDirectories ? 8 : 0) | (acceptGif ? 4 : 0) | (acceptJpg ? 2 : 0) | (acceptPng ? 1 : 0);
	}
	
}
