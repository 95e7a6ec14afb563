package unnamed;

import java.security.AccessControlContext;

/**
* Security manager that permits connections to the configured HTTP proxy port,
* accepts incoming connections from the initial security context, and tests
* read access with ResourcePermission before falling back on the default checks.
*/
public class ProxySecurityManager extends SecurityManager {

    /** save the initial security context */
    private AccessControlContext initialContext;

    public ProxySecurityManager () {
        // Captured on the thread that constructs the manager; checkAccept compares against it.
        initialContext = (AccessControlContext)getSecurityContext();
    }

    /**
    * called from ServerSocket.implAccept ()
    */
    public void checkAccept (String host, int port) {
        Object context = getSecurityContext ();
        // Accepts from code running in exactly the initial context skip the normal check; any
        // other context gets the default check.
        if (! initialContext.equals (context))
            super.checkAccept (host, port);
    }

    public void checkRead (String file) {
        try {
            // A granted ResourcePermission is enough; only if it is denied does the default file
            // read check decide.
            checkPermission(new ResourcePermission(file, "read"));
        }
        catch (SecurityException e) {
            super.checkRead(file);
        }
    }

    public void checkRead (String file, Object context) {
        // Any other kind of context, including null, is rejected outright.
        if (context instanceof AccessControlContext) {
            try {
                ((AccessControlContext)context).checkPermission(new ResourcePermission (file,"read"));
            }
            catch (SecurityException e) {
                super.checkRead(file, context);
            }
        } else
            throw new SecurityException();
    }

    /**
    * Connections to the HTTP proxy port are always permitted
    */
    public void checkConnect (String host, int port) {
        int proxyPort = -1;
        try {
            // If the property is missing or not a number, parsing throws and the normal check
            // below decides.
            proxyPort = Integer.parseInt (System.getProperty ("http.proxyPort"));
            // Only a loopback host, as judged by NetUtil3, on exactly the proxy port is let
            // through without a check.
            if (NetUtil3.isLoopbackName (host) && port == proxyPort)
                return;
        }
        catch (Exception e) {
        }

        super.checkConnect (host, port);
    }

    public void checkConnect (String host, int port, Object context) {
        int proxyPort = -1;
        try {
            proxyPort = Integer.parseInt (System.getProperty ("http.proxyPort"));
            if (NetUtil3.isLoopbackName (host) && port == proxyPort)
                return;
        }
        catch (Exception e) {
        }

        // A null context falls back to the check for the current thread.
        if (context != null)
            super.checkConnect(host, port, context);
        else
            super.checkConnect(host, port);
    }
}
