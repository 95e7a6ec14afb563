/*
 * Static helpers for a networked client. They cover wraparound arithmetic on 16- and 32-bit
 * counters, random numbers and ports, host-name and address comparison, choosing a per-user
 * directory on disk, a length-prefixed string codec, textual path normalization, and reading a
 * network mask from platform tool output. Several results are computed once and kept in static
 * fields: the OS description, the cname and its hash, the token seed, and the user directory with
 * its status. setCnameSuffix only has an effect if it runs before the first getCname call.
 * getUserDirStatus reports the status of the directory resolution once and then resets it to
 * DIR_EXISTING.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.StringTokenizer;

import prineto.util.OS;

/**
 * All members are static and shared across the process; the cached fields below are filled on
 * first use.
 */
public class NetUtil3 {

    /**
     * Status codes reported by getUserDirStatus.
     */
    public static final int DIR_CREATED = 1;
    /**
     * Set when the home directory was unusable and the new folder was created under a fallback
     * base: the working directory, the temp directory or the configured property directory.
     */
    public static final int DIR_TEMPORARY = 2;
    public static final int DIR_EXISTING = 3;
    /**
     * Goes with an empty cached user directory when no candidate base directory was both readable
     * and writable.
     */
    public static final int DIR_UNAVAILABLE = 4;
    /** Seconds between the NTP epoch (1900) and the Unix epoch (1970). */
    public static final long NTP_EPOCH_OFFSET = 2208988800L;
    /**
     * Built once by getCname and null until then, so a suffix set after the first getCname call is
     * never appended.
     */
    private static String cachedCname = null;
    /**
     * Set at most once, because setCnameSuffix ignores calls after the first non-null value.
     */
    private static String cnameSuffix;
    /**
     * Boxed so that null can mean "not computed yet", since any int, zero included, is a possible
     * hash.
     */
    private static Integer cnameHash = null;
    private static String osDescription = null;
    /**
     * Zero means "not drawn yet"; if SecureRandom ever returns zero, the next call draws again.
     */
    private static long tokenSeed = 0L;
    /**
     * Resolved once under the class lock by getUserDirectory; userDirStatus keeps the outcome
     * until getUserDirStatus reads and resets it.
     */
    private static String userDirectory;
    private static int userDirStatus;
    /**
     * Cached by findWebStartLibrary so the loader and the reflective findLibrary lookup are
     * fetched only once.
     */
    private static ClassLoader webStartLoader;
    private static Method findLibraryMethod;
    /**
     * Filled lazily and checked for null before use, in readResourceBytes and findWebStartLibrary.
     */
    public static Class xClass;
    public static Class stringClass;

    /**
     * Private, so the class is only used through its static members.
     */
    private NetUtil3() {
    }

    /**
     * Forward distance from first to second on a 16-bit counter that wraps. Both values are read
     * as unsigned, and a negative difference means second has wrapped past 65535, so 65536 is
     * added. Example: first 65530 and second 4 give 4 - 65530 = -65526, plus 65536 = 10. The
     * result is always in 0..65535.
     */
    public static long unsignedShortDiff(short first, short second) {
        int from = first & 0xffff;
        long diff = (second & 0xffff) - from;
        if (diff < 0L) {
            diff += 65536L;
        }
        return diff;
    }

    /**
     * The same forward distance on a 32-bit counter; it returns long because the result can reach
     * 2^32 - 1. Example: first 0xFFFFFFF0 and second 0x10 give a negative difference, and adding
     * 2^32 yields 0x20 = 32.
     */
    public static long unsignedIntDiff(int first, int second) {
        long to = second & 0xFFFFFFFFL;
        long from = first & 0xFFFFFFFFL;
        long diff = to - from;
        if (diff < 0L) {
            diff += 0x100000000L;
        }
        return diff;
    }

    /**
     * True only when second is 1 to 2999 steps ahead of first, modulo 65536. Equal values give
     * false. A value just behind first gives a distance near 65535 and so also false.
     */
    public static boolean isRecentShort(short first, short second) {
        long diff = NetUtil3.unsignedShortDiff(first, second);
        return diff > 0L && diff < 3000L;
    }

    /**
     * Fills 8 seed bytes from SecureRandom and passes them to a ByteMixer built over a 16-byte
     * buffer. The result is the first four bytes of that buffer, read as an int through DataUtil.
     */
    public static int randomInt() {
        byte[] output = new byte[16];
        byte[] seed = new byte[8];
        // The seed is drawn from a secure random source.
        new SecureRandom().nextBytes(seed);
        ByteMixer byteMixer = new ByteMixer(output);
        byteMixer.update(seed);
        return DataUtil.readInt(output, 0);
    }

    /**
     * Same steps as randomInt, but the first two bytes of the mixed buffer are read as a short.
     */
    public static short randomShort() {
        byte[] output = new byte[16];
        byte[] seed = new byte[8];
        new SecureRandom().nextBytes(seed);
        ByteMixer byteMixer = new ByteMixer(output);
        byteMixer.update(seed);
        return DataUtil.readShort(output, 0);
    }

    public static boolean isLoopbackName(String host) {
        return host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost");
    }

    /**
     * Compares every pair with InetAddress.equals and stops at the first match; an empty array on
     * either side gives false.
     */
    public static boolean hasCommonAddress(InetAddress[] addresses, InetAddress[] otherAddresses) {
        for (int i = 0; i < addresses.length; ++i) {
            for (int j = 0; j < otherAddresses.length; ++j) {
                if (!addresses[i].equals(otherAddresses[j])) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Both names are resolved first, so a resolution failure throws UnknownHostException before
     * any loopback check. A shared resolved address means a match, and so do two loopback names.
     * If only one side is a loopback name, the local address from HostInfo stands in for it and is
     * compared with the other side's addresses.
     */
    public static boolean sameHost(String host, String otherHost) throws UnknownHostException {
        boolean match = true;
        InetAddress[] addresses = InetAddress.getAllByName(host);
        InetAddress[] otherAddresses = InetAddress.getAllByName(otherHost);
        if (NetUtil3.hasCommonAddress(addresses, otherAddresses)) {
            return match;
        }
        if (NetUtil3.isLoopbackName(host)) {
            if (NetUtil3.isLoopbackName(otherHost)) {
                return match;
            }
            // Wraps the single local address in an array so hasCommonAddress can compare it with
            // the other host's list.
            InetAddress[] localAddresses = new InetAddress[]{HostInfo.getLocalAddress()};
            if (NetUtil3.hasCommonAddress(localAddresses, otherAddresses)) {
                return match;
            }
        } else if (NetUtil3.isLoopbackName(otherHost)) {
            InetAddress[] localAddresses = new InetAddress[]{HostInfo.getLocalAddress()};
            if (NetUtil3.hasCommonAddress(addresses, localAddresses)) {
                return match;
            }
        }
        return false;
    }

    /**
     * Delegates to HostInfo.getLocalHostAddress. The result serves as the host part of the cname
     * and as the name handed to address lookups and nslookup.
     */
    public static String getLocalHostName() {
        return HostInfo.getLocalHostAddress();
    }

    /**
     * Any failure, including a null local address, yields four zero bytes instead of an exception,
     * so callers always get a non-null array.
     */
    public static byte[] getLocalAddressBytes() {
        byte[] address = null;
        try {
            address = HostInfo.getLocalAddress().getAddress();
        }
        catch (Exception e) {
            address = new byte[]{0, 0, 0, 0};
        }
        return address;
    }

    /**
     * Concatenates os.name, os.version, "-", os.arch, "/Java" and java.version once and caches the
     * result. No separator is placed between the name and the version.
     */
    public static String getOsDescription() {
        if (osDescription == null) {
            Properties properties = System.getProperties();
            NetUtil3.osDescription = properties.getProperty("os.name") + properties.getProperty("os.version") + "-" + properties.getProperty("os.arch") + "/Java" + properties.getProperty("java.version");
        }
        return osDescription;
    }

    /**
     * ELF-style hash over the user part of the cname followed by its
     * address packed into a single number.
     */
    public static int hashCname(String cname) {
        long hash = 0L;
        try {
            // A null cname is replaced by a fixed default, so the parsing below still has input.
            if (cname == null) {
                cname = "unknown@0.0.0.0";
            }
            // Splits at the last '@' (char 64): the text before it is kept as is, and the text
            // after it must hold four decimal numbers separated by '.' or ':'. Without an '@',
            // lastIndexOf gives -1, substring throws, and control lands in the catch.
            int at = cname.lastIndexOf(64);
            StringBuffer stringBuffer = new StringBuffer(cname.substring(0, at));
            StringTokenizer stringTokenizer = new StringTokenizer(cname.substring(at + 1), ".:");
            long part1 = Integer.parseInt(stringTokenizer.nextToken());
            long part2 = (part1 << 8) + (long)Integer.parseInt(stringTokenizer.nextToken());
            long part3 = (part2 << 8) + (long)Integer.parseInt(stringTokenizer.nextToken());
            long packed = (part3 <<= 8) + (long)Integer.parseInt(stringTokenizer.nextToken());
            stringBuffer.append(packed);
            long index = 0L;
            // ELF-style step: shift left 4 and add the char. If any of the top four bits of the
            // low 32 are set, they are XORed back in at bit 4 and then cleared by the mask on the
            // next line.
            while (index < (long)stringBuffer.length()) {
                hash = (hash <<= 4) + (long)stringBuffer.charAt((int)index);
                long high = hash & 0xF0000000L;
                if (high != 0L) {
                    hash ^= high >> 24;
                }
                hash &= (high ^ 0xFFFFFFFFFFFFFFFFL);
                ++index;
            }
            return (int)(hash & 0xFFFFFFFFL);
        }
        catch (Exception e) {
            // A parse failure is logged and mapped to a fixed hash value, so callers always get a
            // number.
            System.err.println("Bad cname: '" + cname + "'");
            e.printStackTrace();
            return 86338512;
        }
    }

    /**
     * Converts the current Unix time in whole seconds to NTP seconds by adding the same offset
     * held in NTP_EPOCH_OFFSET; the millisecond fraction is dropped.
     */
    public static long getNtpTime() {
        return System.currentTimeMillis() / 1000L + 2208988800L;
    }

    /**
     * On Windows, and on any platform not named below, the value is returned unchanged. On Linux
     * it becomes a multiple of 10 and on Solaris a multiple of 20, rounded up with probability
     * equal to the remainder fraction. Example on Linux: 37 has remainder 7 and base 30, and
     * round(0.7 - 0.5 + r) is 1 when r >= 0.3, so the result is 40 with chance 0.7 and 30
     * otherwise.
     */
    public static int roundToOsGranularity(int value) {
        if (OS.isWindows()) {
            return value;
        }
        if (OS.isLinux()) {
            int remainder = value % 10;
            value -= remainder;
            int step = (int)Math.round(remainder / 10.0 - 0.5 + Math.random());
            value += step * 10;
        } else if (OS.isSolaris()) {
            int remainder = value % 20;
            value -= remainder;
            int step = (int)Math.round(remainder / 20.0 - 0.5 + Math.random());
            value += step * 20;
        }
        return value;
    }

    /**
     * Uniform in 1024..65534: the product truncates to 0..64510 before 1024 is added.
     */
    public static int randomEphemeralPort() {
        return (int)(Math.random() * 64511.0) + 1024 & ~0;
    }

    /**
     * The returned even port is p or p - 1, where p is the port that passed the bind test in
     * findFreePort; -1 passes through unchanged.
     */
    public static int findFreePortEven(int low, int high) {
        int port = NetUtil3.findFreePort(low, high);
        if (port != -1) {
            port &= 0xFFFFFFFE;
        }
        return port;
    }

    /**
     * Picks random ports in the range and tries to bind a UDP socket to each, closing it again at
     * once. Returns the first port that binds. Returns -1 once the counter passes 100, which
     * allows at most 101 tries. Only UDP binding is tested, and only at that moment.
     */
    public static int findFreePort(int low, int high) {
        boolean found = false;
        int attempts = 0;
        int port;
        do {
            if (attempts++ > 100) {
                System.err.println("Util.randomPort failed 100 times!");
                return -1;
            }
            port = NetUtil3.randomInRange(low, high);
            try {
                DatagramSocket datagramSocket = new DatagramSocket(port);
                datagramSocket.close();
                found = true;
            }
            catch (Exception e) {
            }
        } while (!found);
        return port;
    }

    /**
     * Negative bounds are negated and the order of the bounds does not matter. The result lies in
     * [min, max), so the larger bound is never returned, and equal bounds always give that bound.
     * Example: low 5000 and high -6000 yield 5000..5999.
     */
    public static int randomInRange(int low, int high) {
        if (low < 0) {
            low = -low;
        }
        if (high < 0) {
            high = -high;
        }
        return (int)(Math.random() * (double)Math.abs(high - low)) + Math.min(low, high) & 0xFFFFFFFF;
    }

    /**
     * Keeps the top prefixLength bits of prefix and fills the remaining low bits from a random
     * number below the multiplier. Example with prefixLength 8: -1 << 24 = 0xFF000000 keeps the
     * top byte of prefix, and -1 >>> 8 = 0x00FFFFFF passes 24 random bits. Java masks shift
     * distances to 5 bits, so prefixLength 0 keeps all of prefix and ORs the random bits into it.
     */
    public static int randomWithPrefix(int prefix, int prefixLength) {
        return -1 << 32 - prefixLength & prefix | -1 >>> prefixLength & (int)(Math.random() * 268435455.0);
    }

    /**
     * Uniform in -536674304..-285212674, so the result is always negative.
     */
    public static int randomOffsetInt() {
        return (int)(Math.random() * 251461631.0) - 536674304;
    }

    /**
     * Strips leading slashes because ClassLoader resource names have none. Tries this class's
     * loader first and then the system loader, and throws IOException if neither finds the name.
     * Reads the whole resource into memory in 4096-byte chunks.
     */
    public static byte[] readResourceBytes(String name) throws IOException {
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        // Fills xClass with NetUtil3.class on first use; a class literal is never null, so the
        // loader is always this class's own.
        ClassLoader classLoader = NetUtil3.xClass == null && (NetUtil3.xClass = NetUtil3.class) == null ? null : NetUtil3.xClass.getClassLoader();
        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        InputStream inputStream = classLoader.getResourceAsStream(name);
        if (inputStream == null && (inputStream = systemClassLoader.getResourceAsStream(name)) == null) {
            throw new IOException("Couldn't find file '" + name + "'");
        }
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = bufferedInputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, count);
        }
        bufferedInputStream.close();
        byte[] data = byteArrayOutputStream.toByteArray();
        return data;
    }

    /**
     * Resolves the per-user data directory once under the class lock and caches it together with a
     * status. The base is the home directory, or its Library folder on macOS when that is usable;
     * if the home is unusable, a fallback chain applies. Inside the base, three folder spellings
     * are tried in a platform-specific order. The first one that exists is used; otherwise the
     * first spelling is created.
     */
    public static synchronized String getUserDirectory() {
        if (userDirectory == null) {
            String baseDir = null;
            boolean inHome = true;
            // Windows 9x puts the plain name first and always nests a per-user subfolder; other
            // systems put the dot name first.
            boolean dotNameFirst = !OS.isWindows9x();
            boolean perUserSubdir = OS.isWindows9x();
            // Slashes in the user name become underscores so it can serve as one path element; a
            // missing property gives "default".
            String userName = NetUtil3.sanitizeFileName(System.getProperty("user.name", "default"));
            baseDir = System.getProperty("user.home");
            if (OS.isMacintosh()) {
                baseDir = System.getProperty("user.home") + File.separatorChar + "Library";
                if (!new File(baseDir).canRead() || !new File(baseDir).canWrite()) {
                    baseDir = System.getProperty("user.home");
                }
            }
            String candidate = null;
            // With the home unusable, the working directory, the temp directory and the mstar.home
            // property are tried in turn, each kept only if readable and writable. If none
            // qualifies, an empty path is cached with DIR_UNAVAILABLE and returned.
            if (baseDir == null || !new File(baseDir).canRead() || !new File(baseDir).canWrite()) {
                inHome = false;
                String fallback = System.getProperty("user.dir");
                if (fallback == null || !new File(fallback).canRead() || !new File(fallback).canWrite()) {
                    fallback = System.getProperty("java.io.tmpdir");
                    if (fallback == null || !new File(fallback).canRead() || !new File(fallback).canWrite()) {
                        fallback = System.getProperty("mstar.home");
                        if (fallback == null || !new File(fallback).canRead() || !new File(fallback).canWrite()) {
                            userDirStatus = DIR_UNAVAILABLE;
                            userDirectory = "";
                            return userDirectory;
                        }
                        baseDir = fallback;
                    } else {
                        baseDir = fallback;
                    }
                } else {
                    baseDir = fallback;
                }
                // Without a real user name, default1, default2 and so on are probed until an
                // absent one is found, and it becomes the base; mkdirs below creates it together
                // with the child folder. With a user name, a per-user subfolder is nested instead.
                if (userName.equals("default")) {
                    candidate = baseDir + File.separatorChar + userName;
                    int suffix = 0;
                    // find the first numbered subdirectory that does not exist yet
                    do {
                        ++suffix;
                    } while (new File(candidate = baseDir + File.separatorChar + userName + suffix).exists());
                    baseDir = baseDir + File.separatorChar + userName + suffix;
                } else {
                    perUserSubdir = true;
                }
            }
            // On macOS the capitalized name comes first, overriding both orders set above.
            String firstName = ".confclient";
            String secondName = "_confclient";
            String thirdName = "confclient";
            if (!dotNameFirst) {
                firstName = "confclient";
                secondName = ".confclient";
                thirdName = "_confclient";
            }
            if (OS.isMacintosh()) {
                firstName = "Confclient";
                secondName = "confclient";
                thirdName = ".confclient";
            }
            // Appends the user name as a subfolder to each of the three candidate spellings.
            if (perUserSubdir) {
                firstName = firstName + File.separatorChar + userName;
                secondName = secondName + File.separatorChar + userName;
                thirdName = thirdName + File.separatorChar + userName;
            }
            String firstPath = baseDir + File.separatorChar + firstName;
            String secondPath = baseDir + File.separatorChar + secondName;
            String thirdPath = baseDir + File.separatorChar + thirdName;
            // An existing candidate is taken as is, checked in order. Only when none exists is the
            // first spelling created. The status then tells whether that new folder sits under the
            // home or under a fallback base.
            File file = new File(firstPath);
            if (!file.isDirectory()) {
                File file2 = new File(secondPath);
                if (!file2.isDirectory()) {
                    File file3 = new File(thirdPath);
                    if (!file3.isDirectory()) {
                        file.mkdirs();
                        userDirectory = file.getPath();
                        if (inHome) {
                            userDirStatus = DIR_CREATED;
                            System.out.println("Created user directory '" + userDirectory + "'");
                        } else {
                            userDirStatus = DIR_TEMPORARY;
                            System.out.println("Warning! User directory not found, using temporary location: '" + userDirectory + "'");
                        }
                    } else {
                        userDirectory = file3.getPath();
                        userDirStatus = DIR_EXISTING;
                    }
                } else {
                    userDirectory = file2.getPath();
                    userDirStatus = DIR_EXISTING;
                }
            } else {
                userDirectory = file.getPath();
                userDirStatus = DIR_EXISTING;
            }
        }
        return userDirectory;
    }

    /**
     * Wraps the cached path; after DIR_UNAVAILABLE this is a File for the empty path.
     */
    public static synchronized File getUserDirectoryFile() {
        return new File(NetUtil3.getUserDirectory());
    }

    /**
     * Resolves the directory first, then returns the recorded status and resets it. Only the first
     * call can report DIR_CREATED, DIR_TEMPORARY or DIR_UNAVAILABLE; every later call reports
     * DIR_EXISTING.
     */
    public static int getUserDirStatus() {
        NetUtil3.getUserDirectory();
        int status = userDirStatus;
        userDirStatus = DIR_EXISTING;
        return status;
    }

    /**
     * Prefixes the text with its char length and 'H', so "abc" becomes "3Habc", and null stays
     * null. The length marks where the value ends, so encoded values can be concatenated and read
     * back in order with the two decode methods.
     */
    public static String encodeLengthPrefixed(String value) {
        if (value == null) {
            return null;
        }
        return value.length() + "H" + value;
    }

    /**
     * Reads the number before the first 'H' and returns that many chars after it, cut short at the
     * end of the string. Example: "3Habcx" gives "abc". Null input, a missing 'H' or a non-numeric
     * prefix give null. A negative length makes substring throw.
     */
    public static String decodeLengthPrefixed(String encoded) {
        if (encoded == null) {
            return null;
        }
        int separator = encoded.indexOf("H");
        if (separator == -1) {
            return null;
        }
        int length = 0;
        try {
            length = new Integer(encoded.substring(0, separator)).intValue();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return encoded.substring(separator + 1, Math.min(length + 1 + separator, encoded.length()));
    }

    /**
     * Counterpart to decodeLengthPrefixed: returns the text after the encoded value, so
     * "3Habc5Hhello" gives "5Hhello", and repeated calls walk a concatenated list. A length past
     * the end gives an empty string.
     */
    public static String decodeLengthPrefixedRest(String encoded) {
        if (encoded == null) {
            return null;
        }
        int separator = encoded.indexOf("H");
        if (separator == -1) {
            return null;
        }
        int length = 0;
        try {
            length = new Integer(encoded.substring(0, separator)).intValue();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return encoded.substring(Math.min(length + 1 + separator, encoded.length()));
    }

    /**
     * Normalizes the path as text using the platform separator. A path that is a directory on
     * disk, or that ends in separator plus "..", first gets a trailing separator so the patterns
     * below can match it. Then each "/./" collapses to one separator, and each "/../" removes the
     * element before it. Example with '/': "a/./c/../b" becomes "a/c/../b" and then "a/b". A
     * leading "." with no separator before it is not matched.
     */
    public static String normalizePath(String path) {
        String result = path;
        if (new File(result).isDirectory() && !result.endsWith(File.separator) || result.endsWith(File.separatorChar + "..")) {
            result = result + File.separatorChar;
        }
        String pattern = File.separatorChar + "." + File.separatorChar;
        // skip is the pattern length minus one, so the tail starts at the second separator and
        // exactly one separator remains.
        int skip = pattern.length() - 1;
        int index = result.indexOf(pattern);
        while (index != -1) {
            String head = result.substring(0, index);
            String tail = result.substring(index + skip);
            result = head + tail;
            index = result.indexOf(pattern);
        }
        pattern = File.separatorChar + ".." + File.separatorChar;
        // Here the tail starts at the last separator of "/../", and head stops before the
        // separator that precedes the dropped element, so the joined result has exactly one
        // separator.
        skip = pattern.length() - 1;
        index = result.indexOf(pattern);
        while (index != -1) {
            int parentStart;
            String before = result.substring(0, index);
            // Drops the element before "/../", so "a/c/../b" becomes "a/b". A first element goes
            // with the separator after it, so "a/../b" becomes "b"; at the root, "/../b" is "/b".
            if ((parentStart = before.lastIndexOf(File.separatorChar)) == -1) {
                parentStart = 0;
                if (index > 0) index++;
            }
            String head = result.substring(0, parentStart);
            String tail = result.substring(index + skip);
            result = head + tail;
            index = result.indexOf(pattern);
        }
        return result;
    }

    /**
     * Returns the first free "index_name" path in the directory, or the
     * oldest one when all slots are taken.
     */
    public static String pickIndexedFilePath(String directory, String name, int count) {
        // Starting at Long.MAX_VALUE lets the first existing slot become the first candidate. A
        // missing slot wins at once. When every slot exists, the oldest wins, and ties go to the
        // lower index. With count 0 the result is slot 0. getName keeps only the last path element
        // of the slot name.
        long oldest = Long.MAX_VALUE;
        int chosen = 0;
        for (int i = 0; i < count; ++i) {
            File file = new File(directory, new File(i + "_" + name).getName());
            if (!file.exists()) {
                chosen = i;
                break;
            }
            if (file.lastModified() >= oldest) continue;
            chosen = i;
            oldest = file.lastModified();
        }
        return new File(directory, new File(chosen + "_" + name).getName()).getPath();
    }

    /**
     * Tries up to 50 names of the form prefix, random 0..9999, suffix, and returns the first one
     * absent from the directory, or null. Only the bare name is returned, not a full path; a null
     * prefix or suffix counts as empty.
     */
    public static String createRandomFileName(String directory, String prefix, String suffix) {
        File file = new File(directory);
        if (prefix == null) {
            prefix = "";
        }
        if (suffix == null) {
            suffix = "";
        }
        for (int n = 0; n < 50; ++n) {
            String name = prefix + (int)(Math.random() * 10000.0) + suffix;
            if (!new File(file, name).exists()) {
                return name;
            }
        }
        return null;
    }

    /**
     * Returns the first name of the local host that contains a dot and does
     * not start with a number, falling back to the plain local host name.
     */
    public static String getHostNameForAddress() {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(NetUtil3.getLocalHostName());
            for (int i = 0; i < addresses.length; ++i) {
                String hostName = addresses[i].getHostName();
                // A name counts only if it has a dot and the text before the first dot is not an
                // integer. This rejects the dotted numeric text that getHostName returns when
                // reverse lookup fails.
                int dot = hostName.indexOf(46);
                if (dot <= -1) continue;
                boolean numeric = true;
                try {
                    Integer.parseInt(hostName.substring(0, dot));
                }
                catch (NumberFormatException e) {
                    numeric = false;
                }
                if (numeric) continue;
                return hostName;
            }
            // Falls back to nslookup and applies the same test. A null result throws inside the
            // try, and the method ends with the plain local host value.
            String lookedUp = NetUtil3.lookupHostNameViaNslookup();
            int dot = lookedUp.indexOf(46);
            if (dot > -1) {
                boolean numeric = true;
                try {
                    Integer.parseInt(lookedUp.substring(0, dot));
                }
                catch (NumberFormatException e) {
                    numeric = false;
                }
                if (!numeric) {
                    return lookedUp;
                }
            }
        }
        catch (Exception e) {
        }
        return NetUtil3.getLocalHostName();
    }

    /**
     * Runs nslookup on the local host value and waits for it to exit. Returns the second
     * space-separated word of the first line that starts with "Name:". No such line, or any
     * failure, gives null, and the process is released in finally either way.
     */
    public static String lookupHostNameViaNslookup() {
        Process process = null;
        try {
            String[] command = new String[]{"nslookup", NetUtil3.getLocalHostName()};
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                if (!line.startsWith("Name:")) continue;
                StringTokenizer stringTokenizer = new StringTokenizer(line, " ");
                stringTokenizer.nextToken();
                String hostName = stringTokenizer.nextToken();
                return hostName;
            }
            return null;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            NetUtil3.closeProcess(process);
        }
    }

    /**
     * Closes each of the three process streams separately, ignoring close errors so one failure
     * does not skip the rest, then destroys the process. A null process is a no-op.
     */
    private static void closeProcess(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.getInputStream().close();
        }
        catch (IOException e) {
        }
        try {
            process.getOutputStream().close();
        }
        catch (IOException e) {
        }
        try {
            process.getErrorStream().close();
        }
        catch (IOException e) {
        }
        process.destroy();
    }

    /**
     * Reads the network mask belonging to the given address from the output
     * of the platform's interface configuration tool.
     */
    public static int getNetworkMaskFor(String address) {
        String token;
        StringTokenizer stringTokenizer;
        // Stays -1 when the platform is not Windows, macOS or Linux, when no line mentions the
        // address, or when no mask could be parsed.
        int mask = -1;
        Process process = null;
        try {
            // Windows: after the line containing the address, blank lines are skipped and the next
            // line is split at ':'. The second piece is the mask, either dotted decimal or "0x"
            // hex. A parse failure is logged and scanning continues.
            if (OS.isWindows()) {
                String[] command = new String[]{"ipconfig", "-all"};
                process = Runtime.getRuntime().exec(command);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                line = bufferedReader.readLine();
                while (line != null) {
                    if (line.indexOf(address) != -1) {
                        // If output runs out here, readLine returns null, and the exception
                        // reaches the outer catch, leaving -1.
                        for (token = bufferedReader.readLine().trim(); token.length() == 0; token = bufferedReader.readLine().trim()) {
                        }
                        stringTokenizer = new StringTokenizer(token, ":");
                        try {
                            String label = stringTokenizer.nextToken();
                            System.out.println("checking token: '" + label + "'");
                            token = stringTokenizer.nextToken().trim();
                            System.out.println("checking net mask token: '" + token + "'");
                            if (NetUtil3.isIpv4Address(token)) {
                                // A dotted mask is converted by DataUtil.ipAddressToLong and
                                // narrowed to int, which keeps its low 32 bits.
                                mask = (int)DataUtil.ipAddressToLong(token);
                                return mask;
                            }
                            if (token.startsWith("0x")) {
                                mask = (int)Long.parseLong(token.substring(2), 16);
                                return mask;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    line = bufferedReader.readLine();
                }
            } else if (OS.isMacintosh()) {
                String[] command = new String[]{"ifconfig", "-a"};
                process = Runtime.getRuntime().exec(command);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                line = bufferedReader.readLine();
                while (line != null) {
                    if (line.indexOf(address) != -1) {
                        stringTokenizer = new StringTokenizer(line);
                        try {
                            token = stringTokenizer.nextToken();
                            token = stringTokenizer.nextToken();
                            token = stringTokenizer.nextToken();
                            token = stringTokenizer.nextToken().trim();
                            if (NetUtil3.isIpv4Address(token)) {
                                mask = (int)DataUtil.ipAddressToLong(token);
                                return mask;
                            }
                            if (token.startsWith("0x")) {
                                mask = (int)Long.parseLong(token.substring(2), 16);
                                return mask;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    line = bufferedReader.readLine();
                }
            } else if (OS.isLinux()) {
                // Linux: splitting on spaces, tabs and colons, the seventh token is taken. On a
                // line laid out as "inet addr:A Bcast:B Mask:M", that token is M.
                String[] command = new String[]{"ifconfig", "-a"};
                process = Runtime.getRuntime().exec(command);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                line = bufferedReader.readLine();
                while (line != null) {
                    if (line.indexOf(address) != -1) {
                        stringTokenizer = new StringTokenizer(line, " \t:");
                        try {
                            token = stringTokenizer.nextToken();
                            token = stringTokenizer.nextToken();
                            token = stringTokenizer.nextToken();
                            token = stringTokenizer.nextToken();
                            token = stringTokenizer.nextToken();
                            token = stringTokenizer.nextToken();
                            token = stringTokenizer.nextToken().trim();
                            if (NetUtil3.isIpv4Address(token)) {
                                mask = (int)DataUtil.ipAddressToLong(token);
                                return mask;
                            }
                            if (token.startsWith("0x")) {
                                mask = (int)Long.parseLong(token.substring(2), 16);
                                return mask;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    line = bufferedReader.readLine();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            NetUtil3.closeProcess(process);
        }
        return mask;
    }

    public static boolean isIpv4Address(String address) {
        int digits = 0;
        int dots = 0;
        int value = 0;
        if (address == null) {
            return false;
        }
        char[] chars = address.toCharArray();
        for (int i = chars.length - 1; i >= 0; --i) {
            if (chars[i] == '.') {
                if (digits != 0 && value <= 255) {
                    ++dots;
                    digits = 0;
                    value = 0;
                    continue;
                }
                return false;
            }
            if (chars[i] < '0' || chars[i] > '9') {
                return false;
            }
            value = (int)((double)value + ((double)(chars[i] - 48) * Math.pow(10.0, digits++)));
        }
        if (dots == 3 && value <= 255 && digits != 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes the first octet of a valid dotted address and tests its top four bits against 1110,
     * which matches first octets 224 through 239.
     */
    public static boolean isMulticastAddress(String address) {
        if (NetUtil3.isIpv4Address(address) && (Integer.parseInt(address.substring(0, address.indexOf(46))) & 240) == 224) {
            return true;
        }
        return false;
    }

    /**
     * Walks backwards, so a replacement never shifts characters still to be scanned. "%20" becomes
     * a space and "%2B" becomes '+'; other escapes, lower-case "%2b" included, stay as they are.
     * Example: "a%20b%2Bc" gives "a b+c".
     */
    public static String decodeUrlSpaces(String text) {
        StringBuffer stringBuffer = new StringBuffer(text);
        for (int i = stringBuffer.length() - 1; i >= 0; --i) {
            if (i + 2 < stringBuffer.length() && stringBuffer.charAt(i) == '%' && stringBuffer.charAt(i + 1) == '2' && stringBuffer.charAt(i + 2) == '0') {
                stringBuffer.replace(i, i + 3, " ");
                continue;
            }
            if (i + 2 >= stringBuffer.length() || stringBuffer.charAt(i) != '%' || stringBuffer.charAt(i + 1) != '2' || stringBuffer.charAt(i + 2) != 'B') continue;
            stringBuffer.replace(i, i + 3, "+");
        }
        return stringBuffer.toString();
    }

    /**
     * The reverse mapping for the same two characters: '+' becomes "%2B" and a space becomes
     * "%20". Working backwards keeps the inserted text out of the scan.
     */
    public static String encodeUrlSpaces(String text) {
        StringBuffer stringBuffer = new StringBuffer(text);
        for (int i = stringBuffer.length() - 1; i >= 0; --i) {
            if (stringBuffer.charAt(i) == '+') {
                stringBuffer.replace(i, i + 1, "%2B");
                continue;
            }
            if (stringBuffer.charAt(i) != ' ') continue;
            stringBuffer.replace(i, i + 1, "%20");
        }
        return stringBuffer.toString();
    }

    /**
     * Null or empty input gives an empty string. Forward and back slashes become underscores, and
     * every other character passes through unchanged.
     */
    public static String sanitizeFileName(String name) {
        if (name == null || name.equals("")) {
            return "";
        }
        name = name.replace('/', '_').replace('\\', '_');
        return name;
    }

    /**
     * On macOS the first "control" in the text is replaced with "meta"; later occurrences, other
     * platforms and other cases such as "Control" keep the text unchanged.
     */
    public static String translateControlKey(String keyText) {
        if (OS.isMacintosh()) {
            int index = keyText.indexOf("control");
            if (index != -1) {
                StringBuffer stringBuffer = new StringBuffer(keyText);
                stringBuffer.replace(index, index + "control".length(), "meta");
                return stringBuffer.toString();
            }
            return keyText;
        }
        return keyText;
    }

    /**
     * Hashes the cached cname once and keeps the boxed result; a later change to system properties
     * does not affect it.
     */
    public static int getCnameHash() {
        if (cnameHash == null) {
            int hash = NetUtil3.hashCname(getCname());
            cnameHash = new Integer(hash);
        }
        return cnameHash;
    }

    /**
     * Returns a random number drawn once per run, which session tokens mix in.
     */
    public static synchronized long getTokenSeed() {
        // Draws once per run; if the drawn value is zero, the next call draws again.
        if (tokenSeed == 0L) {
            tokenSeed = new SecureRandom().nextLong();
        }
        return tokenSeed;
    }

    /**
     * The first non-null value wins. It only shows up in the cname if it is set before getCname
     * first builds the value.
     */
    public static void setCnameSuffix(String suffix) {
        if (cnameSuffix == null) {
            cnameSuffix = suffix;
        }
    }

    public static String getCname() {
        if (cachedCname == null) {
            cachedCname = System.getProperty("mstar.cname");
            if (cachedCname == null) {
                cachedCname = System.getProperty("user.name", "unknown");
            }
            if (cachedCname.indexOf(64) == -1 || cachedCname.indexOf(64) != cachedCname.lastIndexOf(64) || !NetUtil3.isIpv4Address(cachedCname.substring(cachedCname.lastIndexOf(64) + 1))) {
                cachedCname = cachedCname.replace('@', '_');
                cachedCname = cachedCname + '@' + NetUtil3.getLocalHostName();
            }
            if (cnameSuffix != null) {
                cachedCname = cachedCname + ':' + cnameSuffix;
            }
        }
        return cachedCname;
    }

    /**
     * Encodes to US-ASCII, which turns unmappable characters into '?', then decodes with the
     * platform default charset.
     */
    public static String toAscii(String text) throws UnsupportedEncodingException {
        return new String(text.getBytes("US-ASCII"));
    }

    /**
     * Active only when the mstar.webstart property is set. It finds findLibrary on the Web Start
     * JNLPClassLoader by reflection, caches the Method and this class's loader, and asks that
     * loader for the native library path. Outside Web Start it returns null. If the loader is not
     * of that type, invoke throws, and the method logs the trace and returns null.
     */
    public static String findWebStartLibrary(String libraryName) {
        if (System.getProperty("mstar.webstart") != null) {
            try {
                if (webStartLoader == null) {
                    ClassLoader classLoader = NetUtil3.xClass == null && (NetUtil3.xClass = NetUtil3.class) == null ? null : NetUtil3.xClass.getClassLoader();
                    webStartLoader = classLoader;
                }
                if (findLibraryMethod == null) {
                    Class loaderClass = Class.forName("com.sun.jnlp.JNLPClassLoader");
                    Class[] parameterTypes = new Class[1];
                    // stringClass is filled lazily through loadClass, which turns a missing class
                    // into NoClassDefFoundError.
                    parameterTypes[0] = NetUtil3.stringClass == null ? (NetUtil3.stringClass = NetUtil3.loadClass("java.lang.String")) : NetUtil3.stringClass;
                    findLibraryMethod = loaderClass.getMethod("findLibrary", parameterTypes);
                }
                String libraryPath = (String)findLibraryMethod.invoke(webStartLoader, libraryName);
                return libraryPath;
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Depth-first search for an entry whose name equals name exactly, checking each entry before
     * descending into it. It descends only into subdirectories whose getParentFile equals this
     * directory. Returns the first match in listFiles order, or null for a null or non-directory
     * start.
     */
    public static File findFileByName(String name, File directory) {
        if (directory == null || !directory.isDirectory()) {
            return null;
        }
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; ++i) {
            File found;
            if (name.equals(files[i].getName())) {
                return files[i];
            }
            if (!files[i].isDirectory() || !directory.equals(files[i].getParentFile()) || (found = NetUtil3.findFileByName(name, files[i])) == null) continue;
            return found;
        }
        return null;
    }

    /**
     * Wraps Class.forName so a missing class surfaces as the unchecked NoClassDefFoundError, with
     * the original exception as its cause.
     */
    public static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
