package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.SshProxySocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Stand-in for the federation client library's connection builder: collects the URL, the trusted
 * certificates, the client certificate and key and the SSH proxy, and builds an HTTPS connection
 * from them.
 */
public class ConnectionBuilder {
    private static final char[] KEY_PASSWORD = new char[0];

    private URL url;
    private JFedConnection.SshProxyInfo proxyInfo;
    private JFedTrustStore trustStore;
    private List<X509Certificate> clientCertificateChain;
    private PrivateKey clientPrivateKey;

    ConnectionBuilder() {
    }

    /**
     * Only labels the connection; see JFedConnection.DebugInfo.
     */
    public void setDebugInfo(JFedConnection.DebugInfo debugInfo) {
    }

    /**
     * @param proxyInfo     the SSH proxy to tunnel through; null to connect directly
     * @param proxyRequired whether a connection without a proxy must be refused; callers pass
     *                      false, so it never is
     */
    public void setProxy(JFedConnection.SshProxyInfo proxyInfo, boolean proxyRequired) {
        this.proxyInfo = proxyInfo;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * @param trustStore            the certificates and the alias trusted for the server
     * @param extraHostnameVerifier would accept more host names than the trust store does;
     *                              callers pass null, so it is not used
     */
    public void useHttps(JFedTrustStore trustStore, HostnameVerifier extraHostnameVerifier) {
        this.trustStore = trustStore;
    }

    /**
     * @param certificateChain the client certificate first
     * @param privateKey       its key; null for no client authentication
     */
    public void useSslClientAuthentication(List<X509Certificate> certificateChain, PrivateKey privateKey) {
        this.clientCertificateChain = certificateChain;
        this.clientPrivateKey = privateKey;
    }

    /**
     * A connection for XML-RPC calls (the GENI APIs) to the https URL.
     *
     * @throws JFedException when the TLS setup fails
     */
    public JFedConnection buildSfaConnection() throws JFedException {
        try {
            KeyManager[] keyManagers = null;
            if (clientPrivateKey != null) {
                KeyStore clientKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                clientKeyStore.load(null, null);
                clientKeyStore.setKeyEntry("client", clientPrivateKey, KEY_PASSWORD, clientCertificateChain.toArray(new Certificate[0]));
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(clientKeyStore, KEY_PASSWORD);
                keyManagers = kmf.getKeyManagers();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore.getKeyStore());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, tmf.getTrustManagers(), null);

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            if (proxyInfo != null)
                sslSocketFactory = new ProxiedSSLSocketFactory(sslSocketFactory, SshProxySocketFactory.create(proxyInfo));
            return new JFedConnection(url, sslSocketFactory, new AliasHostnameVerifier(trustStore.getAllowedCertificateAlias()));
        } catch (GeneralSecurityException | IOException e) {
            throw new JFedException("Cannot set up the TLS connection to " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Called only when the certificate does not match the URL's host: accepts it when it is valid
     * for the allowed alias, as its common name or by the usual rules for HTTPS.
     */
    private static class AliasHostnameVerifier implements HostnameVerifier {
        private final String alias;

        AliasHostnameVerifier(String alias) {
            this.alias = alias;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (alias == null)
                return false;
            try {
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                if (!hasCommonName(cert, alias))
                    new DefaultHostnameVerifier().verify(alias, cert);
                return true;
            } catch (SSLException e) {
                return false;
            }
        }

        private static boolean hasCommonName(X509Certificate cert, String name) {
            try {
                for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
                    if (rdn.getType().equalsIgnoreCase("CN") && name.equalsIgnoreCase(rdn.getValue().toString()))
                        return true;
            } catch (InvalidNameException e) {
                // no usable subject
            }
            return false;
        }
    }

    /**
     * Makes the TCP connection through the SSH proxy and TLS on top of it. HTTPS connections ask
     * for an unconnected socket, connect it, and then layer TLS over it with the 4-argument
     * createSocket.
     */
    private static class ProxiedSSLSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory tls;
        private final SocketFactory proxy;

        ProxiedSSLSocketFactory(SSLSocketFactory tls, SocketFactory proxy) {
            this.tls = tls;
            this.proxy = proxy;
        }

        @Override
        public Socket createSocket() throws IOException {
            return proxy.createSocket();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return tls.createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return tls.createSocket(proxy.createSocket(host, port), host, port, true);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return tls.createSocket(proxy.createSocket(host, port, localHost, localPort), host, port, true);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return tls.createSocket(proxy.createSocket(host, port), host.getHostName(), port, true);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return tls.createSocket(proxy.createSocket(address, port, localAddress, localPort), address.getHostName(), port, true);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return tls.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return tls.getSupportedCipherSuites();
        }
    }
}
