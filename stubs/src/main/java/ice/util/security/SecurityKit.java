package ice.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Stand-in for the browser engine's security helpers (the engine itself is not in this tree), on
 * java.security.
 */
public class SecurityKit {

    /** Installs a plain SecurityManager unless one is installed already. */
    public static void installDefaultSecurityManager() {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager());
        }
    }

    /** Runs the code with the rights of its own classes, whatever the callers are. */
    public static Object doPrivileged(final BoxedCode doit) {
        return AccessController.doPrivileged(action(doit));
    }

    /** Runs the code with no rights at all (as far as a security manager checks). */
    public static Object doUntrusted(final BoxedCode doit) {
        ProtectionDomain none = new ProtectionDomain(null, new Permissions());
        return AccessController.doPrivileged(action(doit), new AccessControlContext(new ProtectionDomain[] { none }));
    }

    private static PrivilegedAction action(final BoxedCode doit) {
        return new PrivilegedAction() {
            public Object run() {
                return doit.run();
            }
        };
    }
}
