package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Asks what to do with a file the browser does not show itself: open it with an external viewer
 * (a command, which may be remembered for the content type) or, where offered, save it to disk.
 * Modal; getChoice then says 1 for the viewer, 2 for saving, 0 when the user cancelled.
 */
public class ViewerDialog extends JDialog implements ActionListener {
    private static final String title;
    private static final String message;
    private static final String openLabel;
    private static final String rememberLabel;
    private static final String saveLabel;
    private static final String okLabel;
    private static final String cancelLabel;

    static {
        ResourceBundle rb = Messages.getWebResources();
        title = rb.getString("viewerDialogTitle");
        message = rb.getString("viewerDialogMessage");
        openLabel = rb.getString("viewerOpenLabel");
        rememberLabel = rb.getString("viewerRememberLabel");
        saveLabel = rb.getString("viewerSaveLabel");
        okLabel = rb.getString("viewerOkButton");
        cancelLabel = rb.getString("viewerCancelButton");
    }

    private JRadioButton open = new JRadioButton(openLabel, true);
    private JRadioButton save = new JRadioButton(saveLabel);
    private JTextField command = new JTextField(30);
    private JCheckBox remember;
    private int choice = 0;

    public ViewerDialog(Frame parent, String contentType, String fileName) {
        this(parent, contentType, fileName, true);
    }

    public ViewerDialog(Frame parent, String contentType, String fileName, boolean saveOffered) {
        super(parent, title, true);
        remember = new JCheckBox(Messages.format(rememberLabel, contentType));

        JPanel options = new JPanel(new GridLayout(0, 1));
        options.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        options.add(new JLabel(Messages.format(message, new Object[] {fileName, contentType})));
        ButtonGroup group = new ButtonGroup();
        group.add(open);
        options.add(open);
        JPanel commandRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        commandRow.add(command);
        options.add(commandRow);
        options.add(remember);
        if (saveOffered) {
            group.add(save);
            options.add(save);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(okLabel);
        ok.setActionCommand("ok");
        ok.addActionListener(this);
        JButton cancel = new JButton(cancelLabel);
        cancel.setActionCommand("cancel");
        cancel.addActionListener(this);
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(options, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(parent);
    }

    public void actionPerformed(ActionEvent e) {
        if ("ok".equals(e.getActionCommand())) {
            if (save.isSelected())
                choice = 2;
            else if (getCommand() != null)
                choice = 1;
            else
                return;
        }
        setVisible(false);
        dispose();
    }

    public int getChoice() {
        return choice;
    }

    /** The viewer command the user gave, or null. */
    public String getCommand() {
        String text = command.getText().trim();
        return text.length() > 0 ? text : null;
    }

    public boolean isRemembered() {
        return remember.isSelected();
    }
}
