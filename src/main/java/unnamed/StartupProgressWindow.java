package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

/**
 * The small window shown while the client starts: a title and a bar that fills as the start-up
 * steps report their share of the work, out of 100.
 */
public class StartupProgressWindow extends JWindow {

    private JLabel titleLabel = new JLabel(" ");
    private JProgressBar progressBar = new JProgressBar(0, 100);
    private int total;

    public StartupProgressWindow() {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
                                                           BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        progressBar.setPreferredSize(new Dimension(300, progressBar.getPreferredSize().height));
        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        getContentPane().add(panel);
        pack();
        setLocation(FontNameResolver.getCenteredLocation(getSize()));
        setVisible(true);
    }

    /**
     * Adds increment to the progress and shows the title, unless it is null. Returns the total so
     * far; the caller closes the window when it reaches 100.
     */
    public int setProgress(int increment, String title) {
        total += increment;
        if (title != null && !title.equals(titleLabel.getText())) {
            titleLabel.setText(title);
            pack();
            setLocation(FontNameResolver.getCenteredLocation(getSize()));
        }
        progressBar.setValue(Math.min(total, 100));
        return total;
    }

    public void showProgress(boolean show) {
        setVisible(show);
    }

    public void close() {
        setVisible(false);
        dispose();
    }
}
