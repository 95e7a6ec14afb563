package prineto.agent.audio.event;

import prineto.agent.audio.device.VolumeLevelSource;

/**
 * Volume control bound to a VolumeLevelSource through setLevelSource, with scale, mute, lock and
 * fade settings.
 */
public interface VolumeListenerHandler extends VolumeSource {

	/**
	 * Constants shared by implementations; the interface itself does not use them.
	 */
	public final static int DEFAULT_VOLUME = 125;
	public final static float SCALE_FACTOR = 28.34f;
	
	/**
	 * Sets the level source for this volume control
	 * @param levelSource Level source to use
	 */
	public void setLevelSource(VolumeLevelSource levelSource);

	/**
	 * Sets the volume scale for this volume control
	 * @param scale the scale
	 */
	public void setScale(float scale);
  
	/**
	 * Gets the volume scale for this volume control
	 * @return the scale
	 */
	public float getScale();
	
	/**
	 * Sets the volume for the defined levelSource
	 * @param volume The volume value to set the volume to
	 */
	public void setVolume(int volume);
	
	/**
	 * Query for the volume for the defined levelSource
	 * @return the volume value
	 */
	public int getVolume2();
	  
	/**
	 * Sets the mute state for the defined levelSource
	 * @param xOn State of volume, muted if true
	 */
	public void setMuted(boolean xOn);

	/**
	 * Locks or unlocks control
	 */
	public void setLocked(boolean xOn);
	  
	/**
	 * Sets the fade state for the defined levelSource
	 * @param xFadeIn true to fade in, false to fade out
	 * @param rampInSecs the ramp time in seconds
	 */
	public void setFade(boolean xFadeIn, int rampInSecs);

}
