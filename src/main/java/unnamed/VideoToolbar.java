package unnamed;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import prineto.util.ErrorMessage;

/**
 * A toolbar of the local video (CaptureMonitor.createToolbar): the send-video switch, which
 * follows the device's running state, a button opening the preview of the camera, and the rate
 * sent. build lays out the controls its ToolbarSpec names.
 */
public class VideoToolbar extends JPanel implements ActionListener {
    private static final String sendLabel;
    private static final String previewLabel;
    private static final String rateText;
    private static final String previewErrorHeader;

    static {
        ResourceBundle bundle = Messages.getVideoBundle();
        sendLabel = bundle.getString("sendVideoButtonName");
        previewLabel = bundle.getString("previewButtonName");
        rateText = bundle.getString("videoRateText");
        previewErrorHeader = bundle.getString("videoGrabbingErrorHeader");
    }

    private final ToolbarSpec spec;
    private JToggleButton sendButton;
    private JButton previewButton;
    private JLabel rateLabel;

    public VideoToolbar(ToolbarSpec spec) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.spec = spec;
    }

    public JPanel build() {
        removeAll();
        if (spec.sendButton) {
            sendButton = new JToggleButton(sendLabel, CaptureMonitor.isRunning());
            sendButton.addActionListener(this);
            add(sendButton);
        }
        if (spec.previewButton) {
            previewButton = new JButton(previewLabel);
            previewButton.addActionListener(this);
            add(previewButton);
        }
        if (spec.rateLabel) {
            rateLabel = new JLabel();
            add(rateLabel);
        }
        return this;
    }

    /** The device started or stopped sending. */
    public void setRunning(boolean running) {
        if (sendButton != null) {
            sendButton.setSelected(running);
        }
        if (!running) {
            setKbps(-1);
        }
    }

    /** The rate sent; below 0 none is shown. */
    public void setKbps(int kbps) {
        if (rateLabel != null) {
            rateLabel.setText(kbps < 0 ? "" : Messages.format(rateText, kbps));
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == sendButton) {
            CaptureMonitor.setSendVideo(sendButton.isSelected());
        } else if (e.getSource() == previewButton) {
            try {
                new VideoPreviewDialog().setVisible(true);
            } catch (Exception ex) {
                ErrorMessage.showErrorMessage(this, previewErrorHeader, String.valueOf(ex), "");
            }
        }
    }
}
