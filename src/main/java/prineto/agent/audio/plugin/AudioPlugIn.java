package prineto.agent.audio.plugin;

import prineto.agent.audio.AudioComponent;

/**
 * An optional part of the audio agent, named in the "mstar.audio.plugin" system property and
 * created through the installed provider. The agent keeps it under its plug-in name and runs it
 * on a thread of its own.
 *
 * @see prineto.agent.audio.AudioAgent#getPlugIn
 */
public interface AudioPlugIn extends AudioComponent, Runnable {

  /**
   * Gets the name the agent keeps this plug-in under.
   * @return the name of the plug-in.
   */
  public String getPlugInName();
}
