package prineto.agent.audio.ve;

import java.util.Vector;

import prineto.agent.audio.device.VolumeLevelSource;
import prineto.agent.audio.event.VolumeListener;
import prineto.agent.audio.event.VolumeListenerHandler;

/**
 * Stand-in for the volume meter of the third-party voice engine (see ProviderVe). Every 50 ms it
 * reads the level of its level source (the device: the loudest level being played) and, when it
 * changed, tells its listeners the level times the scale. Volume, mute, lock and fade are kept as
 * settings; a change of volume is told to the listeners as an adjustment.
 */
public class VolumeHandlerVe implements VolumeListenerHandler, Runnable {

  private final Vector listeners = new Vector();
  private VolumeLevelSource levelSource = null;
  private Thread thread = null;
  private float scale = 1.0f;
  private int volume = DEFAULT_VOLUME;
  private boolean muted = false;
  private boolean locked = false;
  private int lastLevel = -1;

  public void setLevelSource(VolumeLevelSource levelSource) {
    this.levelSource = levelSource;
    open();
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  public float getScale() {
    return scale;
  }

  public void setVolume(int volume) {
    this.volume = volume;
    VolumeListener[] all = listeners();
    for(int i = 0; i < all.length; i++) all[i].onVolumeAdjusted(volume);
  }

  public int getVolume2() {
    return volume;
  }

  public void setMuted(boolean xOn) {
    muted = xOn;
  }

  public void setLocked(boolean xOn) {
    locked = xOn;
  }

  public void setFade(boolean xFadeIn, int rampInSecs) {
    setVolume(xFadeIn ? DEFAULT_VOLUME : 0);
  }

  public void addVolumeListener(VolumeListener l) {
    if(!listeners.contains(l)) listeners.addElement(l);
  }

  public void removeVolumeListener(VolumeListener l) {
    listeners.removeElement(l);
  }

  private VolumeListener[] listeners() {
    VolumeListener[] all = new VolumeListener[listeners.size()];
    listeners.copyInto(all);
    return all;
  }

  public void run() {
    while(thread == Thread.currentThread()) {
      VolumeLevelSource source = levelSource;
      int level = source == null ? 0 : (int) (source.getVolumeLevel() * scale);
      if(level != lastLevel) {
        lastLevel = level;
        VolumeListener[] all = listeners();
        for(int i = 0; i < all.length; i++) all[i].onVolumeChanged(level);
      }
      try {
        Thread.sleep(50);
      }
      catch(InterruptedException e) {
        return;
      }
    }
  }

  public synchronized void open() {
    if(thread != null) return;
    thread = new Thread(this, "volume meter");
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void close() {
    thread = null;
  }

  public double getVolume() {
    return 1.0;
  }

  public String getName2() {
    return "Volume meter stand-in";
  }

  public String getValue(String prop) {
    return "Reports the levels of what is played.";
  }

  public void appendInfo(StringBuffer buffer, String delim) {
    if(buffer == null) return;
    buffer.append(delim).append(getName2()).append(": level ").append(lastLevel).append(", volume ").append(volume)
      .append(", muted ").append(muted).append(", locked ").append(locked).append(", listeners ")
      .append(listeners.size()).append('\n');
  }
}
