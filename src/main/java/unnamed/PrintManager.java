package unnamed;

import ice.storm.Pilot;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * Prints the page a browser frame shows, on the page format the user last set up (pageSetup). A
 * page of text flows over as many sheets as it needs; anything else is printed as it is drawn,
 * shrunk to fit one sheet.
 */
public class PrintManager {

    private static PageFormat pageFormat;

    private Frame owner;

    private Pilot pilot;

    public PrintManager(Frame owner, Pilot pilot) {
        this.owner = owner;
        this.pilot = pilot;
    }

    /** Asks the user for the printer, then prints. */
    public void print() {
        if (pilot == null) {
            return;
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(printableOf(pilot), getPageFormat());
        try {
            if (job.printDialog()) {
                job.print();
            }
        } catch (PrinterException e) {
            JOptionPane.showMessageDialog(owner, e.getMessage());
        }
    }

    /** Lets the user set the paper and margins the browser prints on. */
    public static void pageSetup() {
        pageFormat = PrinterJob.getPrinterJob().pageDialog(getPageFormat());
    }

    static synchronized PageFormat getPageFormat() {
        if (pageFormat == null) {
            pageFormat = PrinterJob.getPrinterJob().defaultPage();
        }
        return pageFormat;
    }

    /** What prints the pilot's content. */
    static Printable printableOf(Pilot pilot) {
        final Component c = pilot.createComponent();
        JTextComponent text = findText(c);
        if (text != null) {
            return text.getPrintable(null, null);
        }
        return new Printable() {
            public int print(Graphics g, PageFormat pf, int page) {
                if (page > 0) {
                    return NO_SUCH_PAGE;
                }
                c.setSize(c.getPreferredSize());
                c.doLayout();
                Graphics2D g2 = (Graphics2D) g;
                g2.translate(pf.getImageableX(), pf.getImageableY());
                double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / Math.max(1, c.getWidth()),
                        pf.getImageableHeight() / Math.max(1, c.getHeight())));
                g2.scale(scale, scale);
                c.printAll(g2);
                return PAGE_EXISTS;
            }
        };
    }

    private static JTextComponent findText(Component c) {
        if (c instanceof JTextComponent) {
            return (JTextComponent) c;
        }
        if (c instanceof Container) {
            Component[] kids = ((Container) c).getComponents();
            for (int i = 0; i < kids.length; i++) {
                JTextComponent found = findText(kids[i]);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
