package com.sun.media.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Stand-in for the window helper of the JMF performance pack (not in the JMF 2.1.1e jar). The
 * real one gives a component's native window handle; this one gives out a number of its own for
 * the component, and native stand-ins (stubs/native/mVideo.c's preview) draw into the component
 * through drawPixels with that number.
 */
public class WindowUtil {
    private static final Hashtable windows = new Hashtable();
    private static final Hashtable handles = new Hashtable();
    private static int nextHandle = 1;

    /** The handle of the component (the same one each time). */
    public static synchronized int getWindowHandle(Component c) {
        Integer handle = (Integer) handles.get(c);
        if (handle == null) {
            handle = new Integer(nextHandle++);
            handles.put(c, handle);
            windows.put(handle, c);
        }
        return handle.intValue();
    }

    /**
     * Draws a width x height picture of 0xRRGGBB pixels at the top left of the component of the
     * handle. False when the handle names no component or the component is no longer displayable.
     */
    public static boolean drawPixels(int handle, int[] rgb, int width, int height) {
        Component c;
        synchronized (WindowUtil.class) {
            c = (Component) windows.get(new Integer(handle));
        }
        if (c == null || !c.isDisplayable()) {
            return false;
        }
        Graphics g = c.getGraphics();
        if (g != null) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, width, height, rgb, 0, width);
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        return true;
    }
}
