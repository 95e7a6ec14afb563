package unnamed;

/**
 * A panel of a session dialog (SdpEditPanel, SdpFileChooser, ScopePanel, WelcomePanel) that tells
 * its listeners when its input changes.
 */
public interface ComponentSource {

    void addListener(EditListener listener);

    void removeListener(EditListener listener);
}
