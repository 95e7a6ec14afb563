package prineto.agent.audio.device;

import prineto.agent.audio.event.AudioEventSource;

/**
 * Controls level, mute, enable state and operation mode of the audio lines, plus named
 * configuration properties. The typed property setters return the resulting value, which callers
 * should use in place of the requested one. The boolean setters report whether the request took
 * effect.
 */
public interface AudioControl extends AudioEventSource {

  /** 
   * Set volume for given line in percent. 
   * @param record selects the recording or the playback line.
   * @param volumes the volumes for the line.
   * @return true if the request was performed successfully, false otherwise.
   */
  public boolean setLevels(boolean record, int[] volumes);
  
  /** Set mute for all lines.*/
  public boolean setMute(boolean muted);

  /** Set the enabled state of the audio.*/
  public boolean setEnabled(boolean enable);

  /** Returns whether audio is muted.*/
  public boolean isMuted();
  
  /** Returns whether audio is enabled or not.*/
  public boolean isOn();
  
  /** Gets volumes for given line in percent. */
  public int[] getLevels();
  
  /** Set volume for given line in percent. */
  public void setLevel(boolean record, int percent);

  /** Set the operation mode, for example in an simplex case to send or receive exclusively.
   *  @param mode the mode of operation.
   *  @return true if the mode was set, false if the device did not support it
   */
  public boolean setMode(int mode);

  //
  // Configuration Properties
  //
  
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
  public boolean hasControl(String name);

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

}
