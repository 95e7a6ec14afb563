package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * <code>FilePropertiesPanel</code> is a file properties presentation
 * component that listens to the selection changes of a
 * {@link javax.swing.JFileChooser JFileChooser}.
 */
public
class FilePropertiesPanel
extends JPanel
implements ActionListener, PropertyChangeListener
{
    /**
     * Filled once from the message bundle in the static block below, so every panel shares the
     * same captions.
     */
    private final static String modeLabelText;
    private final static String sizeLabelText;
    private final static String modifiedLabelText;
    private final static String changeButtonText;
    private final static String editIndexButtonText;

    private final static String nameColonText;
    private final static String groupColonText;
    private final static String ownerColonText;

    static
    {
        // ResourceBundle.getString throws MissingResourceException for an absent key, so one
        // missing key makes this class fail to initialise.
        ResourceBundle bundle = Messages.getBundle();

        modeLabelText = bundle.getString("modeLabel");
        sizeLabelText = bundle.getString("sizeLabel");
        modifiedLabelText = bundle.getString("modifiedLabel");
        changeButtonText = bundle.getString("changeButtonName");
        editIndexButtonText = bundle.getString("editIndexButtonName");

        nameColonText = bundle.getString("nameColonLabel");
        groupColonText = bundle.getString("groupColonLabel");
        ownerColonText = bundle.getString("ownerColonLabel");
    }

    /**
     * All widgets are created in buildLayout. The checkbox stays null unless the panel was built
     * with showCheckBox true.
     */
    private JButton      changeButton    = null;
    private JCheckBox    editIndexCheckBox = null;
    private JLabel       nameValueLabel  = null;
    private JLabel       ownerValueLabel = null;
    private JLabel       groupValueLabel = null;
    private JLabel       modeValueLabel  = null;
    private JLabel       sizeValueLabel  = null;
    private JLabel       modifiedValueLabel = null;

    /**
     * Non-null only while the shown file is a VirtualFile whose details parsed. permissions then
     * holds that file's owner, group and mode.
     */
    private VirtualFile       selectedFile = null;
    private MmsFileSystemView permissionStore = null;
    private AccessRestriction permissions = null;
    private SdpFileChooser    listener = null;

    /**
     * Create a new <code>FilePropertiesPanel</code>.
     * @param view the {@link MmsFileSystemView MmsFileSystemView} to
     * use for accessing file permissions.
     * @param chooser the {@link SdpFileChooser SdpFileChooser}
     * the <code>FilePropertiesPanel</code> is attached to.
     */
    public
    FilePropertiesPanel(MmsFileSystemView view,
                        SdpFileChooser    chooser)
    {
        this(view, chooser, false /*noCheckBox*/);
    }

    /**
     * Create a new <code>FilePropertiesPanel</code>.
     * @param view the {@link MmsFileSystemView MmsFileSystemView} to
     * use for accessing file permissions.
     * @param chooser the {@link SdpFileChooser SdpFileChooser}
     * the <code>FilePropertiesPanel</code> is attached to.
     * @param showCheckBox whether the properties panel should show
     * a {@link #isEditIndexSelected edit index} checkbox.
     */
    public
    FilePropertiesPanel(MmsFileSystemView view,
                        SdpFileChooser    chooser,
                        boolean           showCheckBox)
    {
        listener = chooser;
        permissionStore = view;
        permissions = new AccessRestriction();
        buildLayout(showCheckBox);
    }

    /**
     * Check if the
     * {@link JCheckBox JCheckBox}
     * for setting edit index file mode
     * is selected.
     * @return a <code>boolean</code> indicating the state of the
     * {@link #editIndexCheckBox edit index}
     * <code>JCheckBox</code>, or <code>false</code> if there is none.
     */
    public
    boolean
    isEditIndexSelected()
    {
        // A panel built without the checkbox always reports false.
        if (editIndexCheckBox != null)
            return editIndexCheckBox.isSelected();
        else
            return false;
    }

    /**
     * Programmatically check or uncheck the
     * {@link JCheckBox JCheckBox}
     * for setting edit index file mode.
     * @param selected a <code>boolean</code> indicating the state to
     * set the {@link #editIndexCheckBox edit index} <code>JCheckBox</code> to.
     */
    public
    void
    setEditIndexSelected(boolean selected)
    {
        // Ignored when the panel has no checkbox.
        if (editIndexCheckBox != null)
            editIndexCheckBox.setSelected(selected);
    }

    /**
     * Set the file to display properties for.
     * @param f the file to display properties for.
     */
    private
    void
    setFile(File f)
    {
        // A null file leaves the labels as they were. invalidate marks the layout stale because
        // the label texts, and so their widths, change.
        if (f != null)
        {
            updateFileInfo(f);
            invalidate();
        }
    }

    /**
     *
     * API of ActionListener interface.
     *
     */
    public
    void
    actionPerformed(ActionEvent e)
    {
        // Acts only for the change button and only while a parsed virtual file is selected.
        if ((e.getSource() == changeButton) && (selectedFile != null))
        {
            // Walks up to the top-level container, because the dialog needs a Frame owner. Inside
            // a Dialog, or when not attached, nothing happens.
            Container parent = getParent();
            while ((parent != null) && (parent.getParent() != null))
                parent = parent.getParent();
            if ((parent != null) && (parent instanceof Frame))
            {
                // The dialog edits a copy, so a cancelled or failed edit leaves this.permissions
                // unchanged. The copy is adopted only after every store call succeeds.
                AccessRestriction temp = new AccessRestriction();
                temp.owner = this.permissions.owner;
                temp.group = this.permissions.group;
                temp.mode  = this.permissions.mode;
                PermissionDialog dl = new PermissionDialog((Frame)parent, selectedFile.getName(), temp);
                dl.setLocation(FontNameResolver.locationFor(this, dl.getPreferredSize()));
                dl.setVisible(true);
                if(dl.isConfirmed())
                {
                    boolean retStatus = true;
                    // When the name changed, deleteEntry is called with the new name. On true, the
                    // file is rebuilt as "parent/new|new", e.g. parent "/media" and name "clip"
                    // give "/media/clip|clip". On false the failure is printed and retStatus is
                    // cleared, and the calls below still run on the old file.
                    if(selectedFile.getName().equals(dl.getSelectedName()) == false)
                    {
                        String newName = dl.getSelectedName();
                        String newFileName = selectedFile.getParent() + "/" + newName;
                        String dstVirtualName = newFileName + "|" + newName;
                        if(permissionStore.deleteEntry(selectedFile, newName))
                            selectedFile = new VirtualFile(dstVirtualName);
                        else {
                            System.out.println("Rename recording failed");
                            retStatus = false;
                        }
                    }
                    // The non-short-circuit & makes all three calls run even after one returns
                    // false. retStatus stays true only if all succeed.
                    retStatus = retStatus & permissionStore.checkAccess(selectedFile, temp.mode);
                    retStatus = retStatus & permissionStore.moveEntry(selectedFile, temp.group);
                    retStatus = retStatus & permissionStore.renameEntry(selectedFile, temp.owner);
                    if (retStatus)
                    {
                        // On success the panel redisplays the file, and the chooser rescans so its
                        // list shows the change.
                        this.permissions = temp;
                        setFile(selectedFile);
                        if (listener != null)
                        {
                            listener.rescan();
                        }
                    }
                    else {
						System.err.println("Setting file permissions failed.");
                    }
                }
            }
        }
    }

    /**
     * API of PropertyChangeListener interface.
     */
    public void propertyChange(PropertyChangeEvent ev)
    {
        // Other chooser property changes are ignored.
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(ev.getPropertyName()))
        {
            // With nothing selected, the current directory is shown instead. The change button is
            // enabled only for a VirtualFile.
            File f = ((JFileChooser) ev.getSource()).getSelectedFile();
            if (f == null)
                f = ((JFileChooser) ev.getSource()).getCurrentDirectory();
            changeButton.setEnabled(f != null && f instanceof VirtualFile);
            setFile(f);
        }
    }

    /**
     * Fills the value labels for f. A null f blanks them to a single space so the bordered labels
     * keep their height. For a virtual file, a null or unparsable description returns early: the
     * old labels and permissions stay as they were, and selectedFile is cleared.
     */
    private
    void
    updateFileInfo(File f)
    {
        if (f == null) {
            nameValueLabel.setText(" ");
            ownerValueLabel.setText(" ");
            groupValueLabel.setText(" ");
            modeValueLabel.setText(" ");
            sizeValueLabel.setText(" ");
            modifiedValueLabel.setText(" ");
            return;
        }

        String user = null;
        String group = null;
        String perm = null;
        int i = 0;
        long size = 0;
        long modified = 0;

        // If the selected file is a virtual file, get side information from the permission store.
        if(f instanceof VirtualFile) {
            selectedFile = null;
            String mime = permissionStore.getMimeType((VirtualFile)f);
            if(mime == null) {
                return;
            }
            try
            {
                // Splitting on both '=' and newline makes tokens alternate key and value.
                // "Owner=u1\nMode=420" yields Owner, u1, Mode, 420. Mode here is decimal, so 420
                // stands for octal 0644. A key with no value makes nextToken throw, and the catch
                // below returns.
                StringTokenizer st = new StringTokenizer(mime, "=\n");
                while (st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    if(token.equals("Owner"))
                        user = st.nextToken().trim();
                    else if(token.equals("Group"))
                        group = st.nextToken().trim();
                    else if(token.equals("Mode")) {
                        i = Integer.parseInt(st.nextToken().trim());
                        perm = AccessRestriction.toPermissionString(i);
                    }
                    else if(token.equals("Size"))
                        size = Long.parseLong(st.nextToken().trim());
                    else if(token.equals("Date"))
                        modified = Long.parseLong(st.nextToken().trim());
                }
            }
            catch(Exception pEx) {
                return;
            }
            // State is updated only after the whole description parsed. Keys that were absent
            // leave owner and group null and mode 0.
            selectedFile = (VirtualFile)f;
            permissions.owner = user;
            permissions.group = group;
            permissions.mode = i;
        }
        // If the selected file is a part of the regular file system, fetch information locally.
        else {
            // Local files have no owner, group or mode to show. A null selectedFile keeps the
            // change button action inert.
            user = "-";
            group = "-";
            perm = "-";
            size = f.length();
            modified = f.lastModified();
            selectedFile = null;
        }

        String name = f.getName();
        // Long names are cut to 15 characters plus "...", 18 in all. A 20-character name shows its
        // first 15.
        if (name.length() > 18)
            name = name.substring(0, 15) + "...";

        // The padding keeps the text clear of the line border.
        nameValueLabel.setText(' ' + name + ' ');
        ownerValueLabel.setText(' ' + user + ' ');
        groupValueLabel.setText(' ' + group + ' ');
        modeValueLabel.setText(' ' + perm + ' ');
        // Grouping follows the default locale, e.g. 1234567 as "1,234,567" in English.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(true);
        sizeValueLabel.setText(' ' + nf.format(size) + ' ');
        // modified is milliseconds since the epoch. It is 0 when the description had no Date.
        modifiedValueLabel.setText(' ' + DataUtil.formatTimeWithZone(new Date(modified)) + ' ');
    }

    /**
     * Two-column grid with captions in column 0 and values in column 1, one row per property. One
     * constraints object is mutated between rows. This works because setConstraints stores a copy,
     * so the order of the field changes decides each component's cell.
     */
    private
    void
    buildLayout(boolean showCheckBox)
    {
        Color labelBorder = getBackground().darker();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        JPanel panel = new JPanel();
        panel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
        panel.setLayout(layout);

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.insets = new Insets(1, 2, 0, 2);
        // Equal weights let both columns share extra width evenly.
        constraints.weightx = 0.5;
        constraints.weighty = 0;

        // :: Name
        JLabel nameLabel = new JLabel(nameColonText);
        layout.setConstraints(nameLabel, constraints);
        panel.add(nameLabel);

        constraints.gridx = 1;

        // The single space gives the empty bordered label a text height.
        nameValueLabel = new JLabel(" ");
        nameValueLabel.setBorder(BorderFactory.createLineBorder(labelBorder));
        layout.setConstraints(nameValueLabel, constraints);
        panel.add(nameValueLabel);

        // :: Owner
        constraints.gridx = 0;
        ++constraints.gridy;

        JLabel ownerLabel = new JLabel(ownerColonText);
        layout.setConstraints(ownerLabel, constraints);
        panel.add(ownerLabel);

        constraints.gridx = 1;

        ownerValueLabel = new JLabel(" ");
        ownerValueLabel.setBorder(BorderFactory.createLineBorder(labelBorder));
        layout.setConstraints(ownerValueLabel, constraints);
        panel.add(ownerValueLabel);

        // :: Group
        constraints.gridx = 0;
        ++constraints.gridy;

        JLabel groupLabel = new JLabel(groupColonText);
        layout.setConstraints(groupLabel, constraints);
        panel.add(groupLabel);

        constraints.gridx = 1;

        groupValueLabel = new JLabel(" ");
        groupValueLabel.setBorder(BorderFactory.createLineBorder(labelBorder));
        layout.setConstraints(groupValueLabel, constraints);
        panel.add(groupValueLabel);

        // :: Mode
        constraints.gridx = 0;
        ++constraints.gridy;

        JLabel modeLabel = new JLabel(modeLabelText);
        layout.setConstraints(modeLabel, constraints);
        panel.add(modeLabel);

        constraints.gridx = 1;

        modeValueLabel = new JLabel(" ");
        modeValueLabel.setBorder(BorderFactory.createLineBorder(labelBorder));
        layout.setConstraints(modeValueLabel, constraints);
        panel.add(modeValueLabel);

        // :: Size
        constraints.gridx = 0;
        ++constraints.gridy;

        JLabel sizeLabel = new JLabel(sizeLabelText);
        layout.setConstraints(sizeLabel, constraints);
        panel.add(sizeLabel);

        constraints.gridx = 1;

        sizeValueLabel = new JLabel(" ");
        sizeValueLabel.setBorder(BorderFactory.createLineBorder(labelBorder));
        layout.setConstraints(sizeValueLabel, constraints);
        panel.add(sizeValueLabel);

        // :: Modified
        constraints.gridx = 0;
        ++constraints.gridy;

        JLabel modifiedLabel = new JLabel(modifiedLabelText);
        layout.setConstraints(modifiedLabel, constraints);
        panel.add(modifiedLabel);

        constraints.gridx = 1;
        // Only this last value row takes extra vertical height. That pushes the button row to the
        // bottom. It is reset to 0 before the button row.
        constraints.weighty = 1;

        modifiedValueLabel = new JLabel(" ");
        modifiedValueLabel.setBorder(BorderFactory.createLineBorder(labelBorder));
        layout.setConstraints(modifiedValueLabel, constraints);
        panel.add(modifiedValueLabel);

        // :: Button
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.insets = new Insets(1, 2, 1, 2);
        constraints.fill = GridBagConstraints.NONE;
        constraints.weighty = 0;
        constraints.gridx = 0;
        ++constraints.gridy;
        // The button row spans both columns and is centred rather than stretched.
        constraints.gridwidth = 2;

        JPanel buttonBox = new JPanel(new FlowLayout(FlowLayout.CENTER));

        changeButton = new JButton(changeButtonText);
        changeButton.addActionListener(this);
        // Enabled by propertyChange only while a VirtualFile is selected.
        changeButton.setEnabled(false);
        buttonBox.add(changeButton);

        // :: CheckBox
        if(showCheckBox) {
            editIndexCheckBox = new JCheckBox(editIndexButtonText, false);
            buttonBox.add(editIndexCheckBox);
        }

        layout.setConstraints(buttonBox, constraints);
        panel.add(buttonBox);

        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
    }
}
