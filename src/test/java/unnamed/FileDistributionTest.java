package unnamed;

import static org.junit.Assert.*;
import static unnamed.ChildPrograms.freePortPairs;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File distribution between two participants of a multicast session without a=sendport (TTL 0,
 * loopback on), each a program of its own with its own home and its browser joined to the web
 * medium as the launcher joins it: one distributes a local file to the session (WebSessionManager
 * startDistribution), the other is offered to open or save it once it has arrived (ViewerDialog)
 * and opens it with a viewer command, which copies the file it is given. The dialog needs a
 * display: run under Xvfb with DISPLAY set.
 */
public class FileDistributionTest {

    private static final String GROUP = "239.22.33.60";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void aFileDistributedByOneArrivesWholeAtTheOther() throws Exception {
        distribute(null);
    }

    private void distribute(String senderLoss) throws Exception {
        assertFalse("the dialog needs a display: run under Xvfb with DISPLAY set", GraphicsEnvironment.isHeadless());
        byte[] content = new byte[200 * 1024];
        new Random(31).nextBytes(content);
        File sent = home.newFile("report.bin");
        Files.write(sent.toPath(), content);
        File opened = new File(home.getRoot(), "opened.bin");
        File viewer = home.newFile("viewer.sh");
        Files.write(viewer.toPath(), ("#!/bin/sh\ncp \"$1\" '" + opened.getPath() + "'\n").getBytes());
        viewer.setExecutable(true);

        int[] ports = freePortPairs(2);
        Process bob = start("bob", null, new String[] {"receive", viewer.getPath(), "" + ports[0], "" + ports[1]});
        Process alice = null;
        try {
            Vector saidByBob = lines(bob);
            waitFor(saidByBob, "READY", 10000);
            alice = start("alice", senderLoss, new String[] {"send", sent.getPath(), "" + ports[0], "" + ports[1]});
            Vector saidByAlice = lines(alice);
            waitFor(saidByBob, "ASKED", 100000);
            for (long end = System.currentTimeMillis() + 10000;
                 opened.length() < content.length && System.currentTimeMillis() < end;)
                Thread.sleep(100);
            Thread.sleep(200);
            assertTrue("bob said " + saidByBob + ", alice said " + saidByAlice, said(saidByBob, "ASKED"));
            assertTrue("bob was not offered " + sent.getName() + ": " + saidByBob,
                said(saidByBob, "ASKED What should be done with " + sent.getName() + " "));
            assertArrayEquals(content, Files.readAllBytes(opened.toPath()));
            if (senderLoss != null)
                assertTrue("alice lost nothing: " + saidByAlice, said(saidByAlice, "LOST"));
        } finally {
            bob.destroy();
            if (alice != null)
                alice.destroy();
        }
    }

    private Process start(String name, String sendLoss, String[] args) throws Exception {
        Vector command = new Vector();
        command.addElement(System.getProperty("java.home") + "/bin/java");
        command.addElement("-Duser.home=" + home.newFolder(name).getPath());
        command.addElement("-Dmstar.mcast_loopback=on");
        if (sendLoss != null)
            command.addElement("-Dmstar.netoutdrop=" + sendLoss);
        command.addElement("-cp");
        command.addElement(System.getProperty("java.class.path"));
        command.addElement(Participant.class.getName());
        for (int i = 0; i < args.length; i++)
            command.addElement(args[i]);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** The lines a participant says; an O at a line's start (the lossy link's mark of a drop) adds LOST. */
    private static Vector lines(Process process) {
        final Vector lines = new Vector();
        final InputStreamReader out = new InputStreamReader(process.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    StringBuffer line = new StringBuffer();
                    for (int c; (c = out.read()) != -1;) {
                        if (c == 'O' && line.length() == 0) {
                            lines.addElement("LOST");
                        } else if (c == '\n') {
                            lines.addElement(line.toString());
                            line.setLength(0);
                        } else {
                            line.append((char) c);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private static void waitFor(Vector said, String start, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            if (said(said, start))
                return;
            Thread.sleep(100);
        }
    }

    private static boolean said(Vector said, String start) {
        for (int i = 0; i < said.size(); i++)
            if (((String) said.elementAt(i)).startsWith(start))
                return true;
        return false;
    }

    /**
     * A participant: its control medium carries the control bus to the other, its web medium the
     * files. Arguments: "send" or "receive", the file to send or the viewer command to open the
     * received one with, the control medium's port and the web medium's port. The receiver says
     * READY, then ASKED with the dialog's message and title when it is offered the file, and
     * opens it with the viewer.
     */
    public static class Participant {
        public static void main(String[] args) throws Exception {
            NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), GROUP,
                Integer.parseInt(args[2]), Integer.parseInt(args[2]), 0, 0, 90, Constants2.MSTAR_CONTROL,
                false, false, true, null, null);
            new ControlBus(null, null, "control", Integer.parseInt(args[2]), "control bus", true, 0, 0,
                "control", GROUP, Integer.parseInt(args[2]));

            // no a=sendport: the launcher hands the agent send port 0
            ConferenceController.create(true).join(GROUP, Integer.parseInt(args[3]), 0, 0, null, null, "1",
                Constants2.WEB, null);
            WebSessionManager manager = WebSessionManager.getInstance();
            manager.setTransmit(true);

            long end = System.currentTimeMillis() + 120000;
            if ("send".equals(args[0])) {
                Thread.sleep(1000);
                manager.startDistribution(args[1]);
            } else {
                System.out.println("READY");
                while (System.currentTimeMillis() < end && !open(args[1]))
                    Thread.sleep(100);
            }
            Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
            System.exit(0);
        }

        /** Opens the file of a ViewerDialog shown with the viewer command, if one is shown. */
        private static boolean open(final String viewer) throws Exception {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof ViewerDialog && windows[i].isShowing()) {
                    final ViewerDialog dialog = (ViewerDialog) windows[i];
                    Component[] found = new Component[2];
                    find(dialog, found);
                    System.out.println("ASKED " + label(dialog) + " " + dialog.getTitle());
                    final JTextField command = (JTextField) found[0];
                    final AbstractButton ok = (AbstractButton) found[1];
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            command.setText(viewer);
                            ok.doClick();
                        }
                    });
                    return true;
                }
            }
            return false;
        }

        /** The dialog's message (its first label). */
        private static String label(Container c) {
            Component[] children = c.getComponents();
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof javax.swing.JLabel)
                    return ((javax.swing.JLabel) children[i]).getText();
                if (children[i] instanceof Container) {
                    String text = label((Container) children[i]);
                    if (text != null)
                        return text;
                }
            }
            return null;
        }

        /** The command field and the OK button. */
        private static void find(Container c, Component[] found) {
            Component[] children = c.getComponents();
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof JTextField)
                    found[0] = children[i];
                else if (children[i] instanceof AbstractButton && "ok".equals(((AbstractButton) children[i]).getActionCommand()))
                    found[1] = children[i];
                else if (children[i] instanceof Container)
                    find((Container) children[i], found);
            }
        }
    }
}
