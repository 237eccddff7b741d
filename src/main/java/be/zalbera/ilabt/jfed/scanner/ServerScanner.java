/*
 * Probes one server from user-supplied URNs, URLs, certificates and an optional authority type,
 * and turns what it learns into a testbed description. scan() first derives types from the input
 * without any network access, then gathers candidate URLs per API, adding guessed ones in
 * EXPERIMENTAL mode. It checks each candidate's server certificate, asking the user through
 * ScanFeedback when needed; GENI AM URLs then get GetVersion and, when no good URN is known yet,
 * ListResources. Every finding is stored as a fact with a ScanCertainty, and getAutoResult picks
 * the most certain fact of each kind. Accepted certificates and the accepted alias are shared
 * state that later connections and the result reuse. setMode is expected before scan, and log
 * lines go to a stored list, SLF4J and registered listeners.
 */
package be.zalbera.ilabt.jfed.scanner;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.api.AggregateManager2;
import be.zalbera.ilabt.jfed.lowlevel.api.AggregateManager3;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicConnectionBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionBuilder;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.stitching.VlanRange;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.KeyUtil;
import be.zalbera.ilabt.jfed.util.SSLCertificateDownloader;
import be.zalbera.ilabt.jfed.util.XmlRpcPrintUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all state of one scan. No method clears the collected facts, trust decisions or failed
 * endpoints, so a second scan() on the same instance starts from the first one's results.
 */
public class ServerScanner {

    /**
     * SLF4J logger that gets debug copies of scan log lines and errors that never enter the scan
     * log.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerScanner.class);

    /**
     * Logger handed to the aggregate manager clients and to the user and slice API wrapper
     * factory; it is separate from the scan log kept in logs.
     */
    private final be.zalbera.ilabt.jfed.log.Logger logger;
    private final JFedPreferences jFedPreferences;

    /**
     * Null until setMode is called. Every mode check compares with EXPERIMENTAL, so null behaves
     * like BASIC there, while testUrls asserts that a mode is set.
     */
    private Mode mode;
    /**
     * Overwritten by each checkUrl call that gets certificate info. It is true when that server
     * returned a certificate, so a later failing URL can turn it back to false.
     */
    private boolean connectionSuccess = false;
    /**
     * Set to true once any GetVersion reply carries a Hashtable value, and never reset.
     */
    private boolean getVersionSuccess = false;
    /**
     * Set to true once ListResources returns a String value, before the RSpec is checked for
     * well-formedness.
     */
    private boolean listResourcesSuccess = false;

    /**
     * Read by getProxyInfo, which runs for every certificate download and every aggregate manager
     * connection.
     */
    private final boolean useProxy;

    /**
     * May be null; then loggedInUser is null, proxies cannot be used and ListResources is skipped.
     */
    private final GeniUserProvider geniUserProvider;
    private final JFedConnectionProvider connectionProvider;
    /**
     * Captured once at construction, so a login that happens later is not seen by this scanner.
     */
    private final GeniUser loggedInUser;
    /**
     * One factory serves the whole scan; each GetVersion and ListResources call builds its own
     * ConnectionBuilder from it.
     */
    private final BasicConnectionBuilderFactory connectionBuilderFactory = new BasicConnectionBuilderFactory();

    // remembers server ports that failed during this scan, so they are not retried in it
    private final Set<ServerPort> failedServerPorts = new HashSet<ServerPort>();

    /**
     * User input: URNs, URLs, trusted certificates, the user's client certificates and private
     * key, and an optional type. Its collections are only read here.
     */
    private final AuthorityScannerInput input;

    /**
     * Candidate URLs per API, each with the certainty it was found at. Lookups with freshly built
     * ApiInfo.Api keys rely on Api value equality. GetVersion replies add to this map while URLs
     * are being tested, which is why scan iterates snapshots of it.
     */
    public Map<ApiInfo.Api, ScannedInformation<String>> urlsByApi = new HashMap<>();

    /**
     * Receivers of every scan log line; access goes through the synchronized add, remove and fire
     * methods.
     */
    protected List<AuthorityScannerLogListener> resultListeners = new ArrayList<>();

    /**
     * Authority types from input certificates, URNs, URLs, the explicit type and GetVersion
     * replies.
     */
    private ScannedInformation<AuthorityType> types = new ScannedInformation<>();
    /**
     * Scan log in order of logging; a logged exception adds its stack trace as a separate entry.
     */
    private List<String> logs = new ArrayList<>();

    /**
     * Human-readable names reported in GetVersion replies. The most trusted one becomes the
     * testbed long name and the server name.
     */
    private ScannedInformation<String> hrns = new ScannedInformation<>();
    /**
     * Candidate component manager URNs from input, certificates, GetVersion and ListResources. The
     * most trusted one drives the result's id, its URN fields and the per-service URNs.
     */
    private ScannedInformation<String> urns = new ScannedInformation<>();

    /**
     * System trust store, used only to test whether a certificate chain root is globally trusted.
     */
    private final KeyStore trustedRootCerts;
    /**
     * Starts as a copy of the input's trusted certificates, so adding accepted certificates leaves
     * the input untouched. It decides whether the user must be asked again.
     */
    private final Set<X509Certificate> trustedCerts;
    /**
     * Holds only certificates added during this scan. They are written as the PEM certificate
     * chain of each connection's server description and of the result.
     */
    private final Set<X509Certificate> trustedAuthCerts;
    /**
     * Certificate subject the user accepted for a host name mismatch; each accepted mismatch
     * replaces the previous value.
     */
    private String trustedAlias;

    /**
     * Asked whether to trust an unknown certificate or a subject alias; a refusal makes checkUrl
     * fail for that URL.
     */
    private final ScanFeedback feedback;

    /**
     * Stores the collaborators and seeds the trust state; no network access happens here, and mode
     * stays null until setMode is called.
     */
    public ServerScanner(be.zalbera.ilabt.jfed.log.Logger logger, AuthorityScannerInput input, ScanFeedback feedback, JFedPreferences jFedPreferences, boolean useProxy, @Nullable GeniUserProvider geniUserProvider, JFedConnectionProvider connectionProvider) {
        this.logger = logger;
        this.jFedPreferences = jFedPreferences;

        this.input = input;
        this.feedback = feedback;

        this.useProxy = useProxy;

        this.connectionProvider = connectionProvider;
        this.geniUserProvider = geniUserProvider;  // warning: this can be null
        this.loggedInUser = geniUserProvider == null ? null : geniUserProvider.getLoggedInGeniUser();

        this.trustedRootCerts = JFedTrustStore.getSystemTrustStore();
        this.trustedCerts = new HashSet<X509Certificate>(input.trustedCerts);
        this.trustedAuthCerts = new HashSet<>();
        this.trustedAlias = null;
    }

    /**
     * Built from the most trusted fact of each kind. An unparsable URN is thrown as
     * RuntimeException, not JFedException, so it passes through getAutoResult; without any URN the
     * placeholder id is used.
     */
    public static Testbed createResult(ScannedInformation<AuthorityType> types, Map<ApiInfo.Api, ScannedInformation<String>> urlsByApi,
                                       ScannedInformation<String> hrns, ScannedInformation<String> urns,
                                       Set<X509Certificate> trustedAuthCerts, String trustedAlias) throws JFedException {
        // The server builder is attached to the testbed first and filled in afterwards; create()
        // at the end builds both.
        ServerBuilder resultServer = new ServerBuilder();
        TestbedBuilder resultTestbed = new TestbedBuilder();
        resultTestbed.addServerBuilder(resultServer);

        // Null when no URN was found. Then both CM URN fields are set to null and no service gets
        // a URN.
        String urnString = urns.getMostTrusted();
        GeniUrn urn;
        try {
            urn = urnString == null ? null : new GeniUrn(urnString);
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new RuntimeException("invalid URN found: \"" + urnString + "\"");
        }

        resultServer.setDefaultComponentManagerUrn(urnString);
        resultTestbed.setDefaultComponentManagerUrn(urnString);

        // id
        String testbedId = "CHANGE ME";
        if (urn != null) {
            // The id is the top-level authority without its sub-authority, keeping only ASCII
            // letters and digits. If that part is example.org, the id becomes exampleorg.
            testbedId = urn.getEncodedTopLevelAuthority_withoutSubAuth().replaceAll("[^A-Za-z0-9]", "");
        }
        resultTestbed.setId(testbedId);

        // longname
        String hrn = hrns.getMostTrusted();
        // Without a reported name the id is reused, and that id may be the placeholder.
        if (hrn == null) {
            hrn = testbedId;
        }
        if (hrn == null) {
            hrn = "CHANGE ME";
        }
        resultTestbed.setLongName(hrn);
        resultServer.setName(hrn);

        // urls
        String usedURL = null;
        // Only APIs with at least one URL become services. HashMap iteration order is unspecified,
        // so usedURL ends up as the URL of whichever such service comes last.
        for (Map.Entry<ApiInfo.Api, ScannedInformation<String>> e : urlsByApi.entrySet()) {
            ApiInfo.Api api = e.getKey();
            ScannedInformation<String> urlInfo = e.getValue();
            if (!urlInfo.isEmpty()) {
                ServiceBuilder serviceBuilder = new ServiceBuilder();
                resultServer.addServiceBuilder(serviceBuilder);
                serviceBuilder.setApi(api.getId());
                serviceBuilder.setApiVersion(api.getVersion());
                serviceBuilder.setUrl(urlInfo.getMostTrusted());
                // Each service URN is the CM URN re-targeted to the API's role. An API outside the
                // cases of adaptCmUrnToRole throws RuntimeException here.
                serviceBuilder.setUrn(urn == null ? null : adaptCmUrnToRole(api.getName(), urn));
                if (serviceBuilder.getUrl() != null) {
                    usedURL = serviceBuilder.getUrl();
                }
            }
        }

        // baseurl
        if (usedURL != null) {
            try {
                URL url = new URL(usedURL);
                String baseUrl = usedURL.substring(0, usedURL.length() - url.getPath().length());
                resultServer.setBaseUrl(baseUrl);
            } catch (MalformedURLException e) {
                LOG.error("Error in used URL", e);
            }
        }

        // tld
        if (urnString != null) {
            try {
                GeniUrn geniUrn = new GeniUrn(urnString);
                // The TLD keeps the encoded top-level authority as it is, whereas the id above
                // strips it to letters and digits.
                resultServer.setUrnTld(geniUrn.getEncodedTopLevelAuthority_withoutSubAuth());
            } catch (GeniUrn.GeniUrnParseException e) {
                LOG.error("Error in used URN", e);
            }
        }

        // testbed type
        AuthorityType mostTrustedType = types.getMostTrusted();
        // Stored as the toString of the enum constant.
        if (mostTrustedType != null)
            resultServer.setServerType(mostTrustedType.toString());

        // Exported as one PEM chain, and only when the scan accepted at least one certificate.
        if (trustedAuthCerts != null && !trustedAuthCerts.isEmpty()) {
            resultServer.setCertificateChain(KeyUtil.x509certificateChainToPem(trustedAuthCerts));
        }

        // Carries over the alias the user accepted for a subject mismatch.
        if (trustedAlias != null) {
            resultServer.setAllowedCertificateAlias(trustedAlias);
        }


        return resultTestbed.create();
    }

    /**
     * Rebuilds the URN with the same encoded top-level authority, the type authority and a role
     * name chosen by API. For example, urn:publicid:IDN+example.org+authority+cm for PROTOGENI_SA
     * becomes urn:publicid:IDN+example.org+authority+sa. GENI_AM keeps am only when the input
     * URN's resource name is am, and otherwise uses cm. The six API names with a plain return get
     * null, and any other API name throws RuntimeException.
     */
    private static String adaptCmUrnToRole(ApiInfo.ApiName apiName, GeniUrn urn) {
        String urnResourceName;

        switch (apiName) {
            case PLANETLAB_SLICE_REGISTRY:
                urnResourceName = "sr";
                break;

            case PROTOGENI_SA:
                urnResourceName = "sa";
                break;

            case GENI_AM:
                if (urn.getResourceName().equals("am")) {
                    urnResourceName = "am";
                } else {
                    urnResourceName = "cm";
                }
                break;

            case PROTOGENI_CH:
                urnResourceName = "ch";
                break;

            case GENI_CH:
                urnResourceName = "ch";
                break;

            case GENI_CH_SA:
                urnResourceName = "sa";
                break;

            case GENI_CH_MA:
                urnResourceName = "ma";
                break;

            case GENI_SCS:
                urnResourceName = "scs";
                break;

            case BONFIRE_OCCI:
                return null;

            case GTS_API:
                return null;

            case FED4FIRE_FEDMON:
                return null;

            case FED4FIRE_RESERVATION_CALENDER_PAGE:
                return null;

            case FED4FIRE_SLA_COLLECTOR:
                return null;

            case FED4FIRE_REPUTATION_SERVICE:
                return null;

            default:
                throw new RuntimeException("Unsupported api " + apiName);
        }

        return GeniUrn.createGeniUrnFromEncodedParts(urn.getEncodedTopLevelAuthority(), "authority", urnResourceName).toString();
    }


    /**
     * Adds the URL under its API, creating the entry on first use. Facts compare by value and
     * certainty, so one URL added as GUESS and as CONFIRMED is kept twice, and the CONFIRMED one
     * wins in getMostTrusted.
     */
    public void addToUrlsByServerType(ScanCertainty certainty, ApiInfo.Api api, String url) {
        if (urlsByApi.containsKey(api)) {
            ScannedInformation<String> set = urlsByApi.get(api);
            set.add(certainty, url);
        } else {
            ScannedInformation<String> set = new ScannedInformation<>();
            set.add(certainty, url);
            urlsByApi.put(api, set);
        }
    }

    public be.zalbera.ilabt.jfed.log.Logger getLogger() {
        return logger;
    }

    /**
     * Each line goes to the stored scan log, to SLF4J at debug level and to every registered
     * listener, in that order.
     */
    private void log(String line) {
        logs.add(line);
        LOG.debug(line);
        fireLogLine(line);
    }

    /**
     * Listeners receive the line and the stack trace as one text. The stored log keeps them as two
     * entries and leaves the trace out when t is null.
     */
    private void log(String line, Throwable t) {
        String exceptionString = IOUtils.exceptionToStacktraceString(t);

        logs.add(line);
        if (t != null)
            logs.add(exceptionString);

        LOG.debug(line, t);
        fireLogLine(line + "\n" + exceptionString + "\n");
    }

    /**
     * Host, port and path combinations derived from the input. They are filled only in
     * EXPERIMENTAL mode and serve as the roots of guessed URLs.
     */
    private Set<ServerBase> serverBases = new HashSet<ServerBase>();

    public void findServerBases() { // output: serverBases, input: urns, urls
        for (String urn : input.urns) {
            GeniUrn u = GeniUrn.parse(urn);
            if (u != null) {
                serverBases.add(new ServerBase(u.getEncodedTopLevelAuthority_withoutSubAuth(), 0, null));
            }
        }

        for (String urlStr : input.urls) {
            try {
                URL url = new URL(urlStr);
                int port = url.getPort();
                if (port <= 0)
                    port = url.getDefaultPort();
                String path = url.getPath();
                // remove last char if needed:
                if (path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
                // remove first char if needed:
                if (path.startsWith("/"))
                    path = path.substring(1);
                serverBases.add(new ServerBase(url.getHost(), port, path));
            } catch (MalformedURLException e) {
                log("Invalid URL: " + urlStr);
            }
        }
    }


    /**
     * Every input URL is registered as GENI AM v2 at USER_INPUT certainty, whatever its path;
     * GetVersion later confirms the real version under its own key.
     */
    public void processInputUrl(String url) {
        addToUrlsByServerType(ScanCertainty.USER_INPUT, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 2), url);
    }

    /**
     * Guessed URLs rank just above FALLBACK.
     */
    public void addUrlsForType(AuthorityType authType) {
        addUrlsForType(authType, ScanCertainty.GUESS);
    }

    public void addUrlsForType(AuthorityType authType, ScanCertainty scanCertainty) {
        for (ServerBase serverBase : serverBases) {
            switch (authType) {
                case EMULAB:
                    ServerBase normal = serverBase;
                    ServerBase knownPort = new ServerBase(serverBase.hostname, 12369, serverBase.path);
                    List<ServerBase> bases = new ArrayList<>();
                    bases.add(normal);
                    // Skips the second base when the input already used port 12369, so one base
                    // does not add the same URLs twice.
                    if (!normal.equals(knownPort))
                        bases.add(knownPort);
                    for (ServerBase base : bases) {
                        // clean baseString
                        String serverBaseStr = base.toString()
                                .replaceAll("^www.", "")
                                .replaceAll("protogeni/xmlrpc.*", "");
                        addToUrlsByServerType(scanCertainty, new ApiInfo.Api(ApiInfo.ApiName.PROTOGENI_SA, 2), "https://www." + serverBaseStr + "protogeni/xmlrpc/sa");
                        addToUrlsByServerType(scanCertainty, new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_SA, 1), "https://www." + serverBaseStr + "protogeni/xmlrpc/geni-sa");
                        addToUrlsByServerType(scanCertainty, new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_MA, 1), "https://www." + serverBaseStr + "protogeni/xmlrpc/geni-ma");
                        addToUrlsByServerType(scanCertainty, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 2), "https://www." + serverBaseStr + "protogeni/xmlrpc/am/2.0");
                        addToUrlsByServerType(scanCertainty, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 3), "https://www." + serverBaseStr + "protogeni/xmlrpc/am/3.0");
                    }
                    break;

                case SFAWRAP:
                    // SFA wrapper guesses keep the host and path and fix the ports: 12346 for AM
                    // v3 and 12345 for the slice registry.
                    addToUrlsByServerType(scanCertainty, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 3), "https://" + new ServerBase(serverBase.hostname, 12346, serverBase.path) + "");
                    addToUrlsByServerType(scanCertainty, new ApiInfo.Api(ApiInfo.ApiName.PLANETLAB_SLICE_REGISTRY, 1), "https://" + new ServerBase(serverBase.hostname, 12345, serverBase.path) + "");
                    break;

                case FOAM:
                    // FOAM guesses use port 3626 and end in foam/gapi/1 and foam/gapi/2, for AM v1
                    // and v2.
                    String serverPath = serverBase.toString().replaceAll("foam/gapi.*", "");
                    addToUrlsByServerType(scanCertainty, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 1), "https://" + new ServerBase(serverBase.hostname, 3626, serverPath) + "foam/gapi/1");
                    addToUrlsByServerType(scanCertainty, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 2), "https://" + new ServerBase(serverBase.hostname, 3626, serverPath) + "foam/gapi/2");

                    break;
            }
        }
    }

    /**
     * Returns null unless useProxy is set, a user is logged in and that user's testbed lists a
     * proxy. In that case it uses the first listed proxy and the first port of its port range,
     * with the user's URN resource name as login and the user's SSH key. It runs once per
     * connection, so its log lines repeat.
     */
    private JFedConnection.SshProxyInfo getProxyInfo() {
        JFedConnection.SshProxyInfo proxyInfo = null;
        if (useProxy) {
            if (loggedInUser == null) {
                log("No user logged in, so cannot use use proxy!");
            } else {
                List<Proxy> userProxies = loggedInUser.getUserAuthorityServer().getTestbed().getProxies();
                if (userProxies.iterator().hasNext()) {
                    Proxy userProxy = userProxies.iterator().next();
                    proxyInfo = new JFedConnection.SshProxyInfo(
                            userProxy.getHostname(),
                            new VlanRange(userProxy.getPortRange()).getFirst(),
                            loggedInUser.getUserUrn().getEncodedResourceName(),
                            SshKeyInfoFactory.createGeniUserSshKeyInfo(loggedInUser),
                            userProxy.getHostKey(),
                            true);
                    log("Selected proxy to use: " + proxyInfo);
                } else {
                    log("No user proxy known, so cannot use use proxy!");
                }
            }
        }
        return proxyInfo;
    }


    // **** detect cert issuer ****

    public boolean checkUrl(String urlStr) {
        // check https URL
        URL url = null;
        // Downloads the server certificate, through the proxy when one is configured. It returns
        // true only when a certificate was obtained, that certificate is trusted already or by the
        // user's answer, and its subject fits the host or the user accepts it as an alias. Along
        // the way it records a URN candidate, updates connectionSuccess and may grow trustedCerts,
        // trustedAuthCerts and trustedAlias. A malformed URL or a connection error returns false
        // before any of that.
        try {
            url = new URL(urlStr);

            SSLCertificateDownloader.SSLCertificateJFedInfo info;
            info = SSLCertificateDownloader.getCertificateInfo(url, getProxyInfo());
            assert info != null;

            if (info.isConnectionError()) {
                log("Note: Connection failure getting certificate info for \"" + urlStr + "\"", info.getConnectionException());
                return false;
            }

            log("Note: got certificate info for \"" + urlStr + "\". " + info);
            // Assigned on every successful download, so it reflects the most recent server
            // contacted.
            connectionSuccess = (info.getCert() != null);

            String urn = info.getUrn();
            // To make sure that at least we have a candidate for the URN:
            if (info.getUrn() == null) {
                // Without a URN in the certificate, a CM URN is guessed from the host at GUESS,
                // below anything a server reports. For example, am.example.org gives
                // urn:publicid:IDN+am.example.org+authority+cm.
                urn = "urn:publicid:IDN+" + url.getHost() + "+authority+cm";
                urns.add(ScanCertainty.GUESS, urn);
            } else {
                // A URN read from the certificate ranks INDIRECT_RECV_FROM_SERVER, below the
                // RECV_FROM_SERVER rank of GetVersion.
                urns.add(ScanCertainty.INDIRECT_RECV_FROM_SERVER, info.getUrn());
            }

            // The URN candidate above is recorded even when the certificate then turns out to be
            // missing.
            if (info.getCert() == null) {
                log("Problem fetching certificate from server for URL: " + urlStr);
                return false;  // => critical ERROR for user!
            }

            // isSelfSigned is a Boolean, and null means the downloader could not tell. The
            // unboxing below needs a value, so null is rejected first.
            if (info.isSelfSigned() == null) {
                log("Problem fetching certificate from server for URL (not known if cert is self signed): " + urlStr);
                return false;  // => critical ERROR for user!
            }

            if (info.isSelfSigned()) {
                // Only the leaf certificate is offered to the user. Once accepted, it is stored in
                // both trust sets, so later URLs with the same certificate do not prompt again.
                if (!trustedCerts.contains(info.getCert())) {
                    log("Note: server uses an unknown self signed certificate:\n" +
                            "Issuer=" + info.getCert().getIssuerDN().getName() + "\n" +
                            "Subject=" + info.getCert().getSubjectDN().getName() + "\n" + KeyUtil.x509certificateToPem(info.getCert()));
                    List<X509Certificate> certChain = new ArrayList<>();
                    certChain.add(info.getCert());
                    if (!feedback.trustSelfSignedCert(certChain)) {
                        log("user does not trust certificate for: " + urlStr);
                        return false;  // => critical ERROR for user!
                    }
                    trustedCerts.addAll(certChain);
                    trustedAuthCerts.addAll(certChain);
                    log("User trusts self signed certificate for " + urlStr);
                } else {
                    log("Note: server uses a self signed certificate that is already trusted by jFed:\n" + KeyUtil.x509certificateToPem(info.getCert()));
                }
            } else {
                assert (!info.isSelfSigned());
                // check if chain root is trusted.
                boolean globallyTrustedRootTest;
                try {
                    if (info.getChainRoot() == null) {
                        globallyTrustedRootTest = false;
                    } else {
                        String alias = trustedRootCerts.getCertificateAlias(info.getChainRoot());
                        globallyTrustedRootTest = (alias != null);
                        LOG.debug("globallyTrustedRoot alias=" + alias);
                    }
                } catch (KeyStoreException e) {
                    LOG.error("KeyStoreException while trying to check if certificate is globally trusted root -> Will assume it is not.", e);
                    globallyTrustedRootTest = false;
                }
                assert (globallyTrustedRootTest == false);


                // The user is asked when the leaf, or a chain root that is present, is missing
                // from trustedCerts. Only the leaf is added after acceptance.
                if (!trustedCerts.contains(info.getCert()) || (info.getChainRoot() != null && !trustedCerts.contains(info.getChainRoot()))) {
                    log("Note: server uses a non root, non self signed certificate:\n" +
                            "Issuer=" + info.getCert().getIssuerDN().getName() + "\n" +
                            "Subject=" + info.getCert().getSubjectDN().getName() + "\n" + KeyUtil.x509certificateToPem(info.getCert()));
                    List<X509Certificate> certChain = new ArrayList<>();
                    certChain.add(info.getCert());
                    if (!feedback.trustNonSelfSignedCert(certChain)) {
                        log("user does not trust non self signed certificate for: " + urlStr);
                        return false;
                    }
                    trustedCerts.addAll(certChain);
                    trustedAuthCerts.addAll(certChain);
                    log("User trusts non-self signed certificate for " + urlStr);
                } else {
                    // Reached when the leaf and any root are already in trustedCerts. A root found
                    // in the system store adds the leaf to trustedAuthCerts, so it is exported
                    // with the result and used for connections.
                    boolean globallyTrustedRoot;
                    try {
                        globallyTrustedRoot = (info.getChainRoot() != null && trustedRootCerts.getCertificateAlias(info.getChainRoot()) != null);
                    } catch (KeyStoreException e) {
                        LOG.error("KeyStoreException while trying to check if certificate is globally trusted root -> Will assume it is not.", e);
                        globallyTrustedRoot = false;
                    }
                    if (globallyTrustedRoot) {
                        log("Note: server uses a non self signed certificate signed by a globally trusted root certificate:\n" + info.getChainRoot().getIssuerDN().getName());
                        List<X509Certificate> certChain = new ArrayList<>();
                        certChain.add(info.getCert());
                        trustedCerts.addAll(certChain);
                        trustedAuthCerts.addAll(certChain);
                    } else {
                        log("Note: server uses a non root, non self signed certificate that is already trusted by jFed:\n" + KeyUtil.x509certificateToPem(info.getCert()));
                    }
                }
            }

            // A mismatch counts only when the downloader reports one and the host text differs
            // from the subject. An accepted subject replaces trustedAlias, which callAMGetVersion,
            // callAMListResources and createResult pass on as the allowed alias.
            if (!info.getSubjectMatchesHostname() && url.getHost() != null && !url.getHost().equals(info.getSubject())) {
                log("Note: Server certificate subject name is not for \"" + url.getHost() + "\" but for \"" + info.getSubject() + "\"");
                if (!feedback.trustAlias(url.getHost(), info.getSubject())) {
                    log("user does not trust certificate alias for: " + urlStr);
                    return false;
                }
                this.trustedAlias = info.getSubject();
                log("User trusts alias \"" + info.getSubject() + "\" in certificate.");
            } else {
                log("Note: Server certificate subject name for server \"" + url.getHost() + "\" is \"" + info.getSubject() + "\"");
            }

        } catch (MalformedURLException e) {
            // Only a malformed URL is handled here; runtime exceptions from the download reach the
            // caller.
            log("Invalid URL: " + urlStr);
            return false;
        }
        return true;
    }


    // **** Fix missing data from REPLY ****
    public String fixUrl(URL serverUrl, String getVersionUrl) {
        String serverBase = serverUrl.getHost();
        // An IPv6 literal host contains colons and would trip this assertion when assertions are
        // enabled.
        assert (!serverBase.contains(":"));
        // getPort returns -1 when there is no explicit port, and then only the bare host is
        // substituted.
        if (serverUrl.getPort() >= 0)
            serverBase = serverBase + ":" + serverUrl.getPort();

        String res = getVersionUrl;
        if (serverUrl.toString().startsWith("https:") && res.startsWith("http:"))
            res = res.replace("http:", "https:");
        // When the advertised URL contains the server's own port, the loopback address and that
        // port are swapped for the server's host and port as one unit.
        if (res.contains(":" + serverUrl.getPort())) {
            res = res.replace("localhost:" + serverUrl.getPort(), serverBase);
            res = res.replace("127.0.0.1:" + serverUrl.getPort(), serverBase);
        } else {
            res = res.replace("localhost", serverBase);
            res = res.replace("127.0.0.1", serverBase);
        }
        return res;
    }

    /**
     * Builds a throwaway server description with a placeholder URN that trusts the certificates
     * and alias accepted so far. It connects with the user's client certificate through any proxy
     * and calls GetVersion via the AM v2 client, whatever version api names. It returns true once
     * the reply has a Hashtable value, recording types, hrn, URN, a CONFIRMED URL for the
     * advertised geni_api, and the advertised v3 and v2 URLs. Any exception is logged and gives
     * false.
     */
    public boolean callAMGetVersion(@Nullable ApiInfo.Api api, URL url) {
        log("calling AM GetVersion on: " + url);
        try {
            ServerBuilder serverBuilder = new ServerBuilder();
            serverBuilder.setDefaultComponentManagerUrn("urn:publicid:IDN+dummyforscan+authority+cm");
            serverBuilder.setName("scannedServer");
            if (trustedAlias != null) {
                LOG.debug("AM connection will trust SSL certificate alias " + trustedAlias);
                serverBuilder.setAllowedCertificateAlias(trustedAlias);
            } else {
                LOG.debug("AM connection will NOT trust any SSL certificate alias");
            }
            if (trustedAuthCerts != null && !trustedAuthCerts.isEmpty()) {
                serverBuilder.setCertificateChain(KeyUtil.x509certificateChainToPem(trustedAuthCerts));
            }
            ServiceBuilder serviceBuilder = new ServiceBuilder();
            serviceBuilder.setApi(api.getId());
            serviceBuilder.setApiVersion(api.getVersion());
            serviceBuilder.setUrl(url.toExternalForm());
            serviceBuilder.setUrn("urn:publicid:IDN+dummyforscan+authority+cm");
            serverBuilder.addServiceBuilder(serviceBuilder);
            Server wizardCreatedServer = serverBuilder.create();

            AggregateManager2 am2 = new AggregateManager2(getLogger(), jFedPreferences);

            ConnectionBuilder connectionBuilder = connectionBuilderFactory.createConnectionBuilder();
            connectionBuilder.setDebugInfo(new JFedConnection.DebugInfo(wizardCreatedServer.getServices().get(0), null));
            connectionBuilder.setProxy(getProxyInfo(), false);
            connectionBuilder.setUrl(url);
            connectionBuilder.useHttps(new JFedTrustStore(wizardCreatedServer), null);
            connectionBuilder.useSslClientAuthentication(input.userCerts, input.userPrivateKey);

            AbstractGeniAggregateManager.AggregateManagerReply<AggregateManager2.VersionInfo> versionInfoReply = am2.getVersion(connectionBuilder.buildSfaConnection());

            log("  Processing GetVersion result. (" + XmlRpcPrintUtil.xmlRpcObjectToString(versionInfoReply.getRawResult()).length() + " bytes in json)");

            if (versionInfoReply == null) {
                log("GetVersion reply is null");
                return false;
            }

            if (versionInfoReply.getRawResult() == null) {
                log("GetVersion result is null");
                return false;
            }

            if (versionInfoReply.getRawResult().get("value") == null) {
                log("GetVersion result has no value");
                return false;
            }

            // GetVersion fields are read from value as a Hashtable; any other type ends processing
            // with false.
            if (!(versionInfoReply.getRawResult().get("value") instanceof Hashtable)) {
                log("GetVersion result has non Hashtable value: " + versionInfoReply.getRawResult().get("value").getClass().getName());
                return false;
            }
            Hashtable valueHt = (Hashtable<String, Object>) versionInfoReply.getRawResult().get("value");

            // Set before the fields are read. A wrongly typed field below throws
            // ClassCastException, which the outer catch turns into false while this flag stays
            // true.
            getVersionSuccess = true;

            ScannedInformation<AuthorityType> scannedType = AuthorityTypeFinder.findTypeFromGetVersionReply(versionInfoReply.getRawResult());
            if (scannedType != null) {
                types.addAll(scannedType);
                log("Type(s) derived from GetVersion: " + scannedType.getSet());
            } else {
                log("No type derived from GetVersion reply");
            }


            String newHrn = (String) valueHt.get("hrn");
            if (newHrn != null) {
                serverBuilder.setName(newHrn);
                hrns.add(ScanCertainty.RECV_FROM_SERVER, newHrn);
            }

            String newUrn = (String) valueHt.get("urn");
            if (newUrn != null) {
                serverBuilder.setDefaultComponentManagerUrn(newUrn);
                urns.add(ScanCertainty.RECV_FROM_SERVER, newUrn);
            }

            String amType = (String) valueHt.get("geni_am_type");
            if (amType != null) {
                // geni_am_type matches an AuthorityType constant by name, ignoring case and
                // surrounding blanks. For example, " emulab " adds EMULAB at RECV_FROM_SERVER.
                for (AuthorityType t : AuthorityType.values()) {
                    if (t.name().equalsIgnoreCase(amType.trim())) {
                        serverBuilder.setServerType(amType);
                        types.add(ScanCertainty.RECV_FROM_SERVER, t);
                    }
                }
            }
            // An orca_version field alone marks the server as ORCA.
            if (valueHt.get("orca_version") != null) {
                serverBuilder.setServerType(amType);
                types.add(ScanCertainty.RECV_FROM_SERVER, AuthorityType.ORCA);
            }


            ApiInfo.Api realServerType = null;
            // geni_api may arrive as an Integer or a numeric String. The value "3" confirms this
            // URL under GENI AM v3 at CONFIRMED, even if it was tested as v2. A non-numeric String
            // throws NumberFormatException, which the catch below handles.
            if (valueHt.containsKey("geni_api")) {
                Object apiVersion = valueHt.get("geni_api");
                if (apiVersion instanceof Integer) {
                    realServerType = new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, (Integer) apiVersion);
                }
                if (apiVersion instanceof String) {
                    realServerType = new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, Integer.parseInt((String) apiVersion));
                }
                if (realServerType != null) {
                    //now we know for sure our URL is correct.  We can add it with absolutely certainty!
                    addToUrlsByServerType(ScanCertainty.CONFIRMED, realServerType, url.toString());
                }
            }
            // Only the advertised v3 and v2 entries are used, keyed by the strings "3" and "2".
            // They pass through fixUrl because servers may advertise loopback addresses.
            // A reply without geni_api_versions advertises no other URLs.
            Hashtable geniApiVersions = (Hashtable) valueHt.get("geni_api_versions");
            if (geniApiVersions != null && geniApiVersions.containsKey("3")) {
                addToUrlsByServerType(ScanCertainty.RECV_FROM_SERVER, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 3), fixUrl(url, (String) geniApiVersions.get("3")));
            }
            if (geniApiVersions != null && geniApiVersions.containsKey("2")) {
                addToUrlsByServerType(ScanCertainty.RECV_FROM_SERVER, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 2), fixUrl(url, (String) geniApiVersions.get("2")));
            }

            return true;
        } catch (Exception e) {
            log("exception calling GetVersion: " + e.getMessage(), e);
        }
        return false;
    }


    /**
     * Asks the aggregate manager for its advertisement to learn the CM URN. It needs a logged-in
     * user, at least one user credential from the user and slice API wrapper, and a URL per API at
     * RECV_FROM_SERVER or better. A single component manager URN in the RSpec is recorded at
     * RECV_FROM_SERVER, while several are each recorded as GUESS. Any exception is logged and
     * gives false.
     */
    public boolean callAMListResources() {
        log("calling AM ListResources");
        try {

            if (loggedInUser == null) {
                log("There is no logged in user: cannot call ListResources");
                return false;
            }
            // get user credentials
            UserAndSliceApiWrapper saWrapper = (new AutomaticUserAndSliceApiWrapper.BasicAutomaticUserAndSliceApiWrapperFactory(
                    logger,
                    geniUserProvider,
                    connectionProvider,
                    jFedPreferences)
            ).create();

            List<AnyCredential> credentialList = saWrapper.getUserCredentials(logger, loggedInUser.getUserUrn());

            if (credentialList.isEmpty()) {
                log("Failed to retrieve user credentials: cannot call ListResources");
                return false;
            }

            // get some URL
            Map<ApiInfo.Api, URL> urlMap = new HashMap<>();
            // For each API, the last qualifying fact in HashSet iteration order wins, so with
            // several qualifying URLs the choice is arbitrary. Input URLs at USER_INPUT never
            // qualify.
            for (Map.Entry<ApiInfo.Api, ScannedInformation<String>> e : urlsByApi.entrySet()) {
                ApiInfo.Api scannedInfoServerType = e.getKey();
                ScannedInformation<String> si = e.getValue();
                if (si != null && !si.isEmpty()) {
                    for (ScannedSingleFact<String> fact : si.getFacts()) {
                        if (fact.getCertainty().isMoreOrEqualCertainThan(ScanCertainty.RECV_FROM_SERVER)) {
                            try {
                                urlMap.put(scannedInfoServerType, new URL(fact.getFact()));
                                log("callAMListResources is using URL " + fact.getFact() + " for " + scannedInfoServerType);
                            } catch (MalformedURLException e1) {
                                log("callAMListResources is Ignoring malformed URL: " + fact.getFact());
                            }
                        }
                    }
                }
            }
            if (urlMap.isEmpty()) {
                log("callAMListResources has no URL to work on");
                return false;
            }

            // All chosen URLs become services of one throwaway server; the debug info below names
            // only the first of them.
            ServerBuilder serverBuilder = new ServerBuilder();
            serverBuilder.setDefaultComponentManagerUrn("urn:publicid:IDN+dummyforscan+authority+cm");
            serverBuilder.setName("scannedServer");
            serverBuilder.setAllowedCertificateAlias(trustedAlias);
            if (trustedAuthCerts != null && !trustedAuthCerts.isEmpty()) {
                serverBuilder.setCertificateChain(KeyUtil.x509certificateChainToPem(trustedAuthCerts));
            }

            for (Map.Entry<ApiInfo.Api, URL> e : urlMap.entrySet()) {
                ApiInfo.Api api = e.getKey();
                URL url = e.getValue();
                ServiceBuilder serviceBuilder = new ServiceBuilder();
                serviceBuilder.setApi(api.getId());
                serviceBuilder.setApiVersion(api.getVersion());
                serviceBuilder.setUrl(url.toExternalForm());
                serviceBuilder.setUrn("urn:publicid:IDN+dummyforscan+authority+cm");
                serverBuilder.addServiceBuilder(serviceBuilder);
            }

            Server wizardCreatedServer = serverBuilder.create();
            ConnectionBuilder connectionBuilder = connectionBuilderFactory.createConnectionBuilder();
            connectionBuilder.setDebugInfo(new JFedConnection.DebugInfo(wizardCreatedServer.getServices().get(0), null));
            connectionBuilder.setProxy(getProxyInfo(), false);
            connectionBuilder.useHttps(new JFedTrustStore(wizardCreatedServer), null);
            connectionBuilder.useSslClientAuthentication(input.userCerts, input.userPrivateKey);

            AbstractGeniAggregateManager.AggregateManagerReply<String> listResourcesReply = null;

            // AM v3 is preferred. v2 is tried only if no v3 URL is known or the v3 call returned
            // null; an exception from the v3 call ends the method through the catch without trying
            // v2.
            if (urlMap.containsKey(new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 3))) {
                connectionBuilder.setUrl(urlMap.get(new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 3)));
                AggregateManager3 am3 = new AggregateManager3(getLogger(), jFedPreferences);
                // Both the v3 and v2 calls ask for the RSpec type geni, version 3.
                listResourcesReply = am3.listResources(connectionBuilder.buildSfaConnection(), credentialList, "geni", "3", false, true, null);
            }
            if (listResourcesReply == null && urlMap.containsKey(new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 2))) {
                connectionBuilder.setUrl(urlMap.get(new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 2)));
                AggregateManager2 am2 = new AggregateManager2(getLogger(), jFedPreferences);
                listResourcesReply = am2.listResources(connectionBuilder.buildSfaConnection(), credentialList, "geni", "3", false, true, null, null);
            }

            if (listResourcesReply == null) {
                log("ListResources reply is null");
                return false;
            }

            log("  Processing ListResources result. (" + XmlRpcPrintUtil.xmlRpcObjectToString(listResourcesReply.getRawResult()).length() + " bytes in json)");

            if (listResourcesReply.getRawResult() == null) {
                log("ListResources result is null");
                return false;
            }

            if (listResourcesReply.getRawResult().get("value") == null) {
                log("ListResources result has no value");
                return false;
            }

            if (!(listResourcesReply.getRawResult().get("value") instanceof String)) {
                log("ListResources result has non String value: " + listResourcesReply.getRawResult().get("value").getClass().getName());
                return false;
            }

            if (listResourcesReply.getValue() == null) {
                log("ListResources result has no processed value");
                return false;
            }
            String rspec = listResourcesReply.getValue();

            // Marked successful before the RSpec is parsed, so an RSpec that is not well formed
            // still counts as a ListResources success.
            listResourcesSuccess = true;

            BasicStringRspec basicStringRspec = new BasicStringRspec(rspec);

            if (basicStringRspec.isWellFormed() == false) {
                log("ListResources returned an RSpec that is not well formed");
                return false;
            }

            if (basicStringRspec.isValidRspec() == false) {
                log("ListResources returned an RSpec that is not a valid RSpec");
                return false;
            }
            List<String> componentManagerUrns = basicStringRspec.getAllComponentManagerUrns();
            if (componentManagerUrns == null) {
                log("ListResources returned an RSpec that BasicStringRspec had trouble processing");
                return false;
            }
            // One CM URN ranks like a GetVersion answer. Several are only guesses, so testUrls
            // keeps calling ListResources for later AM URLs until a better URN appears.
            if (componentManagerUrns.size() == 1) {
                String urn = componentManagerUrns.get(0);
                urns.add(ScanCertainty.RECV_FROM_SERVER, urn);
                log("ListResources found AM urn: " + urn);
            }
            if (componentManagerUrns.size() > 1) {
                log("ListResources found multiple AM urn candidates: " + componentManagerUrns);
                for (String urn : componentManagerUrns) {
                    urns.add(ScanCertainty.GUESS, urn);
                }
            }
            if (componentManagerUrns.isEmpty())
                log("ListResources found not a single component_manager_urn");
            return true;
        } catch (Exception e) {
            log("exception calling ListResources: " + e.getMessage(), e);
        }
        return false;
    }


    /**
     * Ranks where a fact came from. Only value is compared, so WRONG(-1) through CONFIRMED(10)
     * simply order facts, and the gap above RECV_FROM_SERVER(5) has no further effect.
     */
    public static enum ScanCertainty {
        WRONG(-1),
        FALLBACK(0),
        GUESS(1),
        GOOD_GUESS(2),
        USER_INPUT(3),
        INDIRECT_RECV_FROM_SERVER(4),
        RECV_FROM_SERVER(5),
        CONFIRMED(10); // tried via the API and known to work

        public final int value;

        ScanCertainty(int value) {
            this.value = value;
        }

        /**
         * The comparison is strict: GUESS is not more certain than GUESS, which makes
         * getMostTrusted keep the first of equally ranked facts it meets.
         */
        public boolean isMoreCertainThan(ScanCertainty o) {
            return value > o.value;
        }

        public boolean isMoreOrEqualCertainThan(ScanCertainty o) {
            return value >= o.value;
        }
    }

    /**
     * One value with its certainty. Equality and hash use both, so the same value at two
     * certainties counts as two facts.
     */
    public static class ScannedSingleFact<T> {
        private final T fact;
        private final ScanCertainty certainty;

        public ScannedSingleFact(ScanCertainty certainty, T fact) {
            this.fact = fact;
            this.certainty = certainty;
        }

        public T getFact() {
            return fact;
        }

        public ScanCertainty getCertainty() {
            return certainty;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ScannedSingleFact that = (ScannedSingleFact) o;

            if (certainty != that.certainty) return false;
            if (fact != null ? !fact.equals(that.fact) : that.fact != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = fact != null ? fact.hashCode() : 0;
            result = 31 * result + (certainty != null ? certainty.hashCode() : 0);
            return result;
        }
    }

    /**
     * Unordered set of facts for one kind of information. Duplicates of value and certainty
     * collapse, while one value at different certainties is kept once per certainty.
     */
    public static class ScannedInformation<T> {
        final Set<ScannedSingleFact<T>> infoSet = new HashSet<>();

        public void add(ScanCertainty certainty, T fact) {
            infoSet.add(new ScannedSingleFact<>(certainty, fact));
        }

        public void add(ScannedSingleFact<T> fact) {
            infoSet.add(fact);
        }

        /**
         * Returns null when the set is empty.
         */
        public T getMostTrusted() {
            ScannedSingleFact<T> res = getMostTrustedScannedSingleFact();
            if (res == null)
                return null;
            else
                return res.getFact();
        }

        /**
         * Walks every fact and keeps a later one only if it is strictly more certain, so among
         * equal top certainties the HashSet iteration order decides. With a at GUESS and both b
         * and c at RECV_FROM_SERVER, either b or c is returned.
         */
        public ScannedSingleFact<T> getMostTrustedScannedSingleFact() {
            ScannedSingleFact<T> res = null;
            for (ScannedSingleFact<T> fact : infoSet) {
                if (res == null || fact.certainty.isMoreCertainThan(res.certainty))
                    res = fact;
            }
            if (res == null)
                return null;
            else
                return res;
        }

        /**
         * Drops the certainties, so a value found at several certainties appears once.
         */
        public Set<T> getSet() {
            Set<T> res = new HashSet<T>();
            for (ScannedSingleFact<T> f : infoSet)
                res.add(f.getFact());
            return res;
        }

        /**
         * Returns the internal set itself, not a copy, so a caller that modifies it changes this
         * object.
         */
        public Collection<ScannedSingleFact<T>> getFacts() {
            return infoSet;
        }

        public boolean isEmpty() {
            return infoSet.isEmpty();
        }

        /**
         * Null-tolerant merge; facts already present are not duplicated.
         */
        public void addAll(ScannedInformation<T> infos) {
            if (infos == null)
                return;
            infoSet.addAll(infos.infoSet);
        }

        @Override
        public String toString() {
            return infoSet.toString();
        }
    }

    /**
     * Host, optional port and optional path from which guessed URLs are built. toString always
     * ends in a slash, so callers can append a path directly.
     */
    private class ServerBase {
        final String hostname;
        final int port;
        final String path;

        ServerBase(String hostname, int port, String path) {
            // The hostname must be non-null and free of a port; this is checked only when
            // assertions are enabled.
            assert hostname != null;
            this.hostname = hostname;
            this.port = port;
            this.path = path;
            assert (!hostname.contains(":")) : "ServerBase hostname contains port: \"" + hostname + "\"";
        }

        @Override
        public String toString() {
            // A port of 0 or below is omitted. For example, (example.org, 0, null) prints
            // example.org/, and (example.org, 443, "a/b") prints example.org:443/a/b/.
            if (path == null) {
                if (port <= 0) {
                    return hostname + "/";
                } else {
                    return hostname + ':' + port + "/";
                }
            } else {
                if (port <= 0) {
                    return hostname + "/" + path + '/';
                } else {
                    return hostname + ':' + port + "/" + path + '/';
                }
            }
        }

        /**
         * Equal when host, port and path match, with path possibly null on both. hashCode below
         * uses the same three fields, as HashSet requires.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ServerBase that = (ServerBase) o;

            if (port != that.port) return false;
            if (!hostname.equals(that.hostname)) return false;
            if (path != null ? !path.equals(that.path) : that.path != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = hostname.hashCode();
            result = 31 * result + port;
            result = 31 * result + (path != null ? path.hashCode() : 0);
            return result;
        }

    }

    /**
     * Host and port pair that identifies a TLS endpoint. failedServerPorts uses it, so one failed
     * certificate check blocks every URL on the same endpoint.
     */
    private class ServerPort {
        public final String hostname;
        public final int port;

        private ServerPort(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }

        /**
         * Equality ignores path and scheme; only the host and the resolved port count.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ServerPort that = (ServerPort) o;

            if (port != that.port) return false;
            if (!hostname.equals(that.hostname)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = hostname.hashCode();
            result = 31 * result + port;
            return result;
        }
    }

    /**
     * Runs the whole scan in two rounds. Types and a URN are first derived from the input without
     * network access; then candidate URLs are collected and a snapshot of them is tested. Next, in
     * EXPERIMENTAL mode with still no type known, fallback guesses for every type are added. A
     * second round then tests only URLs absent from the first snapshot, such as those GetVersion
     * advertised, and URLs found during that round are recorded but not tested.
     */
    public void scan() {

        // derive types from user input
        for (X509Certificate cert : input.trustedCerts)
            types.addAll(AuthorityTypeFinder.findTypeFromCert(cert));
        // Client certificates, URNs and URLs pass through the same type finder as the trusted
        // certificates, and its results are merged with the certainties it assigns.
        for (X509Certificate cert : input.userCerts)
            types.addAll(AuthorityTypeFinder.findTypeFromCert(cert));
        for (String urn : input.urns)
            types.addAll(AuthorityTypeFinder.findTypeFromUrn(urn));
        for (String url : input.urls)
            types.addAll(AuthorityTypeFinder.findTypeFromUrl(url));
        // An explicit type ranks USER_INPUT. Below it, only a single input URN becomes a URN fact,
        // so two or more input URNs leave the URN to the servers.
        if (input.type != null) {
            types.add(ScanCertainty.USER_INPUT, input.type);
        }
        // derive URN from user input
        if (input.urns.size() == 1)
            urns.add(ScanCertainty.USER_INPUT, input.urns.get(0));


        log("Derived Authority type from initial input: " + types);

        // Server bases are needed only for guessed URLs, which BASIC mode never builds.
        if (mode == Mode.EXPERIMENTAL) {
            findServerBases();
            log("serverBases: " + serverBases);
        }


        // Input URLs are added in every mode; guesses for each known type are added only in
        // EXPERIMENTAL mode.
        for (String url : input.urls)
            processInputUrl(url);
        if (mode == Mode.EXPERIMENTAL) {
            for (AuthorityType tmp : types.getSet())
                addUrlsForType(tmp);
        }

        // Snapshot of the URLs per API, taken before testing. Testing adds entries to urlsByApi,
        // and iterating a copy avoids concurrent modification and defines what counts as new
        // afterwards.
        Map<ApiInfo.Api, List<String>> origUrlsByServerType = new HashMap<>();

        for (Map.Entry<ApiInfo.Api, ScannedInformation<String>> e : urlsByApi.entrySet()) {
            ApiInfo.Api api = e.getKey();
            ScannedInformation<String> urls = e.getValue();
            origUrlsByServerType.put(api, new ArrayList<String>(urls.getSet()));
        }

        for (Map.Entry<ApiInfo.Api, List<String>> e : origUrlsByServerType.entrySet()) {
            ApiInfo.Api serverType = e.getKey();
            List<String> urls = e.getValue();

            testUrls(serverType, urls);
        }

        // GetVersion may have filled types during the first round, so the fallback runs only if it
        // is still empty.
        if (mode == Mode.EXPERIMENTAL && types.isEmpty()) {
            log("No types are known, so falling back to trying all types. This could take a while.");
            for (AuthorityType tmp : AuthorityType.values())
                addUrlsForType(tmp, ScanCertainty.FALLBACK);
        }

        // New URLs are those missing from the first snapshot of the same API, so a URL already
        // tested under one API is tested again if it now appears under another.
        Map<ApiInfo.Api, List<String>> newUrlsByServerType = new HashMap<>();

        for (Map.Entry<ApiInfo.Api, ScannedInformation<String>> e : urlsByApi.entrySet()) {
            ApiInfo.Api api = e.getKey();
            ScannedInformation<String> urls = e.getValue();
            List<String> orig_urls = origUrlsByServerType.get(api);
            List<String> newUrlList = new ArrayList<>(urls.getSet());
            if (orig_urls != null) {
                newUrlList.removeAll(orig_urls);
            }
            if (!newUrlList.isEmpty())
                newUrlsByServerType.put(api, newUrlList);
        }

        for (Map.Entry<ApiInfo.Api, List<String>> e : newUrlsByServerType.entrySet()) {
            ApiInfo.Api api = e.getKey();
            List<String> urls = e.getValue();

            testUrls(api, urls);
        }

    }

    /**
     * For each URL, skips it if it is malformed or its host and port already failed, checks its
     * certificate with checkUrl, and marks the endpoint failed on failure. Only GENI AM URLs go
     * further: GetVersion, then ListResources when no URN at RECV_FROM_SERVER or better is known
     * yet. The other listed APIs stop after the certificate check, and any remaining API is logged
     * as unsupported.
     */
    private void testUrls(ApiInfo.Api api, List<String> urls) {
        log("URLs to test for " + api + ": " + urls);

        assert (mode != null);
        assert (urls != null);

        for (String urlStr : urls) {
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e1) {
                log("Invalid URL: " + urlStr);
                continue;
            }

            boolean ok;
            ServerPort serverPort = new ServerPort(url.getHost(), (url.getPort() > 0) ? url.getPort() : url.getDefaultPort());
            if (failedServerPorts.contains(serverPort)) {
                log("Server port is already known not to work, will not try again: " + urlStr);
                ok = false;
            } else {
                ok = checkUrl(urlStr);
            }

            // Only certificate or connection failures mark the endpoint; a failed GetVersion does
            // not stop other URLs on it.
            if (!ok) {
                log("Could not setup secure SSL connection to: " + urlStr);
                failedServerPorts.add(serverPort);
                continue;
            }

            boolean triedGetVersion = false;
            boolean successGetVersion = false;
            boolean successListResources = false;

            switch (api.getName()) {
                case GENI_AM:
                    triedGetVersion = true;
                    successGetVersion = callAMGetVersion(api, url);
                    if (successGetVersion) {
                        // urns is not empty after a passing checkUrl, which records a candidate
                        // first. A host-derived GUESS does not count, so a GetVersion reply
                        // without a urn leads to ListResources.
                        boolean goodUrnKnown = !urns.isEmpty() && urns.getMostTrustedScannedSingleFact().getCertainty().isMoreOrEqualCertainThan(ScanCertainty.RECV_FROM_SERVER);
                        if (goodUrnKnown) {
                            log("AM URN known already, no need for ListResources.");
                        } else {
                            log("No AM URN known, will try to get it using ListResources.");
                            successListResources = callAMListResources();
                        }
                    }
                    break;

                case PROTOGENI_CH:
                    break;

                case GENI_CH:
                    break;

                case BONFIRE_OCCI:
                    break;

                case GENI_SCS:
                    break;

                case GTS_API:
                    break;

                default:
                    log("unsupported servertype: " + api);
            }
        }
    }


    /**
     * The most trusted type, or null when none was found.
     */
    public AuthorityType getType() {
        return types.getMostTrusted();
    }

    /**
     * Returns null and logs when building the testbed raises JFedException; it reflects whatever
     * facts have been gathered so far.
     */
    public Testbed getAutoResult() {
        try {
            return createResult(types, urlsByApi, hrns, urns, trustedAuthCerts, trustedAlias);
        } catch (JFedException e) {
            log("Error creating result: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Fire a log line to all the log listeners.
     */
    public synchronized void fireLogLine(String logLine) {
        // Listeners run on the caller's thread while this object's lock is held, so a listener
        // that blocks holds up every other log call.
        for (AuthorityScannerLogListener l : resultListeners) {
            l.onLogLine(logLine);
        }
    }

    /**
     * Adds an AuthorityScannerLogListener.
     */
    public synchronized void addResultListener(AuthorityScannerLogListener l) {
        resultListeners.add(l);
    }

    public synchronized void removeResultListener(AuthorityScannerLogListener l) {
        resultListeners.remove(l);
    }


    /**
     * Joins the stored entries, each followed by a newline; stack traces appear as their own
     * entries.
     */
    public String getLogText() {
        String res = "";
        for (String logline : logs) {
            res += logline + "\n";
        }
        return res;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getLogs() {
        return logs;
    }

    /**
     * These getters return the scanner's own objects, so changes made by callers alter the scan
     * state.
     */
    public ScannedInformation<String> getHrns() {
        return hrns;
    }

    public ScannedInformation<String> getUrns() {
        return urns;
    }

    public Map<ApiInfo.Api, ScannedInformation<String>> getUrlsByApi() {
        return urlsByApi;
    }

    public String getTrustedAlias() {
        return trustedAlias;
    }

    public Set<X509Certificate> getTrustedAuthCerts() {
        return trustedAuthCerts;
    }

    public ScannedInformation<AuthorityType> getTypes() {
        return types;
    }

    public boolean isConnectionSuccess() {
        return connectionSuccess;
    }

    public boolean isGetVersionSuccess() {
        return getVersionSuccess;
    }

    /**
     * BASIC tests only the URLs given as input. EXPERIMENTAL also builds server bases and guessed
     * URLs per authority type, with a fallback over all types.
     */
    public enum Mode {
        BASIC,
        EXPERIMENTAL
    }

    /**
     * Call before scan; testUrls asserts that a mode is set.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
