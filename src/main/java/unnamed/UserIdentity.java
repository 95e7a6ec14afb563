package unnamed;

import java.util.Vector;

/**
 * The user that AccessRestriction checks access for: a name and the
 * names of the groups the user belongs to.
 */
public class UserIdentity {

    public String name;
    /** Group names (String). */
    public Vector groups;

    public UserIdentity(String name, Vector groups) {
        this.name = name;
        this.groups = groups;
    }

    /**
     * Returns the user running this program, by the login name; no group
     * is known for it.
     */
    public static UserIdentity current() {
        return new UserIdentity(System.getProperty("user.name", "nobody"), new Vector());
    }
}
