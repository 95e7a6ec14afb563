package prineto.agent.audio;

/**
 * An audio component. All objects resembling a part of the audio subsystem
 * in the audio agent implements this interface.
 *
 * @see AudioAgent
 */
public interface AudioComponent {

  /**
   * Closes the audio component.
   */
  public void close();

  /**
   * Opens the audio component.
   */
  public void open();

  /**
   * Gets a printable text representation of the audio component.
   * @param buffer the string buffer to append information to.
   * @param delim the delimiter or prefix to print before each item.
   */
  public void appendInfo(StringBuffer buffer, String delim);
  /**
   * These three methods are required of every component, including the agent and every interface
   * that extends this one.
   */
  public double getVolume();
  public String getValue(String prop);
  public String getName2();
}
