package be.zalbera.ilabt.jfed.scanner;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * What the user knows about the server to scan. The lists start empty and must not be set to
 * null.
 */
public class AuthorityScannerInput {
    /** URLs of the server; each is tried as GENI AM v2 */
    public List<String> urls = new ArrayList<>();
    /** URNs of the server; a single one is taken as the server's URN */
    public List<String> urns = new ArrayList<>();
    /** certificates already trusted for the server */
    public List<X509Certificate> trustedCerts = new ArrayList<>();
    /** the user's certificate chain for client authentication; may stay empty */
    public List<X509Certificate> userCerts = new ArrayList<>();
    /** the key of the user's certificate; null for none */
    public PrivateKey userPrivateKey;
    /** the server's kind, if the user knows it; null if unknown */
    public AuthorityType type;
}
