package prineto.app.basic;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import prineto.gfx.PrinetoMainFrame;

import unnamed.BaseFrame;
import unnamed.ChatPanel;
import unnamed.DebugFlags;
import unnamed.FontNameResolver;
import unnamed.Messages;
import unnamed.RecordingKey;
import unnamed.SessionDescription;
import unnamed.VcrPanel;
import unnamed.WhiteboardController;

/**
 * The basic mode's one window: a tab for each tool (video, chat, whiteboard, corridor, browser,
 * under the tools' names). While it shows, a tab holds what its tool's window holds (the window's
 * content, under the window's menus), and that window stays hidden: a tool window shown
 * meanwhile is put back into its tab. A tool whose window was already showing keeps it; its tab
 * then has a button that brings the window forward. Once this window is hidden, each tool's
 * window has its content back. A recording started for automatic playback gets the recorder's
 * controls at the bottom. In basic mode, closing this window ends the program; otherwise it only
 * hides.
 */
public class BasicFrame extends BaseFrame implements ActionListener {

    private static BasicFrame instance;

    private final JTabbedPane tabs = new JTabbedPane();
    private final Slot video;
    private final Slot chat;
    private final Slot whiteboard;
    private final Slot corridor;
    private final Slot browser;
    private final Slot[] slots;
    private VcrPanel vcr;

    /**
     * Takes the tools' names, the titles of their tabs, in the order of the tabs.
     */
    public BasicFrame(String videoName, String chatName, String whiteboardName, String corridorName,
                      String browserName) {
        super(Messages.getBundle().getString("productName"));
        video = new Slot(videoName);
        chat = new Slot(chatName);
        whiteboard = new Slot(whiteboardName);
        corridor = new Slot(corridorName);
        browser = new Slot(browserName);
        slots = new Slot[] {video, chat, whiteboard, corridor, browser};
        for (int i = 0; i < slots.length; i++)
            tabs.addTab(slots[i].name, slots[i].holder);
        getContentPane().add(tabs, BorderLayout.CENTER);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (DebugFlags.basicMode)
                    PrinetoMainFrame.doExit(null);
                else
                    setVisible(false);
            }
        });
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                for (int i = 0; i < slots.length; i++)
                    slots[i].take();
            }

            public void componentHidden(ComponentEvent e) {
                for (int i = 0; i < slots.length; i++)
                    slots[i].giveBack();
            }
        });
        setSize(800, 600);
        setLocation(FontNameResolver.getCenteredLocation(getSize()));
        instance = this;
    }

    /** The basic frame of the program, null before it is made. */
    public static BasicFrame getInstance() {
        return instance;
    }

    public void setVideoDisplay(Window display) {
        video.setWindow(display);
    }

    /** The chat panel, in the tab from its own window. */
    public void setChat(ChatPanel panel) {
        chat.setWindow(panel.getFrame());
    }

    /** What takes the whiteboard's input; the tab holds the window its view is in. */
    public void setInputHandler(WhiteboardController handler) {
        whiteboard.setWindow(SwingUtilities.getWindowAncestor(handler.getView()));
    }

    public void setCorridor(Window sessionMonitor) {
        corridor.setWindow(sessionMonitor);
    }

    public void setBrowser(Window viewer) {
        browser.setWindow(viewer);
    }

    /**
     * Plays the recording that a session file started for automatic playback names (its
     * mvcr_recpath, the folder of the recording), with the recorder's controls at the bottom.
     */
    public void startAutoPlayback(SessionDescription session) {
        String folder = session.getAttribute("mvcr_recpath");
        if (folder == null) {
            System.err.println("No recording to play back for '" + session.name + "'");
            return;
        }
        showVcrPanel().startPlayback(folder, null, session, 1, false, true, RecordingKey.ask(this, session));
    }

    /** The recorder's controls at the bottom, made if need be, with this frame showing. */
    public VcrPanel showVcrPanel() {
        if (vcr == null) {
            vcr = new VcrPanel(this);
            vcr.addActionListener(this);
            getContentPane().add(vcr, BorderLayout.SOUTH);
            validate();
        }
        if (!isVisible())
            setVisible(true);
        return vcr;
    }

    /**
     * A tool's name (from the main frame's Tools menu): its tab is shown; "close" from the
     * recorder's controls: they go.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == vcr) {
            if ("close".equals(e.getActionCommand())) {
                getContentPane().remove(vcr);
                vcr.removeActionListener(this);
                vcr = null;
                validate();
                repaint();
            }
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].name.equals(e.getActionCommand()))
                slots[i].show();
        }
    }

    /**
     * A tool's tab, and its window whose content the tab holds while this frame shows.
     */
    private class Slot extends ComponentAdapter implements ActionListener {
        final String name;
        final JPanel holder = new JPanel(new BorderLayout());
        final JPanel buttonPanel = new JPanel();
        final JButton windowButton;
        Window window;
        Container borrowed;
        /** The window's menus, shown over its content in the tab. */
        JMenuBar menus;

        Slot(String name) {
            this.name = name;
            windowButton = new JButton(name);
            windowButton.addActionListener(this);
            windowButton.setEnabled(false);
            buttonPanel.add(windowButton);
            holder.add(buttonPanel, BorderLayout.NORTH);
        }

        void setWindow(Window w) {
            giveBack();
            if (window != null)
                window.removeComponentListener(this);
            window = w;
            windowButton.setEnabled(w != null);
            if (w != null) {
                w.addComponentListener(this);
                if (BasicFrame.this.isVisible())
                    take();
            }
        }

        /** Moves the hidden window's content and menus into the tab. */
        void take() {
            if (borrowed != null || !(window instanceof RootPaneContainer) || window.isVisible())
                return;
            RootPaneContainer pane = (RootPaneContainer)window;
            borrowed = pane.getContentPane();
            pane.setContentPane(new JPanel());
            menus = pane.getRootPane().getJMenuBar();
            pane.getRootPane().setJMenuBar(null);
            holder.removeAll();
            holder.add(borrowed, BorderLayout.CENTER);
            if (menus != null)
                holder.add(menus, BorderLayout.NORTH);
            holder.revalidate();
            holder.repaint();
        }

        /** Gives the window its content and menus back; the tab has the button to the window. */
        void giveBack() {
            if (borrowed == null)
                return;
            holder.removeAll();
            holder.add(buttonPanel, BorderLayout.NORTH);
            ((RootPaneContainer)window).setContentPane(borrowed);
            ((RootPaneContainer)window).getRootPane().setJMenuBar(menus);
            borrowed = null;
            menus = null;
            window.validate();
            holder.revalidate();
            holder.repaint();
        }

        /** Shows the tab, and this frame. */
        void show() {
            tabs.setSelectedComponent(holder);
            if (!BasicFrame.this.isVisible())
                BasicFrame.this.setVisible(true);
            BasicFrame.this.toFront();
        }

        /** The window was shown while its content is in the tab: the tab shows instead. */
        public void componentShown(ComponentEvent e) {
            if (borrowed != null) {
                window.setVisible(false);
                show();
            }
        }

        /** The window went while this frame shows: its content comes to the tab. */
        public void componentHidden(ComponentEvent e) {
            if (BasicFrame.this.isVisible())
                take();
        }

        /** The tab's button: the tool's own window. */
        public void actionPerformed(ActionEvent e) {
            window.setVisible(true);
            window.toFront();
        }
    }
}
