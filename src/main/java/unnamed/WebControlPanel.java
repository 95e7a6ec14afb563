package unnamed;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The browser's shared-browsing switches beside its location bar, and the browser menu holding
 * them: "Follow" shows the pages the others display (reception), "Send" sends the pages this
 * browser shows to the others (distribution, WebSessionManager.setTransmit). The session decides
 * which of the two may be used; host mode starts sending. Files being distributed or received show
 * in a label. The web session's channel is WebSessionManager's.
 */
public class WebControlPanel extends WebListener implements ItemListener {

    private JCheckBox followBox;

    private JCheckBox sendBox;

    private JCheckBoxMenuItem followItem;

    private JCheckBoxMenuItem sendItem;

    private JLabel transferLabel = new JLabel();

    private JMenu menu;

    private boolean offline = false;

    public WebControlPanel() {
        super();
        ResourceBundle menus = Messages.getMenuBundle();
        setOpaque(false);
        setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        followBox = new JCheckBox(menus.getString("browserFollow"), true);
        sendBox = new JCheckBox(menus.getString("browserSend"), false);
        followItem = ColorUtil.createCheckBoxMenuItem(menus.getString("browserFollow"));
        followItem.setSelected(true);
        sendItem = ColorUtil.createCheckBoxMenuItem(menus.getString("browserSend"));
        followBox.setOpaque(false);
        sendBox.setOpaque(false);
        add(transferLabel);
        add(followBox);
        add(sendBox);
        linkCheckBoxItems(followBox, followItem);
        linkCheckBoxItems(sendBox, sendItem);
        sendItem.addItemListener(this);
        menu = ColorUtil.createMenu(menus.getString("browserMenu"));
        menu.add(followItem);
        menu.add(sendItem);
        WebSessionManager.getInstance().setListener(this);
    }

    /** The browser menu: the two switches; the browser adds its navigation items. */
    public JMenu getMenu() {
        return menu;
    }

    /** The copy is kept in the same state as the item, either way round. */
    public void linkCheckBoxItems(final javax.swing.AbstractButton item, final javax.swing.AbstractButton copy) {
        ItemListener follow = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean on = e.getStateChange() == ItemEvent.SELECTED;
                javax.swing.AbstractButton other = e.getSource() == item ? copy : item;
                if (other.isSelected() != on) {
                    other.setSelected(on);
                }
            }
        };
        item.addItemListener(follow);
        copy.addItemListener(follow);
    }

    /** "Send" switched: the web session manager sends or stops sending. */
    public void itemStateChanged(ItemEvent e) {
        WebSessionManager.getInstance().setTransmit(e.getStateChange() == ItemEvent.SELECTED);
    }

    /** Whether pages the others display are shown here. */
    public boolean isSyncEnabled() {
        return !offline && followItem.isEnabled() && followItem.isSelected();
    }

    /** Whether the pages shown here are sent to the others. */
    public boolean isBroadcasting() {
        return !offline && sendItem.isEnabled() && sendItem.isSelected();
    }

    public void setReceptionEnabled(boolean enabled) {
        followItem.setEnabled(enabled);
        followBox.setEnabled(enabled);
    }

    public void setDistributionEnabled(boolean enabled) {
        sendItem.setEnabled(enabled);
        sendBox.setEnabled(enabled);
        if (!enabled) {
            setTransmitting(false);
        }
    }

    /** The session's host sends its pages from the start; others don't. */
    public void setHostMode(boolean host) {
        setTransmitting(host && sendItem.isEnabled());
    }

    /** Offline (not in a network session) neither switch applies. */
    public void setOffline(boolean offline) {
        this.offline = offline;
        if (offline) {
            setTransmitting(false);
        }
    }

    public void setTransmitting(boolean transmitting) {
        sendItem.setSelected(transmitting);
    }

    public void addTransfer(CacheEntry2 transfer) {
        transferLabel.setText(transfer.url);
    }

    public void cacheUpdated(CacheEntry2 entry) {
        transferLabel.setText(entry.isComplete() ? "" : entry.url);
    }

    /** The web session's channel, or null outside a session. */
    public RtpSession getSession() {
        return WebSessionManager.getInstance().getWebSession();
    }

    /**
     * Joins the web medium of the current session on the application-sharing port a portal gave
     * the session (its other ports are for the other media).
     */
    public void join(String sessionId, int eventsPort, int avDataPort, int appShareDataPort, CipherSpec cipher) {
        SessionDescription sdp = SessionLauncher.getInstance().getCurrentSdp();
        for (int i = 0; sdp != null && i < sdp.media.length; i++) {
            if (Constants2.BROWSER_MEDIA.equals(sdp.media[i].getMediaType())) {
                String[] parts = SessionDescription.getAddressParts(sdp, i, false);
                int ttl = 0;
                try {
                    ttl = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                }
                WebSessionManager.getInstance().startWebSession(parts[0], appShareDataPort, ttl, cipher);
                return;
            }
        }
    }

    /** Stops sending while the browser is suspended. */
    public void suspend() {
        setTransmitting(false);
    }

    /** Applies the switches anew to the web session manager. */
    public void refresh() {
        WebSessionManager.getInstance().setTransmit(isBroadcasting());
    }

    /** Leaves the web session. */
    public void close() {
        setTransmitting(false);
        WebSessionManager.getInstance().resetState();
    }
}
