package prineto.agent.audio.event;

import java.util.EventListener;

/**
 * The AudioEventListener interface forwards the AudioEvent to event
 * handlers.
 *
 */
public interface AudioEventListener extends EventListener {

  /**
   * forwards the AudioEvent to event handlers.
   */
  public void onAudioEvent(AudioEvent ev);
}
