package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import javax.swing.SwingUtilities;

/**
 * Stand-in for the browser engine's pilot (the engine itself is not in this tree): what shows one
 * content type in a viewport. The viewport has it read the content on the loading thread
 * ({@link #parse}) and then, on the event thread, shows the component it makes
 * ({@link #createComponent}).
 */
public abstract class Pilot {

    /** The viewport showing this pilot. */
    Viewport viewport;

    /** Where the content came from, or null. */
    URL location;

    public abstract void parse(ContentLoader loader) throws IOException;

    public abstract Component createComponent();

    /** The location that relative links of the content start from, or null. */
    public URL getBaseLocation() {
        return location;
    }

    /** Lays out and repaints the viewport showing this pilot. */
    public void refreshViewport() {
        final Viewport vp = viewport;
        if (vp != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Container c = vp.getContainer();
                    if (c != null) {
                        c.validate();
                        c.repaint();
                    }
                }
            });
        }
    }

    /** The content's title, or null when it has none. */
    protected String getTitle() {
        return null;
    }

    /** Shows text on the browser's status line (a "statusLine" event of the viewport). */
    protected void showStatus(String text) {
        if (viewport != null) {
            viewport.fire("statusLine", text);
        }
    }

    /**
     * Opens url in the named viewport; null, "", "_self" and "_parent" name the one showing this
     * pilot. With post data the request is a form POST.
     */
    protected void navigate(URL url, String postData, String target) {
        Viewport vp = viewport;
        if (vp == null || url == null) {
            return;
        }
        if (target == null || target.length() == 0 || "_self".equals(target) || "_parent".equals(target)) {
            target = vp.getName();
        }
        vp.storm.renderContent(url.toString(), postData, target);
    }

    /** A reader of the loader's text in the charset its content type names, else UTF-8. */
    protected Reader openReader(ContentLoader loader) {
        Charset cs = Charset.forName("UTF-8");
        try {
            if (loader.charset != null) {
                cs = Charset.forName(loader.charset);
            }
        } catch (IllegalArgumentException e) {
        }
        return new InputStreamReader(loader.getInputStream(), cs);
    }
}
