package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import prineto.nativeinterface.DeviceHandlerNative;

/**
 * Wizard step for the camera (the preference prineto.video.video_device_index that
 * VideoDeviceHandler reads). The devices are listed in the background, as asking the driver can
 * take a while; until the list is there the step is not complete.
 */
public class VideoStep extends JPanel implements Runnable {

    public static final String DEVICE_KEY = "prineto.video.video_device_index";

    private final WizardController wizard;
    private final JComboBox deviceBox = new JComboBox();
    private final JLabel noDeviceLabel;
    private boolean active = true;

    public VideoStep(WizardController wizard) {
        super(new GridBagLayout());
        this.wizard = wizard;
        ResourceBundle bundle = Messages.getBundle();
        this.noDeviceLabel = new JLabel(bundle.getString("videoNoDeviceText"));
        this.noDeviceLabel.setVisible(false);
        this.deviceBox.setEnabled(false);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1.0;
        add(IdentityStep.createText(bundle.getString("videoStepText")), c);
        c.gridwidth = 1;
        c.gridy = 1;
        c.weightx = 0.0;
        add(new JLabel(bundle.getString("videoDeviceLabel")), c);
        c.gridx = 1;
        c.weightx = 1.0;
        add(this.deviceBox, c);
        c.gridy = 2;
        c.weighty = 1.0;
        add(this.noDeviceLabel, c);

        wizard.setComplete(this, false);
        Thread lister = new Thread(this, "VideoStep");
        lister.setDaemon(true);
        lister.start();
    }

    /**
     * Lists the video devices, then shows them with the stored one selected.
     */
    public void run() {
        final Vector names = new Vector();
        try {
            DeviceHandlerNative handler = new DeviceHandlerNative();
            if (DeviceHandlerNative.loaded) {
                int count = handler.getNrOfDevices();
                for (int i = 0; i < count; i++) {
                    names.addElement(handler.getDeviceAt(i));
                }
            }
        } catch (Throwable t) {
            // No video library or driver: no devices.
            System.err.println("Listing the video devices failed: " + t);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showDevices(names);
            }
        });
    }

    private void showDevices(Vector names) {
        for (int i = 0; i < names.size(); i++) {
            this.deviceBox.addItem(names.elementAt(i));
        }
        if (names.size() > 0) {
            int index = PreferenceStore.getInstance().getInt(DEVICE_KEY, 0);
            this.deviceBox.setSelectedIndex(index >= 0 && index < names.size() ? index : 0);
            this.deviceBox.setEnabled(true);
        } else {
            this.noDeviceLabel.setVisible(true);
        }
        if (this.active) {
            this.wizard.setComplete(this, true);
        }
    }

    /**
     * An inactive step no longer reports to its wizard.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Writes the chosen device to the user preferences; without devices nothing is written.
     */
    public void commit() {
        int index = this.deviceBox.getSelectedIndex();
        if (index >= 0) {
            PreferenceStore.getInstance().setUserSetting(DEVICE_KEY, Integer.toString(index));
        }
    }
}
