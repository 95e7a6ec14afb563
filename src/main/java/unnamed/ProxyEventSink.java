package unnamed;

/**
 * Where the web proxy's certificate checks (CertificateVerifier) take a server certificate with
 * problems: the user is shown them and decides; true accepts the certificate.
 */
public interface ProxyEventSink {
    boolean showCertificateWarnings(CertificateProblem problem);
}
