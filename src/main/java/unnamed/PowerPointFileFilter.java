package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * One class covers the Swing, java.io.FileFilter and FilenameFilter APIs. Only two instances
 * exist, the default and the directory-rejecting one.
 */
public class PowerPointFileFilter
	extends javax.swing.filechooser.FileFilter 
	implements java.io.FileFilter, FilenameFilter
{
	
	// File extension constant
	public static final String PPT_EXTENSION = ".ppt";
	
	// Filter description
	public static final String POWERPOINT_DESCRIPTION = "MS PowerPoint files";
	
	private static PowerPointFileFilter defaultInstance;
	private static PowerPointFileFilter noDirectoriesInstance;
	
	
	private boolean acceptDirectories = true;
	
	
	
	/**
	 * 
	 * Construct and initialize a FileFilter.
	 * 
	 */
	private PowerPointFileFilter() {
		this(true);
	}
	
	
	
	/**
	 * 
	 * Construct and initialize a FileFilter.
	 * 
	 */
	private PowerPointFileFilter(boolean acceptDirectories) {
		this.acceptDirectories = acceptDirectories;
	}
	
	
	
	public static synchronized PowerPointFileFilter getInstance() {
		if (defaultInstance == null) 
			defaultInstance = new PowerPointFileFilter();
		return defaultInstance;
	}
	
	
	
	/**
	 * Passing true returns the default instance. Passing false lazily builds the instance that
	 * rejects directories, once, under the class lock.
	 */
	public static synchronized PowerPointFileFilter getInstanceFor(boolean acceptDirectories) {
		if (acceptDirectories) {
			
			return getInstance();
		
		} else {
			if (noDirectoriesInstance == null)
				noDirectoriesInstance = new PowerPointFileFilter(acceptDirectories);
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
	 * Accept directories (if enabled) and file names ending in ppt
	 * 
	 */
	public boolean accept(File pathname) {
		// Directories skip the name test entirely and follow acceptDirectories only.
		if (pathname.isDirectory()) {
			return acceptDirectories;
		} else if (acceptsFile(pathname)) {
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in ppt
	 * 
	 */
	public boolean accept(File dir, String name) {
		// Ignores dir and acceptDirectories; only the name's ending is checked.
		return acceptsName(name);
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in ppt
	 * 
	 */
	public static boolean acceptsFile(File file) {
		// This method is static, so no instance flag applies. Only getName() is tested, not the
		// parent path.
		return acceptsName(file.getName());
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in ppt
	 * 
	 */
	public static boolean acceptsName(String name) {
		// Matching is case-insensitive after trimming, so "Slides.PPT" matches but "slides.pptx"
		// does not. A null name throws NullPointerException.
		String lcasePath = name.toLowerCase().trim();
		
		return (lcasePath.endsWith(PPT_EXTENSION));
	}
	
	
	
	/**
	 * 
	 * Get a description of the files accepted by this FileFilter.
	 * 
	 * @return    a String describing what files are accepted.
	 * 
	 */
	public String getDescription() {
		// Same text as POWERPOINT_DESCRIPTION.
		return "MS PowerPoint files";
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
		// Two instances are equal exactly when their acceptDirectories flags match.
		if (obj instanceof PowerPointFileFilter)
			return ((PowerPointFileFilter) obj).acceptDirectories == acceptDirectories;
		
		return false;
	}
	
}
