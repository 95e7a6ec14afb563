package unnamed;

import java.net.InetAddress;

/**
 * A session description held by the cache, together with where and when
 * it was received and the file it is stored in.
 */
public class CacheEntry implements Cloneable
{
  // Absolute time in milliseconds.
  public long timestamp;

  public InetAddress source;

  // Textual address of the source.
  public String hostAddress;

  // Whether the entry was loaded from a cache file.
  public boolean persistent = false;

  public boolean active = false;

  public boolean dirty = false;

  // The session description.
  public SessionDescription session;

  // Size in bytes.
  public int size;

  // The session's TTL.
  public int ttl;

  // Name of the cache file in the cache directory.
  public String fileName;

  public MulticastRelay[] attributes;

  // Returns the session name, not the filename.
  public String toString()
  {
    return session.name;
  }

  /**
   * Does a shallow copy but clones the session description and the
   * attributes array.
   */
  public Object clone()
  {
    try
    {
      CacheEntry entry = (CacheEntry) super.clone();

      if( session != null )
      {
        entry.session = (SessionDescription) session.clone();
      }

      if( attributes != null && attributes.length > 0 )
      {
        entry.attributes = (MulticastRelay[]) attributes.clone();
      }

      return entry;
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }

    return null;
  }
}
