package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A modal information dialog. With a positive timeout, its OK button and window close stay
 * disabled until the shared timer calls handleEvent.
 */
public class MessageDialog
        extends JDialog implements EventHandler {
    private boolean ready;
    private JButton okButton;
    private Object timerKey;

    /**
     * Creates and (modally) shows the dialog with the supplied parameters.
     */
    public MessageDialog(Frame parentFrame,
                         String title,
                         String message,
                         long timeoutMillis) {

        // buildLayout ends with show(), and show() on a modal dialog blocks. So constructing the
        // dialog blocks the caller until it is dismissed.
        super(parentFrame, title, true /* modal */);
        buildLayout(parentFrame, message, timeoutMillis);
    }

    public MessageDialog(Dialog parentDialog,
                         String title,
                         String message,
                         long timeoutMillis) {

        super(parentDialog, title, true);
        buildLayout(parentDialog, message, timeoutMillis);
    }

    /**
     * Creates and shows this dialog, with the specified title
     * and text, using the parent window of <code>parent</code>.
     */
    public static void showMessage(Component parent,
                                   String title,
                                   String message,
                                   long timeoutMillis) {

        // findWindow only returns a Frame, a Dialog, or a new BaseFrame, so the else branch
        // receives a Dialog unless it is the BaseFrame case.
        Window parentWindow = findWindow(parent);
        boolean createdWindow = parentWindow != parent
                && (parent == null || !parentWindow.isAncestorOf(parent));

        if (parentWindow instanceof Frame) {
            new MessageDialog((Frame) parentWindow, title, message, timeoutMillis);
        } else {
            new MessageDialog((Dialog) parentWindow, title, message, timeoutMillis);
        }

        // The modal dialog has been dismissed; release an owner frame made only for it.
        if (createdWindow) {
            parentWindow.dispose();
        }
    }

    //--- Private Methods

    private void buildLayout(Component parent,
                             String message,
                             long timeoutMillis) {

        Container pane = getContentPane();
        okButton = new JButton(ButtonLabels.labels[0]);

        JTextArea textArea = TextAreaFactory.createTextArea();

        textArea.setOpaque(false);
        textArea.setEditable(false);

        Font font = pane.getFont();
        if (font != null) textArea.setFont(font);
        textArea.setHighlighter(null);

        // Lines are broken at whitespace once they pass 55 characters.
        wrapText(textArea, message, 55);

        JOptionPane op = new JOptionPane(textArea,
                JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null,
                new Object[]{okButton});

        pane.setLayout(new BorderLayout());
        pane.add(op, BorderLayout.CENTER);

        // Let the look and feel decorate the dialog, if it can
        if (JDialog.isDefaultLookAndFeelDecorated()) {
            boolean supportsWindowDecorations =
                    UIManager.getLookAndFeel().getSupportsWindowDecorations();
            if (supportsWindowDecorations) {
                setUndecorated(true);
                getRootPane().setWindowDecorationStyle(JRootPane.INFORMATION_DIALOG);
            }
        }

        // setUndecorated must come before the dialog becomes displayable, and pack makes it
        // displayable, so decoration is decided first.
        pack();

        // Set the default button
        getRootPane().setDefaultButton(okButton);

        // Center the dialog over the parent component
        setLocationRelativeTo(parent);

        // Disable default close operation
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Setup the various listeners
        addWindowListener(new WindowAdapter() {
            // The default close is disabled, so a close request and the OK button both dismiss the
            // dialog only once it is ready.
            public void windowClosing(WindowEvent e) {
                if (isReady(MessageDialog.this)) {
                    dispose();
                }
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isReady(MessageDialog.this)) {
                    dispose();
                }
            }
        });

        // A positive timeout keeps the dialog unready with OK disabled. The timer's callback,
        // handleEvent, enables both.
        if (timeoutMillis > 0) {
            ready = false;
            okButton.setEnabled(false);
            timerKey = SharedTimer.getInstance().schedule(this, "timeout",
                    (int) timeoutMillis, true);
        } else {
            ready = true;
        }

        // Shown last, because for a modal dialog show() blocks. Listeners and the timer must
        // already be in place.
        show();
    }

    // Reuse this code... maybe put this in a utility class

    private void wrapText(JTextArea textArea, String text, int breakAfter) {
        // A line breaks only when it is longer than breakAfter and has held whitespace since its
        // start. A run without whitespace is never broken. For example, with breakAfter 55, a line
        // whose last space before index 56 is at 50 gets a newline inserted at 51, and the space
        // stays on the earlier line.
        StringBuffer buf = new StringBuffer(text);

        int len = 0;
        int breakWhiteSpacePosition = -1;

        for (int i = 0; i < buf.length(); i++) { // for each character of the buffer
            if (Character.isWhitespace(buf.charAt(i))) {
                if (buf.charAt(i) == '\n') {
                    len = 0;
                    breakWhiteSpacePosition = -1;
                } else {
                    breakWhiteSpacePosition = i; // in case we must break here
                }
            }

            if (len > breakAfter && breakWhiteSpacePosition != -1) {
                buf.insert(breakWhiteSpacePosition + 1, '\n');
                len = i - breakWhiteSpacePosition;
                breakWhiteSpacePosition = -1;
                // The insertion shifted the current character one place right. This skips it so it
                // is not counted twice.
                i++;
            }
            len++;
        }

        textArea.setText(buf.toString());
    }

    /**
     * Called once by the shared timer. It makes the dialog dismissable and cancels further
     * callbacks.
     */
    public Object handleEvent(Object src, Object arg) {
        ready = true;
        okButton.setEnabled(true);
        SharedTimer.getInstance().cancel(timerKey);
        return null;
    }

    /**
     * Walks up the parent chain to the nearest Frame or Dialog. A null parent yields a new
     * BaseFrame, so the result is never null.
     */
    private static Window findWindow(Component parent) {
        if (parent == null) {
            return new BaseFrame();
        }
        if (parent instanceof Frame || parent instanceof Dialog) {
            return (Window) parent;
        }
        return findWindow(parent.getParent());
    }

    public static boolean isReady(MessageDialog dialog) {
        return dialog.ready;
    }
}
