package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Stand-in for the browser engine's HTML pilot (the engine itself is not in this tree): shows a
 * text/html document in a JEditorPane with HTMLEditorKit. Mouse presses, releases and clicks on
 * the page are DOM events ({@link DOMUIEvent}) on the node under the mouse; a left click on a link
 * that no listener prevented opens the link. Form submission is a click on the submit input,
 * then a GET or POST of the form. The base font size is the system property
 * ice.pilots.html4.baseFontSize, in points, when it is set.
 */
public class ThePilot extends Pilot {

    private HTMLEditorKit kit;

    private HTMLDocument htmlDoc;

    private DDocument document;

    private JEditorPane pane;

    public void parse(ContentLoader loader) throws IOException {
        kit = new HTMLEditorKit();
        kit.setAutoFormSubmission(false);
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        if (super.getBaseLocation() != null) {
            doc.setBase(super.getBaseLocation());
        }
        try {
            int size = Integer.parseInt(System.getProperty("ice.pilots.html4.baseFontSize", "").trim());
            doc.getStyleSheet().addRule("body { font-size: " + size + "pt }");
        } catch (NumberFormatException e) {
        }
        Reader in = openReader(loader);
        try {
            kit.read(in, doc, 0);
        } catch (BadLocationException e) {
            throw new IOException(e.toString());
        } finally {
            in.close();
        }
        htmlDoc = doc;
        document = new DDocument(doc);
    }

    public Component createComponent() {
        pane = new JEditorPane();
        pane.setEditable(false);
        pane.setEditorKit(kit);
        pane.setDocument(htmlDoc);
        pane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                follow(e);
            }
        });
        pane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                mouse("mousedown", e);
            }

            public void mouseReleased(MouseEvent e) {
                mouse("mouseup", e);
            }

            public void mouseClicked(MouseEvent e) {
                mouse("click", e);
            }
        });
        return new JScrollPane(pane);
    }

    /** The DOM document of the page, or null before it is read. */
    public DDocument getDocument() {
        return document;
    }

    public String getSelectedText() {
        return pane == null ? null : pane.getSelectedText();
    }

    /** Lays out and repaints the page. */
    public void refresh() {
        if (pane != null) {
            pane.revalidate();
            pane.repaint();
        }
    }

    public URL getBaseLocation() {
        return htmlDoc != null && htmlDoc.getBase() != null ? htmlDoc.getBase() : super.getBaseLocation();
    }

    protected String getTitle() {
        return htmlDoc == null ? null : (String) htmlDoc.getProperty(Document.TitleProperty);
    }

    /** Dispatches the mouse event as a DOM event; a left click on a link then opens it. */
    private void mouse(String type, MouseEvent e) {
        int button = e.getButton() == MouseEvent.BUTTON2 ? 1 : e.getButton() == MouseEvent.BUTTON3 ? 2 : 0;
        DNode target = nodeAt(e.getPoint());
        DOMUIEvent evt = new DOMUIEvent(type, button);
        if (!target.dispatchEvent(evt) || evt.getTypeId() != DOMUIEvent.CLICK || button != 0) {
            return;
        }
        for (DNode n = target; n != null; n = n.getParentNode()) {
            if (n instanceof DAnchorElement) {
                String href = ((DAnchorElement) n).attribute(HTML.Attribute.HREF);
                if (href != null) {
                    try {
                        navigate(new URL(getBaseLocation(), href), null, ((DAnchorElement) n).attribute(HTML.Attribute.TARGET));
                    } catch (MalformedURLException ex) {
                        showStatus("Bad link: " + href);
                    }
                }
                return;
            }
        }
    }

    /** The node under a point of the page: the element of the character or image there. */
    private DNode nodeAt(Point p) {
        int pos = pane.viewToModel2D(p);
        if (pos < 0) {
            return document;
        }
        for (int at = pos; at >= pos - 1 && at >= 0; at--) {
            try {
                Rectangle2D from = pane.modelToView2D(at);
                Rectangle2D to = pane.modelToView2D(Math.min(at + 1, htmlDoc.getLength()));
                if (from.getY() == to.getY() && from.getX() <= p.x && p.x < to.getX() && from.getY() <= p.y && p.y < from.getMaxY()) {
                    return document.nodeFor(htmlDoc.getCharacterElement(at));
                }
            } catch (BadLocationException e) {
            }
        }
        return document.nodeFor(htmlDoc.getParagraphElement(pos));
    }

    /**
     * Link hover goes to the status line; form submissions, links in frames and image-map links
     * are followed.
     */
    private void follow(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            showStatus(e.getURL() == null ? e.getDescription() : e.getURL().toString());
        } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
            showStatus("");
        } else if (e instanceof FormSubmitEvent) {
            FormSubmitEvent f = (FormSubmitEvent) e;
            // the event comes from the view of the input that submits
            Element input = f.getSource() instanceof View ? ((View) f.getSource()).getElement() : f.getSourceElement();
            if (!document.nodeFor(input).dispatchEvent(new DOMUIEvent("click", 0))) {
                return;
            }
            if (f.getMethod() == FormSubmitEvent.MethodType.POST) {
                navigate(f.getURL(), f.getData(), f.getTarget());
            } else {
                String action = f.getURL().toString();
                int query = action.indexOf('?');
                try {
                    navigate(new URL((query < 0 ? action : action.substring(0, query)) + "?" + f.getData()), null, f.getTarget());
                } catch (MalformedURLException ex) {
                    showStatus("Bad form action: " + action);
                }
            }
        } else if (!(e instanceof HTMLFrameHyperlinkEvent)) {
            // links of images with a map: other links are opened by their DOM click
            Element source = e.getSourceElement();
            if (source != null && source.getAttributes().getAttribute(HTML.Tag.A) == null) {
                navigate(e.getURL(), null, null);
            }
        } else {
            HTMLFrameHyperlinkEvent f = (HTMLFrameHyperlinkEvent) e;
            if ("_top".equals(f.getTarget()) || "_blank".equals(f.getTarget())) {
                navigate(f.getURL(), null, "_top".equals(f.getTarget()) ? null : "_blank");
            } else {
                htmlDoc.processHTMLFrameHyperlinkEvent(f);
            }
        }
    }
}
