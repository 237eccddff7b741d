/*
 * Assembles Testbed objects through chained setters, starting empty, from a parsed JSON map, or
 * from a copy of an existing Testbed. Servers, the default server and proxies can be given either
 * as finished objects or as ServerBuilder/ProxyBuilder instances, which create() passes on to a
 * different Testbed constructor. create() rejects any mix of these two modes. createMinimized
 * produces reduced copies whose fields are kept or nulled according to a Minimization, and the
 * static minimize helpers wrap existing Testbeds in fresh builders to do the same. The Reference
 * getter and setter annotations mark which accessors hold linked objects, and which hold builders
 * for them.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceListGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceListSetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceSetter;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonLdObjectBuilderInfo(objectClass = Testbed.class)
public class TestbedBuilder extends PrimaryIdObjectBuilder<String, Testbed, TestbedBuilder> {

    private static final Logger LOG = LoggerFactory.getLogger(TestbedBuilder.class);

    private String longName;
    private String interfaceUrl;
    private String pingHost;
    private String infoUrl;
    private String helpUrl;
    private String defaultComponentManagerUrn;
    private String otrsName;
    private String description;
    private String geniId;
    private URI geniHref;
    /**
     * The no-arg and JSON map constructors start this as an empty list so that addCategory can
     * append. setCategories and the copy constructors replace it with an ID-only minimized list,
     * which is null when they are given null.
     */
    private List<TestbedCategory> categories;
    private URI resultsUri;
    private URI testInstancesUri;
    private String color;
    private String logo;
    private String nodesLocationVisualisationImageUrl;
    private String nodesLocationVisualisationCoordinatesUrl;
    private Boolean allowLinks;
    private Organisation organisation;

    /**
     * The direct fields servers, defaultServer and proxies, and the builder fields below, form two
     * exclusive modes. create() throws if a direct field and a builder field are both non-null.
     */
    private List<Server> servers;
    private Server defaultServer;
    private ServerBuilder defaultServerBuilder; // will become defaultServer when testbed is built
    private List<Proxy> proxies;
    private List<ServerBuilder> serverBuilders; // these will also be built as part of the Testbed, giving rise to Server build + Proxy build
    private List<ProxyBuilder> proxyBuilders; // used only for extreme cases. never for proxies that are already built. Often not used at all.

    /**
     * Leaves every field except categories null, so create() takes the direct branch with no
     * servers or proxies unless setters add them.
     */
    public TestbedBuilder() {
        super();
        this.categories = new ArrayList<>();
    }

    public TestbedBuilder(Map jsonMap) {
        super();
        Object type = jsonMap.get("@type");
        if (type==null || !type.equals("Testbed")) {
            throw new IllegalArgumentException("Illegal type, cannot build Testbed from this: " + type);
        }
        Object uri = jsonMap.get("@id");
        Object id = jsonMap.get("id");

        Object componentManager = jsonMap.get("defaultComponentManagerUrn");
        Object geniId = jsonMap.get("geniId");

        if (id!=null && id instanceof String)
            this.id = (String)id;
        // An unparseable "@id" is logged at debug level and dropped, so construction still
        // succeeds with a null uri.
        if (uri!=null && uri instanceof String)
            try {
                this.uri = new URI((String)uri);
            } catch (URISyntaxException e) {
                TestbedBuilder.LOG.debug("invalid Testbed URI. will be ignored: \"" + uri + "\"");
            }
        if (componentManager!=null && componentManager instanceof String)
            defaultComponentManagerUrn = (String)componentManager;
        if (geniId!=null && geniId instanceof String)
            this.geniId = (String)geniId;

        this.categories = new ArrayList<>();
    }

    /**
     * Non-recursive copy. The new builder refers to the same server, default server and proxy
     * objects as orig, so create() takes the direct branch.
     */
    public TestbedBuilder(Testbed orig) {
       this(orig, false);
    }

    /**
     * Copies every scalar field of orig. With recursiveChildBuilders false, the children are
     * shared as finished objects. With it true, each server and proxy is wrapped in a new builder,
     * so create() later takes the builder branch.
     */
    public TestbedBuilder(Testbed orig, boolean recursiveChildBuilders) {
        super(orig);

        organisation = orig.getOrganisation();
        longName = orig.getLongName();
        interfaceUrl = orig.getInterfaceUrl();
        pingHost = orig.getPingHost();
        infoUrl = orig.getInfoUrl();
        helpUrl = orig.getHelpUrl();
        defaultComponentManagerUrn = orig.getDefaultComponentManagerUrn();
        otrsName = orig.getOtrsName();
        description = orig.getDescription();
        geniId = orig.getGeniId();
        geniHref = orig.getGeniHref();
        // Categories are reduced to ID-only copies, so the copy does not carry each category's
        // full data.
        categories = TestbedCategoryBuilder.minimize(Minimization.ID_ONLY, orig.getCategories());
        allowLinks = orig.getAllowLinks();
        nodesLocationVisualisationCoordinatesUrl = orig.getNodesLocationVisualisationCoordinatesUrl();
        nodesLocationVisualisationImageUrl = orig.getNodesLocationVisualisationImageUrl();
        color = orig.getColor();
        logo = orig.getLogo();

        resultsUri = orig.getResultsUri();
        testInstancesUri = orig.getTestInstancesUri();

        if (!recursiveChildBuilders) {
            servers = orig.getServers();
            defaultServer = orig.getDefaultServer();
            proxies = orig.getProxies();
        } else {
            // The direct fields are cleared, because create() would throw if they were set
            // alongside the builder lists filled below.
            servers = null;
            defaultServer = null;
            proxies =  null;

            // make servers with ServerBuilder
            // (ServerBuilder makes proxies)
            if (orig.getServers()!=null) {
                serverBuilders = new ArrayList<>();
                for (Server server : orig.getServers()) {
                    // The true flag passes the recursive mode on to each ServerBuilder; that
                    // builder's own handling of it is defined in ServerBuilder.
                    ServerBuilder serverBuilder = new ServerBuilder(server, true);
                    // The default server is matched by id against the servers. The matching
                    // ServerBuilder instance itself is reused as defaultServerBuilder, rather than
                    // a separate builder being made. If several servers share that id, the last
                    // one wins.
                    if (orig.getDefaultServer()!=null && server.getId().equals(orig.getDefaultServer().getId())) {
                        defaultServerBuilder = serverBuilder;
                    }
                    serverBuilders.add(serverBuilder);
                }
            }

            // make separate proxies with ProxyBuilder, in many cases these proxies will not be used
            if (orig.getProxies()!=null) {
                proxyBuilders = new ArrayList<>();
                for (Proxy proxy : orig.getProxies()) {
                    // These proxy builders are separate from any proxies the server builders may
                    // make from their own data.
                    ProxyBuilder proxyBuilder = new ProxyBuilder(proxy);
                    proxyBuilders.add(proxyBuilder);
                }
            } else {
                proxyBuilders = null;
            }


            // Reached when orig has a default server but no server in orig's list has its id,
            // including when orig has no server list at all.
            if (orig.getDefaultServer()!=null && defaultServerBuilder==null) {
                throw new RuntimeException("Testbed data conflict: default server is not one of the servers!");
            }
        }

    }

    public TestbedBuilder setLongName(String longName) {
        this.longName = longName;
        return this;
    }

    public TestbedBuilder setInterfaceUrl(String interfaceUrl) {
        this.interfaceUrl = interfaceUrl;
        return this;
    }

    public TestbedBuilder setPingHost(String pingHost) {
        this.pingHost = pingHost;
        return this;
    }

    public TestbedBuilder setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
        return this;
    }

    public TestbedBuilder setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
        return this;
    }

    public TestbedBuilder setDefaultComponentManagerUrn(String defaultComponentManagerUrn) {
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
        return this;
    }

    public TestbedBuilder setOtrsName(String otrsName) {
        this.otrsName = otrsName;
        return this;
    }

    public TestbedBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public TestbedBuilder setGeniId(String geniId) {
        this.geniId = geniId;
        return this;
    }

    public TestbedBuilder setGeniHref(URI geniHref) {
        this.geniHref = geniHref;
        return this;
    }

    /**
     * Builds a full category from id and name and appends it. This differs from setCategories,
     * which keeps only IDs.
     */
    public TestbedBuilder addCategory(Integer id, String name) {
        TestbedCategory testbedCategory = new TestbedCategoryBuilder()
                .setName(name)
                .setId(id)
                .create();
        this.categories.add(testbedCategory);
        return this;
    }

    /**
     * Appends the category as given, without minimizing it.
     */
    public TestbedBuilder addCategory(TestbedCategory testbedCategory) {
        this.categories.add(testbedCategory);
        return this;
    }

    @ReferenceListSetter(objectClass = TestbedCategory.class)
    public TestbedBuilder setCategories(Collection<TestbedCategory> categories) {
        // stores a minimized copy, so later changes to the given collection do not affect this builder
        this.categories = TestbedCategoryBuilder.minimize(Minimization.ID_ONLY, categories);
        return this;
    }

    public TestbedBuilder setColor(String color) {
        this.color = color;
        return this;
    }

    public TestbedBuilder setLogo(String logo) {
        this.logo = logo;
        return this;
    }

    public TestbedBuilder setNodesLocationVisualisationImageUrl(String nodesLocationVisualisationImageUrl) {
        this.nodesLocationVisualisationImageUrl = nodesLocationVisualisationImageUrl;
        return this;
    }

    public TestbedBuilder setNodesLocationVisualisationCoordinatesUrl(String nodesLocationVisualisationCoordinatesUrl) {
        this.nodesLocationVisualisationCoordinatesUrl = nodesLocationVisualisationCoordinatesUrl;
        return this;
    }

    public TestbedBuilder setAllowLinks(Boolean allowLinks) {
        this.allowLinks = allowLinks;
        return this;
    }

    @ReferenceSetter(objectClass = Organisation.class)
    public TestbedBuilder setOrganisation(Organisation organisation) {
        this.organisation = organisation;
        return this;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up in
     * create().
     */
    @ReferenceListSetter(objectClass = Server.class)
    public TestbedBuilder setServers(List<Server> servers) {
        this.servers = servers;
        return this;
    }

    @ReferenceListSetter(objectClass = Server.class, builderReference = true)
    public TestbedBuilder setServerBuilders(List<ServerBuilder> serverBuilders) {
        this.serverBuilders = serverBuilders==null ? null : new ArrayList<>(serverBuilders); // make a copy so that anything keeping this list around, will not modify this list
        return this;
    }

    @ReferenceSetter(objectClass = Server.class,
            name = "defaultServer")
    public TestbedBuilder setDefaultServer(Server defaultServer) {
        this.defaultServer = defaultServer;
        return this;
    }

    // convenience setter that creates a Server that only contains an ID and no other data
    public TestbedBuilder setDefaultServerId(Integer defaultServerId) {
        this.defaultServer = new ServerBuilder()
                .setId(defaultServerId)
                .create();
        return this;
    }

    @ReferenceSetter(objectClass = Server.class, builderReference = true,
            name = "defaultServer")
    public TestbedBuilder setDefaultServerBuilder(ServerBuilder defaultServerBuilder) {
        this.defaultServerBuilder = defaultServerBuilder;
        return this;
    }

    /**
     * Creates the list on first use. One call is enough to put this builder into builder mode, so
     * create() will then reject servers, defaultServer or proxies.
     */
    public TestbedBuilder addServerBuilder(ServerBuilder curServerBuilder) {
        if (this.serverBuilders==null) {
            this.serverBuilders = new ArrayList<>();
        }
        this.serverBuilders.add(curServerBuilder);
        return this;
    }

    @ReferenceListSetter(objectClass = Proxy.class)
    public TestbedBuilder setProxies(List<Proxy> proxies) {
        this.proxies = proxies;
        return this;
    }

    @ReferenceListSetter(objectClass = Proxy.class, builderReference = true)
    public TestbedBuilder setProxyBuilders(List<ProxyBuilder> proxyBuilders) {
        this.proxyBuilders = proxyBuilders==null ? null : new ArrayList<>(proxyBuilders);  // make a copy so that anything keeping this list around, will not modify this list
        return this;
    }

    /**
     * Like addServerBuilder, this switches the builder into builder mode on its first call.
     */
    public TestbedBuilder addProxyBuilder(ProxyBuilder curProxyBuilder) {
        if (this.proxyBuilders ==null) {
            this.proxyBuilders = new ArrayList<>();
        }
        this.proxyBuilders.add(curProxyBuilder);
        return this;
    }


    public TestbedBuilder setResultsUri(URI resultsUri) {
        this.resultsUri = resultsUri;
        return this;
    }

    public TestbedBuilder setTestInstancesUri(URI testInstancesUri) {
        this.testInstancesUri = testInstancesUri;
        return this;
    }

    @Override
    public Testbed create() {
        if (serverBuilders!=null && servers!=null)
            throw new IllegalStateException("Either none, only servers or only serverBuilders must be set, not both.");
        if (defaultServerBuilder!=null && defaultServer!=null)
            throw new IllegalStateException("Either none, only defaultServer or only defaultServerBuilder must be set, not both.");
        if (proxyBuilders!=null && proxies!=null)
            throw new IllegalStateException("Either none, only proxies or only proxyBuilders must be set, not both.");

        final boolean usedBuilder = defaultServerBuilder!=null || serverBuilders!=null || proxyBuilders!=null;
        final boolean usedDirect = defaultServer!=null || servers!=null || proxies!=null;

        if (usedBuilder && usedDirect) {
            throw new IllegalStateException("If you use ProxyBuilders, you must use ServerBuilders and defaultServerBuilder, and vice versa. (proxyBuilder used=" + (proxyBuilders!=null) + " servers used=" + (servers!=null) + " (defaultServerBuilder used=" + (defaultServerBuilder!=null) + " defaultServer used=" + (defaultServer!=null) + " ServerBuilders used=" + (serverBuilders!=null) + " proxies used=" + (proxies!=null) + " usedBuilder=" + usedBuilder + " usedDirect=" + usedDirect + ")");
        }

        // This branch is taken when either builder list is set. The mode checks above guarantee
        // that the direct servers and proxies are then null, as the asserts restate.
        if ((serverBuilders!=null) || (proxyBuilders!=null)) {
            assert (this.proxies==null);
            assert (this.servers==null);
            // The builders themselves go to this Testbed constructor. The embedded-serialization
            // flag comes from the inherited mustSerializeAsEmbeddedObjectForNonMinimizedCreate().
            return new Testbed(
                    this.id,
                    serverBuilders,
                    defaultServerBuilder,
                    proxyBuilders,
                    this.longName,
                    this.interfaceUrl,
                    this.pingHost,
                    this.infoUrl,
                    this.helpUrl,
                    this.defaultComponentManagerUrn,
                    this.otrsName,
                    this.description,
                    this.geniId,
                    this.geniHref,
                    this.color,
                    this.logo,
                    this.nodesLocationVisualisationImageUrl,
                    this.nodesLocationVisualisationCoordinatesUrl,
                    this.allowLinks,
                    this.categories,
                    this.organisation,
                    this.uri,
                    this.resultsUri,
                    this.testInstancesUri,
                    mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
            );
        } else {
            assert (serverBuilders==null);
            assert (proxyBuilders==null);
            // In the direct branch, the finished server, default server and proxy objects are
            // passed as they are, and any of them may be null.
            return new Testbed(
                    this.id,
                    this.longName,
                    this.interfaceUrl,
                    this.pingHost,
                    this.infoUrl,
                    this.helpUrl,
                    this.defaultComponentManagerUrn,
                    this.otrsName,
                    this.description,
                    this.geniId,
                    this.geniHref,
                    this.color,
                    this.logo,
                    this.nodesLocationVisualisationImageUrl,
                    this.nodesLocationVisualisationCoordinatesUrl,
                    this.allowLinks,
                    this.categories,
                    this.organisation,
                    this.servers,
                    this.defaultServer,
                    this.proxies,
                    this.uri,
                    this.resultsUri,
                    this.testInstancesUri,
                    mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
            );
        }
    }

    @Override
    public Testbed createMinimized(Minimization minimization) {
        if (minimization==Minimization.FULL)
            return create();

        if (serverBuilders!=null)
            throw new IllegalStateException("It makes no sense to use createMinimized when serverBuilders is set");
        if (proxyBuilders!=null)
            throw new IllegalStateException("It makes no sense to use createMinimized when proxyBuilders is set");
        if (defaultServerBuilder!=null)
            throw new IllegalStateException("It makes no sense to use createMinimized when defaultServerBuilder is set");

        // id and uri are kept by includeId, and defaultComponentManagerUrn and geniId by
        // includeExtraIds. Most other scalars, categories and proxies depend on
        // includeOtherProperties. The organisation and servers are reduced with the parent and
        // children minimization levels. The defaultServer is always cut to MINIMAL_ID_ONLY when
        // children are included.
        return new Testbed(
                minimization.includeId() ? this.id : null,
                minimization.includeOtherProperties() ? this.longName : null,
                minimization.includeOtherProperties() ? this.interfaceUrl : null,
                minimization.includeOtherProperties() ? this.pingHost : null,
                minimization.includeOtherProperties() ? this.infoUrl : null,
                minimization.includeOtherProperties() ? this.helpUrl : null,
                minimization.includeExtraIds() ? this.defaultComponentManagerUrn : null,
                minimization.includeOtherProperties() ? this.otrsName : null,
                minimization.includeOtherProperties() ? this.description : null,
                minimization.includeExtraIds() ? this.geniId : null,
                minimization.includeOtherProperties() ? this.geniHref : null,
                minimization.includeOtherProperties() ? this.color : null,
                minimization.includeOtherProperties() ? this.logo : null,
                minimization.includeOtherProperties() ? this.nodesLocationVisualisationImageUrl : null,
                minimization.includeOtherProperties() ? this.nodesLocationVisualisationCoordinatesUrl : null,
                minimization.includeOtherProperties() ? this.allowLinks : null,
                minimization.includeOtherProperties() ? this.categories : null,
                (this.organisation!=null) && minimization.includeParent() ?
                            OrganisationBuilder.minimize(minimization.getParentMinimization(), this.organisation)
                            : null,
                (this.servers!=null) && minimization.includeChildren() ?
                        ServerBuilder.minimize(minimization.getChildrenMinimization(), this.servers)
                        : null,
                (this.defaultServer!=null) && minimization.includeChildren() ?
                        // OK to use MINIMAL_ID_ONLY because we do not allow this testbed to handle the whole server "nested" structure
                        ServerBuilder.minimize(Minimization.MINIMAL_ID_ONLY, this.defaultServer)
                        : null,
                minimization.includeOtherProperties() ? this.proxies : null,
                minimization.includeId() ? this.uri : null,
                minimization.includeOtherProperties() ? this.resultsUri : null,
                minimization.includeOtherProperties() ? this.testInstancesUri : null,
                minimization.serializeAsEmbeddedObject()
        );
    }

    /**
     * A null input gives null, and an empty one a new empty list. Each Testbed goes through the
     * non-recursive copy constructor, so no builder fields are set and createMinimized's checks
     * pass.
     */
    public static List<Testbed> minimize(Minimization minimization, Collection<Testbed> in) {
        if (in==null) return null;
        List<Testbed> res = new ArrayList<>();
        for (Testbed tb : in) {
            res.add(new TestbedBuilder(tb).createMinimized(minimization));
        }
        return res;
    }
    /**
     * Single-object form of the list helper above, with the same null handling.
     */
    public static Testbed minimize(Minimization minimization, Testbed in) {
        if (in==null) return null;
        return new TestbedBuilder(in).createMinimized(minimization);
    }


    public String getLongName() {
        return longName;
    }

    public String getInterfaceUrl() {
        return interfaceUrl;
    }

    public String getPingHost() {
        return pingHost;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }

    public String getOtrsName() {
        return otrsName;
    }

    public String getDescription() {
        return description;
    }

    public String getGeniId() {
        return geniId;
    }

    public URI getGeniHref() {
        return geniHref;
    }

    /**
     * Returns the live list, so adding to it changes what create() uses.
     */
    @ReferenceListGetter(objectClass = TestbedCategory.class)
    public List<TestbedCategory> getCategories() {
        return categories;
    }

    public URI getResultsUri() {
        return resultsUri;
    }

    public URI getTestInstancesUri() {
        return testInstancesUri;
    }

    public String getColor() {
        return color;
    }

    public String getLogo() {
        return logo;
    }

    public String getNodesLocationVisualisationImageUrl() {
        return nodesLocationVisualisationImageUrl;
    }

    public String getNodesLocationVisualisationCoordinatesUrl() {
        return nodesLocationVisualisationCoordinatesUrl;
    }

    public Boolean getAllowLinks() {
        return allowLinks;
    }

    @ReferenceGetter(objectClass = Organisation.class)
    public Organisation getOrganisation() {
        return organisation;
    }

    @ReferenceListGetter(objectClass = Server.class)
    public List<Server> getServers() {
        return servers;
    }

    @ReferenceGetter(objectClass = Server.class,
            name = "defaultServer")
    public Server getDefaultServer() {
        return defaultServer;
    }

    @ReferenceListGetter(objectClass = Proxy.class)
    public List<Proxy> getProxies() {
        return proxies;
    }



    /**
     * Returns the builder's own list, which is the copy made by setServerBuilders or the list
     * grown by addServerBuilder.
     */
    @ReferenceListGetter(objectClass = Server.class, builderReference = true)
    public List<ServerBuilder> getServerBuilders() {
        return serverBuilders;
    }

    @ReferenceGetter(objectClass = Server.class,
            name = "defaultServer",
            builderReference = true
    )
    public ServerBuilder getDefaultServerBuilder() {
        return defaultServerBuilder;
    }

    @ReferenceListGetter(objectClass = Proxy.class, builderReference = true)
    public List<ProxyBuilder> getProxyBuilders() {
        return proxyBuilders;
    }


}
