import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.util.SshProxySocketFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Sends an HTTP HEAD request to a target through an SSH proxy and prints the reply.
 *
 * java -cp CLASSPATH examples/SshTunnel.java PROXY_HOST PROXY_PORT USER PRIVATE_KEY PROXY_HOST_KEY TARGET_HOST TARGET_PORT
 *
 * PRIVATE_KEY: an RSA key as PKCS#8 PEM (ssh-keygen -t rsa -m PKCS8); PROXY_HOST_KEY: the proxy's public host key file
 * (e.g. ssh_host_ed25519_key.pub). The target host name is resolved by the proxy.
 */
public class SshTunnel {
    public static void main(String[] args) throws Exception {
        if (args.length != 7) {
            System.err.println("Usage: SshTunnel PROXY_HOST PROXY_PORT USER PRIVATE_KEY PROXY_HOST_KEY TARGET_HOST TARGET_PORT");
            System.exit(2);
        }
        // This strips the PEM header and footer lines. The MIME decoder then skips the line
        // breaks. A PKCS#1 "RSA PRIVATE KEY" file passes this step but fails in generatePrivate
        // with InvalidKeySpecException.
        String pem = Files.readString(Path.of(args[3])).replaceAll("-----[A-Z ]+-----", "");
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        JFedConnection.SshProxyInfo proxy = new JFedConnection.SshProxyInfo(args[0], Integer.parseInt(args[1]), args[2],
                new SshKeyInfo(privateKey), Files.readString(Path.of(args[4])), true);

        try (Socket socket = SshProxySocketFactory.create(proxy).createSocket(args[5], Integer.parseInt(args[6]))) {
            OutputStream out = socket.getOutputStream();
            // HTTP/1.0 makes the server close the connection after its reply, which ends the read
            // loop below. HEAD keeps the reply to the headers.
            out.write(("HEAD / HTTP/1.0\r\nHost: " + args[5] + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // ISO-8859-1 maps every byte to one char, so no reply byte can fail to decode.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            for (String line = in.readLine(); line != null; line = in.readLine())
                System.out.println(line);
        }
    }
}
