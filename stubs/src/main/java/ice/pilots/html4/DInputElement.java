package ice.pilots.html4;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

/**
 * Stand-in for the browser engine's DOM form input (the engine itself is not in this tree): an
 * &lt;input&gt; element, as its attributes give it.
 */
public class DInputElement extends DElement {

    DInputElement(DNode parent, AttributeSet attributes) {
        super(parent, attributes);
    }

    /** The input type in lower case, "text" when none is given. */
    public String getType() {
        String type = attribute(HTML.Attribute.TYPE);
        return type == null ? "text" : type.toLowerCase();
    }

    public String getValue() {
        return attribute(HTML.Attribute.VALUE);
    }

    public boolean getDisabled() {
        return attribute("disabled") != null;
    }
}
