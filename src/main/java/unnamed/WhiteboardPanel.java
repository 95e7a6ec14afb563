package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The whiteboard's working area: the tool bar (one button for each tool, showing its name), the
 * bars for colour, stroke width and font over it, and the view of the page, scrolled. What is
 * chosen on the bars goes to PaintState, for the items drawn next, and through the controller to
 * the selected items and the text being typed. It also shows all pages at once, as thumbnails.
 */
public class WhiteboardPanel extends JPanel implements ActionListener {

    /** The tools, in the order of the tool bar: the shared instances of what they draw. */
    private static final BoardItem[] TOOLS = {
        SelectionRectangle.INSTANCE, FreehandTool.INSTANCE, MarkuppenTool.INSTANCE, LineTool.INSTANCE,
        Arrowhead.INSTANCE, OutlineBoxShape.INSTANCE, RaisedRectangleShape.INSTANCE,
        FilledRectangleShape.INSTANCE, RectangleShape.INSTANCE, EllipseShape.INSTANCE,
        TextElement.INSTANCE, TelePointer.INSTANCE, ColorPickerTool.INSTANCE, VncImage.instance};

    private static final Color[] COLORS = {
        Color.black, Color.darkGray, Color.gray, Color.white, Color.red, Color.orange, Color.yellow,
        Color.green, Color.cyan, Color.blue, Color.magenta, new Color(128, 64, 0)};

    private static final int[] STROKE_WIDTHS = {1, 2, 3, 5, 8, 12};
    private static final String[] FONT_NAMES = {"SansSerif", "Serif", "Monospaced", "Dialog"};
    private static final Integer[] FONT_SIZES = {new Integer(10), new Integer(12), new Integer(14),
        new Integer(18), new Integer(24), new Integer(32), new Integer(48)};

    private final WhiteboardModel model;
    private final WhiteboardController controller;
    private final WhiteboardView view;
    private WhiteboardFrame frame;
    private SizeLimit sizeLimit;

    private final AbstractButton[] toolButtons = new AbstractButton[TOOLS.length];
    private final AbstractButton[] colorButtons = new AbstractButton[COLORS.length];
    private final ButtonGroup colorGroup = new ButtonGroup();
    private final JButton moreColors;
    private final JComboBox strokeBox;
    private final JComboBox fontNameBox;
    private final JComboBox fontSizeBox;
    private final JToggleButton boldButton;
    private final JToggleButton italicButton;

    public WhiteboardPanel(WhiteboardModel model, WhiteboardController controller, WhiteboardView view) {
        super(new BorderLayout());
        this.model = model;
        this.controller = controller;
        this.view = view;
        ResourceBundle texts = Messages.getBundle();

        JToolBar tools = ColorUtil.createToolBar();
        tools.setOrientation(JToolBar.VERTICAL);
        tools.setFloatable(false);
        ButtonGroup toolGroup = new ButtonGroup();
        for (int i = 0; i < TOOLS.length; i++) {
            toolButtons[i] = new JToggleButton(TOOLS[i].toString());
            toolButtons[i].setFocusable(false);
            toolButtons[i].setMaximumSize(new Dimension(Short.MAX_VALUE, toolButtons[i].getPreferredSize().height));
            toolButtons[i].setSelected(TOOLS[i] == controller.getTool());
            toolButtons[i].addActionListener(this);
            toolGroup.add(toolButtons[i]);
            tools.add(toolButtons[i]);
        }

        JToolBar colors = ColorUtil.createToolBar();
        colors.setFloatable(false);
        for (int i = 0; i < COLORS.length; i++) {
            colorButtons[i] = new JToggleButton(new Swatch(COLORS[i]));
            colorButtons[i].setFocusable(false);
            colorButtons[i].setSelected(COLORS[i].equals(PaintState.getColor()));
            colorButtons[i].addActionListener(this);
            colorGroup.add(colorButtons[i]);
            colors.add(colorButtons[i]);
        }
        moreColors = new JButton(texts.getString("wbMoreColors"));
        moreColors.setFocusable(false);
        moreColors.addActionListener(this);
        colors.add(moreColors);

        strokeBox = ColorUtil.createComboBox();
        for (int i = 0; i < STROKE_WIDTHS.length; i++)
            strokeBox.addItem(Messages.format(texts.getString("wbStrokeWidth"), STROKE_WIDTHS[i]));
        strokeBox.setSelectedIndex(0);
        strokeBox.setToolTipText(texts.getString("wbStrokeTooltip"));

        fontNameBox = ColorUtil.createComboBox();
        for (int i = 0; i < FONT_NAMES.length; i++)
            fontNameBox.addItem(FONT_NAMES[i]);
        fontNameBox.setSelectedItem(PaintState.getFontName());
        fontSizeBox = ColorUtil.createComboBox();
        for (int i = 0; i < FONT_SIZES.length; i++)
            fontSizeBox.addItem(FONT_SIZES[i]);
        fontSizeBox.setSelectedItem(new Integer(PaintState.getFontSize()));
        boldButton = new JToggleButton(texts.getString("wbBoldButton"));
        boldButton.setFont(boldButton.getFont().deriveFont(Font.BOLD));
        boldButton.setSelected((PaintState.getFontStyle() & Font.BOLD) != 0);
        italicButton = new JToggleButton(texts.getString("wbItalicButton"));
        italicButton.setFont(italicButton.getFont().deriveFont(Font.ITALIC));
        italicButton.setSelected((PaintState.getFontStyle() & Font.ITALIC) != 0);
        Component[] fontParts = {strokeBox, fontNameBox, fontSizeBox, boldButton, italicButton};
        for (int i = 0; i < fontParts.length; i++) {
            fontParts[i].setFocusable(false);
            if (fontParts[i] instanceof JComboBox)
                ((JComboBox)fontParts[i]).addActionListener(this);
            else
                ((AbstractButton)fontParts[i]).addActionListener(this);
        }

        JPanel bars = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        bars.add(colors);
        bars.add(strokeBox);
        bars.add(fontNameBox);
        bars.add(fontSizeBox);
        bars.add(boldButton);
        bars.add(italicButton);

        final JScrollPane scroll = new JScrollPane(view);
        scroll.getViewport().setBackground(Color.lightGray);
        scroll.getViewport().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Dimension visible = scroll.getViewport().getExtentSize();
                ScreenMetrics.setViewportSize(visible.width, visible.height);
            }
        });

        // The page keys turn pages, not scroll sideways.
        InputMap keys = scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        keys.put(KeyStroke.getKeyStroke(NetUtil3.translateControlKey(
                Messages.getAcceleratorBundle().getString("pageUpAccelerator"))), "none");
        keys.put(KeyStroke.getKeyStroke(NetUtil3.translateControlKey(
                Messages.getAcceleratorBundle().getString("pageDownAccelerator"))), "none");

        add(bars, BorderLayout.NORTH);
        add(tools, BorderLayout.WEST);
        add(scroll, BorderLayout.CENTER);
        controller.addColorListener(this);
        updateBars();
    }

    public void setFrame(WhiteboardFrame frame) {
        this.frame = frame;
    }

    public void setSizeLimit(SizeLimit sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public WhiteboardView getView() {
        return view;
    }

    /** Stroke width is for tools that draw lines; fonts are for texts. */
    private void updateBars() {
        BoardItem tool = controller.getTool();
        strokeBox.setEnabled(tool instanceof Tool && !((Tool)tool).isFilled() && tool != SelectionRectangle.INSTANCE
                && tool != ColorPickerTool.INSTANCE);
        boolean text = tool instanceof TextItem;
        fontNameBox.setEnabled(text);
        fontSizeBox.setEnabled(text);
        boldButton.setEnabled(text);
        italicButton.setEnabled(text);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        for (int i = 0; i < TOOLS.length; i++) {
            if (source == toolButtons[i]) {
                controller.setTool(TOOLS[i]);
                updateBars();
                view.requestFocusInWindow();
                return;
            }
        }
        for (int i = 0; i < COLORS.length; i++) {
            if (source == colorButtons[i]) {
                controller.setColor(COLORS[i]);
                return;
            }
        }
        if (source == moreColors) {
            Color color = JColorChooser.showDialog(frame != null ? (Component)frame : this,
                    Messages.getBundle().getString("wbMoreColors"), PaintState.getColor());
            if (color != null) {
                controller.setColor(color);
                showColor(color);
            }
        } else if (source == strokeBox) {
            PaintState.setStrokeWidth((byte)STROKE_WIDTHS[strokeBox.getSelectedIndex()]);
        } else if (source == controller) {
            showColor(PaintState.getColor());
        } else {
            int style = (boldButton.isSelected() ? Font.BOLD : 0) | (italicButton.isSelected() ? Font.ITALIC : 0);
            controller.setFont(FontRegistry.getInstance().getFont((String)fontNameBox.getSelectedItem(), style,
                    ((Integer)fontSizeBox.getSelectedItem()).intValue()));
        }
    }

    /** Marks the swatch of a colour, or none for a colour without one. */
    private void showColor(Color color) {
        colorGroup.clearSelection();
        for (int i = 0; i < COLORS.length; i++)
            if (COLORS[i].equals(color))
                colorButtons[i].setSelected(true);
    }

    /** Shows all pages as thumbnails; the one clicked is shown in the view. */
    public void showPageOverview() {
        final JDialog dialog = new JDialog(frame, Messages.getBundle().getString("wbAllPagesTitle"), false);
        PageGridPanel grid = new PageGridPanel();
        grid.setTitled(true);
        ActionListener show = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                view.setPage(((PageThumbnail)e.getSource()).getPage());
                dialog.dispose();
            }
        };
        for (int i = 0; i < model.getPageCount(); i++) {
            PageThumbnail thumbnail = new PageThumbnail(model.getPage(i), true, sizeLimit);
            thumbnail.addActionListener(show);
            grid.add(thumbnail);
        }
        dialog.getContentPane().add(new PageViewContext(grid, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        dialog.setSize(560, 420);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    /** A square of a colour, for the colour bar. */
    private static class Swatch implements Icon {
        private final Color color;

        Swatch(Color color) {
            this.color = color;
        }

        public int getIconWidth() {
            return 14;
        }

        public int getIconHeight() {
            return 14;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect(x, y, 14, 14);
            g.setColor(Color.gray);
            g.drawRect(x, y, 13, 13);
        }
    }
}
