import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.scanner.AuthorityScannerInput;
import be.zalbera.ilabt.jfed.scanner.ScanFeedback;
import be.zalbera.ilabt.jfed.scanner.ServerScanner;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import ch.qos.logback.classic.Level;
import io.dropwizard.jackson.Jackson;
import org.slf4j.LoggerFactory;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * Scans the server at a URL and prints the Testbed found, as JSON.
 *
 * Usage: java -cp <jar>:<dependencies> examples/ScanServer.java <url> [--trust-self-signed]
 *            [--trust-non-self-signed] [--trust-alias]
 *
 * The flags answer the scanner's trust questions; without them every question is answered "no".
 * The scan log goes to stderr, the Testbed to stdout.
 */
public class ScanServer {
    public static void main(String[] args) throws Exception {
        // Exit code 2 marks a usage error. Exit code 1 is used below for a scan that found no URN.
        if (args.length == 0) {
            System.err.println("Usage: ScanServer <url> [--trust-self-signed] [--trust-non-self-signed] [--trust-alias]");
            System.exit(2);
        }
        // The whole argument list is searched, so the flags may come in any order after the URL.
        // Unknown arguments are ignored.
        List<String> flags = Arrays.asList(args);
        boolean trustSelfSigned = flags.contains("--trust-self-signed");
        boolean trustNonSelfSigned = flags.contains("--trust-non-self-signed");
        boolean trustAlias = flags.contains("--trust-alias");

        AuthorityScannerInput input = new AuthorityScannerInput();
        input.urls.add(args[0]);

        // Each answer is echoed to stderr, so stdout holds only the JSON. The subject printed is
        // that of the first certificate in the chain.
        ScanFeedback feedback = new ScanFeedback() {
            @Override
            public boolean trustSelfSignedCert(List<X509Certificate> chain) {
                System.err.println("Trust self-signed certificate " + chain.get(0).getSubjectX500Principal() + "? " + trustSelfSigned);
                return trustSelfSigned;
            }

            @Override
            public boolean trustNonSelfSignedCert(List<X509Certificate> chain) {
                System.err.println("Trust certificate " + chain.get(0).getSubjectX500Principal() + "? " + trustNonSelfSigned);
                return trustNonSelfSigned;
            }

            @Override
            public boolean trustAlias(String urlHost, String certSubject) {
                System.err.println("Accept certificate for \"" + certSubject + "\" on host \"" + urlHost + "\"? " + trustAlias);
                return trustAlias;
            }
        };

        // the scan log is printed from the listener below; keep the library's own logging off stdout
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.ERROR);

        // no logged-in user: no proxy, and no ListResources
        ServerScanner scanner = new ServerScanner(new Logger(), input, feedback, new JFedPreferences(), false, null, null);
        // Scan progress also goes to stderr, so stdout can be piped straight into a JSON tool.
        scanner.addResultListener(line -> System.err.println("[scan] " + line));
        scanner.setMode(ServerScanner.Mode.BASIC);
        scanner.scan();

        // Without a URN there is no Testbed to print. Exiting here keeps stdout empty rather than
        // printing a partial object.
        if (scanner.getUrns().isEmpty()) {
            System.err.println("Scan found no URN for the server, so there is no Testbed.");
            System.exit(1);
        }
        Testbed testbed = scanner.getAutoResult();
        // FULL_EMBEDDING_PARENT_AND_CHILDREN writes the related objects inline rather than as bare
        // references.
        System.out.println(Jackson.newObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(
                TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN, testbed)));
    }
}
