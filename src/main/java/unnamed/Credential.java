package unnamed;

/** Contains user credentials.
  *
  */
public class Credential {

  /**
    * Username for authentication.
    */
  private String username = null;

  /**
    * Realm for which the username is valid.
    */
  private String realm = null;

  /**
    * Password for this username.
    */
  private String password = null;

  /**
    * Default constructor.
    */
  public Credential() {}

  /**
    * Sets username.
    *
    * @param u
    *	new username
    */
  public void setUsername(String u) { username = u; }

  /**
    * Sets realm.
    *
    * @param r
    *	new realm
    */
  public void setRealm(String r) { realm = r; }

  /**
    * Sets password.
    *
    * @param p
    *	new password
    */
  public void setPassword(String p) { password = p; }

  /**
    * Gets username.
    *
    * @return username
    */
  public String getUsername() { return username; }

  /**
    * Gets realm.
    *
    * @return realm
    */
  public String getRealm() { return realm; }

  /**
    * Gets password.
    *
    * @return password
    */
  public String getPassword() { return password; }

  /**
    * toString.
    */
  public String toString() {
    // Each field that is set gets its own line in the output, and the password is printed when
    // present.
    String s = "<User \n";
    if (username != null) {
      s += "name=\"" + username + "\"\n"; }
    // Null fields are left out entirely rather than printed empty. A null realm is what
    // CredentialManager stores as a wildcard.
    if (realm != null) {
      s += "realm=\"" + realm + "\"\n"; }
    if (password != null) {
      s += "password=\"" + password + "\"\n"; }
    s += "/>\n";
    return s;
  }
}
