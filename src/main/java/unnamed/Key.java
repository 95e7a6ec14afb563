package unnamed;

/**
 * A key made of two integer values, used to identify board items and
 * operations.
 */
public class Key implements Cloneable {

    /**
     * The fields are public and mutable. Changing them while the key sits in a hash-based
     * collection changes its hash code.
     */
    public int first;
    public int second;

    /**
     * Constructs a key with the specified values.
     */
    public Key(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Implements Cloneable by shallow copying this key. The returned key
     * will contain the same values as this key.
     */
    public Object clone() {
        Object clone = null;
        try {
            // A shallow copy is a full copy here, since the key holds only two ints.
            clone = super.clone();
         } catch (CloneNotSupportedException e) {
            //--shouldn't ever occur... but if it does
            System.err.println("Cloning error: " + e);
         }
         return clone;
    }

    /**
     * Compares two keys for equality. Returns true if the first and second
     * values of each are equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Key) {
            Key key = (Key)obj;
            return (key.first == first && key.second == second);
        }
        return false;
    }

    /**
     * Compares two keys by their first values, then by their second values.
     * Returns a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
     public int compareTo(Object o) {
        // A null argument sorts before this key, and any non-Key sorts after it.
        if (o == null) {
            return 1;
        } else if (o instanceof Key) {
            Key other = (Key)o;
            if (first == other.first) {
                return (second - other.second);
            }
            return (first - other.first);
        }
        return -1;
    }

    /**
     * Returns a hash code value for this Key object.
     */
    public int hashCode() {
        // Consistent with equals. Keys with swapped values collide, so (3, 5) and (5, 3) both hash
        // to 6, and any key with two equal values hashes to 0.
        return first ^ second;
    }

    public String toString() {
        StringBuffer s = new StringBuffer("KEY=[");
        s.append(first);
        s.append(':');
        s.append(second);
        s.append(']');
        return s.toString();
    }
}
