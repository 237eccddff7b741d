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
import javax.net.ssl.SSLPeerUnverifiedException;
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
    private JFedConnection.DebugInfo debugInfo;
    private JFedConnection.SshProxyInfo proxyInfo;
    private boolean proxyRequired;
    private JFedTrustStore trustStore;
    private HostnameVerifier extraHostnameVerifier;
    private List<X509Certificate> clientCertificateChain;
    private PrivateKey clientPrivateKey;

    ConnectionBuilder() {
    }

    public ConnectionBuilder setDebugInfo(JFedConnection.DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
        return this;
    }

    /**
     * @param proxyInfo     the SSH proxy to tunnel through; null to connect directly
     * @param proxyRequired true to refuse building a connection without a proxy
     */
    public ConnectionBuilder setProxy(JFedConnection.SshProxyInfo proxyInfo, boolean proxyRequired) {
        this.proxyInfo = proxyInfo;
        this.proxyRequired = proxyRequired;
        return this;
    }

    public ConnectionBuilder setUrl(URL url) {
        this.url = url;
        return this;
    }

    /**
     * @param trustStore            the certificates and the alias trusted for the server
     * @param extraHostnameVerifier accepts more host names than the trust store does; null for none
     */
    public ConnectionBuilder useHttps(JFedTrustStore trustStore, HostnameVerifier extraHostnameVerifier) {
        this.trustStore = trustStore;
        this.extraHostnameVerifier = extraHostnameVerifier;
        return this;
    }

    /**
     * @param certificateChain the client certificate first; empty or null for no client
     *                         authentication
     * @param privateKey       its key; null for no client authentication
     */
    public ConnectionBuilder useSslClientAuthentication(List<X509Certificate> certificateChain, PrivateKey privateKey) {
        this.clientCertificateChain = certificateChain;
        this.clientPrivateKey = privateKey;
        return this;
    }

    /**
     * A connection for XML-RPC calls (the GENI APIs) to the URL.
     *
     * @throws JFedException when the URL, trust store or required proxy is missing, or the TLS
     *                       setup fails
     */
    public JFedConnection buildSfaConnection() throws JFedException {
        if (url == null)
            throw new JFedException("No URL set for connection");
        if (!"https".equalsIgnoreCase(url.getProtocol()))
            throw new JFedException("Not an https URL: " + url);
        if (trustStore == null)
            throw new JFedException("No trust store set for connection to " + url);
        if (proxyRequired && proxyInfo == null)
            throw new JFedException("A proxy is required for the connection to " + url + ", but none is set");
        try {
            KeyManager[] keyManagers = null;
            if (clientPrivateKey != null && clientCertificateChain != null && !clientCertificateChain.isEmpty()) {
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
            return new JFedConnection(url, sslSocketFactory, new AliasHostnameVerifier(trustStore.getAllowedCertificateAlias(), extraHostnameVerifier), debugInfo);
        } catch (GeneralSecurityException | IOException e) {
            throw new JFedException("Cannot set up the TLS connection to " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Called only when the certificate does not match the URL's host: accepts it when it is valid
     * for the allowed alias, or when the extra verifier accepts it.
     */
    private static class AliasHostnameVerifier implements HostnameVerifier {
        private final String alias;
        private final HostnameVerifier extra;

        AliasHostnameVerifier(String alias, HostnameVerifier extra) {
            this.alias = alias;
            this.extra = extra;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (alias != null) {
                try {
                    Certificate[] peer = session.getPeerCertificates();
                    if (peer.length > 0 && peer[0] instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) peer[0];
                        if (hasCommonName(cert, alias))
                            return true;
                        new DefaultHostnameVerifier().verify(alias, cert);
                        return true;
                    }
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                } catch (SSLException e) {
                    // not valid for the alias either
                }
            }
            return extra != null && extra.verify(hostname, session);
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
