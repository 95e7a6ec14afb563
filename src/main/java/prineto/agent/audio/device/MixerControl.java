package prineto.agent.audio.device;

import prineto.agent.audio.event.AudioEventSource;
import prineto.agent.audio.event.GainControlSource;

/**
 * Combines AudioEventSource with GainControlSource, so both audio event listeners and gain
 * listeners attach here. Lines and controls are addressed by int index.
 */
public interface MixerControl extends AudioEventSource, GainControlSource {

  /** Returns the total amount of mixer lines. */
  public int getLineCount();
  
  /** Returns the type of the given line. */
  public int getLineType(int line);
  
  /** Returns the number of controls (faders + combos)*/
  public int getControlCount();
  
  /** Points to the Combo control used to switch active mixer.*/
  public int getMixerIndex();
  
  /** Returns the index used for lookups on native layer for this line */
  public int getLineIndex(int i);
  
  /** Returns the number of fixed controls for recording*/
  public int getRecordCount();
  
  /** Returns the name of the given line. */
  public String getLineName(int line);  
  
  /** Returns the name for controlIndex, which belongs to the lineIndex 
   */
  public String getControlName(int lineIndex, int controlIndex);
  
  /** Returns the description of this line */
  public String getLineDescription(int line);
  
  /** Returns the description of this control */
  public String getControlDescription(int control);
  
  /** Returns the value of the control of the given line. */
  public String getControlValue(int line, int control);
  
  /** Returns the name of a record function. */
  public String getRecordName(int record);
  
  /**
   * Record counterpart of getPlaybackIndexes.
   */
  public int[] getRecordIndexes();
  
  /** Returns the indexes of the playback controls. */
  public int[] getPlaybackIndexes();
  
  /**Returns the indices for this line */
  public int[] getLineIndexes(int line);

  /**
   * 
   * @param line the line associated with this control
   * @return array containing the indexes into which controls this line is linked to.
   */
  public int[] getLineControls(int line);

  // Setter functions
  /** Selects a record function. */
  public void selectRecord(int record);

  /**
   * Playback counterpart of selectRecord; getSelectedPlayback reports the choice.
   */
  public void selectPlayback(int playback);
  
  /**
   * Reverses selectRecord for the given record function.
   */
  public void unselectRecord(int rec);
  
  /**
   * Reverses selectPlayback for the given playback function.
   */
  public void unselectPlayback(int play);
  
  /** Returns the selected record function*/
  public int getSelectedRecord();
  
  /** Returns the level of the given record function*/
  public int getRecordLevel(int record);

  /** Returns the index number of the selected playback fader */
  public int getSelectedPlayback();
  
  /** Returns the level of the selected playback fader */
  public int getPlaybackLevel();
  
  /** Returns the control index associated with a playback function */
  public int getPlaybackIndex(int play);
  
  /**
   * Record counterpart of getPlaybackIndex, but it takes no function argument.
   */
  public int getRecordIndex();
  
  public int getRecordMute();
  
  public int getPlaybackMute();
  
  /** Returns the record balance value */
  public int getRecordBalance(); 
  
  /** Returns the playback balance value*/
  public int getPlaybackBalance();
  
  // Generic gain fader interface

  /** Notifies a gain change of a control of a line. */
  public void notifyGainChanged(Object mixer, int lineIndex, int controlIndex, int level);
  
  /** Interface for applications wanting to be notified on gain changes
      @param controlListener the listener to attach
      @param controlIndex the control index of the control to listen to */
  public void attachControl(Object controlListener, int controlIndex);
  
  /** Detaches from the control that the caller was listening to
      @param controlListener the listener to detach
      @param controlIndex the control to detach from*/
  public void detachControl(Object controlListener, int controlIndex);
  
  /** Returns the level of a control of a line.
      @param lineIndex one of the lines
      @param controlIndex one of the controls
      @return the level
  */
  public int getLevelByLine(int lineIndex, int controlIndex);
  
  /**
   * Unlike getMinLevel, this takes no line or control, so one maximum applies to all of them.
   */
  public int getMaxLevel();

  /** Notifies a level change of a control of a line. */
  public void notifyLevelChanged(Object mixer, int lineIndex, int controlIndex, int level);
  
  /** Returns the minimum level of a control of a line. */
  public int getMinLevel(int lineIndex, int controlIndex);
  
  /**
   * Like getMaxLevel, the default level is not tied to a line or control.
   */
  public int getDefaultLevel();
  
}
