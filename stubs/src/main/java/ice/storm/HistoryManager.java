package ice.storm;

import java.net.URL;
import java.util.Hashtable;

/**
 * Stand-in for the browser engine's history manager (the engine itself is not in this tree): the
 * location each viewport shows.
 */
public class HistoryManager {

    private Hashtable current = new Hashtable();

    /** The location the viewport with this id shows, or null before it shows one. */
    public URL getCurrentLocation(String viewportId) {
        return (URL) current.get(viewportId);
    }

    void setCurrentLocation(String viewportId, URL location) {
        current.put(viewportId, location);
    }

    void forget(String viewportId) {
        current.remove(viewportId);
    }
}
