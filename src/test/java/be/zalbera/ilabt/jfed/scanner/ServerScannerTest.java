/*
 * Scans an HTTPS aggregate manager that AggregateManagerStandIn runs on a free loopback port, and
 * checks what ServerScanner learns. The scan helper runs a BASIC-mode scan of one URL and records
 * each certificate trust question. It answers all questions with one fixed boolean, so tests can
 * assert which questions were asked. The tests cover the testbed built from a trusted scan, a scan
 * of a port with nothing listening, and a refused certificate followed by a new scan. The server
 * is started once before the tests and stopped, with its executor shut down, after them.
 */
package be.zalbera.ilabt.jfed.scanner;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.api.AggregateManagerStandIn;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Scans an aggregate manager stand-in on the loopback address, as examples/ScanServer.java does.
 */
public class ServerScannerTest {
    /**
     * Given to the server at start, and expected back as the testbed's component manager URN and
     * in each service.
     */
    private static final String URN = "urn:publicid:IDN+standin.test+authority+am";

    private static int port;
    private static HttpsServer am;

    @BeforeClass
    public static void startAggregateManager() throws Exception {
        port = freePort();
        // The asserts below expect the server's certificate to name CN=localhost and to carry URN.
        am = AggregateManagerStandIn.start(Integer.toString(port), URN, "localhost", "stubs/am-advertisement.xml", "protogeni");
    }

    @AfterClass
    public static void stopAggregateManager() {
        // stop(0) returns without waiting for open exchanges.
        am.stop(0);
        // its handler threads are not daemons
        ((ExecutorService) am.getExecutor()).shutdown();
    }

    private static int freePort() throws IOException {
        // Binding port 0 on the loopback address lets the OS choose a free port. The socket is
        // closed on return, so the port has no listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Scans url in BASIC mode with no user, as examples/ScanServer.java does; each trust question
     * is added to questions and answered with trust.
     */
    private static ServerScanner scan(String url, boolean trust, List<String> questions) {
        AuthorityScannerInput input = new AuthorityScannerInput();
        input.urls.add(url);
        ScanFeedback feedback = new ScanFeedback() {
            @Override
            public boolean trustSelfSignedCert(List<X509Certificate> chain) {
                // The first certificate of the chain is the server's own, so a scan of the server
                // records "self-signed CN=localhost".
                questions.add("self-signed " + chain.get(0).getSubjectX500Principal().getName());
                return trust;
            }

            @Override
            public boolean trustNonSelfSignedCert(List<X509Certificate> chain) {
                questions.add("non-self-signed");
                return trust;
            }

            @Override
            public boolean trustAlias(String urlHost, String certSubject) {
                questions.add("alias");
                return trust;
            }
        };
        ServerScanner scanner = new ServerScanner(new Logger(), input, feedback, new JFedPreferences(), false, null, null);
        // The mode is set before scan, and results are read as soon as scan returns.
        scanner.setMode(ServerScanner.Mode.BASIC);
        scanner.scan();
        return scanner;
    }

    @Test(timeout = 60000)
    public void scanBuildsTheTestbedFromTheAggregateManagersAnswers() throws Exception {
        List<String> questions = new ArrayList<>();
        // Only the 2.0 URL is scanned, yet the expected map below also holds a v3 service at
        // /am/3.0 with the same URN.
        ServerScanner scanner = scan("https://localhost:" + port + "/am/2.0", true, questions);
        Testbed testbed = scanner.getAutoResult();

        // The whole scan asks exactly one trust question.
        assertEquals(Collections.singletonList("self-signed CN=localhost"), questions);
        // the certificate names the URN too, but only as INDIRECT_RECV_FROM_SERVER
        assertEquals(ServerScanner.ScanCertainty.RECV_FROM_SERVER, scanner.getUrns().getMostTrustedScannedSingleFact().getCertainty());
        // The id is the URN's authority standin.test without its dot.
        assertEquals("standintest", testbed.getId());
        assertEquals(URN, testbed.getDefaultComponentManagerUrn());
        Server server = testbed.getServers().get(0);
        assertEquals("EMULAB", server.getServerType());
        Map<String, String> urls = new TreeMap<>();
        for (Service service : server.getServices())
            urls.put(service.getApi() + " v" + service.getApiVersion(), service.getUrl() + " " + service.getUrn());
        Map<String, String> expected = new TreeMap<>();
        expected.put("Geni.AM v2", "https://localhost:" + port + "/am/2.0 " + URN);
        expected.put("Geni.AM v3", "https://localhost:" + port + "/am/3.0 " + URN);
        assertEquals(expected, urls);

        // the certificate the stand-in made at start for its hostname and URN
        Collection<? extends Certificate> chain = CertificateFactory.getInstance("X.509").generateCertificates(
                new ByteArrayInputStream(server.getCertificateChain().getBytes(StandardCharsets.US_ASCII)));
        assertEquals(1, chain.size());
        X509Certificate cert = (X509Certificate) chain.iterator().next();
        assertEquals("CN=localhost", cert.getSubjectX500Principal().getName());
        // Each subject alternative name is a list of type and value. Type 6 is a uniform resource
        // identifier, so this finds URN as a URI entry.
        assertTrue(cert.getSubjectAlternativeNames().contains(Arrays.asList(6, URN)));
    }

    @Test(timeout = 60000)
    public void scanOfAClosedPortLogsTheConnectionError() throws Exception {
        // The newly freed port has nothing listening, so the connection is refused.
        ServerScanner scanner = scan("https://localhost:" + freePort() + "/am/2.0", true, new ArrayList<>());

        assertTrue(scanner.getLogText(), scanner.getLogText().contains("Connection failure getting certificate info"));
        assertTrue(scanner.getLogText(), scanner.getLogText().contains("Connection refused"));
        assertFalse(scanner.isGetVersionSuccess());
        assertTrue(scanner.getUrns().isEmpty());
        // without a URN the result still comes, with the placeholder id
        assertEquals("CHANGE ME", scanner.getAutoResult().getId());
    }

    @Test(timeout = 60000)
    public void refusedCertificateStopsTheScanOfThatUrl() throws Exception {
        List<String> questions = new ArrayList<>();
        // The certificate is refused, so GetVersion never runs.
        ServerScanner scanner = scan("https://localhost:" + port + "/am/2.0", false, questions);

        assertEquals(Collections.singletonList("self-signed CN=localhost"), questions);
        assertTrue(scanner.getLogText(), scanner.getLogText().contains("user does not trust certificate for"));
        assertFalse(scanner.isGetVersionSuccess());
        // A refused certificate is not kept among the trusted ones.
        assertTrue(scanner.getTrustedAuthCerts().isEmpty());
        // a later scan of the same server tries it again
        assertTrue(scan("https://localhost:" + port + "/am/2.0", true, new ArrayList<>()).isGetVersionSuccess());
    }
}
