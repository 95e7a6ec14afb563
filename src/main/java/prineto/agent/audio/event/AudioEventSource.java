package prineto.agent.audio.event;

import prineto.agent.audio.AudioComponent;

/**
 * The AudioEventSource defines the stub methods to attach and
 * detach audio event listeners.
 *
 * @see AudioEventListener
 */
public interface AudioEventSource extends AudioComponent {

  /**
   * Adds an audio event listener to this event source.
   * @param listener the listener to add.
   */
  public void addAudioEventListener(AudioEventListener listener);

  /**
   * Removes an audio event listener to this event source.
   * @param listener the listener to remove.
   */
  public void removeAudioEventListener(AudioEventListener listener);
}
