package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prineto.agent.audio.device.MixerControl;

/**
 * The levels of the microphone and the speakers, as sliders on the mixer control. A slider sets
 * its level on the mixer as it moves, so the user hears the change at once. Without a mixer the
 * panel says so and shows no sliders.
 */
public class SoundSetup extends JPanel implements ChangeListener {

    /** The mixer's gains run from 0 to 255. */
    public static final int MAX_GAIN = 255;

    private static final String inputText;
    private static final String outputText;
    private static final String noMixerText;

    static {
        ResourceBundle bundle = Messages.getBundle();
        inputText = bundle.getString("audioInputLabel");
        outputText = bundle.getString("audioOutputLabel");
        noMixerText = bundle.getString("audioNoMixerText");
    }

    private final MixerControl mixer;
    private JSlider inputSlider;
    private JSlider outputSlider;

    /**
     * @param mixer the mixer control, or <code>null</code> if there is none
     */
    public SoundSetup(MixerControl mixer) {
        super(new GridBagLayout());
        this.mixer = mixer;
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridy = 0;
        if (mixer == null) {
            c.weightx = 1.0;
            c.weighty = 1.0;
            add(IdentityStep.createText(noMixerText), c);
            return;
        }
        // The microphone is the mixer's input gain, the speakers its output gain, each on the
        // device and channel in use.
        this.inputSlider = new JSlider(0, MAX_GAIN, mixer.getMaxLevel());
        this.outputSlider = new JSlider(0, MAX_GAIN, mixer.getDefaultLevel());
        this.inputSlider.addChangeListener(this);
        this.outputSlider.addChangeListener(this);

        add(new JLabel(inputText), c);
        c.weightx = 1.0;
        add(this.inputSlider, c);
        c.gridy = 1;
        c.weightx = 0.0;
        // The last row takes the extra height, keeping the sliders at the top.
        c.weighty = 1.0;
        add(new JLabel(outputText), c);
        c.weightx = 1.0;
        add(this.outputSlider, c);
    }

    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == this.inputSlider) {
            this.mixer.attachControl(this, this.inputSlider.getValue());
        } else {
            this.mixer.detachControl(this, this.outputSlider.getValue());
        }
    }
}
