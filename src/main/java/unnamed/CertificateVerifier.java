package unnamed;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the web proxy's TLS connections. The handshake itself lets any server
 * certificate through; once it is done, WebSessionManager has verify look at the server's chain:
 * dates, signatures along the chain, a trusted root (one of the key store's certificates) and the
 * host name. A chain with problems is shown to the user through the warning handler, who accepts
 * or refuses it; without a handler it is refused. A portal's own certificate, registered for its
 * host (addPortalCertificate), is trusted as it is.
 */
public class CertificateVerifier implements X509TrustManager {
    private Vector trusted = new Vector();
    private Hashtable portalCertificates = new Hashtable();
    private ProxyEventSink warningHandler = null;

    public CertificateVerifier(KeyStore keyStore) throws Exception {
        for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
            String alias = (String)e.nextElement();
            if (keyStore.isCertificateEntry(alias)) {
                Certificate c = keyStore.getCertificate(alias);
                if (c instanceof X509Certificate)
                    trusted.addElement(c);
            }
        }
    }

    public void setWarningHandler(ProxyEventSink handler) {
        warningHandler = handler;
    }

    public void addPortalCertificate(String host, X509Certificate certificate) {
        portalCertificates.put(host.toLowerCase(), certificate);
    }

    /**
     * Whether the chain a server presented for the host is accepted: without problems, or with
     * problems the user accepted.
     */
    public boolean verify(Certificate[] chain, String host) {
        if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
            return warn(null, host, new int[] {CertificateProblem.UNREADABLE});
        X509Certificate cert = (X509Certificate)chain[0];
        if (cert.equals(portalCertificates.get(host.toLowerCase())))
            return true;

        Vector problems = new Vector();
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            problems.addElement(new Integer(CertificateProblem.EXPIRED));
        } catch (CertificateNotYetValidException e) {
            problems.addElement(new Integer(CertificateProblem.NOT_YET_VALID));
        }
        try {
            for (int i = 0; i + 1 < chain.length; i++)
                chain[i].verify(chain[i + 1].getPublicKey());
        } catch (Exception e) {
            problems.addElement(new Integer(CertificateProblem.VERIFICATION_FAILED));
        }
        if (!isAnchored((X509Certificate)chain[chain.length - 1]))
            problems.addElement(new Integer(CertificateProblem.UNTRUSTED_CA));
        if (!matchesHost(cert, host))
            problems.addElement(new Integer(CertificateProblem.HOST_MISMATCH));

        if (problems.isEmpty())
            return true;
        int[] codes = new int[problems.size()];
        for (int i = 0; i < codes.length; i++)
            codes[i] = ((Integer)problems.elementAt(i)).intValue();
        return warn(cert, host, codes);
    }

    private boolean warn(X509Certificate cert, String host, int[] codes) {
        if (warningHandler == null)
            return false;
        return warningHandler.showCertificateWarnings(new CertificateProblem(cert, host, codes));
    }

    /** The last certificate of the chain is trusted, or signed by a trusted one. */
    private boolean isAnchored(X509Certificate last) {
        for (int i = 0; i < trusted.size(); i++) {
            X509Certificate root = (X509Certificate)trusted.elementAt(i);
            if (root.equals(last))
                return true;
            if (root.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                try {
                    last.verify(root.getPublicKey());
                    return true;
                } catch (Exception e) {
                    // another root of the same name may have signed it
                }
            }
        }
        return false;
    }

    /** The host is one of the certificate's DNS names or addresses, or else its CN. */
    private static boolean matchesHost(X509Certificate cert, String host) {
        host = host.toLowerCase();
        boolean hasNames = false;
        try {
            Collection names = cert.getSubjectAlternativeNames();
            if (names != null) {
                for (Iterator i = names.iterator(); i.hasNext();) {
                    List name = (List)i.next();
                    int type = ((Integer)name.get(0)).intValue();
                    if (type == 2 || type == 7) {
                        hasNames = true;
                        if (nameMatches(((String)name.get(1)).toLowerCase(), host))
                            return true;
                    }
                }
            }
        } catch (Exception e) {
            // unreadable names: fall back to the CN
        }
        if (hasNames)
            return false;
        String subject = cert.getSubjectX500Principal().getName();
        int cn = subject.indexOf("CN=");
        if (cn == -1)
            return false;
        int end = subject.indexOf(',', cn);
        String name = subject.substring(cn + 3, end == -1 ? subject.length() : end).trim().toLowerCase();
        return nameMatches(name, host);
    }

    /** A leading "*." stands for one label. */
    private static boolean nameMatches(String name, String host) {
        if (name.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(name.substring(1));
        }
        return name.equals(host);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        throw new CertificateException("No client certificates are accepted");
    }

    /** Lets the handshake through; verify looks at the chain afterwards. */
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] issuers = new X509Certificate[trusted.size()];
        trusted.copyInto(issuers);
        return issuers;
    }
}
