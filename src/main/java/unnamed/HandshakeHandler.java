package unnamed;

import java.io.IOException;

/** Opens a session with an RFB server: version, authentication and
  * initial data.
  */
public interface HandshakeHandler {

    /** Run the handshake and return the server's initial data.
      * The password, if null, is asked from the password source.
      */
    public PixelFormat handshake(byte[] password, PasswordSource passwordProvider) throws IOException;

}
