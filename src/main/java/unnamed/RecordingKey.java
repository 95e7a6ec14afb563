package unnamed;

import java.awt.Frame;

/**
 * The key of an encrypted recording, for its playback: a recording made with a key has the
 * cipher in its session file (mvcr_cipherparams) and the key asked for (mvcr_cipherkey:prompt),
 * as RecordingSession writes them; "clear:" and "base64:" keys are taken as they are.
 */
public class RecordingKey {

    /**
     * The cipher with its key for playing the session's recording, or null for a recording
     * without encryption, or when the user cancels the key.
     */
    public static CipherSpec ask(Frame owner, SessionDescription session) {
        String params = session.getAttribute("mvcr_cipherparams");
        if (params == null)
            return null;
        try {
            CipherSpec spec = new CipherSpec(params);
            String keySpec = session.getAttribute("mvcr_cipherkey");
            byte[] key = null;
            if (keySpec != null && keySpec.startsWith("clear:")) {
                key = keySpec.substring(6).getBytes();
            } else if (keySpec != null && keySpec.startsWith("base64:")) {
                key = Base64Codec.decode(keySpec.substring(7).getBytes());
            } else {
                PasswordDialog dialog = new PasswordDialog(owner, Constants.ENCRYPTION_TITLE,
                        Messages.format(Messages.text("recordingKeyMessage"), session.name), true, false, 1);
                dialog.setVisible(true);
                if (!dialog.isAccepted())
                    return null;
                key = new String(dialog.getKey()).getBytes();
            }
            spec.setAuth(new CipherParams(spec.getAlgorithm(), key));
            return spec;
        } catch (Exception e) {
            System.err.println("Can't use the key of the recording <" + e + ">");
            return null;
        }
    }
}
