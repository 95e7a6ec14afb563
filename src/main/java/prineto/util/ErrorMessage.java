/*
 * Reports an error on standard error with the thread name and a timestamp, then, unless the
 * mStar.ttyonly property is set or the platform is Pocket PC, in a modal error dialog. The
 * Throwable overload turns the stack trace into text and delegates to the String version.
 */
package prineto.util;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.BaseFrame;
import unnamed.DialogOptions;
import unnamed.TextAreaFactory;

/**
* class ErrorMessage
*
* Show error message box
*/

public class ErrorMessage {

    public static void showErrorMessage(Component parent, String title, String description, String error) {
        System.err.println("Current Thread: "+Thread.currentThread().getName());
        System.err.println(new Date().toString()+": "+error);
        // Console-only runs stop here, after logging, so no window is ever created.
        if (System.getProperty("mStar.ttyonly") != null || OS.isPocketPC())
            return;
        Object [] arr = null;
        // Without a parent a new BaseFrame owns the dialog and supplies the text area's background
        // colour.
        if (parent == null)
            parent = new BaseFrame();
        // error must not be null, since length() is called on it; a non-empty error goes in a
        // read-only scrolling text area below the description, an empty one leaves the description
        // alone.
        if (error.length() > 0) {
            Object [] theChild;
            JScrollPane js = null;
            JTextArea textArea = TextAreaFactory.createTextArea();
            js = new JScrollPane();
            js.getViewport().add(textArea, null);
            textArea.setOpaque(true);
            textArea.setWrapStyleWord(true);
            textArea.setEditable(false);
            textArea.setBackground(parent.getBackground());
            textArea.append("   "+error);
            // Beyond 12 lines the area is limited to 8 visible rows so the scroll pane scrolls
            // instead of growing the dialog.
            if (textArea.getLineCount() > 12)
                textArea.setRows(8);
            theChild = new Object[2];
            theChild[0] = description;
            theChild[1] = js;
            arr = theChild;
        }
        else {
            Object [] theChild;
            theChild = new Object[1];
            theChild[0] = description;
            arr = theChild;
        }
        JOptionPane.showOptionDialog(
               parent,
               arr,
               title,
               JOptionPane.DEFAULT_OPTION,
               JOptionPane.ERROR_MESSAGE,
               null,
               DialogOptions.OPTIONS,
               DialogOptions.OPTIONS[0]);
    }

    public static void showErrorMessage(Component parent, String title, String description, Throwable t) {
        StringWriter sw = new StringWriter(200);
        t.printStackTrace(new PrintWriter(sw));
        // An empty stack trace falls back to the throwable's toString.
        if (sw.toString().length() != 0)
            showErrorMessage(parent, title, description, sw.toString());
        else
            showErrorMessage(parent, title, description, t.toString());
    }
}
