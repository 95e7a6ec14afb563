/*
 * Shows a chosen component, a VideoCanvas by default, in an undecorated window covering one
 * screen, with a toolbar that slides up from the bottom while the pointer is over that strip.
 * enterFullScreen sizes the window to the screen given by the ScreenSelector and shows it. It then
 * blocks its caller on exitLock until a key binding reaches actionPerformed and sets
 * exitRequested. mouseMoved sets mouseOverPanel under animationLock and starts the run thread on
 * first entry, and run slides the panel in and out. componentResized keeps panelBounds at the
 * bottom edge, and dispose stops the animation thread.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.util.OS;

public class FullScreenVideoWindow extends BaseFrame implements
				MouseMotionListener, Runnable, ComponentListener,
				ActionListener
{
	/**
	 * Component now in the center of the content pane; setContent swaps it and moves the listeners
	 * over.
	 */
	private Component content;
	private Panel controlPanel;
	/**
	 * Resting bounds of the fully shown panel; run clones it and changes only y while sliding.
	 */
	private Rectangle panelBounds;
	private Thread animationThread;
	/**
	 * Guards mouseOverPanel and is the monitor run waits on; mouseMoved and dispose notify it.
	 */
	private Object animationLock = new Object();
	private boolean mouseOverPanel;
	private JPanel toolbar;
	private String title = "Full Screen Video Window";
	private GraphicsDevice screenDevice;
	private VideoCanvas videoCanvas;
	/**
	 * Guards exitRequested; enterFullScreen waits on it and actionPerformed notifies it.
	 */
	private Object exitLock = new Object();
	private boolean exitRequested;
	/**
	 * Multicaster of every listener given to addMouseListener, kept so setContent can move them to
	 * each new content component.
	 */
	private MouseListener mouseListener;
	private ScreenSelector screenSelector;

	public FullScreenVideoWindow()
	{
		super("Full Screen Video");
		ResourceBundle res = Messages.getBundle();

		videoCanvas = new VideoCanvas();
		videoCanvas.addMouseMotionListener(this);
		content = videoCanvas;

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(videoCanvas, BorderLayout.CENTER);
		setResizable(false);
		setUndecorated(true);

		// Prepare the animated toolbar:
		JLayeredPane lp = getLayeredPane();
		Rectangle bounds = getContentPane().getBounds();
		controlPanel = new Panel();
		controlPanel.setLayout(new BorderLayout());
		toolbar = CaptureMonitor.createToolbar(ToolbarSpec.DEFAULT).build();
		controlPanel.add(toolbar, BorderLayout.CENTER);

		int x = 0;
		// Until the first componentResized the panel sits with its bottom at the content pane's
		// top edge, out of view.
		int y = bounds.y - controlPanel.getPreferredSize().height;
		panelBounds = new Rectangle(x, y, bounds.width, controlPanel.getPreferredSize().height);
		controlPanel.setBounds(panelBounds);
		controlPanel.setVisible(false);
		// On Mac OS the panel is not added to the layered pane; run still moves it and clips the
		// renderer.
		if (!OS.isMacintosh())
			lp.add(controlPanel, JLayeredPane.POPUP_LAYER);

		controlPanel.addMouseMotionListener(this);
		addComponentListener(this);

		String s;

		// Each of these accelerators leaves full screen:
		s = NetUtil3.translateControlKey(res.getString("toolsMenuItemFullScreenAccelerator"));
		// WHEN_IN_FOCUSED_WINDOW lets the binding fire whichever child has focus; the shared
		// command string is what actionPerformed matches.
		getRootPane().registerKeyboardAction(this,
						"Misc->Full Screen",
						KeyStroke.getKeyStroke(s),
						JComponent.WHEN_IN_FOCUSED_WINDOW);

		s = NetUtil3.translateControlKey(res.getString("fullScreenToggleAccelerator"));
		getRootPane().registerKeyboardAction(this,
						"Misc->Full Screen",
						KeyStroke.getKeyStroke(s),
						JComponent.WHEN_IN_FOCUSED_WINDOW);

		s = NetUtil3.translateControlKey(res.getString("fullScreenToggleAccelerator2"));
		getRootPane().registerKeyboardAction(this,
						"Misc->Full Screen",
						KeyStroke.getKeyStroke(s),
						JComponent.WHEN_IN_FOCUSED_WINDOW);

		s = NetUtil3.translateControlKey(res.getString("fullScreenEscapeAccelerator"));
		getRootPane().registerKeyboardAction(this,
						"Misc->Full Screen",
						KeyStroke.getKeyStroke(s),
						JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Read once here; enterFullScreen asks it for the screen index on every call.
		screenSelector = PortalListener.getInstance().getScreenSelector();

		CaptureMonitor.register(this);
	}

	/** Sets the content component. */
	public void setContent(Component c)
	{
		// removeAll touches only the content pane, so controlPanel in the layered pane stays.
		getContentPane().removeAll();

		// The old content is detached first so it no longer drives mouseOverPanel or delivers the
		// caller's listeners.
		if (content != null)
		{
			content.removeMouseMotionListener(this);
			CaptureMonitor.unregister(content);
			if (mouseListener != null)
				ColorUtil.detachListener(mouseListener, content);
		}

		if (c != null)
		{
			// Sized to the window at once rather than waiting for layout; a null argument falls
			// back to videoCanvas in the else branch.
			c.setSize(getSize().width, getSize().height);
			getContentPane().add(c, BorderLayout.CENTER);
			c.addMouseMotionListener(this);
			CaptureMonitor.register(c);
			if (mouseListener != null)
				ColorUtil.attachListener(mouseListener, c);
			content = c;
		}
		else
		{
			videoCanvas.setSize(getSize().width, getSize().height);
			getContentPane().add(videoCanvas, BorderLayout.CENTER);
			videoCanvas.addMouseMotionListener(this);
			CaptureMonitor.register(videoCanvas);
			if (mouseListener != null)
				ColorUtil.attachListener(mouseListener, videoCanvas);
			content = videoCanvas;
		}

		validate();
	}

	/** Gets the content component. */
	public Component getContent()
	{
		return content;
	}

	/**
	 * Blocks the calling thread until actionPerformed sets exitRequested, then leaves full screen
	 * before returning. Key bindings are delivered on the event dispatch thread, so calling this
	 * on that thread would keep the exit key from ever being handled.
	 */
	public void enterFullScreen()
	{
			// Go full screen
		synchronized (exitLock)
		{
			// Cleared first so an exit request left over from an earlier session does not end this
			// one at once.
			exitRequested = false;
		}
		int screenIndex = screenSelector.getScreenIndex();
		// One index selects both the device and the entry of ScreenHelper.getScreenBounds; an
		// index past the device count throws ArrayIndexOutOfBoundsException.
		screenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[screenIndex];
		screenDevice.getDisplayMode();

		Rectangle[] bounds = ScreenHelper.getScreenBounds();
		setBounds(bounds[screenIndex].x, bounds[screenIndex].y, bounds[screenIndex].width, bounds[screenIndex].height);
		content.setSize(bounds[screenIndex].width, bounds[screenIndex].height);
		validate();

		// Only non-Windows systems use exclusive full-screen mode; on Windows the undecorated
		// window is sized to the screen and shown.
		if (!OS.isWindows())
			screenDevice.setFullScreenWindow(this);
		else
			setVisible(true);

		synchronized (exitLock)
		{
			try
			{
				// The flag, not the notify, decides when to leave, so a wake without a request
				// waits again.
				while (!exitRequested)
					exitLock.wait();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		if (!OS.isWindows())
		{
			if (screenDevice != null)
			{
				screenDevice.setFullScreenWindow(null);
			}
		}
		else
			setVisible(false);
	}


	/** Runs the animation of the toolbar. */
	public void run()
	{
		// Runs until dispose sets animationThread to null; each pass is one show, wait, hide cycle
		// of the panel.
		while (animationThread != null)
		{
			// Wait for mouse to move over it:
			synchronized (animationLock)
			{
				// Also wakes when dispose clears animationThread, so the thread does not sleep
				// forever.
				while (!mouseOverPanel && animationThread != null)
				{
					try
					{
						animationLock.wait();
					}
					catch (InterruptedException ex)
					{
					}
				}
			}

			// Animate to visible position:
			Rectangle bounds = getContentPane().getBounds();
			// Slides up in 8-pixel steps every 10 ms from the bottom edge to height minus panel
			// height; with content height 600 and a 32-pixel panel, y runs 600, 592, 584, 576,
			// 568.
			Rectangle r = (Rectangle)panelBounds.clone();
			for
				(
					int i = bounds.height;
					i >= bounds.height - panelBounds.height;
					i -= 8
				)
			{
				if (i < bounds.height - panelBounds.height)
					i = bounds.height - panelBounds.height;
				r.y = i;
				controlPanel.setBounds(r);
				// The renderer's clip is cut back to the area above the panel's current top so its
				// drawing leaves the panel strip alone.
				if (OS.isMacintosh() && content instanceof PrinetoRenderer) {
					((PrinetoRenderer)content).setClip(bounds.x, bounds.y, bounds.width, bounds.height-r.height);
				}
				if (!controlPanel.isVisible())
					controlPanel.setVisible(true);
				try
				{
					Thread.currentThread().sleep(10);
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
				controlPanel.repaint();
			// Wait until user no longer want toolbar visible:
			synchronized (animationLock)
			{
				// Stays up while the pointer is over the strip. After a wake that finds the
				// pointer gone it waits up to 2000 ms more; if mouseMoved sets the flag again in
				// that time the panel stays, otherwise the loop ends and the panel slides away.
				while (animationThread != null && mouseOverPanel)
				{
					try
					{
						animationLock.wait();

						if (mouseOverPanel == false)
						{
							animationLock.wait(2000);
						}
						// if we get here with mouseOverPanel == false, timeout occurred

					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			// Animate to invisible position:
			r = (Rectangle)panelBounds.clone();
			// Mirror of the slide-in, moving down 8 pixels per step until y reaches the content
			// height.
			for (int i = bounds.height - panelBounds.height; i < bounds.height; i += 8)
			{
				r.y = i;
				controlPanel.setBounds(r);
				if (OS.isMacintosh() && content instanceof PrinetoRenderer) {
					((PrinetoRenderer)content).setClip(bounds.x, bounds.y, bounds.width, i);
				}
				try
				{
					Thread.currentThread().sleep(10);
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
			// Once off screen the panel is hidden and the Mac renderer clip is widened back to the
			// whole content area.
			controlPanel.setVisible(false);
			if (OS.isMacintosh() && content instanceof PrinetoRenderer) {
				((PrinetoRenderer)content).setClip(bounds.x, bounds.y, bounds.width, bounds.height);
			}
			validate();
		}
	}

	public void dispose()
	{
		// run checks this field; notifyAll wakes it from either wait so its loops exit.
		animationThread = null;
		synchronized (animationLock)
		{
			animationLock.notifyAll();
		}
		super.dispose();
	}

	/**
	 * Callback from keyboard action.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		if ("Misc->Full Screen".equals(ev.getActionCommand()))
		{
			synchronized (exitLock)
			{
				exitRequested = true;
				exitLock.notifyAll();
			}
		}
	}

	public void componentHidden(ComponentEvent ce)
	{
	}

	public void componentMoved(ComponentEvent ce)
	{
	}

	/**
	 * The panel's resting place follows the window width and the panel's preferred height; a
	 * 1920x1080 window and a 40-pixel panel give (0, 1040, 1920, 40).
	 */
	public void componentResized(ComponentEvent ce)
	{
		Rectangle bounds = getBounds();
		Dimension dim = new Dimension(bounds.width, controlPanel.getPreferredSize().height);
		int x = 0;
		int y = bounds.height - dim.height;
		panelBounds = new Rectangle(x, y, bounds.width, dim.height);
		controlPanel.setBounds(panelBounds);
	}

	public void componentShown(ComponentEvent ce)
	{
	}

	/**
	 * Listeners go to the control panel and the current content through ColorUtil, not to the
	 * frame, and are kept in mouseListener for later content.
	 */
	public void addMouseListener(MouseListener l)
	{
		mouseListener = AWTEventMulticaster.add(mouseListener, l);
		ColorUtil.attachListener(l, controlPanel);
		ColorUtil.attachListener(l, content);
	}
	public void removeMouseListener(MouseListener l)
	{
		mouseListener = AWTEventMulticaster.remove(mouseListener, l);
		ColorUtil.detachListener(l, content);
		ColorUtil.detachListener(l, controlPanel);
	}

	public void mouseDragged(MouseEvent ev)
	{
	}
	public void mouseMoved(MouseEvent ev)
	{
		// The point is in the source's coordinates and is tested against panelBounds directly.
		if (ev.getSource() == controlPanel || panelBounds.contains(ev.getPoint()))
		{
			// Notifies only on a change of state, so repeated moves inside the strip do not keep
			// waking run.
			if (!mouseOverPanel)
			{
				synchronized (animationLock)
				{
					mouseOverPanel = true;
					animationLock.notifyAll();
				}
			}
			
			// The animation thread is started lazily on the first move into the strip.
			if (animationThread == null)
			{
				animationThread = ThreadUtil.createThread(this, "mStar - Animated Control Panel");
				animationThread.start();
			}
			
		}
		else
		{
			if (mouseOverPanel)
			{
				synchronized (animationLock)
				{
					mouseOverPanel = false;
					animationLock.notifyAll();
				}
			}
		}
	}
}
