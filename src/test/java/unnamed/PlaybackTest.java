package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Playing a recording made as RecordingTest makes it (audio and chat of a sender on 127.0.0.1)
 * back into the same session: the player (PlaybackSession) and a second participant are programs
 * of their own; the test moves the position over the player's TCP control connection.
 */
public class PlaybackTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The recording's INDEX text is given on "index". A seek forward from the start while paused
     * resends the chat messages skipped; "cont" plays the audio to the participant; pause holds
     * the position, seek and skip move it; at the end of the file the position stops, and a seek
     * back to 0 with "cont" plays it again (as the panel loops).
     */
    @Test
    public void aRecordingPlaysToAParticipantAndObeysItsControls() throws Exception {
        File folder = RecordingTest.record(home, null, 6000, false);
        FileWriter index = new FileWriter(new File(folder, "INDEX"));
        index.write("00:00:01 the start\n");
        index.close();
        File sdp = new File(folder, "rec.sdp");
        Process receiver = RecordingTest.start(home, Receiver.class, "receiver", new String[] {sdp.getPath()});
        Process player = RecordingTest.start(home, Player.class, "player", new String[] {sdp.getPath(), folder.getPath()});
        try {
            Vector heard = ChildPrograms.lines(receiver);
            Vector said = ChildPrograms.lines(player);
            String port = RecordingTest.waitFor(said, "CONTROL ", 20000);
            assertNotNull("player said " + said, port);
            Socket control = new Socket("127.0.0.1", Integer.parseInt(port));
            PrintWriter out = new PrintWriter(control.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream()));

            assertEquals("00:00:01 the start", ask(out, in, "index"));
            assertEquals("", in.readLine()); // the text's own line end, then println's
            long length = Long.parseLong(ask(out, in, "length"));
            assertTrue("length " + length + ", player said " + said, length > 5000 && length < 8000);

            // forward seek while paused: the chats recorded before 4000 come again
            out.println("seek 4000");
            assertEquals(4000, delta(out, in));
            assertNotNull("receiver heard " + heard, RecordingTest.waitFor(heard, "CHAT ", 10000));
            Thread.sleep(500);
            int resent = heard.size();

            // played from 4000 on: audio, and the chats recorded later
            out.println("cont");
            in.readLine();
            assertNotNull("receiver heard " + heard, RecordingTest.waitFor(heard, "AUDIO", 10000));
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                     && heard.size() < resent + 2;)
                Thread.sleep(100);
            assertTrue("receiver heard " + heard, heard.size() >= resent + 2); // AUDIO and a chat
            out.println("pause");
            in.readLine();
            long held = delta(out, in);
            Thread.sleep(700);
            assertEquals(held, delta(out, in));
            out.println("seek 1000");
            assertEquals(1000, delta(out, in));
            out.println("skip 2000");
            assertEquals(3000, delta(out, in));

            // to the end: the position stops there
            out.println("cont");
            in.readLine();
            Thread.sleep(length - 3000 + 1500);
            long end = delta(out, in);
            Thread.sleep(700);
            assertEquals(end, delta(out, in));
            assertTrue("ended at " + end + " of " + length, end >= length && end <= length + 1);

            // looped: from 0 again
            out.println("seek 0");
            out.println("cont");
            in.readLine();
            Thread.sleep(800);
            long again = delta(out, in);
            assertTrue("again at " + again, again > 200 && again < 2000);
            control.close();
        } finally {
            receiver.destroy();
            player.destroy();
        }
    }

    private static String ask(PrintWriter out, BufferedReader in, String command) throws Exception {
        out.println(command);
        return in.readLine();
    }

    private static long delta(PrintWriter out, BufferedReader in) throws Exception {
        Thread.sleep(300);
        return Long.parseLong(ask(out, in, "delta"));
    }

    /**
     * The player: plays the recording in the folder into the SDP's session (starting paused) and
     * prints "CONTROL <port>" of its control server. Arguments: the SDP file and the folder.
     */
    public static class Player {
        public static void main(String[] args) throws Exception {
            SessionDescription sd = RecordingTest.parse(args[0]);
            PlaybackSettings settings = new PlaybackSettings(args[1], 0, -1);
            settings.compressed = false;
            PlaybackSession playback = new PlaybackSession(sd, settings);
            System.out.println("CONTROL " + playback.getStatus());
            Thread.sleep(120000);
        }
    }

    /**
     * A second participant of the SDP's session (joined with the ports the other way round, as
     * the recorded sender was): prints "AUDIO" on the 100th audio packet and "CHAT <body>" for
     * each chat message.
     */
    public static class Receiver {
        public static void main(String[] args) throws Exception {
            SessionDescription sd = RecordingTest.parse(args[0]);
            final MessageQueue[] in = {new MessageQueue(), new MessageQueue()};
            for (int i = 0; i < 2; i++) {
                MediaDescription2 m = sd.media[i];
                Log log = new Log();
                log.setSdes(Log.CNAME, "receiver@127.0.0.1");
                log.setSdes(Log.NAME, "receiver");
                NetControl.getInstance().createSession(in[i], new MessageQueue(), m.getAddress(),
                        Integer.parseInt(m.getSendPort()), m.getPort(), 0, Constants2.getStreamType(m.getMediaType()), 90,
                        m.getMediaType(), false, false, true, null, null, log);
            }
            int audio = 0;
            for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end;) {
                for (int i = 0; i < 2; i++) {
                    while (!in[i].isEmpty()) {
                        Object p = in[i].take();
                        if (!(p instanceof ControlPacket))
                            continue;
                        ControlPacket rtp = (ControlPacket)p;
                        String text = new String(rtp.payload.getData(), rtp.payload.getOffset(), rtp.payload.getLength());
                        if (i == 0 && text.startsWith("audio packet") && ++audio == 100) {
                            System.out.println("AUDIO");
                        } else if (i == 1 && text.indexOf(" chat ") >= 0) {
                            System.out.println("CHAT " + text.substring(text.indexOf(" chat ") + 1));
                        }
                    }
                }
                Thread.sleep(20);
            }
        }
    }
}
