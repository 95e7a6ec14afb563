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

public class ControlServer implements Runnable, EventHandler
{

	public MulticastSocket multicastSocket;
	public static final String MULTICAST_GROUP = "224.42.43.44";
	public static final int MULTICAST_PORT = 9555;

	/**
	 * the actual player
	 */
	public RecordingSession player;

	/**
	 * Config values
	 */
	public PlaybackSettings settings;

	/**
	 * the tcp serversocket
	 */
	public ServerSocket serverSocket;

	/**
	 * string form of the control settings
	 */
	public String savedState;

	/**
	 * Entries collected during discovery, cleared by markAlive()
	 */
	public Hashtable entries;


	/**
	 * store the current ControlThreads
	 */
	public Vector<ControlThread2> threads;

	/**
	 * should extensive debug statements be printed?
	 */
	public boolean verbose;

	/**
	 * the main controlserver thread
	 */
	public Thread acceptThread;

	public InetAddress groupAddress;
	public int groupPort;

	public MulticastSocket spareSocket;

	public PacketTranslator transport;

	/**
	 * Inpipe for controlling from inside, localhost only
	 */
	public PipedInputStream inputPipe;

	/**
	 * OutPipe for controlctrl from inside
	 */
	public PipedOutputStream outputPipe;

	/**
	 * id of this control server
	 */
	public String instanceId;

	/**
	 * Returns a new id as a string; negative random values are made positive.
	 */
	public static String nextId()
	{
		int id = NetControl.randomSsrc();

		if(id<0) return -id + "";

		return id + "";
	}

	public ControlServer(RecordingSession player, PlaybackSettings conf)
	{
		this(player, conf, MULTICAST_GROUP, MULTICAST_PORT);
	}


	public ControlServer(RecordingSession player, PlaybackSettings conf, String groupName, int groupPort)
	{
		this.player = player;
		this.groupPort = groupPort;

		if(conf != null)
		{
			// keep a copy of the configuration
			conf.vcrId.detailed = false;
			savedState = conf.vcrId.toString();
			settings = (PlaybackSettings)conf.clone();

			verbose = conf.enabled;

			if(conf.id == null)
				instanceId = nextId();
			else instanceId = conf.id;
		}
		else
		{
			savedState = null;
			instanceId = nextId();
			verbose = false;
		}

		entries = new Hashtable();
		threads = new Vector<ControlThread2>();

		try
		{
			// without the flag a TCP server socket is used, otherwise local pipes
			if(conf != null && (!conf.compressed))
			{
				if(conf.vcrId.controlPort == -1)
				{
					int port;
					do
					{
						port = NetUtil3.randomEphemeralPort();
						try
						{
							serverSocket = new ServerSocket(port);
						}
						catch (Exception e)
						{
							System.err.println("RecControl: Serversocket " + e);
						}
					}
					while (serverSocket == null);
					settings.vcrId.controlPort = port;
				}
				else serverSocket = new ServerSocket(conf.vcrId.controlPort);

				if(conf.enabled)
					System.out.println("RecControl TCP port: " + conf.vcrId.controlPort);

				acceptThread = ThreadUtil.createThread(this);
				acceptThread.start();
				acceptThread.setName("mStar - RecControl");
			}
			else
			{
				inputPipe = new PipedInputStream();
				outputPipe = new PipedOutputStream();

				PipedInputStream pin = new PipedInputStream(outputPipe);
				PipedOutputStream pout = new PipedOutputStream(inputPipe);

				new ControlThread2(null, pin, pout, this, this.player);
			}

		}
		catch (Exception e)
		{
			System.err.println("Control Serversock create failed :" + e);
		}
	}

	/**
	 * Our local port
	 */
	public int getPort()
	{
		if(serverSocket != null)
			return serverSocket.getLocalPort();
		else return -1;
	}


	public InputStream getInputStream()
	{
		return inputPipe;
	}

	public OutputStream getOutputStream()
	{
		return outputPipe;
	}


	/**
	 * Handles an incoming datagram; packets from our own socket are ignored
	 */
	public Object handleEvent(Object ob, Object type)
	{
		DatagramPacket packet = (DatagramPacket) ob;

		//do not proccess our own control packets
		if(multicastSocket != null && packet.getPort() == multicastSocket.getLocalPort()) return null;

		String s = new String(packet.getData(), 0, packet.getLength());

		int index = s.indexOf(" ");

		String command;
		String args;

		if(index == -1)
		{
			command = s;
			args = null;
		}
		else
		{
			command = s.substring(0, index);
			args = s.substring(index + 1);
		}

		return null;
	}

	/**
	 * Resets the list and then sends "alive" request
	 */
	public void markAlive()
	{
		entries.clear();

		byte[] buffer = {'a', 'l', 'i', 'v', 'e'};

		sendBytes(buffer, buffer.length);
	}

	/**
	 * The collected entries, see markAlive()
	 */
	public Hashtable getEntries()
	{
		return entries;
	}

	/**
	 * STOP
	 */
	public void sendStop(String id)
	{
		send("stop " + id);
	}

	/**
	 * PAUSE
	 */
	public void sendPause(String id)
	{
		send("pause " + id);
	}

	/**
	 * CONTINUE
	 */
	public void sendContinue(String id)
	{
		send("cont " + id);
	}

	/**
	 * SHUTDOWN PLAYER
	 */
	private void sendShutdown()
	{
		send("shutdown");
	}

	/**
	 * util for sending
	 */
	public void send(String s)
	{
		if(s == null) return;
		byte[] buffer = s.getBytes();
		sendBytes(buffer, buffer.length);
	}

	/**
	 * util for sending, direct
	 */
	public void sendBytes(byte[] buffer, int len)
	{
		if(multicastSocket == null) return;
		DatagramPacket packet = new DatagramPacket(buffer, len, groupAddress, groupPort);
		try
		{
			multicastSocket.send(packet);
		}
		catch (Exception e)
		{
			System.err.println("Error sending control-msg");
		}

	}


	/**
	 * The main ControlServer thread, accepts connections and
	 * starts a control thread for each
	 */
	public void run()
	{
		while (acceptThread != null && serverSocket != null)
		{
			Socket s;
			try
			{
				s = serverSocket.accept();
			}
			catch (Exception e)
			{
				if(acceptThread != null)
					System.err.println("RecControl: error in listen(), " + e);
				return;
			}
			try
			{
				ControlThread2 it = new ControlThread2(s, s.getInputStream(), s.getOutputStream(), this, player);
				threads.addElement(it);
			}
			catch (Exception e)
			{
				System.err.println("RecControl: error creating controlthread, " + e);
				if(s != null)
				{
					try
					{
						s.close();
					}
					catch (IOException e1)
					{
						System.err.println("RecControl: Error closing socket: " + e1);
					}
				}
			}
		}
	}

	/**
	 * cleans up and removes all the threads related to this controlserver
	 */
	public void shutDown()
	{
		try
		{
			// Close the multicast socket (if there is one)
			if(multicastSocket != null)
			{
				sendShutdown();
				multicastSocket.close();

				spareSocket = null;
				multicastSocket = null;
			}

			acceptThread = null;

			for(int i = 0; i < threads.size(); i++)
			{
				ControlThread2 it = threads.elementAt(i);

				it.close();
			}
			threads.removeAllElements();

			if(serverSocket != null)
			{
				serverSocket.close();
				serverSocket = null;
			}
		}
		catch (Exception e)
		{
			System.err.println("Control.shutDown: " + e);
			(e).printStackTrace();
		}
	}

	/**
	 *  this is called from the control-thread when it has closed
	 */
	public void onThreadClosed(ControlThread2 it)
	{
		threads.removeElement(it);
		if(threads.isEmpty() && player != null)
			player.stop();
	}
}
