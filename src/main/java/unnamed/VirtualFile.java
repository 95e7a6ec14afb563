/*
 * Models an entry of a server-backed virtual directory tree as a java.io.File whose real path
 * lives in its own field, while the superclass always holds "/". Path, name and parent logic is
 * redone on that field, and existence, listing, renaming and directory creation are passed to the
 * shared file system view. Type is carried in an attribute bit mask, and the hash code is computed
 * once whenever the path is set. Entries can be written to and read from object streams, with an
 * optional single level of children.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
* Virtual File representing an entry of an in-memory directory structure.
* The last path segment may carry an identifier in front of the separator,
* which is stripped by getName().
*
*/
public class VirtualFile extends File {
	
	public static final String SEPARATOR = "|";
	private static MmsFileSystemView fileSystemView;
	private String path;
	/**
	 * Bit 0x200 set marks a file and clear marks a directory; the default 457 lacks that bit, so
	 * new entries are directories unless given other attributes.
	 */
	private int attributes;
	private int hash;
	
	/** info about children **/
	private Vector children;
	static {
		fileSystemView = (MmsFileSystemView)MmsFileSystemView.getFileSystemView();
	}
	
	public VirtualFile(VirtualFile parent, String fileName) {
		// Joins with '/' directly, so the parent path should not end with a slash.
		this(parent.getPath() + '/' + fileName);
	}
	
	public VirtualFile(String seedPath, int seedAttributes) {
		this(seedPath);
		attributes = seedAttributes;
	}
	
	public VirtualFile(String seedPath) {
		this();
		setPath(seedPath);
		attributes = 457;
		children = new Vector();
	}
	
	private VirtualFile() {
		// The superclass path is fixed at "/" and never used; every path method below reads the
		// path field instead.
		super("/");
	}
	
	public int getAttributes() {
		return attributes;
	}
	
	private void setPath(String seedPath) {
		this.path = seedPath;
		this.hash = computeHash(seedPath);
	}
	
	/**
	 * XORs the path bytes four at a time into a seed, then folds the leftover bytes. With 7 bytes,
	 * one word covers bytes 0-3 and the last three become byte4<<16 | byte5<<8 | byte6. Because
	 * the loop needs index+4 strictly below the length, an 8-byte path reads only one word and
	 * folds its last four bytes in the tail step.
	 */
	private int computeHash(String seed) {
		int result = 1234321;
		byte[] seedBytes = seed.getBytes();
		int count = 0;
		int index = 0;
		while (index + 4 < seedBytes.length) {
			count = DataUtil.readInt(seedBytes, index);
			result ^= count;
			index += 4;
		}
		if (index < seedBytes.length) {
			// fold the remaining bytes big-endian into one int
			count = 0;
			int i = seedBytes.length - 1 - index;
			while (i >= 0) {
				count += (seedBytes[index] & 0x000000FF) << (i * 8);
				index++;
				i--;							   
			}
			result ^= count;
		}
		return result;
	}
	
	public int compareTo(File file) {
		return path.compareTo(file.getPath());
	}
	
	public File getAbsoluteFile() {
		// path will always be absolute from construction
		return new VirtualFile(getAbsolutePath());
	}
	
	public String getAbsolutePath() {
		return getPath();
	}
	
	public File getCanonicalFile() {
		return new VirtualFile(getCanonicalPath());
	}
	
	public String getCanonicalPath() {
		return getPath();
	}
	
	public String getName() {
		// A path without any slash gets an empty name.
		int index = path.lastIndexOf('/');
		if (index == -1) {
			return "";
		}
		String name = path.substring(index + 1);
		// Drops everything up to the first separator in the last segment, so "/srv/12|show.sdp"
		// yields "show.sdp".
		index = name.indexOf(VirtualFile.SEPARATOR);
		if (index != -1) {
			name = name.substring(index+1);
		}
		return name;
	}
	
	public String getParent() {
		if (fileSystemView.isRoot(this)) {
			return null;
		}
		int index = path.lastIndexOf('/');
		if (index == -1) {
			return null;
		}
		return path.substring(0, index);
	}
	
	public File getParentFile() {
		String parentPath = getParent();
		if (parentPath == null) {
			return null;
		}
		return new VirtualFile(parentPath);
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isAbsolute() {
		return true;
	}
	
	public boolean isDirectory() {
		// Directory and file are exact opposites here, so every entry is one or the other.
		return (attributes & 0x200) == 0;
	}
	
	public boolean isFile() {
		return (attributes & 0x200) != 0;
	}
	
	public boolean isHidden() {
		return false;
	}
	
	public boolean canRead() {
		return false;
	}
	
	public boolean canWrite() {
		return false;
	}
	
	public boolean exists() {
		// Existence is decided by the file system view's folder check, not by any local state.
		return fileSystemView.isFolder(this);
	}
	
	public String[] list() {
		VirtualFile[] childArray = (VirtualFile[])listFiles();
		if (childArray == null) {
			return null;
		}
	
		String[] listing = new String[childArray.length];
		for (int i=0; i<listing.length; i++) {
			listing[i] = childArray[i].getName();
		}

		return listing;
	}

	public File[] listFiles() {
		if (!isDirectory()) {
			return null;
		}
		// refresh the children from the file system view
		fileSystemView.restoreFileStructure(this);

		// The array is created as VirtualFile[], which lets list() cast the result back.
		File[] results = new VirtualFile[children.size()];
		children.copyInto(results);

		return results;
	}
	
	// ignore filters
	public File[] listFiles(FileFilter ignore) {
		return listFiles();
	}
	// ignore filters
	public File[] listFiles(FilenameFilter ignore) {
		return listFiles();
	}
	
	public long lastModified() {
		return 0;
	}
	
	public long length() {
		return 0;
	}
	
	public boolean createNewFile() throws IOException {
		return false;
	}
	
	public boolean delete() {
		return false;
	}
	
	public void deleteOnExit() {
		return;
	}

	public int hashCode() {
		return hash;
	}
	
	public boolean setReadOnly() {
		return false;
	}

	public boolean setLastModified(long time) {
		return false;
	}
	
	/**
	 * Succeeds only within the same parent: for "/srv/a.sdp" renamed to "/srv/b.sdp" both prefixes
	 * are "/srv/", and the view then creates the new entry.
	 */
	public boolean renameTo(File dest) {
		// check if dest dir's same as this dir's parent path
		String thisParent = path.substring(0, path.lastIndexOf('/') + 1);
		String destParent = dest.getPath().substring(0, 
			dest.getPath().lastIndexOf(dest.getName()));
		if (!destParent.equals(thisParent)) {
			return false;
		}
		else {
			return fileSystemView.createFileEntry(this, dest.getName()); 
		}
	}

	public boolean mkdirs() {
		// Creates at most this one entry through the view; missing ancestors are not created.
		return mkdir();
	}

	public boolean mkdir() {
		return fileSystemView.checkFile(this);	
	}

	/**
	* write object to stream
	*/
	public void writeObject(ObjectOutputStream output, boolean flatten) throws IOException {
		output.writeObject(path);
		output.writeInt(attributes);
		// Flattening writes one level of children, each written without its own children.
		if (flatten && isDirectory()) {
			output.writeInt(children.size());
			for (int i=0; i<children.size(); i++) {
				VirtualFile file = (VirtualFile)children.elementAt(i);
				file.writeObject(output, false);
			}
		}
	}
	
	/**
	* read object from stream
	*/
	public void readObject(ObjectInputStream input, boolean flatten) throws IOException, ClassNotFoundException {
		String inPath = (String)input.readObject();
		// An existing path is kept, and only the attributes and children are replaced.
		if (path == null) {
			if (!inPath.startsWith("/")) {
				inPath = '/' + inPath;
			}
			setPath(inPath);
		}
		attributes = input.readInt();
		children = new Vector();
		if (flatten && isDirectory()) {
			VirtualFile parent = fileSystemView.findServerRoot(this);
			int size = input.readInt();
			for (int i=0; i<size; i++) {
				VirtualFile childFile = new VirtualFile();
				childFile.readObject(input, false);
				// Child paths are stored relative to the server root, so a stored "clip.sdp" first
				// becomes "/clip.sdp" and then, under root "/srv", "/srv/clip.sdp".
				childFile.setPath(parent.getPath() + childFile.getPath());
				addChild(childFile);
			}
		}
	}

	public void addChild(VirtualFile child) {
		children.addElement(child);
	}

} // VirtualFile class
