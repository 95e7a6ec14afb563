package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A modal dialog that edits the name, owner, group and play/record/browse rights of a recording
 * on the media server. On OK the given {@link AccessRestriction} is changed in place and the
 * typed name is kept for {@link #getSelectedName}.
 */
public class PermissionDialog extends JDialog implements ActionListener {

    /** The bits of the check boxes, rows owner, group, everyone; columns play, record, browse. */
    private static final int[] BITS = { 0400, 0200, 0100, 0040, 0020, 0010, 0004, 0002, 0001 };

    private AccessRestriction access;
    private JTextField nameField, ownerField, groupField;
    private JCheckBox[] boxes = new JCheckBox[BITS.length];
    private JButton okButton, cancelButton;
    private boolean confirmed = false;
    private String selectedName;

    public PermissionDialog(Frame owner, String name, AccessRestriction access) {
        super(owner, true);
        this.access = access;
        this.selectedName = name;
        ResourceBundle bundle = Messages.getBundle();
        setTitle(Messages.format(bundle.getString("permissionDialogHeader"), name));

        JPanel fields = new JPanel(new GridLayout(3, 2, 4, 4));
        nameField = new JTextField(name, 16);
        ownerField = new JTextField(access.owner, 16);
        groupField = new JTextField(access.group, 16);
        fields.add(new JLabel(bundle.getString("nameColonLabel")));
        fields.add(nameField);
        fields.add(new JLabel(bundle.getString("ownerColonLabel")));
        fields.add(ownerField);
        fields.add(new JLabel(bundle.getString("groupColonLabel")));
        fields.add(groupField);

        JPanel rights = new JPanel(new GridLayout(4, 4, 4, 2));
        rights.add(new JLabel(""));
        rights.add(new JLabel(bundle.getString("permissionPlayLabel")));
        rights.add(new JLabel(bundle.getString("permissionRecordLabel")));
        rights.add(new JLabel(bundle.getString("permissionBrowseLabel")));
        String[] rows = { bundle.getString("ownerColonLabel"), bundle.getString("groupColonLabel"),
                          bundle.getString("permissionEveryoneLabel") };
        for (int r = 0; r < 3; r++) {
            rights.add(new JLabel(rows[r]));
            for (int c = 0; c < 3; c++) {
                int i = r * 3 + c;
                boxes[i] = new JCheckBox("", (access.mode & BITS[i]) != 0);
                rights.add(boxes[i]);
            }
        }

        okButton = new JButton(bundle.getString("okButtonName"));
        cancelButton = new JButton(bundle.getString("cancelButtonName"));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(4, 8));
        content.setBorder(new EmptyBorder(8, 8, 8, 8));
        content.add(fields, BorderLayout.NORTH);
        content.add(rights, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            String name = nameField.getText().trim();
            if (name.length() > 0) {
                selectedName = name;
            }
            access.owner = ownerField.getText().trim();
            access.group = groupField.getText().trim();
            // The directory bit is kept as it was.
            int mode = access.mode & ~0777;
            for (int i = 0; i < BITS.length; i++) {
                if (boxes[i].isSelected()) {
                    mode |= BITS[i];
                }
            }
            access.mode = mode;
            confirmed = true;
        }
        setVisible(false);
        dispose();
    }

    /** Whether the dialog was closed with OK. */
    public boolean isConfirmed() {
        return confirmed;
    }

    /** The name typed for the recording (the given name if left empty or cancelled). */
    public String getSelectedName() {
        return selectedName;
    }
}
