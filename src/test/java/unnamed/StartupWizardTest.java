package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The first-run wizard in a program of its own with an empty home: the name typed on the identity
 * step reaches the preferences file once the wizard is finished with OK.
 * The wizard is a window: run under Xvfb with DISPLAY set.
 */
public class StartupWizardTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void needsDisplay() {
        assertFalse("the wizard needs a display: run under Xvfb with DISPLAY set", GraphicsEnvironment.isHeadless());
    }

    @Test(timeout = 60000)
    public void finishingWritesTheEnteredName() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.getRoot().getPath(), "-DmStar.ttyonly=1",
                "-Djava.library.path=" + System.getProperty("java.library.path", ""),
                "-cp", System.getProperty("java.class.path"), Finisher.class.getName(), "Jane Doe")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuffer log = new StringBuffer();
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            log.append(line).append('\n');
        }
        assertEquals(log.toString(), 0, p.waitFor());

        File prefsFile = find(home.getRoot(), "prineto.properties");
        assertNotNull("no preferences file written\n" + log, prefsFile);
        Properties prefs = new Properties();
        FileInputStream in = new FileInputStream(prefsFile);
        prefs.load(in);
        in.close();
        assertEquals("Jane Doe", prefs.getProperty("prineto.user.name"));
    }

    private static File find(File dir, String name) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? find(files[i], name)
                    : (files[i].getName().equals(name) ? files[i] : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the wizard, types the name given, steps to the end and presses OK. */
    public static class Finisher {
        public static void main(final String[] args) throws Exception {
            final StartupWizard[] wizard = new StartupWizard[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    wizard[0] = new StartupWizard();
                    wizard[0].setVisible(true);
                }
            });
            final StartupWizard w = wizard[0];
            Thread waiter = new Thread() {
                public void run() {
                    w.waitForClose();
                }
            };
            waiter.start();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    w.nextButton.doClick();
                    firstTextField(w.getContentPane()).setText(args[0]);
                }
            });
            // The video step lists the devices in the background; Next waits for it.
            for (int i = 0; i < 100 && !w.okButton.isEnabled(); i++) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        if (w.nextButton.isEnabled()) {
                            w.nextButton.doClick();
                        }
                    }
                });
                Thread.sleep(100);
            }
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    w.okButton.doClick();
                }
            });
            waiter.join(10000);
            System.exit(waiter.isAlive() ? 1 : 0);
        }

        private static JTextField firstTextField(Container c) {
            Component[] all = c.getComponents();
            for (int i = 0; i < all.length; i++) {
                if (all[i] instanceof JTextField && all[i].isShowing()) {
                    return (JTextField) all[i];
                }
                if (all[i] instanceof Container) {
                    JTextField f = firstTextField((Container) all[i]);
                    if (f != null) {
                        return f;
                    }
                }
            }
            return null;
        }
    }
}
