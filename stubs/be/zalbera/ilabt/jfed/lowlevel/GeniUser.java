package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stand-in for the federation client library's logged-in user: the user's URN, the server of the
 * user's own authority, and the certificate chain and private key the user logs in with.
 */
public interface GeniUser {
    /**
     * The server of the authority that issued this user's certificate; its testbed lists the
     * proxies the user may connect through.
     */
    Server getUserAuthorityServer();

    GeniUrn getUserUrn();

    /**
     * The user's certificate first, followed by any intermediate certificates.
     */
    List<X509Certificate> getCertificateChain();

    PrivateKey getPrivateKey();
}
