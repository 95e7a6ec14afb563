/*
 * Drives a VCR-style playback or recording session by writing one-line text commands such as
 * "seek", "skip", "pause", "cont", "stop", "delta" and "length" to a stream, and reading the
 * replies line by line while skipping lines that start with '#'. The stream is either a local
 * PlaybackSession or RecordingSession, or a socket to the host/port that an MtpClient returns.
 * startPlayback or startRecording must run first, because the disconnected flag keeps every
 * command silent until then. A shared timer calls handleEvent every 500 ms: the first call reads
 * the track length, and later calls poll the position into the slider and time label, while
 * button, slider and index-control events change the playing, recording and paused flags and send
 * commands. close tears the session down, may ask to keep the edited index or to save a local
 * recording into a chosen directory, and notifies action listeners with a "close" command; the
 * layout switches between one and two rows as the width changes.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

import prineto.util.OS;

/**
 * A panel with buttons for rewinding, stopping, pausing, playing,
 * recording and fast-forwarding, a seek slider and an index button.
 * Commands are sent line by line to a local or remote VCR connection.
 */


public class VcrPanel extends JPanel implements ActionListener, MouseListener, MouseMotionListener,
												ItemListener, EventHandler, RecordingListener, ComponentListener {
												
	private static final boolean debugEnabled = false;												
	/**
	 * 86,400,000 ms; getDeltaTime wraps the server's replies at this value so the time label stays
	 * under 24 hours.
	 */
	private static final int MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Localised texts read once in the static initialiser below; the fields are final, so each one
	 * must be assigned there.
	 */
	private static final String storeIndexHeader;
	private static final String storeIndexMessage;
	private static final String saveRecordingHeader;
	private static final String saveKbMessage;
	private static final String saveMbMessage;
	private static final String recordErrorHeader;
	private static final String createDirMessage;
	private static final String diskSpaceMessage;
	private static final String saveFailedMessage;
	private static final String saveMoveFailedMessage;
	private static final String saveIndexHeader;
	private static final String saveIndexMessage;
	private static final String tryAgainLabel;
	private static final String saveLabel;
	private static final String discardLabel;
	private static final String rewTooltip;
	private static final String stopTooltip;
	private static final String pauseTooltip;
	private static final String playTooltip;
	private static final String recTooltip;
	private static final String fwdTooltip;
	private static final String indexTooltip;
	private static final String exitTooltip;
	private static final String sliderTooltip;
	private static final String playbackErrorHeader;
	private static final String playbackErrorMessage;
	private static final String decryptErrorMessage;
	
	/**
	 * createButtons consumes these names strictly in order: three images for each plain button and
	 * four for each toggle button, 21 in all, so the groups must stay in BTN_ index order.
	 */
	private String imageDir = "prineto/img";
	private String buttonImageNames[] = {
		//REW
		"vcr_rew_up.jbm",
		"vcr_rew_down.jbm",
		"vcr_rew_disabled.jbm",
		
		//STOP
		"vcr_stop_up.jbm",
		"vcr_stop_down.jbm",
		"vcr_stop_disabled.jbm",
		
		//PAUSE
		"vcr_pause_up.jbm",
		"vcr_pause_down.jbm",
		"vcr_pause_selected.jbm",
		"vcr_pause_disabled.jbm",
		
		//PLAY
		"vcr_play_up.jbm",
		"vcr_play_down.jbm",
		"vcr_play_selected.jbm",
		"vcr_play_disabled.jbm",
		
		//REC
		"vcr_rec_up.jbm",
		"vcr_rec_down.jbm",
		"vcr_rec_selected.jbm",
		"vcr_rec_disabled.jbm",
		
		//FWD
		"vcr_fwd_up.jbm",
		"vcr_fwd_down.jbm",
		"vcr_fwd_disabled.jbm"
	};
	
	//Buttons
	private static final int BTN_REW   = 0;
	private static final int BTN_STOP  = 1;
	private static final int BTN_PAUSE = 2;
	private static final int BTN_PLAY  = 3;
	private static final int BTN_REC   = 4;
	private static final int BTN_FWD   = 5;
	
	/**
	 * Tooltips in BTN_ index order; this array's length sets the size of buttons, so adding a
	 * button means adding a tooltip here and its images above.
	 */
	private String[] tooltips = {
		rewTooltip, stopTooltip, pauseTooltip, playTooltip, recTooltip, fwdTooltip
	};
	
	//Playability
	public JSlider seekSlider;
	public ButtonBase[] buttons = new ButtonBase[tooltips.length];
    /**
     * Set only by a remote startPlayback; loadIndex and saveIndex use it to choose between a
     * server request and the local INDEX file.
     */
    public MtpClient remoteServer;
	
	/**
	 * Command channel; for local sessions reader and writer wrap the session's own streams, and
	 * socket is only ever assigned by connect.
	 */
	public Socket socket;
	public BufferedReader reader;
	public OutputStream writer;
	
	/**
	 * True after startPlayback, false after startRecording; isPlaying, isRecording and the first
	 * timer tick read it.
	 */
	private boolean playbackMode;
	/**
	 * disconnected starts true so sendCommand and readLine do nothing until a session has started;
	 * close sets it back to true.
	 */
	private boolean playing, recording, paused, disconnected = true;
	/**
	 * Set only by a local startRecording; when true, close offers to save the recording and skips
	 * the index prompt, and if it is still true after that prompt the close event is not fired.
	 */
	private boolean saveAfterRecord;
	
	/**
	 * Set by a Ctrl-release on Play; it makes updateSeekPosition loop back to 0 at the end of the
	 * track, and Stop clears it.
	 */
	private boolean ctrlHeld = false;
	/**
	 * Records which arrangement setCompactLayout built last, so componentResized rebuilds only
	 * when the width crosses the threshold.
	 */
	private boolean compactLayout = false;
	
	//Local playback
	public PlaybackSession playbackFile;
	//Local recording
	public RecordingSession recordingFile;
	
	private Frame frame;
	
	//GUI
	private JLabel timeLabel;
	private int position; //local playback position counter
	/**
	 * True while the slider is held down; handleEvent and updateSeekPosition then leave the slider
	 * alone, so polling does not move the knob under the user's mouse.
	 */
	private boolean seeking;
	private Color normalBackground, pressedBackground;
	private ExitButton exitButton;
	private JPanel mainPanel, buttonPanel, seekPanel, exitPanel;
	private GridBagLayout gridLayout;
	private GridBagConstraints constraints;
	/**
	 * Chain built by AWTEventMulticaster; null while no listener is registered.
	 */
	private ActionListener actionListeners;
	/**
	 * Handle from timer.schedule, kept so that a new session can cancel the previous polling
	 * before scheduling again, and close can stop it.
	 */
	private Object timerHandle;
	private SharedTimer timer;
								
	
	static {
		// getString throws MissingResourceException for an absent key, so any missing entry here
		// makes the class fail to initialise.
		ResourceBundle messages = Messages.getBundle();
		ResourceBundle buttonMessages = Messages.getButtonMessages();
		storeIndexHeader = messages.getString("storeRecordIndexHeader");
		storeIndexMessage = messages.getString("storeRecordIndexMessage");
		saveRecordingHeader = messages.getString("saveRecordingHeader");
		saveKbMessage = messages.getString("saveRecordingKbMessage");
		saveMbMessage = messages.getString("saveRecordingMbMessage");
		recordErrorHeader = messages.getString("recordSavingErrorHeader");
		createDirMessage = messages.getString("failedCreateDirMessage");
		diskSpaceMessage = messages.getString("saveRecordingDiskspaceMessage");
		saveFailedMessage = messages.getString("saveRecordingFailedMessage");
		saveMoveFailedMessage = messages.getString("saveRecordingFailedMoveMessage");
		saveIndexHeader = messages.getString("failedSaveIndexFileHeader");
		saveIndexMessage = messages.getString("failedSaveIndexFileMessage");
		tryAgainLabel = buttonMessages.getString("tryAgainButtonName");
		saveLabel = buttonMessages.getString("saveButtonName");
		discardLabel = buttonMessages.getString("discardButtonName");
		
		rewTooltip = messages.getString("RewButtonTooltip");
		stopTooltip = messages.getString("StopButtonTooltip");
		pauseTooltip = messages.getString("PauseButtonTooltip");
		playTooltip = messages.getString("PlayButtonTooltip");
		recTooltip = messages.getString("RecButtonTooltip");
		fwdTooltip = messages.getString("FwdButtonTooltip");
		indexTooltip = messages.getString("IdxButtonTooltip");
		exitTooltip = messages.getString("ExitButtonTooltip");
		sliderTooltip = messages.getString("SliderTooltip");
		
		playbackErrorHeader = messages.getString("failedStartingPlaybackHeader");
		playbackErrorMessage = messages.getString("failedStartingPlaybackMessage");
		decryptErrorMessage = messages.getString("failedDecryptingPlaybackMessage");
	}
												
	
	/**
	 * Constructor.
	 * @param frame Parent frame
	 */
	public VcrPanel(Frame frame) {
		// createButtons must run before the button row is built, because the loop below adds
		// buttons[i] directly.
		this.frame = frame;
		setOpaque(false);
		setLayout(new BorderLayout());
		createButtons();
		
		timeLabel = new JLabel("00:00:00");
		timeLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
		timeLabel.setForeground(Color.white);
		timeLabel.setBackground(Color.black);
		timeLabel.setOpaque(true);
		timeLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));

		//buttons.VCR
		JPanel vcrpanel = new JPanel();
		vcrpanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 2));
		vcrpanel.setOpaque(false);
		int buttonCount = buttons.length;
		for (int i = 0; i < buttonCount; i++) {
			vcrpanel.add(buttons[i]);
		}
		vcrpanel.add(timeLabel);
		
		//Seek-slider
		seekSlider = ColorUtil.createSlider(0, 0, 10, 0);
		// The slider gets the same height as the button row so the two line up; it stays disabled
		// until handleEvent reads the track length.
		seekSlider.setPreferredSize(new Dimension(120, vcrpanel.getPreferredSize().height));
		seekSlider.setOpaque(false);
		seekSlider.setEnabled(false);
		// Mouse events bracket a drag: mousePressed starts it, mouseDragged only updates the
		// label, and mouseReleased sends the single seek command.
		seekSlider.addMouseListener(this);
		seekSlider.addMouseMotionListener(this);
		seekSlider.setToolTipText(sliderTooltip);
		
		//Index field, text & list
		controls = new ControlBar(this, frame);
		JComponent controlContainer = controls.getIndexButton();
		controlContainer.setToolTipText(indexTooltip);
		
		//Button panel - containing seek slider and index button
		buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(seekSlider, BorderLayout.CENTER);
		buttonPanel.add(controlContainer, BorderLayout.EAST);
		
		//Exit-button
		exitButton = new ExitButton();
		exitButton.setBackground(ColorUtil.getDefaultBackground(exitButton));
		
		// With brushed metal, the close button gets a transparent background.
		if (OS.isBrushedMetal()) {
			exitButton.setBackground(new Color(160, 160, 160, 0));
		}
		
		exitButton.addActionListener(this);
		exitButton.setToolTipText(exitTooltip);
		
		//Exit panel
		exitPanel = new JPanel();
		exitPanel.setOpaque(false);
		exitPanel.setLayout(new BorderLayout());
		exitPanel.add(exitButton, BorderLayout.NORTH);

		//Seek panel - containing the VCR buttons and time label
		seekPanel = new JPanel();
		seekPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		seekPanel.setOpaque(false);
		seekPanel.add(vcrpanel);
		
		//Main panel
		if (OS.isMacintosh()) {
			mainPanel = new JPanel();
			mainPanel.setOpaque(false);
		} else {
			mainPanel = new BrowserPanel();
		}
		gridLayout = new GridBagLayout();
		constraints = new GridBagConstraints();
		mainPanel.setLayout(gridLayout);
		// Starts with the one-row layout; componentResized switches to two rows once the real
		// width is known.
		setCompactLayout(false);
		
		timer = SharedTimer.getInstance();
		add(mainPanel, BorderLayout.CENTER);
		
		// Listen to component events on main panel
		mainPanel.addComponentListener(this);
	}
	
	
	// Handles the layout by storing the three components and using
	// either the small format or a large format
	private void setCompactLayout(boolean compact) {
		// Removes all three panels so the same components can be re-added with new grid positions.
		mainPanel.removeAll();
		
		if (compact == true) {
			// Small format. Put slider & index button on top with the
			// close button to the right, and the VCR buttons below
			
			// Slider & index button
			constraints.insets = new Insets(0, 4, 0, 0);
			constraints.gridwidth = 1;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.fill = GridBagConstraints.BOTH;
			gridLayout.setConstraints(buttonPanel, constraints);
			mainPanel.add(buttonPanel);

			// Exit
			constraints.weightx = 0;
			constraints.weighty = 0;
			constraints.gridx = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.NORTHEAST;
			gridLayout.setConstraints(exitPanel, constraints);
			mainPanel.add(exitPanel);
			
			// VCR buttons
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.gridy = 1;
			constraints.gridx = 0;
			// Spans both columns of row 0, so the VCR buttons sit under the slider and the exit
			// button.
			constraints.gridwidth = 2;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			gridLayout.setConstraints(seekPanel, constraints);
			mainPanel.add(seekPanel);
			
			compactLayout = true;
		} else {
			// Large format. Put VCR buttons, slider & index button and exit
			// button in one row

			// VCR buttons
			constraints.insets = new Insets(0, 4, 0, 0);
			constraints.gridwidth = 1;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0;
			constraints.weighty = 0;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.fill = GridBagConstraints.NONE;
			gridLayout.setConstraints(seekPanel, constraints);
			mainPanel.add(seekPanel);

			// Slider & index button
			constraints.gridx = 1;
			// Only the slider column takes extra width, so the VCR buttons and the exit button
			// keep their preferred sizes.
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.fill = GridBagConstraints.BOTH;
			gridLayout.setConstraints(buttonPanel, constraints);
			mainPanel.add(buttonPanel);

			// Exit
			constraints.gridx = 2;
			constraints.weightx = 0;
			constraints.weighty = 0;
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.NORTHEAST;
			gridLayout.setConstraints(exitPanel, constraints);
			mainPanel.add(exitPanel);
			
			compactLayout = false;
		}
		
		// Makes the layout run again with the new constraints.
		revalidate();
	}
	
	private void createButtons() {
		try {
			normalBackground = getBackground();
			// pressedBackground marks selected toggle buttons in itemStateChanged;
			// normalBackground restores them.
			pressedBackground = getBackground().darker();
			
			Image buttonImages[] = ImageLoader.getImagesInDir(imageDir, buttonImageNames);			
			// j walks buttonImages across both kinds of button. Plain buttons (rew, stop, fwd)
			// take three images and get a button listener; toggle buttons (pause, play, rec) take
			// four and get an ItemListener.
			for (int i=0, j=0; i < buttons.length; i++) {
				if (i != BTN_PLAY && i != BTN_PAUSE && i != BTN_REC) {
					// Create simple button
					if (OS.isMacintosh()) {
						buttons[i] = new AquaNavigationButton(false);
					} else {
						buttons[i] = new XPButton();
					}
					buttons[i].addButtonListener(this);
					buttons[i].setImage(buttonImages[j++]);
				    buttons[i].setPressedImage(buttonImages[j++]);
				    buttons[i].setRolloverImage(buttonImages[j++]);
				}
				else {
					// Create toggle button
					if (OS.isMacintosh()) {
						buttons[i] = new AquaNavigationButton();
					} else {
						buttons[i] = new XPButton();
					}
					if (i == BTN_PLAY) {
						// Only Play gets a mouse listener, for the modifier-click handling in
						// mouseReleased.
						buttons[i].addMouseListener(this);
					}
					buttons[i].addItemListener(this);
					buttons[i].setImage(buttonImages[j++]);
				    buttons[i].setPressedImage(buttonImages[j++]);
				    buttons[i].setDefaultImage(buttonImages[j++]);
				    buttons[i].setRolloverImage(buttonImages[j++]);
				}
				buttons[i].setHovered(false);
                buttons[i].setToolTipText(tooltips[i]);
			}
			// Every button starts disabled; the first timer tick of a playback, or startRecording,
			// enables them.
			setButtonsEnabled(false, false);
		}
		catch (Exception e) {
			System.err.println("VCRPanel: Error when creating image buttons. <" + e + ">");
			e.printStackTrace();
		}
	}
	
	/**
	 * All buttons follow status first. When enabling, a recording disables Play, Rew and Fwd;
	 * otherwise only Rec is disabled, so a playback shows every button except Rec.
	 */
	private void setButtonsEnabled(boolean status, boolean recording) {
		for (int i=0; i < buttons.length; i++) {
			buttons[i].setEnabled(status);
		}
		if (status == true) {
			// Disable either the play or record buttons
			if (recording == true) {
				buttons[BTN_PLAY].setEnabled(false);
				buttons[BTN_REW].setEnabled(false);
				buttons[BTN_FWD].setEnabled(false);
			}
			else {
				buttons[BTN_REC].setEnabled(false);
			}
		}		
	}
	
	//////////////// --  MouseListener, MouseMotionListener  -- \\\\\\\\\\\\\\\

	public void mouseEntered(MouseEvent p1) {}
	public void mouseExited(MouseEvent p1) {}	
	
	/**
	 * Marks the start of a slider drag; timer updates stay off until mouseReleased clears the
	 * flag.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getSource() == seekSlider) {
			seeking = true;
		}
	}
	
	public void mouseReleased(MouseEvent e) {
		
		if (e.getSource() == seekSlider) {
			// The seek is sent only on release, with the slider value in milliseconds.
			position = seekSlider.getValue();
			sendCommand("seek " + seekSlider.getValue());
			updateTimeLabel(position);
			seeking = false;
		}
		
		if (e.getSource() == buttons[BTN_PLAY]) {
			// A Ctrl-release on Play turns looping on and marks it by zeroing the red channel of
			// the time label, so white (255,255,255) becomes (0,255,255).
			if (e.isControlDown()) {
				ctrlHeld = true;
				Color c = timeLabel.getForeground();
				timeLabel.setForeground(new Color(0, c.getGreen(), c.getBlue()));
			}
			// A Shift+Alt release on Play during local playback calls
			// playbackFile.setEnabled(true) and zeroes the blue channel, so white becomes
			// (255,255,0); Stop resets the colour and, if playing, calls setEnabled(false).
			if (playbackFile != null && e.isShiftDown() && e.isAltDown()) {
				playbackFile.setEnabled(true);
				Color c = timeLabel.getForeground();
				timeLabel.setForeground(new Color(c.getRed(), c.getGreen(), 0));
			}
		}
	}
	
	public void mouseClicked(MouseEvent e) {}
	
	public void mouseDragged(MouseEvent e) {
		// Shows the dragged position in the label without sending anything.
		if (e.getSource() == seekSlider) {
			position = seekSlider.getValue();
			updateTimeLabel(position);
		}
	}
	
	public void mouseMoved(MouseEvent e) {}
	
	//////////////// --  Component listener  -- \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

	public void componentHidden(ComponentEvent p1) { }
	
	public void componentMoved(ComponentEvent p1) { }
	
	/**
	 * Switches to two rows when mainPanel is narrower than the three panels' preferred widths side
	 * by side. For example, 300 + 150 + 20 = 470 px needed with 400 px available gives the compact
	 * layout, and widening back to 470 px or more restores one row.
	 */
	public void componentResized(ComponentEvent p1) {
		Dimension d = mainPanel.getSize();
		int width = seekPanel.getPreferredSize().width +
					buttonPanel.getPreferredSize().width +
					exitPanel.getPreferredSize().width;
		
		if (d.width < width && compactLayout == false) {
			setCompactLayout(true);
		} else if (d.width >= width && compactLayout == true) {
			setCompactLayout(false);
		}
	}
	
	public void componentShown(ComponentEvent p1) { }
	
	//////////////// --  ActionListener  -- \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		
		if (object == buttons[BTN_REW]) {
			// Skips back 60000 ms, then asks the server for the resulting position instead of
			// computing it, so the slider and label show what the server reports.
			sendCommand("skip -60000");
			int ms = getDeltaTime();
			updateSeekPosition(ms);
			updateTimeLabel(ms);
			return;
		}
		
		if (object == buttons[BTN_STOP]) {
			// pause actually holds whether playback was running; both flags are captured before
			// the reset below clears them.
			boolean pause = playing;
			boolean rec   = recording;
			
			// Set all states to false
			playing = false;
			recording = false;
			paused = false;
			ctrlHeld = false;
			timeLabel.setForeground(Color.white);
			
			// Commands go out only if something was running; Stop while idle just clears the flags
			// and releases the buttons.
			if (rec == true || pause == true) {
				seekSlider.setValue(0);
				updateTimeLabel(0);
				sendCommand("stop");
				if (pause == true && playbackFile != null) {
					playbackFile.setEnabled(false);
				}
			}
			// We only have to close the local session if we are recording.
			// For a playback, we still listen to the connection while not
			// playing
			if (rec == true) {
				close();
			}
			
			// Release all toggle buttons
			buttons[BTN_PAUSE].setPressed(false);
			buttons[BTN_PLAY].setPressed(false);
			buttons[BTN_REC].setPressed(false);
			
			repaint();
			return;
		}
		
		if (object == buttons[BTN_FWD]) {
			sendCommand("skip 60000");
			int ms = getDeltaTime();
			updateSeekPosition(ms);
			updateTimeLabel(ms);
			return;
		}
		
		if (object == exitButton) {
			close();
			return;
		}
	}
	
	//////////////// --  ItemListener  -- \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	public void itemStateChanged(ItemEvent e) {
		Object object = e.getSource();
		
		if (object == buttons[BTN_PAUSE]) {
			// The pause flag follows the toggle state directly, so a deselect both clears the flag
			// and continues.
			paused = e.getStateChange() == ItemEvent.SELECTED;
			if (paused == true) {
				buttons[BTN_PAUSE].setBackground(pressedBackground);
				sendCommand("pause");
				repaint();
			} else {
				// cont is sent only while playing or recording; unpausing while idle sends
				// nothing.
				if (playing == true || recording == true) {
					sendCommand("cont");
				}
				buttons[BTN_PAUSE].setBackground(normalBackground);
				// Refreshes the label from the server, because handleEvent skipped its updates
				// while paused.
				updateTimeLabel(getDeltaTime());
				repaint();
			}
			return;
		}
		
		if (object == buttons[BTN_PLAY]) {
			// A click that would release Play while playing is undone by pressing it again, so
			// Play is released only through Stop or the end-of-track reset in updateSeekPosition.
			if (e.getStateChange() == ItemEvent.DESELECTED && playing == true) {
				buttons[BTN_PLAY].setPressed(true);
			} else if (e.getStateChange() == ItemEvent.SELECTED && playing == false) {
				buttons[BTN_PLAY].setBackground(pressedBackground);
				playing = true;
				repaint();
				
				// While paused, selecting Play only sets the flag; the later unpause sends cont,
				// because playing is then true.
				if (paused == false) {
					sendCommand("cont");
				}
			}
			return;
		}
		
		if (object == buttons[BTN_REC]) {
			// Same latching as Play: Rec stays pressed while recording is true.
			if (e.getStateChange() == ItemEvent.DESELECTED && recording == true) {
				buttons[BTN_REC].setPressed(true);
			} else if (e.getStateChange() == ItemEvent.SELECTED && recording == false) {
				buttons[BTN_REC].setBackground(pressedBackground);
				recording = true;
				repaint();
				
				if (paused == false) {
					sendCommand("cont");
				}
			}
		}
	}
	
	//////////////// --  EventHandler  -- \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	/** 
	 * Handles commands from the index controls.
	 */
	public int handleCommand(int command, int arg) {
		// The checks are separate ifs. Only 513 returns a value; every other code, including
		// unknown ones, returns 0.
		if (command == 512) {
			// Seek to the given position
			sendCommand("seek " + arg);
			updateTimeLabel(arg);
			// updateSeekPosition ignores the value while paused, seeking or recording, so then
			// only the label changes.
			updateSeekPosition(arg);
		}
		if (command == 513) {
			// Current time
			return getDeltaTime();
		}
		if (command == 514) {
			// Get the index list from the recorder
			loadIndex();
			// A null index from loadIndex keeps the text already shown; refresh runs either way.
			if (indexText != null) {
				controls.setIndexText(indexText);
			}
			controls.refresh();
		}
		if (command == 515) {
			// Update recording with the index
			indexText = controls.getIndexText();
			controls.refresh();
			saveIndex();
		}
		return 0;
	}
	
	/**
	 * Returns -1 for text that is not a whole number and, through the caught NullPointerException,
	 * for the null line that readLine gives when disconnected or at end of stream.
	 */
	private long parseTime(final String line) {
		try {
			return Long.parseLong(line.trim());
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Always returns true; calls from handleEvent, actionPerformed and handleCommand run one at a
	 * time on the panel's lock. A value of -1 from a failed query leaves the slider alone.
	 * Reaching or passing the slider maximum either restarts from 0 (ctrlHeld during playback) or
	 * clears the flags and releases Play.
	 */
	private synchronized boolean updateSeekPosition(int ms) {
		if (paused || seeking || recording) {
			return true;
		}
		
		if (ms > -1) {
			seekSlider.setValue(ms);
			position = ms;
			
			// Check if looping should be done
			if (ms >= seekSlider.getMaximum()) {
				if (ctrlHeld && playing) {
					// Seeking to 0 and sending cont restarts the track; the position and slider
					// are reset locally rather than queried again.
					sendCommand("seek " + 0);
					updateTimeLabel(0);
					seekSlider.setValue(0);
					position = 0;
					sendCommand("cont");	
				} else {
					// Reset all states here
					paused = false;
					recording = false;
					playing = false;
					
					buttons[BTN_PLAY].setPressed(false);
					buttons[BTN_PLAY].setBackground(normalBackground);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Displays the given time.
	 * @param ms      Time in milliseconds.
	 */
	public void updateTimeLabel(int ms) {
		// Splits milliseconds into fields: 3723000 ms gives 1 h, 2 min, 3 s and the text
		// "01:02:03". Each field gets a leading zero below 10, hours above 99 just print more
		// digits, and -1 from a failed query shows 00:00:00.
		int hours   = ms / (1000 * 60 * 60);
		int minutes = ms % (1000 * 60 * 60) / (1000 * 60);
		int seconds = ms % (1000 * 60) / 1000;
		
		StringBuffer sb = new StringBuffer();
		sb.append((hours   < 10 ? "0" : "")).append(hours).append(':');
		sb.append((minutes < 10 ? "0" : "")).append(minutes).append(':');
		sb.append((seconds < 10 ? "0" : "")).append(seconds);
		timeLabel.setText(sb.toString());
	}
	
	/**
	 * Queries the server for the current delta time of the
	 * current track being played.
	 */
	public int getDeltaTime() {
		// Sends delta and reads one non-comment reply, wrapped at one day: 90000000 ms (25 h)
		// becomes 3600000 ms, so the int cast and the label stay in range. A missing or unparsable
		// reply yields -1, which updateSeekPosition ignores.
		try {
			sendCommand("delta");
			long delta = parseTime(readLine());
			if (delta >= MILLIS_PER_DAY) {
				delta = delta % MILLIS_PER_DAY;
			}
			return (int) delta;
		} catch (Exception ex) {
			System.err.println("VCRPanel:getDeltaTime " + ex);
			return -1;
		}
	}
	
	//////////////// --  Timer callback  -- \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	// 500 ms
	private boolean lengthRead;
	private ControlBar controls;
	
	public Object handleEvent(final Object marker, final Object time) {
		
		// Runs once per playback start, since startPlayback clears lengthRead. It reads the length
		// reply, sets it as the slider maximum and enables the slider and buttons; a length that
		// cannot be read or parsed closes the session.
		if (playbackMode && !lengthRead) {
			long length = 0;
			
			lengthRead = true;
			try {
                // Receive the length				
				sendCommand("length");
				length = Long.parseLong(readLine());
			}
			catch (Exception ex) {
				System.err.println("Error parsing length " + ex);
				close();
				return null;
			}
		
			// Enable the slider and set its bounds (minmax is inclusive)
			seekSlider.setEnabled(true);
			setButtonsEnabled(true, false);
			seekSlider.setMaximum((int) length);
			seekSlider.setMinimum(0);
		}
		
		// No polling while paused, dragging or idle; a recording only updates the label, because
		// its slider is disabled.
		if (paused || seeking || !(recording || playing)) {
			return null;
		}
		
		int ms = getDeltaTime();
		if (playing == true) {
			updateSeekPosition(ms);
		}

		updateTimeLabel(ms);
		return null;
	}
	
	//////////////// --  Connection  -- \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	public void connect(String host, int port) throws IOException {
		socket = new Socket(host, port);
		// The reader decodes with the platform default charset.
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		writer = socket.getOutputStream();
	}
	
	/**
	 * Each stream is closed in its own try, so a failure on one still lets the others close.
	 */
	public void closeSocket() {
		if (reader != null) {
			try {
				reader.close();
			}
			catch (IOException ex) {
				System.out.println("VCRPanel.closeSocket " + ex);
			}
		}
		if (writer != null) {
			try {
				writer.close();
			}
			catch (IOException ex) {
				System.out.println("VCRPanel.closeSocket " + ex);
			}
		}
		if (socket != null) {
			try {
				socket.close();
			}
			catch (IOException ignored) {}
		}
	}
		
	/**
	 * Send command to server.
	 */
	private void sendCommand(String command) {
		// Commands are dropped silently before a session starts and after close. Each one goes out
		// as one line ending in '\n', encoded with the platform default charset, and is flushed at
		// once.
		if (disconnected) {
			return;
		}
		try {
			writer.write((command + '\n').getBytes());
			writer.flush();
		}
		catch (IOException ex) { // Socket closed
			System.err.println("VCRPanel:sendToServer : Socket closed " + ex);
			close();
		} catch (Exception ex) {
			System.err.println("VCRPanel:sendToServer " + ex);
		}
	}

	/**
	 * Retrieve one line, skipping any commented lines from server.
	 */
	private String readLine() {
		// Lines starting with '#' are skipped; end of stream returns null.
		if (disconnected) {
			return null;
		}
		
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("#")) {
					return line;
				}
			}
			return line;
		}
		catch (IOException ex) { // Socket closed
			System.err.println("VCRPanel:readFromServer : Socket closed " + ex);
			close();
		} catch (Exception ex) {
			System.err.println("VCRPanel:readFromServer " + ex);
		}
		return line;
	}

	/**
	 * The teardown runs only on the first call, because disconnected is set first; this also stops
	 * nested sendCommand or readLine failures from re-entering it. The save prompt and the close
	 * event further down run on every call.
	 */
	public void close() {
		if (!disconnected) {
			disconnected = true;
			
			if (timerHandle != null) {
				timer.cancel(timerHandle);
			}
			
			if (playbackFile != null) {
				playbackFile.shutdown();
			}
			
			if (recordingFile != null) {
				recordingFile.stop();
			}
			
			//buttons.Stop
			buttons[BTN_STOP].release();
			
			//Index field
			if (controls != null) {
				// Changed index text is taken from the controls before they are cleared below. The
				// prompt is skipped for a recording that will be saved, and choosing the first
				// option (OK_OPTION, 0) writes the index with saveIndex.
				if (controls.hasIndexChanged()) {
					indexText = controls.getIndexText();
					controls.refresh();
					
					if (!saveAfterRecord) {
						// Alert user to store index in recording
						int userOption = JOptionPane.showOptionDialog(frame,
							storeIndexMessage,
							storeIndexHeader,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							DialogOptions.confirmOptions,
							DialogOptions.confirmOptions[0]);
						if (userOption == JOptionPane.OK_OPTION) {
							saveIndex();
						}
					}
				}
				// Resets the index controls, so the next session starts with a hidden, empty
				// index.
				controls.clearIndex();
				controls.setIndexEnabled(false);
				controls.setIndexVisible(false);
				controls.setIndexText(null);
			}
			
			closeSocket();
			
			setButtonsEnabled(false, false);
			
			// Disable the slider
			seekSlider.setEnabled(false);
		}
		
		// Only for a local recording started with saveAfter. It sums the size of every file in the
		// recording directory for the prompt: 2500000 bytes appears as "2.5" in the MB message and
		// 500000 bytes as "500" in the KB message.
		if (saveAfterRecord) {
			String recPath = recordingFile.getPath();
			
			// Get the total size
			File recDir = new File(recPath);
			File[] recordings = recDir.listFiles();
			String messageTmp = null;
			long size = 0;
			
			for (int i=0; i < recordings.length; i++) {
				size += recordings[i].length();
			}
			
			// Alert user
			if (size > 1000000) {
				messageTmp = Messages.format(saveMbMessage, String.valueOf(size / 100000 / 10.0));
			}
			else {
				messageTmp = Messages.format(saveKbMessage, String.valueOf(size / 1000));
			}
			// promptSave returns true once the recording was saved or discarded, so the temporary
			// directory is deleted and the close event fired. false (dialog closed without a
			// choice) keeps the directory and leaves saveAfterRecord true, which suppresses the
			// close event.
			if (promptSave(messageTmp, recPath)) {
				// Don't keep the recording directory
				saveAfterRecord = false;
			}
			else {
				// Keep recording directory
				saveAfterRecord = true;
			}
			
			// Delete directory
			if (saveAfterRecord == false) {
				// After a successful save, saveRecording has already removed these files, so the
				// exists checks skip them.
				for (int i=0; i < recordings.length; i++) {
					if (recordings[i].exists() && recordings[i].delete() == false) {
						System.err.println("Error deleting temporary recording file '" + recordings[i].getPath() + "'");
					}
				}
				if (recDir.exists() && recDir.delete() == false) {
					System.err.println("Error deleting temporary recording directory '" + recDir.getPath() + "'");
				}
			}
		}
		
		// Listeners receive an ActionEvent with this panel as source and the command "close".
		if (saveAfterRecord == false) {
			// Send CLOSE actionevent
			fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
		}
	}
	
	/**
	 * Prompt user for action on a just-completed recording:
	 * <ul><li>Discard</li><li>Save (choose location)</li></ul>
	 * If user chose to save, a filechooser (OS native on mac)
	 * will be shown, and then files are saved accordingly.
	 * @return Whether to close, true if it should close.
	 */
	private boolean promptSave(String message, String recPath) {
		// Save maps to OK_OPTION (0) and Discard to NO_OPTION (1).
		final Object[] options = { saveLabel, discardLabel };
		
		// Prompt user for save/discard
		int userOption = JOptionPane.showOptionDialog(frame,
			message,
			saveRecordingHeader,
			JOptionPane.YES_NO_OPTION,
			JOptionPane.INFORMATION_MESSAGE,
			null,
			options,
			options[0]);
			
		// Get default name of recording
		StringBuffer sb = new StringBuffer("rec_");
		// The default name is "rec_", the digits of the short date, '_', then the digits of the
		// short time, so locale separators such as '/', '.' or ':' are dropped.
		DateFormat dateF = DateFormat.getDateInstance(DateFormat.SHORT);
		DateFormat timeF = DateFormat.getTimeInstance(DateFormat.SHORT);
		String date = dateF.format(new Date());
		String time = timeF.format(new Date());
		
		for (int i=0; i < date.length(); i++) {
			if (Character.isDigit(date.charAt(i))) {
				sb.append(date.charAt(i));
			}
		}
		sb.append('_');
		for (int i=0; i < time.length(); i++) {
			if (Character.isDigit(time.charAt(i))) {
				sb.append(time.charAt(i));
			}
		}
		
		// Default location of this recording
		File defaultSave = new File(FileSystemView.getFileSystemView().getDefaultDirectory(),
										sb.toString());
		FileDialog fileDlg = null;
		JFileChooser fileChooser = null;
		
		// Alert user while there is still a problem with saving
		while (userOption == JOptionPane.OK_OPTION) {
			// Standard save directory selection dialogs
			File saveDir = null;
			
			// The native FileDialog returns a typed file name, which becomes the new recording
			// directory inside the chosen folder.
			if (PlatformCheck.isSupported() && OS.isBrushedMetal()) {
				// Mac display
				if (fileDlg == null) {
					fileDlg = new FileDialog(frame, saveRecordingHeader);
					fileDlg.setMode(FileDialog.SAVE);
					// The dialog is created once and reused, with its last selection, on retries.
					fileDlg.setDirectory(defaultSave.getParent());
					fileDlg.setFile(defaultSave.getName());
				}
				fileDlg.setVisible(true);
				String rec = fileDlg.getFile();
				if (rec == null) {
					// Selection was cancelled
					return true;
				}
				// Recording name typed
				saveDir = new File(fileDlg.getDirectory(), rec);
			}
			else {
				// Swing FileChooser
				if (fileChooser == null) {
					fileChooser = new JFileChooser();
					fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
					fileChooser.setDialogTitle(saveRecordingHeader);
					// The chooser selects directories; the selected entry's parent and name become
					// the target folder and directory name for saveRecording.
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fileChooser.setMultiSelectionEnabled(false);
					fileChooser.setSelectedFile(defaultSave);
					FileChooserUI ui = fileChooser.getUI();
					// Prefills the file-name field with the default name when the look and feel
					// uses BasicFileChooserUI.
					if (ui instanceof BasicFileChooserUI) {
						((BasicFileChooserUI) ui).setFileName(defaultSave.getName());
					}
				}
				int result = fileChooser.showSaveDialog(frame);
				switch (result) {
					case JFileChooser.APPROVE_OPTION :
						saveDir = fileChooser.getSelectedFile();
						break;
					case JFileChooser.ERROR_OPTION :
						// An error result propagates as a RuntimeException carrying the selected
						// file.
						throw new RuntimeException(String.valueOf(fileChooser.getSelectedFile()));
					case JFileChooser.CANCEL_OPTION :
					default: 
						// Selection was cancelled
						return true;
				}
			}
			
			// Try moving files
			userOption = saveRecording(saveDir.getParent(), saveDir.getName(), recPath);
		} // end while
			
		// Check user final choice
		if (userOption == JOptionPane.NO_OPTION) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns NO_OPTION (1) after everything is copied and the temporary files are removed, or, on
	 * a failure, the user's try-again (0) or discard (1) answer from showChoiceDialog. Spaces
	 * become underscores only in file names: "My show" is saved as My_show/My_show.sdp while the
	 * session name stays "My show".
	 */
	private int saveRecording(String parentPath, String recName, String recPath) {
		String dirName = recName.replace(' ', '_');
		File newDir = new File(parentPath, dirName);
		File newSdp = new File(newDir, dirName + ".sdp");
		
		// Retrieve and update the sdp
		File recDir = new File(recPath);
		// The existing sdp is named after the temporary directory and is read before anything is
		// created, so the new copy carries the updated name.
		File sdp = new File(recPath, recDir.getName() + ".sdp");
		SessionDescription session = SessionDescription.fromPath(sdp.getPath());
		session.name = recName;
		
		// Make directory
		if (!newDir.mkdirs()) {
			return showChoiceDialog(recordErrorHeader, createDirMessage);
		}
		
		// Create the new sdp
		try {
			FileWriter writer = new FileWriter(newSdp);
			writer.write(session.toString());
			writer.flush();
			writer.close();
		}
		catch (IOException e) {
			return showChoiceDialog(recordErrorHeader, diskSpaceMessage);
		}
		
		// Copy recording files
		File[] recordings = recDir.listFiles();
		// .sdp files are skipped because the rewritten one is already in place. The first failed
		// copy stops with a dialog and leaves the originals where they are.
		for (int i=0; i < recordings.length; i++) {
			if (!recordings[i].getName().endsWith(".sdp")) {
				File file = new File(newDir, recordings[i].getName());
				if (!copyFile(recordings[i], file)) {
					String messageTmp = Messages.format(saveMoveFailedMessage, recordings[i].getName());
					return showChoiceDialog(recordErrorHeader, messageTmp);
				}
			}
		}
		
		// Delete recording files and directory
		for (int i=0; i < recordings.length; i++) {
			recordings[i].delete();
		}
		recDir.delete();
		
		// Saved successfully; ends the save loop
		return JOptionPane.NO_OPTION;
	}
	
	public boolean startPlayback(final String fixpointDir, final MtpClient server, final SessionDescription session,
									final int repeatMode, boolean beginPaused, boolean autoEnable, CipherSpec transport) {
		// Returns false if the session could not start. On success the index is loaded, the 500 ms
		// poll is rescheduled and, unless beginPaused, Play is pressed on the event thread;
		// playbackMode is set first so isPlaying and the first timer tick see the new mode.
		playbackMode = true;
		
		if (server == null) {
			// Start local playback
			PlaybackSettings config = new PlaybackSettings(fixpointDir, Integer.MIN_VALUE, -1);
			config.compressed = true;
			// A repeatMode of 0 marks the local playback as live; any other value clears it.
			config.live = (repeatMode == 0 ? true : false);
			config.secure = false;
			config.description = "Local VCR at " + NetUtil3.getLocalHostName();
			config.transport = transport;
			
			InputStream is;
			OutputStream os;
			try {
				// The session's streams take the place of socket streams, so sendCommand and
				// readLine talk to the local player just as to a remote one.
				playbackFile = new PlaybackSession(session, config);
				is = playbackFile.getInputStream();
				os = playbackFile.getOutputStream();
				reader = new BufferedReader(new InputStreamReader(is));
				writer = os;
			} catch (PlaybackException ex) {
				System.err.println("Error starting playback <" + ex.getMessage() + ">");
				showErrorMessage(playbackErrorHeader, decryptErrorMessage);
				close();
				return false;
			} catch (DecryptException ex) {
				System.err.println("Error starting playback <" + ex.getMessage() + ">");
				showErrorMessage(playbackErrorHeader, playbackErrorMessage);
				close();
				return false;
			} catch (Exception e) {
				System.err.println("VCRPanel: Error starting local playback <" + e + ">");
				if (playbackFile != null) {
					playbackFile.shutdown();
				}
				return false;
			}
		
			// disconnected is cleared only after the streams exist, so the failure paths above
			// leave commands disabled.
			disconnected = false;
			// Local sessions keep their index in a file named INDEX inside the fixpoint directory.
			fileName = fixpointDir + File.separator + "INDEX";
		}
		else {
			// Start remote playback
			remoteServer = server;
			String hostPort = server.startPlayback(fixpointDir, session, beginPaused);
			if (hostPort == null) {
				System.err.println("VCRPanel: Error starting remote playback.");
				return false;
			}
			
			// The server answers in the form host/port: the text before the first '/' is the host
			// and the rest is parsed as the port.
			int si = hostPort.indexOf('/');
			String host = hostPort.substring(0, si);
			int port = Integer.parseInt(hostPort.substring(si + 1));
			try {
				connect(host, port);
			}
			catch (IOException e) {
				System.err.println("VCRPanel: Error starting remote playback <" + e + ">");
				return false;
			}
		
			disconnected = false;
			// Remote procedure only uses fixpoint as file name
			fileName = fixpointDir;
		}

		// Load index
		loadIndex();
		// The index button follows autoEnable. A loaded index is always enabled; a missing one
		// starts empty and is enabled only with autoEnable.
		controls.setIndexVisible(autoEnable);
		if (indexText != null) {
			// Show the loaded index
			controls.setIndexText(indexText);
			controls.setIndexEnabled(true);
			controls.refresh();
		}
		else {
			// No index yet, start with an empty one
			controls.setIndexText("");
			controls.setIndexEnabled(autoEnable);
		}
		
		// Start timer (0.5 seconds)
		if (timerHandle != null) {
			timer.cancel(timerHandle);
		}
		// Clearing lengthRead makes the next tick query the new track length.
		lengthRead = false;
		timerHandle = timer.schedule(this, "VCR", 500);
		
		// A playback that is not to begin paused starts as a press of Play does, on the event thread.
		if (!beginPaused) {
			// The synthetic SELECTED event runs itemStateChanged's Play branch, which sets playing
			// and sends cont unless paused.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					buttons[BTN_PLAY].setPressed(true);
					itemStateChanged(new ItemEvent(buttons[BTN_PLAY], ItemEvent.ITEM_STATE_CHANGED, buttons[BTN_PLAY], ItemEvent.SELECTED));
				}
			});
		}
		return true;
	}
	
	public void startRecording(final String fixpointDir, final MtpClient server, final SessionDescription session, CipherSpec transport, boolean saveAfter) {
		// Like startPlayback, but with Rew, Fwd and Play disabled and the slider off. Failures are
		// only printed, and the method returns without clearing disconnected; saveAfterRecord
		// changes only for local recordings.
		playbackMode = false;
		
		if (server == null) {
			// Record locally
			this.saveAfterRecord = saveAfter;
			PlaybackSettings config = new PlaybackSettings(fixpointDir, Integer.MIN_VALUE, -1, false);
			config.compressed = true;
			config.secure = false;
			config.description = "Local VCR at " + NetUtil3.getLocalHostName();
			config.transport = transport;
			
			recordingFile = new RecordingSession(session, config);
			config.vcrId.controlPort = recordingFile.getPosition();
			
			String path = recordingFile.getPath();
			
			// Store access settings for the recording directory
			AccessRestriction.store(
				new File(path),
				969,
				"nobody",
				"none"
			);
			
			InputStream is;
			OutputStream os;
			is = recordingFile.getInputStream();
			os = recordingFile.getOutputStream();
			// The recording session's streams take the place of socket streams, as in local
			// playback.
			reader = new BufferedReader(new InputStreamReader(is));
			writer = os;
		}
		else {
			// Record remotely
			String hostPort = server.startRecording(fixpointDir, session);
			if (hostPort == null) {
				System.err.println("VCRPanel: Error when starting remote recording.");
				return;
			}
			
			int si = hostPort.indexOf('/');
			String host = hostPort.substring(0, si);
			int port = Integer.parseInt(hostPort.substring(si + 1));
			try {
				connect(host, port);
			}
			catch (IOException e) {
				System.err.println("VCRPanel: Error when starting remote recording <" + e + ">");
				return;
			}
		}
		setButtonsEnabled(true, true);
		seekSlider.setEnabled(false); // No seeking while recording
		// Commands are enabled only now, after the streams are in place.
		disconnected = false;
		
		// Start timer (0.5 seconds)
		if (timerHandle != null) {
			timer.cancel(timerHandle);
		}
		timerHandle = timer.schedule(this, "VCR", 500);
	}
	
	/**
	 * Only returns true if recording.
	 */
	public boolean isRecording() {
		// playbackMode from the last start call decides which flag counts, so the flag of the
		// other mode is ignored.
		return !playbackMode && recording;
	}
	
	/**
	 * Only returns true if playing back.
	 */
	public boolean isPlaying() {
		return playbackMode && playing;
	}
	
	/** From last call to payback or record, the filename of the recording.
		Either its the file-name or the fix-point in the title of a 
		MtpServer. That is, a file-name or MTP fix-point. */
	private String fileName = null;
	/**
	 * Index text shared by loadIndex, saveIndex, handleCommand and close; null means no index was
	 * found or reading it failed.
	 */
	private String indexText = null;
	
	/**
	 * Load the index from either local storage or a remote file.
	 */
	private void loadIndex() {
		// The remote index is requested as "<fileName>?get_index" and decoded with the platform
		// default charset; any exception leaves null.
		if (remoteServer != null) {
			try {
				byte buf[] = remoteServer.sendRequest(fileName + '?' + "get_index");
				indexText = (buf != null ? new String(buf) : null);
			} catch (Exception ex) {
				indexText = null;
			}
		} else {
			// Try for local file
			indexText = null;
			// Before any session has started fileName is null, and ./INDEX in the working
			// directory is used.
			File indexFile = new File((fileName != null ? fileName : (
										'.' + File.separator + "INDEX")));
			
			if (indexFile.exists() && indexFile.canRead()) {
				InputStream reader = null;
				try {
					byte[] buf;
					reader = new FileInputStream(indexFile);
					// The buffer is sized from available() and filled by a single read.
					buf = new byte[reader.available()];
					reader.read(buf, 0, buf.length);
					indexText = new String(buf, 0, buf.length);
					reader.close();
				} catch (IOException ioe) {
					indexText = null;
				}
			}
		}
	}

	/**
	 * Save the index to either local storage or a remote file.
	 */
	private void saveIndex() {
		// Remotely, a null indexText sends a null body. Locally, nothing is written when indexText
		// is null, and a write failure shows an error dialog naming the file.
		if (remoteServer != null) {
			try {
				remoteServer.sendRequestWithBody(fileName + '?' + "put_index",
							   (indexText != null ? indexText.getBytes() : null));
			} catch (Exception ex) {
				System.err.println("Error saving index file : " + fileName);
			}
		} else {
			// Try for local file
			File indexFile = new File((fileName != null ? fileName : (
										'.' + File.separator + "INDEX")));
			
			if (indexText != null) {
				OutputStream writer = null;
				try {
					writer = new FileOutputStream(indexFile);
					writer.write(indexText.getBytes());
					writer.flush();
					writer.close();
				} catch (IOException ioe) {
					String messageTmp = Messages.format(saveIndexMessage, indexFile.getName());
					showErrorMessage(saveIndexHeader, messageTmp);
				}
			}
		}
	}
	
	/**
	 * Copy a file.
	 */
	private boolean copyFile(File oldFile, File newFile) {
		// Returns false if the source is unreadable, the target is not writable, or any
		// IOException occurs. createNewFile leaves an existing target in place, and
		// FileOutputStream then truncates it; data is copied in 1024-byte chunks.
		try {
			if (!oldFile.canRead()) {
				return false;
			}
			
			int bytesRead;
			newFile.createNewFile();
			
			if (!newFile.canWrite()) {
				return false;
			}
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(oldFile));
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(newFile));
			
			byte[] buf = new byte[1024];
			while (true) {
				if ((bytesRead = in.read(buf, 0, buf.length)) == -1) {
					// End of file
					break;
				}
				if (bytesRead > 0) {
					out.write(buf, 0, bytesRead);
				}
			}
			
			out.flush();
			try {
				out.close();
			}
			catch (IOException ignored1) { } 
			
			try {
				in.close();
			}
			catch (IOException ignored2) { }
		}
		catch (IOException ioe) {
			System.err.println("Error saving recording file: " + newFile);
			ioe.printStackTrace();
			return false;
		}
		return true;
	}	
	
	/**
	 * Shows a try again/discard choice for saving errors.
	 */
	private int showChoiceDialog(String errHeader, String errMessage) {
		// Show choice win accordingly
		final Object[] options = { tryAgainLabel, discardLabel };
		
		// Prompt user for try again/discard
		int userOption = JOptionPane.showOptionDialog(frame,
			errMessage,
			errHeader,
			JOptionPane.YES_NO_OPTION,
			JOptionPane.INFORMATION_MESSAGE,
			null,
			options,
			options[0]);
		
		// Return user option
		return userOption;
	}
	
	/**
	 * Shows an error message.
	 */
	private void showErrorMessage(String errHeader, String errMessage) {
		JOptionPane.showOptionDialog(frame,
			errMessage,
			errHeader,
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.ERROR_MESSAGE,
			null,
			DialogOptions.okOptions,
			DialogOptions.okOptions[0]);
	}
	
	//////////////// --  Eventhandling  -- \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	public void addActionListener(ActionListener l) {
		// AWTEventMulticaster.add returns the other argument when one is null, so the first add
		// stores l itself.
		actionListeners = AWTEventMulticaster.add(actionListeners, l);
	}
	
	public void removeActionListener(ActionListener l) {
		actionListeners = AWTEventMulticaster.remove(actionListeners, l);
	}
	
	/**
	 * Delivers the event at once on the calling thread to every registered listener; close uses it
	 * for the "close" command.
	 */
	public void fireActionEvent(ActionEvent e) {
		if (actionListeners != null) {
			actionListeners.actionPerformed(e);
		}
	}

	public Frame getFrame() { return frame; }
	
	////////////// DEBUGGER \\\\\\\\\\\\\\\

	public static void main(String[] args)  {
		// Test entry point: failures to set the system look and feel are ignored, and since no
		// session is started all buttons stay disabled.
		String className = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(className);
		}
		catch (Exception exc) { }
		
		// Display a test-frame with a VCRPanel
		JFrame frame = new JFrame("VCRPanel test");
		VcrPanel vcrPanel = new VcrPanel(frame);
		frame.getContentPane().add(vcrPanel);
		frame.pack();
		frame.show();
    }
	
}
