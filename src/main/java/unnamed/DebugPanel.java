/*
 * Shows one DebugEntry per name, keyed by that name in entries. log creates an entry or updates
 * its level, and level 8 removes it. When asked, the panel sits in its own frame, and each new
 * frame is placed lower on the screen.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class DebugPanel extends JPanel implements EventLogger {

   public Hashtable entries;
   public BaseFrame debugWindow;
   /**
    * Shared by all panels: each new window is placed 60 pixels lower, at y 20, 80, 140 and so on.
    */
   public static int windowCount = 0;

   public DebugPanel(String s, boolean b) {
      entries = new Hashtable();
      setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      if (b) {
	 debugWindow = new BaseFrame("SRMDebug " + s);
	 debugWindow.getContentPane().add(this);
	 debugWindow.pack();
	 debugWindow.setLocation(10, 20 + 60 * windowCount++);
	 debugWindow.setVisible(true);
	 debugWindow.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      }
   }

   /**
    * Level 8 removes the entry; any other level also indexes DebugEntry.levelNames for the
    * tooltip. Any exception here is discarded, so log never throws to its caller.
    */
   public void log(String s, int i) {
      try {

	 if (i == 8) {
	    removeEntry(s);

	 }
	 else {

	    DebugEntry debugEntry =
	       (DebugEntry) entries
	       .get(s);
	    if (debugEntry == null) {
	       debugEntry = new DebugEntry(i, s);
	       entries.put(s, debugEntry);
	       add(debugEntry);
	       if (debugWindow != null) {
		  debugWindow.pack();
	       }
	    }
	    else {

	       debugEntry.setLevel(i);
	    }

	    ToolTipWindow.register(
	       debugEntry, s + " " + DebugEntry.levelNames[i]);
	    repaint();
	 }
      }
      catch (Exception ex) {}
   }

   public void removeEntry(String s) {
      try {

	 DebugEntry debugEntry =
	    (DebugEntry) entries.get(s);
	 if (debugEntry != null) {
	    entries.remove(s);
	    remove(debugEntry);
	    ToolTipWindow.unregister(debugEntry);
	 }
	 if (debugWindow != null) {
	    debugWindow.pack();
	 }
	 repaint();
      }
      catch (Exception ex) {}
   }

   /**
    * Keeps the current width and sets the height to 10 pixels per row, with width / 10 entries (at
    * least 1) per row: width 200 and 45 entries give 20 per row, 3 rows, 30 pixels.
    */
   public Dimension getPreferredSize() {
      Dimension dimension = new Dimension(getSize());
      int i = Math.max(1, dimension.width / 10);

      dimension.height =
	 10
	 * (int) Math.ceil((double) entries.size() / (double) i);
      return dimension;
   }
}
