package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/**
 * The corridor tool's window: the participants of the current session as the video session's
 * RTCP reports them (name, e-mail and tool from their source description items, kept in their
 * Log), with the moderator level the launcher gave on joining. A participant leaves the list on
 * a BYE, or when the session drops it for silence; the list empties when the session is left.
 * MediaMixer hands it everything the video session receives (handleEvent, with the session): the
 * video packets go on to the video display (getVideoDisplay).
 */
public class SessionMonitor extends BaseFrame implements EventHandler {

    public static final Image FRAME_ICON = createIcon();

    /** How often participants that the session no longer knows are looked for, in ms. */
    private static final int CHECK_INTERVAL = 5000;

    private static int moderatorLevel;
    private static SessionMonitor instance;

    /** The Logs of the participants listed, in the order they came. */
    private final Vector participants = new Vector();
    private final VideoDisplay videoDisplay = new VideoDisplay();
    private final ParticipantTable model = new ParticipantTable();
    private final JLabel status = new JLabel();
    /** The session the last packet came from. */
    private RtpSession session;

    /** The table's view of the participants. */
    private class ParticipantTable extends AbstractTableModel {
        private Log[] rows = new Log[0];

        public int getRowCount() {
            return rows.length;
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int column) {
            return Messages.text(column == 0 ? "corridorNameColumn"
                                 : column == 1 ? "corridorEmailColumn" : "corridorToolColumn");
        }

        public Object getValueAt(int row, int column) {
            Log log = rows[row];
            String value = column == 0 ? nameOf(log) : column == 1 ? log.email : log.tool;
            return value == null ? "" : value;
        }
    }

    public SessionMonitor() {
        super(AppConstants.CORRIDOR_TOOL);
        setIconImage(FRAME_ICON);
        getContentPane().setLayout(new BorderLayout());
        JTable table = new JTable(model);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        setSize(400, 250);
        instance = this;
        showChanges();
        Timer timer = new Timer(CHECK_INTERVAL, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dropSilent();
            }
        });
        timer.start();
    }

    /** A session is joined with the moderator level given (0 for none). */
    public static void init(int level) {
        moderatorLevel = level;
        if (instance != null)
            instance.showChanges();
    }

    /** The video tool's window, fed with the video packets of the session. */
    public VideoDisplay getVideoDisplay() {
        return videoDisplay;
    }

    /** The Logs of the participants listed. */
    public synchronized Vector getParticipants() {
        return (Vector) participants.clone();
    }

    /** The session was left: the list and the video empty. */
    public void sessionLeft() {
        synchronized (this) {
            participants.removeAllElements();
            session = null;
        }
        videoDisplay.clear();
        showChanges();
    }

    /**
     * What the video session received: a ControlPacket goes to the video display, an RtcpPacket
     * (a chain of them) updates the list.
     */
    public Object handleEvent(Object item, Object data) {
        if (data instanceof RtpSession) {
            synchronized (this) {
                session = (RtpSession) data;
            }
        }
        if (item instanceof ControlPacket) {
            videoDisplay.handlePacket((ControlPacket) item);
        } else if (item instanceof RtcpPacket) {
            for (RtcpPacket p = (RtcpPacket) item; p != null; p = p.nextPacket) {
                if (p.packetType == RtcpPacket.RTCP_SDES) {
                    for (SdesChunk chunk = p.sdesChunks; chunk != null; chunk = chunk.next)
                        describe(chunk);
                } else if (p.packetType == RtcpPacket.RTCP_BYE && p.byePacket != null) {
                    for (int i = 0; i < p.count && i < p.byePacket.ssrcs.length; i++)
                        leave(p.byePacket.ssrcs[i]);
                }
            }
            dropSilent();
        }
        return null;
    }

    /** A participant's description: the session's Log of it, or one made from the chunk. */
    private void describe(SdesChunk chunk) {
        Log log;
        synchronized (this) {
            if (session != null && chunk.ssrc == session.ssrc)
                return;
            log = session != null ? session.getSource(new Integer(chunk.ssrc)) : null;
            if (log == null) {
                log = find(chunk.ssrc);
                if (log == null)
                    log = new Log(chunk.ssrc);
                for (SdesItem sdes = chunk.attribute; sdes != null; sdes = sdes.next)
                    log.setSdes(sdes.type, sdes.data);
            }
            if (log.local)
                return;
            Log listed = find(chunk.ssrc);
            if (listed != log) {
                if (listed != null)
                    participants.removeElement(listed);
                participants.addElement(log);
            }
        }
        videoDisplay.setSourceName(chunk.ssrc, nameOf(log));
        showChanges();
    }

    private void leave(int ssrc) {
        boolean removed;
        synchronized (this) {
            removed = participants.removeElement(find(ssrc));
        }
        videoDisplay.removeSource(ssrc);
        if (removed)
            showChanges();
    }

    /** Drops the participants whose Log the session no longer holds (it timed them out). */
    private void dropSilent() {
        Vector gone = new Vector();
        synchronized (this) {
            if (session == null || session.group == null)
                return;
            for (int i = 0; i < participants.size(); i++) {
                Log log = (Log) participants.elementAt(i);
                if (session.getSource(new Integer(log.ssrc)) != log)
                    gone.addElement(log);
            }
        }
        for (int i = 0; i < gone.size(); i++)
            leave(((Log) gone.elementAt(i)).ssrc);
    }

    private Log find(int ssrc) {
        for (int i = 0; i < participants.size(); i++) {
            Log log = (Log) participants.elementAt(i);
            if (log.ssrc == ssrc)
                return log;
        }
        return null;
    }

    private static String nameOf(Log log) {
        if (log.displayName != null)
            return log.displayName;
        return log.cname != null ? log.cname : Integer.toHexString(log.ssrc);
    }

    /** Shows the list as it is now, on the event thread. */
    private void showChanges() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                model.rows = (Log[]) getParticipants().toArray(new Log[0]);
                model.fireTableDataChanged();
                status.setText(Messages.format(Messages.text("corridorStatusFormat"), new Object[] {
                        new Integer(model.rows.length), new Integer(moderatorLevel)}));
            }
        });
    }

    /** Two heads. */
    private static Image createIcon() {
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.gray);
        g.fillOval(1, 2, 6, 6);
        g.fillRoundRect(0, 9, 8, 6, 4, 4);
        g.setColor(Color.darkGray);
        g.fillOval(9, 2, 6, 6);
        g.fillRoundRect(8, 9, 8, 6, 4, 4);
        g.dispose();
        return icon;
    }
}
