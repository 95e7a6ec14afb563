package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The browser's back and forward rules, as BrowserWindow feeds the history (every location a
 * frame shows) and loads what Back and Forward give.
 */
public class NavigationHistoryTest {

    private NavigationHistory history = new NavigationHistory();

    private void shown(String url, String frame) {
        history.add(new BrowserHistoryItem(url, frame));
    }

    private static String describe(BrowserHistoryItem[] items) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.length; i++)
            sb.append(items[i].frame).append('=').append(items[i].url).append(items[i].isImportant ? "! " : " ");
        return sb.toString().trim();
    }

    /**
     * Back and Forward move between pages; the page Forward loads is not recorded again; a new
     * page after Back drops the pages ahead.
     */
    @Test
    public void backAndForwardBetweenPages() {
        assertFalse(history.canGoBack());
        shown("http://a/", "_top");
        shown("http://b/", "_top");
        shown("http://c/", "_top");
        assertEquals("_top=http://b/!", describe(history.goBack()));
        assertEquals("_top=http://a/!", describe(history.goBack()));
        assertFalse(history.canGoBack());
        assertNull(history.goBack());

        BrowserHistoryItem forward = history.goForward();
        assertEquals("http://b/", forward.url);
        shown("http://b/", "_top");
        assertTrue(history.canGoBack());
        assertTrue(history.canGoForward());

        shown("http://d/", "_top");
        assertFalse(history.canGoForward());
        assertEquals("_top=http://b/!", describe(history.goBack()));
    }

    /**
     * The frames a page loads by itself are no steps: Back from a link followed in a frame loads
     * only that frame's earlier page; Back to a page with a frame navigated replays the page, its
     * own frames only expected, the navigated frame loaded again.
     */
    @Test
    public void framesOfAPageAreStepsOnlyWhenNavigated() {
        shown("http://p/", "_top");
        shown("http://p/left", "left");
        shown("http://p/right1", "right");
        assertFalse(history.canGoBack());

        shown("http://p/right2", "right");
        assertTrue(history.isCurrent(new BrowserHistoryItem("http://p/left", "left")));
        assertEquals("right=http://p/right1!", describe(history.goBack()));
        assertFalse(history.canGoBack());

        shown("http://p/right2", "right");
        shown("http://q/", "_top");
        assertEquals("_top=http://p/! left=http://p/left right=http://p/right1 right=http://p/right2!",
                     describe(history.goBack()));
        assertTrue(history.canGoForward());
    }
}
