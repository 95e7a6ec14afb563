package ice.util.jdk13;

import ice.util.JVMCapabilities;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the browser engine's JVM capabilities for Java 1.3 and later (the engine itself is
 * not in this tree), which {@link JVMCapabilities} loads by name: thread locals on ThreadLocal,
 * class loaders on URLClassLoader.
 */
public class JVMCapabilities_jdk13 extends JVMCapabilities {

    public JVMCapabilities_jdk13() {
    }

    protected Object createThreadLocalKeyImpl() {
        return new ThreadLocal();
    }

    protected Object getThreadLocalImpl(Object key) {
        return ((ThreadLocal) key).get();
    }

    protected void setThreadLocalImpl(Object key, Object value) {
        ((ThreadLocal) key).set(value);
    }

    /** Sets the value and returns the one it replaces. */
    protected Object pushThreadLocalImpl(Object key, Object value) {
        ThreadLocal local = (ThreadLocal) key;
        Object old = local.get();
        local.set(value);
        return old;
    }

    protected ClassLoader newURLClassLoaderImpl(URL[] urls) {
        return new URLClassLoader(urls);
    }
}
