package unnamed;

/** An RFB protocol message. Its type number is the one on the wire; server
  * messages (update 0, colour map 1, bell 2, cut text 3) and client messages
  * (set pixel format 0, set encodings 2, update request 3, key 4, pointer 5,
  * cut text 6) each number on their own. A bell is a plain RFBMessage of type 2.
  */
public class RFBMessage {

    public int messageType;

    public RFBMessage(int messageType) {
        this.messageType = messageType;
    }

}
