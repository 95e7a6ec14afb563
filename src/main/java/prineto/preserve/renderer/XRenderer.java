/*
 * Adapts the XLib video renderer to the PrinetoRenderer interface, keeping media and display
 * sizes, a decimation factor, pacing state and a held buffer, and taking over its AWT component's
 * listeners. A forwarding adapter replaces the component's own listeners; on a resize it picks a
 * decimation factor from the new width and rewrites the held buffer's format to the reduced frame
 * size. Drawing and resize handling both lock on the component, and a resize clears the rendered
 * flag so that reset-style processing waits until a frame has rendered again. readyToRender and
 * setRenderInterval pace frames by wall-clock time.
 */
package prineto.preserve.renderer;

import com.sun.media.renderer.video.XLibRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Random;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.util.OS;

import unnamed.FrameDecoder2;

public class XRenderer extends XLibRenderer
        implements PrinetoRenderer {
    private int width;
    private int height;
    private int mediaWidth;
    private int mediaHeight;
    private boolean showing;
    private int currentFrameSize;
    private boolean resizable;

    public XRenderer() {
        // On Solaris the renderer accepts only one format: 32-bit pixels in an int array, one int
        // per pixel, red in the low byte, green in the next and blue in the third, rows not
        // flipped.
        if (OS.isSolaris()) {
            defaultFormat = new RGBFormat(null, -1, Format.intArray,
                                          Format.NOT_SPECIFIED, 32,
                                          255, 65280, 16711680, 1,
                                          Format.NOT_SPECIFIED,
                                          Format.FALSE,
                                          Format.NOT_SPECIFIED);
            supportedFormats = new VideoFormat[1];
            supportedFormats[0] = defaultFormat;
        }
    }

    /**
     * Source frame size; applyDecimate divides it by the factor to get the reduced frame size.
     */
    public void setMediaSize(int widt, int heig) {
        this.mediaWidth = widt;
        this.mediaHeight = heig;
    }

    public Dimension getMediaSize() {
        return new Dimension(mediaWidth, mediaHeight);
    }

    public Dimension getSize() {
        return new Dimension(width, height);
    }

    /**
     * Display size; while width is zero, myPreferredSize falls back to the superclass.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Listeners taken off installedComponent, saved so the adapter can forward to them and so they
     * can be put back when another component is installed.
     */
    private ComponentListener[] componentListeners;
    private ComponentAdapter installedAdapter;
    private Component installedComponent;

    public void installComponentListener(Component component) {
        // Before switching components, detach the adapter from the old one and give back its saved
        // listeners; this has to happen before componentListeners is overwritten below, or the old
        // listeners would be lost.
        if (installedAdapter != null) {
            installedComponent.removeComponentListener(installedAdapter);
            if (componentListeners != null)
                for (int i = 0; i < componentListeners.length; i++)
                    installedComponent.addComponentListener(componentListeners[i]);
        }
        // Take the new component's listeners off it so that events reach them only through the
        // adapter.
        componentListeners = component.getComponentListeners();
        if (componentListeners != null)
            for (int i = 0; i < componentListeners.length; i++)
                component.removeComponentListener(componentListeners[i]);

        installedAdapter = new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                if (componentListeners != null) {
                    synchronized (getRenderingLock()) {
                        for (int i = 0; i < componentListeners.length; i++)
                            componentListeners[i].componentResized(event);

                        /* Using fixed point values for resizing */
                        switch (event.getComponent().getSize().width) {
                        case 88:
                            applyDecimate(4, true);
                            break;
                        case 176:
                            applyDecimate(2, true);
                            break;
                        case 352:
                        case 704:
                            applyDecimate(1, true);
                            break;
                        }

                        // Makes doProcess skip reset calls until render succeeds with a new frame.
                        rendered = false;
                    }
                }
            }

            public void componentMoved(ComponentEvent event) {
                if (componentListeners != null)
                    for (int i = 0; i < componentListeners.length; i++)
                        componentListeners[i].componentMoved(event);
            }

            public void componentHidden(ComponentEvent event) {
                if (componentListeners != null)
                    for (int i = 0; i < componentListeners.length; i++)
                        componentListeners[i].componentHidden(event);
            }

            public void componentShown(ComponentEvent event) {
                if (componentListeners != null)
                    for (int i = 0; i < componentListeners.length; i++)
                        componentListeners[i].componentShown(event);
            }
        };
        component.addComponentListener(installedAdapter);
        installedComponent = component;

    }

    public Component getComponent() {
        // The listener is installed only on the call that finds the inherited component field
        // null, so later calls do not install it again.
        boolean installComponentListener = false;
        if (component == null)
            installComponentListener = true;
        Component c = super.getComponent();
        if (installComponentListener)
            installComponentListener(c);
        return c;
    }

    public synchronized boolean setComponent(Component component) {
        boolean result = super.setComponent(component);
        installComponentListener(component);
        return result;
    }

    /**
     * The component itself is the lock shared by render, doProcess and the resize handler, so a
     * resize cannot change the format while a frame is being processed.
     */
    public Object getRenderingLock() {
        return getComponent();
    }

    private Buffer buffer;
    private Format inputFormat;
    private boolean rendered;

    /**
     * A null buffer returns BUFFER_PROCESSED_OK without drawing; rendered becomes true only when
     * processing reports BUFFER_PROCESSED_OK.
     */
    public int render(Buffer buffer, boolean reset) {
        synchronized (getRenderingLock()) {
            if (buffer != null) {
                int result = doProcess(buffer);
                if (result == BUFFER_PROCESSED_OK)
                    rendered = true;
                return result;
            }
        }
        return BUFFER_PROCESSED_OK;
    }

    public int doProcess(Buffer buffer, boolean reset) {
        synchronized (getRenderingLock()) {
            // After a resize, reset requests are acknowledged without drawing until render has
            // drawn a frame.
            if (reset && !rendered)
                return BUFFER_PROCESSED_OK;
            else
                return super.doProcess(buffer, reset);
        }
    }

    public int renderInitialFrame(Buffer buffer) {
        return BUFFER_PROCESSED_OK;
    }

    public boolean isShowing() {
        // Showing requires both the flag set by setShowing and the component being on screen.
        return showing && getComponent().isShowing();
    }

    public void setShowing(boolean b) {
        showing = b;
    }

    public Dimension myPreferredSize() {
        if (width == 0)
            return super.myPreferredSize();
        return new Dimension(width, height);
    }

    public Color getPreferredBackground() {
        return new Color(128, 128, 128);
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean b) {
        resizable = b;
    }

    public int getCurrentFrameSize() {
        return currentFrameSize;
    }

    public void setCurrentFrameSize(int currentFrameSize) {
        this.currentFrameSize = currentFrameSize;
    }

    private int decimate;

    public void setDecimate(int decimate) {
        applyDecimate(decimate, false);
    }

    /**
     * A factor already set is kept unless reset is true, so setDecimate takes effect only while
     * the factor is zero, while the resize handler can always override. Example: media 352x288,
     * factor 2, pixel stride 1 gives a 176x144 format with line stride 176 and maximum data length
     * 176*144 = 25344. Only a held buffer with an RGB format is changed; the factor is stored
     * regardless.
     */
    public void applyDecimate(int decimate, boolean reset) {
        if (this.decimate != 0 && !reset)
            return;

        this.decimate = decimate;
        if (buffer != null) {
            if (buffer.getFormat() instanceof RGBFormat) {
                RGBFormat fmt = (RGBFormat)buffer.getFormat();
                RGBFormat newFmt = new RGBFormat(new Dimension(mediaWidth / decimate, mediaHeight / decimate), mediaWidth / decimate * (mediaHeight / decimate) * fmt.getPixelStride(), fmt.getDataType(), Format.NOT_SPECIFIED, fmt.getBitsPerPixel(), fmt.getRedMask(), fmt.getGreenMask(), fmt.getBlueMask(), fmt.getPixelStride(), mediaWidth / decimate * fmt.getPixelStride(), 0, Format.NOT_SPECIFIED);
                buffer.setFormat(newFmt);
                // Also hands the new format to the superclass through setInputFormat, keeping it
                // in step with the buffer.
                setInputFormat(newFmt);
            }
        }
    }

    public void setClip(int x, int y, int width, int height) {
    }

    /**
     * Remembers the format so getInputFormat returns what was last set here rather than asking the
     * superclass.
     */
    public Format setInputFormat(Format format) {
        inputFormat = format;
        return super.setInputFormat(format);
    }

    public void setDecoder(FrameDecoder2 d) {
    }

    public Format getInputFormat() {
        return inputFormat;
    }

    public int getDecimate() {
        return decimate;
    }

    private int bpp;

    public void setBpp(int bpp) {
        this.bpp = bpp;
    }

    public int getBpp() {
        return bpp;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public void setBuffer(Buffer buffer) {
        this.buffer = buffer;
    }

    public void reset() {
    }

    /**
     * Failures from the superclass open are caught and only printed, so callers are not told that
     * opening failed.
     */
    public void open() {
        try {
            super.open();
        }
        catch (Exception e) {
            System.err.println("XRenderer: Error opening renderer");
        }
    }

    public void close() {
        super.close();
    }

    /* Fields added for the local data */
    private long lastRendered;
    private int renderInterval;
    private int renderFormat;

    public void setLastRendered(long lastRendered) {
        this.lastRendered = lastRendered;
    }

    public boolean readyToRender() {
        // Ready once strictly more than renderInterval milliseconds have passed since
        // lastRendered.
        if (System.currentTimeMillis() > lastRendered+renderInterval)
            return true;
        return false;
    }

    public void setRenderInterval(int farr) {
        // Backdates lastRendered by a random fraction of the interval: with farr 40 and a draw of
        // 0.5, lastRendered becomes now minus 20, so the first frame is ready after about 20 ms
        // rather than 40, spreading the first ready times of renderers given the same interval.
        Random rand = new Random();
        this.lastRendered = System.currentTimeMillis() - (int)(rand.nextDouble()*farr);
        this.renderInterval = farr;
    }

    public void setRenderFormat(int renderFormat) {
        this.renderFormat = renderFormat;
    }
    
    public int getRenderFormat() {
    	return renderFormat;
    }
}
