package unnamed;

/**
 * A handler of the local web proxy's connections, running on a thread of its own:
 * WebSessionManager accepts the browser's connections, a WebSession serves one of them.
 */
public interface ConnectionHandler extends Runnable {
}
