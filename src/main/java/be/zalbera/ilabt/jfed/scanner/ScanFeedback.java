package be.zalbera.ilabt.jfed.scanner;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The user's decisions during a scan, asked synchronously. Refusing fails the URL being checked.
 */
public interface ScanFeedback {
    /**
     * The server presents a self-signed certificate that is not trusted yet.
     *
     * @param chain holds only that certificate
     * @return true to trust it for this scan and store it in the result
     */
    boolean trustSelfSignedCert(List<X509Certificate> chain);

    /**
     * The server's certificate, or the root of its chain, is not trusted yet.
     *
     * @param chain holds only the server's certificate
     * @return true to trust it for this scan and store it in the result
     */
    boolean trustNonSelfSignedCert(List<X509Certificate> chain);

    /**
     * The certificate is not valid for the host in the URL, but for another name.
     *
     * @return true to accept certSubject as the server's certificate alias
     */
    boolean trustAlias(String urlHost, String certSubject);
}
