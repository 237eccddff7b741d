package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.IOException;
import java.net.SocketImplFactory;

import javax.annotation.Nonnull;
import javax.net.SocketFactory;

/**
 * A SocketFactory whose sockets connect through an SSH proxy.
 */
public class SshProxySocketFactory extends SshProxySocketImplFactory.SocketFactoryWithCustomSocketImplFactory {

    /**
     * Private, so instances come only from the static create methods. Each method wraps a
     * SocketImplFactory obtained from SshProxySocketImplFactory.
     */
    private SshProxySocketFactory(SocketImplFactory socketImplFactory) {
        super(socketImplFactory);
    }

    /**
     * Create Socket factory
     * Created factory will create a Socket connected to the SSH proxy, without a forced target.
     *
     * @param sshProxyInfo Info of SSH Proxy to connect to
     * @return the Socket factory
     * @throws IOException in case of errors
     */
    public static SshProxySocketFactory create(@Nonnull final JFedConnection.SshProxyInfo sshProxyInfo) throws IOException {
        // Any IOException raised while obtaining the impl factory propagates to the caller, and no
        // factory is returned.
        return new SshProxySocketFactory(SshProxySocketImplFactory.getFactory(sshProxyInfo));
    }

    /**
     * Same as {@link #create(JFedConnection.SshProxyInfo)} but connects to given SshProxy using the given custom SocketFactory
     */
    public static SshProxySocketFactory create(@Nonnull final JFedConnection.SshProxyInfo sshProxyInfo, final SocketFactory customSocketFactory) throws IOException {
        // customSocketFactory is used for the connection to the SSH proxy itself, not for the
        // target behind it.
        return new SshProxySocketFactory(SshProxySocketImplFactory.getFactory(sshProxyInfo, customSocketFactory));
    }


    /**
     * Create Socket factory
     * Created factory will create a Socket connected to the SSH proxy, targeting someone specified by given targetHostname and targetPort
     *
     * @param sshProxyInfo   Info of SSH Proxy to connect to
     * @param targetHostname hostname of the target
     * @param targetPort     port of the target
     * @return the Socket factory
     * @throws IOException in case of errors
     */
    public static SshProxySocketFactory createWithForcedTarget(@Nonnull final JFedConnection.SshProxyInfo sshProxyInfo, @Nonnull final String targetHostname, @Nonnull final int targetPort) throws IOException {
        // Every socket from this factory is bound to targetHostname and targetPort.
        return new SshProxySocketFactory(SshProxySocketImplFactory.getFactory(sshProxyInfo, targetHostname, targetPort));
    }

    /**
     * Same as {@link #createWithForcedTarget(JFedConnection.SshProxyInfo, String, int)} but connects to given SshProxy using the given custom SocketFactory
     */
    public static SshProxySocketFactory createWithForcedTarget(@Nonnull final JFedConnection.SshProxyInfo sshProxyInfo, final SocketFactory customSocketFactory, @Nonnull final String targetHostname, @Nonnull final int targetPort) throws IOException {
        // The parameter order differs from the three-argument overload: customSocketFactory comes
        // before the hostname and port.
        return new SshProxySocketFactory(SshProxySocketImplFactory.getFactory(sshProxyInfo, customSocketFactory, targetHostname, targetPort));
    }

}
