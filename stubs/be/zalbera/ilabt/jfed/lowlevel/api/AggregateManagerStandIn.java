package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcServer;

/**
 * Stand-in for a GENI aggregate manager, to scan on this machine: answers GetVersion and
 * ListResources (AM API v2 at /am/2.0 and every other path, v3 at /am/3.0) over HTTPS on the
 * loopback address, with a self-signed certificate made at start for the hostname and URN.
 * <p>
 * Usage: AggregateManagerStandIn &lt;port&gt; &lt;urn&gt; &lt;hostname&gt; &lt;advertisement rspec file&gt; [geni_am_type]
 * <br>The hostname must resolve to a loopback address; geni_am_type defaults to "protogeni".
 * Client certificates are asked for but not checked, and credentials are only checked for
 * presence.
 */
public class AggregateManagerStandIn {
    private static final int GENI_SUCCESS = 0;
    private static final int GENI_BADARGS = 1;
    private static final int GENI_BADVERSION = 4;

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
        if (args.length < 4 || args.length > 5) {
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
        if (GeniUrn.parse(urn) == null)
            throw new IllegalArgumentException("Not a URN: " + urn);
        for (InetAddress address : InetAddress.getAllByName(hostname))
            if (!address.isLoopbackAddress())
                throw new IllegalArgumentException(hostname + " resolves to " + address + ", which is not a loopback address");

        AggregateManagerStandIn am = new AggregateManagerStandIn(urn, hostname, port, rspec, amType);
        SSLContext sslContext = selfSignedSslContext(hostname, urn);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
                sslParameters.setWantClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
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
        byte[] passwordBytes = new byte[18];
        new SecureRandom().nextBytes(passwordBytes);
        String password = Base64.getUrlEncoder().withoutPadding().encodeToString(passwordBytes);
        File keyStoreFile = File.createTempFile("am-stand-in", ".p12");
        if (!keyStoreFile.delete())
            throw new IOException("Cannot prepare " + keyStoreFile);
        try {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            ProcessBuilder processBuilder = new ProcessBuilder(keytool, "-genkeypair", "-alias", "am", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "30", "-dname", "CN=" + hostname, "-ext", "SAN=dns:" + hostname + ",ip:127.0.0.1,uri:" + urn,
                    "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass:env", "AM_STAND_IN_STOREPASS")
                    .redirectErrorStream(true);
            // the password reaches keytool through its environment, not its command line
            processBuilder.environment().put("AM_STAND_IN_STOREPASS", password);
            Process process = processBuilder.start();
            process.getOutputStream().close();
            String keytoolOutput = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            int exit = process.waitFor();
            if (exit != 0)
                throw new IOException("keytool failed with exit code " + exit + ": " + keytoolOutput);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, password.toCharArray());
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate("am");
            System.out.println("Certificate " + cert.getSubjectX500Principal().getName() + ", SHA-256 fingerprint "
                    + hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), new TrustManager[]{new AnyClientTrustManager()}, null);
            return sslContext;
        } finally {
            Files.deleteIfExists(keyStoreFile.toPath());
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder res = new StringBuilder();
        for (byte b : bytes) {
            if (res.length() > 0)
                res.append(':');
            res.append(String.format("%02X", b));
        }
        return res.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1)
            out.write(buf, 0, read);
        return out.toByteArray();
    }

    /**
     * Accepts any client certificate: the stand-in asks for one, as aggregate managers do, but
     * does not authenticate users.
     */
    private static class AnyClientTrustManager extends X509ExtendedTrustManager {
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
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws java.security.cert.CertificateException {
            throw new java.security.cert.CertificateException("not a client");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws java.security.cert.CertificateException {
            throw new java.security.cert.CertificateException("not a client");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
            throw new java.security.cert.CertificateException("not a client");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * POSTs are XML-RPC calls; anything else is refused.
     */
    private void handle(HttpExchange exchange, XmlRpcServer xmlRpcServer) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = xmlRpcServer.execute(in);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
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
                    return listResources(apiVersion, params);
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

        Hashtable<String, Object> rspecVersion = new Hashtable<>();
        rspecVersion.put("type", "GENI");
        rspecVersion.put("version", "3");
        rspecVersion.put("schema", "http://www.geni.net/resources/rspec/3/ad.xsd");
        rspecVersion.put("namespace", "http://www.geni.net/resources/rspec/3");
        rspecVersion.put("extensions", new Vector<>());
        Vector<Object> rspecVersions = new Vector<>();
        rspecVersions.add(rspecVersion);

        Hashtable<String, Object> value = new Hashtable<>();
        value.put("geni_api", apiVersion);
        value.put("geni_api_versions", apiVersions);
        value.put("urn", urn);
        value.put("hrn", hrn);
        value.put("geni_am_type", amType);
        value.put("geni_ad_rspec_versions", rspecVersions);
        value.put("geni_request_rspec_versions", rspecVersions);
        if (apiVersion >= 3) {
            Hashtable<String, Object> credentialType = new Hashtable<>();
            credentialType.put("geni_type", "geni_sfa");
            credentialType.put("geni_version", "3");
            Vector<Object> credentialTypes = new Vector<>();
            credentialTypes.add(credentialType);
            value.put("geni_credential_types", credentialTypes);
        }
        return reply(GENI_SUCCESS, value, "");
    }

    /**
     * ListResources(credentials, options): the advertisement as GENI v3 RSpec, base64 of zlib
     * data when geni_compressed is true. At least one credential must be given; it is not checked
     * further.
     */
    private Hashtable<String, Object> listResources(int apiVersion, Vector<?> params) {
        if (params.size() != 2 || !(params.get(0) instanceof Vector) || !(params.get(1) instanceof Map))
            return reply(GENI_BADARGS, "", "ListResources takes (credentials, options)");
        Vector<?> credentials = (Vector<?>) params.get(0);
        Map<?, ?> options = (Map<?, ?>) params.get(1);
        boolean credentialGiven = false;
        for (Object credential : credentials) {
            Object document = apiVersion >= 3 && credential instanceof Map ? ((Map<?, ?>) credential).get("geni_value") : credential;
            credentialGiven |= document instanceof String && !((String) document).trim().isEmpty();
        }
        if (!credentialGiven)
            return reply(GENI_BADARGS, "", "No credential given");
        if (options.get("geni_slice_urn") != null)
            return reply(GENI_BADARGS, "", "This stand-in has no slices");
        Object rspecVersion = options.get("geni_rspec_version");
        if (!(rspecVersion instanceof Map)
                || !"geni".equalsIgnoreCase(String.valueOf(((Map<?, ?>) rspecVersion).get("type")))
                || !"3".equals(String.valueOf(((Map<?, ?>) rspecVersion).get("version"))))
            return reply(GENI_BADVERSION, "", "Only GENI v3 RSpecs are supported, asked for " + rspecVersion);
        if (Boolean.TRUE.equals(options.get("geni_compressed"))) {
            Deflater deflater = new Deflater();
            deflater.setInput(advertisement.getBytes(StandardCharsets.UTF_8));
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished())
                out.write(buf, 0, deflater.deflate(buf));
            deflater.end();
            return reply(GENI_SUCCESS, Base64.getEncoder().encodeToString(out.toByteArray()), "");
        }
        return reply(GENI_SUCCESS, advertisement, "");
    }

    private static Hashtable<String, Object> reply(int geniCode, Object value, String output) {
        Hashtable<String, Object> code = new Hashtable<>();
        code.put("geni_code", geniCode);
        Hashtable<String, Object> res = new Hashtable<>();
        res.put("code", code);
        res.put("value", value);
        res.put("output", output);
        return res;
    }
}
