package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SocketImplFactory whose sockets are tunnelled through an SSH proxy. Connecting such a socket opens an SSH session
 * to the proxy and, through it, a direct-tcpip channel to the address connected to, or to the forced target when one
 * is given. Each socket has its own session, which ends when the socket is closed.
 */
public class SshProxySocketImplFactory implements SocketImplFactory {
    private static final Logger LOG = LoggerFactory.getLogger(SshProxySocketImplFactory.class);

    private final JFedConnection.SshProxyInfo sshProxyInfo;
    private final SocketFactory customSocketFactory;
    private final String targetHostname;
    private final int targetPort;
    private final JSch jsch = new JSch();
    private final String serverHostKeyAlgorithms;

    private SshProxySocketImplFactory(@Nonnull final JFedConnection.SshProxyInfo sshProxyInfo, final SocketFactory customSocketFactory,
                                      final String targetHostname, final int targetPort) throws IOException {
        this.sshProxyInfo = sshProxyInfo;
        this.customSocketFactory = customSocketFactory;
        this.targetHostname = targetHostname;
        this.targetPort = targetPort;

        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(sshProxyInfo.getSshKeyInfo().getPrivateKey().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        try {
            jsch.addIdentity(sshProxyInfo.getUsername(), pem.getBytes(StandardCharsets.US_ASCII), null, null);
        } catch (JSchException e) {
            throw new IOException("Unusable private key for SSH proxy " + sshProxyInfo + ": " + e.getMessage(), e);
        }

        if (sshProxyInfo.isStrictHostKeyChecking()) {
            byte[] expectedHostKey = parseHostKey(sshProxyInfo.getHostKey());
            String type = keyType(expectedHostKey);
            // ask the proxy for the pinned type of key only; an RSA key may sign with any of these
            serverHostKeyAlgorithms = type.equals("ssh-rsa") ? "rsa-sha2-512,rsa-sha2-256,ssh-rsa" : type;
            jsch.setHostKeyRepository(new PinnedHostKeyRepository(expectedHostKey));
        } else {
            serverHostKeyAlgorithms = null;
        }
    }

    /** Sockets connect to the proxy directly and tunnel to the address they connect to. */
    public static SshProxySocketImplFactory getFactory(@Nonnull final JFedConnection.SshProxyInfo sshProxyInfo) throws IOException {
        return new SshProxySocketImplFactory(sshProxyInfo, null, null, -1);
    }

    /** Sockets connect to the proxy with customSocketFactory and tunnel to the address they connect to. */
    public static SshProxySocketImplFactory getFactory(@Nonnull final JFedConnection.SshProxyInfo sshProxyInfo,
                                                       final SocketFactory customSocketFactory) throws IOException {
        return new SshProxySocketImplFactory(sshProxyInfo, customSocketFactory, null, -1);
    }

    /** Sockets connect to the proxy directly and tunnel to targetHostname:targetPort, whatever address they connect to. */
    public static SshProxySocketImplFactory getFactory(@Nonnull final JFedConnection.SshProxyInfo sshProxyInfo,
                                                       @Nonnull final String targetHostname, final int targetPort) throws IOException {
        return new SshProxySocketImplFactory(sshProxyInfo, null, targetHostname, targetPort);
    }

    /** Sockets connect to the proxy with customSocketFactory and tunnel to targetHostname:targetPort. */
    public static SshProxySocketImplFactory getFactory(@Nonnull final JFedConnection.SshProxyInfo sshProxyInfo, final SocketFactory customSocketFactory,
                                                       @Nonnull final String targetHostname, final int targetPort) throws IOException {
        return new SshProxySocketImplFactory(sshProxyInfo, customSocketFactory, targetHostname, targetPort);
    }

    @Override
    public SocketImpl createSocketImpl() {
        return new SshProxySocketImpl();
    }

    /** The key blob of an OpenSSH style public key ("[host] type base64 [comment]", or the base64 alone). */
    private static byte[] parseHostKey(final String hostKey) throws IOException {
        if (hostKey != null) {
            for (String token : hostKey.trim().split("\\s+")) {
                try {
                    byte[] blob = Base64.getDecoder().decode(token);
                    if (keyType(blob) != null)
                        return blob;
                } catch (IllegalArgumentException e) {
                    // not the base64 part
                }
            }
        }
        throw new IOException("No usable host key known for the SSH proxy: " + hostKey);
    }

    /** The key type that an SSH public key blob starts with (e.g. "ssh-ed25519"), or null if it is no key blob. */
    private static String keyType(final byte[] blob) {
        if (blob.length < 4)
            return null;
        int length = ByteBuffer.wrap(blob).getInt();
        if (length <= 0 || length > 64 || 4 + length > blob.length)
            return null;
        String type = new String(blob, 4, length, StandardCharsets.US_ASCII);
        return type.matches("[a-z0-9@.-]+") ? type : null;
    }

    /** Accepts exactly one host key, whatever the host; it never learns other keys. */
    private static class PinnedHostKeyRepository implements HostKeyRepository {
        private final byte[] expectedKey;

        private PinnedHostKeyRepository(final byte[] expectedKey) {
            this.expectedKey = expectedKey;
        }

        @Override
        public int check(final String host, final byte[] key) {
            return Arrays.equals(expectedKey, key) ? OK : CHANGED;
        }

        @Override
        public void add(final HostKey hostkey, final UserInfo ui) {
        }

        @Override
        public void remove(final String host, final String type) {
        }

        @Override
        public void remove(final String host, final String type, final byte[] key) {
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return "pinned SSH proxy host key";
        }

        @Override
        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        @Override
        public HostKey[] getHostKey(final String host, final String type) {
            return new HostKey[0];
        }
    }

    /** A socket whose streams are those of a direct-tcpip channel through the SSH proxy. */
    private class SshProxySocketImpl extends SocketImpl {
        private final Map<Integer, Object> options = new HashMap<>();
        private Session session;
        private ChannelDirectTCPIP channel;
        private InputStream channelIn;
        private OutputStream channelOut;

        @Override
        protected void create(final boolean stream) {
        }

        @Override
        protected void connect(final String host, final int port) throws IOException {
            connect(InetSocketAddress.createUnresolved(host, port), 0);
        }

        @Override
        protected void connect(final InetAddress address, final int port) throws IOException {
            connect(new InetSocketAddress(address, port), 0);
        }

        /** An unresolved address is resolved by the proxy. */
        @Override
        protected void connect(final SocketAddress address, final int timeout) throws IOException {
            InetSocketAddress target = (InetSocketAddress) address;
            String host = targetHostname != null ? targetHostname : target.getHostString();
            int port = targetHostname != null ? targetPort : target.getPort();
            try {
                session = jsch.getSession(sshProxyInfo.getUsername(), sshProxyInfo.getHostname(), sshProxyInfo.getPort());
                session.setDaemonThread(true);
                session.setConfig("StrictHostKeyChecking", sshProxyInfo.isStrictHostKeyChecking() ? "yes" : "no");
                if (serverHostKeyAlgorithms != null)
                    session.setConfig("server_host_key", serverHostKeyAlgorithms);
                if (customSocketFactory != null)
                    session.setSocketFactory(new com.jcraft.jsch.SocketFactory() {
                        @Override
                        public Socket createSocket(final String proxyHost, final int proxyPort) throws IOException {
                            return customSocketFactory.createSocket(proxyHost, proxyPort);
                        }

                        @Override
                        public InputStream getInputStream(final Socket socket) throws IOException {
                            return socket.getInputStream();
                        }

                        @Override
                        public OutputStream getOutputStream(final Socket socket) throws IOException {
                            return socket.getOutputStream();
                        }
                    });
                session.connect(timeout);

                channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
                channel.setHost(host);
                channel.setPort(port);
                channelIn = channel.getInputStream();
                channelOut = channel.getOutputStream();
                channel.connect(timeout);
            } catch (JSchException e) {
                close();
                throw (IOException) new ConnectException("Could not connect to " + host + ":" + port
                        + " through SSH proxy " + sshProxyInfo + ": " + e.getMessage()).initCause(e);
            }
            LOG.debug("Tunnel open to {}:{} through SSH proxy {}", host, port, sshProxyInfo);
            this.address = target.getAddress();
            this.port = port;
        }

        @Override
        protected void bind(final InetAddress host, final int port) throws IOException {
            if (!host.isAnyLocalAddress() || port != 0)
                throw new SocketException("No local address can be bound through an SSH proxy");
        }

        @Override
        protected void listen(final int backlog) throws IOException {
            throw new SocketException("An SSH proxy socket cannot accept connections");
        }

        @Override
        protected void accept(final SocketImpl s) throws IOException {
            throw new SocketException("An SSH proxy socket cannot accept connections");
        }

        @Override
        protected InputStream getInputStream() {
            return channelIn;
        }

        /** Flushes every write: the channel buffers, and Socket's own stream does not pass flush() on. */
        @Override
        protected OutputStream getOutputStream() throws IOException {
            return new FilterOutputStream(channelOut) {
                @Override
                public void write(final int b) throws IOException {
                    out.write(b);
                    out.flush();
                }

                @Override
                public void write(final byte[] b, final int off, final int len) throws IOException {
                    out.write(b, off, len);
                    out.flush();
                }
            };
        }

        @Override
        protected int available() throws IOException {
            return channelIn.available();
        }

        @Override
        protected void shutdownOutput() throws IOException {
            channelOut.close();
        }

        @Override
        protected void close() {
            if (channel != null)
                channel.disconnect();
            if (session != null)
                session.disconnect();
        }

        @Override
        protected void sendUrgentData(final int data) throws IOException {
            throw new SocketException("Urgent data cannot go through an SSH proxy");
        }

        @Override
        public void setOption(final int optID, final Object value) {
            options.put(optID, value);
        }

        @Override
        public Object getOption(final int optID) {
            Object value = options.get(optID);
            if (value == null && (optID == TCP_NODELAY || optID == SO_KEEPALIVE || optID == SO_OOBINLINE || optID == SO_REUSEADDR))
                return Boolean.FALSE;
            return value;
        }
    }

    /**
     * A SocketFactory whose sockets are made with the given SocketImplFactory, without changing the JVM-wide
     * Socket.setSocketImplFactory. Host names are passed on unresolved, so that the SocketImpl (behind a proxy) resolves
     * them.
     */
    public static class SocketFactoryWithCustomSocketImplFactory extends SocketFactory {
        private final SocketImplFactory socketImplFactory;

        public SocketFactoryWithCustomSocketImplFactory(@Nonnull final SocketImplFactory socketImplFactory) {
            this.socketImplFactory = socketImplFactory;
        }

        @Override
        public Socket createSocket() throws IOException {
            return new Socket(socketImplFactory.createSocketImpl()) {
            };
        }

        @Override
        public Socket createSocket(final String host, final int port) throws IOException {
            return connect(null, InetSocketAddress.createUnresolved(host, port));
        }

        @Override
        public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
            return connect(new InetSocketAddress(localHost, localPort), InetSocketAddress.createUnresolved(host, port));
        }

        @Override
        public Socket createSocket(final InetAddress host, final int port) throws IOException {
            return connect(null, new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
            return connect(new InetSocketAddress(localAddress, localPort), new InetSocketAddress(address, port));
        }

        private Socket connect(final InetSocketAddress local, final InetSocketAddress remote) throws IOException {
            Socket socket = createSocket();
            if (local != null)
                socket.bind(local);
            socket.connect(remote);
            return socket;
        }
    }
}
