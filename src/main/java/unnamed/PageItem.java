package unnamed;

/**
 * An entry of the PageSelector's box: a page, shown by its title. EMPTY_ITEM stands in the box
 * while there is no page. Entries sort by the page's key: by the stamp of the client that made
 * the page (unsigned, so the first page, made by no one, comes first), then in the order that
 * client made them; every participant sees the pages in the same order.
 */
public class PageItem {

    public static final PageItem EMPTY_ITEM = new PageItem(null);

    private static final String UNTITLED = Messages.getBundle().getString("untitledTitle");

    public final Page page;

    public PageItem(Page page) {
        this.page = page;
    }

    /** A page that is there to be shown (state 2, as a page is once set up or read). */
    public boolean isAvailable() {
        return page != null && page.getState() == 2;
    }

    public int compareTo(PageItem other) {
        if (page == null || other.page == null)
            return (page == null ? 0 : 1) - (other.page == null ? 0 : 1);
        long stamp = page.session.first & 0xffffffffL;
        long otherStamp = other.page.session.first & 0xffffffffL;
        if (stamp != otherStamp)
            return stamp < otherStamp ? -1 : 1;
        long id = page.session.second & 0xffffffffL;
        long otherId = other.page.session.second & 0xffffffffL;
        return id < otherId ? -1 : (id == otherId ? 0 : 1);
    }

    public String toString() {
        if (page == null)
            return "";
        return page.getTitle() != null ? page.getTitle() : UNTITLED;
    }
}
