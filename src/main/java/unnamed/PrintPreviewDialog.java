package unnamed;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows the sheets that printing a browser frame's page gives, on the page format set up for the
 * browser, with buttons to print them and to close. available says whether previews can be made
 * here (the browser then offers Print Preview and Page Setup).
 */
public class PrintPreviewDialog extends JDialog implements ActionListener {

    /** Sheets are drawn by Java 2D, which every runtime the client runs on has. */
    public static final boolean available = true;

    private static final int MAX_PAGES = 50;

    private Frame owner;

    private Pilot pilot;

    private JButton printButton = new JButton(Messages2.printText);

    private JButton closeButton = new JButton(Messages.text("browser.closeText")); //$NON-NLS-1$

    public PrintPreviewDialog(Frame owner, String title, StormBase storm, String frameName) {
        super(owner, title, true);
        this.owner = owner;
        Viewport vp = storm.findViewportByName(frameName);
        pilot = vp == null ? null : vp.getPilot();

        JPanel sheets = new JPanel();
        sheets.setLayout(new BoxLayout(sheets, BoxLayout.Y_AXIS));
        sheets.setBackground(Color.gray);
        if (pilot != null) {
            PageFormat pf = PrintManager.getPageFormat();
            Printable printable = PrintManager.printableOf(pilot);
            for (int page = 0; page < MAX_PAGES; page++) {
                BufferedImage sheet = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = sheet.createGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
                g.setColor(Color.black);
                int result;
                try {
                    result = printable.print(g, pf, page);
                } catch (Exception e) {
                    result = Printable.NO_SUCH_PAGE;
                }
                g.dispose();
                if (result != Printable.PAGE_EXISTS) {
                    break;
                }
                JLabel label = new JLabel(new ImageIcon(sheet));
                label.setBorder(BorderFactory.createLineBorder(Color.black));
                label.setAlignmentX(0.5f);
                sheets.add(Box.createVerticalStrut(10));
                sheets.add(label);
            }
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(printButton);
        buttons.add(closeButton);
        printButton.addActionListener(this);
        closeButton.addActionListener(this);
        printButton.setEnabled(pilot != null);

        getContentPane().add(new JScrollPane(sheets), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(700, 800);
        setLocationRelativeTo(owner);
    }

    public void actionPerformed(ActionEvent e) {
        setVisible(false);
        dispose();
        if (e.getSource() == printButton) {
            new PrintManager(owner, pilot).print();
        }
    }
}
