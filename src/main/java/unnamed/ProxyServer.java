package unnamed;

/**
 * The browser as the local web proxy (WebSession, WebSessionManager) sees it. Requests carry a
 * BrowserId header with the browser's id, so that only its own requests are served; the browser
 * answers the http://sessiondirectory/ pages (handleRequest: a String page, or Boolean when it
 * wrote the answer itself through the session), says which content types it shows itself, and
 * shows what the others display (display), which URLs its frames show (getCurrentFrames: row 0
 * the frame names, row 1 their URLs) and status texts.
 */
public interface ProxyServer {
    String getBrowserId();

    void setSessionActive(WebSession session, boolean active);

    Object handleRequest(WebSession session, Object context);

    boolean isSupportedType(String contentType);

    void display(String frame, String url, boolean waitForAnswer, boolean waitForStart,
                 boolean lateAnsweringAllowed);

    String[][] getCurrentFrames();

    void showStatus(String text);
}
