package ice.pilots.html4;

import javax.swing.text.AttributeSet;

/**
 * Stand-in for the browser engine's HTML DOM element (the engine itself is not in this tree), over
 * the attributes of a Swing HTML element.
 */
public class DElement extends DNode {

    private AttributeSet attributes;

    DElement(DNode parent, AttributeSet attributes) {
        super(parent);
        this.attributes = attributes;
    }

    /** The value of an attribute (an HTML.Attribute, or the name of one Swing has no key for), or null. */
    String attribute(Object name) {
        Object value = attributes.getAttribute(name);
        return value == null ? null : value.toString();
    }
}
