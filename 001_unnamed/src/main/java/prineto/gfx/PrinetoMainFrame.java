package prineto.gfx;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import unnamed.BaseFrame;
import unnamed.ChatPanel;
import unnamed.ColorUtil;
import unnamed.Messages;

/**
 * The client's main window: a bar with a button for each tool window (browser, whiteboard, chat,
 * video, corridor), and the same tools in its Tools menu under their keys; each shows its window,
 * or hides it when it is showing, and is marked while the window shows. The tools register their
 * windows with addFrame as the program starts; a window that goes away leaves with removeFrame.
 * The preference tabs are kept in the order they were added.
 */
public class PrinetoMainFrame extends BaseFrame implements ActionListener {

    private static PrinetoMainFrame instance;
    private static final Vector prefTabs = new Vector();

    private final Vector tools = new Vector();
    private final JToolBar toolBar;
    private final JMenu toolsMenu;

    private PrinetoMainFrame() {
        toolBar = ColorUtil.createToolBar();
        toolBar.setFloatable(false);
        toolsMenu = ColorUtil.createMenu(Messages.getMenuBundle().getString("toolsMenuName"));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(toolsMenu);
        setJMenuBar(menuBar);
        getContentPane().add(toolBar, BorderLayout.CENTER);
    }

    private static synchronized PrinetoMainFrame getInstance() {
        if (instance == null)
            instance = new PrinetoMainFrame();
        return instance;
    }

    /**
     * Registers a tool window under its name, with its icon (or none), its key (or none) and a
     * description for the button's tool tip.
     */
    public static void addFrame(Window frame, Image icon, String name, KeyStroke key, String description) {
        getInstance().add(new ToolEntry(frame, icon, name, key, description));
    }

    /** Takes a tool window off the bar and the menu. */
    public static void removeFrame(Window frame) {
        getInstance().remove(frame);
    }

    /** Shows the chats that got messages while they were not showing. */
    public static void showPendingChats() {
        ChatPanel.showPendingChats();
    }

    /** Adds a tab, by its title, to the preferences. */
    public static void addPrefTab(String title) {
        prefTabs.addElement(title);
    }

    private synchronized void add(ToolEntry tool) {
        tools.addElement(tool);
        tool.button.addActionListener(this);
        tool.menuItem.addActionListener(this);
        toolBar.add(tool.button);
        toolsMenu.add(tool.menuItem);
        pack();
    }

    private synchronized void remove(Window frame) {
        for (int i = tools.size() - 1; i >= 0; i--) {
            ToolEntry tool = (ToolEntry)tools.elementAt(i);
            if (tool.frame == frame) {
                tools.removeElementAt(i);
                toolBar.remove(tool.button);
                toolsMenu.remove(tool.menuItem);
                frame.removeComponentListener(tool);
                pack();
            }
        }
    }

    /** A tool's button or menu item: shows the window, or hides it when it shows. */
    public void actionPerformed(ActionEvent e) {
        ToolEntry chosen = null;
        synchronized (this) {
            for (int i = 0; i < tools.size(); i++) {
                ToolEntry tool = (ToolEntry)tools.elementAt(i);
                if (e.getSource() == tool.button || e.getSource() == tool.menuItem)
                    chosen = tool;
            }
        }
        if (chosen == null)
            return;
        if (chosen.frame.isShowing()) {
            chosen.frame.setVisible(false);
        } else {
            chosen.frame.setVisible(true);
            chosen.frame.toFront();
        }
        chosen.mark();
    }

    /** A registered tool window, its button and its menu item, marked while the window shows. */
    private static class ToolEntry extends ComponentAdapter {
        final Window frame;
        final AbstractButton button;
        final AbstractButton menuItem;

        ToolEntry(Window frame, Image icon, String name, KeyStroke key, String description) {
            this.frame = frame;
            button = icon != null ? new JToggleButton(name, new ImageIcon(icon)) : new JToggleButton(name);
            button.setToolTipText(description);
            button.setFocusable(false);
            JCheckBoxMenuItem item = ColorUtil.createCheckBoxMenuItem(name);
            if (key != null)
                item.setAccelerator(key);
            menuItem = item;
            frame.addComponentListener(this);
            mark();
        }

        void mark() {
            boolean showing = frame.isVisible();
            button.setSelected(showing);
            menuItem.setSelected(showing);
        }

        public void componentShown(ComponentEvent e) {
            mark();
        }

        public void componentHidden(ComponentEvent e) {
            mark();
        }
    }
}
