package ice.util.alg;

/**
 * Stand-in for the browser engine's identity comparator (the engine itself is not in this tree):
 * keys are equal only when they are the same object.
 */
public class SysComparator implements Comparator {

    public static final SysComparator instance = new SysComparator();

    public boolean equals(Object key1, Object key2) {
        return key1 == key2;
    }

    public int hashCode(Object key) {
        return System.identityHashCode(key);
    }
}
