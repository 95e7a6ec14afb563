package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The VCR panel records a session (a sender on 127.0.0.1, as in RecordingTest) from its record
 * button; stop asks whether to keep the recording, and the kept one lands in the folder chosen,
 * under the name typed. Needs a display: run under Xvfb with DISPLAY set.
 */
public class VcrPanelTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void needsDisplay() {
        assertFalse("the panel needs a display: run under Xvfb with DISPLAY set", GraphicsEnvironment.isHeadless());
    }

    @Test(timeout = 90000)
    public void aRecordingMadeFromThePanelIsKept() throws Exception {
        File sdp = RecordingTest.writeSdp(home);
        final SessionDescription session = RecordingTest.parse(sdp.getPath());
        final File temp = new File(home.newFolder("temp"), "rec");
        final File kept = new File(home.getRoot(), "Kept talk");
        Process sender = RecordingTest.start(home, RecordingTest.Sender.class, "sender", new String[] {sdp.getPath(), "30000"});
        final JFrame frame = new JFrame("VCR");
        final VcrPanel[] panel = new VcrPanel[1];
        final String[] closed = new String[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    panel[0] = new VcrPanel(frame);
                    panel[0].addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            closed[0] = e.getActionCommand();
                        }
                    });
                    frame.getContentPane().add(panel[0]);
                    frame.pack();
                    frame.setVisible(true);
                    panel[0].startRecording(temp.getPath(), null, session, null, true);
                }
            });
            click(panel[0].buttons[4]); // record
            assertTrue(panel[0].isRecording());
            File rtp = new File(temp, "audio.rtp");
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && rtp.length() < 5000;)
                Thread.sleep(200);
            assertTrue("recorded " + rtp.length(), rtp.length() >= 5000);

            // stop: keep it, as "Kept talk" beside the temporary folder
            Thread answerer = new Thread() {
                public void run() {
                    answer(Messages.getButtonMessages().getString("saveButtonName"), kept);
                }
            };
            answerer.start();
            click(panel[0].buttons[1]); // stop
            answerer.join(20000);

            assertEquals("close", closed[0]);
            File keptSdp = new File(kept.getParentFile(), "Kept_talk/Kept_talk.sdp");
            assertTrue(keptSdp.isFile());
            assertTrue(RecordingTest.read(keptSdp).indexOf("s=Kept talk") >= 0);
            assertTrue(new File(keptSdp.getParentFile(), "audio.rtp").length() >= rtp.length());
            assertFalse(temp.exists());
        } finally {
            sender.destroy();
            frame.dispose();
        }
    }

    /**
     * The program started on a local recording's session file (a=mvcr:autoplayback, as recorded)
     * plays it by itself: the panel's position moves without a press of Play.
     */
    @Test(timeout = 90000)
    public void aClientStartedOnARecordingPlaysItByItself() throws Exception {
        File folder = RecordingTest.record(home, null, 4000, false);
        File settings = new File(home.newFolder("client"), ".confclient");
        settings.mkdirs();
        Files.write(new File(settings, "prineto.properties").toPath(), "prineto.user.name=Tester\n".getBytes());
        // ProClient's security manager: this class gets its rights from the policy the program's wraps
        File policy = home.newFile("test.policy");
        Files.write(policy.toPath(), ("grant codeBase \"" + Client.class.getProtectionDomain().getCodeSource().getLocation()
                + "\" { permission java.security.AllPermission; };\n").getBytes());
        Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + settings.getParent(), "-Djava.security.policy=" + policy.getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
                System.getProperty("java.class.path"), Client.class.getName(), new File(folder, "rec.sdp").getPath())
                .redirectErrorStream(true).start();
        try {
            String position = RecordingTest.waitFor(ChildPrograms.lines(client), "POSITION ", 60000);
            assertNotNull("the playback did not move", position);
            assertTrue(position, Integer.parseInt(position) >= 1000);
        } finally {
            client.destroy();
        }
    }

    /** Starts the program on a session file and says where the VCR panel's position gets to. */
    public static class Client {
        public static void main(String[] args) throws Exception {
            java.io.PrintStream out = System.out; // ProClient sends System.out to its log
            prineto.client.Pro.main(args);
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                VcrPanel panel = (VcrPanel) find(prineto.app.basic.BasicFrame.getInstance(), VcrPanel.class);
                if (panel != null && panel.seekSlider.getValue() >= 1000) {
                    out.println("POSITION " + panel.seekSlider.getValue());
                    out.flush();
                    break;
                }
            }
            System.exit(0);
        }
    }

    /** Presses and releases a button of the panel with the mouse. */
    private static void click(final Component button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                long now = System.currentTimeMillis();
                button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, now, 0, 2, 2, 0, false));
                button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
                button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, now, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Answers the keep prompt with the option, then the folder chooser with the file. */
    private static void answer(final String option, final File file) {
        try {
            final JOptionPane pane = (JOptionPane) waitFor(JOptionPane.class);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pane.setValue(option);
                }
            });
            final JFileChooser chooser = (JFileChooser) waitFor(JFileChooser.class);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                }
            });
        } catch (InterruptedException e) {
        }
    }

    private static Component waitFor(Class type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                Component c = windows[i].isShowing() ? find(windows[i], type) : null;
                if (c != null)
                    return c;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static Component find(Component c, Class type) {
        if (type.isInstance(c))
            return c;
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                Component found = find(children[i], type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
