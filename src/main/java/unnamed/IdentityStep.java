package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard step for the user's name and e-mail address (the preferences prineto.user.name and
 * prineto.user.email), which the sessions send to the other participants. The step is complete
 * once a name is entered.
 */
public class IdentityStep extends JPanel implements DocumentListener {

    public static final String NAME_KEY = "prineto.user.name";
    public static final String EMAIL_KEY = "prineto.user.email";

    private final JTextField nameField = new JTextField(20);
    private final JTextField emailField = new JTextField(20);
    private WizardController wizard;
    private boolean active = true;

    public IdentityStep() {
        super(new GridBagLayout());
        ResourceBundle bundle = Messages.getBundle();
        PreferenceStore prefs = PreferenceStore.getInstance();
        this.nameField.setText(prefs.getSetting(NAME_KEY, ""));
        this.emailField.setText(prefs.getSetting(EMAIL_KEY, ""));
        this.nameField.getDocument().addDocumentListener(this);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1.0;
        add(createText(bundle.getString("identityStepText")), c);
        c.gridwidth = 1;
        c.gridy = 1;
        c.weightx = 0.0;
        add(new JLabel(bundle.getString("identityNameLabel")), c);
        c.gridx = 1;
        c.weightx = 1.0;
        add(this.nameField, c);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.0;
        // The last row takes the extra height, keeping the fields at the top.
        c.weighty = 1.0;
        add(new JLabel(bundle.getString("identityEmailLabel")), c);
        c.gridx = 1;
        c.weightx = 1.0;
        add(this.emailField, c);
    }

    /**
     * The text at the top of a step (the other steps use it too).
     */
    static JTextArea createText(String text) {
        JTextArea area = TextAreaFactory.createTextArea();
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setText(text);
        return area;
    }

    /**
     * Sets the wizard that is told whether a name is entered.
     */
    public void setWizard(WizardController wizard) {
        this.wizard = wizard;
        report();
    }

    /**
     * An inactive step no longer reports to its wizard.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    private void report() {
        if (this.active && this.wizard != null) {
            this.wizard.setComplete(this, this.nameField.getText().trim().length() > 0);
        }
    }

    /**
     * Writes the name and e-mail address to the user preferences.
     */
    public void commit() {
        PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.setUserSetting(NAME_KEY, this.nameField.getText().trim());
        prefs.setUserSetting(EMAIL_KEY, this.emailField.getText().trim());
    }

    public void insertUpdate(DocumentEvent e) {
        report();
    }

    public void removeUpdate(DocumentEvent e) {
        report();
    }

    public void changedUpdate(DocumentEvent e) {
        report();
    }
}
