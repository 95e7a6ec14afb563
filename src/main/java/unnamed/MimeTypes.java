package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This class contains a table which maps between file type extensions
 * and mime types.
 */
public class MimeTypes {

	private static final boolean debug = false;

	// The table with file type extensions list.
	private static final String[] extensions = {
			"html", "htm", "txt", "diff", "patch", "list", "tsv",
			"gif",
			"jpeg", "jpg", "tiff", "tif",
			"xbm",
			"ps", "eps",
			"pdf",
			"rtf",
			"java",
			"mif",
			"dvi",
			"man",
			"tar",
			"au", "snd",
			"mpeg", "mpg",
			"qt",
			"ns-proxy",
			"sdp", "sdx",
			"sit",
			"hqx",
			"mml",
			"xml",
			"css",
			"doc",
			"bmp",
			"zip",
			"js",
			"png"
	};

	// The matching mime types.
	private static final String[] mimeTypes = {
			"text/html", "text/html", "text/plain;charset=ISO-8859-1", "text/plain", "text/plain", "text/plain", "text/tab-separated-values;charset=ISO-8859-1",
			"image/gif",
			"image/jpeg", "image/jpeg", "image/tiff", "image/tiff",
			"image/x-xbitmap",
			"application/postscript", "application/postscript",
			"application/pdf",
			"application/rtf",
			"text/plain",
			"application/x-mif",
			"application/x-dvi",
			"application/x-troff-man",
			"application/x-tar",
			"audio/basic", "audio/basic",
			"video/mpeg", "video/mpeg",
			"video/quicktime",
			"application/x-ns-proxy-autoconfig",
			"application/sdp", "application/x-sdx",
			"application/x-stuffit",
			"application/mac-binhex40",
			"application/mathml",
			"text/xml",
			"text/css",
			"application/msword",
			"image/bmp",
			"application/zip",
			"application/x-javascript",
			"image/png"
	};

	// Table of all known mime types.
	private static final String[] knownTypes = {
		"application/ecmascript",
		"application/javascript",
		"application/mac-binhex40",
		"application/mathml",
		"application/msword",
		"application/octet-stream",
		"application/pdf",
		"application/postscript",
		"application/rtf",
		"application/sdp",
		"application/x-dvi",
		"application/x-ecmascript",
		"application/x-javascript",
		"application/x-mif",
		"application/x-ns-proxy-autoconfig",
		"application/x-sdx",
		"application/x-stuffit",
		"application/x-tar",
		"application/x-troff-man",
		"application/zip",
		"audio/basic",
		"image/bmp",
		"image/gif",
		"image/jpeg",
		"image/png",
		"image/tiff",
		"image/x-xbitmap",
		"text/css",
		"text/html",
		"text/plain",
		"text/plain;charset=ISO-8859-1",
		"text/tab-separated-values;charset=ISO-8859-1",
		"text/xml",
		"video/mpeg",
		"video/quicktime"
	};


	/**
	 * Field initializers run before the static block below, which appends the file names. Example:
	 * user directory "/home/u" gives "/home/u/filetypes.lck" and "/home/u/filetypes.properties".
	 */
	private static String lockFilePath = NetUtil3.getUserDirectory();
	private static String typesFilePath = lockFilePath;


	static {
		lockFilePath = lockFilePath + File.separatorChar + "filetypes.lck";
		typesFilePath = typesFilePath + File.separatorChar + "filetypes.properties";
	}



	/**
	 * Give the mime type for the supplied extension, if it is known.
	 * Otherwise it returns text/plain.
	 *
	 * @param    extension    The file extension to search for.
	 * @result    The mime type for the extension or text/plain if unknown.
	 */
	public static String mimeTypeForExtension(String extension) {
		return lookupMimeType(extension, "text/plain");
	}


	/**
	 * Gets the mime type matching the specified extension. If the
	 * file type extension is not existing in the built-in file type table,
	 * the user's own file type table is searched.
	 *
	 * @param    extension    The file extension to search for.
	 * @param    def        The default value.
	 * @result    The mime type for the extension or returns def if unknown.
	 */
	public static String lookupMimeType(String extension, String def) {
		// A null extension returns def without reading the user table.
		if (extension == null)
			return def;

		// Make sure the extension is clean.
		extension = extension.toLowerCase().trim();

		// Try with the 'well-known' extensions...
		for (int i = 0; i < extensions.length; ++i) {
			// extensions and mimeTypes are parallel arrays, where index i of one matches index i
			// of the other. An entry added to one must go at the same index in the other. The key
			// is lowercased and trimmed first, so " JPG" matches "jpg".
			if (extension.equals(extensions[i]))
				return mimeTypes[i];
		}

		// Take a look in the user's own file types table. If we don't
		// know it there either, return the default value.
		try {
			// The user table is consulted only when the built-in list has no match, so a stored
			// entry can never override a built-in one. The lookup key is the lowercased extension.
			String storedMimeType = loadUserMimeType(extension);
			if (storedMimeType == null)
				// Unknown file type. Return the default string
				// supplied from the caller.
				return def;
			// We know this extension. Return the matching mime type.
			return storedMimeType;
		}
		catch (IOException e) {
			// A read error is logged and treated like an unknown extension.
			System.err.println("Error when reading user's file type table. <"+e+">");
		}
		// We go here only if an error occured, i.e. the file type table isn't
		// readable by the user.
		return def;
	}


	/**
	 * Gets the mime type for the specified file.
	 *
	 * @param    file    The file for which the mime type should be found.
	 * @result    The mime type for the file.
	 */
	public static String fileMimeType(File file, String defaultMimeType) {
		if (file == null)
			return defaultMimeType;

		// Only the text after the last dot counts. "a.tar.gz" gives "gz", ".profile" gives
		// "profile", and "name." gives "", which matches no built-in entry.
		int periodPos = file.getName().lastIndexOf('.');
		if (periodPos == -1)
			return  defaultMimeType;

		return lookupMimeType(file.getName().substring(periodPos + 1), defaultMimeType);
	}


	/**
	 * Give the mime type for the supplied file, if it is known.
	 * Otherwise it returns text/plain.
	 *
	 * @param    file    The file for which the mime type should be found.
	 * @result    The mime type for the file or text/plain if unknown.
	 */
	public static String defaultFileMimeType(File file) {
		if (file == null)
			return "text/plain";

		int periodPos = file.getName().lastIndexOf('.');
		if (periodPos == -1)
			return  "text/plain";

		return lookupMimeType(file.getName().substring(periodPos + 1), "text/plain");
	}


	/**
	 * Get a table of all known file types.
	 *
	 * @return A table of strings where all known mime types are specified.
	 * @see #storeFileMimeType
	 */
	public static String[] getKnownTypes() {
		// This returns the internal array itself, so changing an element changes it for every
		// caller.
		return knownTypes;
	}


	/**
	 * Gets the mime type for the specified file. This method only
	 * recognizes a fixed set of extensions and does not consult the
	 * user's own file type table.
	 *
	 * @param    file    The file for which the mime type should be found.
	 * @result    The mime type for the file.
	 */
	public static String guessStaticMimeType(File file) {
		// A fixed subset of the table above. It never reads the user table and defaults to
		// application/octet-stream.
		if (file == null)
			return "application/octet-stream";
		int periodPos = file.getName().lastIndexOf('.');
		if (periodPos == -1)
			return "application/octet-stream";

		String ext = file.getName().substring(periodPos + 1).toLowerCase().trim();
		if ("htm".equals(ext))
			return "text/html";
		else if ("html".equals(ext))
				return "text/html";
		else if ("txt".equals(ext))
				return "text/plain";
		else if ("jpg".equals(ext))
				return "image/jpeg";
		else if ("jpeg".equals(ext))
				return "image/jpeg";
		else if ("gif".equals(ext))
				return "image/gif";
		else if ("png".equals(ext))
				return "image/png";
		else if ("xml".equals(ext))
				return "text/xml";
		else if ("sdp".equals(ext))
				return "application/sdp";
		else if ("sdx".equals(ext))
				return "application/x-sdx";
		else
			return "application/octet-stream";
	}


	/**
	 * Checks if a mime type is displayable.
	 *
	 * @param mimeType The mime type to check
	 * @return true if the file is displayable
	 */
	public static boolean isDisplayable(String mimeType) {
		if (mimeType == null) return false;
		// Parameters after ';' are dropped before comparing. "text/plain;charset=ISO-8859-1" is
		// checked as "text/plain".
		int mcharset = mimeType.indexOf(';');
		if (mcharset > -1)
			mimeType = mimeType.substring(0, mcharset);
		mimeType = mimeType.trim();

		if ("text/html".equals(mimeType)
			|| "text/plain".equals(mimeType)
			|| "text/css".equals(mimeType)
			|| "text/ecmascript".equals(mimeType)
			|| "text/javascript".equals(mimeType)
			|| "text/mml".equals(mimeType)
			|| "text/xml".equals(mimeType)
			|| "image/jpeg".equals(mimeType)
			|| "image/gif".equals(mimeType)
			|| "image/png".equals(mimeType)
			|| "application/java".equals(mimeType)
			|| "application/mathml".equals(mimeType)
			|| "application/xml".equals(mimeType)
			|| "application/x-javascript".equals(mimeType)
			|| "application/javascript".equals(mimeType)
			|| "application/x-ecmascript".equals(mimeType)
			|| "application/ecmascript".equals(mimeType)
			|| "application/sdp".equals(mimeType)
			|| "application/x-sdp".equals(mimeType)
			|| "application/x-sdx".equals(mimeType))
			return true;
		return false;
	}


	/**
	 * Stores the specified mimetype for all files with specified
	 * extension.
	 *
	 * @param    extension    The file extension to store the mime type for.
	 * @param    mimeType    The mime type to associate with the extension.
	 */
	public static void storeMimeType(String extension, String mimeType) {
		if (extension == null)
			return;

		try {
			// Errors are logged, not thrown to the caller.
			saveUserMimeType(extension, mimeType);
		}
		catch (IOException e) {
			System.err.println("Error when storing file type info. <"+ e + ">");
		}
	}


	/**
	 * Associates this file type with the user's own file type table.
	 *
	 * @param    file    The file whose mime type should be stored.
	 * @param    mimeType    The mime type to associate with the file.
	 */
	public static void storeFileMimeType(File file, String mimeType) {
		if (file == null)
			return;
		int periodPos = file.getName().lastIndexOf('.');
		if (periodPos == -1)
			return;

		// Example: "a.b.sdp" stores the mapping under "sdp".
		String extension = file.getName().substring(periodPos + 1).toLowerCase().trim();
		storeMimeType(extension, mimeType);
	}


	/**
	 * Loads the user's file type table and returns the mime type of
	 * the specified type.
	 *
	 * @param    extension The extension to find out the mime type for.
	 * @result    The mime type for the extension.
	 * @exception IOException An io error has occured.
	 */
	public static String loadUserMimeType(String extension)
	        throws IOException {
		return accessUserMimeTable(extension, null, true);
	}


	/**
	 * Stores the mime type in the user's file type table and associates
	 * specified extension with the mime type.
	 *
	 * @param    extension The extension to store.
	 * @param    mimeType The mime type to store.
	 * @exception IOException An io error has occured.
	 */
	public static void saveUserMimeType(String extension, String mimeType)
	        throws IOException {
		accessUserMimeTable(extension, mimeType, false);
	}


	/**
	 * Access the user's mime type table. This table contains a mapping
	 * between file types(extensions) to mime type. The mapping can either
	 * be loaded or stored. When storing, the table file is created if it
	 * doesn't exist.
	 *
	 * <p>
	 * By locking the table we avoid any problems with probably multiple
	 * mStar sessions accessing the same file.
	 *
	 * @param extension The extention used as key in the mime type table.
	 * @param mimeType The mime type.
	 * @param load true if we are loading a mime type, else we are storing
	 * it
	 * @result if loading a new mime type return the mime type, else null
	 * @exception IOException If reading or writing the table fails.
	 */
	private static String accessUserMimeTable(String extension, String mimeType,
	                                    boolean load) throws IOException {
		// Used when loading a property.
		String result = null;
		// Input and output stream needed for accessing the table.
		InputStream fis = null;
		OutputStream fos = null;
		// The file objects needed for file accessing.
		File lockingFile;
		File typesFile;
		// Lock object used to lock the table.
		String lock = null;

		// Get the file to lock.
		lockingFile = new File(lockFilePath);
		try {
			// A failed lock is only logged. The table is still read or written without the lock,
			// and release is skipped because lock stays null.
			lock = LockFile.acquire(lockingFile);
		} catch (IOException e) {
			System.err.println("Error when locking lockfile '"
								+ lockingFile + "', ignoring it. <"+ e + ">");
		}

		// Get the table to access
		typesFile = new File(typesFilePath);

		// Load the table from disk
		Properties types = new Properties();

		try {
			// A missing table file behaves like an empty table, so a load returns null.
			if (typesFile.exists()) {
				fis = new FileInputStream(typesFile);
				types.load(fis);
				fis.close();
			}

			// Access the mime type according to parameters.
			if (load) {
				// Return the mime type
				result = types.getProperty(extension);
			} else {
				// Set the mime type and save the table
				types.setProperty(extension, mimeType);
				// The whole table is rewritten on every store, and the file is created if it does not
				// exist.
				fos = new FileOutputStream(typesFile);
				types.store(fos,"Table of media types for file extensions");
				fos.flush();
				fos.close();
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}

			// Unlock the table
			if (lock != null) {
				try {
					LockFile.release(lockingFile, lock);
				} catch (IOException e) {
					System.err.println("Error when unlocking lockfile '" +
						lockingFile + "'. <" + e + ">");
				}
			}
		}

		// Always null when storing, and null when loading an extension that is not in the table.
		return result;
	}

}
