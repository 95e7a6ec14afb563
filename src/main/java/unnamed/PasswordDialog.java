package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Document;

import prineto.util.OS;

/**
 * Modal or modeless prompt for a key, with an optional second field that must repeat it. After it
 * hides, isAccepted distinguishes OK from cancel, Escape or closing the window.
 */
public class PasswordDialog extends JDialog implements ActionListener, WindowListener {
	/**
	 * Created once when the class loads, and shared as the owner of every dialog built without a
	 * frame.
	 */
	private static final Frame defaultOwner = new BaseFrame();
	private static final String cancelActionCommand = "cancel_accelerator";
	private static final String okActionCommand = "ok_accelerator";
	/**
	 * Used by every constructor that takes no minimum length.
	 */
	private static final int defaultMinLength = 6;

	// Components and state.
	public Frame owner;
	public JButton okButton;
	public JButton cancelButton;
	public JPasswordField keyField;
	public JPasswordField confirmField;
	public int minKeyLength;
	public boolean confirmRequired;
	public boolean accepted;

	public PasswordDialog(String title, boolean modal) {
		this(defaultOwner, title, null, modal, false, defaultMinLength);
	}

	public PasswordDialog(String title, String message, boolean modal) {
		this(defaultOwner, title, message, modal, false, defaultMinLength);
	}

	public PasswordDialog(Frame frame, String title, boolean modal) {
		this(frame, title, null, modal, false, defaultMinLength);
	}

	public PasswordDialog(Frame frame, String title, String message, boolean modal) {
		this(frame, title, message, modal, false, defaultMinLength);
	}

	public PasswordDialog(Frame frame, String title, String message, boolean modal, boolean confirm) {
		this(frame, title, message, modal, confirm, defaultMinLength);
	}

	public PasswordDialog(Frame frame, String title, String message, boolean modal, boolean confirm, int minLength) {
		// Call the superclass' constructor.
		super(frame, title, modal);

		// Save the owner frame.
		owner = frame;

		// Save the flags.
		confirmRequired = confirm;
		// minKeyLength drives both the note appended to the message and validateInput. Above 1
		// uses the plural texts, exactly 1 the singular ones, and 0 or less adds no note and lets
		// an empty key through.
		minKeyLength = minLength;

		// Get the localization resources.
		ResourceBundle res = Messages.getBundle();

		// Get the content pane.
		Container root = getContentPane();

		// Create a layout manager.
		GridBagLayout gridBagLayout = new GridBagLayout();
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		// Set the layout for the dialog.
		root.setLayout(gridBagLayout);

		// If there is a message, create the label and add the components.
		JTextArea messageArea = null;
		if (message != null) {
			// Append the minimum length note to the message.
			if (minLength > 1) {
				String sMessage = res.getString("minimumCharacterMessage");
				message = message + "\n\n" + MessageFormat.format(sMessage, new Object[] { new Integer(minLength) });
			}
			else if (minLength > 0) {
				message = message + "\n\n" + res.getString("minimumOneCharacterMessage");
			}

			// Create the message area.
			messageArea = TextAreaFactory.createTextArea();
			messageArea.setEditable(false);
			messageArea.setBackground(root.getBackground());
			messageArea.setFont(root.getFont());
			messageArea.setHighlighter(null);

			// Wrap the message.
			int WRAP_AFTER = 45;
			// Breaks a line after its last whitespace once it runs past 45 characters. A newline
			// resets the count. A run of more than 45 characters with no whitespace stays
			// unbroken, because index is -1.
			StringBuffer text = new StringBuffer(message);
			int count = 0;
			int index = -1;
			for (int i = 0; i < text.length(); i++) {
				if (Character.isWhitespace(text.charAt(i))) {
					if (text.charAt(i) == '\n') {
						count = 0;
						index = -1;
					}
					else {
						index = i;
					}
				}
				if (count > WRAP_AFTER && index != -1) {
					// The newline goes in at or before i, shifting the current character one place
					// right. i++ keeps i on that character, and count restarts from the characters
					// after the break.
					text.insert(index + 1, '\n');
					count = i - index;
					i++;
					index = -1;
				}
				count++;
			}
			messageArea.setText(text.toString());
		}

		// Add the key label.
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;

		if (messageArea != null) {
			gridBagConstraints.gridwidth = 1;
			if (messageArea != null) {
				// With a message, the fields start at row 1. Row 0 is left for the message area,
				// which is added last with gridy reset to 0.
				gridBagConstraints.gridy++;
			}
			gridBagConstraints.insets = new Insets(3, 10, 3, 5);
		}
		else {
			// Without a message the key row is at the top, and this 20-pixel top inset gives the
			// space above it.
			gridBagConstraints.insets = new Insets(20, 10, 3, 5);
		}

		JLabel keyLabel = new JLabel(res.getString("cryptoKeyLabel") + ":");
		gridBagLayout.setConstraints(keyLabel, gridBagConstraints);
		root.add(keyLabel);

		// Add the key field.
		gridBagConstraints.gridx = 1;
		// Keeps the label's top inset so the field lines up with its label. The left inset is 0
		// because the label already has 5 on its right.
		gridBagConstraints.insets = new Insets(gridBagConstraints.insets.top, 0, 3, 10);

		keyField = new JPasswordField(15);
		keyField.requestFocus();

		gridBagLayout.setConstraints(keyField, gridBagConstraints);
		root.add(keyField);

		// If specified, add the confirm label and key field.
		if (confirm) {
			// Add the confirm label.
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy++;
			gridBagConstraints.insets = new Insets(3, 10, 3, 5);

			JLabel confirmLabel = new JLabel(res.getString("confirmLabel") + ":");
			gridBagLayout.setConstraints(confirmLabel, gridBagConstraints);
			root.add(confirmLabel);

			// Add the confirm key text field.
			gridBagConstraints.gridx = 1;
			gridBagConstraints.insets = new Insets(3, 0, 3, 10);

			confirmField = new JPasswordField(15);
			confirmField.requestFocus();

			gridBagLayout.setConstraints(confirmField, gridBagConstraints);
			root.add(confirmField);
		}

		// Add the buttons in their own button panel.
		Container buttonPanel;

		// The brushed-metal panel is used only when both checks hold. Either panel centres the
		// buttons with 5 pixels between them.
		if (PlatformCheck.isSupported() && OS.isBrushedMetal()) {
			buttonPanel = new BrushedMetalPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		}
		else {

			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		}

		// Create the buttons.
		okButton = new JButton(res.getString("okButtonName"));
		cancelButton = new JButton(res.getString("cancelButtonName"));

		// Make the buttons the same size.
		if (okButton.getPreferredSize().width > cancelButton.getPreferredSize().width) {
			cancelButton.setPreferredSize(okButton.getPreferredSize());
		}
		else {
			okButton.setPreferredSize(cancelButton.getPreferredSize());
		}

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		// Add the button panel.
		gridBagConstraints.gridx = 0;
		// The button row is one past the last field row. gridwidth 2 makes it span both columns.
		gridBagConstraints.gridy++;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		gridBagConstraints.gridwidth = 2;

		gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
		root.add(buttonPanel);

		// Add the message label.
		if (messageArea != null) {
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.fill = GridBagConstraints.NONE;
			gridBagConstraints.gridx = 0;
			// Added last but placed at row 0, above the fields and across both columns. NONE fill
			// keeps the area at its wrapped size.
			gridBagConstraints.gridy = 0;
			gridBagConstraints.insets = new Insets(20, 10, 20, 10);
			gridBagConstraints.gridwidth = 2;

			gridBagLayout.setConstraints(messageArea, gridBagConstraints);
			root.add(messageArea);
		}

		// Call pack() to make the dialog reflect the newly set sizes.
		pack();

		// Pack once more.
		pack();

		// Move the focus from the cancel button to the key field.
		cancelButton.setNextFocusableComponent(keyField);

		// Set the default button for this dialog to the okButton.
		getRootPane().setDefaultButton(okButton);

		// Add the action listeners for the buttons.
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		addWindowListener(this);

		// Add the key listeners for the text fields.
		keyField.addActionListener(this);
		// Escape is bound with cancelActionCommand under WHEN_IN_FOCUSED_WINDOW, so it cancels
		// wherever the focus is. actionPerformed recognizes it by the command, not the source.
		keyField.registerKeyboardAction(this, cancelActionCommand, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		if (confirm) {
			// confirmField exists only when confirm is true, so its listeners are added only then.
			confirmField.addActionListener(this);
			confirmField.registerKeyboardAction(this, cancelActionCommand, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		}

		// Register the keyboard action to close the dialog.
		cancelButton.registerKeyboardAction(this, cancelActionCommand, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	// Method to set the key's document.
	public void setKeyDocument(Document doc) {
		// A null document, or a field that was never built, leaves the field unchanged.
		if (keyField != null && doc != null) {
			keyField.setDocument(doc);
		}
	}

	// Method to set the confirm key's document.
	public void setConfirmDocument(Document doc) {
		if (confirmField != null && doc != null) {
			confirmField.setDocument(doc);
		}
	}

	// Override the setVisible() method to correctly position this dialog.
	public void setVisible(boolean show) {
		// Only set the location if we are in fact being made visible.
		if (show) {
			Dimension size = getSize();
			// The dialog is positioned over owner on every show, using its current packed size.
			Point location = FontNameResolver.locationFor(owner, size);
			setLocation(location);

			// Request the keyboard focus for the key fields.
			if (confirmRequired) {
				// The key field is asked last, so the final focus request goes to it even when a
				// confirm field exists.
				confirmField.requestFocus();
			}

			keyField.requestFocus();
		}

		// Call the superclass' method.
		super.setVisible(show);
	}

	// Method to query if the dialog was accepted or cancelled.
	public boolean isAccepted() {
		return accepted;
	}

	// Method to return the key as a character array.
	public char[] getKey() {
		// Returns the key field's current text whether or not the dialog was accepted.
		return keyField.getPassword();
	}

	// Method to set the key string.
	public void setKeyText(String key) {
		keyField.setText(key);
	}

	// Private method to validate the input of the text fields.
	private boolean validateInput(boolean showHint) {
		// Get the localization resources.
		ResourceBundle res = Messages.getBundle();

		// Get the text fields' text.
		char[] key = keyField.getPassword();

		String header;
		String message;

		// Inspect the key length.
		if (key == null || key.length < minKeyLength) {
			// With a minimum of 0 or less, neither message branch runs, so this failure returns
			// false without showing a dialog.
			header = res.getString("keyTooShortHeader");
			if (minKeyLength > 1) {
				message = MessageFormat.format(res.getString("insuffiecientKeyLengthMessage"), new Object[] { new Integer(minKeyLength) });
				JOptionPane.showOptionDialog(this, message, header, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
			}
			else if (minKeyLength > 0) {
				message = res.getString("insufficientKeyLengthOneMessage");
				JOptionPane.showOptionDialog(this, message, header, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
			}

			// Set the initial focus to the key field.
			if (showHint) {
				// showHint only decides whether focus moves to the failing field. The error dialog
				// is shown either way.
				keyField.requestFocus();
			}
			return false;
		}

		// Make sure that confirm key matches the primary key.
		if (confirmRequired) {
			header = res.getString("keyConfirmFailedHeader");
			message = res.getString("confirmKeyFailedMessage");
			char[] confirmKey = confirmField.getPassword();
			// A confirm entry shorter than the minimum gets the mismatch message, not the
			// too-short one.
			if (confirmKey == null || confirmKey.length < minKeyLength) {
				JOptionPane.showOptionDialog(this, message, header, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);

				// Set the initial focus to the confirm field.
				if (showHint) {
					confirmField.requestFocus();
				}
				return false;
			}

			// Ok, we have two keys. Check if they match.
			if (confirmKey.length != key.length) {
				// Lengths are compared first, then the characters one by one, stopping at the
				// first difference. Both cases show the same mismatch message.
				JOptionPane.showOptionDialog(this, message, header, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
				return false;
			}
			else {
				for (int i = 0; i < key.length; i++) {
					if (confirmKey[i] != key[i]) {
						JOptionPane.showOptionDialog(this, message, header, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
						return false;
					}
				}
			}
		}

		// All is good with the world.
		return true;
	}

	// ActionListener method that handles the buttons, the key fields and the escape key.
	public void actionPerformed(ActionEvent ae) {
		// Cancel is checked first. When validation fails on OK or Enter, the dialog stays visible
		// and accepted keeps its previous value.
		Object source = ae.getSource();

		// Check if the source was the cancelButton or if ESCape was pressed.
		if (source == cancelButton || ae.getActionCommand().equals(cancelActionCommand)) {
			// Set the state as NOT accepted.
			accepted = false;

			// Set the dialog to invisible.
			setVisible(false);
		}

		// Check if the source was the okButton or one of the key fields.
		else if (source == okButton || source == keyField || (confirmRequired && source == confirmField)) {
			// Validate all the text fields.
			if (validateInput(true)) {
				// Set the state of the dialog to accepted.
				accepted = true;

				// Hide the dialog.
				setVisible(false);
			}
		}
	}

	// WindowListener method called when this dialog is being closed.
	public void windowClosing(WindowEvent winEvt) {
		// Check if the source was this dialog.
		if (winEvt.getWindow() == this) {
			// Set the state as NOT accepted.
			accepted = false;

			// Set the dialog to invisible.
			setVisible(false);
		}
	}

	// WindowListener method that is NOT implemented.
	public void windowOpened(WindowEvent winEvt) {
	}

	// WindowListener method that is NOT implemented.
	public void windowClosed(WindowEvent winEvt) {
	}

	// WindowListener method that is NOT implemented.
	public void windowIconified(WindowEvent winEvt) {
	}

	// WindowListener method that is NOT implemented.
	public void windowDeiconified(WindowEvent winEvt) {
	}

	// WindowListener method that is NOT implemented.
	public void windowActivated(WindowEvent winEvt) {
	}

	// WindowListener method that is NOT implemented.
	public void windowDeactivated(WindowEvent winEvt) {
	}
}
