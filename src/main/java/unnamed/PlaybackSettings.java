package unnamed;

import java.net.InetAddress;

/** 
 * This class contains the configuration for a playback.
 * 
 */
public class PlaybackSettings
    implements Cloneable {

  /**
   * True when live stream playhead is enabled
   */
  public boolean enabled = false;

  /**
   * Distribution channel
   */
  public int channel = -1;

  /**
   * File name to play (the RTP datafile is filename + .rtp)
   */
  public String fileName = null;

  /**
   * Multicast address
   */
  public InetAddress address = null;

  /**
   * MVCR version
   */
  public int version = 2;

  /**
   * Multicast Port
   */
  public int port = 0;

  /**
   * The TTL
   */
  public int ttl = -1;

  /**
   * Name to play back (recording label)
   */
  public String label = null;

  /**
   * MVCR and data file are available
   */
  public boolean configured;

  /**
   * VCR identification
   */
  public VcrId vcrId;

  /**
   * The unique identification number for this configuration
   */
  public String id = null;

  /**
   * Just send data
   */
  public boolean noPlay = false;

  /**
   * This is just a recording
   */
  public boolean recording = false;

  /**
   * This has just been recorded
   */
  public boolean live = false;

  /**
   * Secure recording
   */
  public boolean secure = false;

  /**
   * Recording description
   */
  public String description = null;

  /**
   * Key info for transport keys
   */
  public CipherSpec transport;

  /**
   * Content is compressed
   */
  public boolean compressed = false;

  public PlaybackSettings() {
    this.vcrId = new VcrId();
  }

  /**
   * The ttl goes into vcrId.ttl, not into this.ttl, which stays -1. vcrId.play is set true and
   * enabled stays false.
   */
  public PlaybackSettings(String fileName, int port, int ttl) {
    this.vcrId = new VcrId();
    this.fileName = fileName;
    this.port = port;
    vcrId.ttl = ttl;
    vcrId.play = true;
    this.configured = true;
    this.enabled = false;
  }

  /**
   * Same as the three-argument form, but vcrId.play is false and noPlay comes from the caller.
   */
  public PlaybackSettings(String fileName, int port, int ttl, boolean noPlay) {
    this.vcrId = new VcrId();
    this.fileName = fileName;
    this.port = port;
    vcrId.ttl = ttl;
    this.noPlay = noPlay;
    vcrId.play = false;
    this.configured = true;
    this.enabled = false;
  }

  /**
   * This method clones this object
   */
  public Object clone() {
    try {
      // Object.clone makes a shallow copy, so vcrId, address and transport are shared with the
      // original. Cloneable is implemented, so the null branch is not expected to be reached.
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      return null;
    }
  }

}
