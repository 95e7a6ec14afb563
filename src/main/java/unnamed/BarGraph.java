/*
 * Draws a row or column of coloured cells as a level meter. A level from 0 to 255 is turned into a
 * count of lit cells. Lit cells are blue at the start, red at the end and green in between, and
 * unlit cells are black. cellColors is the shared state: setLevel, turnOff and lightCells write
 * it, and paint reads it. Outside macOS, setLevel draws at once through a cached Graphics and does
 * nothing until a first paint has supplied one; on macOS it calls repaint instead.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import prineto.util.OS;

public class BarGraph extends JComponent {

    public final static int HORIZONTAL = 0;
    public final static int VERTICAL = 1;

    private final static int DEFAULT_COUNT = 10;
    private final static int DEFAULT_WIDTH = 10;
    private final static int DEFAULT_HEIGHT = 10;
    private final static int DEFAULT_GAP = 2;
    private final static double DEFAULT_RED_FRACTION = 0.3;
    private final static double DEFAULT_BLUE_FRACTION = 0.0;
    private final static double MAX_LEVEL = 255.0;

    /**
     * redCount and blueCount are derived from the fractions by setCount; litCount is how many
     * cells, from index 0, are currently coloured.
     */
    private int count;
    private int redCount;
    private double redFraction;
    private int blueCount;
    private double blueFraction;
    private Color blueColor;
    private int litCount;
    /**
     * Level units per cell, 255 divided by count; 50 cells give 5.1.
     */
    private double levelScale;
    /**
     * May be longer than count after setCount shrinks the bar; only the first count entries are
     * used.
     */
    private Color cellColors[];
    private Dimension preferredSize;
    private int orientation;
    private int cellWidth;
    private int cellHeight;
    private int cellGap;
    private boolean autoFit;
    private Graphics cachedGraphics;

    public BarGraph() {
	this(DEFAULT_COUNT, DEFAULT_WIDTH, DEFAULT_HEIGHT,
	    DEFAULT_GAP, VERTICAL, false);
    }

    public BarGraph(int count, int orientation) {
	this(count, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_GAP,
	    orientation, false);
    }

    public BarGraph(int count, int cellWidth, int cellHeight,
		    int cellGap, int orientation) {
	this(count, cellWidth, cellHeight, cellGap, orientation, false);
    }

    public BarGraph(int count, int cellWidth, int cellHeight,
		    int cellGap, int orientation, boolean autoFit) {
	this.cellWidth = cellWidth;
	this.cellHeight = cellHeight;
	this.cellGap = cellGap;
	this.orientation = orientation;
	this.autoFit = autoFit;
	redFraction = DEFAULT_RED_FRACTION;
	blueFraction = DEFAULT_BLUE_FRACTION;
	blueColor = new Color(31, 31, 255);
	setCount(count);
	// Computed once here and refreshed in setBounds; paint sizes the frame and background from it
	// rather than from the actual bounds.
	preferredSize = getPreferredSize();
    }

    /**
     * Blackens every cell and sets litCount to 0, so callers that want lit cells kept must light
     * them again, as the fraction setters do. With count 50 and red fraction 0.3, redCount is 15.
     */
    public void setCount(int count) {
	this.count = count;
	redCount = (int) Math.round(redFraction * this.count);
	blueCount = (int) Math.round(blueFraction * this.count);
	levelScale = MAX_LEVEL / this.count;
	if (cellColors == null || this.count > cellColors.length) {
	    cellColors = new Color[this.count];
	}
	for (int i = 0; i < this.count; i++) {
	    cellColors[i] = Color.black;
	}
	litCount = 0;
    }

    /**
     * The requested size only drives the cell geometry: after clamping and resizing the cells, the
     * bounds are set to the preferred size.
     */
    public void setBounds(int left, int top, int width, int height) {
	width = Math.max(cellWidth + 2, width);
	height = Math.max(cellHeight + 2, height);
	if (orientation == VERTICAL) {
	    if (autoFit) {
		// Fits as many cells as the height allows. With height 102, cellHeight 10, gap 2 and count
		// 10: extra is 100 - 120 + 2 = -18, newCount is 10 + (-18 / 12) = 9, and because 102 < 9 *
		// 12 it drops to 8, which needs 94 of the 100 pixels.
		int extra = height - 2 - (count * (cellHeight + cellGap))
		    + cellGap;
		int newCount = count + extra / (cellGap + cellHeight);
		if (height - 2 + cellGap < newCount * (cellGap + cellHeight)) {
		    newCount--;
		}
		cellWidth = width - 2;
		if (newCount != count) {
		    setCount(newCount);
		}
	    } else {
		cellWidth = width - 2;
		// Without autoFit the count is fixed and the cells shrink or grow: height 102, count 10
		// and gap 2 give (100 - 18) / 10 = 8 pixels.
		cellHeight = (height - 2 - cellGap * (count - 1)) / count;
	    }
	} else {
	    if (autoFit) {
		int extra = width - 2 - (count * (cellWidth + cellGap))
		    + cellGap;
		int newCount = count + extra / (cellGap + cellWidth);
		if (width - 2 + cellGap < newCount * (cellGap + cellWidth)) {
		    newCount--;
		}
		cellHeight = height - 2;
		if (newCount != count) {
		    setCount(newCount);
		}
	    } else {
		cellWidth = (width - 2 - cellGap * (count - 1)) / count;
		cellHeight = height - 2;
	    }
	}
	preferredSize.setSize(getPreferredSize());
	super.setBounds(left, top, preferredSize.width,
	    preferredSize.height);
    }

    public Dimension getPreferredSize() {
	if (orientation == VERTICAL) {
	    return new Dimension(cellWidth + 2,
		cellHeight * count + cellGap * (count - 1) + 2);
	} else {
	    return new Dimension(cellWidth * count + cellGap * (count - 1)
		+ 2, cellHeight + 2);
	}
    }

    /**
     * Swaps the cached Graphics for a fresh one from getGraphics and disposes of the old one; if
     * getGraphics returns null, the cache is cleared.
     */
    private void refreshGraphics() {
	Graphics g = getGraphics();
	if (g != cachedGraphics) {
	    Graphics oldG = cachedGraphics;
	    cachedGraphics = g;
	    if (oldG != null) {
		oldG.dispose();
	    }
	}
    }

    public void paint(Graphics g) {
	if (!OS.isMacintosh()) {
	    // The background and frame are drawn only when g is not the cached Graphics, that is, on a
	    // normal paint; redraws from setLevel reuse the cache and repaint only the cells.
	    if (g != cachedGraphics) {
		if (cachedGraphics == null) {
		    cachedGraphics = g;
		}
		g.setColor(getBackground());
		g.draw3DRect(0, 0, preferredSize.width - 1,
		    preferredSize.height - 1, false);
		g.fillRect(1, 1, preferredSize.width - 2,
		    preferredSize.height - 2);
	    }
	} else {
	    g.setColor(getBackground());
	    g.draw3DRect(0, 0, preferredSize.width - 1,
		preferredSize.height - 1, false);
	    g.fillRect(1, 1, preferredSize.width - 2,
		preferredSize.height - 2);
	}
	// Vertical bars start at the bottom and step upward, so cell 0 is the lowest; horizontal bars
	// start at the left and step right.
	int cellX = 1, cellY = 1, stepX = 0, stepY = 0;
	if (orientation == VERTICAL) {
	    cellY = preferredSize.height - 1 - cellHeight;
	    stepY = -(cellHeight + cellGap);
	} else {
	    stepX = cellWidth + cellGap;
	}
	for (int i = 0; i < count; i++) {
	    g.setColor(cellColors[i]);
	    g.fillRect(cellX, cellY, cellWidth, cellHeight);
	    cellX += stepX;
	    cellY += stepY;
	}
    }

    /**
     * Paints directly without the default background clear.
     */
    public void update(Graphics g) {
	paint(g);
    }

    public void setLevel(int level) {
	// Outside macOS, level changes before the first paint are dropped, not remembered.
	if (!OS.isMacintosh() && cachedGraphics == null) {
	    return;
	}

	if (level > MAX_LEVEL) {
	    level = 255;
	}

	// Level 127 with 50 cells gives 127 / 5.1 = 24.9, rounded to 25 lit cells; 255 gives all 50.
	int cellCount = (int) Math.round(level / levelScale);
	if (cellCount == litCount) {
	    return;
	} else if (cellCount < litCount) {
	    turnOff(cellCount);
	} else {
	    lightCells(cellCount);
	}
	if (OS.isMacintosh()) {
	    repaint();
	} else {
	    refreshGraphics();
	    if (cachedGraphics != null) {
		paint(cachedGraphics);
	    }
	}
    }

    /**
     * Blackens cells from level up to the old litCount and leaves lower cells as they are.
     */
    private void turnOff(int level) {
	for (int i = level; i < litCount; i++) {
	    cellColors[i] = Color.black;
	}
	litCount = level;
    }

    // Lowest cells are blue, topmost cells red, the rest green.
    private void lightCells(int level) {
	// Only cells from litCount up to level - 1 are coloured, so cells already lit keep their
	// colours; blue is tested first, so blue wins where the blue and red ranges overlap.
	for (int i = litCount; i < level; i++) {
	    if (i < blueCount) {
		cellColors[i] = blueColor;
	    } else if (i >= count - redCount) {
		cellColors[i] = Color.red;
	    } else {
		cellColors[i] = Color.green;
	    }
	}
	litCount = level;
    }

    /**
     * Values above 1 are clamped to 1; setCount blackens every cell, so the saved lit count is
     * relit with the new red boundary.
     */
    public void setRedFraction(double redFraction) {
	if (redFraction > 1.0) {
	    this.redFraction = 1.0;
	} else {
	    this.redFraction = redFraction;
	}
	setCount(count);
	int tempCount = litCount;
	turnOff(0);
	lightCells(tempCount);
    }

    public void setBlueFraction(double blueFraction) {
	if (blueFraction > 1.0) {
	    this.blueFraction = 1.0;
	} else {
	    this.blueFraction = blueFraction;
	}
	setCount(count);
	int tempCount = litCount;
	turnOff(0);
	lightCells(tempCount);
    }
}
