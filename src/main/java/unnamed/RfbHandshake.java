package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/** RFB handshake message handler.
  * Reads and writes necessary parameters.
  */
public class RfbHandshake implements HandshakeHandler {

    /** Connection input stream. */
    public DataInputStream input;

    /** Connection output stream. */
    public OutputStream output;

    /** Server configuration data. */
    public PixelFormat serverInit;





    /** Constructor.
      * Setup connections.
      */
    public RfbHandshake(DataInputStream i, OutputStream o) {
        /* Handshake setup */
        input = i;
        output = o;
        serverInit = new PixelFormat();
    }

    /** Handshake.
      */
    public PixelFormat handshake(byte[] password, PasswordSource passwordProvider) throws IOException {
//
// Read version RFB x.x listed by RFB server and send the version we will speak.
//
        readVersion();
        System.out.println("RFB server supports protocol version " + serverInit.versionMajor + "." + serverInit.versionMinor);
        writeVersion();
//
// Read security type, and authenticate against it.
//
        int securityType = readSecurityType();
        authenticate(securityType, password, passwordProvider);
//
// Exchange shared flag setting and read server initializing data.
//
        writeSharedFlag ();
        readServerInit ();

        return serverInit;
    }

    public void readVersion() throws IOException {
        // Read RFB version
        byte[] tmp = new byte[12];
        input.readFully(tmp);
        if (tmp[0] != 'R' || tmp[1] != 'F' || tmp[2] != 'B' ||
            tmp[3] != ' ' || tmp[4] < '0' || tmp[4] > '9' ||
            tmp[5] < '0' || tmp[5] > '9' || tmp[6] < '0' ||
            tmp[6] > '9' || tmp[7] != '.' || tmp[8] < '0' ||
            tmp[8] > '9' || tmp[9] < '0' || tmp[9] > '9' ||
            tmp[10] < '0' || tmp[10] > '9' || tmp[11] != '\n') {
            throw new IOException("Host is not an RFB server");
        }
        // Store version
        serverInit.versionMajor = (tmp[4] - '0') * 100 + (tmp[5] - '0') * 10 +
           (tmp[6] - '0');
        serverInit.versionMinor = (tmp[8] - '0') * 100 + (tmp[9] - '0') * 10 +
           (tmp[10] - '0');
    }

    public void writeVersion() throws IOException {
        byte[] tmp = new byte[12];
        "RFB 003.003\n".getBytes(0, 12, tmp, 0);
        output.write(tmp);
    }

    /** Authenticate against the given security type.
     */
    public void authenticate(int securityType, byte[] password, PasswordSource passwordProvider) throws IOException {
    
      switch (securityType) {
      
        // No authentication - ignored
        case (1):
                break;

        // VNC authentication    
        case (2):   
            byte[] tmp1 = new byte [16];
            byte[] tmp2 = new byte [16];

            input.readFully(tmp1);

            if ( password == null ){
                /* Get password in requested format through PasswordSource interface. */
                if(passwordProvider != null){
                  password = passwordProvider.getPassword();
                }
                if( ( password == null ) ){
                  // Answer with an empty password, for the server to refuse.
                  password = new byte[0];
                }
            }

            byte[] k = password;
            if (k.length < 8) {
                k = new byte[8];
                System.arraycopy(password, 0, k, 0, password.length);
            }

            DesCipher des = new DesCipher(k);
            des.encrypt(tmp1, 0, tmp2, 0);
            des.encrypt(tmp1, 8, tmp2, 8);

            output.write(tmp2);
        
            int authenticationResult = input.readInt();

            switch (authenticationResult) {
                case (0):
                    break;
                case (1):
                    password=null;
                    throw new IOException("VNC authentication failed - bad password");
                case (2):
                    throw new IOException("VNC authentication failed - too many attempts");
                default:
                    throw new IOException("Unknown VNC authentication result " + authenticationResult);
                }

            break;

        // No access gained
        default:
            System.err.println("Unknown authentication scheme: "+securityType);

      }
    
    }

    /** Read security type from RFB server.
      * The security type is either '0', '1' or '2', reading otherwise means
      * an error has occured at the server side.
      */
    public int readSecurityType() throws IOException {
        //  '> Security result.
        int securityType = input.readInt();
        switch (securityType) {
        
            case 0: //  '> Failed in handshake.
                int len = input.readInt();
                byte[] tmp = new byte[len];           
                input.readFully(tmp);                
                throw new IOException(new String(tmp, 0));

        case 1: //  '> No authentication needed.
        case 2: //  '> VNC authentication.
            return securityType;

        default:
            throw new IOException("Unknown authentication scheme from RFB server " + securityType);
        }
    }

    public void writeSharedFlag() throws IOException {
        if (serverInit.shared) {
            output.write(1);
        } else {
            output.write(0);
        }
    }

    public void readServerInit() throws IOException {
        serverInit.width = input.readUnsignedShort();
        serverInit.height = input.readUnsignedShort();
        serverInit.bitsPerPixel = input.readUnsignedByte();
        serverInit.depth = input.readUnsignedByte();
        serverInit.bigEndian = input.readUnsignedByte() != 0;
        serverInit.trueColour = input.readUnsignedByte() != 0;
        serverInit.redMax = input.readUnsignedShort();
        serverInit.greenMax = input.readUnsignedShort();
        serverInit.blueMax = input.readUnsignedShort();
        serverInit.redShift = input.readUnsignedByte();
        serverInit.greenShift = input.readUnsignedByte();
        serverInit.blueShift = input.readUnsignedByte();
        // Padding
        byte[] tmp = new byte[3];
        input.readFully(tmp);        
        int len = input.readInt();
        byte[] nameBuff = new byte[len];
        input.readFully(nameBuff);     
        serverInit.name = new String(nameBuff, 0);
         
    }

}
