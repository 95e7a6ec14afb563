/*
 * Pairs an integer id with an optional label, and displays as the label when one is set, otherwise
 * as Formatter.lookupName's result for the id.
 */
package unnamed;

public class ComboItem {

    public Integer id;
    public String label;

    public ComboItem(Integer i) {
        this(i, null);
    }

    public ComboItem(Integer i, String l) {
        id = i;
        label = l;
    }

    public String toString() {
        if (label != null) {
            return label;
        } else {
            return Formatter.lookupName(id, Constants2.DEFAULT_NAME, true);
        }
    }
    
};
