package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The chat tool: the session's chat messages over an entry line, in a window of its own (getFrame)
 * or wherever the panel is put. It is the agent for the session's control medium, whose group
 * carries the control bus to the other participants; joining opens the medium and a control bus on
 * it. A line goes to everyone as "chat public NAMETEXT", or to the one participant chosen as
 * "chat private NAMETEXT" addressed to that participant's bus (its ssrc is the bus's scope); NAME
 * is length-prefixed (NetUtil3.encodeLengthPrefixed) and the text runs to the end. Web and e-mail
 * addresses in the messages (TextLinkFinder) are links: following one has the browser show it,
 * with "display-chat URL" to the web session manager of this program. While an away message is
 * set, the first private message from each participant is answered with it.
 */
public class ChatPanel extends JPanel implements MediaAgent, EventHandler, ActionListener,
        HyperlinkListener, PopupMenuListener {

    /** The group name of the chat's control bus. */
    public static final String BUS_GROUP = "chat";

    private static final String PUBLIC = "public";
    private static final String PRIVATE = "private";
    /** Away messages of the away choices, in their order (AwayMessageDialog modes). */
    private static final String[] AWAY_MODES = {
        String.valueOf((char)AwayMessageDialog.MODE_BLANK), String.valueOf((char)AwayMessageDialog.MODE_AWAY),
        String.valueOf((char)AwayMessageDialog.MODE_LUNCH), String.valueOf((char)AwayMessageDialog.MODE_BUSY)};

    /** The chat panels of the program, for showPendingChats. */
    private static final Vector panels = new Vector();

    private final BaseFrame frame;
    private final JEditorPane view;
    private final JTextField entry;
    private final JButton sendButton;
    final JComboBox recipients;
    private final JComboBox awayChoice;
    private final Recipient everyone;
    private final TextLinkFinder linkFinder = new TextLinkFinder();

    /** The messages shown, as ChatEntry. */
    private final Vector entries = new Vector();
    /** The control medium's session and its bus, while in a session. */
    private RtpSession session;
    private ControlBus bus;
    private String sessionName;
    /** The away message as AwayMessageDialog stores it; a blank one means present. */
    private String awayMessage = AWAY_MODES[0];
    /** The participants (their bus scope) already answered with the away message. */
    private final Hashtable answered = new Hashtable();
    /** Messages came from others while the panel was not showing. */
    private boolean pending = false;

    /**
     * @param standalone the chat is a program of its own: closing its window ends the program
     *                   (otherwise it hides the window)
     */
    public ChatPanel(boolean standalone) {
        super(new BorderLayout(4, 4));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        everyone = new Recipient(null, Messages.text("chatEveryone"));
        recipients = ColorUtil.createComboBox();
        recipients.addItem(everyone);
        recipients.addPopupMenuListener(this);
        awayChoice = ColorUtil.createComboBox();
        awayChoice.addItem(AwayMessageDialog.NONE_TEXT);
        awayChoice.addItem(AwayMessageDialog.AWAY_TEXT);
        awayChoice.addItem(AwayMessageDialog.LUNCH_TEXT);
        awayChoice.addItem(AwayMessageDialog.BUSY_TEXT);
        awayChoice.addItem(AwayMessageDialog.CUSTOM_TEXT);
        awayChoice.addActionListener(this);
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        top.add(new JLabel(Messages.text("chatTo")));
        top.add(recipients);
        top.add(new JLabel(Messages.text("chatAway")));
        top.add(awayChoice);
        add(top, BorderLayout.NORTH);

        view = new JEditorPane("text/html", "");
        view.setEditable(false);
        view.addHyperlinkListener(this);
        add(new JScrollPane(view), BorderLayout.CENTER);

        entry = new JTextField();
        entry.addActionListener(this);
        sendButton = new JButton(Messages.text("chatSend"));
        sendButton.addActionListener(this);
        JPanel bottom = new JPanel(new BorderLayout(4, 0));
        bottom.add(entry, BorderLayout.CENTER);
        bottom.add(sendButton, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);
        setConnected(false);

        frame = new BaseFrame(Messages.text("chatTool"));
        frame.setIconImage(FrameIds.FRAME_ICON);
        frame.setDefaultCloseOperation(standalone ? JFrame.EXIT_ON_CLOSE : JFrame.HIDE_ON_CLOSE);
        frame.getContentPane().add(this, BorderLayout.CENTER);
        frame.setSize(420, 460);
        frame.setLocation(FontNameResolver.getCenteredLocation(frame.getSize()));
        panels.addElement(this);
    }

    /** The chat's own window. */
    public JFrame getFrame() {
        return frame;
    }

    /**
     * Shows the window of each chat that got messages while it was not showing.
     */
    public static void showPendingChats() {
        Object[] all = panels.toArray();
        for (int i = 0; i < all.length; i++) {
            final ChatPanel panel = (ChatPanel)all[i];
            if (panel.pending) {
                panel.pending = false;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Window window = panel.getWindow();
                        window.setVisible(true);
                        window.toFront();
                        panel.entry.requestFocus();
                    }
                });
            }
        }
    }

    /** The window the panel is in: its own frame, or the one it was put in. */
    private Window getWindow() {
        Window window = SwingUtilities.getWindowAncestor(this);
        return window != null ? window : frame;
    }

    // =================================================================== //
    // sending
    // =================================================================== //

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == entry || e.getSource() == sendButton) {
            String text = entry.getText();
            entry.setText("");
            send(text);
        } else if (e.getSource() == awayChoice) {
            chooseAway(awayChoice.getSelectedIndex());
        }
    }

    /**
     * Sends a line to the recipient chosen, and shows it; an empty line sends nothing.
     */
    void send(String text) {
        ControlBus b = bus;
        if (text == null || text.trim().length() == 0 || b == null)
            return;
        String body = NetUtil3.encodeLengthPrefixed(getUserName()) + text;
        Recipient to = (Recipient)recipients.getSelectedItem();
        if (to == null || to.scope == null) {
            b.sendToGlobal(Constants2.CHAT + " " + PUBLIC + " " + body);
            addEntry(new ChatEntry(getUserName(), text));
        } else {
            sendPrivate(b, to.scope, body);
            addEntry(new ChatEntry(Messages.format(Messages.text("chatPrivateTo"),
                    new Object[] {getUserName(), to.name}), text));
        }
    }

    private static void sendPrivate(ControlBus b, String scope, String body) {
        b.sendMessage(Constants2.CHAT + " " + PRIVATE + " " + body, "*", scope, "*", "*");
    }

    /** The user's name as the session knows it (SDES name). */
    private String getUserName() {
        RtpSession s = session;
        if (s != null && s.logger.displayName != null && s.logger.displayName.length() > 0)
            return s.logger.displayName;
        return Constants2.UNNAMED;
    }

    /** Sets the away message to the choice at index; the last choice asks for a message of one's own. */
    private void chooseAway(int index) {
        if (index < 0)
            return;
        if (index < AWAY_MODES.length) {
            awayMessage = AWAY_MODES[index];
        } else {
            Window window = getWindow();
            AwayMessageDialog dialog = new AwayMessageDialog(window instanceof Frame ? (Frame)window : frame,
                    awayMessage);
            dialog.setModal(true);
            dialog.setVisible(true);
            awayMessage = dialog.getMessage();
            dialog.dispose();
        }
        answered.clear();
    }

    // =================================================================== //
    // receiving
    // =================================================================== //

    /**
     * A message on the control bus: a chat message addressed to this participant is shown with its
     * sender's name; a private one from someone else is answered while away.
     */
    public Object handleEvent(Object message, Object data) {
        ControlBus b = bus;
        if (b == null || !(message instanceof Message2))
            return null;
        Message2 m = (Message2)message;
        if (!Constants2.CHAT.equals(m.command) || m.argument1 == null || m.argument2 == null
                || b.matchLevel(m) == 0)
            return null;
        String name, text;
        try {
            name = NetUtil3.decodeLengthPrefixed(m.argument2);
            text = NetUtil3.decodeLengthPrefixedRest(m.argument2);
        } catch (RuntimeException e) {
            return null;
        }
        if (name == null || text == null)
            return null;
        boolean mine = b.getInstanceId().equals(m.fromScope);
        if (PRIVATE.equals(m.argument1)) {
            addEntry(new ChatEntry(Messages.format(Messages.text("chatPrivateFrom"), name), text));
            if (!mine)
                answerAway(b, m.fromScope);
        } else {
            addEntry(new ChatEntry(name, text));
        }
        if (!mine && !isShowing())
            pending = true;
        return null;
    }

    /** While away, the first private message from a participant gets the away message back. */
    private void answerAway(ControlBus b, String scope) {
        String away = AwayMessageDialog.resolveMessage(awayMessage);
        if (away.length() == 0 || answered.put(scope, scope) != null)
            return;
        sendPrivate(b, scope, NetUtil3.encodeLengthPrefixed(getUserName()) + away);
    }

    private void addEntry(ChatEntry chatEntry) {
        entries.addElement(chatEntry);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showEntries();
            }
        });
    }

    /** The messages shown, each as "NAME: TEXT". */
    Vector getMessages() {
        Vector lines = new Vector();
        Object[] all = entries.toArray();
        for (int i = 0; i < all.length; i++)
            lines.addElement(((ChatEntry)all[i]).label + ": " + ((ChatEntry)all[i]).text);
        return lines;
    }

    private void showEntries() {
        StringBuffer html = new StringBuffer("<html><body>");
        Object[] all = entries.toArray();
        for (int i = 0; i < all.length; i++) {
            ChatEntry e = (ChatEntry)all[i];
            html.append("<div><b>").append(escape(e.label)).append("</b>: ");
            appendText(html, e.text);
            html.append("</div>");
        }
        html.append("</body></html>");
        view.setText(html.toString());
        view.setCaretPosition(view.getDocument().getLength());
    }

    /**
     * A message's text in HTML: its addresses as links, its markup tags (<b>, <i>, <u>, <br>,
     * <quote>) as such, closed at the end of the message; everything else as written.
     */
    private void appendText(StringBuffer html, String text) {
        Vector spans = linkFinder.findLinks(text);
        Vector open = new Vector();
        int pos = 0;
        for (int i = 0; i < spans.size(); i++) {
            Object span = spans.elementAt(i);
            if (span instanceof LinkSpan) {
                LinkSpan link = (LinkSpan)span;
                if (link.start < pos)
                    continue;
                html.append(escape(text.substring(pos, link.start)));
                html.append("<a href=\"").append(escape(link.uri)).append("\">")
                    .append(escape(link.text)).append("</a>");
                pos = link.end;
            } else {
                MarkupSpan markup = (MarkupSpan)span;
                if (markup.start < pos)
                    continue;
                html.append(escape(text.substring(pos, markup.start)));
                String tag = markup.text;
                if ("<br>".equals(tag)) {
                    html.append(tag);
                } else {
                    boolean closing = tag.startsWith("</");
                    String name = closing ? tag.substring(2, tag.length() - 1) : tag.substring(1, tag.length() - 1);
                    if (!closing || open.removeElement(name)) {
                        if (!closing)
                            open.addElement(name);
                        html.append(htmlTag(name, closing));
                    }
                }
                pos = markup.end;
            }
        }
        html.append(escape(text.substring(pos)));
        for (int i = open.size() - 1; i >= 0; i--)
            html.append(htmlTag((String)open.elementAt(i), true));
    }

    private static String htmlTag(String name, boolean closing) {
        if ("quote".equals(name))
            name = "blockquote";
        return (closing ? "</" : "<") + name + ">";
    }

    private static String escape(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<')
                out.append("&lt;");
            else if (c == '>')
                out.append("&gt;");
            else if (c == '&')
                out.append("&amp;");
            else if (c == '"')
                out.append("&quot;");
            else
                out.append(c);
        }
        return out.toString();
    }

    /** A link followed: the browser shows it. */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        ControlBus b = bus;
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && b != null)
            b.sendToApp("display-chat " + e.getDescription());
    }

    // =================================================================== //
    // recipients
    // =================================================================== //

    /** The participants of the control medium, listed as the recipient list opens. */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        Object chosen = recipients.getSelectedItem();
        recipients.removeAllItems();
        recipients.addItem(everyone);
        RtpSession s = session;
        if (s != null) {
            for (Enumeration logs = s.getLogs(); logs.hasMoreElements();) {
                Log log = (Log)logs.nextElement();
                if (log.local || log.ssrc == s.ssrc)
                    continue;
                String name = log.displayName != null ? log.displayName : log.cname;
                Recipient r = new Recipient(String.valueOf(log.ssrc), name != null ? name : Constants2.UNNAMED);
                recipients.addItem(r);
                if (chosen != null && r.equals(chosen))
                    recipients.setSelectedItem(r);
            }
        }
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    // =================================================================== //
    // MediaAgent
    // =================================================================== //

    /** Chat has no restrictions of its own. */
    public void setRestrictions(Properties restrictions) {
    }

    /** Moderation changes nothing in the chat. */
    public void setModeratorLevel(int level) {
    }

    /** Type 4: not in the session, which leaves the title. */
    public void setSessionType(int type) {
        if (type == 4) {
            sessionName = null;
            updateTitle();
        }
    }

    /**
     * Opens the control medium and a control bus on its group. A session other than the last one
     * starts with an empty list.
     */
    public void join(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                     String sessionId, String mediaName, String formatName) throws IOException {
        close();
        if (sendPort <= 0)
            sendPort = port;
        RtpSession s = NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), host,
                port, sendPort, ttl, url, Constants2.getStreamType(mediaName), 90, mediaName, false, false,
                true, null, cipher, null);
        ControlBus b = new ControlBus(this, null, BUS_GROUP, s.group.localPort, "The chat", true, 0, ttl,
                Constants2.CHAT, s.group.address, s.group.localPort);
        synchronized (this) {
            session = s;
            bus = b;
        }
        if (sessionId == null || !sessionId.equals(sessionName))
            entries.removeAllElements();
        sessionName = sessionId;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showEntries();
                setConnected(true);
                updateTitle();
            }
        });
    }

    public void joinAlternative(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                                String sessionId, String mediaName, String formatName) throws IOException {
        join(host, port, sendPort, ttl, url, cipher, sessionId, mediaName, formatName);
    }

    /** Messages are taken as they come from joining on. */
    public void start() {
    }

    /** The bus has no receiving thread of the chat's own to end. */
    public void signalStop() {
    }

    public void awaitStop() {
    }

    public void leave(boolean rejoinNetless) {
        close();
    }

    public void stop() {
    }

    public void cleanup() {
        close();
    }

    /** Closes the bus and the medium, leaving the program's other buses running. */
    private void close() {
        ControlBus b;
        RtpSession s;
        synchronized (this) {
            b = bus;
            s = session;
            bus = null;
            session = null;
        }
        if (b != null) {
            b.connection.close();
            if (b.group != null)
                b.group.close();
        }
        if (s != null)
            s.close();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setConnected(bus != null);
            }
        });
    }

    private void setConnected(boolean connected) {
        entry.setEnabled(connected);
        sendButton.setEnabled(connected);
    }

    private void updateTitle() {
        frame.setTitle(sessionName == null ? Messages.text("chatTool")
                : Messages.format(Messages.text("chatTitleFormat"), sessionName));
    }

    /** A recipient of the list: a participant by its bus scope (its ssrc), or everyone (null). */
    private static class Recipient {
        final String scope;
        final String name;

        Recipient(String scope, String name) {
            this.scope = scope;
            this.name = name;
        }

        public boolean equals(Object o) {
            return o instanceof Recipient
                && (scope == null ? ((Recipient)o).scope == null : scope.equals(((Recipient)o).scope));
        }

        public int hashCode() {
            return scope == null ? 0 : scope.hashCode();
        }

        public String toString() {
            return name;
        }
    }

    /** A message shown: who (with private marks) and what. */
    private static class ChatEntry {
        final String label;
        final String text;

        ChatEntry(String label, String text) {
            this.label = label;
            this.text = text;
        }
    }
}
