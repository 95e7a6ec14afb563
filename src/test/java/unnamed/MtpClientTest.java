package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.MediaServer;

/**
 * Browsing recordings on a media server (the stand-in, on loopback) as the recordings browser
 * does: the server is mounted through MmsFileSystemView, its folders are VirtualFiles, and a
 * recording is renamed and given rights the way FilePropertiesPanel asks for it.
 */
public class MtpClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MediaServer server;
    private File root;

    @Before
    public void startServer() throws Exception {
        root = tmp.newFolder("mms");
        File rec = new File(root, "talks/rec1");
        assertTrue(rec.mkdirs());
        assertTrue(new File(root, "talks/notes").mkdirs());
        FileWriter w = new FileWriter(new File(rec, "rec1.sdp"));
        w.write("v=0\no=- 1 1 IN IP4 127.0.0.1\ns=First talk\nt=0 0\nm=audio 5000 RTP/AVP 0\n");
        w.close();
        server = new MediaServer(InetAddress.getLoopbackAddress(), 0, root);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static VirtualFile find(File[] files, String name) {
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals(name))
                return (VirtualFile) files[i];
        }
        fail(name + " not among " + java.util.Arrays.asList(files));
        return null;
    }

    @Test
    public void aRecordingIsListedRenamedAndGivenRights() throws Exception {
        MmsFileSystemView view = (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
        File talks = view.createFileObject("127.0.0.1:" + server.getPort() + "/talks");
        assertTrue(talks instanceof VirtualFile);
        assertTrue(talks.exists());
        assertTrue(view.isServerRoot(talks.getParentFile()));

        File[] files = view.getFiles(talks, true);
        assertEquals(2, files.length);
        assertTrue(find(files, "notes").isDirectory());
        VirtualFile rec = find(files, "First talk");
        assertTrue(rec.isFile());
        assertTrue(view.getMimeType(rec).indexOf("Owner=nobody") >= 0);
        // the session file of a recording, as SdpFileChooser reads it
        MtpClient client = view.getCacheEntry(rec);
        String sdp = new String(client.sendRequest(view.getRelativePath(rec) + ".sdp"));
        assertTrue(sdp, sdp.indexOf("s=First talk") >= 0);
        assertTrue(client.testPlayback(view.getRelativePath(rec) + ".sdp"));

        // renamed as FilePropertiesPanel renames it: the folder and its session take the name
        assertTrue(view.deleteEntry(rec, "Kept"));
        File kept = new File(root, "talks/Kept");
        assertTrue(new File(kept, "Kept.sdp").isFile());
        assertFalse(new File(root, "talks/rec1").exists());
        assertTrue(RecordingTest.read(new File(kept, "Kept.sdp")).indexOf("s=Kept\n") >= 0);
        rec = find(view.getFiles(talks, true), "Kept");
        assertEquals(rec.getPath(), talks.getPath() + "/Kept|Kept");

        // rights, owner and group as the properties panel sets them
        // (the owner last: from then on only alice may change them)
        assertTrue(view.checkAccess(rec, 01751));
        assertTrue(view.moveEntry(rec, "staff"));
        assertTrue(view.renameEntry(rec, "alice"));
        String info = view.getMimeType(rec);
        assertTrue(info, info.indexOf("Owner=alice\nGroup=staff\nMode=" + 01751 + "\n") >= 0);
        AccessRestriction stored = AccessRestriction.load(kept);
        assertEquals("alice", stored.owner);
        assertEquals(01751, stored.mode);

        // a new folder, made as the file chooser makes one
        File made = view.createNewFolder(talks);
        assertEquals("new_folder", made.getName());
        assertTrue(new File(root, "talks/new_folder").isDirectory());
        // and one at the top of the server
        view.createNewFolder(talks.getParentFile());
        assertTrue(new File(root, "new_folder").isDirectory());
    }

    /** A server error (500) is a failure, not a success with no answer. */
    @Test
    public void aServerErrorFailsTheRequest() throws Exception {
        final ServerSocket failing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread answer = new Thread() {
            public void run() {
                try {
                    Socket s = failing.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (request.readLine().length() > 0)
                        ;
                    s.getOutputStream().write("MTP/1.1 500 Internal error\n\n".getBytes());
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        answer.start();
        try {
            assertFalse(new MtpClient("127.0.0.1", failing.getLocalPort(), "/").dirExists("/talks"));
        } finally {
            failing.close();
        }
    }
}
