package unnamed;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Wizard step for the audio levels: a SoundSetup on the mixer control of the audio session.
 */
public class AudioStep extends JPanel {

    /**
     * @param session the audio session, or <code>null</code> if audio could not be started
     */
    public AudioStep(ClientSession session) {
        super(new BorderLayout());
        ResourceBundle bundle = Messages.getBundle();
        add(IdentityStep.createText(bundle.getString("audioStepText")), BorderLayout.NORTH);
        add(new SoundSetup(session != null ? session.getMixerControl() : null),
                BorderLayout.CENTER);
    }

    /**
     * The levels are set on the mixer as they are chosen, and the mixer keeps them: there is
     * nothing left to write.
     */
    public void commit() {
    }
}
