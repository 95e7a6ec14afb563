package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The index of a recording for the VCR panel: a button that opens a list of marks, one line each
 * ("hh:mm:ss label"). A mark is added at the current time, a chosen one is sought to, and the
 * list is loaded from and stored with the recording through the {@link RecordingListener}.
 */
public class ControlBar implements ActionListener {

    private RecordingListener listener;
    private Frame frame;

    private JButton indexButton;
    private JDialog dialog;
    private DefaultListModel entries = new DefaultListModel();
    private JList list;
    private JTextField labelField;
    private JButton addButton, removeButton, goButton, loadButton, saveButton;

    /** The index as last loaded or stored; the index has changed when it differs. */
    private String savedText = "";

    public ControlBar(RecordingListener listener, Frame frame) {
        this.listener = listener;
        this.frame = frame;
        indexButton = new JButton(Messages.text("indexButtonName"));
        indexButton.setOpaque(false);
        indexButton.addActionListener(this);
        indexButton.setEnabled(false);
        indexButton.setVisible(false);
    }

    /** The button that opens the index. */
    public JComponent getIndexButton() {
        return indexButton;
    }

    /** Replaces the marks with those of the text (null gives none). */
    public void setIndexText(String text) {
        entries.clear();
        if (text == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(text, "\r\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken().trim();
            if (line.length() > 0) {
                entries.addElement(line);
            }
        }
    }

    /** The marks, one a line. */
    public String getIndexText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            sb.append(entries.elementAt(i)).append('\n');
        }
        return sb.toString();
    }

    /** Takes the present marks as the stored ones. */
    public void refresh() {
        savedText = getIndexText();
        if (list != null) {
            list.repaint();
        }
    }

    public boolean hasIndexChanged() {
        return !getIndexText().equals(savedText);
    }

    /** Drops every mark and closes the index. */
    public void clearIndex() {
        entries.clear();
        savedText = "";
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    public void setIndexEnabled(boolean enabled) {
        indexButton.setEnabled(enabled);
        if (!enabled && dialog != null) {
            dialog.setVisible(false);
        }
    }

    public void setIndexVisible(boolean visible) {
        indexButton.setVisible(visible);
        if (indexButton.getParent() != null) {
            indexButton.getParent().validate();
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == indexButton) {
            if (dialog == null) {
                createDialog();
            }
            // Above the button, its right edge at the button's, so the panel stays uncovered.
            Point at = indexButton.getLocationOnScreen();
            Dimension size = dialog.getSize();
            dialog.setLocation(Math.max(0, at.x + indexButton.getWidth() - size.width), Math.max(0, at.y - size.height));
            dialog.setVisible(true);
        } else if (source == addButton || source == labelField) {
            addMark(listener.handleCommand(RecordingListener.CURRENT_TIME, 0), labelField.getText());
            labelField.setText("");
        } else if (source == removeButton) {
            int i = list.getSelectedIndex();
            if (i >= 0) {
                entries.removeElementAt(i);
            }
        } else if (source == goButton) {
            seekSelected();
        } else if (source == loadButton) {
            listener.handleCommand(RecordingListener.LOAD_INDEX, 0);
        } else if (source == saveButton) {
            listener.handleCommand(RecordingListener.SAVE_INDEX, 0);
        }
    }

    /** Adds a mark at the time (ms), in time order. */
    void addMark(int ms, String label) {
        if (ms < 0) {
            return;
        }
        String line = (formatTime(ms) + ' ' + label.trim()).trim();
        int i = 0;
        while (i < entries.size() && parseTime((String) entries.elementAt(i)) <= ms) {
            i++;
        }
        entries.insertElementAt(line, i);
        if (list != null) {
            list.setSelectedIndex(i);
        }
    }

    private void seekSelected() {
        Object line = list.getSelectedValue();
        if (line != null) {
            int ms = parseTime((String) line);
            if (ms >= 0) {
                listener.handleCommand(RecordingListener.SEEK, ms);
            }
        }
    }

    /** "hh:mm:ss" of the time in ms. */
    static String formatTime(int ms) {
        int s = ms / 1000;
        StringBuffer sb = new StringBuffer();
        int[] parts = { s / 3600, s % 3600 / 60, s % 60 };
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            if (parts[i] < 10) {
                sb.append('0');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** The time in ms at the start of a mark ("hh:mm:ss", "mm:ss" or ms), -1 if there is none. */
    static int parseTime(String line) {
        int end = line.indexOf(' ');
        String time = (end < 0 ? line : line.substring(0, end));
        try {
            if (time.indexOf(':') < 0) {
                return Integer.parseInt(time);
            }
            int seconds = 0;
            StringTokenizer st = new StringTokenizer(time, ":");
            while (st.hasMoreTokens()) {
                seconds = seconds * 60 + Integer.parseInt(st.nextToken());
            }
            return seconds * 1000;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void createDialog() {
        ResourceBundle bundle = Messages.getBundle();
        dialog = new JDialog(frame, bundle.getString("indexDialogHeader"), false);
        list = new JList(entries);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(8);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    seekSelected();
                }
            }
        });
        labelField = new JTextField(16);
        labelField.addActionListener(this);
        addButton = new JButton(bundle.getString("indexAddButtonName"));
        removeButton = new JButton(bundle.getString("indexRemoveButtonName"));
        goButton = new JButton(bundle.getString("indexGoButtonName"));
        loadButton = new JButton(bundle.getString("indexLoadButtonName"));
        saveButton = new JButton(bundle.getString("indexSaveButtonName"));

        JPanel addPanel = new JPanel(new BorderLayout(4, 0));
        addPanel.add(labelField, BorderLayout.CENTER);
        addPanel.add(addButton, BorderLayout.EAST);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton[] all = { goButton, removeButton, loadButton, saveButton };
        for (int i = 0; i < all.length; i++) {
            buttons.add(all[i]);
        }
        addButton.addActionListener(this);
        for (int i = 0; i < all.length; i++) {
            all[i].addActionListener(this);
        }
        dialog.getContentPane().setLayout(new BorderLayout(4, 4));
        dialog.getContentPane().add(addPanel, BorderLayout.NORTH);
        dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
    }
}
