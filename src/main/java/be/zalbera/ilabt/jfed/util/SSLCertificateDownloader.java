package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.InvalidKeyException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nullable;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Fetches the certificate chain a TLS server presents, without trusting or rejecting it, so the
 * user can decide about it.
 */
public class SSLCertificateDownloader {
    private SSLCertificateDownloader() { }

    /**
     * Makes a TLS handshake with the host and port of the URL, directly or through the SSH proxy,
     * and describes the certificate the server presented. A failed handshake after the server
     * sent its certificate (e.g. because the server demands a client certificate) still gives the
     * certificate. Connection failures are not thrown but returned: see isConnectionError().
     */
    public static SSLCertificateJFedInfo getCertificateInfo(URL url, @Nullable JFedConnection.SshProxyInfo proxyInfo) {
        String host = url.getHost();
        int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();

        ChainCapturingTrustManager trustManager = new ChainCapturingTrustManager();
        Exception handshakeException = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            try (Socket plainSocket = proxyInfo == null ? new Socket(host, port) : SshProxySocketFactory.create(proxyInfo).createSocket(host, port);
                 SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(plainSocket, host, port, true)) {
                sslSocket.startHandshake();
            }
        } catch (Exception e) {
            handshakeException = e;
        }
        return new SSLCertificateJFedInfo(url, trustManager.serverChain, handshakeException);
    }

    /**
     * Accepts every server chain and remembers it. An extended trust manager, so the JDK adds no
     * hostname or algorithm checks of its own.
     */
    private static class ChainCapturingTrustManager extends X509ExtendedTrustManager {
        private X509Certificate[] serverChain;

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            serverChain = chain;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            serverChain = chain;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            serverChain = chain;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * What is known about a server's certificate. Without a certificate, it only holds the
     * exception that prevented getting one.
     */
    public static class SSLCertificateJFedInfo {
        private final URL url;
        private final X509Certificate[] chain;
        private final Exception connectionException;
        private final X509Certificate cert;
        private final X509Certificate chainRoot;
        private final Boolean selfSigned;
        private final String urn;
        private final String subject;
        private final boolean subjectMatchesHostname;

        SSLCertificateJFedInfo(URL url, X509Certificate[] chain, Exception connectionException) {
            this.url = url;
            this.chain = chain;
            this.connectionException = connectionException;
            this.cert = chain == null ? null : chain[0];
            this.selfSigned = cert == null ? null : isSelfSigned(cert);
            this.chainRoot = cert == null ? null : findChainRoot(chain);
            this.urn = cert == null ? null : findUrn(cert);
            this.subject = cert == null ? null : findSubjectName(cert);
            this.subjectMatchesHostname = cert != null && matchesHostname(cert, url.getHost());
        }

        /**
         * True when no certificate was received: the server could not be reached, or the
         * handshake failed before the server sent its certificate.
         */
        public boolean isConnectionError() {
            return cert == null;
        }

        /**
         * Why the connection or handshake failed; null when it succeeded.
         */
        public Throwable getConnectionException() {
            return connectionException;
        }

        /**
         * The server's own certificate, first in the chain it sent.
         */
        public X509Certificate getCert() {
            return cert;
        }

        /**
         * The root of the chain: the last certificate sent if it is self-issued, else its issuer
         * if that is one of the system's trusted root certificates, else the last certificate sent
         * if the server sent more than one. null when unknown.
         */
        public X509Certificate getChainRoot() {
            return chainRoot;
        }

        /**
         * The first urn:publicid:IDN URN among the certificate's subject alternative names; null
         * if there is none.
         */
        public String getUrn() {
            return urn;
        }

        /**
         * null when unknown: no certificate, or its signature could not be checked.
         */
        public Boolean isSelfSigned() {
            return selfSigned;
        }

        /**
         * Whether the certificate is valid for the URL's host, by the usual rules for HTTPS.
         */
        public boolean getSubjectMatchesHostname() {
            return subjectMatchesHostname;
        }

        /**
         * The name the certificate is for: the subject's common name, else the whole subject.
         */
        public String getSubject() {
            return subject;
        }

        @Override
        public String toString() {
            if (cert == null)
                return "SSLCertificateJFedInfo{url=" + url + ", connectionError=" + connectionException + "}";
            return "SSLCertificateJFedInfo{url=" + url +
                    ", subject=\"" + subject + "\"" +
                    ", subjectDN=\"" + cert.getSubjectX500Principal().getName() + "\"" +
                    ", issuerDN=\"" + cert.getIssuerX500Principal().getName() + "\"" +
                    ", urn=" + urn +
                    ", selfSigned=" + selfSigned +
                    ", subjectMatchesHostname=" + subjectMatchesHostname +
                    ", chainLength=" + chain.length +
                    ", chainRoot=" + (chainRoot == null ? null : "\"" + chainRoot.getSubjectX500Principal().getName() + "\"") +
                    (connectionException == null ? "" : ", handshakeError=" + connectionException) +
                    "}";
        }

        private static Boolean isSelfSigned(X509Certificate cert) {
            if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
                return false;
            try {
                cert.verify(cert.getPublicKey());
                return true;
            } catch (SignatureException | InvalidKeyException e) {
                return false;
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        private static boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
            if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
                return false;
            try {
                cert.verify(issuer.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        private static X509Certificate findChainRoot(X509Certificate[] chain) {
            X509Certificate top = chain[chain.length - 1];
            if (top.getSubjectX500Principal().equals(top.getIssuerX500Principal()))
                return top;
            try {
                KeyStore system = JFedTrustStore.getSystemTrustStore();
                for (Enumeration<String> aliases = system.aliases(); aliases.hasMoreElements(); ) {
                    X509Certificate c = (X509Certificate) system.getCertificate(aliases.nextElement());
                    if (isSignedBy(top, c))
                        return c;
                }
            } catch (KeyStoreException e) {
                // unknown root
            }
            return chain.length > 1 ? top : null;
        }

        private static String findUrn(X509Certificate cert) {
            try {
                Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
                if (altNames != null) {
                    for (List<?> altName : altNames) {
                        // 6 = uniformResourceIdentifier
                        if (((Integer) altName.get(0)) == 6 && GeniUrn.parse((String) altName.get(1)) != null)
                            return (String) altName.get(1);
                    }
                }
            } catch (CertificateParsingException e) {
                // no readable alternative names
            }
            return null;
        }

        private static String findSubjectName(X509Certificate cert) {
            String dn = cert.getSubjectX500Principal().getName();
            try {
                List<Rdn> rdns = new LdapName(dn).getRdns();
                // LdapName lists the most specific RDN last
                for (int i = rdns.size() - 1; i >= 0; i--) {
                    if (rdns.get(i).getType().equalsIgnoreCase("CN"))
                        return rdns.get(i).getValue().toString();
                }
            } catch (InvalidNameException e) {
                // not readable: the whole subject
            }
            return dn;
        }

        private static boolean matchesHostname(X509Certificate cert, String host) {
            try {
                new DefaultHostnameVerifier().verify(host, cert);
                return true;
            } catch (SSLException e) {
                return false;
            }
        }
    }
}
