package prineto.agent.audio.device;

import prineto.agent.audio.AudioComponent;

/**
 * Bridged class for having levels and gains
 */
public interface VolumeLevelSource extends AudioComponent {
	
	/**
	 * Gets volume level.
	 * @return the volume level.
	 */
	public int getVolumeLevel();

	/**
	 * Gets the level of the given item.
	 * @return the level.
	 */
	public int getLevelOf(int n);
}
