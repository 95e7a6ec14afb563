package unnamed;

import java.util.Vector;

/**
 * The browser's back and forward history over its frames. Each location a frame showed is kept in
 * order as a BrowserHistoryItem. A frame loaded by its page, right after the page's "_top" load
 * and before any other navigation in it, is marked isDefault: it is no step of its own. Every other
 * item is a step that Back and Forward move between.
 * <p>
 * goBack gives what restores the step before the current one: the frame's earlier location when
 * only a frame of the same page changed, otherwise the page replayed from its "_top" item on. The
 * items to be loaded are marked isImportant; the default frames the page loads by itself are not.
 * goForward gives the next step's item. A location a frame already shows, or the one history
 * expects next, is not recorded again, so reloads and forward replays leave the history as it was.
 */
public class NavigationHistory {

    private Vector items = new Vector();

    /** The last item taken for shown, -1 before any. */
    private int current = -1;

    private BrowserHistoryItem item(int i) {
        return (BrowserHistoryItem) items.elementAt(i);
    }

    /** The index of the last "_top" item at or before i, or -1. */
    private int pageOf(int i) {
        for (; i >= 0; i--) {
            if ("_top".equals(item(i).frame)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the step (last item that is not a default) at or before i, or -1. */
    private int stepOf(int i) {
        for (; i >= 0; i--) {
            if (!item(i).isDefault) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the frame's latest item at or before i within the page shown at i, or -1. */
    private int frameAt(String frame, int i) {
        int page = pageOf(i);
        for (; i >= 0 && i >= page; i--) {
            if (item(i).frame.equals(frame)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the item's frame shows the item's location now. */
    public synchronized boolean isCurrent(BrowserHistoryItem entry) {
        if (current < 0) {
            return false;
        }
        int at = "_top".equals(entry.frame) ? pageOf(current) : frameAt(entry.frame, current);
        return at >= 0 && item(at).equals(entry);
    }

    /** Records a location shown in a frame; a new step drops the steps ahead. */
    public synchronized void add(BrowserHistoryItem entry) {
        if (current + 1 < items.size() && item(current + 1).equals(entry)) {
            current++;
            return;
        }
        if (isCurrent(entry)) {
            return;
        }
        items.setSize(current + 1);
        BrowserHistoryItem added = new BrowserHistoryItem(entry.url, entry.frame);
        if (!"_top".equals(added.frame) && current >= 0) {
            int page = pageOf(current);
            boolean onlyDefaults = page >= 0;
            for (int i = page + 1; onlyDefaults && i <= current; i++) {
                onlyDefaults = item(i).isDefault && !item(i).frame.equals(added.frame);
            }
            added.isDefault = onlyDefaults;
        }
        items.addElement(added);
        current = items.size() - 1;
    }

    public synchronized boolean canGoBack() {
        int step = stepOf(current);
        return step > 0 && stepOf(step - 1) >= 0;
    }

    public synchronized boolean canGoForward() {
        for (int i = current + 1; i < items.size(); i++) {
            if (!item(i).isDefault) {
                return true;
            }
        }
        return false;
    }

    /** The items that bring back the previous step, in load order; null when there is none. */
    public synchronized BrowserHistoryItem[] goBack() {
        int step = stepOf(current);
        int previous = step > 0 ? stepOf(step - 1) : -1;
        if (previous < 0) {
            return null;
        }
        Vector result = new Vector();
        String frame = item(step).frame;
        int earlier = "_top".equals(frame) ? -1 : frameAt(frame, step - 1);
        if (earlier >= 0 && pageOf(step - 1) == pageOf(step)) {
            result.addElement(copy(item(earlier), true));
            current = step - 1;
        } else {
            int i = pageOf(previous);
            result.addElement(copy(item(i), true));
            current = i;
            for (i++; i < items.size() && (i <= previous || item(i).isDefault); i++) {
                result.addElement(copy(item(i), !item(i).isDefault));
                current = i;
            }
        }
        BrowserHistoryItem[] back = new BrowserHistoryItem[result.size()];
        result.copyInto(back);
        return back;
    }

    /** The next step's item, or null when there is none. */
    public synchronized BrowserHistoryItem goForward() {
        for (int i = current + 1; i < items.size(); i++) {
            if (!item(i).isDefault) {
                current = i;
                return copy(item(i), true);
            }
        }
        return null;
    }

    private static BrowserHistoryItem copy(BrowserHistoryItem from, boolean important) {
        BrowserHistoryItem to = new BrowserHistoryItem(from.url, from.frame);
        to.isDefault = from.isDefault;
        to.isImportant = important;
        return to;
    }
}
