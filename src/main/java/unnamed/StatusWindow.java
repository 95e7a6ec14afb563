package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The small window the SessionLauncher shows while it starts the media of a session: a message,
 * the lines of status the launcher adds, and a bar that the launcher threads move on. Each
 * medium reports under its port (5 before its join, 10 after it, -1 when it failed); the bar
 * shows the sum of what they reached, out of the maximum given. The window closes itself when
 * it has had no new message for the given time, so a failure stays readable for a while.
 */
public class StatusWindow extends JDialog implements ProgressListener, ActionListener {

    private final JTextArea lines;
    private final JProgressBar bar;
    private final Timer closer;
    /** The progress of each medium, Integer by its port. */
    private final Hashtable progress = new Hashtable();

    public StatusWindow(Frame owner, String title, String message, int maximum, int closeAfterMillis) {
        super(owner, title, false);
        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        lines = new JTextArea(4, 32);
        lines.setEditable(false);
        lines.setLineWrap(true);
        lines.setWrapStyleWord(true);
        bar = new JProgressBar(0, maximum);
        getContentPane().add(label, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(lines), BorderLayout.CENTER);
        getContentPane().add(bar, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
        closer = new Timer(closeAfterMillis, this);
        closer.setRepeats(false);
        closer.start();
        setVisible(true);
    }

    /**
     * Adds a status text: on the line of the last one when append is true, else on a new line.
     */
    public void addMessage(final String text, final boolean append) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!append && lines.getDocument().getLength() > 0)
                    lines.append("\n");
                lines.append(text);
            }
        });
        closer.restart();
    }

    public void onProgress(int port, int value) {
        int total = 0;
        synchronized (progress) {
            progress.put(new Integer(port), new Integer(value));
            for (Enumeration e = progress.elements(); e.hasMoreElements();) {
                int v = ((Integer) e.nextElement()).intValue();
                if (v > 0)
                    total += v;
            }
        }
        final int reached = total;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                bar.setValue(reached);
            }
        });
    }

    /** Closes the window, and gives up its resources. */
    public void close() {
        closer.stop();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(false);
                dispose();
            }
        });
    }

    /** The close timer ran out. */
    public void actionPerformed(ActionEvent e) {
        close();
    }
}
