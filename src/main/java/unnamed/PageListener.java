package unnamed;

/**
 * Told when a page's state changes (see Page.setState).
 */
public interface PageListener {

    void onPageUpdated(Page page);
}
