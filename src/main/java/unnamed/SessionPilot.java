/*
 * Handles session description content types for the LPilot framework, advertising them through its
 * PilotInfo. parse passes the loader to a background thread, which routes the content by type to
 * the ConferenceController given to setSdpHandler. It shows a launching message or an error text
 * in a centered label that serves as the view component. The handler must be set before content
 * arrives; without it only the error text appears.
 */
package unnamed;

import ice.storm.ContentLoader;
import ice.storm.LPilot;
import ice.storm.Pilot;
import ice.storm.PilotInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JLabel;

public class SessionPilot extends LPilot {

    static {
        // A key missing from the bundle makes class initialization fail.
        ResourceBundle res = Messages.getSessionPilotBundle();
        launchingMessage = res.getString("launchingSessionMessage");
        launchErrorMessage = res.getString("launchingSessionErrorMessage");
    }

    private static final String launchingMessage;

    private static final String launchErrorMessage;
    private int width;
    private int height;
    private PilotInfo pilotInfo;
    private JLabel label;
    private ConferenceController sdpHandler;

    public SessionPilot() {
        pilotInfo = new PilotInfo();
        pilotInfo.setAuthor("Examplesoft Ltd");
        pilotInfo.setClassName(getClass().getName());
        pilotInfo.setDescription("Examplesoft session pilot");
        pilotInfo.setEnabled(true);
        pilotInfo.setName("Session Pilot");
        String supportedContentTypes[] = {
            "application/sdp", "application/x-sdp", "application/x-sdx"
        };
        pilotInfo.setSupportedContentTypes(supportedContentTypes);
        pilotInfo.setVersion("0.1");
    }

    /**
     * Returns at once; loading, and any IOException, are handled on the new thread, where the
     * error text replaces the label.
     */
    public void parse(final ContentLoader loader) throws IOException {
        Thread t = ThreadUtil.createThread(new Runnable() {

            public void run() {
                try {
                    loadInto(SessionPilot.this, loader);
                } catch (IOException e) {
                    System.out.println("SessionPilot: " + e);
                    createComponent();
                    label.setText(launchErrorMessage);
                    refreshViewport();
                }
            }

        }, "mStar - SessionPilot");
        t.start();
    }

    private void dispatchContent(ContentLoader loader) throws IOException {
        if (label == null)
            createComponent();
        if (sdpHandler == null) {
            label.setText(launchErrorMessage);
            refreshViewport();
            return;
        }
        // Any content type other than the two SDP types, such as application/x-sdx, goes to
        // loadSdx; the comparison ignores case.
        String ct = loader.getContentType();
        if ("application/sdp".equalsIgnoreCase(ct) || "application/x-sdp".equalsIgnoreCase(ct)) {
            label.setText(launchingMessage);
            refreshViewport();
            sdpHandler.loadSdp(loader.getLocation(), loader.getInputStream());
        } else {
            label.setText(launchingMessage);
            refreshViewport();
            sdpHandler.loadSdx(loader.getLocation(), loader.getInputStream());
        }
    }

    public Component createComponent() {
        if (label == null) {
            label = new JLabel("");
            // A missing or non-numeric property throws NumberFormatException. Scaling by 637/256
            // with integer division turns a base size of 12 into 7644 / 256 = 29.
            int fontSize = Integer.parseInt(System.getProperty("ice.pilots.html4.baseFontSize"));
            fontSize = (637 * fontSize) / 256;
            label.setFont(label.getFont().deriveFont(Font.BOLD, fontSize));
            label.setBackground(Color.white);
            label.setOpaque(true);
            label.setHorizontalAlignment(JLabel.CENTER);
            label.setVerticalAlignment(JLabel.CENTER);
        }
        return label;
    }

    /**
     * Nothing is drawn here; the label component does the drawing.
     */
    public void paint(Graphics g) {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Stores the size only for getWidth and getHeight; the label itself is not resized.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSdpHandler(ConferenceController sdpHandler) {
        this.sdpHandler = sdpHandler;
    }

    public PilotInfo getPilotInfo() {
        return pilotInfo;
    }

    public static void loadInto(SessionPilot stc, ContentLoader loader) throws IOException {
        stc.dispatchContent(loader);
    }
}
