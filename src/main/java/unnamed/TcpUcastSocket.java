/*
 * Carries datagrams over a TCP connection, each framed as a 4-byte length written by DataUtil and
 * followed by the data. It ends a socket chain, since setNext and getNext throw. Only the two
 * constructors that take a remote end are usable: one connects directly, and the other also sends
 * an HTTP/1.0 POST for the URL's file and skips the response headers before framing starts.
 * receive keeps bytes already read in readBuffer across calls, so a later call can return a
 * buffered frame without reading the stream. Multicast, TTL, interface and connect/disconnect
 * calls are unsupported.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

public class TcpUcastSocket extends Socket implements ChainSocket  {

    private int socketType = 13;
    private int port = -1;
    private InetAddress address = null;
    // for http
    public URLConnection connection;
    public URL  url;
    public PrintStream out;
    public DataInputStream input;


    /**
     * readBuffer holds unconsumed stream bytes from index 0 up to bufferedCount. Its 10240-byte
     * size also caps a frame at 10236 bytes.
     */
    public byte[] lengthBuffer;
    public byte[] writeBuffer = new byte[1024*10];
    public byte[] readBuffer = new byte[1024*10];
    public int bufferedCount = 0;


    public TcpUcastSocket()
    throws IOException  {
        super ();
        System.err.println("TCPUcastSocket() called.");
        throw new IOException("Illegal invocation.");
    }

    public TcpUcastSocket(int local_port)
    throws IOException {
        super();
        System.err.println("TCPUcastSocket(port) called.");
        throw new IOException("Illegal invocation.");
    }

    public TcpUcastSocket(int remote_port, InetAddress remote_addr)
    throws IOException {
        super(remote_addr, remote_port);
        port = remote_port;
        address = remote_addr;
        // Nagle's algorithm is disabled so each small framed datagram goes out without waiting to
        // be coalesced.
        setTcpNoDelay(true);
        out = new PrintStream(getOutputStream());
        input = new DataInputStream(getInputStream());
        lengthBuffer = new byte[4];
    }

    public TcpUcastSocket(URL url)
    throws IOException {
        // A URL without a port connects to 80.
        this(url.getPort()>0?url.getPort():80, InetAddress.getByName(url.getHost()));
            try {
                port = url.getPort();
                address = InetAddress.getByName(url.getHost());
                this.url = url;

                // After the request line and a blank line, header lines are read and discarded up
                // to the first empty line. End of stream before that raises EOFException, and any
                // failure closes the socket and rethrows.
                out.println("POST "+url.getFile()+" HTTP/1.0");
                out.println("");

                String line = input.readLine();
                while( line != null && line.length() != 0 ) {
                   line = input.readLine();
                }
                if (line == null)
                    throw new EOFException("Connection closed.");


            } catch(IOException e )  {
                e.printStackTrace();
                close();
                throw e;
            }

    }

    public void setNext(ChainSocket socket) throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Trying to set socket on leaf socket.");
        }

    public ChainSocket getNext()
    throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Trying to get socket from leaf socket.");
    }

    public int getType(){
        return socketType;
    }

    public void joinGroup(InetAddress addr) throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method joinGroup not supported by TCPUcastSocket.");
    }

    public void leaveGroup(InetAddress addr) throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method leaveGroup not supported by TCPUcastSocket.");
    }

    public InetAddress getInterface(){
        return getLocalAddress();
    }

    public int getTimeToLive() throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method getTimeToLive not supported by TCPUcastSocket.");
    }

    public void setInterface(InetAddress addr) throws SocketException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method setInterface not supported by TCPUcastSocket.");
    }

    public void setTimeToLive(int ttl) throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method setTimeToLive not supported by TCPUcastSocket.");
    }

    public void send(DatagramPacket dp, byte data) throws IOException {
        send(dp);
    }

    public void send(DatagramPacket dp)
    throws IOException  {

        // PrintStream never throws IOException, so checkError, which also flushes the stream, is
        // the only way a failed write shows up.
        DataUtil.writeInt(dp.getLength(), lengthBuffer, 0);
        out.write(lengthBuffer, 0, 4);
        out.write(dp.getData(), dp.getOffset(), dp.getLength());
        if (out.checkError())
            throw new IOException("Write failed.");

    }

    public void receive(DatagramPacket dp)
    throws IOException {
        int currentMessageLength;
        boolean done = false;
        int read;
        boolean readMore = false;

        do  {
            // Reads only when nothing is buffered or the last check found an incomplete frame, so
            // a frame already in readBuffer is returned without blocking.
            if (bufferedCount == 0 || readMore) {
                dp.setLength(0);
                // dp's own array is the read target, and the bytes are then appended to
                // readBuffer. room is the smaller of dp's space after its offset and readBuffer's
                // free space.
                int room = Math.min(dp.getData().length - dp.getOffset(),
                                    readBuffer.length - bufferedCount);
                read = input.read(dp.getData(), dp.getOffset(), room);
                if (read < 0)
                    throw new EOFException("Connection closed.");
                System.arraycopy( dp.getData(),
                    dp.getOffset(),
                    readBuffer,
                    bufferedCount,
                    read);
                bufferedCount += read;
            }

            if (bufferedCount < 4) {
                readMore = true;
                continue;
            }

            currentMessageLength = DataUtil.readInt(readBuffer, 0);
            // A negative length, one over 10236 bytes, or one larger than dp's space is treated as
            // a broken stream.
            if (currentMessageLength < 0
                || currentMessageLength > readBuffer.length - 4
                || currentMessageLength > dp.getData().length - dp.getOffset())
                throw new IOException("Invalid message length: " + currentMessageLength);
            if( currentMessageLength <= bufferedCount-4) {
                System.arraycopy(
                    readBuffer,
                    4,
                    dp.getData(),
                    dp.getOffset(),
                    currentMessageLength);
                dp.setLength(currentMessageLength);
                // Leftover bytes of the next frame move to the front. For example, with 30 bytes
                // buffered and a 10-byte frame, 16 bytes are shifted and bufferedCount becomes 16.
                if( currentMessageLength < bufferedCount-4 ) {
                    System.arraycopy(
                        readBuffer,
                        currentMessageLength+4,
                        readBuffer,
                        0,
                        bufferedCount-currentMessageLength-4);
                    bufferedCount -= currentMessageLength;
                    bufferedCount -=4;
                }
                else
                    bufferedCount = 0;
                done = true;
            }
            else
                readMore = true;

        } while( !done ) ;
    }

    public void connect(InetAddress addr, int port)
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method connect not supported by TCPUcastSocket.");
    }

    public void disconnect() throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method disconnect not supported by TCPUcastSocket.");
    }

    public InetAddress getInetAddress(){
        return address;
    }

    public void close() {
        try {
            // Both directions are shut down before closing, and failures at every step are
            // ignored, so close never throws.
            shutdownInput();
            shutdownOutput();
        } catch (IOException x) {
        } finally {
            try {
                super.close();
            } catch (IOException x) {}
        }
    }

    public URL getUrl() {
        return url;
    }
}
