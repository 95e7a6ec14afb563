package ice.storm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the browser engine's viewport (the engine itself is not in this tree): a named
 * place that shows one document at a time, through the pilot for its content type, in the
 * container the application gave it. Its changes reach the engine's property listeners as
 * events with the viewport as source: "contentLoading" ("begin", "end"), "history" ("modified"),
 * "statusLine" and "title".
 */
public class Viewport {

    private static int count;

    StormBase storm;

    private String id;

    private String name;

    private Container container;

    private Pilot pilot;

    private Component pilotComponent;

    /** Counts the loads started here; only the latest one may show its document. */
    private int loads;

    private boolean closed;

    Viewport(StormBase storm, String name) {
        this.storm = storm;
        this.name = name;
        synchronized (Viewport.class) {
            id = "viewport-" + (++count);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Container getContainer() {
        return container;
    }

    public Pilot getPilot() {
        return pilot;
    }

    public Component getPilotComponent() {
        return pilotComponent;
    }

    /**
     * The viewports inside this one: none, since frames are drawn inside the pilot's own
     * component.
     */
    public Enumeration getChildren() {
        return new Vector().elements();
    }

    void setContainer(Container container) {
        this.container = container;
    }

    synchronized int startLoad() {
        return ++loads;
    }

    synchronized boolean isLatest(int load) {
        return load == loads && !closed;
    }

    synchronized void close() {
        closed = true;
    }

    void fire(String property, Object value) {
        storm.fire(this, property, value);
    }

    /** Shows the pilot's component in place of the last one; on the event thread. */
    void show(Pilot p) {
        Component comp = p.createComponent();
        pilot = p;
        pilotComponent = comp;
        if (container != null) {
            container.removeAll();
            if (!(container.getLayout() instanceof BorderLayout)) {
                container.setLayout(new BorderLayout());
            }
            if (comp != null) {
                container.add(comp, BorderLayout.CENTER);
            }
            container.validate();
            container.repaint();
        }
    }
}
