package com.sun.media.renderer.video;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;

/**
 * Stand-in for the X11 video renderer of the JMF performance pack (not in the JMF 2.1.1e jar):
 * it draws through JMF's pure-Java AWTRenderer. defaultFormat is the format a subclass may offer
 * in place of AWTRenderer's own (it then sets supportedFormats); doProcess with reset draws the
 * buffer again as a plain frame.
 */
public class XLibRenderer extends AWTRenderer {

    protected RGBFormat defaultFormat;

    public XLibRenderer() {
        super("XLib Renderer");
        // the native renderer drew without an open; AWTRenderer needs its caches first
        try {
            super.open();
        } catch (ResourceUnavailableException e) {
        }
    }

    protected int doProcess(Buffer buffer, boolean reset) {
        return doProcess(buffer);
    }
}
