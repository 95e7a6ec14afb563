/*
 * Receives SAP packets on one or more multicast groups and passes each one to registered
 * CacheClient listeners as a CacheEvent: type 0 for an announcement, type 1 for a deletion. open
 * creates the socket chain and joins every group. It then starts a UdpSocketHandler, which calls
 * handlePacket for each datagram, and adds the instance to a static list. The static
 * acquire/release pair counts users across all instances. When that count drops to zero, every
 * listed instance rebuilds its socket and rejoins its groups through reinitialize.
 */
package unnamed;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Listens for SAP announcement and deletion packets on the given multicast
 * groups and passes them on to registered listeners as cache events.
 */
public class SapListener implements PacketHandler
{
    public static final String[] DEFAULT_GROUPS =  new String[]
                  {"224.2.127.254",  // Default SAP multicast group
                    "239.255.255.255",
                    "238.255.255.255",
                    "239.195.255.255"};

    public static final int DEFAULT_PORT = 9875;

    /**
     * Holds every instance whose open got past socket creation; release walks this list.
     */
    public static Vector instances = null;
    /**
     * Shared by all instances and changed only under the class lock, by acquire and release.
     */
    public static int users = 0;

    public String[] groups = null;

    public ChainSocket socket;
    public UdpSocketHandler receiver;

    // Copy of bit passed to constructor.
    public boolean loopback;

    public int port = 50000;

    public boolean strictMode = false;
    public String defaultHost = "sap-relay.example";

    public boolean verbose = false;

    // Registered cache clients.
    private transient Vector listeners;


    public SapListener()
    {
        // Each constructor ends in open, directly or through another constructor, so constructing
        // an instance opens the socket, starts the receiver and registers it.
        this( DEFAULT_GROUPS, null, DEFAULT_PORT, false, false, false);
    }

    public SapListener( String group, int port )
    {
        this( new String[]{ group }, null, port, false, false, false );
    }

    public SapListener( boolean loopback, boolean strictMode )
    {
        this( DEFAULT_GROUPS, null, DEFAULT_PORT, loopback, strictMode, false );
    }

    public SapListener( String group, int port, boolean loopback, boolean strict )
    {
        this( new String[]{ group }, null, port, loopback, strict, false );
    }

    public SapListener( boolean loopback, boolean strictMode, boolean verbose )
    {
        this( DEFAULT_GROUPS, null, DEFAULT_PORT, loopback, strictMode, verbose );
    }

    public SapListener( String group, int port, boolean loopback, boolean strict, boolean verbose )
    {
        open( new String[]{ group }, null, port, loopback, strict, verbose );
    }

    public SapListener( String[] groups, int port, boolean loopback, boolean strict, boolean verbose )
    {
        open( groups, null, port, loopback, strict, verbose );
    }

    public SapListener( String[] groups, InetAddress bindAddr, int port, boolean loopback, boolean strict, boolean verbose )
    {
        open( groups, bindAddr, port, loopback, strict, verbose );
    }

    /**
     * If creating the socket or joining a group throws, a warning is printed and the method
     * returns, so no receiver is started and the instance is not registered.
     */
    public void open( String[] groups, InetAddress bindAddr, int port, boolean loopback, boolean strictMode, boolean verbose )
    {
        this.loopback = loopback;
        this.strictMode = strictMode;
        this.verbose = verbose;
        this.groups = groups;

        try
        {
            socket = NetControl.createSocketChain(
                                                  null,
                                                  port,
                                                  0,
                                                  true,
                                                  null,
                                                  false,
                                                  3,
                                                  bindAddr,
                                                  null,
                                                  null,
                                                  -1);

            // Join each group on the socket.
            for( int i = groups.length - 1; i >= 0; --i )
            {
                if( verbose ) System.out.println("SAPControl joining " + groups[i]);

                NetControl.joinMulticastGroup( socket, InetAddress.getByName( groups[i] ) );
            }
        }
        catch( Exception e )
        {
            System.err.println( "Warning: Couldn't create SAPControl socket" );
            System.err.println( e );
            e.printStackTrace();
            return;
        }

        // Make sure we start this after we have opened the socket.
        receiver = new UdpSocketHandler( this, 0, socket, 8192, 8192, false );
        receiver.start();

        // Registration comes after the receiver is running, and a failed open never reaches it.
        register( this );

        if( verbose ) System.out.println("SAPControl Ready.");
    }

    /**
     * The receiver is stopped and waited for before the socket is rebuilt, and memberships are
     * rejoined before it restarts; an exception at any step prints a warning and leaves the
     * receiver stopped.
     */
    public void reinitialize()
    {
        try
        {
            // Terminate the receiver.
            receiver.stop();
            receiver.stopAndWait();

            NetControl.rebuildSocket( socket );

            // Rejoin all groups.
            for( int i = groups.length - 1; i >= 0; --i )
            {
                if( verbose ) System.out.println("SAPControl joining " + groups[i]);

                NetControl.joinMulticastGroup( socket, InetAddress.getByName( groups[i] ) );
            }

            receiver.start();
        }
        catch( Exception e )
        {
            System.err.println( "Warning: Couldn't reinitialize SAPControl socket" );
            System.err.println( e );
        }
    }

  public void announce(CacheEntry entry)
  {
    // SessionCache.handleChange treats type 0 as a new or refreshed session and type 1 as a
    // removal by origin id.
    notifyListeners(new CacheEvent(this, 0, entry));
  }

  public void withdraw(CacheEntry entry)
  {
    notifyListeners(new CacheEvent(this, 1, entry));
  }

  /**
   * When we get a packet, we check if it is an announcement, in which case we
   * create a CacheEntry and announce it, or a deletion, in which
   * case we withdraw the session with the packet's origin.
   */
  public Object handlePacket( int sndr, DatagramPacket incomingMsg )
  {
    try
    {
        // Only the first getLength() bytes of the packet buffer are parsed into the message type
        // and text payload.
        SapHeader sapHeader = new SapHeader( incomingMsg.getData(), incomingMsg.getLength() );

        // Message types other than 0 and 1 are ignored.
        if (sapHeader.messageType == 0)
        {
            if( verbose ) System.out.println("SAPControl: Received announcement packet.");

            SessionDescription session = null;
            try
            {
                session = new SessionDescription(sapHeader.payload);
            }
            catch (Exception e)
            {
                if( verbose ) System.out.println("SAPControl: Threw away bad packet <"+e+">");
                // A payload that SessionDescription rejects is dropped and no listener is told.
                return null;
            }

            // fileName stays unset here, because the receiving cache assigns it; timestamp records
            // arrival and is what the cache's expiry compares against.
            CacheEntry entry = new CacheEntry();

            entry.session    = session;
            entry.size       = incomingMsg.getLength();
            entry.ttl        = entry.session.getTtl();
            entry.timestamp  = System.currentTimeMillis();
            entry.source     = incomingMsg.getAddress();
            entry.persistent = false;
            entry.hostAddress = entry.source.getHostAddress();

            announce( entry );
        }
        else if (sapHeader.messageType == 1)
        {
            if( verbose ) System.out.println("SAPControl: Received deletion packet.");

            // A deletion only has to identify its session, so an empty description gets just the
            // origin, and listeners match it by origin id.
            SessionDescription session = new SessionDescription();

            // Get the origin field, which is all we're interested in.
            int pos = sapHeader.payload.indexOf("o=");
            if (pos != -1)
            {
                pos += 2; // length of the string "o="

                int nl = sapHeader.payload.indexOf('=', pos);

                if (nl != -1)
                {
                    session.originLine = sapHeader.payload.substring(pos,nl-1).trim();
                }
                else
                {
                    // With no later field, the rest of the payload is the origin.
                    session.originLine = sapHeader.payload.substring(pos).trim();
                }

                session.origin = new Origin(session.originLine);

                CacheEntry entry = new CacheEntry();
                entry.session = session;
                entry.size    = incomingMsg.getLength();
                entry.source  = incomingMsg.getAddress();
                entry.hostAddress = entry.source.getHostAddress();

                withdraw( entry );
            }
            else
            {
                if( verbose ) System.err.println("SAPControl: No origin found in deletion packet!");
            }
        }
    }
    catch (Exception e)
    {
        // Failures in header or origin parsing end here, silently unless verbose is on.
        if( verbose ) System.err.println("SAPControl: Exception when handling incoming packet. <"+e+">");
    }

    return null;
  }

  /**
   * Errors reported by the receiver are ignored.
   */
  public Object handleError( int error, Exception e )
  {
    return null;
  }

  public synchronized void removeListener(CacheClient listener)
  {
    if (listeners != null && listeners.contains(listener)) {
      listeners.removeElement(listener);
    }
  }

  public synchronized void addListener(CacheClient listener)
  {
    if (listeners == null) {
      listeners = new Vector();
    }
    // A listener that is already registered is not added again, so it is called once per event.
    if (!listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }

  /**
   * Runs under this object's lock, so addListener and removeListener wait until all listeners are
   * called; one that throws is logged and the rest still run.
   */
  public synchronized void notifyListeners(CacheEvent event)
  {
    if (listeners == null) {
      return;
    }
    Vector targets;
    targets = listeners;

    int size = targets.size();
    for (int i = 0; i < size; i++) {
      try {
        ((CacheClient) targets.elementAt(i)).handleChange(event);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static synchronized void register( SapListener instance )
  {
      if( instances == null )
      {
          instances = new Vector();
      }

      instances.addElement( instance );
  }

  public static synchronized void acquire()
  {
      users++;
  }

  public static synchronized void release()
  {
      users--;

      // Only a release that leaves the count at zero or below reinitializes; the count is not
      // clamped, so each further release also reinitializes.
      if( users > 0 )
      {
          return;
      }

      if( instances == null ) return;

      // Every registered instance is reinitialized while the class lock is held, so acquire and
      // release calls wait until it finishes.
      Enumeration targets = instances.elements();

      while( targets.hasMoreElements() )
      {
          ((SapListener)targets.nextElement()).reinitialize();
      }
  }

}
