package unnamed;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import prineto.gfx.PrinetoMainFrame;

/**
 * The whiteboard's window, and its agent for the session's whiteboard media: joining a medium adds
 * a channel to the model (the reliable one for wbreliable, the best-effort one for wbbesteffort).
 * It shows the page selector over the whiteboard panel, and menus to make, open, save, title and
 * go through pages. The page shown is the view's; the selector follows it, and the view follows
 * what is chosen on the selector.
 */
public class WhiteboardFrame extends BaseFrame implements MediaAgent, ActionListener, WhiteboardConstants {

    /** The whiteboard's icon: a pen stroke on a white board. */
    public static final Image FRAME_ICON = createIcon();

    private final WhiteboardModel model;
    private final WhiteboardPanel panel;
    private final WhiteboardView view;
    private WhiteboardController controller;
    private final PageSelector pageSelector;
    /** The session the channels belong to, while in one. */
    private String sessionName;

    private final JMenuItem newItem;
    private final JMenuItem openItem;
    private final JMenuItem saveItem;
    private final JMenuItem saveAsItem;
    private final JMenuItem closeItem;
    private final JMenuItem previousItem;
    private final JMenuItem nextItem;
    private final JMenuItem titleItem;
    private final JMenuItem deleteItem;
    private final JMenuItem allPagesItem;

    public WhiteboardFrame(WhiteboardModel model, WhiteboardPanel panel) {
        super(PRODUCT_NAME);
        this.model = model;
        this.panel = panel;
        this.view = panel.getView();
        setIconImage(FRAME_ICON);
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        pageSelector = new PageSelector(this);
        for (int i = 0; i < model.getPageCount(); i++)
            pageSelector.addPage(model.getPage(i));
        pageSelector.addActionListener(this);
        model.addActionListener(this);

        ResourceBundle menus = Messages.getMenuBundle();
        ResourceBundle accelerators = Messages.getAcceleratorBundle();
        JMenu fileMenu = ColorUtil.createMenu(menus.getString("wbFileMenu"));
        newItem = item(fileMenu, menus.getString("wbNewPage"), KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
        openItem = item(fileMenu, menus.getString("wbOpen"), KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
        saveItem = item(fileMenu, menus.getString("wbSave"), KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
        saveAsItem = item(fileMenu, menus.getString("wbSaveAs"), null);
        fileMenu.addSeparator();
        closeItem = item(fileMenu, WhiteboardApp.standalone ? menus.getString("wbExit") : menus.getString("wbClose"),
                KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_MASK));
        JMenu pageMenu = ColorUtil.createMenu(menus.getString("wbPageMenu"));
        previousItem = item(pageMenu, menus.getString("wbPreviousPage"),
                KeyStroke.getKeyStroke(NetUtil3.translateControlKey(accelerators.getString("pageUpAccelerator"))));
        nextItem = item(pageMenu, menus.getString("wbNextPage"),
                KeyStroke.getKeyStroke(NetUtil3.translateControlKey(accelerators.getString("pageDownAccelerator"))));
        pageMenu.addSeparator();
        titleItem = item(pageMenu, menus.getString("wbPageTitle"), null);
        deleteItem = item(pageMenu, menus.getString("wbDeletePage"), null);
        allPagesItem = item(pageMenu, menus.getString("wbAllPages"), null);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(pageMenu);
        setJMenuBar(menuBar);

        JPanel pageBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        pageBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
        pageBar.add(pageSelector);
        getContentPane().add(pageBar, BorderLayout.NORTH);
        getContentPane().add(panel, BorderLayout.CENTER);
        setSize(900, 700);
        setLocation(FontNameResolver.getCenteredLocation(getSize()));
        if (model.getPageCount() > 0) {
            view.setPage(model.getPage(0));
            pageShown(view.getPage());
        }
    }

    private JMenuItem item(JMenu menu, String text, KeyStroke key) {
        JMenuItem item = ColorUtil.createMenuItem(text);
        if (key != null)
            item.setAccelerator(key);
        item.addActionListener(this);
        menu.add(item);
        return item;
    }

    private static Image createIcon() {
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.white);
        g.fillRect(1, 1, 14, 14);
        g.setColor(Color.gray);
        g.drawRect(1, 1, 13, 13);
        g.setColor(Color.blue);
        g.setStroke(new BasicStroke(2));
        g.drawLine(4, 11, 7, 5);
        g.drawLine(7, 5, 12, 10);
        g.dispose();
        return icon;
    }

    public void setController(WhiteboardController controller) {
        this.controller = controller;
    }

    /** What takes the whiteboard's input: mouse and keys on the page, files to open. */
    public WhiteboardController getInputHandler() {
        return controller;
    }

    /** Shows the page at an index of the model's pages. */
    public void showPage(int index) {
        if (index >= 0 && index < model.getPageCount())
            view.setPage(model.getPage(index));
    }

    /** The view has shown a page: the selector and the title follow. */
    public void pageShown(Page page) {
        if (page != null)
            pageSelector.setSelectedPage(page.session);
        updateTitle();
    }

    private void updateTitle() {
        StringBuffer title = new StringBuffer(PRODUCT_NAME);
        if (view.getPage() != null)
            title.append(" - ").append(new PageItem(view.getPage()));
        if (sessionName != null)
            title.append(" (").append(sessionName).append(')');
        setTitle(title.toString());
    }

    /** Lays the page out again and repaints it, with the selector and the title. */
    public void updateView() {
        view.revalidate();
        view.repaint();
        pageSelector.repaint();
        updateTitle();
    }

    /** Keeps the window on the screen, no larger than it. */
    public void fixGeometry() {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle bounds = getBounds();
        bounds.width = Math.min(bounds.width, screen.width);
        bounds.height = Math.min(bounds.height, screen.height);
        bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - bounds.width));
        bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - bounds.height));
        setBounds(bounds);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        String command = e.getActionCommand();
        if (source == pageSelector) {
            if ("PreviousPage".equals(command)) {
                pageSelector.selectPreviousPage();
            } else if ("NextPage".equals(command)) {
                pageSelector.selectNextPage();
            } else if ("PageChanged".equals(command)) {
                Page page = model.findPage(pageSelector.getSelectedPage());
                if (page != null && page != view.getPage())
                    view.setPage(page);
            }
        } else if (source instanceof Page) {
            Page page = (Page)source;
            if ("PageAdded".equals(command)) {
                pageSelector.addPage(page);
                if (view.getPage() == null)
                    view.setPage(page);
            } else if ("PageRemoved".equals(command)) {
                pageSelector.removePage(page.session);
            } else if ("PageTitled".equals(command)) {
                pageSelector.refreshPage(page.session);
                updateTitle();
            }
        } else if (source == newItem) {
            controller.newPage();
        } else if (source == openItem) {
            controller.open();
        } else if (source == saveItem || source == saveAsItem) {
            controller.save(source == saveAsItem);
        } else if (source == closeItem) {
            if (WhiteboardApp.standalone)
                WhiteboardApp.disposeAllAndExit();
            else
                setVisible(false);
        } else if (source == previousItem) {
            pageSelector.selectPreviousPage();
        } else if (source == nextItem) {
            pageSelector.selectNextPage();
        } else if (source == titleItem) {
            controller.retitle();
        } else if (source == deleteItem) {
            controller.deletePage();
        } else if (source == allPagesItem) {
            panel.showPageOverview();
        }
    }

    /**
     * Joins a whiteboard medium: the channel goes to the model.
     *
     * @param port      the local port
     * @param sendPort  the port sent to, 0 for the local port
     * @param sessionId the session's name, shown in the title
     */
    public void addChannel(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                           String sessionId, String mediaName, String formatName) throws IOException {
        model.addChannel(host, port, sendPort, ttl, url, cipher, mediaName);
        sessionName = sessionId;
        updateTitle();
    }

    public void join(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                     String sessionId, String mediaName, String formatName) throws IOException {
        addChannel(host, port, sendPort, ttl, url, cipher, sessionId, mediaName, formatName);
    }

    public void joinAlternative(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                                String sessionId, String mediaName, String formatName) throws IOException {
        addChannel(host, port, sendPort, ttl, url, cipher, sessionId, mediaName, formatName);
    }

    /** The session names no whiteboard restriction: everyone may draw. */
    public void setRestrictions(Properties restrictions) {
    }

    /** Moderation changes nothing on the whiteboard. */
    public void setModeratorLevel(int level) {
    }

    /** Type 4: the whiteboard takes no part in the session, which leaves the title. */
    public void setSessionType(int type) {
        if (type == 4) {
            sessionName = null;
            updateTitle();
        }
    }

    public void start() {
        model.start();
    }

    public void signalStop() {
        model.signalStop();
    }

    public void awaitStop() {
        model.awaitStop();
    }

    /** Leaves the channels; the pages stay, to be saved or drawn on. */
    public void leave(boolean rejoinNetless) {
        model.leave();
        sessionName = null;
        updateTitle();
    }

    public void stop() {
        model.signalStop();
    }

    public void cleanup() {
        model.leave();
    }

    public void dispose() {
        PrinetoMainFrame.removeFrame(this);
        super.dispose();
    }
}
