/*
 * Shows a small text window below a component after the mouse has rested on it. register creates
 * one shared instance and attaches it as focus, mouse and motion listener, with the text keyed by
 * the component's hash code. mouseEntered hands the component to scheduleTip, while exits, presses
 * and focus loss call hideTip. Both change hoveredComponent and notify the daemon thread in run,
 * which waits out the delay, calls showTip and later hides the tip.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import javax.swing.JToolTip;

public class ToolTipWindow extends Window implements FocusListener, MouseListener, MouseMotionListener, Runnable
{
	/**
	 * Keys are Integer hash codes of the components, not the components themselves.
	 */
	public Hashtable tipsByComponent = new Hashtable();
	public static ToolTipWindow instance;
	public Component hoveredComponent; // component waiting for its tip
	public String tipText;
	public Thread tipThread;
	public Color backgroundColor;
	public Color foregroundColor;
	public int delay = 600;
	public Font font = new Font("Serif", Font.PLAIN, 14);
	public FontMetrics fontMetrics;
	public boolean mouseInside = false;
	public boolean tipHidden;
	public boolean wasEntered; // set when the mouse enters a component
	private static JToolTip tip = new JToolTip();

	public ToolTipWindow()
	{
		// A Window needs an owner, so a hidden Frame is made; colors and font come from a JToolTip
		// so they follow the look and feel.
		super(new Frame());
		backgroundColor = tip.getBackground();
		foregroundColor = tip.getForeground();
		font = tip.getFont();
		tipThread = ThreadUtil.createThread(this, "mStar - ToolTip");
		tipThread.setDaemon(true);
		tipThread.start();
		tipHidden = true;
	}

	public static void register(Component c, String tip)
	{
		if (instance == null)
			instance = new ToolTipWindow();
		instance.attachTip(c, tip);
	}

	public static void unregister(Component c)
	{
		if(instance == null) {
			return;
		}
		instance.detachTip(c);
	}

	public static void setTipsEnabled(boolean enabled)
	{
		if(instance != null) {
			instance.setEnabled(enabled);
		}
	}

	public static boolean isTipsEnabled()
	{
		// False until the first register creates the instance.
		return instance != null && instance.isEnabled();	
	}

	public void attachTip(Component c, String s)
	{
		c.addFocusListener(this);
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
		tipsByComponent.put(new Integer(c.hashCode()), s);
	}

	public void detachTip(Component c)
	{
		c.removeFocusListener(this);
		c.removeMouseListener(this);
		c.removeMouseMotionListener(this);
		tipsByComponent.remove(new Integer(c.hashCode()));
	}

	public void setFont(Font font)
	{
		this.font = font;
	}

	public Font getFont()
	{
		return font;
	}

	public void setBackgroundColor(Color c)
	{
		backgroundColor = c;
	}

	public Color getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setDelay(int delay)
	{
		this.delay = delay;
	}

	public int getDelay()
	{
		return delay;
	}

	public void showTip(Component c)
	{
		// Make sure component is showing before continuing

		if (!c.isShowing())
			return;

		tipText = (String)tipsByComponent.get(new Integer(c.hashCode()));

		// Anchors at two thirds of the width and 4 pixels below the component, in screen
		// coordinates; a 90x20 component at (100, 200) gives (159, 224).
		int offsetX = (int)(0.66*c.getSize().width);
		int offsetY = c.getSize().height+4;

		int tipX =  offsetX+c.getLocationOnScreen().x;
		int tipY = offsetY+c.getLocationOnScreen().y;

		// fontMetrics is set here and read by paint, so paint relies on showTip having run. The 6
		// and 4 pixel padding matches paint's 3 and 2 pixel insets.
		fontMetrics = getFontMetrics(font);
		int width = fontMetrics.stringWidth(tipText)+6;
		int height = fontMetrics.getHeight()+4;

		// placeTip returns the final top-left corner for the tip.
		Point pos = FontNameResolver.placeTip(new Dimension(width, height), tipX, tipY, 1, 0);

		setBounds(pos.x, pos.y, width, height);
		setVisible(true);
		tipHidden = true;
	}

	public void mouseDragged(MouseEvent ev)
	{
	}

	public void mouseClicked(MouseEvent ev)
	{
	}

	public synchronized void mouseMoved(MouseEvent ev)
	{
	}

	public void mouseEntered(MouseEvent ev)
	{
		mouseInside = true;
		wasEntered = true;
		scheduleTip((Component)ev.getSource());
	}

	public void mouseExited(MouseEvent ev)
	{
		mouseInside = false;
		hideTip();
	}

	public void mousePressed(MouseEvent ev)
	{
		hideTip();
	}

	public void mouseReleased(MouseEvent ev)
	{
	}

	public void focusGained(FocusEvent ev)
	{
	}

	public void focusLost(FocusEvent ev)
	{
		mouseInside = false;
		hideTip();
	}

	/**
	 * Does nothing while the window is disabled. Clearing hoveredComponent and notifying cuts
	 * short any wait in run.
	 */
	private synchronized void hideTip()
	{
		if(!isEnabled()) {
			return;
		}
			
		if (isShowing())
			setVisible(false);
		tipHidden = true;
		hoveredComponent = null;
		notifyAll();
	}

	/**
	 * Hides any tip already showing and restarts the delay for the new component; also a no-op
	 * while disabled.
	 */
	private synchronized void scheduleTip(Component c)
	{
		if(!isEnabled()) {
			return;
		}
		
		hoveredComponent = c;
		if (isShowing())
		{
			setVisible(false);
		}
		tipHidden = false;
		notifyAll();
	}

	/**
	 * Holds the monitor except while waiting, so scheduleTip and hideTip act only between steps. A
	 * tip is shown only after a full delay in which hoveredComponent stayed the same: an early
	 * notify with another component restarts the delay, one with null drops the tip.
	 */
	public synchronized void run()
	{
		while(true) {
			try {
				while(hoveredComponent == null)
					wait();
				Component c = hoveredComponent;
				while (true)
				{
					wait(delay);
					if (hoveredComponent == null || c == hoveredComponent)
						break;
					c = hoveredComponent;
				}
				if (hoveredComponent != null)
				{
					showTip(hoveredComponent);
					hoveredComponent = null;
					// The tip stays up for five delays, 3000 ms at the default 600, or less if a
					// notify arrives.
					wait(delay*5);
					if(isShowing())
					{
						setVisible(false);
					}
				}
			}
			catch (Exception e) {}
		}
	}

	public void paint(Graphics g)
	{
		Dimension d = getSize();
		g.setColor(backgroundColor);
		g.fillRect(0, 0, d.width, d.height);
		g.setColor(foregroundColor);
		g.drawRect(0, 0, d.width-1, d.height-1);
		g.setFont(font);
		g.drawString(tipText, 3, 2+fontMetrics.getAscent());
	}
}
