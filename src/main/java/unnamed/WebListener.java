package unnamed;

import javax.swing.JPanel;

/**
 * The browser's panel that follows shared browsing (WebSessionManager.setListener): it switches
 * sending pages to the others off when the user refuses to send one, shows the files being
 * distributed (addTransfer, the outgoing CacheEntry2 of a FileDistributor) and hears of files
 * received into the web cache. Dialogs of the web session manager open on its frame.
 */
public abstract class WebListener extends JPanel {
    public abstract void setTransmitting(boolean transmitting);

    public abstract void addTransfer(CacheEntry2 transfer);

    public abstract void cacheUpdated(CacheEntry2 entry);
}
