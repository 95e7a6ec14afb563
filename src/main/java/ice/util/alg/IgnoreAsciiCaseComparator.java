/*
 * Lets HashArray treat string keys that differ only in ASCII letter case as equal: equals
 * delegates to CharKit, and hashCode folds A–Z before hashing so equal keys hash alike.
 */
package ice.util.alg;

/**
 HashArray key comparator
 */

public class IgnoreAsciiCaseComparator implements Comparator {
    public static final IgnoreAsciiCaseComparator instance = new IgnoreAsciiCaseComparator();

    public boolean equals(Object key1, Object key2) {
        return CharKit.equalsIgnoreAsciiCase((String) key1, (String) key2);
    }

    public int hashCode(Object name) {
        var s = (String) name;
        int h = 0;
        int len = s.length();
        for (var k = 0; k != len; k++) {
            int c = s.charAt(k);
            if (c >= 'A' && c <= 'Z') { // to lower case
                c += 'a' - 'A';
            }
            // Same polynomial as String.hashCode, applied to the folded chars.
            h = h * 31 + c;
        }
        return h;
    }

}
