package unnamed;

/**
 * Tells the web session manager what the browser does, for shared browsing: a location the user
 * went to (by a link, a typed URL or a button) is offered to the others; locations the browser was
 * made to show (displays from the others, locations already in its list) are not. A frame done
 * loading frees the manager's display waiting for it.
 */
public class WebSynchronizer {

    private boolean userInitiated = false;

    /** Whether the next locations come from the user. */
    public synchronized void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    private synchronized boolean isUserInitiated() {
        return userInitiated;
    }

    /** A frame shows a new location. */
    public void locationChanged(String frame, String location) {
        if (isUserInitiated()) {
            WebSessionManager.getInstance().onNavigate(frame, location);
        }
    }

    /** A frame has loaded its content. */
    public void contentLoaded(String frame) {
        WebSessionManager.getInstance().notifyWaiters(frame);
    }

    /** Has the others display the URL in their top frame. */
    public void broadcastUrl(String url) {
        WebSessionManager.getInstance().displayUrl("_top", url);
    }

    /** The class loader that the code of pages is loaded beneath. */
    public ClassLoader getClassLoader() {
        return WebSynchronizer.class.getClassLoader();
    }
}
