package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the federation client library's connection class. It holds the nested types that the project
 * uses, and the HTTPS connection that ConnectionBuilder sets up for the aggregate manager calls.
 */
public class JFedConnection {
    private final URL url;
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;

    /**
     * Built by ConnectionBuilder: the socket factory carries the trusted certificates, the client
     * certificate and the SSH proxy; the verifier decides on certificates not made for the host.
     */
    JFedConnection(URL url, SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier) {
        this.url = url;
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * A new, not yet connected HTTPS connection to this connection's URL.
     */
    public HttpsURLConnection openHttpsConnection() throws IOException {
        HttpsURLConnection res = (HttpsURLConnection) url.openConnection();
        res.setSSLSocketFactory(sslSocketFactory);
        res.setHostnameVerifier(hostnameVerifier);
        return res;
    }

    /**
     * What a connection is for, to tell connections apart in logs. This stand-in logs nothing of
     * its own, so it keeps nothing of it.
     */
    public static class DebugInfo {
        public DebugInfo(Service service, String note) {
        }
    }

    /**
     * How to reach an SSH proxy (jump host): its address, the user and key to log in with, and its expected host key.
     */
    public static class SshProxyInfo {
        private final String hostname;
        private final int port;
        private final String username;
        private final SshKeyInfo sshKeyInfo;
        private final String hostKey;
        private final boolean strictHostKeyChecking;

        /**
         * @param hostKey               the proxy's public host key, OpenSSH style: "[host] type base64 [comment]" or
         *                              only the base64 key
         * @param strictHostKeyChecking true: refuse the proxy unless it shows exactly hostKey; false: accept any host key
         */
        public SshProxyInfo(String hostname, int port, String username, SshKeyInfo sshKeyInfo, String hostKey,
                            boolean strictHostKeyChecking) {
            this.hostname = hostname;
            this.port = port;
            this.username = username;
            this.sshKeyInfo = sshKeyInfo;
            this.hostKey = hostKey;
            this.strictHostKeyChecking = strictHostKeyChecking;
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public SshKeyInfo getSshKeyInfo() {
            return sshKeyInfo;
        }

        public String getHostKey() {
            return hostKey;
        }

        public boolean isStrictHostKeyChecking() {
            return strictHostKeyChecking;
        }

        /** Shows no key material. */
        @Override
        public String toString() {
            return "SshProxyInfo{" + username + "@" + hostname + ":" + port
                    + ", hostKey " + (hostKey == null ? "unknown" : "known")
                    + ", strictHostKeyChecking=" + strictHostKeyChecking + "}";
        }
    }
}
