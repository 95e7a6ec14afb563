/*
 * Serves one browser connection on its own thread, acting as a small web server and as a
 * forwarding proxy. run() calls readRequest(), which parses the request line, checks the browserid
 * header against the proxy server's id and rebuilds an absolute URL with an optional portal
 * cookie; routeRequest() then sends it to local file serving, the session-directory handler, the
 * cache or an origin server. Responses are written by hand as HTTP/1.0 status lines and headers on
 * the buffered client stream. The request fields, header vectors, status code and content type are
 * shared state: the reading and serving methods fill them, and the getters, the log line and the
 * EventHandler callbacks read them. cancel() may be called from another thread; it sets aborted
 * and releases any wait on a cache entry.
 */
package unnamed;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * A request from a WebBrowser (client).
 */

public class WebSession implements Runnable, BackgroundTask, ConnectionHandler {
  /**
   * Localized texts, read once from the message bundle when the class loads and used in dialogs
   * and in generated HTML pages.
   */
  private static final String welcomeMessage = Messages.getBundle().getString("httpdWelcome");
  private static final String welcomeHeader = Messages.getBundle().getString("httdpWelcomeHeader");
  private static final String viewRequestLabel = Messages.getBundle().getString("viewRequestLabel");
  private static final String receivedFileHeader = Messages.getBundle().getString("receivedFileHeader2");
  private static final String saveFileHeader = Messages.getBundle().getString("saveFileHeader2");
  private static final String distFileSaveMessage = Messages.getBundle().getString("distFileSaveMessage");
  private static final String distFileNoSaveMessage = Messages.getBundle().getString("distFileNoSaveMessage");
  private static final String externalViewerCommand = Messages.getBundle().getString("externalViewerCommand");
  private static final String indexOfDirectory = Messages.getBundle().getString("indexOfDir");
  private static final String parentDirectoryLabel = Messages.getBundle().getString("parentDirectory");
  private static final String distAnywayMessage = Messages.getBundle().getString("distAnywaMessage");
  private static final String distFileHeader = Messages.getBundle().getString("distFileHeader");
  private static final String notDistingFileMessage = Messages.getBundle().getString("notDistingFileMessage");
  private static final String notDistingFileHeader = Messages.getBundle().getString("notDistingFileHeader");
  private static final String accessCancelledHeader = Messages.getBundle().getString("accessCancelledHeader");
  private static final String accessCancelledMessage = Messages.getBundle().getString("accessCancelledMessage");
  private static final String distingFileHeader = Messages.getBundle().getString("distingFileHeader");
  private static final String distingFileMessage = Messages.getBundle().getString("distingFileMessage");
  private static final String savingFileAs = Messages.getBundle().getString("savingFileAs");
  private static final String notSavingFile = Messages.getBundle().getString("notSavingFile");

  private static final boolean DEBUG = false;
  private static final int MAX_RETRIES = 8;

  /**
   * Used whenever a URL or rebuilt request carries no explicit port, both for opening sockets and
   * for portal-cookie lookups.
   */
  private static final int HTTP_PORT = 80;
  private static final int HTTPS_PORT = 443;

  /**
   * Written out verbatim by writeExpiresHeader, which returns its length without the trailing
   * CRLF.
   */
  private static String expiresHeader = "Expires: Thu, 01 Dec 1994 16:00:00 GMT";
  /**
   * Set by start() and cleared by stop(); clearing it does not interrupt a run() already in
   * progress, which continues until it returns.
   */
  private Thread thread = null;
  /**
   * Both sockets are closed and set to null by closeStreams; serverSocket exists only while
   * proxyUrl talks to an origin server.
   */
  private Socket clientSocket = null;
  private Socket serverSocket = null;
  private int sessionId = -1;
  private EventHandler handler;
  private Object handlerContext;
  private DataOutputStream logWriter;
  /**
   * These are filled from the request line by readRequest; run() then replaces requestPath with
   * the rewritten, usually absolute, URL that readRequest returns.
   */
  private String method = "";
  private String requestPath = "";
  private String version = "";
  private boolean keepAlive = false;
  private BufferedInputStream clientInput = null;
  private DataOutputStream clientOutput = null;
  /**
   * Headers to forward to the origin; null until readRequest reaches header parsing, so
   * getRequestHeaders must not be called before that.
   */
  private Vector requestHeaders;
  /**
   * Origin response headers without Set-Cookie (proxyUrl), or the header lines built by serveFile;
   * null before either has run.
   */
  private Vector responseHeaders;
  private String contentType = "";
  /**
   * Status code as text, recorded by every send method and by proxyUrl; getStatusCode parses it
   * and buildLogLine prints it.
   */
  private String statusCode;
  /**
   * Only writeOkHeaders sets this; when it is still null the log line shows "-" for the length.
   */
  private String logLength;
  private boolean transmitMode;
  private boolean interactive;
  /**
   * Written by cancel() on another thread and checked by serveFromCache before and after it waits
   * for cache data.
   */
  private boolean aborted = false;
  private byte[] responseBody;
  /**
   * Header lines plus body, built lazily by getBody(true) and reused afterwards.
   */
  private byte[] fullResponse;
  private ProxyServer proxyServer;
  public boolean active = true;
  private ConnectionFactory connector;
  /**
   * Set by openServerConnection; proxyUrl uses it to choose between an absolute URL and a bare
   * path in the forwarded request line.
   */
  private boolean useProxy;
  /**
   * The cache entry this session is blocked on, kept so cancel() can release that wait; null when
   * nothing is being awaited.
   */
  private CacheEntry2 currentCache;
  /**
   * A prineto-portalconnector request header turns on the first flag and turns off the other two,
   * which skips the cache, the server activity notices and the send callback.
   */
  private boolean portalConnector = false;
  private boolean cacheable = true;
  private boolean notifyServer = true;
  /**
   * True once readRequest has added a portal Cookie header; proxyUrl then sends the same values
   * back to the browser as Set-Cookie lines.
   */
  private boolean cookieSet = false;
  /**
   * -2 means the request Content-length has not been looked up yet and -1 means none was found;
   * serveFile and proxyUrl overwrite it with response lengths.
   */
  public int contentLength = -2;
  public String cachedContentType = null;
  public String cachedReferer = null;

  /**
   * Constructs an instance of WebSession object.
   */
  public WebSession(int sessionId, Socket clientSocket, ProxyServer proxyServer, EventHandler handler, Object handlerContext, boolean transmitMode, boolean interactive, ConnectionFactory connector) {
    // The constructor does no I/O; streams are attached later by readRequest on the session
    // thread.
    log("Constructor");
    this.sessionId = sessionId;
    this.clientSocket = clientSocket;
    this.proxyServer = proxyServer;
    this.handler = handler;
    this.handlerContext = handlerContext;
    this.transmitMode = transmitMode;
    this.interactive = interactive;
    this.connector = connector;
  }

  /**
   * Starts this Session thread
   */
  public void start() {
    // The null check keeps a second call from starting another thread while the reference is still
    // held.
    if (thread == null) {
      thread = ThreadUtil.createThread(this, "mStar - WebSession");
      thread.start();
    }
  }

  /** Stops this Session thread */
  public void stop() {
    thread = null;
  }

  private String readRequest() {
    // The client streams exist only from here on, so every send method relies on readRequest
    // having run first.
    attachStreams(clientSocket);

    // Read initial request line
    String initialRequest = null;
    // readLine throws when the stream ends before any byte arrives, which happens when a browser
    // connects and closes at once; the session then ends without a reply.
    try {
      initialRequest = readLine(clientInput);
    } catch (IOException e) {
      return null;
    }
    log("ORIGINAL REQUEST : " + initialRequest);
    method = null;
    String request = initialRequest;
    int firstSpace = request.indexOf((int) ' ');
    int lastSpace = request.lastIndexOf((int) ' ');

    if (firstSpace != -1) {
      // Upper-casing lets a lowercase "get" pass the method check below.
      method = request.substring(0, firstSpace).toUpperCase();
      if (firstSpace == lastSpace) {
        version = null;
      } else {
        version = request.substring(lastSpace + 1);
      }
      if (lastSpace > firstSpace) {
        request = request.substring(firstSpace + 1, lastSpace);
      } else {
        request = request.substring(firstSpace + 1);
      }

      log("method=" + method);
      log("request=" + request);
      log("version=" + version);
    }

    // Only GET, POST and HEAD go on to header parsing; a null method or any other verb gets the
    // 501 page.
    if (method != null && (method.equals("GET") || method.equals("POST") || method.equals("HEAD"))) {
      String protocol = null;
      String serverHost = null;
      requestHeaders = new Vector();
      HeaderField headerField = null;
      boolean authenticated = false;
      // read MIME headers
      try {
        // readHeader returns null at the blank line ending the headers; a stream that ends first
        // makes readLine throw, which the catch below turns into the end of the loop.
        while ((headerField = readHeader(clientInput, null)) != null) {
          String name = headerField.getName().toLowerCase();
          if (name.equals("browserid")) {
            // A browserid that differs from the proxy server's id aborts at once; a matching one
            // marks the request as authenticated and is not forwarded.
            if (!proxyServer.getBrowserId().equals(headerField.getValue())) {
              System.err.println("Aborting request (" + request + ") with id " + headerField.getValue() + " at port " + clientSocket.getPort());
              return null;
            }
            authenticated = true;
          } else if (name.startsWith("if-modified-since") || name.startsWith("proxy-connection")) {
              // skip
          } else if (name.equals("host")) {
            // pass it on as a regular header, without the default port
            String hostHeader = headerField.getValue();
            // serverHost keeps the raw value, port included, for rebuilding the URL, while the
            // forwarded copy loses a trailing ":80"; for example "h.org:80" is forwarded as
            // "h.org".
            serverHost = hostHeader;
            if (hostHeader != null && hostHeader.endsWith(":80")) {
                hostHeader = hostHeader.substring(0, hostHeader.lastIndexOf(":80"));
            }
            requestHeaders.addElement(new HeaderField(headerField.getName() + ":" + hostHeader));
          } else if (name.equals("protocol")) {
            // The protocol header supplies the scheme used to turn a bare path into an absolute
            // URL and is not forwarded.
            protocol = headerField.getValue();
          } else if (name.equals("prineto-portalconnector")) {
            portalConnector = true;
            cacheable = false;
            notifyServer = false;
          } else {
            requestHeaders.addElement(headerField);
          }
        }
      } catch(Exception e) {
        System.err.println("Exception when reading request headers! <" + e + ">");
      }

      // With no browserid header at all the request is refused, so only clients that send the
      // expected id are served.
      if (!authenticated) {
        System.err.println("Aborting request (" + request + ") without id on port " + clientSocket.getPort());
        return null;
      }

      // check for portal session cookie
      URI uri = null;
      try {
        if (request.startsWith("/") && protocol != null && serverHost != null) {
          request = protocol + "://" + serverHost + request;
        }
        uri = new URI(request);
        String rootUrl = uri.getHost();
        int port = uri.getPort();
        if (port == -1 && protocol != null) {
          // Without an explicit port, http maps to 80 and https to 443; any other scheme gives -1,
          // which skips the portal lookup.
          port = "http".equalsIgnoreCase(protocol) ? HTTP_PORT : "https".equalsIgnoreCase(protocol) ? HTTPS_PORT : -1;
        }
        if (rootUrl != null && port != -1) {
          // The portal store is keyed by host and port text; a value is present only when a portal
          // cookie is waiting for this site.
          String portalUrl = WebSessionManager.getInstance().getPortalUrl(rootUrl, String.valueOf(port));
          if (portalUrl != null) {
            boolean match = false;
            // If some forwarded header already carries exactly the stored value, the stored value
            // is dropped; otherwise it is added as a Cookie header and cookieSet asks proxyUrl to
            // echo it back.
            for (int i = 0; i < requestHeaders.size(); i++) {
              if (portalUrl.equals(((HeaderField)requestHeaders.elementAt(i)).getValue())) {
                match = true;
                break;
              }
            }
            if (!match) {
              cookieSet = true;
              HeaderField rewrite = new HeaderField("Cookie:" + portalUrl);
              requestHeaders.addElement(rewrite);
            } else {
              WebSessionManager.getInstance().removePortalUrl(rootUrl, String.valueOf(port));
            }
          }
        }
      } catch (Exception e) {
        System.err.println("Error searching for portal session cookie");
        e.printStackTrace();
      }
    } else {
        // We don't support this method
        sendStatusPage(clientOutput, "501", "<H!>Unimplemented method</H1>\n" + getFooter());
        logLine(buildLogLine());
        return null;
    }

    // The value returned becomes requestPath, so later routing sees the absolute form built above.
    return request;
  }

  private boolean serveFromCache(String request) {
    // Returns true when the request needs no further reply, which covers a served entry and a
    // cancelled session; false tells the caller to send 404.
    log("getFromLocalServer : " + request);

    // see if file is made complete within 5 min
    CacheManager2.requestResource(request, 5 * 60 * 1000L, this);
    // get reference when complete
    CacheEntry2 file = CacheManager2.get(request);

    // serve file as web server
    if (!aborted) {
      if (file == null) {
        return false;
      }
      currentCache = file;
      // Blocks until the entry has data or cancel() releases it; currentCache is set only for this
      // wait so cancel() knows which entry to release.
      file.waitForData(0L, this);
      currentCache = null;
    } // if

    // killed from memory usage
    if (aborted) {
      // A cancelled session reports success so the caller does not write a 404 on top of the 500
      // that cancel() already sent.
      return true; // but nothing was served
    }

    // is it aborted from purging (forgot that it was being viewed ...)
    if (file.hasFailed()) {
      log("Cached file aborted (stopped)!");
      return false;
    }

    // serve it
    serveCached(file);

    log("Serving from cache :" + request);
    return true;
  }

  public void handleMwebRequest() {
    log("-- handleMwebRequest ---");
    String path = getRequestPath().substring("http://mweb/".length());

    try {
      // The one-argument URLDecoder.decode uses the platform default charset; a decode error
      // leaves the raw path in use.
      path = URLDecoder.decode(path);
    } catch (RuntimeException e) {
      System.err.println("URLDecode exception <" + e + ">");
    }

    // Listing
    if (path.startsWith(NetUtil3.getCname())) {
      serveFile(path.substring(NetUtil3.getCname().length()), handler, handlerContext);

      // cached
    } else {
      // Any other mweb URL is looked up in the cache under the full request URL, not the decoded
      // remainder.
      if (!serveFromCache(getRequestPath())) {
        sendResponse(clientOutput, "404", "Not found", true);
      }
    }
  }

  public void handleMsdRequest() {
    log("-- handleMsdRequest ---");
    byte[] body = null;
    contentType = "text/html";

    String path = getRequestPath();
    if (path.startsWith("http://")) {
      int pathStart = path.indexOf('/', 7);
      if (pathStart != -1) {
        path = path.substring(pathStart);
      } else {
        path = "/";
      }
      // requestPath is overwritten so the proxy server's handler sees only the path through
      // getRequestPath.
      requestPath = path;
    }
    boolean isBytesHandle = false;

    try {
      path = URLDecoder.decode(requestPath);
    } catch (RuntimeException e) {
      System.err.println("URLDecode exception <" + e + ">");
    }
    // A Boolean result means the handler wrote the whole response itself; any other result is
    // turned into text and sent here.
    Object result = proxyServer.handleRequest(this, null);

    if (result instanceof Boolean) {
      isBytesHandle = true;
    } else {
      try {
        body = String.valueOf(result).getBytes("UTF-8");
        // A charset is added only when the handler left the default type untouched; a type set
        // through setContentType is sent as it was given.
        if ("text/html".equals(contentType)) contentType = "text/html; charset=UTF-8";
      } catch (Exception e) {
      }
    }
    if (!isBytesHandle) {
      // body stays null only when encoding to UTF-8 throws, in which case the not-found page is
      // sent.
      if (body == null) {
        sendStatusPage(clientOutput, "404", notFoundPage());
      } else {
        // The length is the UTF-8 byte count, so text with multi-byte characters is sized
        // correctly.
        sendContentHeaders(contentType, body.length);
        if (!method.equals("HEAD")) {
          // ### Check if this write shall be synchronized.
          try {
            getClientOutput().write(body);
          } catch (Exception e) {
          }
        }
      }
    }

    logLine(buildLogLine());
  }

  public void run() {
    try {
      // A null path means the request was refused, failed, or already answered with 501; returning
      // still runs the finally block.
      requestPath = readRequest();
      if (requestPath == null) {
          return;
      }
      if (notifyServer) {
        proxyServer.setSessionActive(this, true);
      }
      routeRequest();
    } catch (OutOfMemoryError ooe) {
      // got memory panic !!!
      System.out.println("RunEx: outofmemory");
      System.gc();
      System.runFinalization();
    } finally {
      // Streams are closed and the server is told the session ended on every exit path, including
      // errors.
      try {
        closeStreams();
      } catch (Exception e) {
      }
      if (notifyServer) {
        proxyServer.setSessionActive(this, false);
      }
    }
  }

  public void cancel() {
    // aborted must be set first so a serveFromCache woken by the steps below sees it and skips
    // serving.
    aborted = true;
    CacheManager2.cancelRequests(this);
    CacheEntry2 cache = currentCache;
    if (cache != null) {
      cache.cancelWait(this);
    }
    // The 500 write may hit streams that are already closed; every Throwable is swallowed because
    // there is nobody left to report to.
    try {
      sendResponse(clientOutput, "500", "Transfer aborted!", true);
      closeStreams();
    } catch(Throwable e) {
    }
  }

  private void routeRequest() {
    log("runEx: " + requestPath + " " + interactive + " " + WebSessionManager.isMWebUrl(requestPath) + " " + WebSessionManager.isLocalMWebUrl(requestPath));

    //
    // request for local mweb icon or listing
    //
    if (WebSessionManager.isMWebUrl(requestPath) && (interactive||WebSessionManager.isLocalMWebUrl(requestPath))) {
      handleMwebRequest();
      closeStreams();

      //
      // request for the msd service
      //
    } else if (WebSessionManager.isSessionDirectoryUrl(requestPath)) {
      handleMsdRequest();
      closeStreams();
      //
      // comes from mweb to "transmit"
      //
    } else if (transmitMode) {
      log("TRANSMIT REQUEST IS " + requestPath);
      // In transmit mode a request equal to the manager's block URL is served only from the cache
      // and never forwarded.
      if (handler instanceof WebSessionManager && ((WebSessionManager)handler).getBlockUrl().compareTo(requestPath) == 0) {
        log("Found block");
        if (!serveFromCache(requestPath)) {
          sendResponse(clientOutput, "404", "Not found", true);
        }
        closeStreams();
        return;
      }
      proxyUrl(requestPath, handler, handlerContext, true);
      closeStreams();
      //
      // user is surfing plus not from mweb icon - serve from cache
      //
    } else if (!interactive && cacheable) {
      if (!serveFromCache(requestPath)) {
        sendResponse(clientOutput, "404", "Not found", true);
      }
      closeStreams();
    } else {
      //
      // normal surfing - bypasses cache
      //
      log("Normal surfing ... for : " + requestPath);
      proxyUrl(requestPath, handler, handlerContext, true);
      closeStreams();
    }
  }

  /** Closes all network streams */
  public void closeStreams() {
    // close client streaming pipes
    try {
      // Flushing before close pushes any buffered response bytes to the socket; each step has its
      // own try so one failure does not skip the rest.
      clientOutput.flush();
      clientOutput.flush();
    } catch (Exception ex) {
    }

    try {
      clientInput.close();
    } catch (Exception ex) {
    }
    try {
      clientOutput.close();
    } catch (Exception ex) {
    }
    // Fields are set to null so a second call, such as the one in run()'s finally after
    // routeRequest already closed, has every step throw and be ignored.
    clientInput = null;
    clientOutput = null;

    // close client socket
    try {
      if (clientSocket != null) {
        clientSocket.close();
      }
    } catch (Exception ex) {
      System.err.println("while closing the client socket :" + ex.toString());
    }
    clientSocket = null;

    // close server socket if any
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    } catch (Exception ex) {
      System.err.println("while closing the server socket :" + ex.toString());
    }
    serverSocket = null;
  }

  private Socket openServerConnection(URL url) {
    Socket socket = null;
    try {
      String host = url.getHost();
      int port = url.getPort();
      // The protocol check ignores case, and the connector decides both the socket and whether an
      // HTTP proxy is in between; any other protocol leaves the socket null.
      if (url.getProtocol().equalsIgnoreCase("HTTP")) {
        if (port == -1) {
          port = HTTP_PORT;
        }
        useProxy = connector.isHttpProxied(host, port);
        socket = connector.openHttpSocket(host, port);
      } else if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
        if (port == -1) {
          port = HTTPS_PORT;
        }
        useProxy = connector.isHttpsProxied(host, port);
        socket = connector.openHttpsSocket(host, port);
      }
      if (socket != null) {
        // set generous timeout on incoming data
        socket.setSoTimeout(1000*60*2);
      }
      // Any failure, including unknown hosts, yields null, which proxyUrl answers with a 500 page.
      return socket;
    } catch (Exception ex) {
      return null;
    }
  }

  private void attachStreams(Socket socket) {
    try {
      clientInput = new BufferedInputStream(socket.getInputStream());
      // The 8192-byte buffer means nothing reaches the browser until a flush or close.
      clientOutput = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));
    } catch (Exception ex) {
      System.err.println("while attaching streams to client socket :" + ex.toString());
    }
  }

  /** Reads a line terminated by NL or the end of the stream */
  private String readLine(InputStream stream) throws IOException {
    // Bytes are turned into chars one by one, so each byte maps to a single char, which suits
    // ASCII request and header lines.
    StringBuffer buffer = new StringBuffer();
    boolean done = false;
    boolean firstTime = true;
    while (!done) {
      int c = stream.read();
      switch (c) {
        case -1:
          // End of stream before the first byte is an error; after some bytes it just ends the
          // line, so a last line without a newline is still returned.
          if (firstTime)
            throw new IOException("No data to read");
              // fall through
        case '\n':
          done = true;
          break;
        case '\r':
          // Every CR is dropped wherever it appears, so "Host: a\r\n" yields "Host: a".
          break; // just ignore any CRs.
        default:
          buffer.append((char) c);
      }
      firstTime = false;
    }
    return buffer.toString();
  }

  /** Sends an error page */
  public void sendErrorPage(OutputStream os, String code) {
    String body = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY>";
    body += "<H1>Error " + code + "</H1>";
    body += "Error: " + code;
    body += getFooter();
    body += "</BODY></HTML>\n";
    // The page is built here already wrapped in HTML, so it is passed with sendErrorPage false to
    // avoid wrapping it twice.
    sendResponse(os, code, body, false);
  }

  /** Sends a page with the given status code */
  public void sendStatusPage(OutputStream os, String code, String body) {
    sendResponse(os, code, body, false);
  }

  /** Sends response and error page if wanted */
  public void sendResponse(OutputStream os, String code, String body, boolean sendErrorPage) {
    try {
      // statusCode is recorded before writing so the log line shows it even if the write fails.
      statusCode = code;
      if (sendErrorPage) {
        // With the flag set, the body is wrapped in a minimal HTML document before its length is
        // measured.
        body = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY>" + body + "</BODY></HTML>";
      }
      // Every status line carries the same reason text whatever the code, and the content type is
      // always text/html.
      String reply = "HTTP/1.0 " + code + " Invalid" + "\r\n" + "MIME-Version: 1.0" + "\r\n" + "Date: " + DataUtil.formatHttpDate(new Date()) + "\r\n" +
      "Server: Acme mWeb" + "\r\n" +
      "Content-type: text/html" + "\r\n" + "Content-length: " + body.length() + "\r\n" + "\r\n";
      os.write(reply.getBytes());
      // For HEAD only the headers are sent, while Content-length still reports the body that would
      // have been sent.
      if (!"HEAD".equals(method)) {
        os.write(body.getBytes());
      }
      os.flush();
    } catch (Exception ex) {
    }
  }

  /** Sends a redirect page */
  public void sendRedirect(String location) {
    try {
      StringBuffer buffer = new StringBuffer();
      statusCode = "302";

      // No Content-length is sent, so the browser reads the body until the connection is closed.
      buffer.append("HTTP/1.0 302 Moved Temporarily" + "\r\n");
      buffer.append("MIME-Version: 1.0" + "\r\n");
      buffer.append("Date: ").append(DataUtil.formatHttpDate(new Date()));
      buffer.append("\r\n" + "Server: Acme mWeb" + "\r\n");
      buffer.append("Location: ").append(location);
      buffer.append("\r\n" + "Content-type: text/html" + "\r\n\r\n");

      StringBuffer bodyBuffer = new StringBuffer();
      // The explanatory body is skipped for HEAD, so only the headers go out.
      if (!method.equals("HEAD")) {
        bodyBuffer.append("<HTML><HEAD><TITLE>Document moved</TITLE></HEAD>\n");
        bodyBuffer.append("<BODY><H1>Document moved</H1>\n");
        bodyBuffer.append("The document has moved <A HREF=\"").append(location);
        bodyBuffer.append("\">here</A>.<P>\n</BODY>\n</HTML>\n");
      }

      clientOutput.writeBytes(buffer.toString());
      clientOutput.writeBytes(bodyBuffer.toString());
      clientOutput.flush();
    } catch (Exception ex) {
    }
  }

  public void sendOk(String title, String body) {
    try {
      StringBuffer buffer = new StringBuffer();
      statusCode = "200";
      buffer.append("HTTP/1.0 200 OK\r\n");
      buffer.append("Content-Type: text/html\r\n");

      StringBuffer bodyBuffer = new StringBuffer();
      // Content-length is added only when a body is built, so a HEAD reply carries neither.
      if (!method.equals("HEAD")) {
        bodyBuffer.append("<HTML>\n<HEAD>\n");
        bodyBuffer.append("<TITLE>"+title+"</TITLE>\n");
        bodyBuffer.append("</HEAD>\n<BODY>\n"+body+"\n</BODY>\n</HTML>\n");
        buffer.append("Content-length: " + bodyBuffer.length()+"\r\n");
      }
      buffer.append("\r\n");

      clientOutput.writeBytes(buffer.toString());
      clientOutput.writeBytes(bodyBuffer.toString());
      clientOutput.flush();
    } catch (Exception ex) {
      System.err.println("replyOK " + ex);
    }
  }

  public void sendContentHeaders(String type, int contentLength) {
    writeOkHeaders(clientOutput, type, contentLength);
  }

  public void writeOkHeaders(OutputStream os, String type, int contentLength) {
    statusCode = "200";
    logLength = contentLength + "";

    String responseHeader = "HTTP/1.0 200 OK" + "\r\n" + "MIME-Version: 1.0" + "\r\n" + "Date: " + DataUtil.formatHttpDate(new Date()) + "\r\n" + "Server: Acme mWeb" + "\r\n" + "Content-type: " + type + "\r\n";
    // A negative length such as -1 leaves out Content-length, and the body then ends when the
    // connection closes.
    if (contentLength > -1) {
      responseHeader += "Content-length: " + contentLength + "\r\n";
    }
    responseHeader += "\r\n";

    try {
      os.write(responseHeader.getBytes());
      os.flush();
    } catch (Exception e) {
    }
  }

  public byte[] readBody(InputStream is, OutputStream optional, int length, boolean recomposite) {
    boolean continueReading = true;
    int totalBytesRead = 0;
    int bytesRead = 0;

    // Known length with recomposition: one exact-size buffer is filled in reads of what
    // available() reports (or what remains when it reports nothing), capped at 65536 bytes; for
    // length 100000 and nothing available this reads 65536 and then 34464.
    if (recomposite && length > -1) {
      byte[] buffer = new byte[length];

      while (continueReading) {
        bytesRead = 0;
        try {
            // read what is available, but at most 64k at a time
            int want = is.available();
            if (want <= 0) {
              want = length - totalBytesRead;
            }
            if (want >= 65536) {
              want = 65536;
            }
            if (want > length - totalBytesRead) {
              want = length - totalBytesRead;
            }
            bytesRead = is.read(buffer, totalBytesRead, want);
          if (bytesRead == -1) {
            continueReading = false;
          } else {
            totalBytesRead += bytesRead;
          }
          if (length > -1 && totalBytesRead >= length) {
            continueReading = false;
          }
          // Each piece is copied to the optional stream right after it is read, so data is relayed
          // while it is still being collected.
          if (optional != null) {
            if (bytesRead > 0) {
              optional.write(buffer, totalBytesRead - bytesRead, bytesRead);
              optional.flush();
            }
          }
        } catch (IOException ex) {
          continueReading = false;
        }
      }

      // A stream that ends early returns a shorter copy holding only the bytes received; length 0
      // returns an empty array at once.
      if (totalBytesRead < length) {
        byte[] part = new byte[totalBytesRead];
        System.arraycopy(buffer, 0, part, 0, totalBytesRead);
        buffer = part;
      }
      return buffer;
    }
    else {
      // optimize to minimize size and number of copying
      Vector parts = null;
      if (recomposite) {
        parts = new Vector();
      }

      // Otherwise data is read in 64 KB blocks; each full block is stored as a size and block pair
      // in parts and a new block is started.
      int start = 0;
      int blockSize = 65536;
      byte[] buffer = new byte[blockSize];

      while(continueReading) {
        bytesRead = 0;
        try {
          bytesRead = is.read(buffer, start, blockSize - start);
          if (bytesRead == -1) {
            continueReading = false;
          } else {
            totalBytesRead += bytesRead;
          }
          if (continueReading) {
            if (optional != null) {
              optional.write(buffer, start, bytesRead);
              optional.flush();
            }

            if (recomposite) {
              // A partly filled block keeps collecting at offset start; without recomposition
              // start goes back to 0 and the one buffer is reused for relaying only.
              if (start + bytesRead == blockSize) {
                parts.addElement(new Integer(blockSize));
                parts.addElement(buffer);
                // reallocate new memory
                try {
                  buffer = new byte[blockSize];
                } catch (OutOfMemoryError ooe) {
                  // When a new block cannot be allocated, recomposition is given up and the method
                  // will return null, though reading and relaying go on.
                  recomposite = false;
                  parts.removeAllElements();
                  System.gc();
                  System.runFinalization();
                }
                start = 0;
              } else {
                start += bytesRead;
              }
            } else {
              start = 0;
            }
          }
          // A known length stops the loop once at least that many bytes have arrived; with -1 the
          // loop runs until end of stream or an I/O error.
          if (length > -1 && totalBytesRead >= length) {
            continueReading = false;
          }
        } catch(IOException ex) {
          continueReading = false;
        }
      }

      // allocate exact size and copy parts
      if (recomposite && totalBytesRead > -1) {
        Integer size;
        byte[] part;
        byte[] body = null;
        try {
          body = new byte[totalBytesRead];
        } catch (OutOfMemoryError ooe) {
          parts.removeAllElements();
          System.gc();
          System.runFinalization();
          return null;
        }

        int i = 0;
        // Full blocks are copied in order; then the last partial block follows: 150000 bytes give
        // two blocks of 65536 and 18928 bytes from the current buffer.
        for (Enumeration e = parts.elements(); e.hasMoreElements();) {
          size = (Integer) e.nextElement();
          part = (byte[]) e.nextElement();
          System.arraycopy(part, 0, body, i, size.intValue());
          i += size.intValue();
        }
        if (i < totalBytesRead) {
          System.arraycopy(buffer, 0, body, i, start);
        }
        return body;
      } else {
        // Null is the normal result when only relaying was asked for or recomposition was given
        // up.
        return null;
      }
    }
  }

  public byte[] readChunkedBody(InputStream is, OutputStream optional, boolean recomposite) {
    byte[] body = null;
    byte[] part;
    boolean more = true;
    Vector parts = new Vector();
    int totalSize = 0;
    int chunkSize = -1;
    // Each readChunk appends one raw piece holding the size line, data and line break, so the
    // joined body is still chunk-encoded and unchunk is needed to get plain data.
    while (more) {
      try {
        chunkSize = readChunk(is, parts);
      } catch (Exception e) {
        // A size line that is not hexadecimal, or an I/O error, discards everything read so far
        // and returns null.
        return null;
      }
      part = (byte[]) parts.lastElement();
      totalSize += part.length;
      if (optional != null) {
        try {
          optional.write(part, 0, part.length);
          optional.flush();
        } catch (IOException ioe) {
        }
      }
      // A zero-size chunk, or a stream ending mid-chunk (reported as 0), ends the loop.
      if (chunkSize == 0) {
        more = false;
      }
    }
    // Without recomposition the result is always null; the pieces were only needed for the
    // optional stream.
    if (recomposite) {
      int offset = 0;

      try {
        body = new byte[totalSize];
        for (int i = 0; i < parts.size(); i++) {
          part = (byte[]) parts.elementAt(i);
          System.arraycopy(part, 0, body, offset, part.length);
          offset += part.length;
        }
      } catch (OutOfMemoryError ooe) {
        parts.removeAllElements();
        System.gc();
        System.runFinalization();
        return null;
      }
    }
    return body;
  }

  public int readChunk(InputStream is, Vector parts) throws IOException {
    byte[] buffer = new byte[1024];
    int chunkSize = 0;
    int b = -1;
    int pb = -1;
    int i = 0;
    StringBuffer chunkSpec = new StringBuffer();
    boolean skipExtension = false;
    // read chunk header
    while (true) {
      // The size line is read byte by byte and its raw bytes kept in buffer, which grows by 1024
      // bytes when full.
      pb = b;
      if ((b = is.read()) == -1) {
        break;
      }
      if (i == buffer.length) {
        byte[] newBuffer = new byte[buffer.length + 1024];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        buffer = newBuffer;
      }
      buffer[i++] = (byte) b;
      // Bytes after ';' are chunk extensions: kept in the raw copy but excluded from the size
      // text, so "1a;x=y\r\n" gives size text "1a".
      if (b == ';') { // go into extension mode
        skipExtension = true;
      } else if (b == '\r') {
        // skip
      } else if (b == '\n') { // last line of chunk specification
        break;
      } else if (skipExtension) {
        // skip
      } else { // body of chunk specification
        chunkSpec.append((char) b);
      }
    }
    // End of stream inside the size line stores the partial raw bytes and reports size 0, which
    // ends readChunkedBody's loop.
    if (b == -1) { // end of stream, return what was read
      byte[] lastPart = new byte[i];
      System.arraycopy(buffer, 0, lastPart, 0, i);
      parts.add(lastPart);
      return 0;
    }
    // convert chunk specification to chunk size
    String v = chunkSpec.toString().trim();
    // Hex parsing: "1a" gives 26 and "0" marks the last chunk; a value that does not parse throws
    // to the caller.
    chunkSize = Integer.parseInt(v, 16);
    if (chunkSize < 0) {
      chunkSize = 0; // assume connection reset
    }

    // read chunk data according to size specification
    byte[] chunkData = new byte[chunkSize];
    // A single read may return less than asked for, so the loop below keeps reading until the
    // chunk is complete or the stream ends.
    int dataRead = is.read(chunkData, 0, chunkSize);
    if (dataRead < chunkSize) {
      int newDataRead = 0;
      while (newDataRead != -1 && dataRead < chunkSize) {
        newDataRead = is.read(chunkData, dataRead, chunkSize - dataRead);
        if (newDataRead != -1) {
          dataRead += newDataRead;
        }
      }
      // If the stream ends inside the data, the size line and the data received form the last
      // piece and 0 ends the body.
      if (dataRead < chunkSize) { // return remaining chunk
        byte[] lastPart = new byte[i + dataRead];
        System.arraycopy(buffer, 0, lastPart, 0, i);
        System.arraycopy(chunkData, 0, lastPart, i, dataRead);
        parts.add(lastPart);
        return 0;
      }
    }
    // read the line break after the chunk data; any other
    // character read here is dropped
    byte[] btail = null;
    int c = is.read();
    if (c == '\n') {
      btail = new byte[1];
      btail[0] = (byte) c;
    } else if (c == '\r') {
      // After a CR the next byte is taken as the LF without checking it, so a two-byte tail is
      // always stored.
      btail = new byte[2];
      btail[0] = (byte) c;
      btail[1] = (byte) is.read();
    } else {
      btail = new byte[0];
    }

    // return chunk specification line + chunk data + line break
    byte[] part = new byte[i + chunkSize + btail.length];
    System.arraycopy(buffer, 0, part, 0, i);
    System.arraycopy(chunkData, 0, part, i, chunkSize);
    System.arraycopy(btail, 0, part, i + chunkSize, btail.length);
    parts.add(part);
    return chunkSize;
  }

  /**
   * Sets the content type of the response.
   */
  public void setContentType(String contentType) {
    // Handlers call this during handleEvent; the serving methods read contentType after the
    // handler returns.
    this.contentType = contentType;
  }

  /**
   * Serves the request with the response provided by the handler.
   * A Boolean result means the handler wrote the response by itself.
   */
  public void serveRequest(WebSession session) {
    log("--handleRequest ---");
    contentType = "text/html";

    String responseContent = "";
    boolean isBytesHandle = false;
    String path = session.getRequestPath();

    // The handler gets this session, while headers and body go to the session passed in; a Boolean
    // result means the handler already wrote everything.
    Object result = handler.handleEvent(this, handlerContext);
    if (result instanceof Boolean) {
      isBytesHandle = true;
    } else {
      responseContent = (String) result;
    }

    if (!isBytesHandle) {
      // That was a string, send it out.
      if (responseContent == null || responseContent.length() == 0 || contentType.length() == 0) {
        sendStatusPage(clientOutput, "404", notFoundPage());
      } else {
        // writeBytes sends one byte per char, so the char count used here matches the number of
        // bytes written.
        session.sendContentHeaders(contentType, responseContent.length());
        if (!method.equals("HEAD")) {
          try {
            session.getClientOutput().writeBytes(responseContent);
          } catch (Exception e) {
          }
        }
      }
    }
    logLine(buildLogLine());
  }

  public boolean sendBytes(String data, byte[] body) {
    if (data == null) {
      return false;
    }
    String ext = null;
    // The extension is the text after the last dot, so "a.tar.gz" gives "gz"; a name without a dot
    // passes null to the MIME lookup.
    int dot = data.lastIndexOf(".");
    if (dot != -1) {
      ext = data.substring(dot + 1);
    }
    sendContentHeaders(MimeTypes.mimeTypeForExtension(ext), body.length);

    if (method.equals("HEAD")) {
      return true;
    }
    try {
      clientOutput.write(body);
      clientOutput.flush();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /** Default Welcome page */
  public String getWelcomePage() {
    String welcome = "<HTML><HEAD><TITLE>" + welcomeHeader + "</TITLE></HEAD><BODY>\n";
    welcome += "<H1>" + welcomeMessage + "</H1>\n";
    // The welcome page links to the request viewer at /mhttpd/request and ends with the
    // overridable footer.
    welcome += "<A HREF=\"/mhttpd/request\">" + viewRequestLabel + "</A><P>";
    welcome += getFooter();
    welcome += "</BODY>\n";
    return welcome;
  }

  /** To be overidden to add a specific footer on pages. */
  public String getFooter() {
    return "";
  }

  public String notFoundPage() {
    String notFoundPage = "<HTML><HEAD><TITLE>Not found</TITLE></HEAD><BODY>";
    notFoundPage += "<CENTER><H1>Error: Not found</H1></CENTER><P>";
    // The request path is HTML-escaped before it is put into both the link target and the link
    // text.
    notFoundPage += "<HR><P>The requested URL: <A HREF=\"" + RequestSession.escapeHtml(getRequestPath()) + "\">" + RequestSession.escapeHtml(getRequestPath()) + "</A>, was not found on this server.<P>";
    notFoundPage += getFooter();
    notFoundPage += "</BODY></HTML>";
    return notFoundPage;
  }

  /** Returns the method of the request */
  public String getMethod() {
    return method;
  }

  /** Returns the request */
  public String getRequestPath() {
    return requestPath;
  }

  /** Returns if the client requested a keepalive */
  public boolean getKeepAlive() {
    return keepAlive;
  }

  /** Returns the HTTP protocol version of the request */
  public String getVersion() {
    return version;
  }

  /**
   * Returns the stream that let you write a response.
   */
  public DataOutputStream getClientOutput() {
    return clientOutput;
  }

  public DataInputStream getClientInput() {
    // A new wrapper is made on each call, but all wrappers share the one buffered stream, so reads
    // through any of them consume the same bytes.
    return new DataInputStream(clientInput);
  }

  /** Gets request headers */
  public Enumeration getRequestHeaders() {
    return requestHeaders.elements();
  }

  /** Gets response headers */
  public Enumeration getResponseHeaders() {
    return responseHeaders != null ? responseHeaders.elements() : null;
  }

  /** Gets response header value */
  public String getHeader(String name) {
    // Only response headers are searched, the first match wins, and names are compared without
    // regard to case.
    Enumeration e = getResponseHeaders();
    if (e == null) {
        return null;
    }
    HeaderField header = null;
    while (e.hasMoreElements()) {
      header = (HeaderField) e.nextElement();
      if (header.getName().equalsIgnoreCase(name)) {
        return header.getValue();
      }
    }
    return null;
  }

  /** Gets the client host address */
  public String getClientHost() {
    String host = null;
    if (clientSocket != null) {
      host = clientSocket.getInetAddress().getHostName();
    }
    return host;
  }

  /** Gets the response body */
  public byte[] getResponseBody() {
    return getBody(false);
  }

  /** Gets the response body as with or without the mime header */
  public byte[] getBody(boolean includeMimeHeader) {
    byte[] body = responseBody;
    // The full form is built once and reused, so later changes to responseBody or responseHeaders
    // are not reflected; responseBody must be set before the first call.
    if (includeMimeHeader) {
      if (fullResponse == null) {
        StringBuffer mime = new StringBuffer();
        Enumeration e = getResponseHeaders();
        if (e != null) {
          while (e.hasMoreElements()) {
            mime.append(((HeaderField) e.nextElement()).toHeaderLine());
          }
        }
        // The blank line separates the header lines from the body, as in the response on the wire.
        mime.append('\r').append('\n');
        fullResponse = new byte[responseBody.length + mime.length()];
        System.arraycopy(mime.toString().getBytes(), 0, fullResponse, 0, mime.length());
        System.arraycopy(responseBody, 0, fullResponse, mime.length(), responseBody.length);
      }
      body = fullResponse;
    }
    return body;
  }

  public int getContentLength() {
    // After serveFile or proxyUrl has stored a response length, that value is returned instead of
    // the request's Content-length.
    if (contentLength != -2) {
      return contentLength;
    }

    Enumeration en = getRequestHeaders();
    while (en.hasMoreElements()) {
      HeaderField hf = (HeaderField) en.nextElement();
      if (hf.getName().toLowerCase().compareTo("content-length") == 0) {
        // The first Content-length request header is used; no such header stores -1, so later
        // calls return without searching again.
        contentLength = hf.getIntValue();
        return contentLength;
      }
    }
    contentLength = -1;
    return contentLength;
  }

  public String getCachedContentType() {

    // serveCached stores the cache entry's type here directly, so a set value may come from the
    // cache rather than from response headers.
    if (cachedContentType != null) {
      return cachedContentType;
    }

    try {
      Enumeration en = getResponseHeaders();
      while (en.hasMoreElements()) {
        HeaderField hf = (HeaderField) en.nextElement();
        if (hf.getName().toLowerCase().compareTo("content-type") == 0) {
          cachedContentType = hf.getValue();
          return cachedContentType;
        }
      }
    } catch (Exception e) {
      cachedContentType = null;
    }
    return cachedContentType;
  }

  public String getCachedReferer() {
    if (cachedReferer != null) {
      return cachedReferer;
    }

    Enumeration en = getRequestHeaders();
    if (en == null) {
      // ### No request headers.
      return null;
    }
    while (en.hasMoreElements()) {
      HeaderField hf = (HeaderField) en.nextElement();
      // The first Referer request header is kept in the public field and returned on later calls
      // without searching.
      if (hf.getName().toLowerCase().compareTo("referer") == 0) {
        cachedReferer = hf.getValue();
        return cachedReferer;
      }
    }
    return cachedReferer;
  }

  /** Gets the status code of the response */
  public int getStatusCode() {
    int code = -1;
    try {
      // Surrounding spaces are allowed (" 200" gives 200); a missing or non-numeric code returns
      // -1.
      code = Integer.parseInt(statusCode.trim());
    } catch (Exception ex) {
      System.err.println("Bad return code: " + statusCode);
    }
    return code;
  }

  public String buildLogLine() {
    String line = "";
    // remote host
    if (clientSocket != null) {
      // Fields follow the combined log layout: client host, two dashes, bracketed date, quoted
      // request line, status, length, referer and quoted user agent.
      line += clientSocket.getInetAddress().getHostName() + " ";
    } else {
        line += "unknown host ";
    }
    // remote logname
    line += "- - ";
    // date
    line += "[" + DataUtil.formatHttpDate(new Date()) + "] ";
    // request and status line
    line += "\"" + method + " " + requestPath + " " + version + "\" ";
    line += statusCode + " ";
    // content-length
    if (logLength == null) {
        logLength = "-";
    }
    line += logLength + " ";

    // referer
    String referer = null;
    String userAgent = null;
    if (requestHeaders != null && requestHeaders.size() > 0) {
      Enumeration e = requestHeaders.elements();
      // If a header name repeats, the last value seen is the one logged.
      while (e.hasMoreElements()) {
        HeaderField hf = (HeaderField) e.nextElement();
        if (hf.getName().equalsIgnoreCase("referer")) {
          referer = hf.getValue();
        } else if (hf.getName().equalsIgnoreCase("user-agent")) {
          userAgent = hf.getValue();
        }
      }
    }
    if (referer != null) {
       line += referer + " ";
    } else {
      line += "- ";
    }

    // user agent
    if (userAgent != null) {
       line += "\"" + userAgent + "\"";
    } else {
       line += "- ";
    }

    return line;
  }

  private boolean isClassOrJar(String s) {
    // The suffix test is case-sensitive, so ".CLASS" or ".JAR" do not match.
    return (s.endsWith(".class") || s.endsWith(".jar"));
  }

  private void saveCachedFile(CacheEntry2 file, String filePath) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(filePath);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      int bytesWritten = 0;
      int tries = 0;
      // The entry may still be filling, so writing waits 500 ms whenever the next 64 KB are not
      // yet present and stops after 10 waits in a row, about five seconds without progress.
      while (bytesWritten < file.totalLength && tries < 10) {
        int chunkSize = 64*1024;
        if (bytesWritten + chunkSize > file.totalLength) {
          chunkSize = (int) file.totalLength - bytesWritten;
        }
        if (file.bytesDone < bytesWritten + chunkSize) {
          pause(500);
          tries++;
          continue;
        }
        tries = 0;
        int start = bytesWritten;
        // The stored data begins with the response headers, which are looked for in the first 200
        // bytes; with the blank line at offset 150, writing starts at 154 and the first chunk
        // shrinks by 154 bytes.
        if (start == 0) {
          // skip the MIME header
          String head = new String(file.data, 0, 200);
          int eom = head.indexOf("\r\n\r\n");
          if (eom != -1) {
            bytesWritten = eom + 4;
            chunkSize = chunkSize - bytesWritten;
          }
        }
        bos.write(file.data, bytesWritten, chunkSize);
        bytesWritten += chunkSize;
      }
      bos.flush();
      bos.close();
    } catch (Exception e) {
      System.err.println("Error saving disted file " + e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
        }
      }
    }
  }

  private void saveBytes(byte[] file, int skipBytes, String filePath) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(filePath);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      // Writes everything after the first skipBytes bytes, so skipBytes must not exceed the array
      // length.
      bos.write(file, skipBytes, file.length - skipBytes);
      bos.flush();
      bos.close();
    } catch (Exception e) {
      System.err.println("Error saving file " + e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
        }
      }
    }
  }

  private static byte[] unchunk(byte[] chunked) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int pos = 0;
    // Each round reads a size line up to LF, drops extensions after ';', parses the size as hex
    // and copies that many data bytes, never more than remain.
    while (pos < chunked.length) {
      int eol = pos;
      while (eol < chunked.length && chunked[eol] != '\n') {
        eol++;
      }
      String spec = new String(chunked, pos, eol - pos).trim();
      int semi = spec.indexOf(';');
      if (semi != -1) {
        spec = spec.substring(0, semi).trim();
      }
      pos = eol + 1;
      int size;
      try {
        size = Integer.parseInt(spec, 16);
      } catch (NumberFormatException e) {
        // A size line that is not hexadecimal, such as trailer text, ends decoding and keeps what
        // was copied so far.
        break;
      }
      int n = Math.min(size, chunked.length - pos);
      // A zero size, or no data left, ends decoding: "5\r\nhello\r\n0\r\n\r\n" gives "hello", with
      // the final "0" line stopping the loop.
      if (n <= 0) {
        break;
      }
      out.write(chunked, pos, n);
      pos += n;
      // The CR and LF after each chunk's data are skipped so the next round starts at the
      // following size line.
      if (pos < chunked.length && chunked[pos] == '\r') {
        pos++;
      }
      if (pos < chunked.length && chunked[pos] == '\n') {
        pos++;
      }
    }
    return out.toByteArray();
  }

  private void serveCached(CacheEntry2 file) {

    // OK we have in memory
    cachedContentType = file.mimeType;
    // Parameters such as "; charset=..." are cut off so the type can be compared with the
    // supported types.
    int index = (cachedContentType != null ? cachedContentType.indexOf(';') : -1);
    if (index != -1) {
      cachedContentType = cachedContentType.substring(0, index).trim();
    }

    // yes, check if we should make it vaporware
    String viewer = null;
    String ticket = null;
    String fileName = file.url;

    // The stored data starts with the origin's headers, so a Content-Disposition filename among
    // them takes the place of the URL as the name.
    String tmpName = extractFilename(file.data);
    if (tmpName != null) {
      fileName = tmpName;
    }

    // neither a class or jar file nor a type the proxy handles itself
    if (!isClassOrJar(fileName) && !proxyServer.isSupportedType(cachedContentType)) {
      String text = null;
      String contentType = cachedContentType;
      // check for mime type per file
      int dot = fileName.lastIndexOf('.');
      // A name with a non-empty extension is looked up by that extension: "report.pdf" asks for
      // the type of "pdf", falling back to the current type.
      if (dot != -1 && fileName.length() > (dot + 1)) {
        contentType = MimeTypes.lookupMimeType(fileName.substring(dot + 1), cachedContentType);
      }
      // If the extension gives a different type the proxy can handle, the entry is served as that
      // type and no dialog is shown.
      if (!contentType.equals(cachedContentType) && proxyServer.isSupportedType(contentType)) {
        cachedContentType = contentType;
      } else {
        // check if we have a mapping for it (only if in interactive mode)
        if (interactive) {
          try {
            viewer = ViewerTable.getViewer(cachedContentType);
          } catch (IOException ia) {
            System.err.println("Error when reading the external viewer table. <" + ia + ">");
          }
        }
        if (viewer == null) {
          // No, ask.
          Frame parent = WebSessionManager.getParentFrame();
          ViewerDialog dialog = new ViewerDialog(parent, cachedContentType, fileName);
          if (!interactive) {
            dialog.setTitle(receivedFileHeader);
          }

          dialog.setVisible(true);
          // Choice 1 means open with an external viewer command (remembered for this type if
          // asked), choice 2 means save to a chosen file, and any other choice means do not save.
          if (dialog.getChoice() == 1) {
            viewer = dialog.getCommand();
            if (dialog.isRemembered()) {
              try {
                ViewerTable.setViewer(cachedContentType, viewer);
              } catch (IOException ie) {
                System.err.println("Error when storing external viewer info. <" + ie + ">");
              }
            }
          } else if (dialog.getChoice() == 2) {
            String header = Messages.format(saveFileHeader, fileName);
            FileDialog fd = new FileDialog(parent, header, FileDialog.SAVE);
            if (WebSessionManager.homeDirectory != null) {
              fd.setDirectory(WebSessionManager.homeDirectory);
            }
            fd.setFile(new File(fileName).getName());
            fd.show();
            String filename = fd.getFile();
            if (filename != null) {
              // The chosen directory is kept in the shared home directory so the next save dialog
              // opens there.
              WebSessionManager.homeDirectory = fd.getDirectory();
              ticket = new File(WebSessionManager.homeDirectory, filename).getPath();
            }
            if (ticket != null) {
                // ok try save it to gain some CPU during serve
              try {
                File file2 = new File(ticket);
                if ((file2.exists() && file2.canWrite()) || file2.createNewFile()) {
                  String msg = Messages.format(distFileSaveMessage, ticket);
                  text = "<H2>" + msg + "</H2>\n<P><HR>";
                }
              } catch (Exception ie) {
                System.err.println("proxy " + ie);
              }
            } else {
              text = "<H2>" + distFileNoSaveMessage + "</H2>\n<P><HR>";
            }
          } else {
            text = "<H2>" + distFileNoSaveMessage + "</H2>\n<P><HR>";
          }
        }
      }
      if (viewer != null) {
        try {
          String tmpdir = System.getProperty("java.io.tmpdir");
          if (tmpdir == null) {
            tmpdir = NetUtil3.getUserDirectory();
          }
          // The viewer reads the data from a new temporary file in java.io.tmpdir, or the user
          // directory when that property is absent; the file is deleted when the JVM exits.
          File tmpFile = File.createTempFile("mweb_", ".tmp", new File(tmpdir));
          tmpFile.deleteOnExit(); // ### Clean on startup.
          ticket = tmpFile.getPath();
          text = Messages.format(externalViewerCommand, viewer);
        } catch (Exception e) {
          System.err.println("Error creating temp file for external viewer.");
          e.printStackTrace();
        }
      }
      sendOk(fileName, text);
      if (ticket != null) {
          // ok try save it to gain some CPU during serve
        try {
          File file2 = new File(ticket);
          if ((file2.exists() && file2.canWrite()) || file2.createNewFile()) {
            int offs = 0;
            // The data is saved without its header block: the offset is just past the first CRLF
            // CRLF, or 0 if none is found.
            for (int i = 0; i + 4 < file.data.length; i++) {
              if (file.data[i] == '\r' && file.data[i + 1] == '\n' && file.data[i + 2] == '\r' && file.data[i + 3] == '\n') {
                offs = i + 4;
                break;
              }
            }
            saveBytes(file.data, offs, ticket);
            // remove it from cache
            CacheManager2.remove(file.url);
          }
        } catch (Exception ie) {
          System.err.println("serveCached " + ie);
        }
      }
      // The viewer launch ends the method, so the raw entry is not written after the confirmation
      // page.
      if (viewer != null) {
        WebSessionManager.openExternalViewer(viewer, ticket, cachedContentType, false);
        return;
      }
    } // if
    // otherwise serve it as it is
    responseBody = file.data;
    try {
      clientOutput.write(file.data, 0, file.data.length);
      clientOutput.flush();
    } catch (Exception e) {
    }
  }

  private void pause(int millis) {
    try {
      // An interrupt just ends the sleep early; the exception is ignored.
      Thread.sleep(millis);
    } catch (Exception e) {
    }
  }

  private String listItem(String text) {
    return linkItem(text, text);
  }

  private String linkItem(String text, String filePath) {
    // Spaces in the link target are encoded; the visible text is inserted as it is.
    return "<LI><A HREF=\"" + NetUtil3.encodeUrlSpaces(filePath) + "\">" + text + "</A></LI>\n";
  }

  private byte[] directoryListing(File f) {
    byte[] dirList = null;
    // Anything that is not an existing directory gives null.
    if (f != null && f.isDirectory()) {
      StringBuffer listing = new StringBuffer();
      StringBuffer files = new StringBuffer();

      String title = Messages.format(indexOfDirectory, f.getName());
      listing.append("<HTML>\n<HEAD>\n<TITLE>").append(title).append("/");

      // Separators become '/' and a trailing slash is added, so the heading looks like a URL path
      // on any platform.
      String key = f.getPath().replace(File.separatorChar, '/');
      if (!key.endsWith("/")) {
          key += '/';
      }
      key = Messages.format(indexOfDirectory, key);
      listing.append("</TITLE>\n</HEAD>\n<BODY>\n<H2>").append(key);
      listing.append("</H2>\n<P>\n<HR>\n<P>\n<PRE>\n<UL>\n");

      File parent = f.getParentFile();
      if (parent != null) {
        key = parent.getPath().replace(File.separatorChar, '/');
        if (!key.endsWith("/")) {
          key += '/';
        }
        // The parent link is an absolute mweb URL with the local name, so it resolves back into
        // serveFile's local branch.
        listing.append(linkItem(parentDirectoryLabel, "http://mweb/" + NetUtil3.getCname() + '/' + key)).append("<P>\n");
      }
      File[] stuff = f.listFiles();
      // Entries are sorted by path; directories go straight into the listing while files are
      // collected apart and appended after all directories.
      Arrays.sort(stuff);
      File item;
      for (int i = 0; i < stuff.length; i++) {
        item = stuff[i];
        if (item.isDirectory()) {
          listing.append(listItem(item.getName() + '/'));
        } else {
          files.append(listItem(item.getName()));
        }
      }
      // Implicit separation between directories and files.
      listing.append(files.toString());
      listing.append("</UL>\n</PRE>\n</BODY>\n</HTML>\n");
      dirList = listing.toString().getBytes();
    }
    return dirList;
  }

  /** This method will load up files and also does all Java MIME stuff. */
  public void serveFile(String path, EventHandler handler, Object handlerContext) {
    StringBuffer headerBuffer = null;
    byte[] body;
    boolean distributed = false;
    boolean saveAs = false;
    String name = null;
    String text = null;

    try {
      File file = new File(path);
      // A missing or unreadable file throws here, and the catch below answers with a 404 page
      // naming the path.
      if (!file.exists() || !file.canRead()) {
        path = new File(path).getPath();
        throw new FileNotFoundException("File '" + path + "' not found.");
      } else if (file.isDirectory()) {
        // A directory asked for without a trailing slash is redirected to the same URL with one,
        // so relative links in the listing resolve inside it.
        if (!path.endsWith("/")) {
          sendRedirect(getRequestPath() + '/');
          return;
        }
        responseBody = directoryListing(file);
        contentLength = responseBody.length;
        contentType = "text/html";
        path = file.getPath();
      } else {
          // Regular file data and headers
        contentLength = (int) file.length();
        path = file.getPath();
        // The guess comes from the file itself; the generic octet-stream result below triggers the
        // per-file lookup and, failing that, a dialog asking the user for the type.
        contentType = MimeTypes.guessStaticMimeType(file);

        boolean isClassOrArchive = false;

        // core java classes or a jar file
        if (isClassOrJar(path)) {
          isClassOrArchive = true;

          // default Mime type we got
        } else if (contentType.equals("application/octet-stream")) {
          contentType = MimeTypes.fileMimeType(file, null);
          if (contentType == null) {
            ContentTypeDialog td = new ContentTypeDialog(WebSessionManager.getParentFrame(), file.getName());
            td.setVisible(true);
            contentType = td.getContentType();
            if (contentType != null) {
              // The type the user chose is stored for this file so later requests find it without
              // asking.
              MimeTypes.storeFileMimeType(file, contentType);
            } else {
              // Refusing to choose a type marks the file as distributed: outside transmit mode an
              // access-cancelled page ends the request, in transmit mode the user is asked whether
              // to distribute it anyway.
              distributed = true;
              contentType = "application/octet-stream";
              // rejected
              if (!transmitMode) {
                name = Messages.format(accessCancelledMessage, file.getName());
                sendOk(accessCancelledHeader, "<H2>" + name + "</H2>\n<P><HR>\n");
                return;
              }

              name = Messages.format(distAnywayMessage, file.getName());
              if (JOptionPane.showOptionDialog(WebSessionManager.getParentFrame(), name, distFileHeader, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                        null, DialogOptions.yesNoOptions, DialogOptions.yesNoOptions[0]) != JOptionPane.YES_OPTION) {
                // rejected
                String message = Messages.format(notDistingFileMessage, file.getName());
                name = Messages.format(notDistingFileHeader, file.getName());
                sendOk(name, "<H2>" + message + "</H2>\n<P><HR>\n");
                return;
              }
              name = Messages.format(distingFileHeader, file.getName());
              sendOk(name, "<H2>" + Messages.format(distingFileMessage, file.getName()) + "</H2>\n<P><HR>\n");
            }
          }
        }

        // accepted
        if (!isClassOrArchive && !distributed && !proxyServer.isSupportedType(contentType)) {
          // check if we have a mapping for it
          try {
            text = ViewerTable.getViewer(contentType);
          } catch (IOException ia) {
            System.err.println("Error when reading the external viewer table. <" + ia + ">");
          }
          if (text == null) {
            // No, ask.
            Frame parent = WebSessionManager.getParentFrame();
            ViewerDialog dialog = new ViewerDialog(parent, contentType, file.getName(), false);
            dialog.setVisible(true);
            if (dialog.getChoice() == 1) {
              text = dialog.getCommand();
              if (dialog.isRemembered()) {
                try {
                  ViewerTable.setViewer(contentType, text);
                } catch (IOException ie) {
                  System.err.println("Error when storing external viewer info. <" + ie + ">");
                }
              }
            }
          }
          // In transmit mode without a viewer the user is asked again; saying no turns transmit
          // mode off for this session, which leads to the access-cancelled page below.
          if (transmitMode && text == null) {
            name = Messages.format(distAnywayMessage, file.getName());
            if (JOptionPane.showOptionDialog(WebSessionManager.getParentFrame(), name, distFileHeader, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                          null, DialogOptions.yesNoOptions, DialogOptions.yesNoOptions[0]) != JOptionPane.YES_OPTION) {
              // rejected
              transmitMode = false;
            }
          }
          if (text != null) {
            name = Messages.format(externalViewerCommand, text);
            sendOk(file.getName(), name);
          } else {
            if (transmitMode) {
              name = Messages.format(distingFileHeader, file.getName());
              String message = Messages.format(distingFileMessage, file.getName());
              sendOk(name, "<H2>" + message + "</H2>\n<P><HR>\n");
            } else {
              name = Messages.format(accessCancelledMessage, file.getName());
              sendOk(accessCancelledHeader, "<H2>" + name + "</H2>\n<P><HR>\n");
              return;
            }
          }
          // From here the file counts as distributed: the confirmation page is already sent, so
          // the headers and body below are not written to the browser.
          distributed = true;
        }

        String type = contentType.trim().toLowerCase();
        // These session description types set saveAs, which suppresses the send callback below.
        saveAs = ((type.startsWith("application/x-sdx") || type.startsWith("application/x-sdp") || type.startsWith("application/sdp")));

        responseBody = new byte[contentLength];
        BufferedInputStream fileToRead = new BufferedInputStream(new FileInputStream(file));
        // A zero reported length, as for some special files, is read to end of stream by readBody
        // instead of into an exact-size array.
        if (responseBody.length > 0) {
          fileToRead.read(responseBody, 0, responseBody.length);
        } else {
          responseBody = readBody(fileToRead, null, -1, true);
        }
        fileToRead.close();
      }

      statusCode = "200";
      headerBuffer = new StringBuffer();
      // create response header
      responseHeaders = new Vector();
      HeaderField hf = new HeaderField("HTTP/1.0 200 OK");
      responseHeaders.addElement(hf);
      headerBuffer.append(hf.toHeaderLine());

      hf = new HeaderField("Date: " + DataUtil.formatHttpDate(new Date()));
      responseHeaders.addElement(hf);
      headerBuffer.append(hf.toHeaderLine());
      hf = new HeaderField("Server: Acme mWeb");
      responseHeaders.addElement(hf);
      headerBuffer.append(hf.toHeaderLine());
      hf = new HeaderField("Last-Modified: " + DataUtil.formatHttpDate(new Date(file.lastModified())));
      responseHeaders.addElement(hf);
      headerBuffer.append(hf.toHeaderLine());
      hf = new HeaderField("Content-Type: " + contentType);
      responseHeaders.addElement(hf);
      headerBuffer.append(hf.toHeaderLine());
      hf = new HeaderField("Content-Length: " + contentLength);
      responseHeaders.addElement(hf);
      headerBuffer.append(hf.toHeaderLine());
      headerBuffer.append("\r\n");
      body = headerBuffer.toString().getBytes();
    } catch (Exception e) {
      sendResponse(clientOutput, "404", "<H2>404 - Not found<H2><BR>\n" + "The file '" + path + "' does not exist!\n<P><HR>\n", true);
      System.err.println("Error handling file " + e);
      return;
    }
    // The handler sees the complete response (body and header fields) before anything is sent,
    // including for distributed files.
    if (!saveAs && (handler != null)) {
      log(">>>>>>> making callback websession-send 4 file");
      handler.handleEvent(this, "websession-send");
    }
    if (!distributed) {
      try {
        clientOutput.write(body, 0, body.length);
        // For HEAD only the header block is sent.
        if (!method.equals("HEAD")) {
          clientOutput.write(responseBody, 0, responseBody.length);
        }
        clientOutput.flush();
      } catch (Exception e) {
        sendResponse(clientOutput, "500", "Internal Server Error", true);
        System.err.println("Internal Server Error " + e);
        return;
      }
    }
    // The viewer opens the file directly from its local path after the reply is finished.
    if (text != null) {
      WebSessionManager.openExternalViewer(text, path, contentType, false);
    }
  }

  public void forwardUrl(String urlStr) {
    // Forwarding without a handler means the send callback is never made for this request.
    proxyUrl(urlStr, null, null, true);
  }

  /** Open any connection to a server */
  public void proxyUrl(String urlStr, EventHandler handler, Object handlerContext, boolean recomposite) {
    serverSocket = null;
    URL url = null;
    HeaderField contentSpec = null;

    try {
      url = new URL(urlStr);
    } catch (Exception e) {
      System.out.println("Invalid url: '" + urlStr + "'");
      sendResponse(clientOutput, "400", "Invalid request", true);
      return;
    }

    // CONNECT
    if (!url.getProtocol().equalsIgnoreCase("HTTP") && !url.getProtocol().equalsIgnoreCase("HTTPS")) {
      sendStatusPage(clientOutput, "403", "Forbidden by rule.<BR>Only HTTP, HTTPS enabled!<HR> ");
      return ;
    }

    if ((serverSocket = openServerConnection(url)) == null) {
      sendStatusPage(clientOutput, "500", "Can't Access Document:" + RequestSession.escapeHtml(urlStr));
      return;
    }

    InputStream serverInput;
    DataOutputStream serverOutput;
    try {
      serverInput = serverSocket.getInputStream();
      serverOutput = new DataOutputStream(new BufferedOutputStream(serverSocket.getOutputStream()));
    } catch (Exception ioe) {
      System.err.println("while getting stream from url :" + ioe.toString());
      return;
    }

    // Open connection to home URL
    try {
      StringBuffer requestLine = new StringBuffer(method + " ");
      // getFile includes the query string, and an empty path becomes "/".
      String file = url.getFile().trim();
      if (file.length() == 0) {
        file = "/";
      }
      // Use absolute URL when going through an HTTP proxy
      if ("http".equalsIgnoreCase(url.getProtocol()) && useProxy) {
        requestLine.append(urlStr);
      } else {
        // Use relative URL for direct connect
        requestLine.append(file);
      }
      requestLine.append(' ').append(version).append("\r\n");
      log("Sending request line '" + requestLine + "'");
      serverOutput.writeBytes(requestLine.toString());
      serverOutput.flush();
    } catch (Exception ioe) {
      sendStatusPage(clientOutput, "500", "Can't Access Document: " + RequestSession.escapeHtml(urlStr));
      return;
    }

    // Send headers
    try {
      StringBuffer buffer = new StringBuffer();
      Enumeration e = requestHeaders.elements();
      while (e.hasMoreElements()) {
        HeaderField hf = (HeaderField) e.nextElement();
        buffer.append(hf.getName());
        buffer.append(':').append(' ');
        buffer.append(hf.getValue()).append('\r').append('\n');
        log(hf.getName() + ": " + hf.getValue());

        // Save content-length to read correct amount on POST
        if (hf.getName().equalsIgnoreCase("content-length")) {
          // A copy of the request's Content-length is kept so exactly that many body bytes are
          // relayed after the headers.
          contentSpec = (HeaderField) hf.clone();
        }
      }
      buffer.append('\r').append('\n');
      serverOutput.write(buffer.toString().getBytes());
      serverOutput.flush();
    } catch (Exception ioe) {
    }
    try {
      serverOutput.flush();
    } catch (IOException ioe) {
    }

    if (contentSpec != null) {
      // pass the request body from the client on to the server
      readBody(clientInput, serverOutput, contentSpec.getIntValue(), false);
      contentSpec = null;
    }

    contentType = "text/plain";
    // Reading server response and examining MIME headers
    responseHeaders = new Vector();
    boolean chunkedResponse = false;
    HeaderField mimeValue = null;

    boolean isSdp = false;
    StringBuffer mimeHeaderBuffer = new StringBuffer();
    try {
      // The response header block is read until its blank line; every line, rewritten or not, is
      // collected in mimeHeaderBuffer to be replayed to the browser.
      while ((mimeValue = readHeader(serverInput, null)) != null) {
        log("(server-hdr) " + mimeValue.getName() + ": " + mimeValue.getValue());
        // session cookies are not kept with the stored response headers
        if (!"set-cookie".equalsIgnoreCase(mimeValue.getName())) {
          responseHeaders.addElement(mimeValue);
        }
        if ("transfer-encoding".equalsIgnoreCase(mimeValue.getName())) {
          if ("chunked".equalsIgnoreCase(mimeValue.getValue())) {
            chunkedResponse = true;
          }
        }
        else if ("content-length".equalsIgnoreCase(mimeValue.getName())) {
          contentSpec = mimeValue;
        }
        else if ("content-type".equalsIgnoreCase(mimeValue.getName())) {
          contentType = mimeValue.getValue();
          int index = (contentType != null ? contentType.indexOf(';') : -1);
          if (index != -1) {
            contentType = contentType.substring(0, index).trim();
          }

          // Check if content type can be forced to known type
          if (!proxyServer.isSupportedType(contentType)) {
            String contentType2 = contentType;
            String requestExt = getRequestPath();
            int dot = requestExt.lastIndexOf('.');
            if (dot != -1 && requestExt.length() > (dot + 1)) {
              contentType2 = MimeTypes.lookupMimeType(requestExt.substring(dot + 1), contentType);
            }
            if (!contentType2.equals(contentType) && proxyServer.isSupportedType(contentType2)) {
              contentType = contentType2;
              mimeValue = new HeaderField("Content-Type: " + contentType2);
            }
          }

          // check in delegation list
          String type = contentType.trim().toLowerCase();
          isSdp = ((type.startsWith("application/x-sdx")) || (type.startsWith("application/x-sdp")) || (type.startsWith("application/sdp")));
        } else if (mimeValue.getName().startsWith("HTTP/")) {
          // Parse status code
          int p = mimeValue.getName().indexOf(' ') + 1;
          statusCode =  mimeValue.getName().substring(p, p + 3);
          // Codes 400 and 500 are passed to the browser as 480 and 580, while statusCode keeps the
          // original value for the log.
          if ("400".equals(statusCode)) {
            mimeValue = new HeaderField("HTTP/1.0 480");
          } else if ("500".equals(statusCode)) {
            mimeValue = new HeaderField("HTTP/1.0 580");
          }
        }
        mimeHeaderBuffer.append(mimeValue.toHeaderLine());
      }
      if (cookieSet) {
        String rootUrl = url.getHost();
        int port = url.getPort();
        if (port == -1 && url.getProtocol() != null) {
          String protocol = url.getProtocol();
          port = "http".equalsIgnoreCase(protocol) ? HTTP_PORT : "https".equalsIgnoreCase(protocol) ? HTTPS_PORT : -1;
        }
        if (rootUrl != null && port != -1) {
          // The stored portal value is removed and each ';'-separated piece goes back as its own
          // cookie: "a=1;b=2" gives "Set-Cookie:a=1;path=/" and "Set-Cookie:b=2;path=/".
          String portalUrl = WebSessionManager.getInstance().removePortalUrl(rootUrl, String.valueOf(port));
          if (portalUrl != null) {
            StringTokenizer st = new StringTokenizer(portalUrl, ";");
            while (st.hasMoreTokens()) {
              HeaderField temp = new HeaderField("Set-Cookie:" + st.nextToken() + ";path=/");
              mimeHeaderBuffer.append(temp.toHeaderLine());
            }
          }
        }
      }
    } catch (Exception ioe) {
      System.err.println("Exception when reading server headers! <" + ioe + ">");
      // A failure while reading headers answers with a 500 page, and no body is read.
      sendStatusPage(clientOutput, "500", "Connection Closed: " + urlStr);
      return;
    }

    // check if we should make it vaporware
    boolean viewed = false;
    boolean distributed = false;
    String ticket = null;
    String viewer = null;
    String fileName = getRequestPath();

    String tmpName;
    if ((tmpName = getHeader("Content-Disposition")) != null) {
      // The header is rebuilt as a line so extractFilename can parse it the same way as a stored
      // response.
      tmpName = extractFilename(("Content-Disposition: " + tmpName).getBytes());
      if (tmpName != null) {
        fileName = tmpName;
      }
    }

    // neither a class or jar file nor a type the proxy handles itself
    if (fileName != null && !isClassOrJar(fileName) && !proxyServer.isSupportedType(contentType)) {
      String text = null;
      // check if we have a mapping for it
      try {
        viewer = ViewerTable.getViewer(contentType);
      } catch (IOException ia) {
        System.err.println("Error when reading the external viewer table. <" + ia + ">");
      }
      if (viewer == null) {
        // No, ask.
        Frame parent = WebSessionManager.getParentFrame();
        ViewerDialog dialog = new ViewerDialog(parent, contentType, fileName);
        dialog.setVisible(true);
        if (dialog.getChoice() == 1) {
          viewer = dialog.getCommand();
          if (dialog.isRemembered()) {
            try {
              ViewerTable.setViewer(contentType, viewer);
            } catch (IOException ie) {
              System.err.println("Error when storing external viewer info. <" + ie + ">");
            }
          }
        } else if (dialog.getChoice() == 2) {
          String header = Messages.format(saveFileHeader, fileName);
          FileDialog fd = new FileDialog(parent, header, FileDialog.SAVE);
          if (WebSessionManager.homeDirectory != null) {
            fd.setDirectory(WebSessionManager.homeDirectory);
          }
          fd.setFile(new File(fileName).getName());
          fd.show();
          String filename = fd.getFile();
          if (filename != null) {
            WebSessionManager.homeDirectory = fd.getDirectory();
            ticket = new File(WebSessionManager.homeDirectory, filename).getPath();
          }
          if (ticket != null) {
              // ok try save it to gain some CPU during serve
            try {
              File file2 = new File(ticket);
              if ((file2.exists() && file2.canWrite()) || file2.createNewFile()) {
                // A writable target marks the response as distributed, which forces the body to be
                // read and saved below.
                distributed = true;
                String msg = Messages.format(savingFileAs, ticket);
                text = "<H2>" + msg + "</H2>\n<P><HR>";
              }
            } catch (Exception ie) {
              System.err.println("proxy " + ie);
            }
          } else {
            text = "<H2>" + notSavingFile + "</H2>\n<P><HR>";
          }
        } else {
          text = "<H2>" + notSavingFile + "</H2>\n<P><HR>";
        }
      }
      if (viewer != null) {
        try {
          String tmpdir = System.getProperty("java.io.tmpdir");
          if (tmpdir == null) {
            tmpdir = NetUtil3.getUserDirectory();
          }
          File tmpFile = File.createTempFile("mweb_", ".tmp", new File(tmpdir));
          tmpFile.deleteOnExit(); // ### Clean on startup.
          ticket = tmpFile.getPath();
          distributed = true;
          text = Messages.format(externalViewerCommand, viewer);
        } catch (Exception e) {
          System.err.println("Error creating temp file for external viewer.");
          e.printStackTrace();
        }
      }
      sendOk(fileName, text);
      // viewed means the browser already has the confirmation page, so the origin's headers and
      // body are not sent to it.
      viewed = true;
    }

    // only read the response body if we need to send it to the browser
    // (either done already or we write it out)
    // we can also add to cache (media in tmp dir) or save it in file
    if (!viewed || transmitMode || distributed) {
      if (chunkedResponse) {
        // A chunked body keeps its framing and contentLength counts the framed bytes.
        responseBody = readChunkedBody(serverInput, null, recomposite);
        if (responseBody != null) {
          contentLength = responseBody.length;
        }
      } else if (contentSpec != null) {
        // read and save data in memory
        responseBody = "HEAD".equals(method) ? new byte[0] : readBody(serverInput, null, contentSpec.getIntValue(), recomposite);
      } else {
        responseBody = readBody(serverInput, null, -1, recomposite);
        if (responseBody != null) {
          contentLength = responseBody.length;
        }
      }

      // serve request for other handler to look at it - may stall depending on Handler implementation
      if (recomposite && !isSdp && !portalConnector && handler != null) {
        log(">>>>>>>>>>>>>>>>> making callback websession-send");
        handler.handleEvent(this, "websession-send");
      }

      if (distributed && ticket != null) {
        // Saved files get plain data, so chunked framing is removed first; the browser copy keeps
        // the framing, which matches the Transfer-Encoding header relayed to it.
        saveBytes(chunkedResponse ? unchunk(responseBody) : responseBody, 0, ticket);
        // remove it from cache
        CacheManager2.remove(getRequestPath());
      }
      if (!viewed) {
        try {
          // Write header and close
          mimeHeaderBuffer.append('\r').append('\n');
          clientOutput.write(mimeHeaderBuffer.toString().getBytes());
          clientOutput.flush();
          // write response body
          clientOutput.write(responseBody, 0, responseBody.length);
          clientOutput.flush();
        } catch (Exception e) {
          // If writing fails, a 500 page is attempted, though the browser may already have part of
          // the reply.
          sendStatusPage(clientOutput, "500", "Internal Server Error");
          return;
        }
      }
    }
    // The viewer opens the temporary or saved file after the reply is finished.
    if (viewer != null) {
      WebSessionManager.openExternalViewer(viewer, ticket, contentType, false);
    }
  }

  /** Writes out the expires header */
  public int writeExpiresHeader(DataOutputStream dos) {
    try {
      dos.writeBytes(expiresHeader + "\r\n");
    } catch(IOException exc) {
    }
    // Returns the header's length without the trailing CRLF, even when the write failed.
    return expiresHeader.length();
  }

  /** Reads a Header Field from the stream, returns null when nothing more is to be read */
  public HeaderField readHeader(InputStream is, DataOutputStream os) throws IOException {
    HeaderField mimeValue = null;
    String headerValue = readLine(is);
    // When an output stream is given, each raw line is echoed to it with CRLF, including the blank
    // line that ends the headers.
    if (os != null) {
      os.writeBytes(headerValue + "\r\n");
    }
    // A blank line ends the header block and yields null; any other line becomes one header field.
    if (!headerValue.equals("")) {
        mimeValue = new HeaderField(headerValue);
    }
    return mimeValue;
  }

  public synchronized void logLine(String logInfo) {
    // With no log writer the call returns at once; a trailing newline is added only when the line
    // lacks one.
    if (logWriter == null) {
        return;
    }
    try {
      logWriter.writeBytes(logInfo);
      if (!logInfo.endsWith("\n")) {
        logWriter.writeBytes("\n");
      }
      logWriter.flush();
    } catch (Exception e) {
    }
  }

  /**
   * Reads the file name of the Content-Disposition from the given bytes.
   */
  private String extractFilename(byte[] headers) {
    String name = null;
    BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(headers)));
    String line = null;

    // Lines are read until end of data or the first blank line, so only the header block is
    // searched.
    while (true) {
      line = null;
      try {
        line = reader.readLine();
      } catch (Exception e) {
      }
      if (line == null || line.length() == 0) {
        break;
      }
      // Only the first line mentioning content-disposition is used; if it has no "filename=" the
      // search ends with null.
      if (line.toLowerCase().indexOf("content-disposition") != -1) {
        int pos = line.toLowerCase().indexOf("filename=");
        if (pos == -1) {
          break;
        }
        name = line.substring(pos + 9).trim();
        // just in case of internal quoting marks
        if (name.startsWith("\"")) {
          name = name.substring(1).trim();
          if (name.indexOf('"') != -1) {
            name = name.substring(0, name.indexOf('"')).trim();
          }
        } else if (name.indexOf(';') != -1) {
          name = name.substring(0, name.indexOf(';')).trim();
        }
        if (name.endsWith("\"")) {
          name = name.substring(0, name.length() - 1).trim();
        }
        break;
      }
    }
    try {
      reader.close();
    } catch (Exception e) {
    }
    return name;
  }

  /** Debug logging, disabled. */
  private static void log(Object info) {
  }
} // WebSession
