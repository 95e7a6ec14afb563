package com.sun.media.renderer.video;

import javax.media.ResourceUnavailableException;

/**
 * Stand-in for the DirectDraw video renderer of the JMF performance pack (not in the JMF 2.1.1e
 * jar): it draws through JMF's pure-Java AWTRenderer.
 */
public class DDRenderer extends AWTRenderer {

    public DDRenderer() {
        super("DirectDraw Renderer");
        // the native renderer drew without an open; AWTRenderer needs its caches first
        try {
            super.open();
        } catch (ResourceUnavailableException e) {
        }
    }
}
