package ice.pilots.html4;

import javax.swing.text.AttributeSet;

/**
 * Stand-in for the browser engine's DOM anchor (the engine itself is not in this tree): an
 * &lt;a&gt; element, whose click opens its href.
 */
public class DAnchorElement extends DElement {

    DAnchorElement(DNode parent, AttributeSet attributes) {
        super(parent, attributes);
    }
}
