package unnamed;

import java.awt.Component;

/**
 * What the browser engine makes the class loaders for the code of pages (applets) from: the
 * client's loader they load beneath, and the browser's page area such code is shown in. The
 * engine's stand-in runs no code from pages, so it asks for none.
 */
public class ClassLoaderProvider {

    private ClassLoader parent;

    private Component owner;

    public ClassLoaderProvider(ClassLoader parent, Component owner) {
        this.parent = parent;
        this.owner = owner;
    }
}
