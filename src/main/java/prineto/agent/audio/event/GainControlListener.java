package prineto.agent.audio.event;

/**
 * The GainControlListener interface provides the event listener method
 * for this gain control event source.
 * @see GainControlSource
 */
public interface GainControlListener {
  
  /**
   * Called when the gain changed.
   * @param mixer the mixer having a changed gain level.
   * @param lineIndex the line index
   * @param controlIndex the control index
   * @param level the level
   */
  public void onGainChanged(Object mixer, int lineIndex, int controlIndex, int level);

  /**
   * Called when the level of the mixer has changed.
   * @param mixer the mixer having a changed level.
   * @param line the line
   * @param control the control
   * @param level the level
   */
  public void onLevelChanged(Object mixer, int line, int control, int level);
}
