package ice.scripters.js;

/**
 * Stand-in for the browser engine's script engine (the engine itself is not in this tree). The
 * stand-in runs no scripts; the class is here because the client's security policy looks it up by
 * name to find the code source that scripts would run from.
 */
public final class TheScripter {

    private TheScripter() {
    }
}
