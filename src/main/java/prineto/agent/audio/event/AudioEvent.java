package prineto.agent.audio.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Event with an int type code and a map of named properties. The high bits of the type give its
 * group: 0x01 ssrc, 0x02 time, 0x04 mixer, 0x08 clip, 0x10 bandwidth. In each group the first code
 * is the base and the others add one bit, e.g. SSRC_MOVE = 0x010000 + 0x4.
 */
public class AudioEvent extends EventObject {

  public static final int SSRC_CREATE = 0x010000; // ssrc created
  public static final int SSRC_UPDATE = 0x010001; // ssrc updated
  public static final int SSRC_DELETE = 0x010002; // ssrc deleted
  public static final int SSRC_MOVE   = 0x010004; // ssrc moved
  public static final int SSRC_MERGE  = 0x010008; // ssrc merged
  /**
   * Keys are interned, so they compare equal by identity as well as by equals.
   */
  public static final String SSRC_KEY = "ssrc".intern();

  public static final String TIME_KEY = "time".intern();
  public static final int TIME_START = 0x020000; // time started
  public static final int TIME_STOP = 0x020001; // time stopped
  public static final int TIME_SYNC = 0x020002; // time synchronized
  public static final int TIME_RESET = 0x020004; // time reset
  public static final int TIME_CHANGE = 0x020008; // time changed

  public static final String NAME_KEY = "name".intern();
  public static final String IDENT_KEY = "ident".intern();

  public static final int MIXER_CHANGE = 0x040000; // mixer changed
  public static final int MIXER_ADD    = 0x040001; // mixer added
  public static final int MIXER_REMOVE = 0x040002; // mixer removed
  public static final int MIXER_SELECT = 0x040004; // mixer line selected
  public static final int MIXER_MUTE   = 0x040008; // mixer line muted
  public static final int MIXER_GAIN   = 0x040010; // mixer gain
  public static final int MIXER_BALANCE= 0x040020; // mixer balance
  public static final int MIXER_PAN    = 0x040040; // mixer pan

  public static final String DEST_KEY   = "dest".intern();
  public static final String SOURCE_KEY = "source".intern();
  public static final String PROP_KEY   = "prop".intern();
  public static final String OLD_VALUE_KEY = "oldval".intern();
  public static final String NEW_VALUE_KEY = "newval".intern();

  public static final int CLIP_START = 0x080000; // clip started
  public static final int CLIP_STOP  = 0x080001; // clip stopped
  public static final int CLIP_PLAY  = 0x080002; // clip play state
  public static final int CLIP_PAUSE = 0x080004; // clip pause state
  public static final int CLIP_END   = 0x080008; // clip ended
  public static final String CLIP_KEY   = "clip".intern();

  public static final int BANDWIDTH_LIMIT_SET = 0x100000; // bandwidth limit set
  public static final int BANDWIDTH_LIMIT_RESET = 0x100001; // bandwidth limit removed
  public static final String BANDWIDTH_LIMIT_KEY = "bwlimit".intern();

  private final int type;
  private boolean consumed = false;
  private boolean locked = false;
  private HashMap properties = null;

  public AudioEvent(Object source, int type) {
    super(source);
    this.type = type;
  }

  public final int getType() {
    return type;
  }

  /**
   * Ignored once lock() was called. The map is created on the first call.
   */
  public final void setProperty(String name, Object obj) {
    if(locked) return;
    synchronized(this) {
      if(properties == null) properties = new HashMap();
    }
    properties.put(name, obj);
  }

  public final Object getProperty(String name) {
    // Returns null when no property was ever set or the name is absent.
    return properties == null? null:properties.get(name);
  }

  /**
   * Locking is one-way; nothing unlocks the event.
   */
  public final void lock() {
    locked = true;
  }

  /**
   * Consuming is one-way; nothing clears the flag.
   */
  public final void consume() {
    consumed = true;
  }

  public final boolean isConsumed() {
    return consumed;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(getClass().getName());
    buf.append('@');
    buf.append(hashCode());
    buf.append('[');
    buf.append("type=");
    buf.append(type);
    buf.append(",source=");
    buf.append(source);
    if(properties != null) {
      // Each property is appended as ",key=value" after the type and source.
      for(Iterator i = properties.keySet().iterator();i.hasNext();) {
        buf.append(',');
        String key = (String) i.next();
        buf.append(key);
        buf.append('=');
        buf.append(getProperty(key));
      }
    }
    buf.append(']');
    return buf.toString();
  }
}
