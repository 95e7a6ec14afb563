package prineto.agent.audio.event;

import prineto.agent.audio.AudioComponent;

/**
 * The VolumeSource interface contains the listener attachment methods
 * for the volume control.
 * @see #addVolumeListener
 * @see #removeVolumeListener
 * @see VolumeListener 
 */
public interface VolumeSource extends AudioComponent {

	  /**
	   * Adds a volume listener to this control.
	   * @param l the listener to add.
	   */
	  public void addVolumeListener(VolumeListener l);
	
	  /**
	   * Removes a volume listener to this control.
	   * @param l the listener to remove.
	   */
	  public void removeVolumeListener(VolumeListener l);
	  
}
