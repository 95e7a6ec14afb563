/*
 * Serves one control connection on its own thread: run reads text lines from the socket and hands
 * each non-empty one to processCommand, which acts on the PlaybackSession or writes a reply
 * through the writer. The first word of a line picks the command, and any further words are its
 * arguments. The stopped flag is shared by run and shutDown: shutDown closes the reader, writer
 * and socket once, then normally removes this connection from the PlayControl manager. "quit" and
 * a closed stream both end the loop this way.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * ControlThread -- Handles playback control commands received over a socket connection.
 */

public class ControlThread implements Runnable {
    public Socket socket;
    public BufferedReader reader;
    public PrintWriter writer;
    public PlayControl manager;
    public PlaybackSession player;
    /**
     * Set only by shutDown; once true, the read loop ends and later shutDown calls do nothing.
     */
    public boolean stopped = false;
    public boolean verbose = false;

    public ControlThread(Socket socket, InputStream in, OutputStream out, PlayControl manager, PlaybackSession player) {
	this.socket = socket;
	this.manager = manager;
	this.player = player;
	reader = new BufferedReader(new InputStreamReader(in));
	// Autoflush is on, so each println reply reaches the peer without waiting for the flush at the
	// end of processCommand.
	writer = new PrintWriter(new OutputStreamWriter(out), true);
	
	// The thread starts inside the constructor, after every field is assigned, so run never sees a
	// null reader or writer.
	ThreadUtil.createThread(this, "mStar - PlayControlThread").start();
    }
    

    public void run() {
	try {
	    while (!stopped) {
		String input = reader.readLine();

		// readLine returns null when the peer has closed its side of the stream.
		if (input == null) {
		    // Unexpected EOF. Close.
		    shutDown();
		    break;
		} else if (input.length() != 0) {
		    // Message received.
		    processCommand(input);
		}
	    }
	} catch (IOException e) {
	    // If stopped is already true, the IOException most likely came from shutDown closing the
	    // reader under a blocked readLine, so it is not reported.
	    if (!stopped) {
		System.err.println("Control-run: " + e);
	    }
	    shutDown();
	}
    }
    
    public void setVerbose(boolean v) {
	verbose = v;
    }

    public synchronized void shutDown() {
	shutDown(true);
    }

    public synchronized void shutDown(boolean removeFromList) {
	// Makes shutDown idempotent, so the streams are closed and the manager is told only once.
	if (stopped) return;

	stopped = true;
	if (reader != null) {
	    try {reader.close();} catch (Exception e) {}	    
	}

	if (writer != null) {
	    try {writer.close();} catch (Exception e) {}
	}

	if (socket != null) {
	    try {
		socket.close();
	    } catch (Exception e) {
		System.err.println("PlayControlThread.shutDown: Error closing socket <" + e + ">");
	    }
	}

	// Remove this connection from the manager unless told not to.
	if (removeFromList) manager.removeConnection(this);
    }


    public void processCommand(String command) {
	BufferedReader reader2 = null;
	StringTokenizer st = null;
	String lead;

	// "seek 4000" gives lead "seek" with "4000" left in st; "state" gives lead "state" and st
	// stays null, so commands read their arguments only when st is non-null.
	if (command.trim().indexOf(" ") == -1) {
	    lead = command.trim();
	} else {
	    st = new StringTokenizer(command, " ");
	    lead = st.nextToken();
	}

	try {
	    if (lead.compareTo("alive") == 0) {
		if (manager.identity != null) {
		    // Reply is sessionId, position and identity separated by spaces; the extra "\n" adds a
		    // blank line after it.
		    writer.println(manager.sessionId + " " + player.getPosition() + " " + manager.identity + "\n");
		}
	    } else if (lead.compareTo("quit") == 0) {
		if (verbose) {
		    System.out.println("# Received quit-message, quit!");
		}
		shutDown();
	    } else if (lead.compareTo("stop") == 0) {
		if (verbose) {
		    System.out.println("# Received stop-message, stop!");
		}
		player.reset();
	    } else if (lead.compareTo("pause") == 0) {
		if (verbose) {
		    System.out.println("Received pause-message.");
		}
		writer.println("# Received pause-message.");
		player.resume();
		
	    } else if (lead.compareTo("cont") == 0) {
		if (verbose) {
		    System.out.println("Received continue-message.");
		}
		writer.println("# Received continue-message.");
		player.cancelEofTimer();
		player.pause();
		
	    } else if (lead.compareTo("update_index") == 0) {
		if (verbose) {
		    System.out.println("Received update_index-message.");
		}
		player.reloadIndex();
		
	    } else if (lead.compareTo("state") == 0) {
		if (verbose) {
		    System.out.println("Received state-message.");
		}
		writer.println(player.isPlaying());
		
	    } else if (lead.compareTo("delta") == 0) {
		if (verbose) {
		    System.out.println("Received delta-message.");
		}
		writer.println(player.getPosition());
		
	    } else if (lead.compareTo("length") == 0) {
		if (verbose) {
		    System.out.println("Received length-message.");
		}
		writer.println(player.getDuration());
		
	    } else if (lead.compareTo("index") == 0) {
		if (verbose) {
		    System.out.println("Received index-message.");
		}
		writer.println(player.getIndexText());
		
	    } else if (lead.compareTo("skip") == 0) {
		// Without an argument, "skip" moves by 5000; "skip -2000" passes -2000 to player.skip.
		int amount = 5000;
		if (st != null && st.hasMoreTokens()) {
		    // A non-numeric argument throws NumberFormatException, which the catch below reports,
		    // and the command is dropped.
		    amount = (new Integer(st.nextToken())).intValue();
		}

		if (verbose) {
		    System.out.println("Received skip-message, " + amount);
		}
		player.cancelEofTimer();
		player.skip((long) amount);
		
	    } else if (lead.compareTo("seek") == 0) {
		int pos = 0;
		if (st != null && st.hasMoreTokens()) {
		    pos = (new Integer(st.nextToken())).intValue();
		}
		if (verbose) {
		    System.out.println("Received seek-message, " + pos);
		}
		player.cancelEofTimer();
		player.seek(pos);
		
	    } else if (lead.compareTo("rtp") == 0) {
		String stream = null;
		String on     = null;

		if (st != null && st.hasMoreTokens()) {
		    stream = st.nextToken();
		}
		
		if (st != null && st.hasMoreTokens()) {
		    on = st.nextToken();
		}

		if (verbose) {
		    System.out.println("Received rtp_on-message, " + stream + " " + on);
		}

		// An unknown stream name gives null, and the command then changes nothing.
		VcrPlayer player2 = player.getPlayer(stream);
		if (player2 != null) {
		    if (on.equals("0")) {
			player2.setCipherEnabled(false);
		    } else {
			player2.setCipherEnabled(true);
		    }
		}
		
	    } else if (lead.compareTo("rtp_filter") == 0) {
		String stream = null;
		String ons    = null;
		int bits      = 0;

		if (st != null && st.hasMoreTokens()) {
		    stream = st.nextToken();
		}

		if (st != null && st.hasMoreTokens()) {
		    bits = (new Integer(st.nextToken())).intValue();
		}
		
		if (st != null && st.hasMoreTokens()) {
		    ons = st.nextToken();
		}

		boolean on;
		if (ons.equals("0")) {
		    on = false;
		} else {
		    on = true;
		}

		if (verbose) {
		    System.out.println("Received rtp_filter-message, " + stream + " " +
				       bits + " " + on);
		} 

		VcrPlayer player2 = player.getPlayer(stream);

		// A stream with no cipher yet gets a new CipherSpec, so the configure call always has a
		// spec to work on.
		CipherSpec spec = player2.getCipher();
		if (spec == null) {
		    spec = new CipherSpec();
		}
		spec.configure(on, bits);
		player2.setCipher(spec);
	    } else if (lead.compareTo("close") == 0) {
		if (verbose) {
		    System.out.println("Received close-message.");
		}
		// Passing false closes the connection but leaves it in the manager's list.
		shutDown(false);
	    }
	} catch (Exception e) {
	    // Errors in a single command are reported and ignored.
	    System.err.println("Control: error, ignoring. " + e);
	    // Returning here skips the final flush; replies already printed were sent by autoflush.
	    return;
	}
	
	writer.flush();
    }

}
