package unnamed;

/**
 * Takes the edit events of a panel that edits or chooses a session description (SdpEditPanel,
 * SdpFileChooser, ScopePanel): the panel's input changed and may now be valid or not.
 */
public interface EditListener {

    void onEdit(EditEvent event);
}
