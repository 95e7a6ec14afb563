package prineto.agent.audio.ve;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventListener;
import unnamed.EventDispatcherImpl;

/**
 * Stand-in for the sound device of the third-party voice engine (see ProviderVe). It captures
 * 8 kHz 16-bit mono from Java Sound's microphone line, or, where none exists, generates a 400 Hz
 * tone; while active it encodes each 20 ms frame as mu-law and hands it to the send transport.
 * What the connection receives (writeData) is decoded and played to Java Sound's speaker line,
 * or to nowhere where none exists. The levels of what is played (peak, 0..100) are the volume
 * levels the meter reads.
 */
public class AudioDeviceVe implements AudioDevice, Runnable {

  /** Samples in a 20 ms frame at 8 kHz. */
  public static final int FRAME = 160;
  /** A level older than this (ms) has faded to 0. */
  private static final int LEVEL_HOLD = 200;

  private static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

  private final EventDispatcherImpl dispatcher = new EventDispatcherImpl();
  private final Vector sources = new Vector();
  /** Slot to long[] {level, time of the frame}. */
  private final Hashtable levels = new Hashtable();
  private final Vector clips = new Vector();

  private SendTransport transport = null;
  private TargetDataLine input = null;
  private SourceDataLine output = null;
  private Thread thread = null;
  private boolean active = false;
  private boolean paused = false;
  private byte[] lastFrame = new byte[FRAME * 2];
  private int inputLevel = 0;

  //
  // Start and stop
  //

  public synchronized void start() throws IOException {
    if(thread != null) return;
    input = (TargetDataLine) openLine(TargetDataLine.class);
    output = (SourceDataLine) openLine(SourceDataLine.class);
    thread = new Thread(this, "audio device");
    thread.setDaemon(true);
    thread.start();
  }

  private static Object openLine(Class type) {
    try {
      if(type == TargetDataLine.class) {
        TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT);
        line.open(FORMAT);
        line.start();
        return line;
      }
      SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT);
      line.open(FORMAT);
      line.start();
      return line;
    }
    catch(Throwable t) {
      return null; // no such line here
    }
  }

  public synchronized void stop() throws IOException {
    thread = null;
    if(input != null) input.close();
    if(output != null) output.close();
    input = null;
    output = null;
  }

  public boolean isRunning() {
    return thread != null;
  }

  public boolean setActive(boolean active) {
    this.active = active;
    return true;
  }

  public boolean isActive() {
    return active;
  }

  public boolean setPaused(boolean paused) {
    this.paused = paused;
    return true;
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * Captures (or generates) a frame every 20 ms and, while active, sends it.
   */
  public void run() {
    byte[] pcm = new byte[FRAME * 2];
    byte[] ulaw = new byte[FRAME];
    long next = System.currentTimeMillis();
    int n = 0;
    while(thread == Thread.currentThread()) {
      TargetDataLine in = input;
      if(in != null) {
        for(int got = 0; got < pcm.length && in.isOpen();) got += in.read(pcm, got, pcm.length - got);
      }
      else {
        for(int i = 0; i < FRAME; i++, n++) {
          int s = (int) (8000 * Math.sin(2 * Math.PI * 400 * n / 8000.0));
          pcm[2 * i] = (byte) s;
          pcm[2 * i + 1] = (byte) (s >> 8);
        }
        next += 20;
        long wait = next - System.currentTimeMillis();
        if(wait > 0) {
          try { Thread.sleep(wait); } catch(InterruptedException e) { return; }
        }
        else if(wait < -200) next = System.currentTimeMillis();
      }
      int peak = 0;
      for(int i = 0; i < FRAME; i++) {
        int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        peak = Math.max(peak, Math.abs(s));
        ulaw[i] = encode(s);
      }
      inputLevel = peak * 100 / 32768;
      System.arraycopy(pcm, 0, lastFrame, 0, pcm.length);
      SendTransport t = transport;
      if(active && t != null) t.sendData(ulaw, 0, FRAME);
    }
  }

  //
  // Data IO
  //

  public void setTransport(SendTransport transport) {
    this.transport = transport;
  }

  /**
   * Decodes and plays mu-law samples of a source, keeping their level.
   */
  public void writeData(int channel, byte[] data, int offset, int length) {
    Source source = findSource(channel);
    if(source == null) source = addSource(channel);
    if(source.muted || !source.enabled) return;
    byte[] pcm = new byte[length * 2];
    int peak = 0;
    for(int i = 0; i < length; i++) {
      int s = decode(data[offset + i]);
      peak = Math.max(peak, Math.abs(s));
      pcm[2 * i] = (byte) s;
      pcm[2 * i + 1] = (byte) (s >> 8);
    }
    levels.put(new Integer(channel), new long[] {peak * 100 / 32768, System.currentTimeMillis()});
    SourceDataLine out = output;
    if(out != null && out.available() >= pcm.length) out.write(pcm, 0, pcm.length);
  }

  /**
   * Copies the last frame captured (16-bit little-endian samples).
   */
  public void readData(int channel, byte[] data, int offset, int length) {
    System.arraycopy(lastFrame, 0, data, offset, Math.min(length, lastFrame.length));
  }

  public void flush() {
    SourceDataLine out = output;
    if(out != null) out.flush();
  }

  //
  // Levels
  //

  /** The loudest level being played now. */
  public int getVolumeLevel() {
    int max = 0;
    Object[] slots = levels.keySet().toArray();
    for(int i = 0; i < slots.length; i++) max = Math.max(max, getLevelOf(((Integer) slots[i]).intValue()));
    return max;
  }

  /** The level being played now of the source in the given slot. */
  public int getLevelOf(int slot) {
    long[] level = (long[]) levels.get(new Integer(slot));
    if(level == null || System.currentTimeMillis() - level[1] > LEVEL_HOLD) return 0;
    return (int) level[0];
  }

  /** The level of the frame last captured. */
  public int getInputLevel() {
    return inputLevel;
  }

  //
  // Sources
  //

  private synchronized Source addSource(int slot) {
    Source source = findSource(slot);
    if(source != null) return source;
    source = new Source();
    source.index = slot;
    source.channel = sources.size();
    source.enabled = true;
    sources.addElement(source);
    AudioEvent e = new AudioEvent(this, AudioEvent.SSRC_CREATE);
    e.setProperty(AudioEvent.SSRC_KEY, new Integer(slot));
    dispatcher.dispatch(e);
    return source;
  }

  public Source getSource(int index) {
    return findSource(index);
  }

  public synchronized Source getSourceAt(int pos) {
    return pos >= 0 && pos < sources.size() ? (Source) sources.elementAt(pos) : null;
  }

  public synchronized Source findSource(int slot) {
    for(int i = 0; i < sources.size(); i++) {
      Source s = (Source) sources.elementAt(i);
      if(s.index == slot) return s;
    }
    return null;
  }

  public synchronized Source[] getSources() {
    Source[] all = new Source[sources.size()];
    sources.copyInto(all);
    return all;
  }

  public boolean isSourceSelected(int slot) {
    Source s = findSource(slot);
    return s != null && s.selected;
  }

  public void selectSource(int slot) {
    addSource(slot).selected = true;
  }

  public void setSourceEnabled(boolean enabled, int slot) {
    addSource(slot).enabled = enabled;
  }

  public boolean isSourceMuted(int slot) {
    Source s = findSource(slot);
    return s != null && s.muted;
  }

  public void muteSource(int slot) {
    addSource(slot).muted = true;
  }

  public int getSourceCount() {
    return sources.size();
  }

  //
  // Clips
  //

  public void addClip(AudioClip clip) {
    if(!clips.contains(clip)) clips.addElement(clip);
  }

  public void removeClip(AudioClip clip) {
    clips.removeElement(clip);
  }

  public boolean hasClip(AudioClip clip) {
    return clips.contains(clip);
  }

  /** Plays the clip's 16-bit samples to the speaker line, if there is one. */
  public void playClip(AudioClip clip) {
    clip.rewind();
    clip.play();
    byte[] data = new byte[Math.max(0, clip.getLength())];
    int n = clip.read(data, 0, data.length);
    SourceDataLine out = output;
    if(out != null && n > 0) out.write(data, 0, n - (n & 1));
    clip.stop();
  }

  public boolean stopClip(AudioClip clip) {
    clip.stop();
    return hasClip(clip);
  }

  //
  // Properties: the stand-in has no device features
  //

  public String[] getNames() {
    return new String[0];
  }

  public boolean hasFeature(String name) {
    return false;
  }

  public Object setProperty(String name, Object obj) {
    return null;
  }

  public int setIntProperty(String name, int value) {
    return value;
  }

  public boolean setBooleanProperty(String name, boolean flag) {
    return flag;
  }

  public Object getProperty(String name) {
    return null;
  }

  public int getIntProperty(String name) {
    return 0;
  }

  public boolean getBooleanProperty(String name) {
    return false;
  }

  //
  // Events and AudioComponent
  //

  public void addAudioEventListener(AudioEventListener listener) {
    dispatcher.addAudioEventListener(listener);
  }

  public void removeAudioEventListener(AudioEventListener listener) {
    dispatcher.removeAudioEventListener(listener);
  }

  public void open() {
    dispatcher.open();
  }

  public void close() {
    try {
      stop();
    }
    catch(IOException e) {
      // nothing to release
    }
    dispatcher.close();
  }

  public double getVolume() {
    return 1.0;
  }

  public String getName2() {
    return "Audio device stand-in";
  }

  public String getValue(String prop) {
    return "Captures from " + (input != null ? "the microphone line" : "a generated tone")
      + ", plays to " + (output != null ? "the speaker line" : "nowhere") + ".";
  }

  public void appendInfo(StringBuffer buffer, String delim) {
    if(buffer == null) return;
    buffer.append(delim).append(getName2()).append(": ").append(getValue(null)).append('\n');
    buffer.append(delim).append("  + running ").append(isRunning()).append(", active ").append(active)
      .append(", input level ").append(inputLevel).append(", output level ").append(getVolumeLevel())
      .append(", sources ").append(sources.size()).append('\n');
  }

  //
  // G.711 mu-law
  //

  static byte encode(int sample) {
    int sign = (sample >> 8) & 0x80;
    if(sign != 0) sample = -sample;
    if(sample > 32635) sample = 32635;
    sample += 0x84;
    int exponent = 7;
    for(int mask = 0x4000; (sample & mask) == 0 && exponent > 0; exponent--, mask >>= 1);
    int mantissa = (sample >> (exponent + 3)) & 0x0F;
    return (byte) ~(sign | (exponent << 4) | mantissa);
  }

  static int decode(byte ulaw) {
    int u = ~ulaw & 0xFF;
    int exponent = (u >> 4) & 0x07;
    int sample = ((((u & 0x0F) << 3) + 0x84) << exponent) - 0x84;
    return (u & 0x80) != 0 ? -sample : sample;
  }
}
