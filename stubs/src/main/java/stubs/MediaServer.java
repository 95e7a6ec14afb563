/*
 * Stand-in for the media server (MTP/1.1) whose recordings unnamed.MtpClient browses, plays and
 * records, which is not part of this tree; written from what MtpClient sends and what
 * MmsFileSystemView, VirtualFile, FilePropertiesPanel and VcrPanel read back. It serves one root
 * folder on one TCP port, one request a connection:
 *   GET <url-encoded path[?command[=value][&name=value...]]> MTP/1.1, then optional
 *   "Content-length: n" and "Authorization: Basic ..." lines, an empty line and the body;
 *   answered "MTP/1.1 <code> <reason>", for 200 with "Content-length: n", an empty line and n bytes.
 * A folder holding a .sdp file is a recording (as VcrPanel and RecordingSession store them); any
 * other folder is a directory. Paths name a recording as "<folder>|<session name>", as the
 * listing gives it; a trailing ".sdp" asks for its session file. Commands: none (a directory's
 * listing, in VirtualFile's serialized form, or a recording's .sdp), dir_exists, create_dir,
 * rename_dir, rename_recording, get_info, set_mode, set_user, set_group, test_playback,
 * test_recording, start_playback, start_recording (both answered "host/port" of the VCR control
 * connection, run by the project's own PlaybackSession and RecordingSession), get_index,
 * put_index, get_scopes, get_random_group.
 * Access rights are the access.cfg files of unnamed.AccessRestriction, with the bits play (4),
 * record (2) and browse (1) for owner, group and everyone; users and their groups are read from
 * <root>/users.cfg, lines "name=password[:group,group...]". A request that lacks a right is
 * answered 401 while it carries no valid login, else 450.
 * For tests and trials on loopback only: java stubs.MediaServer port rootDir
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.AccessRestriction;
import unnamed.Base64Codec;
import unnamed.PlaybackSession;
import unnamed.PlaybackSettings;
import unnamed.RecordingSession;
import unnamed.SessionDescription;

/**
 * A small MTP/1.1 media server on one TCP port.
 */
public class MediaServer implements Runnable {

    private static final int PLAY = 4, RECORD = 2, BROWSE = 1;
    /** The mode bit that marks a recording in a listing (VirtualFile.isFile). */
    private static final int RECORDING_BIT = 01000;

    private final ServerSocket server;
    private final File root;
    private final Random random = new Random();
    /** Sessions started for clients, kept so they run until the server stops. */
    private final Vector sessions = new Vector();
    private Thread thread;

    public MediaServer(InetAddress address, int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = new ServerSocket();
        server.bind(new InetSocketAddress(address, port));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        thread = new Thread(this, "MediaServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        thread = null;
        try {
            server.close();
        } catch (IOException e) {
        }
        for (int i = 0; i < sessions.size(); i++) {
            Object s = sessions.elementAt(i);
            if (s instanceof PlaybackSession)
                ((PlaybackSession) s).shutdown();
            else
                ((RecordingSession) s).stop();
        }
        sessions.removeAllElements();
    }

    public void run() {
        while (thread != null) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread("MediaServer request") {
                public void run() {
                    serve(socket);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /** An answer: status, reason and body (null for none). */
    private static class Reply {
        int code;
        String reason;
        byte[] body;

        Reply(int code, String reason, byte[] body) {
            this.code = code;
            this.reason = reason;
            this.body = body;
        }
    }

    private static Reply ok(byte[] body) {
        return new Reply(200, "OK", body);
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            int length = -1;
            String auth = null;
            for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
                else if (lower.startsWith("authorization: basic "))
                    auth = line.substring(21).trim();
            }
            byte[] body = null;
            if (length >= 0) {
                body = new byte[length];
                for (int n = 0; n < length;) {
                    int r = in.read(body, n, length - n);
                    if (r < 0)
                        throw new IOException("short body");
                    n += r;
                }
            }
            Reply reply;
            StringTokenizer st = new StringTokenizer(requestLine == null ? "" : requestLine, " ");
            if (st.countTokens() != 3 || !st.nextToken().equals("GET")) {
                reply = new Reply(400, "Bad request", null);
            } else {
                String target = URLDecoder.decode(st.nextToken(), "UTF-8");
                try {
                    reply = handle(target, body, auth, socket.getLocalAddress().getHostAddress());
                } catch (Exception e) {
                    reply = new Reply(500, String.valueOf(e), null);
                }
            }
            OutputStream out = socket.getOutputStream();
            StringBuffer head = new StringBuffer("MTP/1.1 ").append(reply.code).append(' ').append(reply.reason).append('\n');
            if (reply.code == 200 && reply.body != null)
                head.append("Content-length: ").append(reply.body.length).append('\n');
            head.append('\n');
            out.write(head.toString().getBytes("UTF-8"));
            if (reply.code == 200 && reply.body != null)
                out.write(reply.body);
            out.flush();
        } catch (Exception e) {
            System.err.println("MediaServer: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = in.read();
        if (c < 0)
            return null;
        for (; c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    private Reply handle(String target, byte[] body, String auth, String localHost) throws Exception {
        String path = target, query = "";
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        }
        String command = query, value = null;
        Hashtable params = new Hashtable();
        StringTokenizer st = new StringTokenizer(query, "&");
        if (st.hasMoreTokens()) {
            command = st.nextToken();
            int eq = command.indexOf('=');
            if (eq >= 0) {
                value = command.substring(eq + 1);
                command = command.substring(0, eq);
            }
        }
        while (st.hasMoreTokens()) {
            String p = st.nextToken();
            int eq = p.indexOf('=');
            if (eq > 0)
                params.put(p.substring(0, eq), p.substring(eq + 1));
        }

        String[] login = checkLogin(auth);
        if (auth != null && login == null)
            return new Reply(401, "Unauthorized", null);

        if (command.equals("get_scopes"))
            return ok("local\nsite\n".getBytes("UTF-8"));
        if (command.equals("get_random_group"))
            return ok(randomGroup("unicast".equals(value), (String) params.get("scope")).getBytes("UTF-8"));

        boolean wantSdp = false;
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (last.indexOf('|') >= 0 && last.endsWith(".sdp")) {
            wantSdp = true;
            path = path.substring(0, path.length() - 4);
        }
        File file = resolve(path);
        if (file == null)
            return new Reply(400, "Bad path", null);

        if (command.equals("dir_exists"))
            return file.isDirectory() ? ok(null) : new Reply(404, "Not found", null);
        if (command.equals("create_dir")) {
            if (!allowed(file, RECORD, login))
                return denied(login);
            File dir = new File(file, value);
            if (!isName(value) || !file.isDirectory() || !dir.mkdir())
                return new Reply(450, "Can't create " + value, null);
            return ok(null);
        }
        if (command.equals("test_recording") || command.equals("start_recording")) {
            // The path names the recording to make; the rights are those of its folder.
            File dir = isRecording(file) ? file : file.getParentFile();
            if (!allowed(dir, RECORD, login))
                return denied(login);
            if (command.equals("test_recording"))
                return ok(null);
            SessionDescription sdp = new SessionDescription(new String(body, "UTF-8"));
            PlaybackSettings config = new PlaybackSettings(file.getPath(), Integer.MIN_VALUE, -1, false);
            config.compressed = false;
            config.description = "Media server at " + localHost;
            RecordingSession session = new RecordingSession(sdp, config);
            sessions.addElement(session);
            return ok((localHost + "/" + session.getPosition()).getBytes("UTF-8"));
        }
        if (!file.isDirectory())
            return new Reply(404, "Not found", null);
        boolean recording = isRecording(file);

        if (command.length() == 0) {
            if (wantSdp || recording) {
                if (!allowed(file, PLAY, login))
                    return denied(login);
                return ok(readFile(sdpOf(file)));
            }
            if (!allowed(file, BROWSE, login))
                return denied(login);
            return ok(listing(file, path));
        }
        if (command.equals("get_info")) {
            if (!allowed(file, BROWSE, login))
                return denied(login);
            AccessRestriction ar = AccessRestriction.load(file);
            long size = 0, date = file.lastModified();
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile()) {
                    size += files[i].length();
                    date = Math.max(date, files[i].lastModified());
                }
            }
            int mode = (ar.mode & ~RECORDING_BIT) | (recording ? RECORDING_BIT : 0);
            String info = "Owner=" + ar.owner + "\nGroup=" + ar.group + "\nMode=" + mode
                + "\nSize=" + size + "\nDate=" + date + "\n";
            return ok(info.getBytes("UTF-8"));
        }
        if (command.equals("set_mode") || command.equals("set_user") || command.equals("set_group")) {
            if (!allowed(file, RECORD, login))
                return denied(login);
            AccessRestriction ar = AccessRestriction.load(file);
            int mode = ar.mode;
            String owner = ar.owner, group = ar.group;
            if (command.equals("set_mode"))
                mode = Integer.parseInt(value) & ~RECORDING_BIT | (recording ? RECORDING_BIT : 0);
            else if (command.equals("set_user"))
                owner = value;
            else
                group = value;
            if (!AccessRestriction.store(file, mode, owner, group))
                return new Reply(450, "Can't store rights", null);
            return ok(null);
        }
        if (command.equals("rename_dir") || command.equals("rename_recording")) {
            if (!allowed(file, RECORD, login))
                return denied(login);
            File dest = new File(file.getParentFile(), value == null ? "" : value);
            if (!isName(value) || file.equals(root) || dest.exists())
                return new Reply(450, "Can't rename to " + value, null);
            if (recording && command.equals("rename_recording"))
                renameSdp(file, value);
            if (!file.renameTo(dest))
                return new Reply(450, "Can't rename to " + value, null);
            return ok(null);
        }
        if (command.equals("get_index") || command.equals("put_index")) {
            File index = new File(file, "INDEX");
            if (command.equals("get_index")) {
                if (!allowed(file, PLAY, login))
                    return denied(login);
                return ok(index.exists() ? readFile(index) : null);
            }
            if (!allowed(file, RECORD, login))
                return denied(login);
            FileOutputStream out = new FileOutputStream(index);
            out.write(body == null ? new byte[0] : body);
            out.close();
            return ok(null);
        }
        if (command.equals("test_playback") || command.equals("start_playback")) {
            if (!recording)
                return new Reply(404, "Not a recording", null);
            if (!allowed(file, PLAY, login))
                return denied(login);
            if (command.equals("test_playback"))
                return ok(null);
            SessionDescription sdp = new SessionDescription(new String(body, "UTF-8"));
            PlaybackSettings config = new PlaybackSettings(file.getPath(), Integer.MIN_VALUE, -1);
            config.compressed = false;
            config.description = "Media server at " + localHost;
            PlaybackSession session = new PlaybackSession(sdp, config);
            sessions.addElement(session);
            return ok((localHost + "/" + session.getStatus()).getBytes("UTF-8"));
        }
        return new Reply(400, "Unknown command " + command, null);
    }

    /**
     * The file a path names under the root; a segment "folder|name" names the folder; null for a
     * path that leaves the root. A path naming a recording to make need not exist.
     */
    private File resolve(String path) {
        File f = root;
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String segment = st.nextToken();
            int bar = segment.indexOf('|');
            if (bar >= 0)
                segment = segment.substring(0, bar);
            if (segment.length() == 0 || segment.equals("."))
                continue;
            if (!isName(segment))
                return null;
            f = new File(f, segment);
        }
        return f;
    }

    private static boolean isName(String name) {
        return name != null && name.length() > 0 && !name.equals("..") && name.indexOf('/') < 0
            && name.indexOf('\\') < 0 && name.indexOf('|') < 0;
    }

    private static boolean isRecording(File dir) {
        return sdpOf(dir) != null;
    }

    /** The recording's session file: "<folder>.sdp", else the first .sdp in it. */
    private static File sdpOf(File dir) {
        File own = new File(dir, dir.getName() + ".sdp");
        if (own.isFile())
            return own;
        String[] names = dir.list();
        if (names == null)
            return null;
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith(".sdp"))
                return new File(dir, names[i]);
        }
        return null;
    }

    /** The session file of a renamed recording takes the new name, in its file name and s= line. */
    private static void renameSdp(File dir, String name) throws IOException {
        File sdp = sdpOf(dir);
        String text = new String(readFile(sdp), "UTF-8");
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(text, "\n", true);
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            sb.append(line.startsWith("s=") ? "s=" + name + (line.endsWith("\r") ? "\r" : "") : line);
        }
        File dest = new File(dir, name + ".sdp");
        FileOutputStream out = new FileOutputStream(dest);
        out.write(sb.toString().getBytes("UTF-8"));
        out.close();
        if (!dest.equals(sdp))
            sdp.delete();
    }

    /** The session name of a recording (its s= line), or the folder name. */
    private static String sessionName(File dir) {
        try {
            String text = new String(readFile(sdpOf(dir)), "UTF-8");
            StringTokenizer st = new StringTokenizer(text, "\r\n");
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                if (line.startsWith("s=") && line.length() > 2)
                    return line.substring(2).trim().replace('|', ' ').replace('/', ' ');
            }
        } catch (IOException e) {
        }
        return dir.getName();
    }

    /**
     * A directory's entries as VirtualFile.readObject reads them: the path, the mode, the number
     * of children, and each child's path (from the server root) and mode; a recording's mode has
     * the recording bit.
     */
    private byte[] listing(File dir, String path) throws IOException {
        String base = "";
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens())
            base += "/" + st.nextToken();
        String[] names = dir.list();
        Arrays.sort(names);
        Vector children = new Vector();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            if (f.isDirectory() && !names[i].startsWith(".") && isName(names[i]))
                children.addElement(f);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(base.length() == 0 ? "/" : base);
        out.writeInt(AccessRestriction.load(dir).mode & ~RECORDING_BIT);
        out.writeInt(children.size());
        for (int i = 0; i < children.size(); i++) {
            File f = (File) children.elementAt(i);
            int mode = AccessRestriction.load(f).mode & ~RECORDING_BIT;
            if (isRecording(f)) {
                out.writeObject(base + "/" + f.getName() + "|" + sessionName(f));
                out.writeInt(mode | RECORDING_BIT);
            } else {
                out.writeObject(base + "/" + f.getName());
                out.writeInt(mode);
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    /** Name and groups of a valid login, null for none or a wrong password. */
    private String[] checkLogin(String auth) throws IOException {
        if (auth == null)
            return null;
        String userPass = new String(Base64Codec.decode(auth.getBytes("UTF-8")), "UTF-8");
        int colon = userPass.indexOf(':');
        if (colon < 0)
            return null;
        String user = userPass.substring(0, colon), password = userPass.substring(colon + 1);
        File users = new File(root, "users.cfg");
        if (!users.isFile())
            return null;
        StringTokenizer st = new StringTokenizer(new String(readFile(users), "UTF-8"), "\r\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken().trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq <= 0 || !line.substring(0, eq).equals(user))
                continue;
            String rest = line.substring(eq + 1);
            String groups = "";
            int c = rest.indexOf(':');
            if (c >= 0) {
                groups = rest.substring(c + 1);
                rest = rest.substring(0, c);
            }
            if (!rest.equals(password))
                return null;
            return new String[] { user, "," + groups + "," };
        }
        return null;
    }

    /**
     * Whether the login (null: anonymous) has the right on a folder: the everyone bit, the group
     * bit for a member, the owner bit for the owner; the owner "nobody" and the group "none"
     * match everyone (as in AccessRestriction).
     */
    private boolean allowed(File dir, int right, String[] login) {
        AccessRestriction ar = AccessRestriction.load(dir);
        String user = (login == null ? null : login[0]);
        String groups = (login == null ? "" : login[1]);
        if ((ar.mode & right) != 0)
            return true;
        if ((ar.mode & (right << 3)) != 0 && ("none".equals(ar.group) || groups.indexOf("," + ar.group + ",") >= 0))
            return true;
        return (ar.mode & (right << 6)) != 0 && ("nobody".equals(ar.owner) || ar.owner.equals(user));
    }

    private static Reply denied(String[] login) {
        return (login == null ? new Reply(401, "Unauthorized", null) : new Reply(450, "Access denied", null));
    }

    /** "address/port/ttl": a free group of the administratively scoped range (or loopback). */
    private String randomGroup(boolean unicast, String scope) {
        int port = 20000 + 2 * random.nextInt(10000);
        if (unicast)
            return "127.0.0.1/" + port + "/0";
        int ttl = ("site".equals(scope) ? 15 : 1);
        return "239.255." + random.nextInt(256) + "." + (1 + random.nextInt(254)) + "/" + port + "/" + ttl;
    }

    private static byte[] readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs.MediaServer port rootDir");
            System.exit(1);
        }
        MediaServer mms = new MediaServer(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]), new File(args[1]));
        mms.start();
        System.out.println("Media server (MTP/1.1) at 127.0.0.1:" + mms.getPort() + " serving " + mms.root);
        // The accept thread is a daemon; the program runs until it is stopped.
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
