package unnamed;

import java.security.cert.X509Certificate;

/**
 * What is wrong with a server's certificate (CertificateVerifier.verify): the certificate, the
 * host it was presented for and the problems, each one of the codes below.
 */
public class CertificateProblem {
    public static final int EXPIRED = 1;
    public static final int NOT_YET_VALID = 2;
    public static final int UNTRUSTED_CA = 4;
    public static final int VERIFICATION_FAILED = 8;
    public static final int UNREADABLE = 16;
    public static final int HOST_MISMATCH = 32;

    private X509Certificate certificate;
    private String hostName;
    private int[] problemTypes;

    public CertificateProblem(X509Certificate certificate, String hostName, int[] problemTypes) {
        this.certificate = certificate;
        this.hostName = hostName;
        this.problemTypes = problemTypes;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getHostName() {
        return hostName;
    }

    public int[] getProblemTypes() {
        return problemTypes;
    }
}
