package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.media.format.VideoFormat;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The video tool's window: one tile for each remote source that sends H.261 video, each fed by a
 * CodecChain of its own with the packets the video session receives (SessionMonitor hands them
 * on), with the source's name under it. The full-screen keys, or a double click on a tile, show
 * that tile's video full screen (FullScreenVideoWindow) until one of its keys is pressed.
 */
public class VideoDisplay extends BaseFrame implements ActionListener {
    private static final int H261_PAYLOAD = 31;
    private static final Dimension TILE_SIZE = new Dimension(352, 288);
    private static final String FULL_SCREEN = "Misc->Full Screen";

    /** The tiles by ssrc (Integer). */
    private final Hashtable tiles = new Hashtable();
    private final JPanel grid = new JPanel(new GridLayout(0, 2, 4, 4));
    private final VideoCanvas empty = new VideoCanvas();
    /** The content pane made here; the basic frame's tab may hold it while this window is hidden. */
    private final JComponent body;
    private FullScreenVideoWindow fullScreen;
    private Thread fullScreenThread;
    /** The tile last clicked, which the full-screen keys show. */
    private Tile chosen;

    /** One source's video. */
    private class Tile {
        final int ssrc;
        final CodecChain chain;
        final JPanel panel = new JPanel(new BorderLayout());
        final JLabel label = new JLabel("", JLabel.CENTER);
        int lastTimestamp;
        boolean started;

        Tile(int ssrc, CodecChain chain) {
            this.ssrc = ssrc;
            this.chain = chain;
            label.setText(Integer.toHexString(ssrc));
            panel.add(chain.getComponent(), BorderLayout.CENTER);
            panel.add(label, BorderLayout.SOUTH);
            MouseAdapter clicks = new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    chosen = Tile.this;
                    if (e.getClickCount() == 2)
                        showFullScreen(Tile.this);
                }
            };
            chain.getComponent().addMouseListener(clicks);
            panel.addMouseListener(clicks);
        }
    }

    public VideoDisplay() {
        super(AppConstants.VIDEO_TOOL);
        setIconImage(VideoIds.FRAME_ICON);
        empty.setPreferredSize(TILE_SIZE);
        body = (JComponent) getContentPane();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(empty, BorderLayout.CENTER);
        ResourceBundle res = Messages.getBundle();
        String[] keys = {"toolsMenuItemFullScreenAccelerator", "fullScreenToggleAccelerator",
                         "fullScreenToggleAccelerator2"};
        for (int i = 0; i < keys.length; i++)
            body.registerKeyboardAction(this, FULL_SCREEN,
                    KeyStroke.getKeyStroke(NetUtil3.translateControlKey(res.getString(keys[i]))),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
    }

    /**
     * A packet the video session received: an H.261 packet goes to its source's tile (made for
     * the source's first packet). A picture is drawn when the first packet of the next one comes.
     */
    public void handlePacket(ControlPacket rtp) {
        if (rtp.payloadType != H261_PAYLOAD || rtp.isEmpty())
            return;
        Tile tile;
        synchronized (tiles) {
            tile = (Tile) tiles.get(new Integer(rtp.ssrc));
            if (tile == null)
                tile = addTile(rtp.ssrc);
        }
        if (tile == null)
            return;
        synchronized (tile) {
            boolean newPicture = tile.started && rtp.timestamp != tile.lastTimestamp;
            tile.started = true;
            tile.lastTimestamp = rtp.timestamp;
            tile.chain.processFrame(rtp, newPicture, false);
        }
    }

    private Tile addTile(int ssrc) {
        final Tile tile;
        try {
            tile = new Tile(ssrc, new CodecChain(new VideoFormat("h261/rtp", TILE_SIZE,
                    VideoFormat.NOT_SPECIFIED, VideoFormat.byteArray, VideoFormat.NOT_SPECIFIED),
                    TILE_SIZE, new Integer(ssrc)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        tiles.put(new Integer(ssrc), tile);
        tile.chain.setShowing(true);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (grid.getComponentCount() == 0) {
                    body.remove(empty);
                    body.add(grid, BorderLayout.CENTER);
                }
                grid.add(tile.panel);
                ((GridLayout) grid.getLayout()).setColumns(Math.min(2, grid.getComponentCount()));
                body.revalidate();
                pack();
            }
        });
        return tile;
    }

    /** Shows the source's name under its video. */
    public void setSourceName(int ssrc, final String name) {
        final Tile tile = (Tile) tiles.get(new Integer(ssrc));
        if (tile != null && name != null)
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    tile.label.setText(name);
                }
            });
    }

    /** The source left: its tile goes. */
    public void removeSource(int ssrc) {
        final Tile tile;
        synchronized (tiles) {
            tile = (Tile) tiles.remove(new Integer(ssrc));
        }
        if (tile == null)
            return;
        synchronized (tile) {
            tile.chain.close2();
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (chosen == tile)
                    chosen = null;
                grid.remove(tile.panel);
                if (grid.getComponentCount() == 0) {
                    body.remove(grid);
                    body.add(empty, BorderLayout.CENTER);
                } else {
                    ((GridLayout) grid.getLayout()).setColumns(Math.min(2, grid.getComponentCount()));
                }
                body.revalidate();
                pack();
                repaint();
            }
        });
    }

    /** All tiles go (the session was left). */
    public void clear() {
        Object[] keys;
        synchronized (tiles) {
            keys = tiles.keySet().toArray();
        }
        for (int i = 0; i < keys.length; i++)
            removeSource(((Integer) keys[i]).intValue());
    }

    /** A full-screen key: the chosen tile (or the first) full screen. */
    public void actionPerformed(ActionEvent e) {
        Tile tile = chosen;
        if (tile == null) {
            Enumeration all = tiles.elements();
            if (all.hasMoreElements())
                tile = (Tile) all.nextElement();
        }
        if (tile != null)
            showFullScreen(tile);
    }

    /**
     * Moves the tile's video into the full-screen window and back when that window's keys end it;
     * enterFullScreen waits for them, so it runs on a thread of its own.
     */
    private synchronized void showFullScreen(final Tile tile) {
        if (fullScreenThread != null)
            return;
        fullScreenThread = ThreadUtil.createThread(new Runnable() {
            public void run() {
                final Component video = tile.chain.getComponent();
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            if (fullScreen == null)
                                fullScreen = new FullScreenVideoWindow();
                            tile.panel.remove(video);
                            fullScreen.setContent(video);
                        }
                    });
                    fullScreen.enterFullScreen();
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // off full screen the window would stay up at the screen's size
                            fullScreen.setVisible(false);
                            fullScreen.setContent(null);
                            tile.panel.add(video, BorderLayout.CENTER);
                            tile.panel.revalidate();
                            tile.panel.repaint();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    synchronized (VideoDisplay.this) {
                        fullScreenThread = null;
                    }
                }
            }
        }, "mStar - Full Screen Video");
        fullScreenThread.start();
    }
}
