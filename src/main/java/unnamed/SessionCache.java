package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import prineto.util.OS;

public class SessionCache
implements CacheClient, EventHandler
{
  private static final String CACHE_DIR = "sessions/cache";
  private static final String PRIVATE_DIR = "sessions/private";

  public static final int[] sizeLimit = {2000,
                                         1000,
                                         1000,
                                         200};

  // 30 minutes
  public static final int MIN_EXPIRY_TIME = 30*60*1000;

  public static final String LOCK_SUFFIX = "_lock";

  private static final boolean DEBUG = false;

  // The cache directory.
  public File dir;

  public File privateDir;

  // Sessions, mapping session origin ids to entries.
  public Hashtable entries;

  // Handle of the scheduled expiry task.
  public Object expiryTask;

  // One count for each TTL group.
  public int[] bucketCounts;

  // Whether expiry is paused.
  public boolean paused;

  private transient Vector listeners;

  private boolean verbose;


  public SessionCache()
  {
    this(false);
  }

  public SessionCache( File dir )
  {
    this(dir, false);
  }

  public SessionCache(boolean verbose)
  {
    String homeDir = NetUtil3.getUserDirectory();
    if (!homeDir.endsWith( File.separator ))
      homeDir += File.separator;
    homeDir += CACHE_DIR;

    init(new File( homeDir ), verbose);
  }

  public SessionCache( File file, boolean verbose )
  {
    init(file, verbose);
  }

  public void init(File dir, boolean verbose)
  {
    this.verbose = verbose;
    this.dir = dir;
    this.entries = new Hashtable();
    this.bucketCounts = new int[4];

    load();
    countBuckets();

    if (dir != null)
      this.expiryTask = SharedTimer.getInstance().schedule(this, null,
        60000,  true);
  }

  /**
   * @return how many entries the cache holds.
   */
  public int size()
  {
    return this.entries.size();
  }

  /**
   * @return whether an entry with the session's origin id is contained in the cache.
   */
  public boolean contains( CacheEntry entry )
  {
    String key = entry.session.origin.id;
    return this.entries.containsKey(key);
  }

  public Enumeration elements()
  {
    return this.entries.elements();
  }

  public Enumeration sortedElements()
  {
    // Put into an arraylist so we have something to sort.
    if( OS.isPocketPC() )
    {
      ArrayList tmp = new ArrayList( size() );

      Enumeration elements = elements();

      while( elements.hasMoreElements() )
      {
        tmp.add( elements.nextElement() );
      }

      Collections.sort( tmp, new EntryComparator() );

      // Now, make a new vector from the sorted array list.
      Vector retVec = new Vector( size() );
      Iterator iter = tmp.iterator();

      while( iter.hasNext() )
      {
        retVec.addElement( iter.next() );
      }

      return retVec.elements();
    }
    else
    {
      Vector vector = new Vector();

      Enumeration elements = elements();
      while (elements.hasMoreElements())
      vector.addElement( elements.nextElement() );

      Collections.sort(vector, new EntryComparator());

      return vector.elements();
    }
  }

  /**
   * Gets the entry which has a specific session origin id as key.  This method
   * does not lock anything, so be careful with threading!
   *
   * @param key a session origin id
   * @return the entry corresponding to that id, or null if not found
   */
  public CacheEntry getEntry(String key)
  {
    return (CacheEntry) entries.get(key);
  }

  public void setPaused(boolean paused)
  {
    if (paused != this.paused)
    {
      this.paused = paused;
      if (paused && expiryTask != null)
      {
        SharedTimer.getInstance().cancel(expiryTask);
        expiryTask = null;
      }
      else if (dir != null && expiryTask == null)
        expiryTask = SharedTimer.getInstance().schedule(this, null,
          60000, true);
    }
  }

  /**
   * Updates the list of sessions.  If the given boolean is set, the entry is added to the list,
   * otherwise it is removed. When adding, the second flag selects an insert event (0)
   * instead of an update event (2).
   */
  public void update( boolean add, boolean sizeIsUnknown, CacheEntry entry )
  {
    // Recount per-bucket entry counts.
    countBuckets();

    CacheEvent event = null;

    synchronized (this.entries)
    {
      // Lock the cache directory. Errors while locking or unlocking are
      // reported and otherwise ignored.
      File lockFile = null;
      String lock = null;

      if( dir != null )
      {
        lockFile = new File( dir, LOCK_SUFFIX );

        try
        {
          lock = LockFile.acquire( lockFile );
        }
        catch( IOException e )
        {
          System.err.println( "SDPCache: Error when locking lockfile '"+lockFile+"', ignoring it. <"+e+">" );
        }
      }

      if (add)
      {
        // Keep the replaced entry for the update event.
        String key = entry.session.origin.id;
        CacheEntry oldEntry = (CacheEntry) this.entries.get(key);

        this.entries.put( entry.session.origin.id, entry );

        writeFile( entry );
        event = (sizeIsUnknown ? new CacheEvent( this, 0, entry ) : new CacheEvent( this, 2, entry, oldEntry ));
      }
      else
      {
        this.entries.remove( entry.session.origin.id );
        deleteFile( entry );
        event = new CacheEvent( this, 1, entry );
      }

      // Finally, unlock the lockfile.
      if( lock != null )
      {
        try
        {
          LockFile.release( lockFile, lock );
        }
        catch( IOException e )
        {
          System.err.println( "SDPCache: Error when unlocking lockfile '"+lockFile+"'." );
        }
      }
    }

    if (event != null)
      notifyListeners( event );
  }

  public void countBuckets()
  {
    int smallBucket = 0;
    int mediumBucket = 0;
    int largeBucket = 0;
    int xlBucket = 0;

    Enumeration elements = elements();

    while( elements.hasMoreElements() )
    {
      CacheEntry entry = (CacheEntry)elements.nextElement();

      if( entry.ttl > 127 )
      {
        xlBucket++;
      }
      else if( entry.ttl > 63 )
      {
        largeBucket++;
      }
      else if( entry.ttl > 15 )
      {
        mediumBucket++;
      }
      else
      {
        smallBucket++;
      }
    }

    bucketCounts[0] = smallBucket;
    bucketCounts[1] = mediumBucket;
    bucketCounts[2] = largeBucket;
    bucketCounts[3] = xlBucket;
  }

  /**
   * Note: clear() does not stop the expiry task! Use setPaused().
   */
  public void clear()
  {
    // Listeners are not notified about the removed entries.
    deleteFiles();
    this.entries.clear();
  }

  public void deleteFiles()
  {
    if( dir == null ) return;

    // If it doesn't exist, create the directory.
    File[] files;

    if( !dir.exists() )
    {
      dir.mkdirs();
    }
    else
    {
      if( OS.isPocketPC() )
      {
        String[] tmp = dir.list();
        files = new File[tmp.length];

        for( int i = files.length - 1; i >= 0; --i )
        {
          files[i] = new File( dir.getPath(), tmp[i] );
        }
      }
      else
      {
        files = dir.listFiles();
      }

      for (int i = 0; i < files.length; i++)
      {
        files[i].delete();
      }
    }
  }

  public void deleteFile(CacheEntry entry)
  {
    if (dir == null)
      return;

    File file = new File(dir, entry.fileName);
    if(file.exists()) file.delete();
  }

  public void writeFile(CacheEntry entry)
  {
    if (dir == null)
      return;

    // Delete the old file.
    deleteFile(entry);

    // Write a new one.
    File file = new File(dir, entry.fileName);

    FileOutputStream os = null;
    try
    {
      os = new FileOutputStream(file);
      BufferedOutputStream bos = new BufferedOutputStream(os, 2048);
      DataOutputStream fstream = new DataOutputStream(bos);
      fstream.write(entry.session.toString().getBytes());
      fstream.flush();
      fstream.close();
    }
    catch (IOException ioe)
    {
      System.err.println("SDPCache: Error writing cache-file " + ioe);
    }
    finally
    {
      if (os != null)
        try { os.close(); } catch (IOException e) {}
    }
  }

  /**
   * Loads session descriptions from the .sdp files in the directory into the object.
   * Creates the directory if it is missing.
   */
  public void load()
  {
    this.entries.clear();

    if (dir == null)
      return;

    File[] files;

    if ( !this.dir.exists() )
    {
      this.dir.mkdirs();
    }
    else
    {
      if( OS.isPocketPC() )
      {
        String[] tmp = dir.list();
        files = new File[tmp.length];

        for( int i = files.length - 1; i >= 0; --i )
        {
          files[i] = new File( dir.getPath(), tmp[i] );
        }
      }
      else
      {
        files = dir.listFiles();
      }

      for (int i = 0; i < files.length; i++)
      {
        if ( files[i].getPath().toLowerCase().endsWith( ".sdp" ) )
        {
          SessionDescription sd;
          String str;
          FileInputStream fs = null;
          try
          {
            fs = new FileInputStream( files[i] );
            DataInputStream ds = new DataInputStream( fs );
            byte buff[] =  new byte[ fs.available() ];
            ds.readFully( buff );
            str = new String( buff );
            ds.close();
          }
          catch( IOException ioe )
          {
            System.err.println("SDPCache: Error reading cache-file " + ioe);
            if (fs != null)
              try { fs.close(); } catch (IOException e) {}
            // Skip the file.
            continue;
          }

          try
          {
            sd = new SessionDescription( str );
            // Update the cache's in-memory structures with the new session desc.
            CacheEntry entry = new CacheEntry();

            entry.fileName = files[i].getName();
            entry.session = sd;
            entry.size = str.length();
            entry.ttl = entry.session.getTtl();
            entry.timestamp = System.currentTimeMillis();
            entry.persistent = true;
            entry.dirty = false;

            if ( sd != null && sd.origin != null && sd.origin.id != null )
              entries.put(sd.origin.id, entry);
          }
          catch( ProtocolException pe )
          {
            // We just throw away the sdf and continue with the others.
          }
        }
      }
    }
  }

  /**
   * @return the first free file name (in #.sdp format) in the directory.
   * Fill the holes first.
   */
  public String nextFileName()
  {
    if (dir == null)
      return null;

    File file;
    CacheEntry entry;

    int i = 0;

    // If it doesn't exist, create the directory.
    if( !dir.exists() )
    {
      dir.mkdirs();
    }

    while( true )
    {
      file = new File(dir, (i++) + ".sdp");

      if( !file.exists() )
      {
        // Remove the entry that uses the given file name, if there is one.
        Enumeration elements = elements();

        while (elements.hasMoreElements())
        {
          entry = (CacheEntry) elements.nextElement();

          if (entry.fileName.equals(file.getName()))
          {
            entries.remove(entry.session.origin.id);
            break;
          }
        }

        return (i-1) + ".sdp";
      }
    }
  }



  /**
   * Goes through the entries in the Hashtable and removes those that
   * have not been refreshed within their expiry time.
   */
  public Object handleEvent( Object target, Object taskKey )
  {
    if (this.paused)
      return null;

    // Now.
    long timeNow = System.currentTimeMillis();

    // To get expiry time.
    int bucketNum;
    long expiryTime;
    long candidateExpiryTime;

    Enumeration elements = elements();

    while (elements.hasMoreElements())
    {
      CacheEntry entry = (CacheEntry)elements.nextElement();

      if( entry.ttl > 127 )
      {
        bucketNum = 3;
      }
      else if( entry.ttl > 63 )
      {
        bucketNum = 2;
      }
      else if( entry.ttl > 15 )
      {
        bucketNum = 1;
      }
      else
      {
        bucketNum = 0;
      }

      // Expiry grows with the number of entries in the TTL group and the entry's size,
      // but is never below MIN_EXPIRY_TIME.
      expiryTime = ( (80L * bucketCounts[bucketNum]) * entry.size*1000/ sizeLimit[bucketNum] ) * 2;
      candidateExpiryTime = expiryTime;
      if( candidateExpiryTime < MIN_EXPIRY_TIME )
      {
        candidateExpiryTime = MIN_EXPIRY_TIME;
      }
      expiryTime = candidateExpiryTime;

      if( ( timeNow - entry.timestamp ) > expiryTime )
      {
        update( false, false, entry );
      }
    }

    return null;
  }

  /**
   * Applies announcements (event type 0) and deletions (event type 1)
   * reported by a listener to the cache.
   */
  public void handleChange( CacheEvent event )
  {
    if( event.getType() == 0 )
    {
      CacheEntry entry = event.getEntry();
      String key = entry.session.origin.id;

      synchronized( this.entries )
      {
        if( this.entries.containsKey( key ) )
        {
          CacheEntry oldEntry = (CacheEntry) this.entries.get(key);

          if( !oldEntry.session.origin.sessionVersion.equals( entry.session.origin.sessionVersion ) )
          {
            // Changed session: replace it, keeping its file.
            entry.fileName = oldEntry.fileName;
            update(true, false, entry );
          }
          else
          {
            entry.fileName = oldEntry.fileName;
            entries.put( key, entry );
          }
        }
        else
        {
          entry.fileName = nextFileName();
          update( true, true, entry );

          if (verbose)
          {
            System.out.println("New session: "+entry.session.name +" "+entry.session.origin.id+" "+DataUtil.formatTime(new Date()));
          }
        }
      }
    }
    else if ( event.getType() == 1 )
    {
      String key = event.getEntry().session.origin.id;
      synchronized( this.entries )
      {
        CacheEntry entry = (CacheEntry) this.entries.get( key );
        if(entry != null )
        {
          update(false, false, entry );
          if (verbose)
          {
            System.out.println( "Removed session: "+entry.session.origin.id+" "+DataUtil.formatTime( new Date() ) );
          }
        }
      }
    }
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
    if (!listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }

  public synchronized void notifyListeners(CacheEvent event)
  {
    if (listeners == null)
    {
      return;
    }
    Vector targets;
    targets = listeners;

    int size = targets.size();
    for ( int i = 0; i < size; i++ )
    {
      try
      {
        ((CacheClient) targets.elementAt(i)).handleChange(event);
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * This method is used just to make sure that our private directory is created.
   */
  public static void ensurePrivateDir()
  {
    File privDir = new File( getPrivateDirPath() );

    if( !privDir.exists() )
    {
      privDir.mkdirs();
    }
  }

  public static String getPrivateDirPath()
  {
    String homeDirPath = NetUtil3.getUserDirectory();

    if( !homeDirPath.endsWith( File.separator ) )
    {
      homeDirPath += File.separator;
    }

    homeDirPath += PRIVATE_DIR;

    if( !homeDirPath.endsWith(File.separator) )
    {
      homeDirPath += File.separator;
    }

    return homeDirPath;
  }

  public File getDir()
  {
    return dir;
  }
}
