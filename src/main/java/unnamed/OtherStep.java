package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Wizard step for the other settings: whether the program starts in basic mode (prineto.mode,
 * on unless set) and whether it makes and takes SIP calls (prineto.sip.enabled, off unless set).
 */
public class OtherStep extends JPanel implements ItemListener {

    public static final String MODE_KEY = "prineto.mode";
    public static final String SIP_KEY = "prineto.sip.enabled";

    private final WizardModel model;
    private final JCheckBox basicModeBox;
    private final JCheckBox sipBox;
    private boolean active = true;

    public OtherStep(WizardController wizard, WizardModel model) {
        super(new GridBagLayout());
        this.model = model;
        ResourceBundle bundle = Messages.getBundle();
        this.basicModeBox = new JCheckBox(bundle.getString("otherBasicModeLabel"));
        this.sipBox = new JCheckBox(bundle.getString("otherSipLabel"));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = 0;
        c.weightx = 1.0;
        add(IdentityStep.createText(bundle.getString("otherStepText")), c);
        add(this.basicModeBox, c);
        c.weighty = 1.0;
        add(this.sipBox, c);
        setWizard(wizard);
    }

    /**
     * Shows the current settings and starts following the check boxes.
     */
    public void initialize() {
        this.basicModeBox.setSelected(this.model.getBoolean(MODE_KEY, true));
        this.sipBox.setSelected(this.model.getBoolean(SIP_KEY, false));
        this.basicModeBox.addItemListener(this);
        this.sipBox.addItemListener(this);
    }

    /**
     * Sets the wizard; this step has nothing to fill in, so it is always complete.
     */
    public void setWizard(WizardController wizard) {
        if (this.active) {
            wizard.setComplete(this, true);
        }
    }

    /**
     * An inactive step no longer reports to its wizard.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void itemStateChanged(ItemEvent e) {
        this.model.setValue(MODE_KEY, String.valueOf(this.basicModeBox.isSelected()));
        this.model.setValue(SIP_KEY, String.valueOf(this.sipBox.isSelected()));
    }

    /**
     * Writes the settings changed to the user preferences.
     */
    public void commit() {
        this.model.commit(MODE_KEY);
        this.model.commit(SIP_KEY);
    }
}
