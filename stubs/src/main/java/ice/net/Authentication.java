package ice.net;

/**
 * Stand-in for the browser engine's authentication request (the engine itself is not in this
 * tree): a site and realm asking for a user name and password, which a listener fills in or gives
 * up on.
 */
public class Authentication {

    private String location;
    private String realm;
    String userName;
    String password;
    boolean giveUp;

    Authentication(String location, String realm) {
        this.location = location;
        this.realm = realm;
    }

    /** The site asking, as host or host:port. */
    public String getLocation() {
        return location;
    }

    /** The realm the site names, or null. */
    public String getRealm() {
        return realm;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGiveUp(boolean giveUp) {
        this.giveUp = giveUp;
    }
}
