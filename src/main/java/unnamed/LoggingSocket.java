package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * A ChainSocket implementation which logs the packets to files.
 */
public class LoggingSocket extends BaseDatagramSocket {

    private int headerLength = 15;
    private String filePrefix;
    private int maxFiles;
    private int fileIndex;

    /**
     * Construct a new LoggingSocket.
     */
    public LoggingSocket(String filePrefix, int maxFiles) {

        this.filePrefix = filePrefix;
        this.maxFiles = maxFiles;
        setNext(null);
    }

    /**
     * Implementation of the ChainSocket.getType() method.<br><br>
     *
     * Returns the type of this link of the chain, as
     * NetControl.describeSocketChain names it.
     * <br><br>
     * @return The type of this ChainSocket
     */
    public int getType() {

	return headerLength;
    }

    /**
     * Implementation of the ChainSocket.receive() method.
     * Receives the data from the chained socket and logs it.
     */
    public void receive(DatagramPacket packet) throws IOException {

        this.next.receive(packet);
        logPacket(packet);
    }

    public void send(DatagramPacket packet) throws IOException {

        this.next.send(packet);
        return;
    }

    public void send(DatagramPacket packet, byte ttl) throws IOException {

        this.next.send(packet, ttl);
        return;
    }

    private void logPacket(DatagramPacket packet) {

        String filename = filePrefix + fileIndex;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);

            String header = packet.getAddress().toString() + ":" +
                            packet.getPort() + "\n";
            fos.write(header.getBytes());
            String length = packet.getLength() + " bytes\n\n";
            fos.write(length.getBytes());

            fos.write(packet.getData(), packet.getOffset(), packet.getLength());

            fos.flush();
            fos.close();

            fileIndex = (fileIndex + 1) % maxFiles;
        } catch (IOException e) {
            System.err.println("Error logging packet! <" + e + ">");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
