package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import prineto.util.OS;

/**
 * Stores the preferences for the application.
 *
 * There exists two types of preferences; <i>soft</i> and <i>hard</i>.
 *
 * The <i>soft</i> preferences are the settings which the user also can
 * interactively change.
 *
 * The <i>hard</i> preferences cannot be overridden by user settings.
 */
public class PreferenceStore {
    // The file name of the default preferences.
    private static final String softPrefix = "prineto.default.properties";
    // The file name of the initial user preferences.
    private static final String initialPropsName = "prineto.initial.properties";

    // The file name for the user preferences.
    private static final String propsName = "prineto.properties";

    // The info string in the generated properties file.
    private static final String autoGenComment =
       " --- Automatically generated, do not edit! --- ";

    // Prefixes for the keys in the property file.
    public static final String softPrefix2 = "default.soft.";
    public static final String hardPrefix = "default.hard.";

    // This classe's instance.
    private static final PreferenceStore instance = new PreferenceStore();

    /*
     * Properties are organized as layers, each layer delegating to the one
     * below on a key not found.
     */

    // [sessionHard]
    //  --[internalHard]
    //   --[customHard]
    //    --[userSetting]
    //     --[sessionSoft]
    //      --[customSoft]
    //       --[internalSoft]
    private final Properties internalSoft = new Properties();
    private final Properties customSoft = new Properties(internalSoft);
    private final Properties sessionSoft = new Properties(customSoft);
    private final Properties userSettings = new Properties(sessionSoft);
    private final Properties customHard = new Properties(userSettings);
    private final Properties internalHard = new Properties(customHard);
    private final Properties sessionHard = new Properties(internalHard);

    // Tracks the settings that have to be written to disk. The settings are
    // also added to userSettings, but we need to keep track of what is not yet
    // stored.
    private final Properties pendingChanges = new Properties();

    // Holds the original userSettings values of keys changed in this session
    private final Properties pendingSession = new Properties();

    // Keys set in this session that were not in userSettings before
    private final Vector pendingSessionNew = new Vector();

    // Prefs file, its backup file and lock file
    private File prefsFile, backupFile;
    private File lockFile;

    private boolean readonlyWarned;

    /**
     * Constructor, read all preferences into memory.
     */

    //  {{{ [+] PreferenceStore()
    private PreferenceStore() {
        File defFile = null;
        try {
            defFile = this.locateDefaultFile();

            if (defFile.exists()) {
                Properties defFileSettings = new Properties();
                loadFile(defFile, defFileSettings);
                applyDefaults(defFileSettings, this.customSoft, this.customHard);
                System.out.println("Loaded custom default preferences from '" +
                        defFile + "'.");
            }
        } catch (IOException ioe) {
            System.err.println("Error loading default preferences from '" + defFile + "': " + ioe.getMessage());
        }
        // Load default "internal" Preferences
        try {
            InputStream is = PreferenceStore.class.getResourceAsStream(
                    "/prineto/client/" + PreferenceStore.softPrefix);

            Properties defaultProps = new Properties();
            defaultProps.load(is);
            is.close();
            applyDefaults(defaultProps, this.internalSoft,
                    this.internalHard);

        } catch (Exception e) {
            System.err.println("Error loading internal default preferences: " + e.getMessage());
        }

        this.prefsFile = resolvePrefsFile();
        this.backupFile = new File(this.prefsFile.getParentFile(),
                this.prefsFile.getName() + ".new");

        this.lockFile = new File(this.prefsFile.getParentFile(),
                this.prefsFile.getName() + ".lock");

        String key = acquireLock(this.lockFile);
        try {
            if (this.prefsFile.exists()) {
                loadFile(this.prefsFile, this.userSettings);
            } else if (this.backupFile.exists()) {
                loadFile(this.backupFile, this.userSettings);
                storeFile(this.prefsFile, this.userSettings);
            } else {
                // try migrating legacy settings files
                if (!migrateLegacyPrefs()) {
                    loadInitialDefaults(this.userSettings);
                }
            }
        } catch (IOException ie) {
            loadInitialDefaults(this.userSettings);
            System.err.println("Error reading preferences from '" +
                    this.prefsFile +
                    "'");
            ie.printStackTrace();
        } finally {
            releaseLock(this.lockFile, key);
        }
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [+] getInstance()
    /**
     * Fetches the instance of this class.
     */
    public static PreferenceStore getInstance() {
        return PreferenceStore.instance;
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [=] locateDefaultFile()
    /**
     * Locates and returns the default preferences file for this OS.
     */
    private File locateDefaultFile() {
        // A system property can override the location of the default pref file
        String defFullName = System.getProperty("mstar.pref_defaults");
        if (defFullName == null) {
            String baseDir;
            if (OS.isWindows() && !OS.isWindows9x() && FeatureFlags.supportsGetenv()) {
                StringBuffer tmp = new StringBuffer(System.getenv("ALLUSERSPROFILE"));
                tmp.append(File.separatorChar).append("Application Data");
                tmp.append(File.separatorChar).append("Prineto");
                baseDir = tmp.toString();
            } else if (OS.isMacintosh()) {
                baseDir = "/Users/Shared/Prineto";
            } else if (OS.isUnix()) {
                baseDir = "/usr/local/share/prineto";
            } else {
                baseDir = System.getProperty("user.home");
            }
            defFullName = baseDir +
                    File.separator + PreferenceStore.softPrefix;
        }
        return new File(defFullName);
    }
    //  }}}


    private void applyDefaults(Properties source, Properties softDefaults, Properties hardDefaults) {
        // Pick property defaults from the property file.
        Enumeration en = source.propertyNames();

        while (en.hasMoreElements()) {
            String k = (String) en.nextElement();
            Properties target;
            int prefixLen;
            if (k.startsWith(PreferenceStore.softPrefix2)) {
                prefixLen = PreferenceStore.softPrefix2.length();
                target = softDefaults;
            } else if (k.startsWith(PreferenceStore.hardPrefix)) {
                prefixLen = PreferenceStore.hardPrefix.length();
                target = hardDefaults;
            } else {
                // Keys without a known prefix are skipped.
                continue;
            }
            String unPrefixedK = k.substring(prefixLen);
            if (OS.isPocketPC()) {
                target.put(unPrefixedK, source.getProperty(k));
            } else {
                target.setProperty(unPrefixedK, source.getProperty(k));
            }
        }
    }

    private File resolvePrefsFile() {
        String prefsFileName = PreferenceStore.propsName;
        if (OS.isWindows9x()) {
            String userName = NetUtil3.sanitizeFileName(
                    System.getProperty("user.name", "Def"));
            StringBuffer tmp = new StringBuffer(userName);
            tmp.append('.').append(PreferenceStore.propsName);
            prefsFileName = tmp.toString();
        }
        File userDir = NetUtil3.getUserDirectoryFile();
        return new File(userDir, prefsFileName);
    }

    private boolean migrateLegacyPrefs() {
        String userName = NetUtil3.sanitizeFileName(
                System.getProperty("user.name", "Def"));
        File legacyPrefs = new File(NetUtil3.getUserDirectory(),
                "pref" + userName + ".properties");
        if (legacyPrefs.exists()) {
            try {
                loadFile(legacyPrefs, this.userSettings);
                storeFile(this.prefsFile, this.userSettings);
                return true;
            } catch (IOException e) {
                System.err.println("Error migrating from old preferences file '" +
                        legacyPrefs + "': " + e.getMessage());
                e.printStackTrace();
            }
        }

        if (OS.isWindows9x()) {
            // Also migrate shared (anonymous) prefs from 98 users
            File genericProps = new File(NetUtil3.getUserDirectory(),
                    PreferenceStore.propsName);
            if (genericProps.exists()) {
                try {
                    loadFile(genericProps, this.userSettings);
                    storeFile(this.prefsFile, this.userSettings);
                    return true;
                } catch (IOException ioe) {
                    System.err.println("Error migrating from anonymous preferences file '" +
                            genericProps + "': " + ioe.getMessage());
                    ioe.printStackTrace();
                }
            }
        }
        return false;
    }

    private void loadInitialDefaults(Properties userProps) {
        try {
            InputStream is = PreferenceStore.class.getResourceAsStream(
                    "/prineto/client/" +
                    PreferenceStore.initialPropsName);
            Properties initialProps = new Properties();
            initialProps.load(is);
            is.close();

            // Pick property defaults from the property file.
            Enumeration en = initialProps.propertyNames();

            while (en.hasMoreElements()) {
                String k = (String) en.nextElement();
                if (OS.isPocketPC()) {
                    userProps.put(k, initialProps.getProperty(k));
                } else {
                    userProps.setProperty(k, initialProps.getProperty(k));
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading internal initial preferences: " + e.getMessage());
        }

    }

    public boolean prefsFileExists() {
        return this.prefsFile != null && this.prefsFile.exists();
    }

    //  {{{ [+] hasSetting()
    /**
     * Returns <code>true</code>if a settings is set.
     *
     */
    public boolean hasSetting(String key) {
        return this.getSetting(key, null) != null;
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [+] getSetting(key)
    /**
     * Gets the value of a setting. 
     *
     */
    public String getSetting(String key) {
        return this.getSetting(key, null);
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [+] getSetting(key, default_value)
    /**
     * Gets the value of a setting or the provided default value if the
     * setting is not set.  
     *
     */
    public String getSetting(String key, String default_value) {
        return this.sessionHard.getProperty(key, default_value);
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [+] getUserSetting(key, default_value)
    /**
     * Gets the value of a user setting or the provided default value if the
     * setting is not set.  
     *
     */
    public String getUserSetting(String key, String default_value) {
        String val = this.pendingSession.getProperty(key, null);
        if (val == null) {
            val = this.userSettings.getProperty(key, default_value);
        }

        return val;
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [+] getBoolean(Key, default_value)
    /**
     * Gets the boolean value of an user setting or the provided default value
     * if the setting is not set.
     *
     */
    public boolean getBoolean(String key, boolean default_value) {
        String val = this.getSetting(key, null);
        if (val != null) {
            return Boolean.valueOf(val).booleanValue();
        } else {
            return default_value;
        }
    }
    //  }}}
    //  {{{ }}}

    // {{{ [+] getInt(key, default_value)
    /**
     * Gets the integer value of an user setting or the provided default value
     * if the setting is not set.
     *
     */
    public int getInt(String key, int default_value) {
        String val = this.getSetting(key, null);
        if (val != null) {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException nfe) {
            }
        }
        return default_value;
    }
    // }}}
    // {{{ }}}

    /**
     * Applies externally passed soft and hard properties to the session.
     *
     * @param props Properties to apply
     */
    public void applySettings(Properties props) {
        this.applyDefaults(props, this.sessionSoft, this.sessionHard);
    }

    /**
     * Clears session set properties (session hard/soft).
     */
    public void clearSettings() {
        this.sessionHard.clear();
        this.sessionSoft.clear();
    }

    /**
     * Checks that the given key is not set by any hard layer.
     *
     * @param key
     * @return true if no hard layer defines the key
     */
    public boolean isUndefined(String key) {
        if (this.sessionHard.containsKey(key) ||
                this.internalHard.containsKey(key) ||
                this.customHard.containsKey(key)) {
            return false;
        }
        return true;
    }

    /**
     * Sets a user setting or alters an existing. This will set the setting on
     * the session level, not on the store level.
     *
     * @param key Name of setting
     * @param value New value
     */
    public void setUserSetting(String key, String value) {
        if (!this.isUndefined(key)) {
            return;
        }
        if (!this.pendingSession.containsKey(key) &&
                this.userSettings.containsKey(key)) {
            if (OS.isPocketPC()) {
                this.pendingSession.put(key, this.userSettings.getProperty(key));
            } else {
                this.pendingSession.setProperty(key,
                        this.userSettings.getProperty(key));
            }
        } else if (!this.pendingSession.containsKey(key) &&
                !this.pendingSessionNew.contains(key)) {
            this.pendingSessionNew.addElement(key);
        }
        if (OS.isPocketPC()) {
            this.pendingChanges.put(key, value);
            this.userSettings.put(key, value);
        } else {
            this.pendingChanges.setProperty(key, value);
            this.userSettings.setProperty(key, value);
        }
    }

    /**
     * Restores the user settings changed in this session to their original
     * values and drops the pending changes.
     */
    public synchronized void commitSession() {
        Enumeration keys = this.pendingSession.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (OS.isPocketPC()) {
                this.userSettings.put(key, this.pendingSession.getProperty(key));
            } else {
                this.userSettings.setProperty(key,
                        this.pendingSession.getProperty(key));
            }
        }
        for (int i = 0; i < this.pendingSessionNew.size(); i++) {
            this.userSettings.remove(this.pendingSessionNew.elementAt(i));
        }
        this.pendingSessionNew.removeAllElements();
        this.pendingChanges.clear();
        this.pendingSession.clear();
    }

    /**
     * Sets a setting in the preferences store and saves it to disk
     * in a immediate and exclusive operation.
     * The settings is then also set in the current session.
     *
     * @param key Name of setting
     * @param value New value
     */
    public synchronized void storeSetting(String key, String value) {
        if (!this.isUndefined(key)) {
            return;
        }
        Properties newKey = new Properties();
        if (OS.isPocketPC()) {
            newKey.put(key, value);
            this.userSettings.put(key, value);
        } else {
            newKey.setProperty(key, value);
            this.userSettings.setProperty(key, value);
        }
        String s = acquireLock(this.lockFile);
        try {
            storeFile(this.prefsFile, newKey);
        } catch (IOException ie) {
            System.err.println("Error storing preferences to '" +
                    this.prefsFile +
                    "'.");
            ie.printStackTrace();
        } finally {
            releaseLock(this.lockFile, s);
        }
        this.pendingChanges.remove(key);
        this.pendingSession.remove(key);
        this.pendingSessionNew.removeElement(key);
    }

    /**
     * Flushes all pending changes to disk
     */
    public synchronized void flushChanges() {
        String s = acquireLock(this.lockFile);
        try {
            storeFile(this.prefsFile, this.pendingChanges);
            this.pendingChanges.clear();
            this.pendingSession.clear();
            this.pendingSessionNew.removeAllElements();
        } catch (IOException ie) {
            System.err.println("Error storing preferences to '" +
                    this.prefsFile +
                    "'.");
            ie.printStackTrace();
        } finally {
            releaseLock(this.lockFile, s);
        }
    }

    public void save() {
        this.flushChanges();
    }

    private synchronized void loadFile(File src, Properties dst) throws
            IOException {
        FileInputStream fis = new FileInputStream(src);
        try {
            dst.load(fis);
        } finally {
            fis.close();
        }
    }

    private void storeFile(File dst, Properties src) throws IOException {
        Properties newPrefs = new Properties();
        if (dst.exists()) {
            loadFile(dst, newPrefs);
        }
        if (("true").equals(newPrefs.getProperty("readonly"))) {
            if (!this.readonlyWarned) {
                this.readonlyWarned = true;
                System.out.println("Preferences NOT stored due to property: readonly=true");
            }
            return;
        }
        // Update with new settings...
        Enumeration newKeys = src.propertyNames();
        while (newKeys.hasMoreElements()) {
            String key = (String) newKeys.nextElement();
            if (OS.isPocketPC()) {
                newPrefs.put(key, src.getProperty(key));
            } else {
                newPrefs.setProperty(key, src.getProperty(key));
            }
        }

        Enumeration oldProps = this.userSettings.keys();
        while (oldProps.hasMoreElements()) {
            String key = (String) oldProps.nextElement();
            if (newPrefs.getProperty(key) == null) {
                if (OS.isPocketPC()) {
                    newPrefs.put(key, this.userSettings.getProperty(key));
                } else {
                    newPrefs.setProperty(key, this.userSettings.getProperty(key));
                }
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (OS.isPocketPC()) {
            newPrefs.save(baos, PreferenceStore.autoGenComment);
        } else {
            newPrefs.store(baos, PreferenceStore.autoGenComment);
        }
        baos.close();
        byte[] data = baos.toByteArray();
        // Store it all in a tmp file to maintain as much of the previous
        // preferences as possible if something fails.
        File tmpFile = File.createTempFile("prineto_", ".temp",
                dst.getParentFile());
        FileOutputStream fos = new FileOutputStream(tmpFile);
        boolean written = false;
        try {
            fos.write(data);
            // Try closing the stream.
            fos.close();
            written = true;
        } finally {
            if (!written) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                tmpFile.delete();
            }
        }

        // Verify that the temporary file was written completely
        if (tmpFile.length() != data.length) {
            tmpFile.delete();
            throw new IOException("Failed writing temporary properties file '" +
                    tmpFile + "'.");
        }

        // Write a backup before removing the old file (if there is one)
        if (dst.exists()) {
            fos = new FileOutputStream(this.backupFile);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            if (this.backupFile.length() != data.length) {
                tmpFile.delete();
                this.backupFile.delete();
                throw new IOException("Failed writing backup properties file '" +
                        this.backupFile + "'.");
            }
            dst.delete();
        }

        // All written, move it over
        if (!tmpFile.renameTo(dst)) {
            throw new IOException("Failed renaming temporary file '" + tmpFile +
                    "' to properties file '" + dst + "'.");
        }

        this.backupFile.delete();
    }

    private String acquireLock(File lockFile) {
        String k = null;
        try {
            k = LockFile.acquire(lockFile);
        } catch (IOException ie) {
            System.err.println("Failed to obtain lock (" +
                    lockFile +
                    ") for properties file. <" +
                    ie + ">");
            ie.printStackTrace();
        }
        return k;
    }

    private void releaseLock(File lockFile, String key) {
        try {
            if (lockFile != null && key != null) {
                LockFile.release(lockFile, key);
            }
        } catch (Exception e) {
            System.err.println("Failed to release lock properties file. <" +
                    e + ">");
            e.printStackTrace();
        }
    }

    /**
     * Returns a sorted list of the prefs.
     */
    public String toString() {
        Properties[] stores = {this.sessionHard, this.internalHard,
                this.customHard, this.userSettings, this.sessionSoft, this.customSoft, this.internalSoft};
        String[] storeNames = {"hard session ", "hard internal", "hard custom  ",
                "user setting ", "soft session ", "soft custom  ", "soft internal"};

        String prop = null;
        Vector keys = new Vector();
        for (Enumeration e = this.sessionHard.propertyNames(); e.hasMoreElements(); ) {
            prop = (String) e.nextElement();
            keys.addElement(prop);
        }
        String[] propertyNames = (String[]) keys.toArray(new String[keys.size()]);
        Arrays.sort(propertyNames);

        StringBuffer out = new StringBuffer();
        for (int i = 0; i < propertyNames.length; i++) {
            String propS = propertyNames[i];
            int source = -1;
            for (int n = 0; n < stores.length; n++) {
                if (stores[n].containsKey(propS)) {
                    source = n;
                    break;
                }
            }
            if (source != -1) {
                out.append(storeNames[source]).append(' ');
            }
            out.append(propS).append('=').append(this.getSetting(propS)).append('\n');
        }
        return out.toString();
    }

}

// PreferenceStore
