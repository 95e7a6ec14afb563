package ice.storm;

/**
 * Stand-in for the browser engine's scripting callback (the engine itself is not in this tree).
 * The stand-in runs no page scripts, so it never calls back.
 */
public interface ScripterCallback {
}
