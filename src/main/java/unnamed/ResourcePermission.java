package unnamed;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * Permission to read or write a resource, named by its path. A name
 * ending in '/' covers every path below it, so "/" covers all absolute
 * paths; any other name covers only itself. Actions are "read" and
 * "write", comma separated.
 */
public final class ResourcePermission extends Permission {

    public static final int READ = 1;
    public static final int WRITE = 2;

    private final int mask;

    public ResourcePermission(String path, String actions) {
        super(path);
        mask = parseActions(actions);
    }

    private static int parseActions(String actions) {
        int m = 0;
        StringTokenizer st = new StringTokenizer(actions, ", ");
        while (st.hasMoreTokens()) {
            String action = st.nextToken().toLowerCase();
            if (action.equals("read"))
                m |= READ;
            else if (action.equals("write"))
                m |= WRITE;
            else
                throw new IllegalArgumentException("invalid action: " + action);
        }
        return m;
    }

    /** Returns the actions as READ and WRITE bits. */
    public int getActionMask() {
        return mask;
    }

    /** Tells whether this permission's path covers the other's. */
    public boolean covers(ResourcePermission other) {
        String path = getName();
        if (path.endsWith("/"))
            return other.getName().startsWith(path);
        return other.getName().equals(path);
    }

    public boolean implies(Permission p) {
        if (!(p instanceof ResourcePermission))
            return false;
        ResourcePermission other = (ResourcePermission) p;
        return (mask & other.mask) == other.mask && covers(other);
    }

    public String getActions() {
        if (mask == (READ | WRITE))
            return "read,write";
        if (mask == WRITE)
            return "write";
        if (mask == READ)
            return "read";
        return "";
    }

    public PermissionCollection newPermissionCollection() {
        return new PermissionList();
    }

    public boolean equals(Object o) {
        if (!(o instanceof ResourcePermission))
            return false;
        ResourcePermission other = (ResourcePermission) o;
        return mask == other.mask && getName().equals(other.getName());
    }

    public int hashCode() {
        return getName().hashCode() ^ mask;
    }
}
