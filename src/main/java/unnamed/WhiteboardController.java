package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import prineto.util.ErrorMessage;

/**
 * Turns the user's input on the view into operations on the model. A drawing tool makes a new item
 * of its kind (a clone of the tool) on the page's layer at each press, and the item turns the
 * mouse into operations. The text tool places a new text, or goes into the text clicked, and
 * sends the keys to it. The selection tool selects the item clicked, or those inside the rubber
 * band, moves the one dragged and deletes the selected ones with Delete. The colour picker takes
 * the colour of the item clicked. Colour and font changes apply to the selected items and the
 * text being typed. The input handler also opens and saves whiteboard files.
 */
public class WhiteboardController implements MouseListener, MouseMotionListener, KeyListener, Overlay,
                                             WhiteboardConstants {

    private static final String OPEN_TITLE = Messages.getBundle().getString("wbOpenErrorTitle");
    private static final String OPEN_ERROR = Messages.getBundle().getString("wbOpenError");
    private static final String SAVE_TITLE = Messages.getBundle().getString("wbSaveErrorTitle");
    private static final String SAVE_ERROR = Messages.getBundle().getString("wbSaveError");
    private static final String FILE_DESCRIPTION = Messages.getBundle().getString("wbFileDescription");
    private static final String SHARE_ERROR = Messages.getBundle().getString("wbShareError");

    private final WhiteboardModel model;
    private final WhiteboardView view;
    private BoardItem tool = FreehandTool.INSTANCE;
    /** The item the mouse is drawing or dragging. */
    private BoardItem current;
    private TextElement text;
    /** The shared desktop last pressed with the desktop tool: it takes the keys. */
    private VncImage desktop;
    private final Vector selection = new Vector();
    private SelectionRectangle band;
    private ActionListener colorListener;

    public WhiteboardController(WhiteboardModel model, WhiteboardView view) {
        this.model = model;
        this.view = view;
        view.addMouseListener(this);
        view.addMouseMotionListener(this);
        view.addKeyListener(this);
        setTool(tool);
    }

    public WhiteboardView getView() {
        return view;
    }

    /** Told "ColorPicked" when the colour picker has set the colour. */
    public void addColorListener(ActionListener listener) {
        colorListener = AWTEventMulticaster.add(colorListener, listener);
    }

    public BoardItem getTool() {
        return tool;
    }

    /** Chooses the tool: the shared instance of the items it makes. */
    public void setTool(BoardItem template) {
        finishText();
        clearSelection();
        tool = template;
        PaintState.setSelectedType(template.getType());
        view.setCursor(template.getCursor());
    }

    public void setColor(Color color) {
        PaintState.setColor(color);
        byte[] data = {(byte)color.getRed(), (byte)color.getGreen(), (byte)color.getBlue(), (byte)color.getAlpha()};
        Vector items = (Vector)selection.clone();
        if (text != null)
            items.addElement(text);
        for (int i = 0; i < items.size(); i++) {
            BoardItem item = (BoardItem)items.elementAt(i);
            model.perform(new Operation(COLOR, item.session, item.agent.session, (byte[])data.clone(), false));
        }
    }

    public void setFont(Font font) {
        PaintState.setFont(font);
        if (text == null)
            return;
        byte[] name = FontRegistry.getInstance().getName(font).getBytes();
        byte[] data = new byte[5 + name.length];
        DataUtil.writeShort((short)font.getSize(), data, 0);
        DataUtil.writeShort((short)font.getStyle(), data, 2);
        data[4] = (byte)name.length;
        System.arraycopy(name, 0, data, 5, name.length);
        model.perform(new Operation(FONT, text.session, text.agent.session, data, false));
        view.requestFocusInWindow();
    }

    /** A new page, shown at once. */
    public void newPage() {
        finishText();
        view.setPage(model.createPage());
    }

    /** The layer new items go on: the page's first movable one; a page without one gets one. */
    private Layer getLayer(Page page) {
        Layer first = null;
        for (int i = 0; i < page.items.size(); i++) {
            Layer layer = (Layer)page.items.elementAt(i);
            if (page.isMovableLayer(layer))
                return layer;
            if (first == null)
                first = layer;
        }
        return first != null ? first : model.addLayer(page);
    }

    /** Hands an event to an item and performs what it makes of it; caret and cursor stay here. */
    private void handle(BoardItem item, InputEvent e) {
        Operation[] ops = item.handleEvent(e);
        for (int i = 0; ops != null && i < ops.length; i++) {
            Operation op = ops[i];
            if (op == null)
                continue;
            if (op.opCode == CARET) {
                view.scrollTo(item.getCaretLocation());
                view.repaint();
            } else if (op.opCode == CURSOR) {
                view.setCursor(Cursor.getPredefinedCursor(DataUtil.readInt(op.data, 0)));
            } else {
                model.perform(op);
            }
        }
    }

    /** Leaves the text being typed; an empty one goes away. */
    private void finishText() {
        if (text == null)
            return;
        TextElement done = text;
        text = null;
        done.setActive(false);
        if (done.isEmpty())
            model.perform(WhiteboardModel.deleteOperation(done));
        view.repaint();
    }

    private void clearSelection() {
        for (int i = 0; i < selection.size(); i++)
            ((BoardItem)selection.elementAt(i)).selected = false;
        selection.removeAllElements();
        view.repaint();
    }

    private void select(BoardItem item) {
        item.selected = true;
        selection.addElement(item);
        view.repaint();
    }

    public void mousePressed(MouseEvent e) {
        view.requestFocusInWindow();
        Page page = view.getPage();
        if (page != null && SwingUtilities.isRightMouseButton(e)) {
            VncImage shared = findDesktopAt(page, e.getX(), e.getY());
            if (shared != null)
                ImageManager.getInstance().showControlMenu(shared, view, e.getX(), e.getY());
        }
        if (page == null || !SwingUtilities.isLeftMouseButton(e))
            return;
        if (tool == SelectionRectangle.INSTANCE) {
            pressSelecting(page, e);
        } else if (tool == ColorPickerTool.INSTANCE) {
            BoardItem item = page.findItemAt(e.getX(), e.getY());
            if (item != null) {
                PaintState.setColor(item.color);
                if (colorListener != null)
                    colorListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ColorPicked"));
            }
        } else if (tool == TextElement.INSTANCE) {
            pressText(page, e);
        } else if (tool == VncImage.instance) {
            pressDesktop(page, e);
        } else {
            finishText();
            Layer layer = getLayer(page);
            current = (BoardItem)tool.clone();
            current.setup(model.newKey(), layer);
            layer.addItem(current);
            handle(current, e);
        }
    }

    private void pressText(Page page, MouseEvent e) {
        BoardItem hit = page.findItemAt(e.getX(), e.getY());
        if (hit instanceof TextElement && hit != text) {
            finishText();
            text = (TextElement)hit;
            text.setActive(true);
        } else if (text != null && hit != text && !text.isEmpty()) {
            finishText();
        }
        if (text == null) {
            Layer layer = getLayer(page);
            text = (TextElement)TextElement.INSTANCE.clone();
            text.setup(model.newKey(), layer);
            layer.addItem(text);
            text.setActive(true);
        }
        handle(text, e);
    }

    /**
     * The desktop tool: a press on a shared desktop works that desktop, when this participant has
     * been given control of it; a press elsewhere shares this desktop there.
     */
    private void pressDesktop(Page page, MouseEvent e) {
        finishText();
        desktop = findDesktopAt(page, e.getX(), e.getY());
        if (desktop != null) {
            current = desktop;
            handle(desktop, e);
            return;
        }
        try {
            ImageManager.getInstance().share(model, getLayer(page), e.getX(), e.getY());
        } catch (IOException ex) {
            ErrorMessage.showErrorMessage(view, PRODUCT_NAME, SHARE_ERROR, ex.toString());
        }
    }

    /** The topmost shared desktop at a point (a desktop image does not take the other tools' hits). */
    private VncImage findDesktopAt(Page page, int x, int y) {
        for (int i = page.items.size() - 1; i >= 0; i--) {
            Layer layer = (Layer)page.items.elementAt(i);
            for (int j = layer.items.size() - 1; j >= 0; j--) {
                Object item = layer.items.elementAt(j);
                if (item instanceof VncImage && ((VncImage)item).getBounds().contains(x, y))
                    return (VncImage)item;
            }
        }
        return null;
    }

    private void pressSelecting(Page page, MouseEvent e) {
        BoardItem hit = page.findItemAt(e.getX(), e.getY());
        if (hit != null) {
            if (!hit.selected) {
                clearSelection();
                select(hit);
            }
            current = hit;
            handle(hit, e);
        } else {
            clearSelection();
            band = (SelectionRectangle)SelectionRectangle.INSTANCE.clone();
            band.setup(model.newKey(), getLayer(page));
            page.setOverlay(this);
            stretchBand(e);
        }
    }

    /** The rubber band's own operations are applied to it alone: no one else sees it. */
    private void stretchBand(MouseEvent e) {
        Operation[] ops = band.handleEvent(e);
        for (int i = 0; ops != null && i < ops.length; i++)
            if (ops[i] != null && ops[i].opCode != DELETE)
                band.applyOperation(ops[i]);
        view.repaint();
    }

    public void mouseDragged(MouseEvent e) {
        if (band != null)
            stretchBand(e);
        else if (current != null)
            handle(current, e);
        else if (text != null)
            handle(text, e);
    }

    public void mouseReleased(MouseEvent e) {
        if (band != null) {
            stretchBand(e);
            BoardItem[] inside = view.getPage().findItemsIn(new Area(band.getBounds()));
            band = null;
            for (int i = 0; i < inside.length; i++)
                select(inside[i]);
        } else if (current != null) {
            handle(current, e);
            current = null;
        } else if (text != null) {
            handle(text, e);
        }
    }

    public void mouseMoved(MouseEvent e) {
        view.setCursor(tool.getCursor());
        if (text != null)
            handle(text, e);
        else if (tool == VncImage.instance && view.getPage() != null) {
            VncImage under = findDesktopAt(view.getPage(), e.getX(), e.getY());
            if (under != null)
                handle(under, e);
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        // Keys with Control or Meta are the menus' (page up and down among them).
        if (e.isControlDown() || e.isMetaDown())
            return;
        if (tool == VncImage.instance && desktop != null) {
            handle(desktop, e);
            e.consume();
        } else if (text != null) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                finishText();
            else
                handle(text, e);
            e.consume();
        } else if (!selection.isEmpty() && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
            for (int i = 0; i < selection.size(); i++)
                model.perform(WhiteboardModel.deleteOperation((BoardItem)selection.elementAt(i)));
            clearSelection();
        }
    }

    public void keyTyped(KeyEvent e) {
        if (tool == VncImage.instance && desktop != null) {
            handle(desktop, e);
            e.consume();
        } else if (text != null && !e.isControlDown() && !e.isMetaDown()) {
            handle(text, e);
            e.consume();
        }
    }

    public void keyReleased(KeyEvent e) {
        if (tool == VncImage.instance && desktop != null)
            handle(desktop, e);
    }

    /** The rubber band, drawn over the page while it is stretched. */
    public boolean isEnabled() {
        return band != null;
    }

    public void draw(Graphics2D g) {
        SelectionRectangle shown = band;
        if (shown != null)
            shown.draw(g);
    }

    /** Opens whiteboard files into new pages and shows the first of them. */
    public void openFiles(final File[] files) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    openFiles(files);
                }
            });
            return;
        }
        finishText();
        Page first = null;
        for (int i = 0; i < files.length; i++) {
            try {
                Vector pages = model.open(files[i]);
                if (first == null && !pages.isEmpty())
                    first = (Page)pages.elementAt(0);
            } catch (IOException e) {
                ErrorMessage.showErrorMessage(view, OPEN_TITLE, Messages.format(OPEN_ERROR, files[i].getPath()), e.toString());
            }
        }
        if (first != null)
            view.setPage(first);
    }

    /** Asks for whiteboard files to open. */
    public void open() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new ExtensionFileFilter(FILE_EXTENSION.substring(1), FILE_DESCRIPTION));
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION)
            openFiles(chooser.getSelectedFiles());
    }

    /**
     * Saves the page shown, with the other pages of its file, to that file; a page of no file, or
     * with as, goes alone to a file asked for.
     */
    public void save(boolean as) {
        Page page = view.getPage();
        if (page == null)
            return;
        finishText();
        File file = page.getFile();
        Vector pages = new Vector();
        if (file == null || as) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new ExtensionFileFilter(FILE_EXTENSION.substring(1), FILE_DESCRIPTION));
            if (file != null)
                chooser.setSelectedFile(file);
            if (chooser.showSaveDialog(view) != JFileChooser.APPROVE_OPTION)
                return;
            file = chooser.getSelectedFile();
            if (!file.getName().toLowerCase().endsWith(FILE_EXTENSION))
                file = new File(file.getPath() + FILE_EXTENSION);
            pages.addElement(page);
        } else {
            for (int i = 0; i < model.getPageCount(); i++)
                if (file.equals(model.getPage(i).getFile()))
                    pages.addElement(model.getPage(i));
        }
        try {
            model.save(file, pages);
        } catch (IOException e) {
            ErrorMessage.showErrorMessage(view, SAVE_TITLE, Messages.format(SAVE_ERROR, file.getPath()), e.toString());
        }
    }

    /** Deletes the page shown, for everyone, once the user agrees. */
    public void deletePage() {
        Page page = view.getPage();
        if (page == null || JOptionPane.showConfirmDialog(view, Messages.getBundle().getString("wbDeletePrompt"),
                PRODUCT_NAME, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        finishText();
        clearSelection();
        model.perform(WhiteboardModel.deleteOperation(page));
    }

    /** Asks for a new title for the page shown. */
    public void retitle() {
        Page page = view.getPage();
        if (page == null)
            return;
        Object title = JOptionPane.showInputDialog(view, Messages.getBundle().getString("wbTitlePrompt"),
                PRODUCT_NAME, JOptionPane.QUESTION_MESSAGE, null, null, new PageItem(page).toString());
        if (title != null && title.toString().trim().length() > 0)
            model.perform(WhiteboardModel.titleOperation(page, title.toString().trim()));
    }
}
