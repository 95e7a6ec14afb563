package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Stand-in for the browser engine (the engine itself is not in this tree). It renders a URL or a
 * {@link ContentLoader}'s stream into a named {@link Viewport}: the content is fetched on a
 * thread of its own through java.net (so through any URL stream handler factory installed), the
 * pilot for its content type reads it, and its component replaces the viewport's last one. HTML is
 * drawn by Swing's JEditorPane and HTMLEditorKit. A viewport name that none has yet opens a new
 * top-level viewport, whose container the {@link ViewportCallback} gives.
 */
public class StormBase {

    private ViewportCallback viewportCallback;

    private PilotFactory pilotFactory = new PilotFactory();

    private HistoryManager historyManager = new HistoryManager();

    private Vector viewports = new Vector();

    /** Pairs of listener and the viewport name it listens to (null: all). */
    private Vector listeners = new Vector();

    private Hashtable disabledTypes = new Hashtable();

    public void setViewportCallback(ViewportCallback callback) {
        viewportCallback = callback;
        callback.init(this);
    }

    /** The stand-in runs no page scripts, so the callback is never called. */
    public void setScripterCallback(ScripterCallback callback) {
    }

    /** Only Swing components are made here, whatever the name. */
    public void setComponentToolkitName(String name) {
    }

    /** The stand-in loads no code from pages (no applets, no scripts), so it asks for no loader. */
    public void setURLClassLoaderFactory(Object factory) {
    }

    public PilotFactory getPilotFactory() {
        return pilotFactory;
    }

    public void setPilotFactory(PilotFactory factory) {
        pilotFactory = factory;
    }

    /** A disabled content type is not shown, whichever pilot lists it. */
    public void setMimeTypeEnabled(String contentType, boolean enabled) {
        if (enabled) {
            disabledTypes.remove(contentType.toLowerCase());
        } else {
            disabledTypes.put(contentType.toLowerCase(), contentType);
        }
    }

    /** Listens to the events of the viewport so named, or of all when the name is null. */
    public void addPropertyChangeListener(PropertyChangeListener l, String viewportName) {
        listeners.addElement(new Object[] { l, viewportName });
    }

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public Viewport findViewportByName(String name) {
        synchronized (viewports) {
            for (int i = 0; i < viewports.size(); i++) {
                Viewport vp = (Viewport) viewports.elementAt(i);
                if (vp.getName().equals(name)) {
                    return vp;
                }
            }
        }
        return null;
    }

    /** Closes the viewport with this id, or else with this name, and hands back its container. */
    public void closeViewport(String idOrName) {
        Viewport vp = null;
        synchronized (viewports) {
            for (int i = 0; i < viewports.size() && vp == null; i++) {
                if (((Viewport) viewports.elementAt(i)).getId().equals(idOrName)) {
                    vp = (Viewport) viewports.elementAt(i);
                }
            }
            if (vp == null) {
                vp = findViewportByName(idOrName);
            }
            if (vp == null) {
                return;
            }
            viewports.removeElement(vp);
        }
        vp.close();
        historyManager.forget(vp.getId());
        if (viewportCallback != null) {
            viewportCallback.disposeTopLevelContainer(vp);
        }
    }

    /**
     * Loads location into the named viewport ("_top" when null; "_blank" always opens a new one).
     * With post data the request is a form POST. The viewport exists when this returns; the
     * loading goes on in the background.
     */
    public void renderContent(String location, String postData, String viewportName) {
        load(viewportFor(viewportName), location, postData, null);
    }

    /** Shows the loader's content in the named viewport. */
    public void renderContent(ContentLoader loader, String viewportName) {
        load(viewportFor(viewportName), null, null, loader);
    }

    private Viewport viewportFor(String name) {
        if (name == null || name.length() == 0) {
            name = "_top";
        }
        Viewport vp = "_blank".equals(name) ? null : findViewportByName(name);
        if (vp == null) {
            vp = new Viewport(this, name);
            if (viewportCallback != null) {
                vp.setContainer(viewportCallback.createTopLevelContainer(vp));
            }
            viewports.addElement(vp);
        }
        return vp;
    }

    private void load(final Viewport vp, final String location, final String postData, final ContentLoader given) {
        final int load = vp.startLoad();
        Thread t = new Thread(new Runnable() {
            public void run() {
                vp.fire("contentLoading", "begin");
                String where = given == null ? location : given.getLocation();
                String problem = "";
                try {
                    ContentLoader loader = given;
                    if (loader == null) {
                        vp.fire("statusLine", "Loading " + location);
                        loader = fetch(location, postData);
                    }
                    show(vp, load, loader);
                } catch (IOException e) {
                    problem = "Can't load " + where + ": " + e.getMessage();
                } catch (RuntimeException e) {
                    problem = "Can't show " + where + ": " + e;
                    e.printStackTrace();
                }
                // a later load in this viewport reports for both
                if (vp.isLatest(load)) {
                    vp.fire("statusLine", problem);
                    vp.fire("contentLoading", "end");
                }
            }
        }, "ice.storm loader");
        t.setDaemon(true);
        t.start();
    }

    private ContentLoader fetch(String location, String postData) throws IOException {
        URLConnection c = new URL(location).openConnection();
        String agent = System.getProperty("ice.browser.http.agent");
        if (agent != null) {
            c.setRequestProperty("User-Agent", agent);
        }
        if (postData != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(postData.getBytes("ISO-8859-1"));
            out.close();
        }
        InputStream in;
        if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400) {
            in = ((HttpURLConnection) c).getErrorStream(); // the server's error page
        } else {
            in = c.getInputStream();
        }
        if (in == null) {
            in = new ByteArrayInputStream(new byte[0]);
        }
        String type = c.getContentType();
        if (type == null || type.startsWith("content/unknown")) {
            type = URLConnection.guessContentTypeFromName(c.getURL().getPath());
        }
        return new ContentLoader(c.getURL(), in, type == null ? "text/plain" : type);
    }

    /** Has the pilot for the loader's content read it, and shows it unless a later load came. */
    private void show(final Viewport vp, int load, ContentLoader loader) throws IOException {
        String type = loader.getContentType();
        final Pilot pilot = disabledTypes.containsKey(type) ? null : pilotFactory.createPilot(type);
        if (pilot == null) {
            loader.getInputStream().close();
            throw new IOException("no pilot for " + type);
        }
        pilot.viewport = vp;
        pilot.location = loader.url;
        pilot.parse(loader);
        if (!vp.isLatest(load)) {
            return;
        }
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    vp.show(pilot);
                }
            });
        } catch (InterruptedException e) {
            return;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
        if (loader.url != null) {
            historyManager.setCurrentLocation(vp.getId(), loader.url);
            vp.fire("history", "modified");
        }
        String title = pilot.getTitle();
        if (title != null) {
            vp.fire("title", title);
        }
    }

    void fire(Viewport vp, String property, Object value) {
        PropertyChangeEvent event = new PropertyChangeEvent(vp, property, null, value);
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            Object[] pair = (Object[]) all[i];
            if (pair[1] == null || pair[1].equals(vp.getName())) {
                ((PropertyChangeListener) pair[0]).propertyChange(event);
            }
        }
    }
}
