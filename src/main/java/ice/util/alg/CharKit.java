/*
 * Helpers for scanning, comparing, case-folding, replacing, parsing and splitting text, mostly
 * over a half-open range [start, end) of a char array. Scanners return an index, so their results
 * can feed the next call's start or end, as in trimStart followed by trimEnd. Case helpers fold
 * only ASCII A–Z and leave every other char as it is. The parseInt pair reports failure as -1L and
 * success as the 32-bit pattern in the low half of a long. split builds its result array
 * recursively, one level per separator.
 */
package ice.util.alg;

import ice.util.Defs;

/** contains utility functions used to manipulate strings and char arrays */

public class CharKit {
    /**
     * Returns the first index in [start, end) holding ch, or -1. The loops here stop on start ==
     * end, so callers must pass start <= end.
     */
    public static int indexOf(int ch, char[] string, int start, int end) {
        while (start != end)
            if (string[start] == ch) return start;
            else
                start++;
        return -1;
    }

    /**
     * Returns the index of the first char that appears in tokens, or end if none does.
     */
    public static int skipWhileNot(String tokens, char[] string, int start, int end) {
        while (start != end)
            if (tokens.indexOf(string[start]) < 0)
                start++;
            else
                break;
        return start;
    }

    /**
     * Returns the index of the first char not in tokens, or end when the whole range consists of
     * tokens.
     */
    public static int skipAny(String tokens, char[] string, int start, int end) {
        while (start != end)
            if (tokens.indexOf(string[start]) >= 0)
                start++;
            else
                break;
        return start;
    }

    /**
     * Every char at or below the space, control chars included, counts as blank; returns end if
     * the range is all blank.
     */
    public static int trimStart(char[] string, int start, int end) {
        while (start != end)
            if (string[start] <= ' ') start++;
            else
                break;
        return start;
    }

    /**
     * Walks end backwards over blanks; on a non-blank the decrement is undone so the result stays
     * exclusive. For "ab  " with 0..4 it returns 2; an all-blank range returns start.
     */
    public static int trimEnd(char[] str, int start, int end) {
        while (start != end) {
            end--;
            if (str[end] <= ' ') continue;
            end++;
            break;
        }
        return end;
    }

    public static void asciiToLowerCase(char[] string, int start, int end) {
        while (start != end) {
            // c is the offset from 'A', so chars below 'A' go negative and fail the range test,
            // leaving only A–Z to be rewritten.
            int c = string[start] - 'A';
            if (0 <= c && c <= 'Z' - 'A') string[start] = (char) (c + 'a');
            start++;
        }
    }

    public static void asciiToUpperCase(char[] string, int start, int end) {
        while (start != end) {
            int c = string[start] - 'a';
            if (0 <= c && c <= 'z' - 'a') string[start] = (char) (c + 'A');
            start++;
        }
    }

    /**
     * Rewrites matches in place, unlike the overload below, which may return a new array.
     */
    public static void replace(char replWhat, char replWith, char[] string, int start, int end) {
        while (start != end) {
            if (string[start] == replWhat) string[start] = replWith;
            start++;
        }
    }

    /**
     * First counts matches; with none, the input array itself is returned. Otherwise the new
     * length is length + count*(replWith.length - 1), so "a.b" with '.' -> "::" gives 3 + 1*1 = 4
     * chars, "a::b"; an empty replWith shrinks the array.
     */
    public static char[] replace(char replWhat, char[] replWith, char[] string, int start, int end) {
        int count = 0;
        for (int k = start; k != end; k++)
            if (string[k] == replWhat) count++;
        if (count == 0) return string;
        char[] newstr = new char[string.length + count * (replWith.length - 1)];
        // Text before start is copied unchanged, as is text after end below.
        System.arraycopy(string, 0, newstr, 0, start);
        int k1 = start;
        while (start != end) {
            if (string[start] == replWhat) {
                for (int k = 0; k < replWith.length; k++, k1++)
                    newstr[k1] = replWith[k];
                // The inner loop already moved k1 past the inserted chars; this step cancels the
                // k1++ at the end of the outer loop.
                k1--;
            } else
                newstr[k1] = string[start];
            start++;
            k1++;
        }
        System.arraycopy(string, end, newstr, k1, string.length - end);
        return (newstr);
    }

    /**
     * Exact char-by-char match of s against the range; a length mismatch fails at once.
     */
    public static boolean equals(String s, char[] string, int start, int end) {
        int endx = s.length();
        if (endx == end - start) {
            int k = 0;
            while (true)
                if (k == endx) return true;
                else if (s.charAt(k++) != string[start++]) return false;
        } else
            return false;
    }

    /**
     * Compares from the last char backwards, folding only A–Z on both sides, so non-ASCII letters
     * must match exactly.
     */
    public static boolean equalsIgnoreAsciiCase(String s, char[] str, int start, int end) {
        int k = s.length();
        if (k == end - start) {
            while (k != 0) {
                k--;
                end--;
                var c1 = s.charAt(k);
                var c2 = str[end];
                if ('A' <= c1 && c1 <= 'Z') c1 += 'a' - 'A';
                if ('A' <= c2 && c2 <= 'Z') c2 += 'a' - 'A';
                if (c1 == c2) continue;
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean equalsIgnoreAsciiCase(String s1, String s2) {
        int k = s1.length();
        if (k == s2.length()) {
            while (k != 0) {
                k--;
                var part1 = s1.charAt(k);
                var part2 = s2.charAt(k);
                if ('A' <= part1 && part1 <= 'Z') part1 += 'a' - 'A';
                if ('A' <= part2 && part2 <= 'Z') part2 += 'a' - 'A';
                if (part1 == part2) continue;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True when the range begins with prefix; a prefix longer than the range fails without reading
     * any chars.
     */
    public static boolean startsWith(String prefix, char[] string, int start, int end) {
        int lenPrefix = prefix.length();
        if (lenPrefix <= end - start) {
            int c = 0;
            while (true)
                if (c == lenPrefix) return true;
                else if (prefix.charAt(c++) != string[start++]) return false;
        } else
            return false;
    }

    /**
     * An empty range returns the "" literal instead of building a new String.
     */
    public static String toString(char[] str, int start, int end) {
        int k = end - start;
        return k != 0 ? new String(str, start, k) : "";
    }

    /**
     * Scans for the first ASCII capital; if a char above 127 comes first, the job goes to
     * String.toLowerCase. With no capital found, s itself is returned. Otherwise a copy is folded
     * from that first capital onward with ASCII rules.
     */
    public static String toLowerCase(String s) {
        int k, c, len = s.length();
        for (k = 0; k != len; k++) {
            c = s.charAt(k);
            if (c > 127) return s.toLowerCase();
            c -= 'A';
            if (0 <= c && c <= 'Z' - 'A') break;
        }
        if (k == len) return s;
        char[] str = new char[len];
        s.getChars(0, len, str, 0);
        asciiToLowerCase(str, k, len);
        return new String(str, 0, len);
    }

    /**
     * Returns -1L for an empty range, a lone sign, any non-digit or overflow; on success the int's
     * bits are masked into a non-negative long, so "-5" yields 4294967291 and -1L cannot be a
     * valid result. max is the most negative value allowed: -2147483647 unsigned,
     * Integer.MIN_VALUE with '-'. For "2147483648", after 214748364 the test cur < max + digit
     * gives -2147483640 < -2147483639 and fails; with '-' it is -2147483640 < -2147483640, which
     * passes, giving MIN_VALUE.
     */
    public static long parseInt(char[] string, int start, int end) {
        if (start == end) return -1L;
        boolean neg = false;
        int max = -Integer.MAX_VALUE;
        int mulmax = max / 10;
        var c = string[start];
        if (c == '-' || c == '+') {
            start++;
            if (start == end) return -1L;
            if (c == '-') {
                neg = true;
                max = Integer.MIN_VALUE;
                mulmax = max / 10;
            }
            c = string[start];
        }
        int n = c - '0';
        if (0 <= n && n <= 9) {
            // accumulate negatively so that Integer.MIN_VALUE fits
            n = -n;
            while (true) {
                start++;
                if (start == end) break;
                int digit = string[start] - '0';
                if (0 <= digit && digit <= 9) {
                    int cur = n * 10;
                    // n < mulmax catches n*10 going past max; cur < max + digit catches cur -
                    // digit doing so, with both checked before any overflow can occur.
                    if (n < mulmax || cur < max + digit) return -1L;
                    n = cur - digit;
                } else
                    return -1L;
            }
        } else
            return -1L;
        if (!neg) n = -n;
        return 0xFFFFFFFFL & n;
    }

    /**
     * Same algorithm and error convention as the char array version, reading from a String.
     */
    public static long parseInt(String s, int start, int end) {
        if (start == end) return -1L;
        boolean neg = false;
        int max = -Integer.MAX_VALUE;
        int mulmax = max / 10;
        var c = s.charAt(start);
        if (c == '-' || c == '+') {
            start++;
            if (start == end) return -1L;
            if (c == '-') {
                neg = true;
                max = Integer.MIN_VALUE;
                mulmax = max / 10;
            }
            c = s.charAt(start);
        }
        int n = c - '0';
        if (0 <= n && n <= 9) {
            // accumulate negatively so that Integer.MIN_VALUE fits
            n = -n;
            while (true) {
                start++;
                if (start == end) break;
                int digit = s.charAt(start) - '0';
                if (0 <= digit && digit <= 9) {
                    int cur = n * 10;
                    if (n < mulmax || cur < max + digit) return -1L;
                    n = cur - digit;
                } else
                    return -1L;
            }
        } else
            return -1L;
        if (!neg) n = -n;
        return 0xFFFFFFFFL & n;
    }

    //====================================  Spliter  ====================================

    public static String[] split(int ch, String s) {
        // Empty fields are kept: "a,,b" gives ["a", "", "b"] and "" gives [""].
        return split(ch, s, false);
    }

    public static String[] split(int ch, String s, boolean skipEmpty) {
        // With skipEmpty, empty fields are dropped and an input with no non-empty field yields the
        // shared Defs.EMPTY_STRING_ARRAY.
        return split_r(ch, s, skipEmpty, 0, 0);
    }

    /**
     * wcnt is the number of fields kept before this one and wstart the start of the current field.
     * Each level recurses past the next separator, so stack depth grows with the separator count.
     * The deepest level allocates the array, and each level stores its own field at index wcnt
     * while unwinding. For "a,,b" with skipEmpty, the levels count 1, 1, 2; the last writes
     * [1]="b", the middle writes nothing, the first writes [0]="a".
     */
    private static String[] split_r(int ch, String s, boolean skipEmpty, int wcnt, int wstart) {
        int wend;
        boolean isEnd = false;
        String[] result;
        if ((wend = s.indexOf(ch, wstart)) < 0) {
            wend = s.length();
            isEnd = true;
        }
        int count = wcnt;
        if (wend != wstart || !skipEmpty) count++;
        // the array is allocated at the deepest level, once the word count is known
        if (isEnd)
            result = count == 0 ? Defs.EMPTY_STRING_ARRAY : new String[count];
        else
            result = split_r(ch, s, skipEmpty, count, wend + 1);
        // The same skip test as the count above, so slots written match slots allocated.
        if (wstart != wend) {
            result[wcnt] = s.substring(wstart, wend);
        } else if (!skipEmpty) result[wcnt] = "";
        return result;
    }

}
