package unnamed;

import ice.storm.Pilot;
import ice.storm.PilotFactory;

import java.util.Enumeration;

/**
 * The browser engine's pilot factory wrapped for the browser: session descriptions
 * (application/sdp, application/x-sdp, application/x-sdx) are shown by a SessionPilot that hands
 * them to the browser to launch; every other content type goes to the engine's own factory.
 */
public class PilotFactoryProxy extends PilotFactory {

    private PilotFactory factory;

    private ConferenceController browser;

    public PilotFactoryProxy(PilotFactory factory, ConferenceController browser) {
        this.factory = factory;
        this.browser = browser;
    }

    public Enumeration getAllPilotInfos() {
        return factory.getAllPilotInfos();
    }

    public Pilot createPilot(String contentType) {
        String type = contentType == null ? "" : contentType.toLowerCase(); //$NON-NLS-1$
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim();
        if (type.equals("application/sdp") || type.equals("application/x-sdp") || type.equals("application/x-sdx")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            SessionPilot pilot = new SessionPilot();
            pilot.setSdpHandler(browser);
            return pilot;
        }
        return factory.createPilot(contentType);
    }
}
