package unnamed;

/** Takes the messages a VNC server sends, e.g. to pass them on to the
  * remote viewers of the shared screen.
  */
public interface ClientListener {

    /** A message from the server: update, colour map, bell or cut text. */
    public void sendMessage(RFBMessage m);

}
