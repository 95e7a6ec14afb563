package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Same shape as the other filters: one class for the Swing, java.io.FileFilter and FilenameFilter
 * APIs, with two lazily created shared instances.
 */
public class WordFileFilter
	extends javax.swing.filechooser.FileFilter 
	implements java.io.FileFilter, FilenameFilter
{
	
	// File extension constant
	public static final String DOC_EXTENSION = ".doc";
	
	// Filter description
	public static final String WORD_DESCRIPTION = "MS Word files";
	
	private static WordFileFilter defaultInstance;
	private static WordFileFilter noDirectoriesInstance;
	
	
	private boolean acceptDirectories = true;
	
	
	
	/**
	 * 
	 * Construct and initialize a FileFilter.
	 * 
	 */
	private WordFileFilter() {
		this(true);
	}
	
	
	
	/**
	 * 
	 * Construct and initialize a FileFilter.
	 * 
	 */
	private WordFileFilter(boolean acceptDirectories) {
		this.acceptDirectories = acceptDirectories;
	}
	
	
	
	public static synchronized WordFileFilter getInstance() {
		if (defaultInstance == null) 
			defaultInstance = new WordFileFilter();
		return defaultInstance;
	}
	
	
	
	/**
	 * Passing true returns the default instance. Passing false creates the directory-rejecting
	 * instance once, under the class lock.
	 */
	public static synchronized WordFileFilter getInstanceFor(boolean acceptDirectories) {
		if (acceptDirectories) {
			
			return getInstance();
		
		} else {
			if (noDirectoriesInstance == null)
				noDirectoriesInstance = new WordFileFilter(acceptDirectories);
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
	 * Accept directories (if enabled) and file names ending in doc
	 * 
	 */
	public boolean accept(File pathname) {
		// A directory's acceptance depends only on acceptDirectories, never on its name.
		if (pathname.isDirectory()) {
			return acceptDirectories;
		} else if (acceptsFile(pathname)) {
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in doc
	 * 
	 */
	public boolean accept(File dir, String name) {
		// This is a name-only test; dir and acceptDirectories are not consulted.
		return acceptsName(name);
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in doc
	 * 
	 */
	public static boolean acceptsFile(File file) {
		// Because the method is static it cannot see acceptDirectories. Only the last path element
		// is tested.
		return acceptsName(file.getName());
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in doc
	 * 
	 */
	public static boolean acceptsName(String name) {
		// Case and surrounding spaces are ignored, so "Report.DOC " matches, while "a.docx" does
		// not. A null name throws NullPointerException.
		String lcasePath = name.toLowerCase().trim();
		
		return (lcasePath.endsWith(DOC_EXTENSION));
	}
	
	
	
	/**
	 * 
	 * Get a description of the files accepted by this FileFilter.
	 * 
	 * @return    a String describing what files are accepted.
	 * 
	 */
	public String getDescription() {
		// Same text as WORD_DESCRIPTION.
		return "MS Word files";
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
		// Equality depends only on acceptDirectories.
		if (obj instanceof WordFileFilter)
			return ((WordFileFilter) obj).acceptDirectories == acceptDirectories;
		
		return false;
	}
	
}
