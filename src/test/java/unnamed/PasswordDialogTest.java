package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key dialog's rules, through its OK button: a key shorter than the minimum and a confirmation
 * that differs are refused with their own messages; a long enough, confirmed key is accepted.
 * A Swing dialog needs a display: run under Xvfb with DISPLAY set.
 */
public class PasswordDialogTest {

    private static final ResourceBundle res = Messages.getBundle();

    @BeforeClass
    public static void needsDisplay() {
        assertFalse("the dialog needs a display: run under Xvfb with DISPLAY set", GraphicsEnvironment.isHeadless());
    }

    @Test(timeout = 30000)
    public void refusesShortAndMismatchedKeysAndAcceptsAConfirmedOne() throws Exception {
        assertEquals(MessageFormat.format(res.getString("insuffiecientKeyLengthMessage"), new Object[] { Integer.valueOf(6) }),
                     pressOk("abc", "abc"));
        assertEquals(res.getString("confirmKeyFailedMessage"), pressOk("secret1", "secret2"));
        assertEquals(res.getString("confirmKeyFailedMessage"), pressOk("secret1", "secret"));
        assertNull(pressOk("secret1", "secret1"));
    }

    /**
     * Types the keys and presses OK. Returns the error message the dialog showed (answering it),
     * or null when it showed none; checks that the dialog is accepted exactly when it showed none.
     */
    private static String pressOk(String key, String confirm) throws Exception {
        final PasswordDialog dialog = new PasswordDialog(new BaseFrame(), "Key", "Enter the key.", true, true, 6);
        dialog.keyField.setText(key);
        dialog.confirmField.setText(confirm);
        final String[] shown = new String[1];
        Thread answerer = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    final JOptionPane pane = findOptionPane(dialog);
                    if (pane != null) {
                        shown[0] = (String) pane.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                pane.setValue(DialogOptions.OPTIONS[0]);
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        answerer.start();
        dialog.actionPerformed(new ActionEvent(dialog.okButton, ActionEvent.ACTION_PERFORMED, "OK"));
        answerer.interrupt();
        answerer.join();
        assertEquals(shown[0] == null, dialog.isAccepted());
        dialog.dispose();
        return shown[0];
    }

    private static JOptionPane findOptionPane(Window owner) {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof JDialog && windows[i] != owner && windows[i].isShowing()) {
                Component[] c = ((JDialog) windows[i]).getContentPane().getComponents();
                if (c.length > 0 && c[0] instanceof JOptionPane)
                    return (JOptionPane) c[0];
            }
        }
        return null;
    }
}
