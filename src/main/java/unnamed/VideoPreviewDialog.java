package unnamed;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import prineto.nativeinterface.DeviceHandlerNative;
import prineto.nativeinterface.NoPreviewException;
import prineto.nativeinterface.VideoDeviceException;
import prineto.util.ErrorMessage;

/**
 * This class creates a dialog for previewing a video image, which is
 * grabbed from the local video device.
 */
public class VideoPreviewDialog extends JDialog implements ActionListener, Runnable, WindowListener {

    /**
     * Codes that run reads. action is set before the handler thread starts.
     */
    private static final int ACTION_SOURCE = 0;
    private static final int ACTION_FORMAT = 1;

    /* Localized strings. */
    private static final String videoErrorHeader;
    private static final String videoErrorMessage;
    private static final String sourceButtonLabel;
    private static final String formatButtonLabel;
    private static final String closeButtonLabel;
    private static final String unsuitableFormatMessage;
    private static final String unsuitableFormatHeader;
    private static final String unsupportedFormatMessage;
    private static final String unsupportedFormatHeader;

    /**
     * Set to true only when the native library loads. If loading fails, the class still
     * initializes and this stays false.
     */
    private static boolean nativeLoaded;

    /**
     * Static, so every dialog shares one canvas. Constructing a new dialog replaces the canvas
     * that run and earlier dialogs use.
     */
    private static Canvas previewCanvas;

    private int action;

    private JButton sourceButton;
	private JButton formatButton;

    private JButton closeButton;
   
     private DeviceHandlerNative deviceHandler;
    private JPanel canvasPanel;
    private VideoPreviewThread previewThread;
    private JPanel mainPanel;
    private JPanel buttonPanel;

    // Load mStar native lib.
    static {
	// A key missing from the bundle makes getString throw, which fails class initialization.
	ResourceBundle prop = Messages.getVideoBundle();
	videoErrorHeader = prop.getString("videoGrabbingErrorHeader");
	videoErrorMessage = prop.getString("videoGrabbingErrorMessage");
	sourceButtonLabel = prop.getString("sourceButtonName");
	formatButtonLabel = prop.getString("formatButtonName");
	closeButtonLabel = prop.getString("closeButtonName");
	unsuitableFormatMessage = prop.getString("unsuitableFormatMessage");
	unsuitableFormatHeader = prop.getString("unsuitableFormatHeader");
	unsupportedFormatMessage = prop.getString("unsupportedFormatMessage");
	unsupportedFormatHeader = prop.getString("unsupportedFormatHeader");

	try {
	    System.loadLibrary("mVideo");
	    nativeLoaded = true;
	}
	catch (Throwable e) {
	    ErrorMessage.showErrorMessage(null, videoErrorHeader, videoErrorMessage, "");
	}
    }


    public VideoPreviewDialog() throws VideoDeviceException, NoPreviewException {
	// Uses device 0 and no parent frame.
	this(0, null);
    }


    /**
     * Creates a VideoPreview dialog.
     *
     * @throws VideoDeviceException if could not open video device
     * @throws NoPreviewException If it is impossible to preview the
     * video
     */
    public VideoPreviewDialog(int videoDeviceId,
			      JFrame parent) 
	throws VideoDeviceException, NoPreviewException {
	
	super(parent);
	
	setTitle("Video Preview");
	GridBagLayout gblPanel = new GridBagLayout();
	GridBagConstraints gbcPanel = new GridBagConstraints();
	setResizable(false);
	// Modal, so setVisible(true) blocks the caller until the dialog is hidden.
	setModal(true);
	
	// Setup buttons
	sourceButton = new JButton(sourceButtonLabel);
	formatButton = new JButton(formatButtonLabel);
	closeButton = new JButton(closeButtonLabel);
	
	// Setup main and button panels.
	mainPanel = new JPanel();
	mainPanel.setLayout(new BorderLayout());
	
	buttonPanel = new JPanel();
	buttonPanel.setLayout(new FlowLayout());
	
	// Setup canvas panel.
	canvasPanel = new JPanel();
	canvasPanel.setLayout(gblPanel);
	// The panel is 4 pixels larger than the 352 by 288 canvas in each direction, which leaves a
	// 2-pixel black border per side.
	canvasPanel.setPreferredSize(new Dimension(356, 292));
	canvasPanel.setBackground(Color.black);
	
	// Setup preview canvas.
	previewCanvas = new Canvas();
	previewCanvas.setSize(352, 288);
	gbcPanel.anchor = GridBagConstraints.CENTER;
	gbcPanel.weightx = 1.0;
	gbcPanel.weighty = 1.0;
	gblPanel.setConstraints(previewCanvas, gbcPanel);
	canvasPanel.add(previewCanvas);
	
	// Add components
	buttonPanel.add(sourceButton);
	buttonPanel.add(formatButton);
	buttonPanel.add(closeButton);
	mainPanel.add(canvasPanel, BorderLayout.CENTER);
	mainPanel.add(buttonPanel, BorderLayout.SOUTH);
	
	// Add listeners
	sourceButton.addActionListener(this);
	formatButton.addActionListener(this);
	closeButton.addActionListener(this);
	// Closing the window disposes it, and windowClosed releases the device.
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	addWindowListener(this);
	
	// Add dialog component and set size.
	getContentPane().add(mainPanel);
	// Packed before the device is opened, so the first layout uses the 352 by 288 canvas.
	pack();
	
	// Open video device (to get window size).
	deviceHandler = new DeviceHandlerNative();
	// A device error leaves the constructor here. The preview thread created next blocks until
	// preview setup has been tried, and throws NoPreviewException if it fails.
	deviceHandler.open(videoDeviceId, "test", -1, 2, false);
	/* Create and start preview thread. */
	previewThread = new VideoPreviewThread(deviceHandler, previewCanvas);
	
	/* Resize window */
	
	int w = deviceHandler.getWidth();
	int h = deviceHandler.getHeight();

	// Only the width is checked. A 320 by 240 device is shown at 320 by 240, and anything wider
	// than 352 is shown at 352 by 288.
	if (w <= 352) {
	    previewCanvas.setSize(w, h);
	} else {
	    previewCanvas.setSize(352, 288);
	}

	// Forces a new layout after the canvas size changes.
	canvasPanel.invalidate();
	canvasPanel.validate();
    }


    /**
     * Closes the video device associated with this preview dialog
     * and sets the dialog to invisible.
     */
    public void releaseDevice() {
	// Fields are nulled, so a repeated call skips closing the device.
	if (deviceHandler != null) {
	    deviceHandler.close();
	    deviceHandler = null;
	}
	if (previewThread != null) {
	    previewThread = null;
	}
	removeAll(); // Removes canvas as well
	setVisible(false);
    }


    /**
     * Runs dialogs... used to enable repaint of the preview window
     * after a dialog has been shown. (Since the dialogs are shown
     * synchronously the handling of the paint the preview window has
     * to be put in a separate thread)
     */
    public void run() {
	// All buttons stay disabled from the click until the end of this method, so only one handler
	// runs at a time.
	switch (action) {

	case ACTION_SOURCE:
	    // Display the video source dialog.
	    deviceHandler.showvideosourcedialog();
	    break;

	case ACTION_FORMAT:
	    // Display the video format dialog.
	    deviceHandler.showvideoformatdialog();

	    int w = deviceHandler.getWidth();
	    int h = deviceHandler.getHeight();

	    // Widths from 353 to 384, or heights above 288, are shown at 352 by 288 without a message.
	    // Widths above 384 are clamped and warned about. Smaller sizes are shown as they are, with
	    // a warning when the width is below 352.
	    if (w > 352 || h > 288) {
		previewCanvas.setSize(352, 288);
		canvasPanel.invalidate();
		canvasPanel.validate();
		if (w > 384) {
		    ErrorMessage.showErrorMessage(this, unsupportedFormatHeader,
						  unsupportedFormatMessage, "");
		}
	    }
	    else {
		previewCanvas.setSize(w, h);
		canvasPanel.invalidate();
		canvasPanel.validate();
		if (w < 352) {
		    ErrorMessage.showErrorMessage(this, unsuitableFormatHeader,
						  unsuitableFormatMessage, "");
		}
	    }
	}

	// Enable the buttons again.
	sourceButton.setEnabled(true);
	formatButton.setEnabled(true);
	closeButton.setEnabled(true);
    }


    /**
     * Listens to button events.
     */
    public void actionPerformed(ActionEvent evt) {

	// The buttons are disabled before the thread starts, so a second click cannot start a parallel
	// handler.
	if (evt.getSource() == sourceButton) {
	    // Source clicked; disable buttons
	    formatButton.setEnabled(false);
	    sourceButton.setEnabled(false);
	    closeButton.setEnabled(false);
	    action = ACTION_SOURCE;
	    // Launch dialog handler
	    ThreadUtil.createThread(this, "mStar - Video Preview").start();
	}
	else if (evt.getSource() == formatButton) {
	    formatButton.setEnabled(false);
	    sourceButton.setEnabled(false);
	    closeButton.setEnabled(false);
	    action = ACTION_FORMAT;
	    // Launch dialog handler
	    ThreadUtil.createThread(this, "mStar - Video Preview").start();
	}

	else if (evt.getSource() == closeButton) {
	    releaseDevice();
	}
    }

    /*-----------------------------------------*
     * Interface WindowListener implementation.*
     *-----------------------------------------*/

    public void windowClosing(WindowEvent w) {

    }

    public void windowOpened(WindowEvent w) {

    }

    public void windowClosed(WindowEvent w) {
	releaseDevice();
    }

    public void windowIconified(WindowEvent w) {

    }

    public void windowDeiconified(WindowEvent w) {

    }

    public void windowActivated(WindowEvent w) {

    }

    public void windowDeactivated(WindowEvent w) {

    }

    
    /**
     * Opens device 0 and shows the dialog. Construction errors are printed, and then no dialog is
     * shown.
     */
    public static void main(String args[]) {
	VideoPreviewDialog vpd = null;
	try {
	    vpd = new VideoPreviewDialog();
	}
	catch (Exception e) {
	    System.err.println(""+e);
	}
	if (vpd != null)
	    vpd.setVisible(true);
    }
}
