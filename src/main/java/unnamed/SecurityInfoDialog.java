package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.InvalidParameterException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

// Dialog that shows the encryption settings of each module in its own tab.
public final class SecurityInfoDialog extends BaseFrame implements ActionListener {

	// -- Private Data --
	// Localizable names for visual elements.
	private static final String dismissButtonLabel;
	private static final String audioTabTooltip;
	private static final String controlTabTooltip;
	private static final String videoTabTooltip;
	private static final String wbTabTooltip;
	private static final String wbbeTabTooltip;
	private static final String webTabTooltip;
	private static final String algorithmLabel;
	private static final String blockModeLabel;
	private static final String strengthLabel;
	private static final String paddingLabel;
	private static final String providerLabel;
	private static final String encryptionBorderHeader;
	private static final String securityInfoTitle;
	private static final String controlTabName;
	private static final String wbTabName;
	private static final String wbbeTabName;
	private static final String webTabName;
	private static final String videoPrefTitle;
	private static final String audioPrefTitle;
	/**
	 * Every cleared value starts with a space, matching the space showCipherInfo puts before
	 * filled-in values, so both kinds of text start at the same offset inside the gray border.
	 */
	private static final String noneText = " NONE";
	private static final String dashText = " -";
	private static final String dashTextTwo = " -";
	private static final String dashTextThree = " -";
	private static final String dashTextFour = " -";
	/**
	 * Must match the six addTabPanel calls in the constructor and the indices 0 to 5 that
	 * tabIndexFor returns. Every per-tab array is sized from it.
	 */
	private static final int tabCount = 6;

	// Labels for the value fields.
	private final JLabel algorithmValues[];
	private final JLabel blockModeValues[];
	private final JLabel providerValues[];
	private final JLabel paddingValues[];
	private final JLabel implementationValues[];

	// A tabbed pane for the different modules.
	// This window has six fixed tabs.
	private final JTabbedPane tabbedPane;
	private final JPanel tabPanels[];

	// JButton and a panel for the close button.
	private final JPanel buttonPanel;
	private final JButton dismissButton;

	// Static initializer. Retrieves the strings from the localization resource.
	static {
		// Get the resource bundle and load the strings.
		ResourceBundle res = Messages.getBundle();

		// Get the strings.
		dismissButtonLabel = res.getString("dismissButtonName");
		audioTabTooltip = res.getString("audioTabTooltip");
		controlTabTooltip = res.getString("controlTabTooltip");
		videoTabTooltip = res.getString("videoTabTooltip");
		wbTabTooltip = res.getString("wbTabTooltip");
		wbbeTabTooltip = res.getString("wbbeTabTooltip");
		webTabTooltip = res.getString("webTabTooltip");
		algorithmLabel = res.getString("algorithmLabel");
		blockModeLabel = res.getString("blockModeLabel");
		strengthLabel = res.getString("strengthLabel");
		paddingLabel = res.getString("paddingLabel");
		providerLabel = res.getString("providerLabel");
		encryptionBorderHeader = res.getString("encryptionBorderHeader");
		securityInfoTitle = res.getString("securityInfoTitle");
		controlTabName = res.getString("controlTabName");
		wbTabName = res.getString("wbTabName");
		wbbeTabName = res.getString("wbbeTabName");
		webTabName = res.getString("webTabName");
		videoPrefTitle = res.getString("videoPrefTitle");
		audioPrefTitle = res.getString("audioPrefTitle");
	}

	// Creates the dialog with the default title.
	public SecurityInfoDialog() {
		// A null title makes the other constructor use the localized securityInfoTitle.
		this(null);
	}

	// Alternate constructor that allows the user to specify an alternate title.
	public SecurityInfoDialog(String title) {
		// Make a call to the superclass' constructor.
		super();

		// Set the title.
		if (title != null) {
			setTitle(title);
		}
		else {
			setTitle(securityInfoTitle);
		}

		// Create and set up each of the value fields.
		algorithmValues = new JLabel[tabCount];
		blockModeValues = new JLabel[tabCount];
		providerValues = new JLabel[tabCount];
		paddingValues = new JLabel[tabCount];
		implementationValues = new JLabel[tabCount];

		// The value labels must exist before addTabPanel runs, because it places
		// algorithmValues[tab] and the other value labels into that tab's grid.
		for (int i = 0; i < tabCount; i++) {
			algorithmValues[i] = new JLabel();
			algorithmValues[i].setBorder(BorderFactory.createLineBorder(Color.gray));
			blockModeValues[i] = new JLabel();
			blockModeValues[i].setBorder(BorderFactory.createLineBorder(Color.gray));
			providerValues[i] = new JLabel();
			providerValues[i].setBorder(BorderFactory.createLineBorder(Color.gray));
			paddingValues[i] = new JLabel();
			paddingValues[i].setBorder(BorderFactory.createLineBorder(Color.gray));
			implementationValues[i] = new JLabel();
			implementationValues[i].setBorder(BorderFactory.createLineBorder(Color.gray));
		}

		// Create a tabbed pane to use for the display area.
		tabbedPane = new JTabbedPane();
		// Filled slot by slot by addTabPanel, at the index passed to it.
		tabPanels = new JPanel[tabCount];

		// Create the dismiss JButton and add an action listener.
		dismissButton = new JButton(dismissButtonLabel);
		dismissButton.addActionListener(this);

		// Add the buttons to a panel.
		buttonPanel = new JPanel();
		buttonPanel.add(dismissButton, null);

		// Add tabs for the different sources of encryption information.
		addTabPanel(audioPrefTitle, audioTabTooltip, 0);
		addTabPanel(controlTabName, controlTabTooltip, 1);
		addTabPanel(videoPrefTitle, videoTabTooltip, 2);
		addTabPanel(wbTabName, wbTabTooltip, 3);
		addTabPanel(wbbeTabName, wbbeTabTooltip, 4);
		addTabPanel(webTabName, webTabTooltip, 5);

		// Add the tabbed pane and the button panel to the content pane.
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// By default, set all the tabs to disabled.
		disableAllTabs();
	}

	// Method that creates an individual tab in the tabbed pane and sets up all its non-value visual elements.
	private final void addTabPanel(String name, String tip, int tab) {
		// Create all the labels.
		JLabel algLabel = new JLabel(algorithmLabel);
		JLabel blockLabel = new JLabel(blockModeLabel);
		JLabel strengthLabel = new JLabel(SecurityInfoDialog.strengthLabel);
		JLabel padLabel = new JLabel(paddingLabel);
		JLabel providerLabel = new JLabel(SecurityInfoDialog.providerLabel);

		// Set up the tab panel.
		tabPanels[tab] = new JPanel();
		// Each tab gets its own panel and its own GridBagLayout. The value labels at index tab are
		// added to this panel only.
		tabPanels[tab].setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), encryptionBorderHeader));

		// Set up the panel's layout manager.
		GridBagLayout gridBagLayout = new GridBagLayout();
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		tabPanels[tab].setLayout(gridBagLayout);

		// Add the Algorithm components to the tab.
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		// All rows share these settings: 2-pixel insets, no vertical weight, anchored top-left and
		// stretched across their cell.
		gridBagConstraints.weighty = 0d;
		gridBagConstraints.weightx = 0d;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridy = 0;

		gridBagConstraints.gridx = 0;
		// setConstraints stores a copy, so the same constraints object can be changed and reused
		// for each following component.
		gridBagLayout.setConstraints(algLabel, gridBagConstraints);
		tabPanels[tab].add(algLabel);

		// Only the value column takes extra width. The caption column stays at its preferred
		// width.
		gridBagConstraints.weightx = 1d;
		gridBagConstraints.gridx = 1;
		gridBagLayout.setConstraints(algorithmValues[tab], gridBagConstraints);
		tabPanels[tab].add(algorithmValues[tab]);

		// Add the block mode components to the tab.
		gridBagConstraints.weightx = 0d;
		gridBagConstraints.gridy = 1;

		gridBagConstraints.gridx = 0;
		gridBagLayout.setConstraints(blockLabel, gridBagConstraints);
		tabPanels[tab].add(blockLabel);

		gridBagConstraints.weightx = 1d;
		gridBagConstraints.gridx = 1;
		gridBagLayout.setConstraints(blockModeValues[tab], gridBagConstraints);
		tabPanels[tab].add(blockModeValues[tab]);

		// Add the strength components to the tab.
		gridBagConstraints.weightx = 0d;
		gridBagConstraints.gridy = 2;

		gridBagConstraints.gridx = 0;
		gridBagLayout.setConstraints(strengthLabel, gridBagConstraints);
		tabPanels[tab].add(strengthLabel);

		gridBagConstraints.weightx = 1d;
		gridBagConstraints.gridx = 1;
		// The strength row shows providerValues, which showCipherInfo fills with the strength. The
		// provider row below shows implementationValues.
		gridBagLayout.setConstraints(providerValues[tab], gridBagConstraints);
		tabPanels[tab].add(providerValues[tab]);

		// Add the padding components to the tab.
		gridBagConstraints.weightx = 0d;
		gridBagConstraints.gridy = 3;

		gridBagConstraints.gridx = 0;
		gridBagLayout.setConstraints(padLabel, gridBagConstraints);
		tabPanels[tab].add(padLabel);

		gridBagConstraints.weightx = 1d;
		gridBagConstraints.gridx = 1;
		gridBagLayout.setConstraints(paddingValues[tab], gridBagConstraints);
		tabPanels[tab].add(paddingValues[tab]);

		// Add the provider components to the tab.
		gridBagConstraints.weightx = 0d;
		gridBagConstraints.gridy = 4;

		gridBagConstraints.gridx = 0;
		gridBagLayout.setConstraints(providerLabel, gridBagConstraints);
		tabPanels[tab].add(providerLabel);

		gridBagConstraints.weightx = 1d;
		// Only the last row takes extra height, so the rows above stay packed at the top. With
		// HORIZONTAL fill and a NORTHWEST anchor, the last label keeps its own height at the top
		// of that row.
		gridBagConstraints.weighty = 1d;
		gridBagConstraints.gridx = 1;
		gridBagLayout.setConstraints(implementationValues[tab], gridBagConstraints);
		tabPanels[tab].add(implementationValues[tab]);

		// Finally, add the tab to the tabbed pane.
		tabbedPane.addTab(name, null, tabPanels[tab], tip);
	}

	// Method that sets a tab to enabled or disabled.
	public final void setTabEnabled(String tabName, boolean state) {
		// Determine the tab index.
		int tab = tabIndexFor(tabName);

		// Enable or disable the tab.
		tabbedPane.setEnabledAt(tab, state);
	}

	// Method that disables all the tabs.
	public final void disableAllTabs() {
		// Set all the tabs to disabled.
		for (int i = 0; i < tabCount; i++) {
			// All tabCount tabs must already be added, since setEnabledAt throws for an index that
			// has no tab.
			tabbedPane.setEnabledAt(i, false);
		}
	}

	// Method that displays the encryption information contained in the CipherSpec object provided.
	// The tab of the given module is enabled and its labels are filled in. If the CipherSpec is
	// null, the tab is disabled and its labels are cleared. Any failure while reading the
	// CipherSpec is rethrown as an InvalidParameterException.
	public final void showCipherInfo(CipherSpec cSpec, String tab) throws InvalidParameterException {
		// Validate the provided CipherSpec object.
		if (cSpec != null) {
			// We were given a real CipherSpec. Figure out which tab to go to.
			int index = tabIndexFor(tab);

			// Make sure the proper tab is enabled.
			tabbedPane.setEnabledAt(index, true);

			// The tab is enabled before cSpec is read. If reading fails, the tab stays enabled and
			// any rows already set keep their new text.
			try {
				// Set the label values.
				algorithmValues[index].setText(" " + CipherConstants.toName(cSpec.getAlgorithm()));
				blockModeValues[index].setText(" " + CipherConstants.toName(cSpec.getBlockMode()));
				// A CipherSpec without auth parameters shows n/a as its strength.
				CipherParams auth = cSpec.getAuth();
				if (auth != null) {
					providerValues[index].setText(" " + auth.getStrength());		// Really strength
				}
				else {
					providerValues[index].setText(" n/a");					// Really strength
				}
				// The name is upper-cased and its PADDING suffix is cut. For example, a name such
				// as PKCS5Padding becomes PKCS5PADDING and then PKCS5, after dropping the last 7
				// characters. NOPADDING is instead mapped to a different word.
				String pad = CipherConstants.toName(cSpec.getPaddingType()).toUpperCase();
				if (pad.equals("NOPADDING")) {
					pad = "PLASTICPADDING";
				}
				else if (pad.endsWith("PADDING")) {
					pad = pad.substring(0, pad.length() - 7);
				}
				paddingValues[index].setText(" " + pad);
				// This row gets the same fixed text for every CipherSpec.
				implementationValues[index].setText(" Prineto Pure Java");
			}
			catch (Exception e) {
				// Any exception from reading cSpec, including unchecked ones, is rethrown with its
				// message and with the original exception as its cause.
				InvalidParameterException ipe = new InvalidParameterException(e.getMessage());
				ipe.initCause(e);
				throw ipe;
			}
		}
		else {
			// Disable the tab.
			int index = tabIndexFor(tab);
			// A null cSpec disables the tab and resets its rows to the same cleared texts that
			// clearAllValues uses.
			tabbedPane.setEnabledAt(index, false);

			// Clear the labels for this tab.
			clearTab(index);
		}
	}

	// Method that clears all the information fields.
	public final void clearAllValues() {
		// Clear the label values for all the tabs.
		for (int i = 0; i < tabCount; i++) {
			// Only the texts change here. Each tab keeps its enabled state.
			algorithmValues[i].setText(noneText);
			blockModeValues[i].setText(dashText);
			providerValues[i].setText(dashTextTwo);
			paddingValues[i].setText(dashTextThree);
			implementationValues[i].setText(dashTextFour);
		}
	}

	// Method that clears the information fields of a single tab.
	public final void clearTab(int tab) {
		// Clear the label values for this tab.
		algorithmValues[tab].setText(noneText);
		// tab indexes the value arrays directly, so it must be 0 to 5.
		blockModeValues[tab].setText(dashText);
		providerValues[tab].setText(dashTextTwo);
		paddingValues[tab].setText(dashTextThree);
		implementationValues[tab].setText(dashTextFour);
	}

	// ActionListener function that handles the button presses.
	public final void actionPerformed(ActionEvent ae) {
		// Check for the dismiss button.
		if (ae.getSource() == dismissButton) {
			// Close the dialog.
			dispose();
		}
	}

	// Override the getPreferredSize() method.
	public final Dimension getPreferredSize() {
		// Return the preferred size for this dialog.
		return new Dimension(380, 250);
	}

	// Method that positions this dialog on the screen depending on where its owner is currently located.
	public final void positionRelativeTo(Component c) {
		// Determine if the owner is valid.
		if (c != null && c.isShowing()) {
			// Get a copy of the bounds of the owner.
			Rectangle bounds = new Rectangle(c.getLocationOnScreen(), c.getSize());

			// The owner's centre and half its width and height are passed, using integer division.
			// For example, an owner at (100, 50) sized 400x300 gives centre (300, 200) with halves
			// 200 and 150. The isShowing check above is needed because getLocationOnScreen throws
			// for a component that is not showing.
			Point point = FontNameResolver.locationNear(getSize(), (bounds.x + bounds.width / 2), (bounds.y + bounds.height / 2), 1, bounds.width / 2, bounds.height / 2);

			// Set the location of this dialog.
			setLocation(point.x, point.y);
		}
		else {
			// The owner isn't valid. Use the default location.
			Point point = FontNameResolver.getCenteredLocation(getSize());

			// Set the location of this dialog.
			setLocation(point.x, point.y);
		}
	}

	// Method that returns the index of the tab that corresponds to the tab name.
	private final int tabIndexFor(String name) {
		// Determine the index in the label list.
		int first = -1;
		// Names match ignoring case, and web and control each accept two names. Any other name
		// returns -1, which setEnabledAt and the value arrays reject with an exception. A null
		// name throws on the first comparison.
		if (name.equalsIgnoreCase("audio")) {
			first = 0;
		}
		else if (name.equalsIgnoreCase("video")) {
			first = 2;
		}
		else if (name.equalsIgnoreCase("html") || name.equalsIgnoreCase("web")) {
			first = 5;
		}
		else if (name.equalsIgnoreCase("mstarcontrol") || name.equalsIgnoreCase("control")) {
			first = 1;
		}
		else if (name.equalsIgnoreCase("wbbesteffort")) {
			first = 4;
		}
		else if (name.equalsIgnoreCase("wbreliable")) {
			first = 3;
		}

		return first;
	}

}
