package prineto.agent.audio.event;

/**
 * The AudioEventDispatcher interface containes the dispatch method which is used to
 * forward AudioEvent objects to all listeners attached to an AudioEventSource.
 */
public interface AudioEventDispatcher extends AudioEventSource {

  /**
   * Dispatch an AudioEvent.
   * @param event the audio event dispatch
   */
  public void dispatch(AudioEvent event);
}
