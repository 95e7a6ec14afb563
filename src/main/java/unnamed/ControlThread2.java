/*
 * Serves one control connection: a dedicated thread reads newline-terminated text commands from
 * the given input stream, dispatches each on its first word to pause, resume or query the
 * recording session, and writes one-line replies back. The constructor starts that thread itself,
 * so the object is live as soon as it is built. Closing is guarded by a flag so it runs at most
 * once; close() also calls the owning ControlServer's onThreadClosed, which drops this thread and
 * stops the player when none remain, while closeNotify(false) skips that call.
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

public class ControlThread2 implements Runnable
{
	public Socket s;
	public ControlServer  cntrlServer;
	public RecordingSession player;

	public BufferedReader socketReader;
	public PrintWriter socketWriter;

	/**
	 * Set once by closeNotify; the read loop checks it, and the IOException handler uses it to
	 * stay silent after a deliberate close.
	 */
	private boolean closed = false;

	 /**
	  * Create a new controlthraed
	  * @param sock the socket to close on shutdown, may be null
	  * @param is the inpustream to use
	  * @param oss the outputstream to use
	  * @param controlServer the controller
	  * @param rec_sess the recordsession to use
	  */
	public ControlThread2 (Socket sock, InputStream is, OutputStream oss,  ControlServer controlServer, RecordingSession rec_sess)
	{
		this.s = sock;
		this.cntrlServer = controlServer;
		this.player = rec_sess;

		socketReader = new BufferedReader(new InputStreamReader(is));
		// Autoflush is on, so the println replies in handleCommand go out at once.
		socketWriter = new PrintWriter(new OutputStreamWriter(oss), true);

		ThreadUtil.createThread(this, "mStar - RecControlThread").start();
	}

	public void run()
	{
		// The main listener loop.
		try
		{
			while (!closed)
			{
				String line = socketReader.readLine();
				// readLine returns null at end of stream, so a peer disconnect closes and informs
				// the server.
				if (line == null) // EOF, connection reset
				{
					close();
					break;
				}
				if (line.length() == 0)
					continue;

				 //handle it
				handleCommand(line);
			}
		}
		catch (IOException e)
		{
			// Don't print error messages if the connection has been
			// forcibly closed by reason of shutdown.
			if(!closed)
				System.err.println("Control-run: " + e);

			close();
		}
	}

	public synchronized void close()
	{
		closeNotify(true);
	}

	/**
	 * With informer false the streams and socket are closed but the server is not told, so it
	 * keeps this thread listed and does not stop the player; the "close" command takes this path.
	 */
	public synchronized void closeNotify(boolean informer)
	{
		if (closed)
			return;

		closed = true;

		if (socketReader != null)
		{
			try {
				socketReader.close();
			} catch (Exception e) {}
		}

		if (socketWriter != null)
		{
			try {
				socketWriter.close();
			} catch (Exception e) {}
		}

		if(s != null)
		{
			try
			{
				s.close();
			}
			catch (Exception e)
			{
				System.err.println("PlayControlThread.shutDown: Error closing socket <" + e + ">");
			}
		}

		// tell the server only when asked to
		if(informer)
			cntrlServer.onThreadClosed(this);
	}

	public void handleCommand(String comm)
	{

		StringTokenizer tok = null;
		String id = null;

		String c = null;

		// Only the first space-separated word selects the command, and any further tokens are not
		// read; for "stop 42", c is "stop".
		if (comm.trim().indexOf(" ") == -1)
			c = comm.trim();
		else
		{
			tok = new StringTokenizer(comm, " ");
			c = tok.nextToken();
		}

		try
		{
			// A word matching no branch gets no reply and falls through to the flush.
			if(c.compareTo("quit") == 0)
			{
				if(cntrlServer.verbose)
					System.out.println("Received quit-message, quit!");
				close();
			}
			else if(c.compareTo("stop") == 0)
			{
				if(cntrlServer.verbose)
					System.out.println("Received stop-message, quit!");
				close();
			}
			else if(c.compareTo("pause") == 0)
			{
				if(cntrlServer.verbose)
					System.out.println("Received pause-message.");

				player.pause();

			}
			else if( c.compareTo("cont") == 0 )
			{
				if(cntrlServer.verbose)
					System.out.println("Received continue-message.");

				player.resume();

			}
			else if(c.compareTo("state") == 0)
			{
				if(cntrlServer.verbose)
					System.out.println("Received state-message.");

				// Replies with "true" or "false"; "delta" below replies with the recorded time,
				// each as one line.
				socketWriter.println(player.isPaused());
			}
			else if(c.compareTo("delta") == 0)
			{
				if(cntrlServer.verbose)
					System.out.println("Received delta-message.");

				socketWriter.println(player.getRecordedTime());
			}
			else if(c.compareTo("close") == 0)
			{
				if(cntrlServer.verbose)
					System.out.println("Received close-message.");

				closeNotify(false);
			}
		}
		catch(Exception e)
		{
			// A failing player call is reported and the loop keeps reading; the flush is skipped.
			System.err.println("RecControl: error, ignoring. " + e);
			return;
		}

		socketWriter.flush();
	}
}
