package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class that handles a web session.
 */
public class RequestSession implements Runnable {

  /**
   * the socket connection for this session
   */
  private Socket socket = null;

  /**
   * the listener for this session, called when the headers has been read
   */
  private EventHandler listener;

  /**
   * the listener context
   */
  private Object context;

  /**
   * the stream to log the requests on
   */
  private PrintStream logStream;

  /**
   * the request method
   */
  private String method = "";

  /**
   * the request path
   */
  private String path = "";

  /**
   * The original URL requested
   */
  private String requestedPath = "";

  /**
   * the http version
   */
  private String httpVersion = "";

  /**
   * flag if the headers have been read
   */
  private boolean headersRead = false;

  /**
   * the input stream connected to the client
   */
  private BufferedInputStream input = null;
  /**
   * the output stream connected to the client
   */
  private DataOutputStream output = null;
  /**
   * the request headers sent from the client
   */
  private Vector requestHeaders;
  /**
   * the response headers from the other server
   */
  private Vector responseHeaders;

  /**
   * To store extra headers to add in the response
   */
  private Vector extraHeaders;

  /**
   * The files mime type
   */
  private String mimeType = "";

  /**
   * The reponse status code
   */
  private String statusCode;

  /**
   * The response size
   */
  private String responseSize;

  /**
   * Flag if we are a proxy
   */
  private boolean proxied;

  /**
   * Flag if the result may be cached
   */
  private boolean useCache;

  /**
   * The body of the received request
   */
  private byte[] body;

  /**
   * The user agent to set when proxying (replacing the one received)
   */
  private String forwardedUserAgent;

  /**
   * Information about the server to connect to
   */
  private String proxyHost = "";
  private int proxyPort = -1;
  
  /**
   * Length of the request body
   */
  public int contentLength = -2;

  /**
   * The HTTP header 'Content-Type' of the request
   */
  public String contentType = null;

  /**
   * The HTTP header 'Referer [sic]' of the request
   */
  public String referer = null;

  /**
   * The HTTP header 'User-Agent' of the request
   */
  public String userAgent = null;

  public RequestSession(Socket socket, EventHandler listener, Object context) {
  	this(socket, listener, context, null, false, false);
  }

  /**
   * Constructor, instantiates the session.
   */
  public RequestSession(Socket socket, EventHandler listener, Object context, PrintStream logStream, boolean proxied, boolean useCache) {
    this.socket = socket;
    this.listener = listener;
    this.context = context;
    this.proxied = proxied;
    this.useCache = useCache;
    this.logStream = logStream;
    headersRead = false;
    extraHeaders = new Vector();
  }

  /**
   * Starts the worker thread handling this session
   */
  public void start() {
      ThreadUtil.createThread(this,"mStar - RequestSession").start();
  }

  public void run() {
      try {
          handleRequest();
      }
      catch (java.lang.OutOfMemoryError e) {
          System.out.println("RunEx: outofmemory");
          System.gc();
          System.runFinalization();
      }
      catch (RuntimeException e) {
          System.out.println("RunEx: " + e);
      }

      try {
          socket.close();
      }
      catch (Exception ex)
      {
          // ignore
      }
      socket = null;
  }


  private void handleRequest() {
   try {
      input = new BufferedInputStream(socket.getInputStream());
      output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(),8192));
   } catch (Exception e) {
      System.out.println("while attaching streams to client socket :"+e.toString());
      return;
   }

   try {
      path = readLine(input); // get request
   } catch (IOException io) {
       return;
   }

   if (path == null)
      return;

    // get method name
   StringTokenizer st = new StringTokenizer(path, " ");
   if (st != null && st.hasMoreTokens()) {
      method = st.nextToken().toUpperCase();
   }

    // get path
   if (st != null && st.hasMoreTokens()) {
      path = st.nextToken();
   }

   if (st != null && st.hasMoreTokens()) {
      httpVersion = st.nextToken().toUpperCase();
   }

   if (proxied) {
      httpVersion = "HTTP/1.0";
   }

   requestedPath = path; // Save original requested path

   if (method.equals("GET") || method.equals("POST")
         || method.equals("HEAD")) {

      boolean isURL = false;
      try {
         new URL(path);
         isURL = true;
      } catch (Exception e) {
         isURL = false; // not a URL, must be a file request
      }

      if (isURL && proxied) { // URL request to proxy (probably us)
         if (useCache) {
            CacheEntry2 ce = CacheManager2.get(path);
            if (ce == null) {
               proxyRequest(path, listener, context, useCache);
               if (body != null) {
                  ce = new CacheEntry2(body, path, getContentType());
                  CacheManager2.put(path, ce);
               }
            }
            else {
               serveCached(ce);
               listener.handleEvent(this, context);
            }
         }
         else {
            proxyRequest(path, listener, context, useCache); // socket/res
                                                             // handled
         }
         closeSession();
         logLine(buildLogLine());
         return;
      }

      headersRead = true;

      // Get all headers
      requestHeaders = new Vector();

      HeaderField header = null;
      String tmpStr = "";
      HeaderField contentLengthHeader = null;

      try {
         tmpStr = readLine(input);
         while (tmpStr.length() != 0) {
            header = new HeaderField(tmpStr);

            // fetch the Content-Length from an HTTP POST request
            if (header != null) {
               requestHeaders.addElement(header);
               if (header.getName().equalsIgnoreCase("content-length")) {
                  contentLengthHeader = header;
               }
               tmpStr = readLine(input);
            }
         }
      } // if the header fetch fails, go on with the headers read so far
      catch (Exception io) {
      }

      // read the body of the request for HTTP POST
      if (contentLengthHeader != null) {

         int len = contentLengthHeader.getIntValue();
         ByteArrayOutputStream postpart = new ByteArrayOutputStream();
         byte[] chunk = new byte[8192];
         int readCount = 0;

         try { // Attempt to read exactly 'len' bytes from the stream
            if (len < 0) {
               throw new java.io.IOException("Invalid Content-Length.");
            }
            while (readCount < len) {
               int ret = input.read(chunk, 0, Math.min(chunk.length, len - readCount));
               if (ret > 0) {
                  postpart.write(chunk, 0, ret);
                  readCount += ret;
               }
               else if (ret == -1) {
                  throw new java.io.IOException("Unexpected end of stream.");
               }
            }
            body = postpart.toByteArray();
            contentLength = len;
         }
         catch (IOException e) { // log the exception
            System.err.println("RequestSession: Bad data after request.");
         }
      }

      path = java.net.URLDecoder.decode(path);

      dispatch(this);

      closeSession();
   } else { // if no valid method was specified
      writeResponse(output, "400", "<H1>Invalid request<H1>\n" + buildFooter());
      logLine(buildLogLine());
      return;
   }
  } // handleRequest()

  /**
   * Closes the session and the streams and the socket.
   */
  public void closeSession() {
    try {
        output.flush();
    }
    catch (Exception ex){// ignore
    }
    input = null;
    output = null;
    try {
        socket.close();
    }
    catch (Exception e) {
        System.out.println("while closing the client socket :" + e.toString());
    }
  }

  /**
   * Reads and returns a line from the input stream
   */
  private String readLine(BufferedInputStream akt) throws IOException {
   StringBuffer sb = new StringBuffer();

   boolean eol = false;
   while (!eol) {
      // Get input as int and convert to char if not EOF
      int intchar = akt.read();
      switch (intchar) {
      case -1:
          eol = true;
          break;
      case 10 :
        eol = true;
        break;
      case 13 :
        akt.mark(4);
        if (akt.read() != 10) {
         try {
            akt.reset();
         } catch (IOException ie1) {
         }

        }
        eol = true;
        break;

      default:
        sb.append((char) intchar);
        break;
      }// end switch
   } // end while
   return sb.toString();
  }

  public void setProxy(String host, int port) {
      proxyHost = host;
      proxyPort = port;
  }
  
  /**
   * Handles the connection setup
   *
   * @param url -
   *            The url of the object to proxy
   *
   * @return a socket to the server or null on error
   */
  private Socket connectTo(URL url) {
   Socket otherside = null;

   try {
       if (proxyPort != -1 && ! "127.0.0.1".equals(url.getHost()))
           // got a proxy to connect via
           otherside = new Socket(proxyHost,proxyPort);
       else
           // else connect to requested site
           otherside = new Socket(url.getHost(), (url.getPort() != -1 ? url.getPort() : 80));
   } catch (Exception e) {
       System.err.println("WebSession: setupSocket : " +e);
       return null;
   }

   return otherside;
  }

  /**
   * Sends an error page with the default error message for the passed status
   * code.
   *
   * @param errorCode -
   *            The status code to send
   */
  public void sendErrorPage(String errorCode){
      writeErrorPage(output,errorCode);
  }

  /**
   * Writes an error page with the default error message for the passed status
   * code.
   *
   * @param out -
   *            The outputstream to write to
   * @param errorCode -
   *            The status code to send
   */
  public void writeErrorPage(OutputStream out, String errorCode) {

   String response;

   response = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY>";

   response = response + "<H1>Error " + errorCode;
   response = response + "</H1>";

   response = response + "Error: " + errorCode;

   response = response + buildFooter();

   response = response + "</BODY></HTML>";

   writeResponse(out, errorCode, response);
  }

  /**
   * Sends a response to the client.
   *
   * @param statusCode -
   *            The HTTP statuscode to send
   * @param response -
   *            The HTML page to send
   */
  public void sendResponse(String statusCode, String response) {
   try {

      this.statusCode = statusCode;

      String header = "HTTP/1.0 " + statusCode + "\r\n" + "MIME-Version: 1.0\r\n" + "Date: "
            + DataUtil.formatHttpDate(new Date()) + "\r\n"
            + "Server: mHTTPD/0.1\r\n" + "Content-type: text/html"
            + "\r\n"+"Content-length: "+response.getBytes().length+"\r\n\r\n";
      output.write(header.getBytes());
      if (!method.equals("HEAD")) {
         output.write(response.getBytes());
      }
      output.flush();

   } catch (Exception e1) {
   }
  }

  /**
   * Writes a response to the server.
   *
   * @param out -
   *            The outputstream to write to
   * @param statusCode -
   *            The HTTP statuscode to send
   * @param response -
   *            The HTML page to send
   */
  public void writeResponse(OutputStream out, String statusCode, String response){
   try {

      this.statusCode = statusCode;

      String header = "HTTP/1.0 " + statusCode + "\r\n" + "MIME-Version: 1.0\r\n" + "Date: "
            + DataUtil.formatHttpDate(new Date()) + "\r\n"
            + "Server: mHTTPD/0.1\r\n" + "Content-type: text/html"
            + "\r\n"+"Content-length: "+response.getBytes().length+"\r\n\r\n";

      out.write(header.getBytes());
      if (!method.equals("HEAD")) {
         out.write(response.getBytes());
      }
      out.flush();

   } // try
   catch (Exception e1) {
   }
  }

  /**
   * Redirects the client to some other URL.
   *
   * @param location -
   *            URL to redirect to
   */
  public void sendRedirect(String location) {
   try {
      String response;

      response = "HTTP/1.0 302 Found\r\nMIME-Version: 1.0\r\nDate: " + DataUtil.formatHttpDate(new Date())
            + "\r\nServer: mHTTPD/0.1\r\n";

      response = response + "Location: " + location + "\r\n";
      response = response + "Content-type: text/html\r\n\r\n";

      if (!method.equals("HEAD")) {
         response = response + "<HEAD><TITLE>Document moved</TITLE></HEAD>\n";
         response = response + "<BODY><H1>Document moved</H1>\n";
         response = response + "The document has moved <A HREF=\"" + location
               + "\">here</A>.<P>\n";
         response = response + "</BODY>\n";
      }

      output.write(response.getBytes());
      output.flush();

   } // try
   catch (Exception e1) {
   }
  }

  /**
   * Sends the headers with the status code 200 to the client. The passed
   * headers must be correct HTTP. Normaly you don't use this method.
   *
   * @param contentType -
   *            The mimetype of the data to be sent
   * @param contentLength -
   *            the length of the data if available, otherwise -1
   */
  public void sendHeaders(String contentType, int contentLength){
      writeHeaders(output,contentType,contentLength);
  }

  /**
   * Writes the headers to a client. Sends the passed string of headers with the
   * status code 200 to the client. The passed headers must be correct HTTP.
   * Normaly you don't use this method.
   *
   * @param out -
   *            The outputstream to write the headers to
   * @param contentType -
   *            The mimetype of the data to be sent
   * @param contentLength -
   *            the length of the data if available, otherwise -1
   */
  public void writeHeaders(OutputStream out, String contentType, int contentLength){

   statusCode = "200";
   responseSize = contentLength + "";

   StringBuffer r = new StringBuffer("HTTP/1.0 200 OK\r\n");
   r.append("MIME-Version: 1.0\r\n");
   r.append("Date: ");
   r.append(DataUtil.formatHttpDate(new Date()));
   r.append("\r\n");
   r.append("Server: mHTTPD/0.1\r\n");
   r.append("Content-type: "+contentType+"\r\n");

   for (int i = 0; i  < extraHeaders.size(); i++)
      r.append(((String)(extraHeaders.elementAt(i))));

   if (contentLength > -1)
      r.append("Content-Length: "+contentLength+"\r\n");

   r.append("\r\n"); // end of header has blank line

   try {
      out.write(r.toString().getBytes());
      out.flush();
   } catch (Exception ioe) {
   }
  }

  /**
   * Copies a stream from one side to the other and returns the body as an byte
   * array.
   *
   * @param in -
   *            The stream to copy from
   * @param out -
   *            The stream to copy to
   * @param byteCount -
   *            Number of bytes, -1 for EOF
   * @param flgAssembleBody -
   *            True to collect the copied data
   * @return the copied data as a byte array, or null if it was not collected
   */
  public byte[] copyStream(InputStream in, OutputStream out, int byteCount, boolean flgAssembleBody)
  {
   boolean flgReading = true;
   int iBytesRead = 0;
   int iByteChunk = 1024*64;
   if (flgAssembleBody && byteCount > -1) {
      byte[] ret = new byte[byteCount];
      while (flgReading) {
         try {
            int avail = byteCount - iBytesRead;
            if (avail >= iByteChunk)
               avail = iByteChunk;

            int rdBytes = in.read(ret, iBytesRead, avail);
            if (rdBytes == -1) {
               flgReading = false;
            } else {
               iBytesRead += rdBytes;
            }
            // Reached the end of data
            if (byteCount > -1 && iBytesRead >= byteCount) {
               flgReading = false;
            }
            // Write out data read
            if (rdBytes > 0) {
               out.write(ret, iBytesRead - rdBytes, rdBytes);
               out.flush();
            }
         } catch (IOException e1) {
            flgReading = false; // end the read
         }
      }
      if (iBytesRead < byteCount) {
         byte[] part = new byte[iBytesRead];
         System.arraycopy(ret, 0, part, 0, iBytesRead);
         ret = part;
      }
      return ret;
   } else {

      // Vector of 64K byte chunks collecting the body
      Vector vBytes = null;
      // write position in the current chunk
      int iOffset = 0;

      if (flgAssembleBody) {
         vBytes = new Vector();
      }
      byte[] buff = new byte[iByteChunk];

      while (flgReading) {
          try {

             int wrtnBytes = buff.length - iOffset;
             // Determine how much data to read
             if (byteCount > -1 && byteCount - iBytesRead < wrtnBytes)
                wrtnBytes = byteCount - iBytesRead;

            int rdBytes = in.read(buff, iOffset, wrtnBytes);

            // Reached the end of data

            if (rdBytes == -1) {
               flgReading = false; // end the read
            } else
               iBytesRead += rdBytes;

            if (flgReading) {
               out.write(buff, iOffset, rdBytes);
               out.flush();
               if (flgAssembleBody) {
                  if (iOffset + rdBytes == buff.length) {
                     // begin new chunk
                     vBytes.addElement(new Integer(buff.length));
                     vBytes.addElement(buff);
                     try {
                        buff = new byte[iByteChunk];
                     } catch (OutOfMemoryError npe) {
                        // In any case we need the current data digested
                        flgAssembleBody = false;
                        vBytes.removeAllElements();
                        System.gc();
                        System.runFinalization();
                     }
                     iOffset = 0;

                  } else {
                     iOffset += rdBytes;
                  }

               } else {
                  iOffset = 0;
               }
            }

            // Break if reading byteCount bytes is specified and we have read
            // those bytes
            if (byteCount > -1 && iBytesRead >= byteCount) {
               flgReading = false;
            }
         } // try
         catch (IOException e1) {
            flgReading = false; // end the read
         }
      } // while

      // assemble sub buffers
      if (flgAssembleBody && iBytesRead > -1) {
         Integer subBuffLen;
         byte[] subChunk;
         byte[] complete;
         // create the complete buffer from all chunks
         try {
            complete = new byte[iBytesRead];
         } catch (OutOfMemoryError npe) {
            iBytesRead = 0;
            vBytes.removeAllElements();
            System.gc();
            System.runFinalization();
            return null;
         }

         int totBuffOffset = 0;

         for (Enumeration l = vBytes.elements(); l.hasMoreElements();) {
            subBuffLen = (Integer) l.nextElement();
            subChunk = (byte[]) l.nextElement();
            System.arraycopy(subChunk, 0, complete, totBuffOffset, subBuffLen
                  .intValue());
            totBuffOffset += subBuffLen.intValue();
         }

         if (totBuffOffset < iBytesRead) {
            System.arraycopy(buff, 0, complete, totBuffOffset, iOffset);
         }
         return complete;
      }
      return null; // nothing will be returned
   } // else
  } // copy input/output stream



  /**
   * The mimetype of the file being sent as generated by dispatch.
   */
  public void setMimeType(String type) {
   mimeType = type;
  }

  public String getMimeType() {
      return mimeType;
  }
  /**
   * Use this to write extra response headers i.e. cookies...
   */
  public void addHeader(String header) {
   if (header != null) {
      extraHeaders.addElement(new String(header));
   }
  }

  /**
   * default web server service, a basic file server This is the default file
   * server that handles mostly files and a few other stuff. You may override
   * this method or let it handle your mapping if you do that don't forget to
   * set mimeType or use sendHeaders. Returns headers, body or 404 if not found
   * as needed.
   */
  public void dispatch(RequestSession res) {
    mimeType = "text/html";
    String content = "";
    String fileName = res.getPath();
    boolean cancel = false;
    if (fileName.startsWith("/mhttpd/")) { // in the webserver or an app ?
       if (fileName.equals("/mhttpd/"))
           content = welcomePage();
       if (fileName.equals("/mhttpd/request"))
           content = buildRequestReport(res);
    } else {
       Object result = listener.handleEvent(this, context);
       if (result instanceof Boolean)
          cancel = true;
       else
          content = (String) result;
    }

    // send result unless we have no headers yet ...
    if (!cancel) {
       if (content == null || content.length() == 0 || mimeType.length() == 0)
          writeResponse(output, "404", notFoundPage()); // 404 not found
       else {
          res.sendHeaders(mimeType, content.length());
          if (!method.equals("HEAD")) {
             try {
                res.getOutput().writeBytes(content);
             } catch (Exception e) {
             }
          }
       }
    }
    logLine(buildLogLine());

  }

  /**
   * dumps the request nicely for debugging or presentation.
   */
  public String buildRequestReport(RequestSession req) {
      String content = "";

      content = content + "Request: " + escapeHtml(req.getMethod()) + " " + escapeHtml(req.getPath())
              + " " + escapeHtml(req.getHttpVersion()) + "<P>\n";

      content = content + "<HTML><HEAD><TITLE>Request</TITLE></HEAD><BODY>";

      for (Enumeration e = req.getRequestHeaders() ; e.hasMoreElements() ;) {
          content = content + escapeHtml(String.valueOf(e.nextElement())) + "<BR>\n";
      }
      content = content + buildFooter();
      content = content + "</BODY>\n";
      return content;
  }

  /**
   * sends a data array to a client as a file. The type is guessed based on the
   * fileName.
   *
   * @param fileName -
   *            The filename this data should pretend to have
   * @param data -
   *            The data to send
   */
  public boolean sendBytes(String fileName, byte[] data){
   String mimeType = null;

      if (fileName == null) {
      return false;
   }

   // skip past the last . and create the extension
      int rdot = fileName.lastIndexOf(".");
   if (rdot != -1) { // set the mimeType from the extension
      mimeType = fileName.substring(rdot+1);
   }

   sendHeaders(MimeTypes.mimeTypeForExtension(mimeType),data.length);
   if (method.equals("HEAD")){
      return true;
   }

   try {
      output.write(data);
   }
   catch (Exception e){
      return false;
   }

   return true;
  }

  /**
   * sends a file to a client. The mime type is guessed based on fileName.
   *
   * @param fileName -
   *            The filename this data should pretend to have
   * @return Returns true on success, false otherwise.
   */
  public boolean sendFile(String fileName) {
   File fHan;

   if (fileName == null) {
      return false;
   }

   fHan = new File(fileName);

   if (fHan.isDirectory()) {
      fHan = new File(fileName, "index.html");
      fileName = fHan.getPath();
   }

   if (!fHan.canRead()) { // file not found
      return false;
   }


   sendHeaders(MimeTypes.defaultFileMimeType(fHan),(int)fHan.length());
   if (method.equals("HEAD")){
      return true;
   }

   FileInputStream fis = null;
   try {
      fis = new FileInputStream(fHan);
      copyStream(fis, output,(int) fHan.length(), false);
   } catch (Exception e) {
      return false;
   } finally {
      try {
         if (fis != null)
            fis.close();
      } catch (IOException ce) {
      }
   }

   return true;
  }

  /**
   * generates a welcome page.
   */
  public String welcomePage() {
      String content = "";

      content = content
              + "<HTML><HEAD><TITLE>Welcome</TITLE></HEAD><BODY>\n";
      content = content + "<H1>Welcome to mHTTPD</H1>\n";
      content = content
              + "<A HREF=\"/mhttpd/request\">View your requests</A><P>";

      content = content + buildFooter();
      content = content + "</BODY>\n";
      return content;
  }

  /**
   * Returns a common html style footer.
   */
  public String buildFooter() {
      return "<P><HR><P>Served by <A HREF=\"/mhttpd/\">mHTTPD</A> written" +
       " by <EM><A HREF=\"http://www.author.example/~author/\">Alex Sample</EM></A>, "+
       "<EM><A HREF=\"http://www.company.example\">Sample Labs</A></EM>\n";
  }

  /**
   * Default not found page, standard not found page for us if we are serving
   * this content (NOT a proxy !)
   */
  public String notFoundPage() {
   String content = "";

   content = content + "<HEAD><TITLE>Not found</TITLE></HEAD>" +
        "<BODY><CENTER><H1>Error: Not found</H1></CENTER><P><HR><P>" +
        "The requested URL: <A HREF=\"" + escapeHtml(getPath()) + "\">" + escapeHtml(getPath()) +
        "</A>, was not found on this server.<P>";
   content = content + buildFooter();
   return content;
  }

  /**
   * Escapes the characters that have a meaning in HTML.
   */
  static String escapeHtml(String text) {
      if (text == null) {
          return null;
      }
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
          char c = text.charAt(i);
          switch (c) {
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '&': sb.append("&amp;"); break;
          case '"': sb.append("&quot;"); break;
          case '\'': sb.append("&#39;"); break;
          default: sb.append(c); break;
          }
      }
      return sb.toString();
  }

  /**
   * Returns the request method. This may be anything from GET to TRACE and
   * stuff specified in other RFCs not supported.
   */
  public String getMethod() {
      return method;
  }

  /**
   * Returns the http path for the request.
   */
  public String getPath() {
      return path;
  }

  /**
   * @returns boolean - headers read
   *
   */
  public boolean isHeadersRead() {
      return headersRead;
  }

  /**
   * Returns the http version string for the request.
   */
  public String getHttpVersion() {
      return httpVersion;
  }

  /**
   * returns the output stream of <b>this request </b>, this is a straight line
   * to the users browser so just use the DataOutputStream methods/constants to
   * write. If you use any String methods make sure the end result is also
   * encoded in HTTP (eg use getBytes())
   */
  public DataOutputStream getOutput() {
      return output;
  }

  /**
   * returns the input stream as a data input, this is a straight line from the
   * browser.
   */
  public DataInputStream getDataInput() {
      return new DataInputStream(input);
  }

  /**
   * The request headers in HTTP format i.e. ("User-Agent: ", "foo") ("URL: ",
   * "/dum/fum.html") returns a list of HeaderFields
   */
  public Enumeration getRequestHeaders() {
      return requestHeaders.elements();
  }

  /**
   * The request headers in HTTP format i.e. ("User-Agent: ", "foo") ("URL: ",
   * "/dum/fum.html") returns a list of the vector of headerfields
   */
  public Vector getHeaderList() {
      return requestHeaders;
  }

  /**
   * Returns the response headers for this request.
   */
  public Enumeration getResponseHeaders() {
      if (responseHeaders != null) {
          return responseHeaders.elements();
      }
      return null;
  }

  /**
   * Ip address of remote client
   */
  public String getRemoteAddress() {
   if (socket != null) {
      return socket.getInetAddress().getHostAddress();
   } else {
      return null;
   }
  }

  /**
   * Hostname of remote client
   */
  public String getRemoteHost() {
   if (socket != null) {
      return socket.getInetAddress().getHostName();
   } else {
      return null;
   }
  }

  /**
   * Get the body of the request or of the proxied response, null if there is
   * none.
   */
  public byte[] getBody() {
      return body;
  }

  /**
   * The content length as per the found header field. If the content length has
   * not been found it will be set to -1. Both a glance at the cache and in
   * RequestHeaders is made.
   *
   * @return int - the content length
   */
  public int getContentLength() {

      if (contentLength != -2) {
          return contentLength;
      }

      for (Enumeration e = getRequestHeaders(); e.hasMoreElements();) {
          HeaderField h = (HeaderField) e.nextElement();
          if (h.getName().toLowerCase().compareTo("content-length") == 0) {
              contentLength = h.getIntValue();
              return contentLength;
          }
      }
      contentLength = -1;
      return -1;
  }

  /**
   * The content Type as per the found ResponseHeaders field. If the content
   * type has not been found it will be set to null. Both a glance at the cache
   * and in ResponseHeaders is made.
   *
   * @return String - the content type
   */
  public String getContentType() {

      if (this.contentType != null) {
          return contentType;
      }

      try {
          for (Enumeration e = getResponseHeaders(); e.hasMoreElements();) {
              HeaderField h = (HeaderField) e.nextElement();
              if (h.getName().toLowerCase().compareTo("content-type") == 0) {
                  contentType = h.getValue();
                  return contentType;
              }
          }
      } catch (Exception ex) {
          contentType = null;
          return contentType;
      }
      return contentType;
  }

  /**
   * The Referer[sic] as per the found RequestHeaders field. If the referer has
   * not been found it will be set to null. Both a glance at the cache and in
   * requestHeaders is made.
   *
   * @return String - the referer
   */
  public String getReferer() {

      if (this.referer != null) {
          return referer;
      }

      Enumeration e = getRequestHeaders();

      if (e == null) {
          return null;
      }

      for (; e.hasMoreElements();) {
          HeaderField h = (HeaderField) e.nextElement();
          if (h.getName().toLowerCase().compareTo("referer") == 0) {
              referer = h.getValue();
              return referer;
          }
      }

      return referer;
  }

  /**
   * The User-Agent as per the found RequestHeaders field. If the user-agent has
   * not been found it will be set to null. Both a glance at the cache and in
   * requestHeaders is made.
   *
   * @return String - the user agent
   */
  public String getUserAgent() {

      if (this.userAgent != null) {
          return userAgent;
      }

      Enumeration e = getRequestHeaders();

      if (e == null) {
          return null;
      }

      for (; e.hasMoreElements();) {
          HeaderField h = (HeaderField) e.nextElement();
          if (h.getName().toLowerCase().compareTo("user-agent") == 0) {
              userAgent = h.getValue();
              break;
          }
      }

      return userAgent;
  }

  /**
   * Builds a log line for this request.
   */
  public String buildLogLine() {
      String ret = "";
      ret = ret + socket.getInetAddress().getHostName() + " "; // remote host
      ret = ret + "- - "; // ident, and other stuff
      ret = ret + "[" + DataUtil.formatHttpDate(new Date()) + "] "; // date and time
      ret = ret + "\"" + method + " " + requestedPath + " " + httpVersion + "\" "; // request
                                                                         // line
      ret = ret + statusCode + " "; // status line

      if (responseSize == null)
          responseSize = "-";
      ret = ret + responseSize + " ";

      String referer = null;
      String userAgent = null;

      if (requestHeaders != null && requestHeaders.size() > 0) {
          for (Enumeration i = requestHeaders.elements(); i.hasMoreElements();) {
              HeaderField hf = (HeaderField) i.nextElement();
              if (hf.getName().equalsIgnoreCase("referer"))
                  referer = hf.getValue();
              else if (hf.getName().equalsIgnoreCase("user-agent"))
                  userAgent = hf.getValue();
          }
      }

      if (referer != null)
          ret = ret + referer + " ";
      else
          ret = ret + "- ";

      if (userAgent != null)
          ret = ret + "\"" + userAgent + "\"";
      else
          ret = ret + "- ";

      return ret;
  }

  /**
   * Builds a log line for this request.
   */
  public String buildLogEntry(boolean skipDate) {
      StringBuffer ret = new StringBuffer(socket.getInetAddress().getHostName());
      ret.append(" - - "); // ident, and other stuff

      if (!skipDate) {
          ret.append("[");
          ret.append(DataUtil.formatHttpDate(new Date())); // date and time
          ret.append("] ");
      }

      ret.append("\"");
      ret.append(method);
      ret.append(" ");
      ret.append(requestedPath);
      ret.append(" ");
      ret.append(httpVersion);
      ret.append("\" "); // request line
      ret.append(statusCode);
      ret.append(" "); // status line

      if (responseSize == null)
          ret.append("- ");
      else {
          ret.append(responseSize);
          ret.append(" ");
      }

      String referer = null;
      String userAgent = null;

      if (requestHeaders != null && requestHeaders.size() > 0) {
          for (Enumeration i = requestHeaders.elements(); i.hasMoreElements();) {
              HeaderField hf = (HeaderField) i.nextElement();
              if (hf.getName().equalsIgnoreCase("referer"))
                  referer = hf.getValue();
              else if (hf.getName().equalsIgnoreCase("user-agent"))
                  userAgent = hf.getValue();
          }
      }

      if (referer != null) {
          ret.append(referer);
          ret.append(" ");
      }
      else
          ret.append("- ");

      if (userAgent != null) {
          ret.append("\"");
          ret.append(userAgent);
          ret.append("\"");
      }
      else
          ret.append("- ");

      return ret.toString();
  }

  /**
   * Write the body of another request
   *
   * @param ce
   */
  public void serveCached(CacheEntry2 ce) {
      if (!ce.isComplete()) {
          for (int i = 10; i > 0 && !ce.isComplete(); i--) {
              try {
                  Thread.sleep(500);
              } catch (Exception e) {
              }
          }
      }
      body = ce.data;
      contentType = ce.mimeType;

      try {
          // serve the Content-Length HTTP header
          output.write((
            "HTTP/1.0 200 OK\r\n"
                     + "MIME-Version: 1.0\r\n"
                     + "Content-Type: "
                     + ce.mimeType
                     + "\r\n"
                     + "Content-Length: "
                     + ce.totalLength
                     + "\r\n\r\n"
                     ).getBytes()
                     );
          output.flush();

      } catch (Exception e) {
      }

      // Now the body
      int bytesserved = 0;
      while (bytesserved < ce.totalLength) {

          int Chunksize = 65536;

          if (bytesserved + Chunksize > ce.totalLength)
              Chunksize = (int) ce.totalLength - bytesserved;

          try {
              output.write(ce.data, bytesserved, Chunksize);
              bytesserved += Chunksize;
          } catch (Exception e) {
              return;
          }
      }
      try {
          output.flush();
      } catch (Exception we) {
      }
  }

  /**
   * Fetch remote page; use getBody() after all headers are received.
   * See proxyRequest()
   *
   * @param url -
   *            The url to proxy
   */
  public void fetch(String url) {
      proxyRequest(url, null, null, false);
  }

  // ---------------- proxy support

  /**
   * Proxy of page, given an url this returns the result of the method used and
   * all returned headers are read and can be fetched with
   * getResponseHeaders(). The length of the body [if avaliable] can be fetched
   * by getContentLength and the body itself can be fetched with getBody(). This
   * method does not return the result (this will go to the out stream of the
   * invoking RequestSession object).
   *
   * @param urlToProxy -
   *            The request to proxy
   * @param listener -
   *            EventHandler to receive notification when headers are read, and
   *            again when page is read
   * @param context -
   *            Object which is passed back to each invocation of
   *            EventHandler.handleEvent
   * @param flgCache -
   *            True for caching of result
   */
  public void proxyRequest(String urlToProxy, EventHandler listener,
        Object context, boolean flgCache) {

      boolean success = true;
      HeaderField contentLengthHeader = null;
      HeaderField header = null;
      BufferedInputStream in = null;
      DataOutputStream dout = null;

      URL url = null;

      try {
          url = new URL(urlToProxy);
      } catch (Exception mue) {
          writeResponse(output, "400", "Invalid request");
          return;
      }

      // notify before establishing the connection
      if (!flgCache && listener != null)
          listener.handleEvent(this, context);

      Socket otherside;

      if (!url.getProtocol().equalsIgnoreCase("HTTP")) {
          writeResponse(output, "403",
                  "Forbidden by rule.<BR>Only HTTP enabled!<HR> ");
          return;
      }

      if ((otherside = connectTo(url)) == null) {
          writeResponse(output, "500", "Can't Access Document:" + escapeHtml(urlToProxy));
          return;
      }

      try {
          in = new BufferedInputStream(otherside.getInputStream(),65536);
          dout = new DataOutputStream(new BufferedOutputStream(otherside.getOutputStream()));
      } catch (Exception e) {
          System.out.println("while getting stream from url :" + e.toString());
          try {
              otherside.close();
          } catch (Exception ce) {
          }
          return;
      }

      try {
          StringBuffer req = new StringBuffer(method + " ");
          if (proxyPort != -1 && ! "127.0.0.1".equals(url.getHost())) {
            int port = url.getPort() == -1 ? 80 :  url.getPort(); 
          	req.append("http://" + url.getHost() + ":" + port);
          }
          req.append(url.getFile() + " "+ httpVersion + "\r\n");
          dout.writeBytes(req.toString());
          dout.flush();
      } catch (Exception e) {
          writeResponse(output, "500", "Can't Access Document: " + escapeHtml(urlToProxy));
          try {
              otherside.close();
          } catch (Exception ce) {
          }
          return;
      }

      // writeback client request headers

      if (requestHeaders != null) {
          Enumeration headerElements;
          try { // we stop writing headers after an exception
              headerElements = requestHeaders.elements();
              while (headerElements.hasMoreElements()) {
                  header = (HeaderField) headerElements.nextElement();
                  dout.write((header.getName() + ": " + header.getValue() + "\n").getBytes());
              }
              dout.write('\012'); // terminate headers/write blank line
              dout.flush();

          } catch (Exception e) {
          }

      } else { // if there are no previous headers to write
          requestHeaders = new Vector();

          String line = "";
          header = null;

          do {
              boolean canWriteLine = true;
              try {
                  line = readLine(input);
                  if (line != null) {
                      canWriteLine = true;

                      if (line.toLowerCase().startsWith("if-modified-since")
                              || line.toLowerCase()
                                      .startsWith("proxy-connection")
                              || line.toLowerCase().startsWith("keep-alive")
                              || line.toLowerCase()
                                      .startsWith("if-none-match")
                              || line.toLowerCase().startsWith("cache-control")) {
                          // this header is not forwarded
                          canWriteLine = false;
                          header = new HeaderField("dummy: dummy");
                      } else if (line.toLowerCase().startsWith("user-agent")) {
                          line = "user-agent: " + forwardedUserAgent;
                      }

                      if (canWriteLine)
                          dout.writeBytes(line + "\r\n");
                  }
              } catch (Exception ex) {
                  line = "";
                  System.err.println("RequestSession.proxy: " + ex);
              }

              // skipped headers are not stored
              if (!canWriteLine)
                  continue;

              if (line != null && !"".equals(line))
                  header = new HeaderField(line);
              else
                  header = null;

              if (header != null) {
                  requestHeaders.addElement(header);

                  // remember the Content-Length header to send the body (only
                  // for POST reqs.)
                  if (header.getName().equalsIgnoreCase("content-length"))
                      contentLengthHeader = header;
              }
          } while (header != null);
      }// else
      try {
          dout.flush();
      } catch (IOException e0) {
      }

      // Send off the request body, if present
      if (contentLengthHeader != null) {
          this.copyStream(input, dout, contentLengthHeader.getIntValue(), false);
      }

      responseHeaders = new Vector();

      boolean flgParseResponse = true;

      do {
          header = readHeader(in, output);
          responseHeaders.addElement(header);

      if (header != null) { // still headers to read
              if (flgParseResponse) {
                  flgParseResponse = false;
                  StringTokenizer st = new StringTokenizer(header.getName(),
                        " ");
                  st.nextToken(); // strip the http version string
                  if (st.nextToken().compareTo("200") != 0)
                      success = false;
              } // if
              else if (header.getName().equalsIgnoreCase("content-length"))
                  contentLengthHeader = header;
          } // if header not null
      } while (header != null);

      if (success) // page read.
          if (contentLengthHeader != null) { // if content length was specefied
              body = copyStream(in, output, contentLengthHeader.getIntValue(), flgCache);
          } else {
              body = copyStream(in, output, -1, flgCache);
              if (body != null)
                  contentLength = body.length;
          }
      else {
          if (contentLengthHeader != null)
              copyStream(in, output, contentLengthHeader.getIntValue(), false);
          else
              copyStream(in, output, -1, false);
          try {
              output.flush();
          } catch (IOException e3) {
              e3.printStackTrace();
          }
      }

      if (flgCache && listener != null)
          listener.handleEvent(this, context);

      input = null;
      output = null;
      try {
          otherside.close();
      } catch (Exception e) {
          System.out.println("while closing the server socket :" + e);
          return;
      }

      otherside = null;
  }

  /**
   * Reads headers from a server.
   *
   * @param in -
   *            the HTTPinputstream to read headers from
   * @param out -
   *            the output stream to write the headers to
   * @return - a HeaderField or null at end of stream
   */
  public HeaderField readHeader(BufferedInputStream in, DataOutputStream out) {
   HeaderField ret = null;
   String tmp = "";

   try {
      tmp = readLine(in);
      out.writeBytes(tmp + "\r\n");
   } catch (IOException e) {
      tmp = "";
   }

   if (!tmp.equals("")) { // if a line could have been extracted
      ret = new HeaderField(tmp);
   } else {
      ret = null; // end of waiting stream or otherwise
   }

   return ret;
  }

  /**
   * Write a line to the request log
   */
  public synchronized void logLine(String url) {

      if (logStream == null) // no logging for this run...
          return;

      logStream.println(url);

  }

  public void setForwardedUserAgent(String forwardedUserAgent) {
      this.forwardedUserAgent = forwardedUserAgent;
  }
} // RequestSession
