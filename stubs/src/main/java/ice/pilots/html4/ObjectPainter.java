package ice.pilots.html4;

/**
 * Stand-in for the browser engine's painter of an embedded object (the engine itself is not in
 * this tree): what the engine's own layout places in an {@link ObjectBox}. The stand-in lays pages
 * out with Swing's HTML views instead, so it never calls one.
 */
public interface ObjectPainter {
}
