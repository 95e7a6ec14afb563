/*
 * Displays a laid-out CSS document inside a panel scrolled by the offset (sx, sy), and places
 * embedded child components at their document positions minus that offset. doLayout reflows at the
 * panel width through reflowImpl. reflowImpl lays out the document, clamps the offset, and sizes
 * and shows or hides the scrollbars held by docView. scroll moves the offset, then repositions the
 * children and repaints. Painting draws scrolled content first and fixed content after. Every
 * event first goes to the factory, which decides whether normal Swing handling runs.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

class DocPanel extends JPanel {

   private TheFactory factory;
   DocView docView;

   public boolean isFocusTraversable() {
      return true;
   }
   /**
    * Returning true here means Swing delivers Tab keystrokes to this panel's key handling instead
    * of using them for focus traversal.
    */
   public boolean isManagingFocus() { return true; }

   /**
    * sx and sy hold the current scroll offset in document pixels; painting and child placement
    * subtract it.
    */
   int sx = 0;
   int sy = 0;
   int nsx = 0;
   int nsy = 0;

   int auto_delay_counter = 0;
   int max_auto_delay = 2;

   void scrollLightweightChildren() {
      // scroll components as well
      int ncomp = getComponentCount();
      // Movable children are moved to their box position shifted by the offset and shown or hidden
      // as their box says; any other hidden JComponent is made visible, and non-Swing children are
      // left alone.
      for (int i = 0; i < ncomp; i++) {
         Component component = getComponent(i);
         if (component != null && component instanceof JComponent) {
            if (component instanceof Movable) {
               Movable movable = (Movable) component;
               movable.syncLocation(sx, sy);
               movable.applyVisibility();
            }
            else if (!component.isVisible())
               component.setVisible(true);
         }
      }
   }
   /**
    * The layout width is the panel's full width, and docView.mouseX keeps that same value.
    */
   public void doLayout() {
      int mx = getSize().width;
      docView.mouseX = mx;
      reflowImpl(docView.mouseX);
   }

   void scroll(int new_sx, int new_sy) {
      // When docView vetoes the move, the offset, children and display all stay unchanged.
      if (!docView.canScroll(new_sx, new_sy)) {
         return;
      }
      nsx = new_sx;
      nsy = new_sy;

      sx = nsx;
      sy = nsy;
      // With a heavyweight panel, the offset changes at once, but repositioning and the update
      // call wait for the event dispatch thread; the Graphics obtained there is disposed in the
      // finally block.
      if (docView.heavyPanel != null) {
         SwingUtilities.invokeLater(new Runnable() {
            {
               initPanel(DocPanel.this);
            }

            private final void initPanel(final DocPanel panel) {
            }

            public final void run() {
               scrollLightweightChildren();
               Graphics g = docView.heavyPanel.getGraphics();
               try {
                  docView.heavyPanel.update(g);
               }
               finally {
                  g.dispose();
               }
            }
         });
      }
      else {
         scrollLightweightChildren();
         repaint();
      }
   }

   /**
    * Example: the document is 1000 high, the panel is 400 high and the bar value is 700; dv
    * becomes 400 and 700+400 >= 1000, so the offset clamps to 600 and the bar gets value 600,
    * extent 400 and range 0..1000.
    */
   void reflowImpl(int mouseX) {

      long t1 = System.currentTimeMillis();

      CSSLayout cssLayout = docView.cssLayout;
      cssLayout.layout(mouseX, getSize().height);

      JScrollBar vbar = docView.vbar;
      JScrollBar hbar = docView.hbar;

      boolean needRevalidate = false;
      // hbar is used below without a null check, so it must be set whenever vbar is.
      if (vbar != null && isVisible()) {
         int nsy = vbar.getValue();
         int dh = cssLayout.getHeight();
         int dv = getSize().height;
         // The extent is capped at the document height, so a short document clamps the offset to
         // 0.
         dv = (dv < dh) ? dv : dh;

         if (nsy + dv >= dh) {
            nsy = dh - dv;

            this.nsy = nsy;
            this.sy = nsy;
         }
         vbar.setValues(nsy, dv, 0, dh);
         vbar.setBlockIncrement(dv);
         vbar.setUnitIncrement(20);

         int nsx = hbar.getValue();
         int dd = cssLayout.getWidth();
         int dw = getSize().width;
         dw = (dw < dd) ? dw : dd;

         if (nsx + dw >= dd) {
            nsx = dd - dw;

            this.nsx = nsx;
            this.sx = nsx;
         }
         hbar.setValues(nsx, dw, 0, dd);
         hbar.setBlockIncrement(dw);
         hbar.setUnitIncrement(20);

         // A bar is shown only when the document exceeds the view in that direction; any
         // visibility change triggers a revalidate.
         if (dh <= dv) {
            if (vbar.isVisible()) {
               vbar.setVisible(false);
               needRevalidate = true;
            }
         }
         else if (!vbar.isVisible()) {
            vbar.setVisible(true);
            needRevalidate = true;
         }
         if (dd <= dw) {
            if (hbar.isVisible()) {
               hbar.setVisible(false);
               needRevalidate = true;
            }
         }
         else if (!hbar.isVisible()) {
            hbar.setVisible(true);
            needRevalidate = true;
         }

         if (needRevalidate) {
            // scrollbar visibility changed: revalidate asynchronously
            SwingUtilities.invokeLater(new Runnable() {
                {
                    initPanel(DocPanel.this);
                }

                private final void initPanel(final DocPanel panel) {}

                public final void run() {revalidate();}
            });
         }
      }
      // postLayout runs after the offsets are clamped, and children are then placed with the
      // clamped offset.
      cssLayout.postLayout();

      long t2 = System.currentTimeMillis();
      long t = t2 - t1;

      scrollLightweightChildren();
   }

   public void paintComponent(Graphics g) {
      long t1 = System.currentTimeMillis();
      Rectangle clip = g.getClipBounds();
      if (clip == null) {
         g.setClip(0, 0, getSize().width, getSize().height);
         clip = g.getClipBounds();
      }
      paintInto(g, clip);
      long t2 = System.currentTimeMillis();
      long t = t2 - t1;

   }

   /**
    * Example: with sy=100 and clip (0,0,300,200), content is painted with clip (0,100,300,200) in
    * document coordinates; paintFixed runs after translating back, so it is not scrolled. The blue
    * line is drawn at docView.mouseX in panel coordinates.
    */
   final private void paintInto(Graphics g, Rectangle clip) {
      g.setColor(Color.white);
      g.fillRect(clip.x, clip.y, clip.width, clip.height);
      CSSLayout cssLayout = docView.cssLayout;
      g.translate(-sx, -sy);
      g.setClip(clip.x + sx, clip.y + sy, clip.width, clip.height);
      cssLayout.paint(g);
      g.translate(sx, sy);
      cssLayout.paintFixed(g);

      g.setColor(Color.blue);
      int m = docView.mouseX;
      g.drawLine(m, 0, m, getSize().height);
   }

   protected void processEvent(AWTEvent e) {
      // Normal Swing handling runs only when the factory returns true; otherwise the event is
      // dropped here.
      if (factory.onComponentEvent(this, e))
         super.processEvent(e);
   }

   DocPanel(TheFactory factory, DocView docView) {
      this.factory = factory;
      this.docView = docView;
      // Enabling these masks makes processEvent receive focus, key and mouse events even when no
      // listeners are registered.
      enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
                   AWTEvent.MOUSE_EVENT_MASK);
      // With no layout manager, children are positioned only through syncLocation.
      setLayout(null);
   }

}
