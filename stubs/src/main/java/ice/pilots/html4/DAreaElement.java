package ice.pilots.html4;

import javax.swing.text.AttributeSet;

/**
 * Stand-in for the browser engine's DOM image-map area (the engine itself is not in this tree).
 * Image-map links are followed from Swing's own link events, so the stand-in makes no area nodes.
 */
public class DAreaElement extends DElement {

    private DAreaElement(DNode parent, AttributeSet attributes) {
        super(parent, attributes);
    }
}
