package unnamed;

/**
 * The one instance holding what the client's video windows share: the choice of the screen that
 * full screen uses.
 */
public class PortalListener {
    private static PortalListener instance;

    private ScreenSelector screenSelector;

    public static synchronized PortalListener getInstance() {
        if (instance == null)
            instance = new PortalListener();
        return instance;
    }

    public synchronized ScreenSelector getScreenSelector() {
        if (screenSelector == null)
            screenSelector = new ScreenSelector();
        return screenSelector;
    }
}
