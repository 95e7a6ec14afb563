package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks the content type of a local file whose type the client does not know, offering the known
 * types (MimeTypes) or one the user types. Modal; getContentType then gives the type, or null
 * when the user cancelled.
 */
public class ContentTypeDialog extends JDialog implements ActionListener {
    private static final String title;
    private static final String message;
    private static final String okLabel;
    private static final String cancelLabel;

    static {
        ResourceBundle rb = Messages.getWebResources();
        title = rb.getString("contentTypeDialogTitle");
        message = rb.getString("contentTypeDialogMessage");
        okLabel = rb.getString("viewerOkButton");
        cancelLabel = rb.getString("viewerCancelButton");
    }

    private JComboBox types = new JComboBox(MimeTypes.getKnownTypes());
    private String contentType = null;

    public ContentTypeDialog(Frame parent, String fileName) {
        super(parent, title, true);
        types.setEditable(true);
        types.setSelectedItem("");

        JPanel fields = new JPanel(new GridLayout(0, 1));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel(Messages.format(message, fileName)));
        fields.add(types);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(okLabel);
        ok.setActionCommand("ok");
        ok.addActionListener(this);
        JButton cancel = new JButton(cancelLabel);
        cancel.setActionCommand("cancel");
        cancel.addActionListener(this);
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(parent);
    }

    public void actionPerformed(ActionEvent e) {
        if ("ok".equals(e.getActionCommand())) {
            Object selected = types.getSelectedItem();
            String type = selected == null ? "" : selected.toString().trim();
            if (type.indexOf('/') <= 0)
                return;
            contentType = type;
        }
        setVisible(false);
        dispose();
    }

    public String getContentType() {
        return contentType;
    }
}
