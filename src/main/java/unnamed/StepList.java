package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The list of a wizard's steps beside it, the current step in bold. With navigation enabled a
 * click on a step's name shows that step.
 */
public class StepList extends JPanel {

    private final JLabel[] labels;
    private final WizardController wizard;
    private boolean navigationEnabled = true;

    public StepList(String[] stepNames, WizardController wizard) {
        super(new GridBagLayout());
        this.wizard = wizard;
        this.labels = new JLabel[stepNames.length];
        setBackground(Color.white);
        setBorder(BorderFactory.createEtchedBorder());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = GridBagConstraints.RELATIVE;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(4, 8, 4, 8);
        for (int i = 0; i < stepNames.length; i++) {
            this.labels[i] = new JLabel((i + 1) + ". " + stepNames[i]);
            this.labels[i].setForeground(Color.black);
            this.labels[i].addMouseListener(new StepClick(i));
            // The last row takes the extra height, keeping the names at the top.
            if (i == stepNames.length - 1) {
                constraints.weighty = 1.0;
            }
            add(this.labels[i], constraints);
        }
        setCurrentStep(0);
    }

    /**
     * Marks the step with the given index as the current one.
     */
    public void setCurrentStep(int index) {
        for (int i = 0; i < this.labels.length; i++) {
            Font font = this.labels[i].getFont();
            this.labels[i].setFont(font.deriveFont(i == index ? Font.BOLD : Font.PLAIN));
        }
    }

    /**
     * Whether a click on a step's name shows that step.
     */
    public void setNavigationEnabled(boolean enabled) {
        this.navigationEnabled = enabled;
    }

    private class StepClick extends MouseAdapter {
        private final int index;

        StepClick(int index) {
            this.index = index;
        }

        public void mouseClicked(MouseEvent e) {
            if (navigationEnabled) {
                wizard.showStep(this.index);
                setCurrentStep(this.index);
            }
        }
    }
}
