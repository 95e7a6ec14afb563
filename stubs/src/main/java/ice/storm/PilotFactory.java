package ice.storm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the browser engine's pilot factory (the engine itself is not in this tree): picks
 * the pilot that shows a content type. It knows the HTML pilot (text/html) and the text pilot
 * (text/plain); an application adds its own with {@link #registerPilot}, or wraps the factory and
 * overrides {@link #createPilot}.
 */
public class PilotFactory {

    private Vector infos = new Vector();

    public PilotFactory() {
        registerPilot(info("HTML", ice.pilots.html4.ThePilot.class, "text/html"));
        registerPilot(info("Text", ice.pilots.text.ThePilot.class, "text/plain"));
    }

    private static PilotInfo info(String name, Class pilot, String type) {
        PilotInfo info = new PilotInfo();
        info.setName(name);
        info.setClassName(pilot.getName());
        info.setSupportedContentTypes(new String[] { type });
        return info;
    }

    /** Adds a pilot; for a content type that two pilots list, the one added last is taken. */
    public void registerPilot(PilotInfo info) {
        infos.insertElementAt(info, 0);
    }

    public Enumeration getAllPilotInfos() {
        return ((Vector) infos.clone()).elements();
    }

    /**
     * A new pilot of the first enabled pilot that lists the content type, or null when none does
     * or its class can't be made.
     */
    public Pilot createPilot(String contentType) {
        for (int i = 0; i < infos.size(); i++) {
            PilotInfo info = (PilotInfo) infos.elementAt(i);
            if (info.isEnabled() && info.supports(contentType)) {
                try {
                    return (Pilot) Class.forName(info.getClassName()).getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    System.err.println("ice: can't make pilot " + info + ": " + e);
                    return null;
                }
            }
        }
        return null;
    }
}
