package unnamed;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A wizard window: shows its steps one at a time, with Back, Next, OK and Cancel buttons below.
 * A subclass adds its step components to <code>steps</code>, calls <code>buildLayout()</code>,
 * and handles OK and Cancel in <code>actionPerformed</code> after calling this class's, which
 * moves between the steps. The window is not modal; closing it is left to the subclass.
 */
public class BaseWizard extends JDialog implements ActionListener, WizardController {

    private static final String nextText;
    private static final String backText;
    private static final String okText;
    private static final String cancelText;

    static {
        ResourceBundle bundle = Messages.getBundle();
        nextText = bundle.getString("wizardNextButtonName");
        backText = bundle.getString("wizardBackButtonName");
        okText = bundle.getString("okButtonName");
        cancelText = bundle.getString("cancelButtonName");
    }

    /** The step components, in order. */
    protected Vector steps = new Vector();

    protected JButton okButton = new JButton(okText);
    protected JButton nextButton = new JButton(nextText);
    protected JButton backButton = new JButton(backText);
    protected JButton cancelButton = new JButton(cancelText);

    private final CardLayout cards = new CardLayout();
    private final JPanel stepPanel = new JPanel(this.cards);
    // Steps whose input is not complete.
    private final Vector incomplete = new Vector();
    private int currentStep = 0;

    public BaseWizard(Frame owner) {
        super(owner, false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Places the steps, showing the first, and the buttons.
     */
    protected void buildLayout() {
        for (int i = 0; i < this.steps.size(); i++) {
            this.stepPanel.add((Component) this.steps.elementAt(i), String.valueOf(i));
        }
        this.stepPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton[] all = { this.backButton, this.nextButton, this.okButton, this.cancelButton };
        for (int i = 0; i < all.length; i++) {
            all[i].addActionListener(this);
            buttons.add(all[i]);
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(this.stepPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        showStep(0);
    }

    /**
     * Returns the index of the step shown.
     */
    public int getCurrentStep() {
        return this.currentStep;
    }

    public void showStep(int index) {
        if (index < 0 || index >= this.steps.size()) {
            return;
        }
        this.currentStep = index;
        this.cards.show(this.stepPanel, String.valueOf(index));
        updateButtons();
    }

    public void setComplete(Object step, boolean complete) {
        this.incomplete.removeElement(step);
        if (!complete) {
            this.incomplete.addElement(step);
        }
        updateButtons();
    }

    /**
     * Back on all but the first step; Next on all but the last, once the step shown is complete;
     * OK on the last, once all steps are complete.
     */
    private void updateButtons() {
        int last = this.steps.size() - 1;
        boolean shownComplete = this.currentStep > last
                || !this.incomplete.contains(this.steps.elementAt(this.currentStep));
        this.backButton.setEnabled(this.currentStep > 0);
        this.nextButton.setEnabled(this.currentStep < last && shownComplete);
        this.okButton.setEnabled(this.currentStep == last && this.incomplete.isEmpty());
    }

    /**
     * Moves to the next or previous step on Next or Back.
     */
    public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
        if (s == this.nextButton) {
            showStep(this.currentStep + 1);
        } else if (s == this.backButton) {
            showStep(this.currentStep - 1);
        }
    }
}
