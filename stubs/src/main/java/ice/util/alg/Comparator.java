package ice.util.alg;

/**
 * Stand-in for the browser engine's key comparator (the engine itself is not in this tree): the
 * equality and hash that a {@link HashArray} uses for its keys.
 */
public interface Comparator {

    boolean equals(Object key1, Object key2);

    int hashCode(Object key);
}
