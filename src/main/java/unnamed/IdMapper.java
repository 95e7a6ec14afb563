package unnamed;

import java.util.Hashtable;

/**
 * Who is behind a whiteboard stamp (Operation.stamp, the first value of an item's key): the name,
 * alias and host of each participant, as the session learns them, and the stamp that another id
 * of a participant stands for.
 */
public class IdMapper {

    public static final String NAME_UNKNOWN = Messages.getBundle().getString("wbUnknownName");
    public static final String ALIAS_UNKNOWN = "";
    public static final String HOST_UNKNOWN = "";

    private static final IdMapper instance = new IdMapper();

    private final Hashtable names = new Hashtable();
    private final Hashtable ids = new Hashtable();

    public static IdMapper getInstance() {
        return instance;
    }

    /** Records what is known of a participant; null for a part not known. */
    public void register(int id, String name, String alias, String host) {
        names.put(new Integer(id), new String[] {
            name != null ? name : NAME_UNKNOWN,
            alias != null ? alias : ALIAS_UNKNOWN,
            host != null ? host : HOST_UNKNOWN});
    }

    /** Records that another id of a participant stands for its stamp. */
    public void setMapping(int otherId, int id) {
        ids.put(new Integer(otherId), new Integer(id));
    }

    /** The stamp an id stands for, or the id itself. */
    public int map(int otherId) {
        Integer id = (Integer)ids.get(new Integer(otherId));
        return id != null ? id.intValue() : otherId;
    }

    private String part(int id, int index, String unknown) {
        String[] entry = (String[])names.get(new Integer(id));
        return entry != null ? entry[index] : unknown;
    }

    public String getName(int id) {
        return part(id, 0, NAME_UNKNOWN);
    }

    public String getAlias(int id) {
        return part(id, 1, ALIAS_UNKNOWN);
    }

    public String getHost(int id) {
        return part(id, 2, HOST_UNKNOWN);
    }

    /** The best known name: the name, else the alias, else the host, else NAME_UNKNOWN. */
    public String lookup(int id) {
        String name = getName(id);
        if (name.equals(NAME_UNKNOWN)) {
            name = getAlias(id);
            if (name.equals(ALIAS_UNKNOWN)) {
                name = getHost(id);
                if (name.equals(HOST_UNKNOWN)) {
                    name = NAME_UNKNOWN;
                }
            }
        }
        return name;
    }
}
