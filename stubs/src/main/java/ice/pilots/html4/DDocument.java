package ice.pilots.html4;

import java.util.IdentityHashMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Stand-in for the browser engine's HTML DOM document (the engine itself is not in this tree): the
 * root of the nodes made from the Swing HTML document that the pilot shows.
 */
public class DDocument extends DNode {

    private HTMLDocument doc;

    /** Nodes by Swing element, and anchors by their attribute set. */
    private IdentityHashMap nodes = new IdentityHashMap();

    DDocument(HTMLDocument doc) {
        super(null);
        this.doc = doc;
    }

    /**
     * The node for an element of the Swing document. Text inside a link is its anchor; other text
     * is the element holding it; an image inside a link lies below the anchor.
     */
    synchronized DNode nodeFor(Element e) {
        if (e == null || e == doc.getDefaultRootElement()) {
            return this;
        }
        AttributeSet attrs = e.getAttributes();
        Object tag = attrs.getAttribute(StyleConstants.NameAttribute);
        DNode parent = nodeFor(e.getParentElement());
        AttributeSet anchor = e.isLeaf() ? (AttributeSet) attrs.getAttribute(HTML.Tag.A) : null;
        if (anchor != null) {
            DNode a = (DNode) nodes.get(anchor);
            if (a == null) {
                a = new DAnchorElement(parent, anchor);
                nodes.put(anchor, a);
            }
            parent = a;
        }
        if (tag == HTML.Tag.CONTENT) {
            return parent;
        }
        DNode node = (DNode) nodes.get(e);
        if (node == null) {
            node = tag == HTML.Tag.INPUT ? new DInputElement(parent, attrs) : new DElement(parent, attrs);
            nodes.put(e, node);
        }
        return node;
    }
}
