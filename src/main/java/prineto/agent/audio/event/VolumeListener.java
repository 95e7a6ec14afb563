package prineto.agent.audio.event;

import java.util.EventListener;

/**
 * The VolumeListener interface provides the event listener method
 * for this volume event source.
 * @see VolumeSource
 */
public interface VolumeListener extends EventListener {

	  /**
	   * Called when the volume is changed.
	   * @param level the new volume level.
	   */
	public void onVolumeChanged(int level);
	
	  /**
	   * Called when the volume is adjusted.
	   * @param level the new volume level.
	   */
	public void onVolumeAdjusted(int level);
	
}
