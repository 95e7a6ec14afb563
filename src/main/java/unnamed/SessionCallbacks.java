package unnamed;

import java.io.IOException;
import java.net.Socket;

/**
 * The sockets a web session opens to the servers it fetches from (ConnectionFactory asks for
 * them): plain, TLS, or TLS over a socket already open (a tunnel through an HTTP proxy). The TLS
 * sockets come back with the server's certificate checked.
 */
public interface SessionCallbacks {
    Socket openSocket(String host, int port) throws IOException;

    Socket openSslSocket(String host, int port) throws IOException;

    Socket wrapSslSocket(Socket socket, String host, int port) throws IOException;
}
