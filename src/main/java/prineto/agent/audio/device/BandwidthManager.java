package prineto.agent.audio.device;

import prineto.agent.audio.event.AudioEventSource;

/**
 * Switches outgoing bandwidth limiting on or off. As an event source it also carries listener
 * attachment and the open and close lifecycle.
 */
public interface BandwidthManager extends AudioEventSource {

  /** Enables the limitation of outgoing bandwidth if set to true or
      removes limitations if set to false. */
  public void setLimited(boolean limited);

}
