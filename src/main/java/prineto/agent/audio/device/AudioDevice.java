package prineto.agent.audio.device;

import java.io.IOException;

import prineto.agent.audio.event.AudioEventSource;

/**
 * The AudioDevice is the interface to the audio hardware and hides implementation details.
 * It provides input and output of audio data for the sources it holds, and
 * may send audio over the network through a transport set with setTransport().
 * @see AudioControl
 */
public interface AudioDevice extends AudioEventSource, VolumeLevelSource {

  //
  // Configuration
  //
  
  /**
   * Starts the audio device.
   * @throws IOException if the device could not be started.
   */
  public void start() throws IOException;

  /**
   * Stops the audio device.
   * @throws IOException if the device could not be stopped.
   */
  public void stop() throws IOException;

  /**
   * Checks if the audio device is running.
   * @return true if the device is running.
   */
  public boolean isRunning();

  /**
   * Sets the activity state of the device.
   * @return true if the request was successful.
   */
  public boolean setActive(boolean active);

  /**
   * Checks if the audio device is active.
   * @return true if the device is active.
   */
  public boolean isActive();

  /**
   * Sets the paused state of the audio device.
   * @return true if the request was successful.
   */
  public boolean setPaused(boolean paused);
  
  /** 
   * Checks if the device is paused.
   * @return true if the device is paused.
   */
  public boolean isPaused();
  
  /**
   * Gets the names of the properties.
   * @return the names of the properties for the device.
   */
  public String[] getNames();
  
  /**
   * Checks if a specific property exists.
   * @param name the name of property.
   * @return true if the property exists.
   */
  public boolean hasFeature(String name);

  /**
   * Sets a property.
   * @param name the name of the property to set.
   * @param obj the value to set the property to.
   * @return the resulting value of the property.
   */
  public Object setProperty(String name, Object obj);

  /**
   * Sets an integer property.
   * @param name the name of the integer property to set.
   * @param value the value to set the property to.
   * @return the resulting value of the property.
   */
  public int setIntProperty(String name, int value);

  /**
   * Sets a boolean property.
   * @param name the name of the boolean  property to set.
   * @param flag the value to set the property to.
   * @return the resulting value of the property.
   */
  public boolean setBooleanProperty(String name, boolean flag);

  /**
   * Gets a property.
   * @param name the name of the property to get.
   * @return the value of the property.
   */
  public Object getProperty(String name);

  /**
   * Gets an integer property.
   * @param name the name of the integer property to get.
   * @return the integer value of the property.
   */
  public int getIntProperty(String name);

  /**
   * Gets a boolean property.
   * @param name the name of the boolean property to get.
   * @return the boolean value of the property.
   */
  public boolean getBooleanProperty(String name);

  //
  // Data IO
  //

  /**
   * Represents the source data object.
   */
  public static class Source {

    /**
     * Index of the slot this source is stored from.
     */
    public int index;

    /**
     * The group number for this source, -1 when unset.
     */
    public int group = -1; // default

    /**
     * The source data.
     */
    public Object data;

    /**
     * The index of the source device.
     */
    public int channel;

    /**
     * True if muted.
     */
    public boolean muted;

    /**
     * The current device selection status of this source.
     */
    public boolean selected;

    /**
     * The current enabled status for this source.
     */
    public boolean enabled;  

    /**
     * The input volume for this source.
     */
    public int volume;
    
    /**
     * The balance for this input.
     */
    public int balance;
  }

  /**
   * A resource that keeps audio data.
   */
  public static interface AudioClip {
    /**
     * Clip state values. They are distinct small integers, not bit values like the AudioEvent type
     * codes.
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_ACTIVE = 1;
    public final static int STATE_DONE = 2;
    /**
     * Reads audio samples from this clip.
     * @return the number of bytes read.
     */
    public int read(byte[] buffer, int offset, int limit);
    /**
     * Writes audio samples to this clip.
     * @return true if the samples were written.
     */
    public boolean write(byte[] buffer, int offset, int limit);
    /**
     * Starts playing this clip.
     */
    public void play();
    /**
     * Stops this clip from playing.
     * @see #rewind
     */
    public void stop();
    /**
     * Rewinds this clip.
     * @see #read
     */
    public void rewind();
    /**
     * Gets the length in bytes of this clip.
     * @return the length in bytes of this clip.
     */
    public int getLength();
    /**
     * Checks whether the end of this clip is reached.
     * @return true if the end of this clip is reached.
     * @see #read
     */
    public boolean isEnded();
  }

  /**
   * Transport used to send audio data and control packets.
   */
  public static interface SendTransport {
    /**
     * Implemented by whatever is passed to setTransport(). Data and control packets go through
     * separate calls.
     */
    public void setThreadPriority(int priority);
    /**
     * Sends length bytes of data, starting at offset.
     */
    public void sendData(byte[] data, int offset, int length);
    /**
     * Sends length bytes of control data, starting at offset.
     */
    public void sendCtrl(byte[] data, int offset, int length);
  }
  
  /**
   * Sets the send transport.
   * @param transport the send transport to use.
   */
  public void setTransport(SendTransport transport);

  /**
   * Gets source data.
   * @param index the index of the source to get.
   * @return the source data at the specified index.
   * @see #getSourceAt
   */
  public Source getSource(int index);

  /**
   * Gets source data at a specific position.
   * @param pos the position of the source to get.
   * @return the source data at the specified position.
   * @see #getSource
   */
  public Source getSourceAt(int pos);
  
  /**
   * Finds the source data belonging to the specified slot.
   * @param slot the slot to find the source data in.
   * @return the source data in the specified slot.
   */
  public Source findSource(int slot);
  
  /**
   * Gets all sources.
   * @return the sources this device holds.
   */
  public Source[] getSources();
  
  /**
   * Checks if the slot number is selected.
   * @param slot the slot number to check.
   * @return true if the slot number is in selection.
   */
  public boolean isSourceSelected(int slot);

  /**
   * Selects a source.
   * @param slot the slot number to select.
   */
  public void selectSource(int slot);

  /**
   * Enable or disable the use of a source.
   * @param enabled true for enabled and false for disabled.
   * @param slot the slot number to set enabled for.
   */
  public void setSourceEnabled(boolean enabled, int slot);

  /**
   * Checks if this source is currently muted.
   * @param slot the slot number to be checked if muted.
   * @return true if the specified slot is muted.
   */
  public boolean isSourceMuted(int slot);

  /**
   * Mutes a source.
   * @param slot the slot number to set mute.
   */
  public void muteSource(int slot);

  /**
   * Gets the number of sources stored.
   * @return the number of sources this device holds.
   **/
  public int getSourceCount();

  /**
   * Writes the speaker output data and indicates the specified source.
   * 
   * @param channel the identifier of the source from which data originated.
   * @param data the array of samples to play
   * @param offset the start position to read from
   * @param length the number of samples to read
   */
  public void writeData(int channel, byte[] data, int offset, int length);

  /**
   * Reads data from the microphone input.
   * @param channel the index of the input to read from.
   * @param data the array to store the samples in
   * @param offset the start position to write to
   * @param length the number of samples to write
   */
  public void readData(int channel, byte[] data, int offset, int length);

  /**
   * Adds an audio clip to this audio device.
   * @param clip the audio clip to add.
   */
  public void addClip(AudioClip clip);
  /**
   * Removes an audio clip from this audio device.
   * @param clip the audio clip to remove.
   */
  public void removeClip(AudioClip clip);
  /**
   * Checks if this audio clip is added.
   */
  public boolean hasClip(AudioClip clip);
  /**
   * Plays this audio clip.
   * @param clip the audio clip to play.
   */
  public void playClip(AudioClip clip);
  /**
   * Flushes audio data.
   */
  public void flush();
  /**
   * Stops an audio clip.
   */
  public boolean stopClip(AudioClip clip);
}
