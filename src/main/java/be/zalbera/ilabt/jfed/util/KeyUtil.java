package be.zalbera.ilabt.jfed.util;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;

/**
 * PEM text of certificates, as stored in a server's certificate chain.
 */
public class KeyUtil {
    private KeyUtil() { }

    /**
     * "-----BEGIN CERTIFICATE-----", the base64 of the DER encoding in lines of 64 characters, and
     * "-----END CERTIFICATE-----", each followed by a newline.
     *
     * @throws IllegalArgumentException when the certificate cannot be encoded
     */
    public static String x509certificateToPem(X509Certificate cert) {
        byte[] der;
        try {
            der = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Cannot encode certificate " + cert.getSubjectX500Principal(), e);
        }
        String base64 = new String(Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encode(der), StandardCharsets.US_ASCII);
        return "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * The PEM blocks of all certificates, in iteration order, one after the other.
     */
    public static String x509certificateChainToPem(Collection<X509Certificate> certs) {
        StringBuilder res = new StringBuilder();
        for (X509Certificate cert : certs)
            res.append(x509certificateToPem(cert));
        return res.toString();
    }
}
