package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The user's external viewers: the command that opens files of a content type, kept in
 * viewers.properties in the user's directory. The file is locked while read or written (viewers.lck,
 * LockFile), as several clients of one user may share it.
 */
public class ViewerTable {
    private static File tableFile() {
        return new File(NetUtil3.getUserDirectoryFile(), "viewers.properties");
    }

    private static File lockFile() {
        return new File(NetUtil3.getUserDirectoryFile(), "viewers.lck");
    }

    /** The viewer command of the content type, or null if the user has none. */
    public static String getViewer(String contentType) throws IOException {
        if (contentType == null)
            return null;
        return access(contentType.toLowerCase().trim(), null);
    }

    public static void setViewer(String contentType, String command) throws IOException {
        if (contentType == null || command == null)
            return;
        access(contentType.toLowerCase().trim(), command);
    }

    /** Reads the type's command, or with a command stores it; under the lock. */
    private static String access(String contentType, String command) throws IOException {
        String lock = null;
        try {
            lock = LockFile.acquire(lockFile());
        } catch (IOException e) {
            System.err.println("Error when locking the viewer table, ignoring it. <" + e + ">");
        }
        try {
            Properties viewers = new Properties();
            File table = tableFile();
            if (table.exists()) {
                FileInputStream in = new FileInputStream(table);
                try {
                    viewers.load(in);
                } finally {
                    in.close();
                }
            }
            if (command == null)
                return viewers.getProperty(contentType);
            viewers.setProperty(contentType, command);
            FileOutputStream out = new FileOutputStream(table);
            try {
                viewers.store(out, "External viewers for content types");
            } finally {
                out.close();
            }
            return null;
        } finally {
            if (lock != null)
                LockFile.release(lockFile(), lock);
        }
    }
}
