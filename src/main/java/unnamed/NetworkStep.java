package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard step for the network: the HTTP proxy through which the portal is reached (the
 * preferences of PortalPreferences). An empty host means no proxy. The step is complete while
 * the port is empty or a port number.
 */
public class NetworkStep extends JPanel implements DocumentListener {

    private final WizardModel model;
    private final JTextField hostField = new JTextField(20);
    private final JTextField portField = new JTextField(6);
    private WizardController wizard;
    private boolean active = true;

    /**
     * @param model the wizard's settings
     * @param showText whether the step explains itself in a text at its top
     */
    public NetworkStep(WizardModel model, boolean showText) {
        super(new GridBagLayout());
        this.model = model;
        ResourceBundle bundle = Messages.getBundle();
        this.hostField.setText(model.getValue(PortalPreferences.PROXY_HOST, ""));
        this.portField.setText(model.getValue(PortalPreferences.PROXY_PORT, ""));
        this.hostField.getDocument().addDocumentListener(this);
        this.portField.getDocument().addDocumentListener(this);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = 0;
        c.gridy = 0;
        if (showText) {
            c.gridwidth = 2;
            c.weightx = 1.0;
            add(IdentityStep.createText(bundle.getString("networkStepText")), c);
            c.gridwidth = 1;
        }
        c.gridy = 1;
        c.weightx = 0.0;
        add(new JLabel(bundle.getString("networkProxyHostLabel")), c);
        c.gridx = 1;
        c.weightx = 1.0;
        add(this.hostField, c);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.0;
        c.weighty = 1.0;
        add(new JLabel(bundle.getString("networkProxyPortLabel")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.NONE;
        add(this.portField, c);
    }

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

    private boolean isPortValid() {
        String port = this.portField.getText().trim();
        if (port.length() == 0) {
            return true;
        }
        try {
            int p = Integer.parseInt(port);
            return p > 0 && p < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void report() {
        if (this.active && this.wizard != null) {
            this.wizard.setComplete(this, isPortValid());
        }
    }

    /**
     * Writes the proxy settings edited to the user preferences.
     */
    public void commit() {
        this.model.commit(PortalPreferences.PROXY_HOST);
        this.model.commit(PortalPreferences.PROXY_PORT);
    }

    /**
     * Keeps an edit in the model and tells the wizard whether the port is valid.
     */
    private void edited() {
        this.model.setValue(PortalPreferences.PROXY_HOST, this.hostField.getText().trim());
        this.model.setValue(PortalPreferences.PROXY_PORT, this.portField.getText().trim());
        report();
    }

    public void insertUpdate(DocumentEvent e) {
        edited();
    }

    public void removeUpdate(DocumentEvent e) {
        edited();
    }

    public void changedUpdate(DocumentEvent e) {
        edited();
    }
}
