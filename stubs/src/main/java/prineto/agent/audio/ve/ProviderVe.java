package prineto.agent.audio.ve;

import prineto.agent.audio.Provider;

/**
 * Stand-in for the audio provider that wraps a third-party voice engine, which can't be had here.
 * It hands the audio agent the project's own connection and mixer control, and for the device and
 * the volume meter the stand-ins beside it: a device on Java Sound (a generated tone and no output
 * where no line exists) that sends 8 kHz mu-law (RTP payload type 0) through the connection, and a
 * meter that reports the real levels of what is played.
 */
public class ProviderVe extends Provider {

  public ProviderVe() {
    super("Voice engine stand-in", 1.0, ProviderVe.class.getName());
  }

  public String resolveClass(String className) {
    if("prineto.agent.audio.device.AudioDevice".equals(className)) return AudioDeviceVe.class.getName();
    if("prineto.agent.audio.event.VolumeSource".equals(className)) return VolumeHandlerVe.class.getName();
    if("prineto.agent.audio.device.MixerControl".equals(className)) return "unnamed.MixerControlImpl";
    return null;
  }
}
