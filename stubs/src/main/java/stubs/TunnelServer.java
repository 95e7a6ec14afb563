/*
 * Stand-in for the HTTP POST tunnel server that unnamed.TcpUcastSocket talks to, which is not
 * part of this tree; written from what TcpUcastSocket sends. A client opens with a POST to a
 * path, gets a response header, and from then on both directions carry datagrams, each as a
 * 4-byte big-endian length and the bytes. Each datagram is relayed to the other clients that
 * posted to the same path. For tests and trials on loopback only.
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * A small datagram tunnel server on one TCP port.
 */
public class TunnelServer implements Runnable {

    private final ServerSocket server;
    /** The open tunnels, each a Tunnel. */
    private final Vector tunnels = new Vector();
    private Thread thread;

    public TunnelServer(InetAddress address, int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(address, port));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        thread = new Thread(this, "Tunnel server " + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException e) {
        }
        Object[] open = tunnels.toArray();
        for (int i = 0; i < open.length; i++)
            ((Tunnel) open[i]).close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(new Tunnel(s), "Tunnel " + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
            }
        }
    }

    private class Tunnel implements Runnable {

        private final Socket socket;
        private OutputStream out;
        private String path;

        Tunnel(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                // Request line "POST /path HTTP/1.0", then header lines up to an empty one.
                String line = in.readLine();
                if (line == null || !line.startsWith("POST ")) {
                    out.write("HTTP/1.0 405 Method Not Allowed\r\n\r\n".getBytes("ISO-8859-1"));
                    close();
                    return;
                }
                path = line.split(" ")[1];
                while (line != null && line.length() != 0)
                    line = in.readLine();
                // Listed before the answer goes out (and under the lock that relaying takes, so
                // no datagram comes before it), so that a client holding the answer is reached.
                synchronized (out) {
                    tunnels.addElement(this);
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n"
                            .getBytes("ISO-8859-1"));
                    out.flush();
                }
                for (;;) {
                    int len = in.readInt();
                    if (len < 0 || len > 65536)
                        throw new IOException("Bad frame length " + len);
                    byte[] frame = new byte[4 + len];
                    frame[0] = (byte) (len >>> 24);
                    frame[1] = (byte) (len >>> 16);
                    frame[2] = (byte) (len >>> 8);
                    frame[3] = (byte) len;
                    in.readFully(frame, 4, len);
                    for (int i = 0; i < tunnels.size(); i++) {
                        Tunnel t = (Tunnel) tunnels.elementAt(i);
                        if (t != this && path.equals(t.path))
                            t.send(frame);
                    }
                }
            } catch (EOFException e) {
            } catch (IOException e) {
            } finally {
                close();
            }
        }

        void send(byte[] frame) {
            try {
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            tunnels.removeElement(this);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Runs a tunnel server on 127.0.0.1: PORT.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: stubs.TunnelServer PORT");
            System.exit(1);
        }
        TunnelServer s = new TunnelServer(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));
        System.out.println("Tunnel server on 127.0.0.1:" + s.getPort());
        s.run();
    }
}
