/*
 * Client for a line-based request protocol over short-lived TCP connections, used to query and
 * manage directories, recordings, groups, scopes and playback on a media server. Each public
 * operation builds a "path?command[=value]" string and goes through sendRequestFull, which opens
 * one socket per attempt, sends the URL-encoded command with optional Content-length and Basic
 * credentials, and parses the reply in readResponse. A 401 reply opens a login dialog and retries
 * with the entered credentials, which then stay in the instance for later requests. Failures
 * travel internally as IllegalArgumentException; the public wrappers turn them into false or null,
 * in some cases after a localized error dialog.
 */
package unnamed;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import prineto.util.ErrorMessage;

public class MtpClient {

    /**
     * Starts without credentials: the user field holds the "NO_LOGIN" marker until a login dialog
     * supplies a name.
     */
    public MtpClient(String host, int port, String basePath) {
        user = "NO_LOGIN";
        this.host = host;
        this.port = port;
        this.basePath = basePath;
    }

    /**
     * Closes and drops the cached login dialog, so the next 401 reply builds a new one.
     */
    public void hideLoginDialog() {
        if (loginDialog != null) {
            loginDialog.setVisible(false);
            loginDialog.dispose();
            loginDialog = null;
        }
    }

    public void setParentFrame(Frame f) {
        parentFrame = f;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Sends a fixed dir_exists request for the root, unencoded and without credentials, and
     * returns true if the reply parses without an exception. Any non-200 status therefore gives
     * false, and no error dialog appears because errorMessage is false.
     */
    public boolean isAlive() {
        try {
            String cmd = "GET /?dir_exists MTP/1.1\n\n";
            byte buffer[] = cmd.getBytes();
            Socket socket = new Socket(host, port);
            try {
                OutputStream os = socket.getOutputStream();
                os.write(buffer);
                readResponse(socket.getInputStream(), "isAlive", false);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {}
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when readResponse accepts the reply, that is status 200 or a first line
     * shorter than two characters; any other outcome, including a refused connection, yields
     * false. The set, rename and test methods below follow the same pattern.
     */
    public boolean setMode(String path, int mode) {
        boolean retVal = false;
        try {
            String cmd = path + '?' + "set_mode" + '=' + mode;
            sendRequest(cmd);
            retVal = true;
        } catch (IllegalArgumentException e) {
            retVal = false;
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    public boolean setUser(String path, String userName) {
        boolean retVal = false;
        try {
            String cmd = path + '?' + "set_user" + '=' + userName;
            sendRequest(cmd);
            retVal = true;
        } catch (IllegalArgumentException e) {
            retVal = false;
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    public boolean setGroup(String path, String groupName) {
        boolean retVal = false;
        try {
            String cmd = path + '?' + "set_group" + '=' + groupName;
            sendRequest(cmd);
            retVal = true;
        } catch (IllegalArgumentException e) {
            retVal = false;
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Passes errorMessage false, so a missing directory or an unreachable server yields false
     * without an error dialog; a 401 still opens the login dialog.
     */
    public boolean dirExists(String path) {
        boolean retVal = false;
        try {
            String cmd = path + '?' + "dir_exists";
            sendRequestOptional(cmd, false);
            retVal = true;
        } catch (IllegalArgumentException e) {
            retVal = false;
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * On failure a create-directory error dialog is shown as well, through the same showError
     * guard as the other dialogs.
     */
    public boolean createDir(String path, String dirName) {
        boolean retVal = false;
        try {
            String cmd = path + '?' + "create_dir" + '=' + dirName;
            sendRequest(cmd);
            retVal = true;
        } catch (IllegalArgumentException e) {
            String msg = createDirMessage;
            showError(createDirHeader, msg, null);
            retVal = false;
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    public boolean renameDir(String path, String dirName) {
        boolean retVal = false;
        try {
            String cmd = path + '?' + "rename_dir" + '=' + dirName;
            sendRequest(cmd);
            retVal = true;
        } catch (IllegalArgumentException e) {
            retVal = false;
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    public boolean renameRecording(String path, String name) {
        boolean retVal = false;
        try {
            String cmd = path + '?' + "rename_recording" + '=' + name;
            sendRequest(cmd);
            retVal = true;
        } catch (IllegalArgumentException e) {
            retVal = false;
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Returns the reply body as a string in the platform default charset, or null when there is no
     * body or anything fails.
     */
    public String getInfo(String path) {
        try {
            String cmd = path + '?' + "get_info";
            byte retVal[] = sendRequest(cmd);
            if (retVal == null)
                return null;
            else
                return new String(retVal);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example: unicast with scope "site" sends "/?get_random_group=unicast&scope=site"; a null
     * scope leaves the scope parameter out.
     */
    public String getRandomGroup(boolean unicast, String scope) {
        try {
            String cmd = "/?get_random_group";
            String scopeQuery = "";
            if (scope != null)
                scopeQuery = "&scope=" + scope;
            if (unicast)
                cmd += "=unicast" + scopeQuery;
            else
                cmd += "=multicast" + scopeQuery;
            byte retVal[] = sendRequest(cmd);
            if (retVal == null)
                return null;
            else
                return new String(retVal);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits the body on newlines; StringTokenizer skips empty lines, so "a\n\nb\n" gives two
     * scopes. An empty body gives an empty array, while no body or a failure gives null.
     */
    public String[] getScopes() {
        try {
            String cmd = "/?get_scopes";
            byte retVal[] = sendRequest(cmd);
            if (retVal == null)
                return null;
            StringTokenizer st = new StringTokenizer(new String(retVal), "\n");
            Vector v = new Vector();
            while (st.hasMoreTokens())
                v.addElement(st.nextToken());
            String scopes[] = new String[v.size()];
            v.copyInto(scopes);
            return scopes;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean testPlayback(String vReqPath) {
        boolean retVal = false;
        try {
            String cmd = vReqPath + '?' + "test_playback";
            sendRequest(cmd);
            retVal = true;
        } catch (IllegalArgumentException e) {
            retVal = false;
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * The session description, when given, is sent as the request body; without one the request
     * carries no Content-length line.
     */
    public boolean testRecording(String vReqPath, SessionDescription outData) {
        boolean retVal = false;
        try {
            String cmd = vReqPath + '?' + "test_recording";
            byte inData[] = null;
            if (outData != null)
                inData = outData.toString().getBytes();
            sendRequestWithBody(cmd, inData);
            retVal = true;
        } catch (IllegalArgumentException e) {
            retVal = false;
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * The announce flag becomes "&announce=1" or "&announce=0". A null session description throws
     * inside the try and the method returns null.
     */
    public String startPlayback(String vReqPath, SessionDescription inData, boolean announce) {
        try {
            String addCmd = "";
            if (announce)
                addCmd = "&announce=1";
            else
                addCmd = "&announce=0";
            String cmd = vReqPath + '?' + "start_playback" + addCmd;
            byte outData[] = inData.toString().getBytes();
            byte retVal[] = sendRequestWithBody(cmd, outData);
            if (retVal == null)
                return null;
            else
                return new String(retVal);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public String startRecording(String vReqPath, SessionDescription inData) {
        try {
            String cmd = vReqPath + '?' + "start_recording";
            String temp = inData.toString();
            byte outData[] = temp.getBytes();
            byte retVal[] = sendRequestWithBody(cmd, outData);
            if (retVal == null)
                return null;
            else
                return new String(retVal);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows error dialogs on failure; sendRequestOptional with false suppresses them.
     */
    public byte[] sendRequest(String cmd) throws IllegalArgumentException {
        return sendRequestOptional(cmd, true);
    }

    public byte[] sendRequestOptional(String cmd, boolean errorMessage) throws IllegalArgumentException {
        return sendRequestFull(cmd, null, errorMessage);
    }

    public byte[] sendRequestWithBody(String cmd, byte inData[])
            throws IllegalArgumentException {
        return sendRequestFull(cmd, inData, true);
    }

    /**
     * Loops until a request completes without a 401: each attempt opens a new socket, writes the
     * header block ending in an empty line, then the body, and reads the reply. On success any
     * credentials saved before a login prompt are discarded, making the entered ones current. An
     * IOException, such as a refused connection, optionally shows the server-down dialog and
     * becomes IllegalArgumentException, while an IllegalArgumentException from readResponse passes
     * through without that dialog.
     */
    public byte[] sendRequestFull(String cmd, byte inData[], boolean errorMessage)
            throws IllegalArgumentException {
        byte buffer[] = null;
        try {
            // The whole command is encoded, including '/', '?', '=' and '&', so "/a?dir_exists" is
            // sent as "%2Fa%3Fdir_exists".
            String encodedCmd = URLEncoder.encode(cmd);
            boolean tryAgain = false;
            do {
                String request = "GET " + encodedCmd + ' ' + protocolVersion + "\n";
                if (inData != null)
                    request += "Content-length: " + inData.length + '\n';
                // Reference comparison with the literal assigned in the constructor; once the
                // login dialog has supplied a user name, credentials go into every request.
                if (user != "NO_LOGIN") {
                    String userPass = user + ':' + password;
                    userPass = encodeCredentials(userPass);
                    request += "Authorization: Basic " + userPass + '\n';
                }
                request += '\n';
                byte sendBuf[] = request.getBytes();
                Socket socket = new Socket(host, port);
                tryAgain = false;
                try {
                    OutputStream os = socket.getOutputStream();
                    os.write(sendBuf);
                    if (inData != null)
                        os.write(inData);
                    os.flush();
                    buffer = readResponse(socket.getInputStream(), cmd, errorMessage);
                    savedUser = null;
                    savedPassword = null;
                }
                catch (AccessControlException e) {
                    tryAgain = true;
                    if (loginDialog == null)
                        loginDialog = new AuthDialog(authHeader, authMessage, true);
                    loginDialog.setVisible(true);
                    tryAgain = loginDialog.isAccepted();
                    if (tryAgain) {
                        // Only the credentials from before the first prompt are kept, so repeated
                        // prompts for one request still restore the original pair on cancel.
                        if (savedUser == null) {
                            savedUser = user;
                            savedPassword = password;
                        }
                        user = loginDialog.getUserName();
                        password = loginDialog.getPassword();
                        // Clears the password in the dialog so the reused dialog does not show it
                        // again.
                        loginDialog.setPassword("");
                    } else {
                        // Cancelling restores the earlier credentials and ends the request with an
                        // exception; the server-down dialog is skipped because this is not an
                        // IOException.
                        if (savedUser != null) {
                            user = savedUser;
                            password = savedPassword;
                            savedUser = null;
                            savedPassword = null;
                        }
                        throw new IllegalArgumentException("Not authenticated!");
                    }
                }
                finally {
                    try {
                        socket.close();
                    }
                    catch (Exception e) {}
                }
            } while (tryAgain);
        }
        catch (IOException e) {
            if (errorMessage) {
                String s = Messages.format(serverDownMessage, basePath);
                showError(serverDownHeader, s, null);
            }
            throw new IllegalArgumentException(e.getMessage());
        }
        return buffer;
    }

    private byte[] readResponse(InputStream is, String cmd, boolean errorMessage)
            throws IOException {
        // Parses the status line as "<version> <3-digit code> <reason>": for "MTP/1.1 200 OK" the
        // space is at index 7, the code is "200" and the reason is "OK". A first line shorter than
        // two characters returns null without a status.
        String line = readLine(is);
        if (line.length() < 2)
            return null;
        int statusIndex = line.indexOf(' ');
        String status = line.substring(statusIndex + 1, statusIndex + 4);
        int statusCode = Integer.parseInt(status);
        String reason = "";
        if (line.length() > statusIndex + 5)
            reason = line.substring(statusIndex + 5);
        // Every status other than 200 throws: 401 as AccessControlException for the login retry in
        // sendRequestFull, the others as IllegalArgumentException, with dialogs for 450, 404 and
        // 500 only when errorMessage is true.
        if (statusCode == 401)
            throw new AccessControlException("Need password");
        if (statusCode == 200) {
            line = readLine(is);
            // A 200 reply with an empty line where the length header is expected has no body and
            // returns null.
            if (line.length() <= 0)
                return null;
            // Expects the line to start with the 16-character "Content-length: " prefix and parses
            // everything after it; a malformed value throws NumberFormatException.
            int contentLength = Integer.parseInt(line.substring("Content-length: ".length()));
            if (contentLength < 0)
                throw new IOException("Invalid content length: " + contentLength);
            // Consumes the blank line that separates the headers from the body.
            line = readLine(is);
            ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(contentLength, 8192));
            byte chunk[] = new byte[8192];
            // read may return fewer bytes than asked, so the loop runs until the declared length
            // has arrived, and an early end of stream raises EOFException. The initial capacity is
            // capped at 8192 so a large declared length is not allocated up front.
            for (int bytes = 0; bytes < contentLength;) {
                int read = is.read(chunk, 0, Math.min(chunk.length, contentLength - bytes));
                if (read < 0)
                    throw new EOFException("Unexpected end of response");
                body.write(chunk, 0, read);
                bytes += read;
            }

            return body.toByteArray();
        }
        if (statusCode == 400)
            throw new IllegalArgumentException("Bad request!");
        if (statusCode == 450) {
            if (errorMessage) {
                Vector params = new Vector();
                params.add(new Integer(statusCode));
                params.add(reason);
                String s = Messages.format(mmsErrorMessage, params);
                showError(mmsErrorHeader, s, null);
            }
            throw new IllegalArgumentException("Error: " + reason);
        }
        if (statusCode == 404) {
            if (errorMessage)
                showError(recordingNotFoundHeader, recordingNotFoundMessage, null);
            throw new IllegalArgumentException("Not found!");
        }
        // A 500 reply with errorMessage false, and any status not listed above, throws without a
        // dialog.
        if (statusCode == 500 && errorMessage) {
            Vector params = new Vector();
            params.add(new Integer(statusCode));
            params.add(reason);
            params.add(cmd);
            String s = Messages.format(mediaServerErrorMessage, params);
            showError(mediaServerErrorHeader, s, null);
        }
        throw new IllegalArgumentException("Error: " + reason);
    }

    /**
     * Reads single bytes up to a line feed, which is consumed but not returned; a carriage return
     * before it stays in the line. Each byte becomes the char with the same value, and end of
     * stream ends the line, so a closed connection yields an empty string.
     */
    private String readLine(InputStream is) throws IOException {
        StringBuffer line = new StringBuffer();
        int i = is.read();
        for (; i != -1 && i != 10; i = is.read())
            line.append((char) i);

        return line.toString();
    }

    /**
     * Base64 of "user:password" in the platform default charset, produced by Base64Codec.encode
     * with false as its second argument.
     */
    private String encodeCredentials(String userPass) {
        return new String(Base64Codec.encode(userPass.getBytes(), false));
    }

    /**
     * Shows at most one dialog at a time per client: while one is open, further calls return false
     * and show nothing. The flag is checked and set under the instance lock, but the dialog itself
     * is shown outside it, and the parent frame is used only while it is showing.
     */
    private boolean showError(String msgHeader, String msg, String protocol) {
        synchronized (this) {
            if (errorShowing)
                return false;
            errorShowing = true;
        }
        if (protocol == null)
            protocol = "";
        Frame f = parentFrame;
        if (parentFrame != null && !parentFrame.isShowing())
            f = null;
        ErrorMessage.showErrorMessage(f, msgHeader, msg, protocol);
        synchronized (this) {
            errorShowing = false;
        }
        return true;
    }

    /**
     * Two clients are equal when their ports match and NetUtil3.sameHost accepts both host
     * strings; an exception from that check counts as not equal.
     */
    public boolean equals(Object o) {
        try {
            if (o != null && (o instanceof MtpClient)) {
                MtpClient mtp = (MtpClient) o;
                return port == mtp.port && NetUtil3.sameHost(host, mtp.host);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static final String NO_LOGIN_USER = "NO_LOGIN";
    private static final String protocolVersion = "MTP/1.1";
    private static final boolean enableDebug = false;
    private String host;
    private int port;
    private String basePath;
    private String user;
    private String password;
    /**
     * Credentials in effect before the current login prompt, restored if the prompt is cancelled;
     * null when no prompt is pending.
     */
    private String savedUser;
    private String savedPassword;
    /**
     * Created on the first 401 reply and reused across requests until hideLoginDialog drops it.
     */
    private AuthDialog loginDialog;
    private Frame parentFrame;
    /**
     * Guarded by this instance's lock; true while showError has a dialog open.
     */
    private boolean errorShowing;
    private static final String createDirHeader;
    private static final String createDirMessage;
    private static final String authHeader;
    private static final String authMessage;
    private static final String serverDownHeader;
    private static final String serverDownMessage;
    private static final String mmsErrorHeader;
    private static final String mmsErrorMessage;
    private static final String recordingNotFoundHeader;
    private static final String recordingNotFoundMessage;
    private static final String mediaServerErrorHeader;
    private static final String mediaServerErrorMessage;

    static {
        // Loads all dialog texts from the MTP bundle when the class initializes; a missing key
        // makes initialization fail with MissingResourceException.
        ResourceBundle res = Messages.getMtpBundle();
        createDirHeader = res.getString("createDirErrorHeader");
        createDirMessage = res.getString("createDirErrorMessage");
        authHeader = res.getString("authorizationHeader");
        authMessage = res.getString("authorizationMessage");
        serverDownHeader = res.getString("serverDownHeader");
        serverDownMessage = res.getString("serverDownMessage");
        mmsErrorHeader = res.getString("mmsErrorHeader");
        mmsErrorMessage = res.getString("mmsErrorMessage");
        recordingNotFoundHeader = res.getString("recordingNotFoundHeader");
        recordingNotFoundMessage = res.getString("recordingNotFoundMessage");
        mediaServerErrorHeader = res.getString("mediaServerErrorHeader");
        mediaServerErrorMessage = res.getString("mediaServerErrorMessage");
    }
}
