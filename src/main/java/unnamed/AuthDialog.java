package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a user name and password (a web site's or the media server's login). When it hides,
 * isAccepted tells OK from Cancel or closing the window. The user name is kept for the next time
 * it is shown; the password is cleared by the caller once it is used.
 */
public class AuthDialog extends JDialog implements ActionListener {

    private JLabel messageLabel = new JLabel();

    private JTextField userField = new JTextField(20);

    private JPasswordField passwordField = new JPasswordField(20);

    private JButton okButton = new JButton(CommonMessages.okCancelOptions[0]);

    private JButton cancelButton = new JButton(CommonMessages.okCancelOptions[1]);

    private boolean accepted;

    /** A dialog with no window of its own to belong to. */
    public AuthDialog(String title, String message, boolean modal) {
        this(new BaseFrame(), title, message, modal);
    }

    public AuthDialog(Frame owner, String title, String message, boolean modal) {
        super(owner, title, modal);
        messageLabel.setText(message);

        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.add(new JLabel(Messages.text("browser.userNameLabel"))); //$NON-NLS-1$
        fields.add(userField);
        fields.add(new JLabel(Messages.text("browser.passwordLabel"))); //$NON-NLS-1$
        fields.add(passwordField);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        passwordField.addActionListener(this);
        getRootPane().setDefaultButton(okButton);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(messageLabel, BorderLayout.NORTH);
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(owner);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
        pack();
    }

    /** Shows the dialog; a modal one returns once it is answered. */
    public void setVisible(boolean visible) {
        if (visible) {
            accepted = false;
            passwordField.requestFocusInWindow();
        }
        super.setVisible(visible);
    }

    public void actionPerformed(ActionEvent e) {
        accepted = e.getSource() != cancelButton;
        setVisible(false);
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String getUserName() {
        return userField.getText();
    }

    public String getPassword() {
        return new String(passwordField.getPassword());
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }
}
