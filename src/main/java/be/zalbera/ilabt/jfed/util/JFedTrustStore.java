package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The certificates trusted for connections to one server: the JVM's trusted root certificates plus
 * the server's own PEM certificate chain, and the one certificate name (alias) that is accepted for
 * the server although it is not the server's hostname.
 */
public class JFedTrustStore {

    private static KeyStore systemTrustStore;

    private final KeyStore keyStore;
    private final String allowedCertificateAlias;

    /**
     * @throws IllegalArgumentException when the server's certificate chain is not valid PEM
     */
    public JFedTrustStore(Server server) {
        this.allowedCertificateAlias = server.getAllowedCertificateAlias();
        this.keyStore = newEmptyKeyStore();
        try {
            KeyStore system = getSystemTrustStore();
            for (Enumeration<String> aliases = system.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                keyStore.setCertificateEntry(alias, system.getCertificate(alias));
            }
            String chain = server.getCertificateChain();
            if (chain != null && !chain.trim().isEmpty()) {
                int i = 0;
                for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(chain.getBytes(StandardCharsets.US_ASCII))))
                    keyStore.setCertificateEntry("server-certificate-" + (i++), cert);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid certificate chain for server \"" + server.getName() + "\"", e);
        }
    }

    /**
     * The root certificates the JVM trusts by default (its cacerts, or the javax.net.ssl.trustStore
     * it is configured with), loaded once.
     */
    public static synchronized KeyStore getSystemTrustStore() {
        if (systemTrustStore == null) {
            KeyStore res = newEmptyKeyStore();
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers())
                            res.setCertificateEntry("root-" + res.size(), cert);
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot load the system trust store", e);
            }
            systemTrustStore = res;
        }
        return systemTrustStore;
    }

    private static KeyStore newEmptyKeyStore() {
        try {
            KeyStore res = KeyStore.getInstance(KeyStore.getDefaultType());
            res.load(null, null);
            return res;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot create an empty key store", e);
        }
    }

    /**
     * All trusted certificates: the system's and the server's.
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * null when no alias is allowed.
     */
    public String getAllowedCertificateAlias() {
        return allowedCertificateAlias;
    }
}
