package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * A file system view that delegates to the default platform view for local
 * paths. Prineto Media Servers are mounted as <code>VirtualFile</code>
 * directories under a virtual root, and paths of the form
 * <code>host:port/path</code> are resolved against those servers.
 */
public class MmsFileSystemView extends FileSystemView implements Runnable, CacheClient {
    
    /** The path of the virtual root that servers are mounted under. */
    private static final String MMS_SCHEME = "MMS";
    
    /** Header used for file not found dialogs. */
    private static final String FILE_NOT_FOUND_HEADER;
    
    /** Message used for file not found dialogs (remote files). */
    private static final String REMOTE_FILE_NOT_FOUND_MESSAGE;
    
    /** Message used for file not found dialogs (local files). */
    private static final String LOCAL_FILE_NOT_FOUND_MESSAGE;
    
    /** Header used for failed connect dialogs. */
    private static final String SERVER_NOT_FOUND_HEADER;
    
    /** Message used for failed connect dialogs. */
    private static final String SERVER_NOT_FOUND_MESSAGE;
    
    /** The instance of this class. */
    private static FileSystemView instance;
    
    /** The file system view used when virtual files are not involved. */
    private static FileSystemView systemView;
    
    /** The file view. */
    private static FileView fileView;
    
    /** Holds the mount points of the currently added servers. */
    private static Vector servers;
    
    /** Holds the client objects, at the same indices as their servers. */
    private static Vector entries;
    
    /** The root virtual directory. */
    private static VirtualFile root;
    
    /** The provider for the cache. */
    private SessionCache provider;
    
    /** <code>true</code> once the cache reader has started. */
    private boolean running;
    
    static {
        ResourceBundle bundle = Messages.getBundle();
        FILE_NOT_FOUND_HEADER = bundle.getString("fileNotFoundHeader");
        REMOTE_FILE_NOT_FOUND_MESSAGE = bundle.getString("remoteFileNotFoundMessage");
        LOCAL_FILE_NOT_FOUND_MESSAGE = bundle.getString("localFileNotFoundMessage");
        SERVER_NOT_FOUND_HEADER = bundle.getString("serverNotFoundHeader");
        SERVER_NOT_FOUND_MESSAGE = bundle.getString("serverNotFoundMessage");
        servers = new Vector();
        entries = new Vector();
        root = new VirtualFile(MMS_SCHEME);
    }
    
    /**
     * Creates a new MMS file system view.
     */
    private MmsFileSystemView() {
        systemView = FileSystemView.getFileSystemView();
        fileView = MmsFileView.getInstance();
    }
    
    /**
     * Adds a server to the list of currently available
     * Prineto media servers, or updates the mount point of a server
     * with the same host and port. Nothing is added if the client
     * for the server is not alive.
     *
     * @param address The name the server is mounted under.
     * @param host The host of the server.
     * @param port The port of the server.
     * @return <code>address</code> if the server was added or updated
     * and <code>null</code> otherwise.
     */
    public static String addServer(String address, String host, int port) {
        MtpClient client = new MtpClient(host, port, address);
        if (client.isAlive()) {
            synchronized (servers) {
                int index = indexOfServer(host, port);
                if (index != -1) {
                    VirtualFile f = new VirtualFile(root.getPath() + '/' + address);
                    servers.setElementAt(f, index);
                    System.out.println("Updated Prineto Media Server: " + address);
                } else {
                    VirtualFile f = new VirtualFile(root.getPath() + '/' + address);
                    servers.addElement(f);
                    entries.addElement(client);
                    System.out.println("Added Prineto Media Server: " + address);
                }
            }
        } else {
            return null;
        }
        return address;
    }
    
    /**
     * Removes a server from the list of currently available
     * Prineto media servers.
     *
     * @param address The name the server is mounted under.
     */
    public static void removeServer(String address) {
        synchronized (servers) {
            int index = servers.indexOf(new VirtualFile(root.getPath() + '/' + address));
            if (index != -1) {
                servers.removeElementAt(index);
                MtpClient client = (MtpClient)entries.remove(index);
                if (client != null) {
                    client.hideLoginDialog();
                }
            }
        }
    }
    
    /**
     * Searches the list of added servers and returns the index
     * of the server with the given host and port. If the server
     * can not be found, this method returns -1.
     *
     * @param host The Host name or Address of the Server.
     * @param port The port of the Server.
     * @return The index of the server that matched the given host and
     * port, or -1 if the server wasn't found.
     */
    private static int indexOfServer(String host, int port) {
        for (int i = 0; i < entries.size(); i++) {
            MtpClient client = (MtpClient)entries.elementAt(i);
            try {
                if (client == null || port != client.getPort() || !NetUtil3.sameHost(host, client.getHost())) {
                    continue;
                }
                return i;
            } catch (Exception ex) {}
        }
        return -1;
    }
    
    /**
     * Creates a file object for the path made by joining the parent and
     * the name with '/'.
     *
     * @param parent The parent pathname string.
     * @param name The child pathname string.
     * @return A <code>File</code> object for the given pathname.
     * @throws IllegalArgumentException
     */
    public File createFileObject(File parent, String name) {
        if (parent == null) {
            parent = new File(".");
        }
        String parentPath = parent.getPath().replace(File.separatorChar, '/');
        name = name.replace(File.separatorChar, '/');
        while (parentPath.endsWith("/")) {
            parentPath = parentPath.substring(0, parentPath.length() - 1);
        }
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        String path = parentPath + '/' + name;
        return createFileObject(path);
    }
    
    /**
     * Creates a file object. Paths of the form <code>host:port/path</code>
     * are resolved against the mounted servers; an unknown server is
     * added first.
     *
     * @param path The path of the file.
     * @return A <code>File</code> object for the given pathname.
     * @throws IllegalArgumentException if the server or the parent
     * directory can not be found.
     */
    public File createFileObject(String path) {
        if (path.startsWith(MMS_SCHEME)) {
            return new VirtualFile(path.replace(File.separatorChar, '/'));
        } else {
            String[] info = parseMmsPath(path);
            if (info != null) {
                String host = info[0];
                int port = Integer.parseInt(info[1]);
                VirtualFile parent = null;
                synchronized (servers) {
                    int index = indexOfServer(host, port);
                    if (index != -1) {
                        parent = (VirtualFile)servers.elementAt(index);
                    }
                }
                if (parent != null) {
                    return new VirtualFile(parent.getPath() + info[2]);
                } else {
                    String serverName = "mms@" + host + ":" + port;
                    String addedName = addServer(serverName, host, port);
                    if (addedName != null) {
                        VirtualFile f = new VirtualFile(root.getPath() + '/' + addedName + info[2]);
                        File parentDir = f.getParentFile();
                        if (parentDir != null && !parentDir.exists()) {
                            String message = Messages.format(REMOTE_FILE_NOT_FOUND_MESSAGE, path);
                            JOptionPane.showOptionDialog(new BaseFrame(), message, FILE_NOT_FOUND_HEADER, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
                            throw new IllegalArgumentException("Parent directory not found: " + f.getParentFile());
                        }
                        return f;
                    } else {
                        Vector v = new Vector();
                        v.add(host);
                        v.add(String.valueOf(port));
                        String message = Messages.format(SERVER_NOT_FOUND_MESSAGE, v);
                        JOptionPane.showOptionDialog(new BaseFrame(), message, SERVER_NOT_FOUND_HEADER, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
                        throw new IllegalArgumentException("Server not found: " + serverName);
                    }
                }
            } else {
                File f = new File(path);
                File parent = f.getParentFile();
                if (parent != null && !parent.exists()) {
                    String message = Messages.format(LOCAL_FILE_NOT_FOUND_MESSAGE, path);
                    JOptionPane.showOptionDialog(new BaseFrame(), message, FILE_NOT_FOUND_HEADER, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
                    throw new IllegalArgumentException("Parent directory not found: " + f.getParentFile());
                }
                return f;
            }
        }
    }
    
    /**
     * Returns an array of three elements if <code>path</code> has the form
     * <code>host:port[/path]</code>. The first element is the host, the
     * second element is the port and the third element is the relative
     * path (starting with '/'). Otherwise this method returns
     * <code>null</code>.
     */
    private String[] parseMmsPath(String path) {
        int pos = path.indexOf(':');
        if (pos == -1) {
            return null;
        }
        String[] ret = null;
        try {
            String host = path.substring(0, pos).trim();
            int port = -1;
            String relPath = "/";
            int relPathPos = path.indexOf('/');
            if (relPathPos != -1) {
                port = Integer.parseInt(path.substring(pos + 1, relPathPos));
                relPath = path.substring(relPathPos).trim();
            } else {
                port = Integer.parseInt(path.substring(pos + 1).trim());
            }
            ret = new String[] { host, String.valueOf(port), relPath };
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }
    
    /**
     * Creates a new folder in the given parent directory and returns
     * a file object referencing the created directory. The default
     * directory name is "new_folder" and if that name already exists,
     * a number from 1 and up to 9 will be appended.
     *
     * @param parentDir The parent of the new folder.
     * @return A <code>File</code> object describing the created directory.
     * @throws IOException
     */
    public File createNewFolder(File parentDir) throws IOException {
        if (parentDir instanceof VirtualFile) {
            VirtualFile f = (VirtualFile)createFileObject(parentDir, "new_folder");
            int i = 1;
            while (f.exists() && i < 10) {
                f = (VirtualFile)createFileObject(parentDir, "new_folder." + i);
                i++;
            }
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    throw new IOException("Could not create directory: " + f.getPath());
                }
            } else {
                throw new IOException("Directory already exists: " + f.getPath());
            }
            return f;
        } else {
            return systemView.createNewFolder(parentDir);
        }
    }
    
    /**
     * Gets the list of files in parent.
     * <p>If <code>parent</code> is a <code>VirtualFile</code> object, its own
     * file list is returned. Otherwise this method will delegate the request
     * to the default platform file system view.
     *
     * @param parent The parent directory.
     * @param useFileHiding Passed on to the default file system view.
     * @return An array of File objects with the contents of the directory.
     */
    public File[] getFiles(File parent, boolean useFileHiding) {
        if (parent instanceof VirtualFile) {
            return parent.listFiles();
        } else {
            return systemView.getFiles(parent, useFileHiding);
        }
    }
    
    /**
     * Gets the <code>MmsFileSystemView</code> instance.
     *
     * @return The <code>MmsFileSystemView</code> instance.
     */
    public static FileSystemView getFileSystemView() {
        if (instance == null) {
            instance = new MmsFileSystemView();
        }
        return instance;
    }
    
    /**
     * Gets the name of the <code>File</code> object f that will be displayed to the
     * user.
     *
     * @param f The file.
     *
     * @return f.getName() if the file is a <code>VirtualFile</code>,
     * systemView.getSystemDisplayName(f) otherwise.
     */
    public String getSystemDisplayName(File f) {
        if (f instanceof VirtualFile) {
            return f.getName();
        } else {
            return systemView.getSystemDisplayName(f);
        }
    }
    
    /**
     * Gets the icon of the <code>File</code> object f.
     *
     * @param f The file.
     *
     * @return The icon of the file view, or for files that are not
     * <code>VirtualFile</code> objects the system icon if the file view
     * has none.
     */
    public Icon getSystemIcon(File f) {
        Icon icon = fileView.getIcon(f);
        if (icon == null && !(f instanceof VirtualFile)) {
            icon = systemView.getSystemIcon(f);
        }
        return icon;
    }
    
    /**
     * Gets the description of the <code>File</code> object f.
     *
     * @param f The file.
     *
     * @return The type description of the file view, or the system type
     * description if the file view has none.
     */
    public String getSystemTypeDescription(File f) {
        String typeDesc = fileView.getTypeDescription(f);
        if (typeDesc == null) {
            typeDesc = systemView.getSystemTypeDescription(f);
        }
        return typeDesc;
    }
    
    /**
     * Gets the home directory.
     *
     * @return The default file system view's home directory.
     */
    public File getHomeDirectory() {
        return systemView.getHomeDirectory();
    }
    
    /**
     * Returns the parent directory of parent, parent itself if it is a root,
     * or {@code null} if parent is {@code null}.
     */
    public File getParentDirectory(File parent) {
        if (parent == null) {
            return null;
        }
        if (isRoot(parent)) {
            return parent;
        }
        return parent.getParentFile();
    }
    
    /**
     * This method returns an array that contains both the roots of the default file system
     * and the ones with <code>VirtualFile</code>-type roots.
     */
    public File[] getRoots() {
        File[] result;
        synchronized (servers) {
            File[] sysRoots = systemView.getRoots();
            VirtualFile[] serverRoots = new VirtualFile[servers.size()];
            servers.copyInto(serverRoots);
            result = new File[sysRoots.length + serverRoots.length];
            System.arraycopy(sysRoots, 0, result, 0, sysRoots.length);
            System.arraycopy(serverRoots, 0, result, sysRoots.length, serverRoots.length);
        }
        return result;
    }
    
    /**
     * Determines whether a file is hidden or not.
     *
     * @param f The file.
     *
     * @return <code>true</code> if the file is hidden.
     *
     * @see File#isHidden
     */
    public boolean isHiddenFile(File f) {
        return f.isHidden();
    }
    
    /**
     * Checks if a directory is a root directory. If f is a <code>VirtualFile</code> object,
     * this method will check if f represents a remote mount point (returned by
     * <code>getRoots()</code>).
     *
     * @param f The file.
     *
     * @return <code>true</code> if the file is a root.
     */
    public boolean isRoot(File f) {
        if (f instanceof VirtualFile) {
            return isServerRoot(f);
        }
        return systemView.isRoot(f);
    }
    
    /**
     * Checks if f represents a mounted Prineto Media Server.
     *
     * @param f The file.
     * @return <code>true</code> if f is in the list of servers.
     */
    public boolean isServerRoot(File f) {
        return servers.contains(f);
    }
    
    /**
     * Restores the file structure cache.
     *
     * @param parent The parent directory of the structure to restore.
     * @return <code>true</code> if the method was succesful.
     */
    public synchronized boolean restoreFileStructure(VirtualFile parent) {
        try {
            byte[] tmp = getCachedBytes(parent);
            if (tmp == null || tmp.length <= 0) {
                return false;
            }
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(tmp));
            parent.readObject(in, true);
            in.close();
            return true;
        } catch (Exception e) {
            System.err.println("Error when restoring file structure from byte array. <" + e + ">");
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Requests the data for a virtual file from the client of its server.
     *
     * @param f The VirtualFile.
     * @return The data or <code>null</code> if nothing was fetched.
     */
    public byte[] getCachedBytes(VirtualFile f) {
        MtpClient client = getCacheEntry(f);
        byte[] data = null;
        if (client == null) {
            return null;
        }
        if (client.isAlive()) {
            String path = getRelativePath(f);
            if (path != null) {
                data = client.sendRequest(path);
            }
        }
        return data;
    }
    
    /**
     * Gets the mounted server this file belongs to. This method
     * merely follows the parent pointer until one is found belonging
     * to the servers list.
     */
    public VirtualFile findServerRoot(VirtualFile file) {
        while (!isServerRoot(file)) {
            VirtualFile parent = (VirtualFile)file.getParentFile();
            if (parent.equals(file)) {
                return null;
            }
            file = parent;
        }
        return file;
    }
    
    /**
     * Gets the client instance for the mounted server
     * the file (directly or indirectly) belongs to. Returns
     * <code>null</code> if no client can be
     * associated with the file given.
     *
     * @param f The VirtualFile.
     * @return The client for the given virtual file.
     */
    public MtpClient getCacheEntry(VirtualFile f) {
        VirtualFile parent = findServerRoot(f);
        if (parent == null) {
            return null;
        }
        synchronized (servers) {
            int index = servers.indexOf(parent);
            if (index == -1) {
                return null;
            }
            return (MtpClient)entries.elementAt(index);
        }
    }
    
    /**
     * Gets the client instance associated with this server.
     *
     * @param host The host address or host name of the remote server.
     * @param port The port of the remote server.
     * @return The client instance for the given host. Returns
     * <code>null</code> if the client was not found.
     */
    public MtpClient getEntryForServer(String host, int port) {
        int index = indexOfServer(host, port);
        if (index == -1) {
            return null;
        }
        return (MtpClient)entries.elementAt(index);
    }
    
    /**
     * Gets the path of <code>f</code> relative to the mount point of its
     * server; "/" for the mount point itself.
     *
     * @param f The VirtualFile.
     * @return The relative path name of <code>f</code> or <code>null</code> if
     * it does not belong to a mounted server.
     */
    public String getRelativePath(VirtualFile f) {
        if (isServerRoot(f)) {
            return "/";
        }
        VirtualFile parent = findServerRoot(f);
        if (parent == null) {
            return null;
        }
        int index = servers.indexOf(parent);
        if (index == -1) {
            return null;
        }
        index = f.getPath().indexOf(parent.getPath());
        if (index == -1) {
            return null;
        }
        return f.getPath().substring(index + parent.getPath().length());
    }
    
    /**
     * Asks the server of <code>f</code> to create the directory named
     * by <code>f</code> in its parent directory.
     *
     * @param f The VirtualFile.
     * @return <code>true</code> if the request succeeded.
     */
    public boolean checkFile(VirtualFile f) {
        MtpClient client = getCacheEntry(f);
        if (client == null) {
            return false;
        }
        String key = getRelativePath(f);
        if (key == null) {
            return false;
        }
        String name = f.getName();
        int index = key.lastIndexOf(name) - 1;
        if (index < 0) {
            return false;
        }
        key = index == 0 ? "/" : key.substring(0, index);
        return client.createDir(key, name);
    }
    
    /**
     * Sends a directory rename request for <code>f</code> to its server.
     *
     * @param f The VirtualFile.
     * @return <code>true</code> if the operation was succesful.
     */
    public boolean createFileEntry(VirtualFile f, String name) {
        MtpClient client = getCacheEntry(f);
        if (client == null) {
            return false;
        }
        String key = getRelativePath(f);
        if (key == null) {
            return false;
        }
        return client.renameDir(key, name);
    }
    
    /**
     * Sends a recording rename request for <code>f</code> to its server.
     *
     * @param f The VirtualFile.
     * @return <code>true</code> if the operation was succesful.
     */
    public boolean deleteEntry(VirtualFile f, String name) {
        MtpClient client = getCacheEntry(f);
        if (client == null) {
            return false;
        }
        String key = getRelativePath(f);
        if (key == null) {
            return false;
        }
        return client.renameRecording(key, name);
    }
    
    /**
     * Asks the server of <code>f</code> whether the directory exists.
     *
     * @param f The VirtualFile.
     * @return <code>true</code> if the directory exists.
     */
    public boolean isFolder(VirtualFile f) {
        MtpClient client = getCacheEntry(f);
        if (client == null) {
            return false;
        }
        String key = getRelativePath(f);
        if (key == null) {
            return false;
        }
        return client.dirExists(key);
    }
    
    /**
     * Requests information about <code>f</code> from its server.
     *
     * @param f The VirtualFile.
     * @return The information, or <code>null</code> if <code>f</code>
     * does not belong to a mounted server.
     */
    public String getMimeType(VirtualFile f) {
        MtpClient client = getCacheEntry(f);
        if (client == null) {
            return null;
        }
        String key = getRelativePath(f);
        if (key == null) {
            return null;
        }
        return client.getInfo(key);
    }
    
    /**
     * Tries to change the access mode of <code>f</code> on its server.
     *
     * @param f The VirtualFile.
     * @return <code>true</code> if the requested mode change was
     * applied to the server.
     */
    public boolean checkAccess(VirtualFile f, int mode) {
        MtpClient client = getCacheEntry(f);
        if (client == null) {
            return false;
        }
        String key = getRelativePath(f);
        if (key == null) {
            return false;
        }
        return client.setMode(key, mode);
    }
    
    /**
     * Tries to set the user of <code>f</code> on its server.
     *
     * @param f The VirtualFile.
     * @return <code>true</code> if the request succeeded.
     */
    public boolean renameEntry(VirtualFile f, String name) {
        MtpClient client = getCacheEntry(f);
        if (client == null) {
            return false;
        }
        String key = getRelativePath(f);
        if (key == null) {
            return false;
        }
        return client.setUser(key, name);
    }
    
    /**
     * Tries to set the group of <code>f</code> on its server.
     *
     * @param f The VirtualFile.
     * @return <code>true</code> if the request succeeded.
     */
    public boolean moveEntry(VirtualFile f, String name) {
        MtpClient client = getCacheEntry(f);
        if (client == null) {
            return false;
        }
        String key = getRelativePath(f);
        if (key == null) {
            return false;
        }
        return client.setGroup(key, name);
    }
    
    /**
     * Sets the provider for the mounted server lookup, listens to it
     * and starts the thread that reads its entries.
     *
     * @param provider The provider for the session cache.
     */
    public void attachProvider(SessionCache provider) {
        this.provider = provider;
        provider.addListener(this);
        ThreadUtil.createThread(this, "mStar - MMS cache reader").start();
    }
    
    /**
     * Handles an update on the underlying cache.
     *
     * @param ev The CacheEvent, describing the update.
     */
    public void handleChange(CacheEvent ev) {
        if (ev.getSource() == provider) {
            CacheEntry entry = ev.getEntry();
            String name = entry.session.name;
            String host = entry.session.media[0].getAddress();
            int port = Integer.parseInt(entry.session.media[0].getPortText());
            if (ev.getType() == 0) {
                addServer(name, host, port);
            } else if (ev.getType() == 1) {
                removeServer(name);
            } else if (ev.getType() == 2) {
                CacheEntry oldEntry = ev.getOldEntry();
                if (oldEntry != null) {
                    removeServer(oldEntry.session.name);
                } else {
                    removeServer(name);
                }
                addServer(name, host, port);
            }
        }
    }
    
    /**
     * Waits five seconds, then adds a server for every cached entry
     * whose transport name contains "MTP" or "mtp".
     */
    public void run() {
        if (!running) {
            running = true;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {}
            Enumeration entries = provider.elements();
            while (entries.hasMoreElements()) {
                CacheEntry entry = (CacheEntry)entries.nextElement();
                String name = entry.session.name;
                String host = entry.session.media[0].getAddress();
                int port = Integer.parseInt(entry.session.media[0].getPortText());
                String trptName = entry.session.media[0].getFormatName();
                if ((trptName.indexOf("MTP") != -1) || (trptName.indexOf("mtp") != -1)) {
                    addServer(name, host, port);
                }
            }
        }
    }
}
