package unnamed;

/**
 * Reads a version number out of a revision keyword, as "1.25" out of "$Revision: 1.25 $".
 */
public class VersionUtil {

    private VersionUtil() {
    }

    public static String parseRevision(String keyword) {
        String revision = keyword;
        int colon = revision.indexOf(':');
        if (colon >= 0)
            revision = revision.substring(colon + 1);
        int dollar = revision.indexOf('$');
        if (dollar >= 0)
            revision = revision.substring(0, dollar);
        return revision.trim();
    }
}
