package unnamed;

import java.util.EventObject;

/**
 * A change in an editing panel, sent to EditListeners: the panel's id for the change, what the
 * input now gives (an edited SessionDescription, a chosen File, or null) and whether it is valid.
 */
public class EditEvent extends EventObject {

    private int id;
    private Object value;
    private boolean valid;

    public EditEvent(Object source, int id, Object value, boolean valid) {
        super(source);
        this.id = id;
        this.value = value;
        this.valid = valid;
    }

    public int getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public boolean isValid() {
        return valid;
    }
}
