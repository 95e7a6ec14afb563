/*
 * Stand-in for the portal web server that unnamed.PortalSession logs in to, which is not part of
 * this tree; written from what PortalSession and SessionLauncher read. It serves, over HTTP:
 *   /portal.sdx  the .sdx that names this server as the portal (with a session cookie, the
 *                moderator rights lockroom and kickuser, and /reconnect as reconnect command);
 *   /key         the session key, for an SDP whose key line reads k=uri:<getKeyUrl()>
 *                (fetched without the cookie, as SessionLauncher fetches keys), as text;
 *   /connect     the session's SDP; this and the next two want the cookie (403 without it);
 *                with reflectors, each medium is sent to its own pair of RISP reflectors
 *                (stubs.RispReflector, RTP and RTCP) from any local port, and the SDP carries
 *                the RISP parameters: a=risp:<mode> and NetControl's eight entries, "-" for none;
 *   /disconnect  an empty answer;
 *   /reconnect   the .sdx again, marked reconnect_sdx.
 * For tests and trials on loopback only: java stubs.PortalServer port session.sdp key [risp]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.SessionDescription;

/**
 * A small portal web server on one TCP port.
 */
public class PortalServer implements HttpHandler {

    private final HttpServer server;
    private final String host;
    private final String label;
    private final String cookie;
    private String sessionSdp = "";
    private byte[] key = new byte[0];
    private int connects;
    /** The reflectors the media go through, two a medium; none when null. */
    private RispReflector[] reflectors;

    public PortalServer(InetAddress address, int port, String label, String cookie) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 8);
        server.createContext("/", this);
        host = address.getHostAddress();
        this.label = label;
        this.cookie = cookie;
    }

    /** The SDP that /connect answers, and the key that /key answers. */
    public synchronized void setSession(String sdp, byte[] key) {
        sessionSdp = sdp;
        this.key = (byte[]) key.clone();
    }

    /** Starts a pair of RISP reflectors on loopback for each medium of the session, and uses them. */
    public synchronized void useReflectors() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        reflectors = new RispReflector[2 * new SessionDescription(sessionSdp).media.length];
        for (int i = 0; i < reflectors.length; i += 2) {
            while (reflectors[i + 1] == null) {
                reflectors[i] = new RispReflector(lo, 0, null, null);
                try {
                    reflectors[i + 1] = new RispReflector(lo, reflectors[i].getPort() + 1, null, null);
                } catch (BindException e) {
                    reflectors[i].close();
                }
            }
            reflectors[i].start();
            reflectors[i + 1].start();
        }
    }

    /** The session's SDP, its media sent to the reflectors, with the RISP parameters. */
    private String reflected() throws ProtocolException {
        SessionDescription sdp = new SessionDescription(sessionSdp);
        for (int i = 0; i < sdp.media.length; i++) {
            sdp.media[i].setAddress(host);
            sdp.media[i].setPort("0");
            sdp.removeMediaAttribute("sendport", i);
            sdp.addMediaAttribute("sendport:" + reflectors[2 * i].getPort(), i);
        }
        sdp.addAttribute("risp:0 - - - - " + label.replace(' ', '_') + " - - -");
        return sdp.toString();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getSdxUrl() {
        return "http://" + host + ":" + getPort() + "/portal.sdx";
    }

    public String getKeyUrl() {
        return "http://" + host + ":" + getPort() + "/key";
    }

    /** The number of /connect requests answered with the SDP. */
    public synchronized int getConnects() {
        return connects;
    }

    /** The .sdx text: the session's portal is this server. */
    public String getSdx() {
        return sdx("");
    }

    /** The .sdx text with the extra session attribute lines given. */
    private String sdx(String extra) {
        return "v=0\n"
            + "o=- 1 1 IN IP4 " + host + "\n"
            + "s=" + label + "\n"
            + "t=0 0\n"
            + "a=session_cookie:" + cookie + "\n"
            + "a=rights:lockroom,kickuser\n"
            + "a=reconnectcmd:/reconnect\n"
            + extra
            + "m=application " + getPort() + " http portal\n"
            + "c=IN IP4 " + host + "\n";
    }

    public void start() {
        server.start();
    }

    public void close() {
        server.stop(0);
        for (int i = 0; reflectors != null && i < reflectors.length; i++)
            reflectors[i].close();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean hasCookie = cookie.equals(exchange.getRequestHeaders().getFirst("Cookie"));
        try {
            if ("/portal.sdx".equals(path)) {
                answer(exchange, 200, "application/x-sdx", getSdx().getBytes("UTF-8"));
            } else if ("/key".equals(path)) {
                byte[] k;
                synchronized (this) {
                    k = key;
                }
                answer(exchange, 200, "text/plain", k);
            } else if (!hasCookie) {
                answer(exchange, 403, "text/plain", "No session cookie\n".getBytes("UTF-8"));
            } else if ("/connect".equals(path)) {
                byte[] sdp;
                synchronized (this) {
                    sdp = (reflectors == null ? sessionSdp : reflected()).getBytes("UTF-8");
                    connects++;
                }
                answer(exchange, 200, "application/sdp", sdp);
            } else if ("/disconnect".equals(path)) {
                answer(exchange, 200, "text/plain", new byte[0]);
            } else if ("/reconnect".equals(path)) {
                answer(exchange, 200, "application/x-sdx", sdx("a=reconnect_sdx\n").getBytes("UTF-8"));
            } else {
                answer(exchange, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readFile(String name) throws IOException {
        InputStream in = new FileInputStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Serves the portal on loopback: port, the session's SDP file, the key. */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 && !(args.length == 4 && args[3].equals("risp"))) {
            System.err.println("usage: java stubs.PortalServer port session.sdp key [risp]");
            System.exit(1);
        }
        PortalServer portal = new PortalServer(InetAddress.getLoopbackAddress(),
                                               Integer.parseInt(args[0]), "Portal", "portal=" + System.currentTimeMillis());
        portal.setSession(new String(readFile(args[1]), "UTF-8"), args[2].getBytes("UTF-8"));
        if (args.length == 4)
            portal.useReflectors();
        portal.start();
        System.out.println("Portal at " + portal.getSdxUrl() + "; key at " + portal.getKeyUrl());
    }
}
