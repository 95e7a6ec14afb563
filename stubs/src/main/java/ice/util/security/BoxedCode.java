package ice.util.security;

/**
 * Stand-in for the browser engine's boxed code (the engine itself is not in this tree): a piece of
 * code that {@link SecurityKit} runs with more or fewer rights than its caller.
 */
public interface BoxedCode {

    Object run();
}
