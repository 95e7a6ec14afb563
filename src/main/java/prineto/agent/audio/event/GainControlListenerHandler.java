package prineto.agent.audio.event;

/**
 * The GainControlListenerHandler extends GainControlSource and provides additional
 * methods for processing of onLevelChanged() and onGainChanged().
 */
public interface GainControlListenerHandler extends GainControlSource {

  /**
   * Called when the gain changed.
   */
  public void onGainChanged(Object mixer, int lineIndex, int controlIndex, int newValue);

  /**
   * Called when the level changed.
   * @param mixer the mixer having a changed level.
   */
  public void onLevelChanged(Object mixer, int lineIndex, int controlIndex, int newValue);
}
