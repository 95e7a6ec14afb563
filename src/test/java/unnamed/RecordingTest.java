package unnamed;

import static org.junit.Assert.*;
import static unnamed.ChildPrograms.freePortPairs;
import static unnamed.ChildPrograms.lines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recording a session on 127.0.0.1: a sender (a program of its own) sends audio and chat on the
 * session's two media, a recorder (another program, with RecordingSession) records them, and the
 * test drives the recording over its TCP control connection and reads the files it leaves.
 */
public class RecordingTest {
    static final String KEY_SPEC = "alg=des,blm=cbc,pad=pkcs5padding";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Ten seconds recorded, then a pause: while paused the data file stops growing; after stop
     * the folder holds audio.rtp/.idx, mstarcontrol.rtp/.idx and rec.sdp, and every index entry
     * points at the header of a packet recorded at the entry's time.
     */
    @Test
    public void tenSecondsAreRecordedIndexedAndPauseStopsTheGrowth() throws Exception {
        File folder = record(home, null, 10000, true);
        assertTrue(new File(folder, "rec.sdp").isFile());
        assertTrue(new SessionDescription(read(new File(folder, "rec.sdp"))).toString().indexOf("mvcr:autoplayback") >= 0);
        assertTrue(new File(folder, "mstarcontrol.rtp").length() > 0);
        File rtp = new File(folder, "audio.rtp");
        RandomAccessFile data = new RandomAccessFile(rtp, "r");
        new DataHeader().read(data);
        long first = data.getFilePointer();
        RandomAccessFile idx = new RandomAccessFile(new File(folder, "audio.idx"), "r");
        byte[] b = new byte[IndexEntry.getSize()];
        int entries = 0;
        IndexEntry e = new IndexEntry();
        PacketHeader h = new PacketHeader();
        long lastTime = 0;
        while (idx.read(b) == b.length) {
            e.readFrom(b, 0);
            lastTime = e.timeDelta;
            if (e.offset == rtp.length())
                break; // the final entry: the end of the data and the total time
            byte[] hb = new byte[PacketHeader.getSize()];
            data.seek(e.offset);
            data.readFully(hb);
            h.readFrom(hb, 0);
            assertEquals(e.timeDelta, h.timeDelta);
            byte[] packet = new byte[h.length];
            data.readFully(packet);
            assertEquals(2, (packet[0] & 0xff) >> 6); // RTP or RTCP version 2
            entries++;
        }
        assertTrue("index entries: " + entries, entries >= 5);
        assertTrue("first packet at " + first, first > 0);
        assertTrue("recorded " + lastTime, lastTime >= 9000 && lastTime < 13000);
        data.close();
        idx.close();
    }

    /**
     * Recorded with a key, the packets are stored encrypted (the sent text can't be found) and a
     * playback given the wrong key is refused.
     */
    @Test
    public void anEncryptedRecordingIsRefusedWithTheWrongKey() throws Exception {
        File folder = record(home, "rightkey", 3000, false);
        String raw = read(new File(folder, "audio.rtp"));
        assertTrue(raw.length() > 500);
        assertTrue(raw.indexOf("audio packet") < 0);
        SessionDescription sd = new SessionDescription(read(new File(folder, "rec.sdp")));
        PlaybackSettings settings = new PlaybackSettings(folder.getPath(), 0, -1);
        settings.transport = key("wrong ke");
        try {
            new PlaybackSession(sd, settings);
            fail("played with the wrong key");
        } catch (DecryptException expected) {
            assertTrue(expected.getMessage(), expected instanceof PlaybackException);
        }
    }

    /** The DES cipher of the given 8-byte key. */
    static CipherSpec key(String key) throws Exception {
        CipherSpec spec = new CipherSpec(KEY_SPEC);
        spec.setAuth(new CipherParams("ALG=DES,KEY=" + new String(Base64Codec.encode(key.getBytes(), false))));
        return spec;
    }

    /**
     * Records for the given time (starting it with "cont" over the control connection) and stops;
     * with checkPause, pauses a while first and checks the data file doesn't grow meanwhile.
     * Returns the recording's folder.
     */
    static File record(TemporaryFolder home, String key, long millis, boolean checkPause) throws Exception {
        File sdp = writeSdp(home);
        File target = new File(home.newFolder("recordings"), "rec");
        Process sender = start(home, Sender.class, "sender", new String[] {sdp.getPath(), "30000"});
        Process recorder = start(home, Recorder.class, "recorder", new String[] {sdp.getPath(), target.getPath(), key == null ? "-" : key});
        try {
            Vector said = lines(recorder);
            String port = waitFor(said, "CONTROL ", 20000);
            assertNotNull("recorder said " + said, port);
            Socket control = new Socket("127.0.0.1", Integer.parseInt(port));
            PrintWriter out = new PrintWriter(control.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream()));
            out.println("cont");
            out.println("state");
            assertEquals("false", in.readLine());
            Thread.sleep(millis);
            File rtp = new File(target, "audio.rtp");
            if (checkPause) {
                out.println("pause");
                out.println("state");
                assertEquals("true", in.readLine());
                Thread.sleep(500);
                long paused = rtp.length();
                Thread.sleep(2000);
                assertEquals(paused, rtp.length());
                out.println("cont");
            }
            out.println("stop");
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                     && !said.contains("STOPPED");)
                Thread.sleep(100);
            assertTrue("recorder said " + said, said.contains("STOPPED"));
            control.close();
            return target;
        } finally {
            sender.destroy();
            recorder.destroy();
            // their ports are the player's and the participant's next
            sender.waitFor();
            recorder.waitFor();
        }
    }

    /** An SDP of two media on 127.0.0.1, audio and mstarcontrol, each with a send port. */
    static File writeSdp(TemporaryFolder home) throws Exception {
        int[] ports = freePortPairs(4);
        int[] a = {ports[0], ports[1]};
        int[] c = {ports[2], ports[3]};
        File sdp = home.newFile("session.sdp");
        FileWriter w = new FileWriter(sdp);
        w.write("v=0\no=- 1 1 IN IP4 127.0.0.1\ns=rec\nc=IN IP4 127.0.0.1/0\nt=0 0\n"
                + "m=audio " + a[0] + " RTP/AVP 0\na=sendport:" + a[1] + "\n"
                + "m=mstarcontrol " + c[0] + " RTP/AVP 90\na=sendport:" + c[1] + "\n");
        w.close();
        return sdp;
    }

    static String read(File f) throws Exception {
        RandomAccessFile r = new RandomAccessFile(f, "r");
        byte[] b = new byte[(int)r.length()];
        r.readFully(b);
        r.close();
        return new String(b, "ISO-8859-1");
    }

    static Process start(TemporaryFolder home, Class main, String name, String[] args) throws Exception {
        Vector command = new Vector();
        command.addElement(System.getProperty("java.home") + "/bin/java");
        command.addElement("-Duser.home=" + home.newFolder(name).getPath());
        command.addElement("-cp");
        command.addElement(System.getProperty("java.class.path"));
        command.addElement(main.getName());
        for (int i = 0; i < args.length; i++)
            command.addElement(args[i]);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Waits for a line starting with prefix and gives the rest of it, or null. */
    static String waitFor(Vector said, String prefix, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            for (int i = 0; i < said.size(); i++)
                if (((String)said.elementAt(i)).startsWith(prefix))
                    return ((String)said.elementAt(i)).substring(prefix.length());
            Thread.sleep(100);
        }
        return null;
    }

    static SessionDescription parse(String path) throws Exception {
        BufferedReader r = new BufferedReader(new FileReader(path));
        StringBuffer sdp = new StringBuffer();
        for (String line; (line = r.readLine()) != null;)
            sdp.append(line).append('\n');
        r.close();
        return new SessionDescription(sdp.toString());
    }

    /**
     * A participant sending on both media of the SDP (joined with the ports the other way round):
     * an audio packet every 5 ms and a public chat message "chat public line-N" every 500 ms, for
     * the given milliseconds. Arguments: the SDP file and the time.
     */
    public static class Sender {
        public static void main(String[] args) throws Exception {
            SessionDescription sd = parse(args[0]);
            RtpSession[] media = new RtpSession[2];
            for (int i = 0; i < 2; i++) {
                MediaDescription2 m = sd.media[i];
                Log log = new Log();
                log.setSdes(Log.CNAME, "sender@127.0.0.1");
                log.setSdes(Log.NAME, "sender");
                media[i] = NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), m.getAddress(),
                        Integer.parseInt(m.getSendPort()), m.getPort(), 0, Constants2.getStreamType(m.getMediaType()), 90,
                        m.getMediaType(), false, false, true, null, null, log);
            }
            media[1].setPayloadType(90);
            long end = System.currentTimeMillis() + Long.parseLong(args[1]);
            for (int n = 0; System.currentTimeMillis() < end; n++) {
                media[0].getMessageQueue().put(("audio packet " + n).getBytes());
                if (n % 100 == 0)
                    media[1].getMessageQueue().put(("127.0.0.1/1/chat/1 */*/chat/* " + n + " chat public line-" + (n / 100)).getBytes());
                Thread.sleep(5);
            }
            System.exit(0);
        }
    }

    /**
     * The recorder: records the SDP's session into the folder named (with the DES key given, or
     * "-" for none), prints "CONTROL <port>" of its control server, and "STOPPED" once stopped.
     */
    public static class Recorder {
        public static void main(String[] args) throws Exception {
            SessionDescription sd = parse(args[0]);
            PlaybackSettings settings = new PlaybackSettings(args[1], 0, -1, false);
            settings.compressed = false;
            if (!"-".equals(args[2]))
                settings.transport = key(args[2]);
            RecordingSession rec = new RecordingSession(sd, settings);
            System.out.println("CONTROL " + rec.getPosition());
            while (rec.getRecorderCount() > 0 && !stopped(rec))
                Thread.sleep(100);
            System.out.println("STOPPED");
            Thread.sleep(60000);
        }

        private static boolean stopped(RecordingSession rec) {
            return rec.getPosition() == -1;
        }
    }
}
