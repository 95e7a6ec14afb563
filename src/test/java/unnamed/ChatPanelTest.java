package unnamed;

import static org.junit.Assert.*;
import static unnamed.ChildPrograms.freePortPairs;
import static unnamed.ChildPrograms.lines;

import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Chat between two participants of a session on 127.0.0.1, each a program of its own (one
 * NetControl a program) with its own home and user name; the chat travels on the control medium's
 * bus.
 */
public class ChatPanelTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Alice enters an empty line, a line to Bob alone, then, back to everyone, a message; Bob's
     * list shows the private line marked, the message with her name, and nothing for the empty line;
     * her own list shows her message too.
     */
    @Test
    public void aMessageSentByOneArrivesInTheOthersList() throws Exception {
        int[] ports = freePortPairs(2);
        Process alice = start("alice", new String[] {"send", "" + ports[0], "" + ports[1]});
        Process bob = start("bob", new String[] {"read", "" + ports[1], "" + ports[0]});
        try {
            Vector saidByAlice = lines(alice);
            Vector saidByBob = lines(bob);
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                     && !saidByBob.contains("SHOWS alice: hello bob, see example.com");)
                Thread.sleep(100);
            Vector shown = new Vector();
            for (int i = 0; i < saidByBob.size(); i++)
                if (((String)saidByBob.elementAt(i)).startsWith("SHOWS "))
                    shown.addElement(saidByBob.elementAt(i));
            assertEquals("alice said " + saidByAlice + ", bob said " + saidByBob,
                         "[SHOWS alice (private): psst, SHOWS alice: hello bob, see example.com]", shown.toString());
            assertTrue("alice said " + saidByAlice, saidByAlice.contains("SHOWS alice: hello bob, see example.com"));
        } finally {
            alice.destroy();
            bob.destroy();
        }
    }

    private Process start(String name, String[] args) throws Exception {
        Vector command = new Vector();
        command.addElement(System.getProperty("java.home") + "/bin/java");
        command.addElement("-Duser.home=" + home.newFolder(name).getPath());
        command.addElement("-Duser.name=" + name);
        command.addElement("-cp");
        command.addElement(System.getProperty("java.class.path"));
        command.addElement(Participant.class.getName());
        for (int i = 0; i < args.length; i++)
            command.addElement(args[i]);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * A participant whose chat joins the control medium on 127.0.0.1. Arguments: "send" or
     * "read", the local port and the remote one. Once the other shows in the recipient list, the
     * sender enters an empty line, a line to bob and a message to everyone; both print each line
     * their list shows.
     */
    public static class Participant {
        public static void main(String[] args) throws Exception {
            final ChatPanel chat = new ChatPanel(true);
            chat.join("127.0.0.1", Integer.parseInt(args[1]), Integer.parseInt(args[2]), 0, null, null,
                      "test", Constants2.MSTAR_CONTROL, "");
            boolean sent = !"send".equals(args[0]);
            int printed = 0;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
                if (!sent && (sent = sees(chat, "bob"))) {
                    chat.send("");
                    choose(chat, "bob");
                    chat.send("psst");
                    choose(chat, chat.recipients.getItemAt(0).toString());
                    chat.send("hello bob, see example.com");
                }
                Vector shown = chat.getMessages();
                for (; printed < shown.size(); printed++)
                    System.out.println("SHOWS " + shown.elementAt(printed));
                Thread.sleep(200);
            }
            System.exit(0);
        }

        /** Chooses the recipient of this name, as the user does in the list. */
        private static void choose(final ChatPanel chat, final String name) throws Exception {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (int i = 0; i < chat.recipients.getItemCount(); i++)
                        if (name.equals(chat.recipients.getItemAt(i).toString()))
                            chat.recipients.setSelectedItem(chat.recipients.getItemAt(i));
                }
            });
        }

        /** Whether the participant is in the recipient list as the user opens it. */
        private static boolean sees(final ChatPanel chat, final String name) throws Exception {
            final boolean[] seen = {false};
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    chat.popupMenuWillBecomeVisible(null);
                    for (int i = 0; i < chat.recipients.getItemCount(); i++)
                        seen[0] |= name.equals(chat.recipients.getItemAt(i).toString());
                }
            });
            return seen[0];
        }
    }
}
