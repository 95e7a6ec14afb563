/*
 * Text area whose font metrics all come from one lazily created CachedFontMetrics: setFont feeds
 * it base metrics, paint passes it the current render context, and getFontMetrics hands it out for
 * any font. Each setBounds call also copies the rectangle into the public bounds field, which
 * getLocationOnScreen reads back.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;

import prineto.util.OS;

/**
 * Text area that hands out cached font metrics and remembers its own bounds.
 */
public class MetricsTextArea extends JTextArea {
    public Rectangle bounds;
    
	public MetricsTextArea() {
		setUI(new WrapTextAreaUI());
		// A blink rate of zero keeps the caret drawn steadily, and the selection highlight is
		// switched on here.
		getCaret().setBlinkRate(0);
		getCaret().setSelectionVisible(true);
	}
	public void paint(Graphics g) {
	    if (g instanceof Graphics2D) {
	        // Reads the field rather than calling getMetrics, so painting never creates the
	        // metrics object; it is updated only once setFont or getFontMetrics has made it.
	        if (metrics != null)
	            getMetrics().setRenderContext(((Graphics2D)g).getFontRenderContext());
	    }
	    super.paint(g);
	}
	public void setBounds(Rectangle rect) {
	    if (bounds == null) {
	        // Created on first use and then updated in place, so bounds stays one Rectangle of its
	        // own rather than the caller's.
	        bounds = new Rectangle();
	    }
	    super.setBounds(rect);
	    bounds.setBounds(rect);
	}
	
	public int getColumnWidth() {
	    return super.getColumnWidth();
	}
	/** Returns the cached metrics whatever the font. */
	public FontMetrics getFontMetrics(Font f) {
	    return getMetrics();
	}
	public CachedFontMetrics metrics;
	public void setFont(Font f) {
	    super.setFont(f);
        if (OS.isMacintosh()) {
			// On macOS the base metrics come from the default toolkit instead of from the
			// component.
			getMetrics().setBaseMetrics(Toolkit.getDefaultToolkit().getFontMetrics(f));
		} else {
			getMetrics().setBaseMetrics(super.getFontMetrics(f));
		}
	}
	private CachedFontMetrics getMetrics() {
	    if (metrics == null) {
	        metrics = new CachedFontMetrics();
	    }
	    return metrics;
	}
	public Dimension getPreferredSize() {
	    Dimension d = new Dimension(super.getPreferredSize());
	    // One extra pixel of width over the inherited size, so a preferred width of 200 becomes
	    // 201.
	    d.width++;
	    return d;
	}
	public void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
	}
	
	/** 
	 * Returns false so that Tab moves the focus on.
	 */ 
	public boolean isManagingFocus() {
		return false; 
	}
	
	public void setBounds(int x, int y, int width, int height) {
	    if (bounds == null) {
	        bounds = new Rectangle();
	    }
	    super.setBounds(x, y, width, height);
	    bounds.setBounds(x,y,width,height);
	}
	
	public Point getLocationOnScreen() {
		return new Point(bounds.x, bounds.y);
	}
}
