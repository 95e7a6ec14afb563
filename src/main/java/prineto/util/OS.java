/*
 * Answers platform questions from the os.name, os.version, os.arch, java.version and
 * apple.awt.brushMetalLook system properties. Most checks compute their answer once and cache it
 * in a static Boolean, with null meaning not yet computed; isPPC, isx86 and getOS read the
 * property on every call, and isUnix combines two cached checks.
 */
package prineto.util;

import java.awt.Toolkit;

/**
* class OS
*
* Checks if this OS is a specific Operating System
*/

public class OS {

    private static Boolean windows;
    private static Boolean windows9x;
    private static Boolean windows2k;
    private static Boolean windowsXP;
    private static Boolean windowsNT4;
    private static Boolean solaris;
    private static Boolean linux;
    private static Boolean macintosh;
    private static Boolean brushedMetal;
    private static Boolean pocketPC;
    private static Boolean jaguar;
    private static Boolean panther;
    private static Boolean tiger;

    public static final boolean isWindows() {
        if (windows == null) {
            String os = System.getProperty("os.name");
            // The prefix matches every name starting with Windows, Windows CE included.
            windows = new Boolean(os.startsWith("Windows"));
        }
        return windows.booleanValue();
    }

    public static final boolean isWindows9x() {
        if (windows9x == null) {
            String os = System.getProperty("os.name");
            // Any Windows name containing 95, 98 or ME counts, e.g. "Windows 98" gives true.
            windows9x = new Boolean(os.startsWith("Windows") &&
                                    (os.indexOf("95") != -1 ||
                                     os.indexOf("98") != -1 ||
                                     os.indexOf("ME") != -1));
        }
        return windows9x.booleanValue();
    }

    public static final boolean isWindowsNT4() {
        if (windowsNT4 == null) {
            String os = System.getProperty("os.name");
            String ver = System.getProperty("os.version");
            // Needs the exact name "Windows NT" and the exact version "4.0".
            windowsNT4 = new Boolean("Windows NT".equals(os) && "4.0".equals(ver));
        }
        return windowsNT4.booleanValue();
    }

     public static final boolean isWindows2k() {
        if (windows2k == null) {
            String os = System.getProperty("os.name");
            String ver = System.getProperty("os.version");
            // Either "Windows NT" or "Windows 2000" counts, but only with version exactly "5.0".
            windows2k = new Boolean(("Windows NT".equals(os) || "Windows 2000".equals(os)) && "5.0".equals(ver));
        }
        return windows2k.booleanValue();
    }

    public static final boolean isWindowsXP() {
        if (windowsXP == null) {
            String os = System.getProperty("os.name");
            String ver = System.getProperty("os.version");
            // Version "5.1" decides it across the three names: "Windows XP" with 5.1 gives true,
            // "Windows 2000" with 5.0 gives false.
            windowsXP = new Boolean(("Windows XP".equals(os) || 
									 "Windows NT".equals(os) ||
									 "Windows 2000".equals(os)) && "5.1".equals(ver));
        }
        return windowsXP.booleanValue();
    }

    public static final boolean isWindowsXPTheme() {
        Boolean xpTheme = (Boolean)Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive");
        if (xpTheme != null)
            return false;
        else
            return false;
    }

    public static final boolean isSolaris() {
        if (solaris == null) {
            String os = System.getProperty("os.name");
            solaris = new Boolean(os.startsWith("SunOS"));
        }
        return solaris.booleanValue();
    }

    public static final boolean isLinux() {
        if (linux == null) {
            String os = System.getProperty("os.name");
            linux = new Boolean(os.startsWith("Linux"));
        }
        return linux.booleanValue();
    }

    public static final boolean isMacintosh() {
        if (macintosh == null) {
            String os = System.getProperty("os.name");
            macintosh = new Boolean(os.startsWith("Mac"));
        }
        return macintosh.booleanValue();
    }

    public static final boolean isBrushedMetal() {
        if (brushedMetal == null) {
            String os = System.getProperty("apple.awt.brushMetalLook");
            // An absent property gives false without error, because equals is called on the
            // literal.
            brushedMetal = new Boolean("true".equals(os) && isMacintosh());
        }
        return brushedMetal.booleanValue();
    }

    public static final boolean isJaguar() {
        if (jaguar == null) {
            String os = System.getProperty("os.name");
            String ver = System.getProperty("os.version");
            // Jaguar, Panther and Tiger differ only in the version prefix, 10.2, 10.3 and 10.4.
            jaguar = new Boolean(os.startsWith("Mac") && ver.startsWith("10.2"));
        }
        return jaguar.booleanValue();
    }

    public static final boolean isPanther() {
        if (panther == null) {
            String os = System.getProperty("os.name");
            String ver = System.getProperty("os.version");
            panther = new Boolean(os.startsWith("Mac") && ver.startsWith("10.3"));
        }
        return panther.booleanValue();
    }

    public static final boolean isTiger() {
        if (tiger == null) {
            String os = System.getProperty("os.name");
            String ver = System.getProperty("os.version");
            tiger = new Boolean(os.startsWith("Mac") && ver.startsWith("10.4"));
        }
        return tiger.booleanValue();
    }

    public static final boolean isPocketPC() {
        if (pocketPC == null) {
            String os = System.getProperty("os.name");
            String java = System.getProperty("java.version");
            // Either a Windows CE name or a Java version starting with 3.1 marks a Pocket PC.
            pocketPC = new Boolean(os.startsWith("Windows CE") || java.startsWith("3.1"));
        }
        return pocketPC.booleanValue();
    }

    public static final boolean isUnix() {
        // Only Linux and Solaris count; a Mac gives false.
        return isLinux() || isSolaris();
    }

    public static final boolean isPPC() {
        // The comparison ignores case, and a missing os.arch gives false since equalsIgnoreCase is
        // called on the literal.
        return "ppc".equalsIgnoreCase(System.getProperty("os.arch"));
    }

    public static final boolean isx86() {
        return "x86".equalsIgnoreCase(System.getProperty("os.arch"));
    }

    public static final String getOS() {
        // Returns the raw os.name value, uncached.
        return System.getProperty("os.name");
    }
}
