package unnamed;

/**
 * What follows a PortConfig's multicast scope; the configuration holds one (setListener,
 * getListener).
 */
public interface ScopeListener {
}
