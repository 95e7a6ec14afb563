/*
 * Runs the control side of a playback session. It takes text commands as datagrams, answers alive
 * probes, and acts on stop, pause and continue only when they carry its own session id; it can
 * send the same commands and probes. With null or compressed settings it links a single
 * ControlThread to the session through piped streams. Otherwise it listens on a TCP server socket
 * on its own thread and starts a ControlThread for each accepted connection. When the last
 * connection is removed the controlled session is shut down, and shutDown sends a shutdown
 * message, closes the sockets and stops every connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class PlayControl
	implements Runnable, EventHandler
{

	public PlayControl(PlaybackSession playbacksession, PlaybackSettings sessionconfig)
	{
		this(playbacksession, sessionconfig, DEFAULT_GROUP, DEFAULT_PORT);
	}

	public PlayControl(PlaybackSession playbacksession, PlaybackSettings sessionconfig, String groupAddress, int groupPort)
	{
		port = groupPort;
		controller = playbacksession;
		if(sessionconfig != null)
		{
			// config holds the settings' clone(); a missing id gets a new random session id.
			sharedFlag = sessionconfig.vcrId.play;
			identity = sessionconfig.vcrId.toString();
			config = (PlaybackSettings)sessionconfig.clone();
			verbose = sessionconfig.enabled;
			if(sessionconfig.id == null)
				sessionId = newSessionId();
			else
				sessionId = sessionconfig.id;
		} else
		{
			// Without settings identity stays null, so alive probes get no answer.
			identity = null;
			sessionId = newSessionId();
			verbose = false;
		}
		aliveAnswers = new Hashtable();
		connections = new Vector();
		try
		{
			// Pipe wiring: the ControlThread reads what is written to pipeOut and writes what
			// getPipeInput then yields.
			if(sessionconfig == null || sessionconfig.compressed)
			{
				pipeIn = new PipedInputStream();
				pipeOut = new PipedOutputStream();
				PipedInputStream pipedinputstream = new PipedInputStream(pipeOut);
				PipedOutputStream pipedoutputstream = new PipedOutputStream(pipeIn);
				new ControlThread(null, pipedinputstream, pipedoutputstream, this, controller);
			} else
			{
				int localPort = -1;
				// A control port of -1 means pick one: random ports are tried until a bind
				// succeeds, and the chosen port is stored in config.
				if(sessionconfig.vcrId.controlPort == -1)
				{
					do
					{
						localPort = NetUtil3.randomEphemeralPort();
						try
						{
							serverSocket = new ServerSocket(localPort);
						}
						catch(Exception bindError)
						{
							System.err.println("PlayControl: Serversocket " + bindError);
						}
					} while(serverSocket == null);
					config.vcrId.controlPort = localPort;
				} else
					serverSocket = new ServerSocket(sessionconfig.vcrId.controlPort);
				if(sessionconfig.enabled)
					System.out.println("PlayControl TCP port: " + sessionconfig.vcrId.controlPort);
				// The accept loop in run is started only on this TCP path.
				thread = ThreadUtil.createThread(this);
				thread.start();
				thread.setName("mStar - PlayControl");
			}
			return;
		}
		catch(Exception exception)
		{
			// Setup errors are logged and not rethrown, so the object can exist without a working
			// channel.
			System.err.println("PlayControl: Error initialising <" + exception + ">");
			exception.printStackTrace();
		}
	}

	/**
	 * Turns a random SSRC into a decimal string, negating negative values, so -42 gives "42".
	 */
	public static String newSessionId()
	{
		int i = NetControl.randomSsrc();
		if(i < 0)
			return -i + "";
		else
			return i + "";
	}

	public int getLocalPort()
	{
		if(serverSocket != null)
			return serverSocket.getLocalPort();
		else
			return -1;
	}

	public InputStream getPipeInput()
	{
		return pipeIn;
	}

	public OutputStream getPipeOutput()
	{
		return pipeOut;
	}

	/**
	 * Skips datagrams whose source port equals the send socket's local port. Others are decoded
	 * with the platform charset and split at the first space, so "pause 77" gives command pause
	 * and argument 77.
	 */
	public Object handleEvent(Object obj, Object context)
	{
		DatagramPacket datagrampacket = (DatagramPacket)obj;
		if(sendSocket == null || datagrampacket.getPort() != sendSocket.getLocalPort())
		{
			String message = new String(datagrampacket.getData(), 0, datagrampacket.getLength());
			String command;
			String argument;
			int space = message.indexOf(" ");
			if(space == -1)
			{
				command = message;
				argument = null;
			} else
			{
				command = message.substring(0, space);
				argument = message.substring(space + 1);
			}
			handleMessage(command, argument);
		}
		return null;
	}

	/**
	 * stop, pause and cont act only when the argument equals sessionId, and stop ends the whole
	 * JVM. An alive-answer is parsed into a VcrId and stored by its id, replacing any earlier
	 * answer with the same id.
	 */
	public void handleMessage(String command, String argument)
	{
		if(command.compareTo("alive") == 0)
		{
			if(identity != null)
				send("alive-answer " + sessionId + " " + controller.getPosition() + " " + identity);
		} else
		if(command.compareTo("alive-answer") == 0)
		{
			VcrId vcrid = new VcrId(argument);
			aliveAnswers.put(vcrid.id, vcrid);
		} else
		if(command.compareTo("shutdown") == 0);
		else
		if(command.compareTo("stop") == 0)
		{
			if(argument != null && argument.compareTo(sessionId) == 0)
			{
				if(verbose)
					System.out.println("Received stop-message, quit!");
				System.exit(0);
			}
		} else
		if(command.compareTo("pause") == 0)
		{
			if(argument != null && argument.compareTo(sessionId) == 0)
			{
				if(verbose)
					System.out.println("Received pause-message.");
				controller.pause();
			}
		} else
		if(command.compareTo("cont") == 0 && argument != null && argument.compareTo(sessionId) == 0)
		{
			if(verbose)
				System.out.println("Received continue-message.");
			controller.resume();
		}
	}

	public void sendAlive()
	{
		// Old answers are dropped before the probe goes out, so the table fills afresh with
		// replies.
		aliveAnswers.clear();
		byte message[] = {
			97, 108, 105, 118, 101
		};
		sendBytes(message, message.length);
	}

	public Hashtable getAliveAnswers()
	{
		// Returns the live table, which handleMessage keeps filling as answers arrive.
		return aliveAnswers;
	}

	public void sendStop(String s)
	{
		send("stop " + s);
	}

	public void sendPause(String s)
	{
		send("pause " + s);
	}

	public void sendContinue(String s)
	{
		send("cont " + s);
	}

	private void sendShutdown()
	{
		send("shutdown");
	}

	public void send(String s)
	{
		if(s != null)
		{
			byte bytes[] = s.getBytes();
			sendBytes(bytes, bytes.length);
		}
	}

	public void sendBytes(byte data[], int length)
	{
		// Does nothing while no send socket is set; send failures are logged, not thrown.
		if(sendSocket == null)
			return;
		DatagramPacket datagrampacket = new DatagramPacket(data, length, group, port);
		try
		{
			sendSocket.send(datagrampacket);
		}
		catch(Exception exception)
		{
			System.err.println("Error sending control-msg");
		}
	}

	/**
	 * Accepts TCP connections until thread or serverSocket is null or accept fails, wrapping each
	 * socket in a ControlThread kept in connections.
	 */
	public void run()
	{
		do
		{
			if(thread == null || serverSocket == null)
				return;
			Socket socket = null;
			try
			{
				socket = serverSocket.accept();
			}
			catch(Exception acceptError)
			{
				// shutDown clears thread before closing the server socket, so the accept failure
				// caused by that close ends the loop without a message.
				if(thread != null)
					System.err.println("PlayControl: error in listen(), " + acceptError);
				return;
			}
			try
			{
				ControlThread controlthread = new ControlThread(socket, socket.getInputStream(), socket.getOutputStream(), this, controller);
				connections.addElement(controlthread);
			}
			catch(Exception exception)
			{
				System.err.println("PlayControl: error creating controlthread, " + exception);
				// A socket whose ControlThread could not be built is closed here.
				if(socket != null)
					try
					{
						socket.close();
					}
					catch(IOException ioexception)
					{
						System.err.println("PlayControl: Error closing socket: " + ioexception);
					}
			}
		} while(true);
	}

	public void shutDown()
	{
		try
		{
			if(sendSocket != null)
			{
				// The shutdown message goes out before the send socket is closed, since sendBytes
				// needs that socket.
				sendShutdown();
				sendSocket.close();
				receiveSocket = null;
				sendSocket = null;
			}
			thread = null;
			for(int i = 0; i < connections.size(); i++)
			{
				ControlThread controlthread = (ControlThread)connections.elementAt(i);
				if(controlthread != null)
					controlthread.shutDown();
			}

			connections.removeAllElements();
			if(serverSocket != null)
			{
				serverSocket.close();
				serverSocket = null;
			}
		}
		catch(Exception exception)
		{
			System.err.println("PlayControl.shutDown: " + exception);
			exception.printStackTrace();
		}
	}

	public void removeConnection(ControlThread controlthread)
	{
		connections.removeElement(controlthread);
		// Removing the last connection shuts the controlled session down.
		if(connections.isEmpty() && controller != null)
			controller.shutdown();
	}

	public static final String DEFAULT_GROUP = "224.42.43.44";
	public static final int DEFAULT_PORT = 9555;
	public MulticastSocket sendSocket;
	public MulticastSocket receiveSocket;
	public InetAddress group;
	public int port;
	public String sessionId;
	public boolean sharedFlag;
	public PlaybackSettings config;
	public boolean verbose;
	public String identity;
	public Hashtable aliveAnswers;
	public PlaybackSession controller;
	public Vector connections;
	public Thread thread;
	public PacketTranslator translator;
	public ServerSocket serverSocket;
	public PipedInputStream pipeIn;
	public PipedOutputStream pipeOut;
}
