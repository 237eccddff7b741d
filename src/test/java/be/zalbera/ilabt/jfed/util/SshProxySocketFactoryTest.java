package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

/**
 * Tunnels through an SSH server on 127.0.0.1 to a local target.
 */
public class SshProxySocketFactoryTest {
    private SshServer sshd;
    private ServerSocket target;
    private KeyPair userKey;
    private KeyPair hostKey;

    @Before
    public void startServers() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        userKey = rsa.generateKeyPair();
        hostKey = newHostKey();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // Only the user name and key that proxyInfo passes are accepted.
        sshd.setPublickeyAuthenticator((user, key, session) -> user.equals("tester") && KeyUtils.compareKeys(key, userKey.getPublic()));
        // Lets the server open the forwarded connection to the target that a tunnelled socket asks
        // for.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        // A backlog of one is enough, since each test connects to the target at most once.
        target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void stopServers() throws IOException {
        target.close();
        sshd.stop(true);
    }

    private static KeyPair newHostKey() throws Exception {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        return ec.generateKeyPair();
    }

    private JFedConnection.SshProxyInfo proxyInfo(PublicKey expectedHostKey) {
        // The expected host key goes in as an OpenSSH-style public key line, the form
        // PublicKeyEntry.toString writes.
        return new JFedConnection.SshProxyInfo("127.0.0.1", sshd.getPort(), "tester",
                new SshKeyInfo(userKey.getPrivate()), PublicKeyEntry.toString(expectedHostKey), true);
    }

    @Test(timeout = 30000)
    public void bytesGoThroughTheTunnel() throws Exception {
        // Serves the one tunnelled connection: reads a line and answers it prefixed with "echo ".
        new Thread(() -> {
            try (Socket accepted = target.accept()) {
                String line = new BufferedReader(new InputStreamReader(accepted.getInputStream(), UTF_8)).readLine();
                accepted.getOutputStream().write(("echo " + line + "\n").getBytes(UTF_8));
            } catch (IOException e) {
                // the test fails on the missing reply
            }
        }).start();

        try (Socket socket = SshProxySocketFactory.create(proxyInfo(hostKey.getPublic())).createSocket("127.0.0.1", target.getLocalPort())) {
            socket.getOutputStream().write("ping\n".getBytes(UTF_8));
            assertEquals("echo ping", new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine());
        }
    }

    @Test(timeout = 30000, expected = ConnectException.class)
    public void proxyWithOtherHostKeyIsRefused() throws Exception {
        // A newly generated key differs from the server's host key, so creating the socket is
        // expected to fail with ConnectException.
        SshProxySocketFactory.create(proxyInfo(newHostKey().getPublic())).createSocket("127.0.0.1", target.getLocalPort()).close();
    }
}
