package unnamed;

/** Gives the password for VNC authentication when none was given beforehand,
  * e.g. by asking the user.
  */
public interface PasswordSource {

    /** The password bytes, or null if there is none. */
    public byte[] getPassword();

}
