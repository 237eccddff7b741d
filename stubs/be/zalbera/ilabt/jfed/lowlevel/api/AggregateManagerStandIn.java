package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcServer;

/**
 * Stand-in for a GENI aggregate manager, to scan on this machine: answers GetVersion and
 * ListResources (AM API v2 at /am/2.0 and every other path, v3 at /am/3.0) over HTTPS on the
 * loopback address, with a self-signed certificate made at start for the hostname and URN.
 * <p>
 * Usage: AggregateManagerStandIn &lt;port&gt; &lt;urn&gt; &lt;hostname&gt; &lt;advertisement rspec file&gt; [geni_am_type]
 * <br>The hostname should resolve to a loopback address; geni_am_type defaults to "protogeni".
 * It checks no client certificates and no credentials.
 */
public class AggregateManagerStandIn {
    private final String urn;
    private final String hrn;
    private final String amType;
    private final String advertisement;
    private final String baseUrl;

    private AggregateManagerStandIn(String urn, String hostname, int port, String advertisement, String amType) {
        this.urn = urn;
        this.hrn = GeniUrn.parse(urn).getEncodedTopLevelAuthority();
        this.amType = amType;
        this.advertisement = advertisement;
        this.baseUrl = "https://" + hostname + ":" + port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: AggregateManagerStandIn <port> <urn> <hostname> <advertisement rspec file> [geni_am_type]");
            System.exit(2);
        }
        start(args);
    }

    /**
     * Starts the stand-in as main does, with main's arguments, and returns its server, to stop.
     */
    public static HttpsServer start(String... args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String urn = args[1];
        String hostname = args[2];
        String rspec = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8);
        String amType = args.length > 4 ? args[4] : "protogeni";
        AggregateManagerStandIn am = new AggregateManagerStandIn(urn, hostname, port, rspec, amType);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedSslContext(hostname, urn)));
        server.createContext("/", exchange -> am.handle(exchange, am.xmlRpcServer(2)));
        server.createContext("/am/3.0", exchange -> am.handle(exchange, am.xmlRpcServer(3)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Aggregate manager stand-in for " + urn + " (geni_am_type " + amType + ") listening on "
                + am.baseUrl + "/am/2.0 and " + am.baseUrl + "/am/3.0");
        return server;
    }

    /**
     * A PKCS#12 key store with a new RSA key and a self-signed certificate for CN=hostname, with
     * the hostname, 127.0.0.1 and the URN as subject alternative names, made with the JDK's
     * keytool. The key store file only exists while it is read in.
     */
    private static SSLContext selfSignedSslContext(String hostname, String urn) throws Exception {
        String password = "stand-in";
        Path keyStoreFile = Files.createTempFile("am-stand-in", ".p12");
        // keytool makes the file
        Files.delete(keyStoreFile);
        try {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "am", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "30", "-dname", "CN=" + hostname, "-ext", "SAN=dns:" + hostname + ",ip:127.0.0.1,uri:" + urn,
                    "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", password)
                    .redirectErrorStream(true).start();
            String keytoolOutput = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0)
                throw new IOException("keytool failed: " + keytoolOutput);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(keyStoreFile.toFile(), password.toCharArray()), password.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            return sslContext;
        } finally {
            Files.deleteIfExists(keyStoreFile);
        }
    }

    private void handle(HttpExchange exchange, XmlRpcServer xmlRpcServer) throws IOException {
        byte[] reply = xmlRpcServer.execute(exchange.getRequestBody());
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private XmlRpcServer xmlRpcServer(int apiVersion) {
        XmlRpcServer res = new XmlRpcServer();
        res.addHandler("$default", (XmlRpcHandler) (method, params) -> {
            System.out.println("AM API v" + apiVersion + " call: " + method);
            switch (method) {
                case "GetVersion":
                    return getVersion(apiVersion);
                case "ListResources":
                    return listResources();
                default:
                    throw new Exception("Method not supported by this aggregate manager stand-in: " + method);
            }
        });
        return res;
    }

    private Hashtable<String, Object> getVersion(int apiVersion) {
        Hashtable<String, Object> apiVersions = new Hashtable<>();
        apiVersions.put("2", baseUrl + "/am/2.0");
        apiVersions.put("3", baseUrl + "/am/3.0");

        Hashtable<String, Object> value = new Hashtable<>();
        value.put("geni_api", apiVersion);
        value.put("geni_api_versions", apiVersions);
        value.put("urn", urn);
        value.put("hrn", hrn);
        value.put("geni_am_type", amType);
        return reply(value);
    }

    /**
     * ListResources(credentials, options): the advertisement as base64 of zlib data, as callers
     * ask for it compressed.
     */
    private Hashtable<String, Object> listResources() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream zlib = new DeflaterOutputStream(out)) {
            zlib.write(advertisement.getBytes(StandardCharsets.UTF_8));
        }
        return reply(Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    /**
     * The GENI return struct of a successful call.
     */
    private static Hashtable<String, Object> reply(Object value) {
        Hashtable<String, Object> code = new Hashtable<>();
        code.put("geni_code", 0);
        Hashtable<String, Object> res = new Hashtable<>();
        res.put("code", code);
        res.put("value", value);
        res.put("output", "");
        return res;
    }
}
