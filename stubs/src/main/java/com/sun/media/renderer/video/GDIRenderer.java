package com.sun.media.renderer.video;

import javax.media.ResourceUnavailableException;

/**
 * Stand-in for the Windows GDI video renderer of the JMF performance pack (not in the JMF 2.1.1e
 * jar): it draws through JMF's pure-Java AWTRenderer.
 */
public class GDIRenderer extends AWTRenderer {

    public GDIRenderer() {
        super("Windows GDI Renderer");
        // the native renderer drew without an open; AWTRenderer needs its caches first
        try {
            super.open();
        } catch (ResourceUnavailableException e) {
        }
    }
}
