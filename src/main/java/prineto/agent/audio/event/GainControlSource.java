package prineto.agent.audio.event;

import prineto.agent.audio.AudioComponent;

/**
 * The GainControlSource interface contains the listener attachment methods
 * for the gain control.
 * @see #addGainControlListener
 * @see #removeGainControlListener
 * @see GainControlListener 
 */
public interface GainControlSource extends AudioComponent {

  /**
   * Adds a gain control listener to this event source.
   * @param listener the listener to add.
   */
  public void addGainControlListener(GainControlListener listener);

  /**
   * Removes a gain control listener to this event source.
   * @param listener the listener to remove.
   */
  public void removeGainControlListener(GainControlListener listener);
}
