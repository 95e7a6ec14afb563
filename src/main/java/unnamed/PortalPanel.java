package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the browser's bookmarks (the portals the session directory lists): a title and a URL a
 * row, rows added and removed with the buttons below. savePortals stores them, in their order.
 */
public class PortalPanel extends JPanel implements ActionListener {

    private Frame owner;

    private PortalPreferences preferences;

    private DefaultTableModel model;

    private JTable table;

    private JButton addButton = new JButton(Messages.text("browser.portalAdd")); //$NON-NLS-1$

    private JButton removeButton = new JButton(Messages.text("browser.portalRemove")); //$NON-NLS-1$

    public PortalPanel(Frame owner, PortalPreferences preferences) {
        super(new BorderLayout(0, 5));
        this.owner = owner;
        this.preferences = preferences;
        model = new DefaultTableModel(new Object[] { Messages.text("browser.portalTitleColumn"), //$NON-NLS-1$
                Messages.text("browser.portalUrlColumn") }, 0); //$NON-NLS-1$
        // The setting holds "|"-separated pairs of URL and title; an unpaired URL is dropped.
        StringTokenizer st = new StringTokenizer(preferences.getPortalItems(), "|"); //$NON-NLS-1$
        while (st.hasMoreTokens()) {
            String url = st.nextToken();
            if (!st.hasMoreTokens()) {
                break;
            }
            model.addRow(new Object[] { st.nextToken(), url });
        }
        table = new JTable(model);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(450, 200));
        add(scroll, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(addButton);
        buttons.add(removeButton);
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        add(buttons, BorderLayout.SOUTH);
    }

    public void actionPerformed(ActionEvent e) {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        if (e.getSource() == addButton) {
            model.addRow(new Object[] { "", "http://" }); //$NON-NLS-1$ //$NON-NLS-2$
            int row = model.getRowCount() - 1;
            table.setRowSelectionInterval(row, row);
            table.editCellAt(row, 0);
        } else {
            int[] rows = table.getSelectedRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                model.removeRow(rows[i]);
            }
        }
    }

    /** Stores the rows that have a URL; "|" can't be part of a title or URL. */
    public void savePortals() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        StringBuffer items = new StringBuffer();
        for (int i = 0; i < model.getRowCount(); i++) {
            String title = String.valueOf(model.getValueAt(i, 0)).replace('|', ' ').trim();
            String url = String.valueOf(model.getValueAt(i, 1)).replace('|', ' ').trim();
            if (url.length() == 0 || url.equals("http://")) { //$NON-NLS-1$
                continue;
            }
            if (title.length() == 0) {
                title = url;
            }
            if (items.length() > 0) {
                items.append('|');
            }
            items.append(url).append('|').append(title);
        }
        preferences.setPortalItems(items.toString());
    }
}
