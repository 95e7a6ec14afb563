package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * One class covers the Swing, java.io.FileFilter and FilenameFilter APIs. The two shared instances
 * differ only in directory handling.
 */
public class PdfFileFilter
	extends javax.swing.filechooser.FileFilter 
	implements java.io.FileFilter, FilenameFilter
{
	
	// File extension constant
	public static final String PDF_EXTENSION = ".pdf";
	
	// Filter description
	public static final String PDF_DESCRIPTION = "PDF document files";
	
	
	private static PdfFileFilter defaultInstance;
	private static PdfFileFilter noDirectoriesInstance;
	
	
	private boolean acceptDirectories = true;
	
	
	
	/**
	 * 
	 * Construct and initialize a FileFilter.
	 * 
	 */
	private PdfFileFilter() {
		this(true);
	}
	
	
	
	/**
	 * 
	 * Construct and initialize a FileFilter.
	 * 
	 */
	private PdfFileFilter(boolean acceptDirectories) {
		this.acceptDirectories = acceptDirectories;
	}
	
	
	
	public static synchronized PdfFileFilter getInstance() {
		if (defaultInstance == null) 
			defaultInstance = new PdfFileFilter();
		return defaultInstance;
	}
	
	
	
	/**
	 * Passing true returns the default instance. Passing false creates the directory-rejecting
	 * instance once, under the class lock.
	 */
	public static synchronized PdfFileFilter getInstanceFor(boolean acceptDirectories) {
		if (acceptDirectories) {
			
			return getInstance();
		
		} else {
			if (noDirectoriesInstance == null)
				noDirectoriesInstance = new PdfFileFilter(acceptDirectories);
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
	 * Accept directories (if enabled) and file names ending in pdf
	 * 
	 */
	public boolean accept(File pathname) {
		// A directory is judged only by acceptDirectories, never by its name.
		if (pathname.isDirectory()) {
			return acceptDirectories;
		} else if (acceptsFile(pathname)) {
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in pdf
	 * 
	 */
	public boolean accept(File dir, String name) {
		// This is a name-only check; the dir argument and the directory flag are unused.
		return acceptsName(name);
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in pdf
	 * 
	 */
	public static boolean acceptsFile(File file) {
		// Static, so instance settings do not apply. Only the last path element is examined.
		return acceptsName(file.getName());
	}
	
	
	
	/**
	 * 
	 * Accept only file names ending in pdf
	 * 
	 */
	public static boolean acceptsName(String name) {
		// Lowercased and trimmed first, so "Paper.PDF " is accepted. A null name throws
		// NullPointerException.
		String lcasePath = name.toLowerCase().trim();
		
		return (lcasePath.endsWith(PDF_EXTENSION));
	}
	
	
	
	/**
	 * 
	 * Get a description of the files accepted by this FileFilter.
	 * 
	 * @return    a String describing what files are accepted.
	 * 
	 */
	public String getDescription() {
		// Same text as PDF_DESCRIPTION.
		return "PDF document files";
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
		// Equality compares only acceptDirectories.
		if (obj instanceof PdfFileFilter)
			return ((PdfFileFilter) obj).acceptDirectories == acceptDirectories;
		
		return false;
	}
	
}
