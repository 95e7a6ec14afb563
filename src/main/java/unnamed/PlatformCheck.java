package unnamed;

import javax.swing.UIManager;

import prineto.util.OS;

/**
 * Tells whether the Mac's own look (native file dialogs, brushed metal panels) can be used: on a
 * Mac running its native look and feel.
 */
public class PlatformCheck {

    public static boolean isSupported() {
        return OS.isMacintosh() && UIManager.getLookAndFeel() != null
            && UIManager.getLookAndFeel().isNativeLookAndFeel();
    }
}
