package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import prineto.util.OS;

/**
*
* Provides lock file functionality for an inter-process mutex on file access.
* A lock file can only be obtained if not already obtained by someone else.
* When a process has completed accessing the resource it must release
* the lock file so that others can use it.
*
*/
public class LockFile {

    /**
    * The lock timeout duration in milliseconds. A lock file is considered broken if not
    * touched for LOCK_TIMEOUT_MS by a lock holder.
    */
    public static final int LOCK_TIMEOUT_MS = 2000;

    /**
    * Attempt to obtain me such that no-one else may obtain me
    * until I'm released. Blocks until success, or until the
    * lock is broken.
    *
    * @return A token identifying this lock. This token must be
    * supplied to the corresponding release().
    */
    public static String acquire(File lockFile) throws IOException {
        // The token is the acquisition time in 8 bytes; release() deletes the file only if it
        // still holds these bytes.
        byte[] bytes = new byte[8];
        long now = System.currentTimeMillis();
        DataUtil.writeLong (now, bytes, 0);

        // The lock counts as broken once its modification time has stayed unchanged for
        // LOCK_TIMEOUT_MS, 2000 ms, since the last change seen.
        long broken_time = now + LOCK_TIMEOUT_MS;
        long last_mod = lockFile.lastModified();

        // On Pocket PC no file is created atomically and the lock is always treated as free; the
        // token is still written below.
        boolean is_locked = OS.isPocketPC()? false : ! lockFile.createNewFile();
        boolean interrupted = false;

        // Wait til no one else owns the lock
        while(is_locked) {
            // Relax a bit before trying again
            try {
                // A random 50 to 99 ms pause keeps waiting processes from retrying in step.
                Thread.sleep ((int)(50+Math.random()*50));
            }
            catch (InterruptedException e) {
                interrupted = true;
            }

            // Try to take ownership
            is_locked = ! lockFile.createNewFile();
            now = System.currentTimeMillis();
            long new_last_mod = lockFile.lastModified();

            // If being touched
            if (last_mod != new_last_mod) {
                // Push back broken limit
                broken_time = now + LOCK_TIMEOUT_MS;
                last_mod = new_last_mod;
            }

            // If lock broken
            if (now > broken_time) {
                System.err.println ("LockFile: Broken lock '"+lockFile+"'");
                // A broken lock is taken over by overwriting the file. The previous holder's token
                // then no longer matches, so its release() leaves the file in place.
                is_locked = false;
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // Write something we can check for later
        writeBytes (lockFile, bytes);
        // Decoded with the default charset, the same way matches() decodes the file, so both sides
        // compare equal.
        return new String(bytes);
    }

    /**
    * Release me so that others may obtain me. The lock file is only
    * deleted if it still holds the given token.
    */
    public static void release(File lockFile, String token) throws IOException {
        // A lock that another process has since taken over is not deleted.
        if (matches (lockFile, token)) {
            lockFile.delete();
        }
    }

    // Helper to write a byte array to a file
    private static void writeBytes(File file, byte[] bytes) throws IOException {
        FileOutputStream fos = new FileOutputStream (file);
        try {
            fos.write (bytes, 0, bytes.length);
        }
        finally {
            fos.close();
        }
    }

    // Helper to check the contents of a file against a string
    private static boolean matches(File file, String str) {
        try {
            FileInputStream fis = new FileInputStream (file);
            byte[] bytes = new byte[8];
            try {
                fis.read (bytes, 0, bytes.length);
            }
            finally {
                fis.close ();
            }
            String found = new String (bytes);

            return found.compareTo(str) == 0;
        }
        catch (IOException e) {
            // A missing or unreadable file never matches, so release() then does nothing.
            return false;
        }
    }

    //NO-OP Constructor
    private LockFile() {}
}
