package ice.pilots.html4;

/**
 * Stand-in for the browser engine's DOM attribute node (the engine itself is not in this tree).
 * The stand-in reads attributes straight from its elements and makes no attribute nodes.
 */
public final class DAttr extends DNode {

    private DAttr() {
        super(null);
    }
}
