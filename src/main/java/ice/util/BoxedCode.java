package ice.util;

/**
 * Counterpart of {@link ice.util.security.BoxedCode} in the
 * <tt>ice.util</tt> package.
 */

public interface BoxedCode extends ice.util.security.BoxedCode {

} // BoxedCode
