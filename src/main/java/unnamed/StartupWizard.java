package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import prineto.agent.audio.device.MixerControl;

/**
 * Wizard for the initial settings of the client.
 * <p>
 * The wizard spans several steps;<br>
 * <ol>
 * <li> Welcome. </li>
 * <li> Identity. </li>
 * <li> Network. </li>
 * <li> Video. </li>
 * <li> Audio device. </li>
 * <li> Other settings. </li>
 * </ol>
 */
public class StartupWizard extends BaseWizard implements WindowListener, ActionListener {
    // {{{ Constants
    /**
     * The window size.
     */
    public final static Dimension windowSize = new Dimension(515, 375);
    // }}}
    // {{{ Constants
    /**
     * The title of the wizard.
     */
    public final static String wizardTitle;
    // }}}

    public final static Font plainFont = new Font("SansSerif", Font.PLAIN, 12);
    public final static Font boldFont = new Font("SansSerif", Font.BOLD, 12);
    // }}}
    // {{{ Variables, private
    /**
     * The names of the steps for the wizard.
     */
    private static final String[] stepNames = new String[6];

    static {
        // A missing bundle key throws here and fails class initialization, so no wizard can be
        // created.
        ResourceBundle bundle = Messages.getBundle();
        wizardTitle = bundle.getString("startupWizardTitle");
        stepNames[0] = bundle.getString("startupStepWelcome");
        stepNames[1] = bundle.getString("startupStepIdentity");
        stepNames[2] = bundle.getString("startupStepNetwork");
        stepNames[3] = bundle.getString("startupStepVideo");
        stepNames[4] = bundle.getString("startupStepAudioDevice");
        stepNames[5] = bundle.getString("startupStepOther");
    }
    // }}}

    private static final Object waitLock = new Object();

    private WelcomePanel welcomeStep;
    private IdentityStep identityStep;
    private NetworkStep networkStep;
    private VideoStep videoStep;
    private AudioStep audioStep;
    private OtherStep otherStep;

    private StepList stepList;

    private ClientSession clientSession = null;
    private MixerControl mixerControl;
    private int mixerValueA;
    private int mixerValueB;

    /**
     * Constructor.
     */
    //  {{{ [+] StartupWizard()
    public StartupWizard() {
        super(null);
        addWindowListener(this);
        try {
            // On failure the session stays null, so there is no mixer control, and AudioStep is
            // built with null.
            this.clientSession = CaptureMonitor.getClientSession();
        } catch (Exception e) {
            this.clientSession = null;
            e.printStackTrace();
        }
        if (this.clientSession != null) {
            this.mixerControl = this.clientSession.getMixerControl();
        }

        // Init SoundSetup class
        new SoundSetup(null);


        // Create the model.
        WizardModel model = new WizardModel();

        // Create the steps.
        this.welcomeStep = new WelcomePanel();
        this.identityStep = new IdentityStep();
        this.networkStep = new NetworkStep(model, true);
        this.videoStep = new VideoStep(this);
        this.audioStep = new AudioStep(this.clientSession);
        this.otherStep = new OtherStep(this, model);
        this.otherStep.initialize();
        if (this.mixerControl != null) {
            // The levels are read only when a mixer exists. Otherwise they stay 0, and the restore
            // on cancel or close is skipped anyway.
            this.mixerValueA = this.mixerControl.getMaxLevel();
            this.mixerValueB = this.mixerControl.getDefaultLevel();
        }
        this.identityStep.setWizard(this);
        this.networkStep.setWizard(this);
        this.otherStep.setWizard((WizardController) this);

        // Add the models.

        this.steps.addElement(this.welcomeStep);
        this.steps.addElement(this.identityStep);
        this.steps.addElement(this.networkStep);
        this.steps.addElement(this.videoStep);
        this.steps.addElement(this.audioStep);

        this.steps.addElement(this.otherStep);

        // Create and add the step list
        this.stepList = new StepList(StartupWizard.stepNames,
                this);
        // Disable navigate panel
        this.stepList.setNavigationEnabled(false);

        buildLayout();
        // Place the layout.
        getContentPane()
                .add(this.stepList, BorderLayout.WEST);

        // pack() uses the fixed preferred size from getPreferredSize() rather than the content's
        // size.
        pack();
        setTitle(StartupWizard.wizardTitle);
        setResizable(false);

    }
    //  }}}
    //  {{{ }}}

    //  {{{ [#] commitSteps()
    /**
     * Commit all steps.
     *
     */
    private void commitSteps() {
        // Steps commit in wizard order. A later step's value for the same key overrides an earlier
        // one.
        this.identityStep.commit();
        this.networkStep.commit();
        this.videoStep.commit();
        this.audioStep.commit();
        this.otherStep.commit();

        // Flushed after every step has committed, so settings written by any step reach the
        // preferences file in one locked write.
        PreferenceStore.getInstance().flushChanges();
    }
    //  }}}
    //  {{{ }}}
    //  {{{ [+] close(saveValues)
    /**
     * Makes the wizard invisible and disposes all components.
     *
     * @param saveValues  Saves the values if <code>true</code>.
     */
    public void close(boolean saveValues) {
        if (saveValues) {
            commitSteps();
        }

        setVisible(false);
        this.welcomeStep.setActive(false);
        this.identityStep.setActive(false);
        this.networkStep.setActive(false);
        this.videoStep.setActive(false);
        this.otherStep.setActive(false);

        // Waiters are woken after the wizard is hidden and before it is disposed.
        notifyWaiters();
        dispose();
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [+] waitForClose()
    /**
     * Suspends the calling thread until this wizard is closed.
     */
    public void waitForClose() {
        synchronized (StartupWizard.waitLock) {
            try {
                // Waits on a lock shared by all wizards and checks no flag, so this must be called
                // before close() runs. notifyAll only wakes threads that are already waiting, and
                // any wizard closing wakes them all.
                StartupWizard.waitLock.wait();
            } catch (InterruptedException ie) {
                System.err.println(ie);
            }
        }
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [#] notifyWaiters()
    /**
     * Wakes up all threads that are suspended by waitForClose.
     */
    private void notifyWaiters() {
        synchronized (StartupWizard.waitLock) {
            StartupWizard.waitLock.notifyAll();
        }
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [+] getPreferredSize()
    /**
     * Returns prefered size for the wizard window.
     *
     */
    public Dimension getPreferredSize() {
        return StartupWizard.windowSize;
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [+] windowActivated(e)
    public void windowActivated(WindowEvent e) {
    }
    //  }}}
    //  {{{ }}}
    //  {{{ [+] windowClosed(e)
    public void windowClosed(WindowEvent e) {
    }
    //  }}}
    //  {{{ }}}
    //  {{{ [+] windowClosing(e)
    public void windowClosing(WindowEvent e) {
        if (this.mixerControl != null) {
            // Closing the window undoes mixer changes just as Cancel does, using the levels
            // captured at construction. close(false) then skips committing the steps.
            this.mixerControl.detachControl(this, this.mixerValueB);
            this.mixerControl.attachControl(this, this.mixerValueA);
        }
        close(false);
    }
    //  }}}
    //  {{{ }}}
    //  {{{ [+] windowDeactivated(e)
    public void windowDeactivated(WindowEvent e) {
    }
    //  }}}
    //  {{{ }}}
    //  {{{ [+] windowDeiconified(e)
    public void windowDeiconified(WindowEvent e) {
    }
    //  }}}
    //  {{{ }}}
    //  {{{ [+] windowIconified(e)
    public void windowIconified(WindowEvent e) {
    }
    //  }}}
    //  {{{ }}}
    //  {{{ [+] windowOpened(e)
    public void windowOpened(WindowEvent e) {
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [+] actionPerformed(e)
    /**
     * Invoked when the action occurs.
     * This method first invokes super.actionPerformed(e), then it handles
     * the ok, next, back and cancel actions for this wizard.
     *
     */
    public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
        // Source is read first and the superclass handles the event before this method does, so
        // getCurrentStep() below already reflects that handling when the step list is synced.
        super.actionPerformed(e);

        if (s == this.okButton) {
            // const Ok
            close(true);
        } else if (s == this.nextButton) {
            // const Next
            this.stepList.setCurrentStep(getCurrentStep());
        } else if (s == this.backButton) {
            // const Back
            this.stepList.setCurrentStep(getCurrentStep());
        } else if (s == this.cancelButton) {
            // const cancel
            if (this.mixerControl != null) {
                // Same mixer restore as on window close. Both branches must stay in step.
                this.mixerControl.detachControl(this, this.mixerValueB);
                this.mixerControl.attachControl(this, this.mixerValueA);
            }
            close(false);
        }
    }
    //  }}}
    //  {{{ }}}

    //  {{{ [#] main(args)
    /**
     * Runs this wizard as an application.
     *
     */
    public static void main(String[] args) {
        try {
            // If this fails, the default look and feel is used.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            // Ignore
        }
        StartupWizard wizard = new StartupWizard();
        wizard.setVisible(true);
    }
    //  }}}
}
