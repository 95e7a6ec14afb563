package prineto.gfx;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicFileChooserUI;

import prineto.app.basic.BasicFrame;

import unnamed.AppConstants;
import unnamed.AudioStep;
import unnamed.BaseFrame;
import unnamed.BuildInfo;
import unnamed.CaptureMonitor;
import unnamed.ChatPanel;
import unnamed.CipherSpec;
import unnamed.ClientSession;
import unnamed.ColorUtil;
import unnamed.ConferenceController;
import unnamed.CopyrightNotice;
import unnamed.DebugFlags;
import unnamed.FontNameResolver;
import unnamed.IdentityStep;
import unnamed.Messages;
import unnamed.MmsFileSystemView;
import unnamed.MtpClient;
import unnamed.NetworkStep;
import unnamed.OtherStep;
import unnamed.PreferenceStore;
import unnamed.RecordingKey;
import unnamed.SdpFileChooser;
import unnamed.SecurityInfoDialog;
import unnamed.SessionDescription;
import unnamed.SessionLauncher;
import unnamed.VcrPanel;
import unnamed.VideoStep;
import unnamed.VirtualFile;
import unnamed.WizardController;
import unnamed.WizardModel;

/**
 * The client's main window: a bar with a button for each tool window (browser, whiteboard, chat,
 * video, corridor), and the same tools in its Tools menu under their keys; each shows its window,
 * or hides it when it is showing, and is marked while the window shows. The tools register their
 * windows with addFrame as the program starts; a window that goes away leaves with removeFrame.
 * The File menu has the options (a tab for each preference tab added, in the order added), the
 * session's security information, recording the session, the recordings browser and Exit; the
 * Moderation menu the moderator's items the portal allows; Help the About box. A line under the
 * bar names the session and whether it is secure.
 * <p>
 * In mode 1 (basic mode) the basic frame holds the tools and carries the menus; a tool chosen
 * in the Tools menu is shown in it. In mode 2 this window shows, and the tools have windows of
 * their own.
 */
public class PrinetoMainFrame extends BaseFrame implements ActionListener {

    /** The key held to talk, when push-to-talk is used. */
    private static final String TALK_KEY = "talkAccelerator";

    private static PrinetoMainFrame instance;
    private static final Vector prefTabs = new Vector();

    private static String sessionId;
    private static String sessionTitle;
    private static boolean secureSession;
    private static Properties restrictions = new Properties();
    private static int moderationRole = -1;
    private static boolean lockRoomAllowed;
    private static boolean kickUserAllowed;
    /** 1: basic mode, 2: the tools in windows of their own. */
    private static int mode = 2;
    private static JFrame basicFrame;
    private static SecurityInfoDialog securityDialog;
    private static boolean talkKeyInstalled;

    private final Vector tools = new Vector();
    private final JToolBar toolBar;
    private final JMenuBar menuBar;
    private final JMenu toolsMenu;
    private final JMenu moderationMenu;
    private final JMenuItem optionsItem;
    private final JMenuItem securityItem;
    private final JMenuItem exitItem;
    private final JMenuItem recordItem;
    private final JMenuItem recordingsItem;
    private final JMenuItem lockRoomItem;
    private final JMenuItem kickUserItem;
    private final JMenuItem aboutItem;
    private final JLabel sessionLabel;

    private PrinetoMainFrame() {
        super(Messages.getBundle().getString("productName"));
        ResourceBundle menus = Messages.getMenuBundle();
        toolBar = ColorUtil.createToolBar();
        toolBar.setFloatable(false);

        JMenu fileMenu = ColorUtil.createMenu(menus.getString("fileMenuName"));
        optionsItem = item(fileMenu, menus.getString("optionsItem"));
        securityItem = item(fileMenu, menus.getString("securityItem"));
        securityItem.setEnabled(securityDialog != null);
        fileMenu.addSeparator();
        recordItem = item(fileMenu, menus.getString("recordItem"));
        recordingsItem = item(fileMenu, menus.getString("recordingsItem"));
        fileMenu.addSeparator();
        exitItem = item(fileMenu, menus.getString("exitItem"));
        toolsMenu = ColorUtil.createMenu(menus.getString("toolsMenuName"));
        moderationMenu = ColorUtil.createMenu(menus.getString("moderationMenuName"));
        lockRoomItem = item(moderationMenu, menus.getString("lockRoomItem"));
        kickUserItem = item(moderationMenu, menus.getString("kickUserItem"));
        JMenu helpMenu = ColorUtil.createMenu(menus.getString("helpMenuName"));
        aboutItem = item(helpMenu, menus.getString("aboutItem"));
        menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(toolsMenu);
        menuBar.add(moderationMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        sessionLabel = new JLabel();
        sessionLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        getContentPane().add(toolBar, BorderLayout.CENTER);
        getContentPane().add(sessionLabel, BorderLayout.SOUTH);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doExit(null);
            }
        });
        updateSession();
        updateModeration();
    }

    private JMenuItem item(JMenu menu, String text) {
        JMenuItem item = ColorUtil.createMenuItem(text);
        item.addActionListener(this);
        menu.add(item);
        return item;
    }

    private static synchronized PrinetoMainFrame getInstance() {
        if (instance == null)
            instance = new PrinetoMainFrame();
        return instance;
    }

    // =================================================================== //
    // tools
    // =================================================================== //

    /**
     * Registers a tool window under its name, with its icon (or none), its key (or none) and a
     * description for the button's tool tip.
     */
    public static void addFrame(Window frame, Image icon, String name, KeyStroke key, String description) {
        addFrame(frame, icon, name, key, description, true);
    }

    /**
     * Registers a tool window; one not on the bar is in the Tools menu only.
     */
    public static void addFrame(Window frame, Image icon, String name, KeyStroke key, String description,
                                boolean onToolBar) {
        getInstance().add(new ToolEntry(frame, icon, name, key, description), onToolBar);
    }

    /** Takes a tool window off the bar and the menu. */
    public static void removeFrame(Window frame) {
        getInstance().remove(frame);
    }

    /** The basic mode's window, which holds the tools in mode 1. */
    public static void setBasicFrame(JFrame frame) {
        basicFrame = frame;
        basicFrame.setTitle(getInstance().getTitle());
    }

    /** Lets the tool of this name be chosen, or not. */
    public static void enableTools(String name, boolean enabled) {
        ToolEntry[] all = getInstance().getTools();
        for (int i = 0; i < all.length; i++) {
            if (all[i].name.equals(name)) {
                all[i].button.setEnabled(enabled);
                all[i].menuItem.setEnabled(enabled);
            }
        }
    }

    /** Marks the tool of this name as showing, or not. */
    public static void selectTools(String name, boolean selected) {
        ToolEntry[] all = getInstance().getTools();
        for (int i = 0; i < all.length; i++) {
            if (all[i].name.equals(name)) {
                all[i].button.setSelected(selected);
                all[i].menuItem.setSelected(selected);
            }
        }
    }

    /** Whether a tool window other than the basic frame is showing. */
    public static boolean anyToolsVisible() {
        if (instance == null)
            return false;
        ToolEntry[] all = instance.getTools();
        for (int i = 0; i < all.length; i++) {
            if (all[i].frame != basicFrame && all[i].frame.isVisible())
                return true;
        }
        return false;
    }

    /**
     * Shows the viewer (the browser tool): in basic mode, or with an embedded viewer, in the basic
     * frame, else in its own window; one already showing comes to the front only with toFront.
     */
    public static void showViewer(boolean toFront) {
        if ((mode == 1 || DebugFlags.embeddedViewer) && basicFrame instanceof ActionListener) {
            if (toFront || !basicFrame.isShowing())
                showInBasicFrame(AppConstants.BROWSER_TOOL);
            return;
        }
        ToolEntry[] all = getInstance().getTools();
        for (int i = 0; i < all.length; i++) {
            if (all[i].name.equals(AppConstants.BROWSER_TOOL)) {
                if (!all[i].frame.isShowing())
                    all[i].frame.setVisible(true);
                if (toFront)
                    all[i].frame.toFront();
            }
        }
    }

    /** Has the basic frame show the tool of this name. */
    private static void showInBasicFrame(String name) {
        ((ActionListener)basicFrame).actionPerformed(new ActionEvent(getInstance(), ActionEvent.ACTION_PERFORMED, name));
    }

    /**
     * 1: basic mode, the basic frame shows and carries the menus; 2: this window shows, and the
     * tools have windows of their own.
     */
    public static void setMode(int newMode) {
        PrinetoMainFrame main = getInstance();
        mode = newMode;
        if (mode == 1 && basicFrame != null) {
            main.setJMenuBar(null);
            main.setVisible(false);
            basicFrame.setJMenuBar(main.menuBar);
            basicFrame.setVisible(true);
        } else {
            if (basicFrame != null) {
                basicFrame.setVisible(false);
                basicFrame.setJMenuBar(null);
            }
            main.setJMenuBar(main.menuBar);
            main.pack();
            if (!main.isVisible())
                main.setLocation(FontNameResolver.getCenteredLocation(main.getSize()).x, 0);
            main.setVisible(true);
        }
    }

    /** Adds a tab, by its title, to the options. */
    public static void addPrefTab(String title) {
        prefTabs.addElement(title);
    }

    /** Shows the chats that got messages while they were not showing. */
    public static void showPendingChats() {
        ChatPanel.showPendingChats();
    }

    /**
     * Push-to-talk: from the first press of the talk key on, audio is sent only while the key is
     * held (until then the audio agent sends as it was started).
     */
    public static synchronized void initiatePushToTalk() {
        if (talkKeyInstalled || CaptureMonitor.getClientSession() == null)
            return;
        KeyStroke stroke = KeyStroke.getKeyStroke(Messages.getAcceleratorBundle().getString(TALK_KEY));
        if (stroke == null)
            return;
        final int keyCode = stroke.getKeyCode();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getKeyCode() != keyCode)
                    return false;
                ClientSession audio = CaptureMonitor.getClientSession();
                if (audio == null)
                    return false;
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    if (!audio.isPushToTalk())
                        audio.setPushToTalk(true);
                    audio.talk(true);
                } else if (e.getID() == KeyEvent.KEY_RELEASED) {
                    audio.talk(false);
                }
                return true;
            }
        });
        talkKeyInstalled = true;
    }

    private synchronized ToolEntry[] getTools() {
        ToolEntry[] all = new ToolEntry[tools.size()];
        tools.copyInto(all);
        return all;
    }

    private synchronized void add(ToolEntry tool, boolean onToolBar) {
        tools.addElement(tool);
        tool.button.addActionListener(this);
        tool.menuItem.addActionListener(this);
        if (onToolBar)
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

    // =================================================================== //
    // session
    // =================================================================== //

    public static void setSessionId(String id) {
        sessionId = id;
        updateLater();
    }

    public static void setSessionTitle(String title) {
        sessionTitle = title;
        updateLater();
    }

    /** The current session's title, empty when none. */
    public static String getSessionTitle() {
        return sessionTitle != null ? sessionTitle : "";
    }

    /**
     * Whether the session joined is encrypted. The security information starts over for it: the
     * media fill it in as they join.
     */
    public static void setEnabledSecureSession(boolean secure) {
        secureSession = secure;
        if (securityDialog != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    securityDialog.disableAllTabs();
                    securityDialog.clearAllValues();
                }
            });
        }
        updateLater();
    }

    /** Makes the security information window, reached from the File menu. */
    public static void addSecurityPanel() {
        if (securityDialog == null) {
            securityDialog = new SecurityInfoDialog();
            securityDialog.disableAllTabs();
            securityDialog.pack();
        }
        if (instance != null)
            instance.securityItem.setEnabled(true);
    }

    /** The cipher of a medium joined (null: not encrypted), shown in the medium's tab. */
    public static void setSecurityInfo(final CipherSpec cipher, final String mediaName) {
        if (securityDialog == null || mediaName == null)
            return;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    securityDialog.showCipherInfo(cipher, mediaName);
                } catch (RuntimeException e) {
                    // a medium without a tab of its own (or a cipher that can't be read)
                    if (DebugFlags.debug)
                        System.err.println("No security information for " + mediaName + ": " + e);
                }
            }
        });
    }

    /** The session's restrictions (its restrict.* attributes). */
    public static void setRestrictions(Properties sessionRestrictions) {
        restrictions = sessionRestrictions;
    }

    /** The user's moderator level in the session, -1 when the session is not moderated. */
    public static void applyModerationRole(int level) {
        moderationRole = level;
        updateLater();
    }

    public static void setLockRoomMenuItemEnabled(boolean enabled) {
        lockRoomAllowed = enabled;
        updateLater();
    }

    public static void setKickUserMenuItemEnabled(boolean enabled) {
        kickUserAllowed = enabled;
        updateLater();
    }

    private static void updateLater() {
        if (instance == null)
            return;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                instance.updateSession();
                instance.updateModeration();
            }
        });
    }

    /** The title and the session line follow the session. */
    private void updateSession() {
        ResourceBundle bundle = Messages.getBundle();
        String product = bundle.getString("productName");
        String title = sessionTitle != null && sessionTitle.length() > 0
            ? Messages.format(bundle.getString("mainTitleFormat"), new Object[] {product, sessionTitle}) : product;
        setTitle(title);
        if (basicFrame != null)
            basicFrame.setTitle(title);
        if (sessionTitle == null) {
            sessionLabel.setText(bundle.getString("mainNoSession"));
        } else {
            sessionLabel.setText(Messages.format(bundle.getString(secureSession ? "mainSecureSessionFormat"
                    : "mainSessionFormat"), sessionTitle));
        }
        sessionLabel.setToolTipText(sessionId);
    }

    /**
     * The Moderation menu is there in a moderated session or when the portal gives the user a
     * moderator's right; its items as the portal allows.
     */
    private void updateModeration() {
        lockRoomItem.setEnabled(lockRoomAllowed);
        kickUserItem.setEnabled(kickUserAllowed);
        moderationMenu.setVisible(moderationRole >= 0 || lockRoomAllowed || kickUserAllowed);
    }

    // =================================================================== //
    // menus
    // =================================================================== //

    /** Shows who made the program and the notices of what it includes. */
    public static void showAboutDialog(ActionEvent e) {
        ResourceBundle bundle = Messages.getBundle();
        String name = Messages.format(bundle.getString("aboutNameFormat"),
                new Object[] {bundle.getString("productName"), BuildInfo.VERSION});
        new CopyrightNotice(name).showCopyright();
    }

    /** Shows the options: a tab for each preference tab added. */
    public static void showOptions(ActionEvent e) {
        OptionsDialog dialog = new OptionsDialog(mode == 1 && basicFrame != null ? basicFrame : (JFrame)getInstance());
        dialog.setVisible(true);
    }

    /** Leaves the session, writes the preferences and ends the program. */
    public static void doExit(ActionEvent e) {
        Thread exit = new Thread("Exit") {
            public void run() {
                try {
                    Class launcher = Class.forName("unnamed.SessionLauncher");
                    Object session = launcher.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
                    launcher.getMethod("exitSession", new Class[0]).invoke(session, new Object[0]);
                } catch (Exception ex) {
                    System.err.println("Error leaving the session <" + ex + ">");
                }
                PreferenceStore.getInstance().flushChanges();
                System.exit(0);
            }
        };
        exit.start();
    }

    /** The recorder's controls: at the bottom of the basic frame in basic mode, else of the browser. */
    private VcrPanel showVcrPanel() {
        if (mode == 1 && basicFrame instanceof BasicFrame)
            return ((BasicFrame)basicFrame).showVcrPanel();
        showViewer(true);
        return ConferenceController.getInstance().showVcrPanel();
    }

    /**
     * The recordings browser, on this computer and on the media servers (a path "host:port/" opens
     * a server): Play opens the folder chosen or typed, or plays the recording chosen; Record Here
     * records the session under a new name in the folder shown.
     */
    private void browseRecordings() {
        ResourceBundle menus = Messages.getMenuBundle();
        final SdpFileChooser chooser = new SdpFileChooser(this, false);
        final JDialog dialog = new JDialog(mode == 1 ? basicFrame : this, menus.getString("recordingsTitle"),
                                           true);
        final JButton play = new JButton(menus.getString("recordingsPlay"));
        final JButton record = new JButton(menus.getString("recordingsRecord"));
        final JButton close = new JButton(menus.getString("recordingsClose"));
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == play || JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
                    File chosen = chooser.commitSelection();
                    if (chosen != null) {
                        dialog.dispose();
                        startVcr(chosen, chooser.getSdp(), true);
                    } else if (e.getSource() == play) {
                        // no recording chosen: the chooser's own approve opens the folder typed
                        BasicFileChooserUI ui = (BasicFileChooserUI)chooser.fileChooser.getUI();
                        ui.getApproveSelectionAction().actionPerformed(e);
                    }
                } else if (e.getSource() == record) {
                    String name = JOptionPane.showInputDialog(dialog,
                            Messages.getMenuBundle().getString("recordingNamePrompt"));
                    SessionDescription session = SessionLauncher.getInstance().getCurrentSdp();
                    if (name != null && name.trim().length() > 0 && session != null) {
                        dialog.dispose();
                        startVcr(MmsFileSystemView.getFileSystemView().createFileObject(
                                chooser.fileChooser.getCurrentDirectory(), name.trim()), session, false);
                    }
                } else if (e.getSource() == close) {
                    dialog.dispose();
                }
            }
        };
        chooser.fileChooser.addActionListener(listener);
        JPanel buttons = new JPanel();
        JButton[] all = {play, record, close};
        for (int i = 0; i < all.length; i++) {
            all[i].addActionListener(listener);
            buttons.add(all[i]);
        }
        dialog.getContentPane().add(chooser, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    /**
     * Plays the recording of a session file (in its folder, here or on a media server), or records
     * the session into a new recording of the path.
     */
    private void startVcr(File path, SessionDescription session, boolean play) {
        MmsFileSystemView files = (MmsFileSystemView)MmsFileSystemView.getFileSystemView();
        VirtualFile remote = path instanceof VirtualFile ? (VirtualFile)path : null;
        MtpClient server = remote != null ? files.getCacheEntry(remote) : null;
        if (play)
            showVcrPanel().startPlayback(remote != null ? files.getRelativePath(remote) : path.getParent(), server,
                    session, 1, false, true, RecordingKey.ask(this, session));
        else
            showVcrPanel().startRecording(remote != null ? files.getRelativePath(remote) : path.getPath(), server,
                    session, null, false);
    }

    /**
     * The moderator's items: locking the room and removing a participant are done on the portal's
     * page of the session, which the viewer shows.
     */
    private void showPortalPage() {
        try {
            Class launcher = Class.forName("unnamed.SessionLauncher");
            Object session = launcher.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
            Object portal = launcher.getMethod("getPortalSession", new Class[0]).invoke(session, new Object[0]);
            String url = portal == null ? null : (String)portal.getClass().getMethod("getUrl", new Class[0]).invoke(portal, new Object[0]);
            if (url == null)
                return;
            Class viewer = Class.forName("unnamed.ConferenceController");
            Object browser = viewer.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
            viewer.getMethod("openUrl", new Class[] {String.class}).invoke(browser, new Object[] {url});
            showViewer(true);
        } catch (Exception e) {
            System.err.println("Error showing the portal's page <" + e + ">");
        }
    }

    /**
     * A tool's button or menu item: shows the window, or hides it when it shows (in basic mode the
     * basic frame shows the tool); the menu items of the other menus.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == optionsItem) {
            showOptions(e);
            return;
        } else if (source == securityItem) {
            securityDialog.positionRelativeTo(mode == 1 ? basicFrame : this);
            securityDialog.setVisible(true);
            securityDialog.toFront();
            return;
        } else if (source == exitItem) {
            doExit(e);
            return;
        } else if (source == aboutItem) {
            showAboutDialog(e);
            return;
        } else if (source == lockRoomItem || source == kickUserItem) {
            showPortalPage();
            return;
        } else if (source == recordItem) {
            SessionDescription session = SessionLauncher.getInstance().getCurrentSdp();
            File temp = new File(System.getProperty("java.io.tmpdir"), "recording" + System.currentTimeMillis());
            if (session != null)
                showVcrPanel().startRecording(temp.getPath(), null, session, null, true);
            return;
        } else if (source == recordingsItem) {
            browseRecordings();
            return;
        }
        ToolEntry chosen = null;
        synchronized (this) {
            for (int i = 0; i < tools.size(); i++) {
                ToolEntry tool = (ToolEntry)tools.elementAt(i);
                if (source == tool.button || source == tool.menuItem)
                    chosen = tool;
            }
        }
        if (chosen == null)
            return;
        if (mode == 1 && basicFrame instanceof ActionListener && chosen.frame != basicFrame) {
            showInBasicFrame(chosen.name);
            chosen.mark();
            return;
        }
        // in basic mode the basic frame holds the menus: it is brought forward, never hidden
        if (chosen.frame.isShowing() && !(mode == 1 && chosen.frame == basicFrame)) {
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
        final String name;
        final AbstractButton button;
        final AbstractButton menuItem;

        ToolEntry(Window frame, Image icon, String name, KeyStroke key, String description) {
            this.frame = frame;
            this.name = name;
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

    /**
     * The options: a tab for each preference tab added, in order. The tabs whose settings the
     * start-up wizard's steps edit hold those steps (general: the other settings); OK writes what
     * was edited in all of them, once every step's input is complete. The advanced tab shows what
     * the launcher set for the current session. A tab without settings of its own here is shown
     * disabled.
     */
    private static class OptionsDialog extends JDialog implements WizardController, ActionListener {
        private final JTabbedPane tabs = new JTabbedPane();
        private final WizardModel model = new WizardModel();
        private final Vector incomplete = new Vector();
        private final JButton okButton;
        private final JButton cancelButton;
        private IdentityStep identityStep;
        private NetworkStep networkStep;
        private VideoStep videoStep;
        private AudioStep audioStep;
        private OtherStep otherStep;

        OptionsDialog(JFrame owner) {
            super(owner, Messages.getBundle().getString("optionsTitle"), false);
            ResourceBundle bundle = Messages.getBundle();
            okButton = new JButton(bundle.getString("okButtonName"));
            cancelButton = new JButton(bundle.getString("cancelButtonName"));
            Object[] titles = prefTabs.toArray();
            for (int i = 0; i < titles.length; i++) {
                String title = (String)titles[i];
                JPanel panel = new JPanel(new BorderLayout());
                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                if (title.equals(AppConstants.PERSONAL_PREFS_TAB) && identityStep == null) {
                    identityStep = new IdentityStep();
                    panel.add(identityStep);
                    identityStep.setWizard(this);
                } else if (title.equals(AppConstants.NETWORK_PREFS_TAB) && networkStep == null) {
                    networkStep = new NetworkStep(model, false);
                    panel.add(networkStep);
                    networkStep.setWizard(this);
                } else if (title.equals(AppConstants.VIDEO_PREFS_TAB) && videoStep == null) {
                    videoStep = new VideoStep(this);
                    panel.add(videoStep);
                } else if (title.equals(AppConstants.AUDIO_PREFS_TAB) && audioStep == null) {
                    audioStep = new AudioStep(CaptureMonitor.getClientSession());
                    panel.add(audioStep);
                } else if (title.equals(AppConstants.GENERAL_PREFS_TAB) && otherStep == null) {
                    otherStep = new OtherStep(this, model);
                    otherStep.initialize();
                    panel.add(otherStep);
                } else if (title.equals(AppConstants.ADVANCED_PREFS_TAB)) {
                    JTextArea session = new JTextArea(describeSession());
                    session.setEditable(false);
                    session.setOpaque(false);
                    panel.add(session);
                }
                tabs.addTab(title, panel);
                tabs.setEnabledAt(i, panel.getComponentCount() > 0);
            }
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (tabs.isEnabledAt(i)) {
                    tabs.setSelectedIndex(i);
                    break;
                }
            }
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(okButton);
            buttons.add(cancelButton);
            getContentPane().add(tabs, BorderLayout.CENTER);
            getContentPane().add(buttons, BorderLayout.SOUTH);
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close(false);
                }
            });
            setSize(520, 380);
            setLocation(FontNameResolver.locationFor(owner, getSize()));
        }

        /** What the launcher set for the current session: names, security, moderation. */
        private String describeSession() {
            ResourceBundle bundle = Messages.getBundle();
            StringBuffer list = new StringBuffer();
            for (Enumeration keys = restrictions.propertyNames(); keys.hasMoreElements();) {
                String key = (String)keys.nextElement();
                String value = restrictions.getProperty(key);
                list.append("  ").append(key);
                if (value.length() > 0)
                    list.append(": ").append(value);
                list.append('\n');
            }
            return Messages.format(bundle.getString("optionsSessionFormat"), new Object[] {
                getSessionTitle(), sessionId != null ? sessionId : "",
                bundle.getString(secureSession ? "optionsYes" : "optionsNo"),
                moderationRole >= 0 ? String.valueOf(moderationRole) : bundle.getString("optionsNo"),
                list.toString()});
        }

        public void setComplete(Object step, boolean complete) {
            incomplete.removeElement(step);
            if (!complete)
                incomplete.addElement(step);
            okButton.setEnabled(incomplete.isEmpty());
        }

        public void showStep(int index) {
            if (index >= 0 && index < tabs.getTabCount())
                tabs.setSelectedIndex(index);
        }

        public void actionPerformed(ActionEvent e) {
            close(e.getSource() == okButton);
        }

        private void close(boolean save) {
            if (save) {
                if (identityStep != null)
                    identityStep.commit();
                if (networkStep != null)
                    networkStep.commit();
                if (videoStep != null)
                    videoStep.commit();
                if (audioStep != null)
                    audioStep.commit();
                if (otherStep != null)
                    otherStep.commit();
                PreferenceStore.getInstance().flushChanges();
            }
            if (identityStep != null)
                identityStep.setActive(false);
            if (networkStep != null)
                networkStep.setActive(false);
            if (videoStep != null)
                videoStep.setActive(false);
            if (otherStep != null)
                otherStep.setActive(false);
            dispose();
        }
    }
}
