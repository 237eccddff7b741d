/*
 * Holds one testbed's description as an immutable value that Jackson reads and writes as JSON-LD,
 * with links to its organisation, servers and proxies. Jackson builds instances through the
 * annotated constructor, which delegates to a field-by-field constructor. A second constructor,
 * meant for the builder, instead creates servers and proxies from their builders: it hands each
 * server builder this testbed first and picks the default server by matching ids. In every
 * constructor, categories are either copied into a sorted unmodifiable set or left null. Equality
 * and hashing cover the scalar fields, the URIs and the categories, but not the organisation,
 * servers, default server or proxies; ordering compares ids only.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName="testbed", uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType=JsonLdObjectsMetaData.IdType.PRIMARY, builderClass = TestbedBuilder.class)
public class Testbed extends PrimaryIdObject<String> implements Comparable {
    /**
     * Used only by toString, to report a failed JSON conversion.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Testbed.class);

    private final String longName;
    private final String interfaceUrl;
    private final String infoUrl;
    private final String helpUrl;
    private final String pingHost; //hostname
    private final String defaultComponentManagerUrn;
    private final String otrsName;
    private final String description;
    private final String geniId;
    private final URI geniHref;
    private final String color;
    private final String logo;
    private final String nodesLocationVisualisationImageUrl;
    private final String nodesLocationVisualisationCoordinatesUrl;
    private final Boolean allowLinks;
    /**
     * Either null or an unmodifiable set sorted by the categories' natural ordering; both
     * constructors enforce this.
     */
    private final SortedSet<TestbedCategory> categories;
    private final Organisation organisation;
    /**
     * When built from builders, this is always one of the entries in servers or null; the Jackson
     * path stores whatever was deserialized without checking membership.
     */
    private final Server defaultServer;
    /**
     * From the builder constructor this is an unmodifiable copy; from the Jackson path it is the
     * list as passed in, with no copy made.
     */
    private final List<Server> servers;
    private final List<Proxy> proxies;
    /**
     * Exposed in JSON under the key "results" rather than the field name.
     */
    private final URI resultsUri;
    /**
     * Exposed in JSON under the key "testInstances".
     */
    private final URI testInstancesUri;


    @JsonCreator
    Testbed(
            @JsonProperty("id") String id,
            @JsonProperty("longName") String longName,
            @JsonProperty("interfaceUrl") String interfaceUrl,
            @JsonProperty("pingHost") String pingHost,
            @JsonProperty("infoUrl") String infoUrl,
            @JsonProperty("helpUrl") String helpUrl,
            @JsonProperty("defaultComponentManagerUrn") String defaultComponentManagerUrn,
            @JsonProperty("otrsName") String otrsName,
            @JsonProperty("description") String description,
            @JsonProperty("geniId") String geniId,
            @JsonProperty("geniHref") URI geniHref,
            @JsonProperty("color") String color,
            @JsonProperty("logo") String logo,
            @JsonProperty("nodesLocationVisualisationImageUrl") String nodesLocationVisualisationImageUrl,
            @JsonProperty("nodesLocationVisualisationCoordinatesUrl") String nodesLocationVisualisationCoordinatesUrl,
            @JsonProperty("allowLinks") Boolean allowLinks,
            @JsonProperty("categories") Collection<TestbedCategory> categories,
            @JsonProperty("organisation") Organisation organisation,
            @JsonProperty("servers") List<Server> servers,
            @JsonProperty("defaultServer") Server defaultServer,
            @JsonProperty("proxies") List<Proxy> proxies,
            @JsonProperty("@id") URI uri,
            @JsonProperty("results") URI resultsUri,
            @JsonProperty("testInstances") URI testInstancesUri) {
        this(id,
                longName,
                interfaceUrl,
                pingHost,
                infoUrl,
                helpUrl,
                defaultComponentManagerUrn,
                otrsName,
                description,
                geniId,
                geniHref,
                color,
                logo,
                nodesLocationVisualisationImageUrl,
                nodesLocationVisualisationCoordinatesUrl,
                allowLinks,
                categories,
                organisation,
                servers,
                defaultServer,
                proxies,
                uri,
                resultsUri,
                testInstancesUri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Stores values as given, except categories. servers, defaultServer and proxies are kept by
     * reference, so their consistency (for example, whether defaultServer is in servers) is not
     * checked here.
     */
    Testbed(String id,
            String longName,
            String interfaceUrl,
            String pingHost,
            String infoUrl,
            String helpUrl,
            String defaultComponentManagerUrn,
            String otrsName,
            String description,
            String geniId,
            URI geniHref,
            String color,
            String logo,
            String nodesLocationVisualisationImageUrl,
            String nodesLocationVisualisationCoordinatesUrl,
            Boolean allowLinks,
            Collection<TestbedCategory> categories,
            Organisation organisation,
            List<Server> servers,
            Server defaultServer,
            List<Proxy> proxies,
            URI uri,
            URI resultsUri,
            URI testInstancesUri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        // The id, the "@id" URI and the embedding flag are owned and stored by the superclass.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);

        this.longName = longName;
        this.interfaceUrl = interfaceUrl;
        this.pingHost = pingHost;
        this.infoUrl = infoUrl;
        this.helpUrl = helpUrl;
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
        this.otrsName = otrsName;
        this.description = description;
        this.geniId = geniId;
        this.geniHref = geniHref;
        this.color = color;
        this.logo = logo;
        this.nodesLocationVisualisationImageUrl = nodesLocationVisualisationImageUrl;
        this.nodesLocationVisualisationCoordinatesUrl = nodesLocationVisualisationCoordinatesUrl;
        this.allowLinks = allowLinks;
        this.organisation = organisation;
        this.servers = servers;
        this.defaultServer = defaultServer;
        this.proxies = proxies;
        this.resultsUri = resultsUri;
        this.testInstancesUri = testInstancesUri;

        // Copying into a TreeSet sorts by the categories' ordering and merges entries that compare
        // as equal. If TestbedCategory is not comparable, the copy fails with ClassCastException.
        if(categories != null) {
            SortedSet<TestbedCategory> tmp = new TreeSet<>(categories);
            this.categories = Collections.unmodifiableSortedSet(tmp);
        } else {
            this.categories = null;
        }

    }

    /**
     * Constructor that can be called from a TestbedBuilder to create a new Testbed
     */
    Testbed(String id,
            List<ServerBuilder> serverBuilders,
            ServerBuilder defaultServerBuilder,
            List<ProxyBuilder> proxyBuilders,
            String longName,
            String interfaceUrl,
            String pingHost,
            String infoUrl,
            String helpUrl,
            String defaultComponentManagerUrn,
            String otrsName,
            String description,
            String geniId,
            URI geniHref,
            String color,
            String logo,
            String nodesLocationVisualisationImageUrl,
            String nodesLocationVisualisationCoordinatesUrl,
            Boolean allowLinks,
            Collection<TestbedCategory> categories,
            Organisation organisation,
            URI uri,
            URI resultsUri,
            URI testInstancesUri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        // Same superclass setup as the field-by-field constructor. The difference starts with
        // servers, which are created here rather than received.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);

        this.longName = longName;
        this.interfaceUrl = interfaceUrl;
        this.pingHost = pingHost;
        this.infoUrl = infoUrl;
        this.helpUrl = helpUrl;
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
        this.otrsName = otrsName;
        this.description = description;
        this.geniId = geniId;
        this.geniHref = geniHref;
        this.color = color;
        this.logo = logo;
        this.nodesLocationVisualisationImageUrl = nodesLocationVisualisationImageUrl;
        this.nodesLocationVisualisationCoordinatesUrl = nodesLocationVisualisationCoordinatesUrl;
        this.allowLinks = allowLinks;
        this.organisation = organisation;


        // Holds the created server whose id matches defaultServerBuilder's id. It stays null if no
        // builder is given or no id matches.
        Server newDefaultServer = null;

        if(serverBuilders != null) {
            List<Server> newServers = new ArrayList<>();
            for(ServerBuilder sb : serverBuilders) {
                // The builder receives this testbed before create, so each server can refer back
                // to it. At that moment servers, defaultServer, proxies, resultsUri,
                // testInstancesUri and categories are still unassigned, because they are set after
                // this loop.
                sb.setTestbed(this);
                Server server = sb.create();

                // The match is by id only, and both ids must be non-null. Example: for server
                // builders with ids 3, 5 and 7 and a default builder with id 5, the server created
                // from the second builder becomes the default.
                if(defaultServerBuilder != null) {
                    if (server.getId() != null &&
                            defaultServerBuilder.getId() != null &&
                            defaultServerBuilder.getId().equals(server.getId())) {
                        // Only checked when assertions are enabled. With assertions off, if two
                        // servers share the default id, the last one wins.
                        assert newDefaultServer == null : "multiple servers are default";
                        newDefaultServer = server;
                    }
                }

                newServers.add(server);
            }
            // Wraps a fresh list, so later changes to serverBuilders do not affect this testbed.
            this.servers = Collections.unmodifiableList(newServers);
        } else {
            this.servers = null;
        }

        // A default builder that matched nothing is rejected. This covers an id absent from the
        // list (for example 9 against 3, 5 and 7), a null id on either side, and a null
        // serverBuilders list.
        if(newDefaultServer == null && defaultServerBuilder != null) {
            throw new IllegalArgumentException("Default server " + defaultServerBuilder.getId() + " is not in list of servers.");
        }
        this.defaultServer = newDefaultServer;

        // Proxies get no back-reference and need no cross-check. Their order follows
        // proxyBuilders, and a null list stays null rather than becoming empty.
        if(proxyBuilders != null) {
            List<Proxy> newProxies = new ArrayList<>();
            for(ProxyBuilder proxyBuilder : proxyBuilders) {
                newProxies.add(proxyBuilder.create());
            }
            this.proxies = Collections.unmodifiableList(newProxies);
        } else {
            this.proxies = null;
        }


        this.resultsUri = resultsUri;
        this.testInstancesUri = testInstancesUri;

        if(categories != null) {
            SortedSet<TestbedCategory> tmp = new TreeSet<>(categories);
            this.categories = Collections.unmodifiableSortedSet(tmp);
        } else {
            this.categories = null;
        }

    }

    ///////////////////////////////////////////////////////
    /// field getter /////////////////////////////////////
    /////////////////////////////////////////////////////

    @JsonProperty
    public String getLongName() {
        return longName;
    }

    @JsonProperty
    public String getInterfaceUrl() {
        return interfaceUrl;
    }

    @JsonProperty
    public String getPingHost() {
        return pingHost;
    }

    @JsonProperty
    public String getInfoUrl() {
        return infoUrl;
    }

    @JsonProperty
    public String getHelpUrl() {
        return helpUrl;
    }

    @JsonProperty
    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }

    /**
     * Marked ignored so that only the raw URN string appears in JSON.
     */
    @JsonIgnore
    public GeniUrn getDefaultComponentManagerAsGeniUrn() {

        // A missing URN yields null instead of an exception.
        if(defaultComponentManagerUrn == null)
            return null;

        // The string is parsed again on every call. A parse failure becomes an unchecked
        // RuntimeException whose message carries the bad value but not the original exception.
        try {
            return new GeniUrn(defaultComponentManagerUrn);
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new RuntimeException("Testbed has invalid defaultComponentManagerUrn\""+defaultComponentManagerUrn+"\"");
        }
    }

    @JsonProperty
    public String getOtrsName() {
        return otrsName;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getGeniId() {
        return geniId;
    }

    @JsonProperty
    public URI getGeniHref() {
        return geniHref;
    }

    /**
     * Ignored in JSON; derived from geniHref.
     */
    @JsonIgnore
    public String getGeniHrefAsString() {
        // toASCIIString escapes any non-ASCII characters in the URI. Null stays null.
        return geniHref==null?null:geniHref.toASCIIString();
    }

    @JsonProperty
    public String getColor() {
        return color;
    }

    @JsonProperty
    public String getLogo() {
        return logo;
    }

    public String getNodesLocationVisualisationImageUrl() { return this.nodesLocationVisualisationImageUrl; }

    public String getNodesLocationVisualisationCoordinatesUrl() { return this.nodesLocationVisualisationCoordinatesUrl; }

    public Boolean getAllowLinks() { return this.allowLinks; }

    /**
     * Read with a custom deserializer and written as a parent link, so the organisation is not
     * serialized through its own getters here.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.OrganisationDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Organisation getOrganisation() {
        return organisation;
    }
    /**
     * Convenience for callers that only need the organisation's id. It does not appear in JSON.
     */
    @JsonIgnore
    public String getOrganisationId() {
        return organisation==null?null:organisation.getId();
    }

    /**
     * Written as a list of child links and read back by a matching list deserializer.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Server> getServers() {
        return servers;
    }

    /**
     * Written as a child link that is never embedded, even when servers are embedded, so the
     * default server is only referenced.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Server getDefaultServer() {
        return defaultServer;
    }

    /**
     * Null when there is no default server; otherwise that server's own id.
     */
    @JsonIgnore
    public Integer getDefaultServerId() {
        return defaultServer==null?null:defaultServer.getId();
    }

    @JsonProperty
    public List<Proxy> getProxies() {
        return proxies;
    }

    @JsonProperty
    public SortedSet<TestbedCategory> getCategories() {
        return this.categories;
    }

    /**
     * Example: categories with ids 4, null and 2 give {2, 4}. Null ids are dropped and equal ids
     * collapse. When categories is null, the result is the immutable empty sorted set; otherwise
     * it is a new mutable TreeSet.
     */
    @JsonIgnore
    public SortedSet<Integer> getCategoryIds() {
        if(this.categories == null)
            return Collections.emptySortedSet();
        return this.categories.stream()
                .map(PrimaryIdObject::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Works like getCategoryIds but on names. Null names are dropped, and two categories with the
     * same name yield one entry, sorted alphabetically.
     */
    @JsonIgnore
    public SortedSet<String> getCategoryNames() {
        if(this.categories == null)
            return Collections.emptySortedSet();
        return this.categories.stream()
                .map(TestbedCategory::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @JsonProperty("results")
    public URI getResultsUri() {
        return resultsUri;
    }

    @JsonProperty("testInstances")
    public URI getTestInstancesUri() {
        return testInstancesUri;
    }

    /////////////////////////////////////////////////
    /// equals & hashCode & toString ///////////////
    ///////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        // Compares the scalar fields, the URIs, the categories, and the superclass id and uri.
        // Testbeds that differ only in organisation, servers, defaultServer or proxies are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Testbed testbed = (Testbed) o;

        // Each check treats two nulls as equal and a null against a non-null as unequal.
        if (categories != null ? !categories.equals(testbed.categories) : testbed.categories != null) return false;
        if (defaultComponentManagerUrn != null ? !defaultComponentManagerUrn.equals(testbed.defaultComponentManagerUrn) : testbed.defaultComponentManagerUrn != null)
            return false;
        if (description != null ? !description.equals(testbed.description) : testbed.description != null) return false;
        if (geniHref != null ? !geniHref.equals(testbed.geniHref) : testbed.geniHref != null) return false;
        if (geniId != null ? !geniId.equals(testbed.geniId) : testbed.geniId != null) return false;
        if (helpUrl != null ? !helpUrl.equals(testbed.helpUrl) : testbed.helpUrl != null) return false;
        if (interfaceUrl != null ? !interfaceUrl.equals(testbed.interfaceUrl) : testbed.interfaceUrl != null)
            return false;
        if (infoUrl != null ? !infoUrl.equals(testbed.infoUrl) : testbed.infoUrl != null)
            return false;
        if (longName != null ? !longName.equals(testbed.longName) : testbed.longName != null) return false;
        if (otrsName != null ? !otrsName.equals(testbed.otrsName) : testbed.otrsName != null) return false;
        if (pingHost != null ? !pingHost.equals(testbed.pingHost) : testbed.pingHost != null) return false;
        if (allowLinks != null ? !allowLinks.equals(testbed.allowLinks) : testbed.allowLinks != null)
            return false;
        if (nodesLocationVisualisationCoordinatesUrl != null ? !nodesLocationVisualisationCoordinatesUrl.equals(testbed.nodesLocationVisualisationCoordinatesUrl) : testbed.nodesLocationVisualisationCoordinatesUrl != null) return false;
        if (nodesLocationVisualisationImageUrl != null ? !nodesLocationVisualisationImageUrl.equals(testbed.nodesLocationVisualisationImageUrl) : testbed.nodesLocationVisualisationImageUrl != null)
            return false;
        if (color != null ? !color.equals(testbed.color) : testbed.color != null) return false;
        if (logo != null ? !logo.equals(testbed.logo) : testbed.logo != null) return false;
        if (id != null ? !id.equals(testbed.id) : testbed.id != null) return false;
        if (uri != null ? !uri.equals(testbed.uri) : testbed.uri != null) return false;
        if (resultsUri != null ? !resultsUri.equals(testbed.resultsUri) : testbed.resultsUri != null) return false;
        if (testInstancesUri != null ? !testInstancesUri.equals(testbed.testInstancesUri) : testbed.testInstancesUri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same fields equals compares, so equal testbeds always hash alike. Each
        // step multiplies the running value by 31 and adds the next field's hash, with 0 for null.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (longName != null ? longName.hashCode() : 0);
        result = 31 * result + (interfaceUrl != null ? interfaceUrl.hashCode() : 0);
        result = 31 * result + (pingHost != null ? pingHost.hashCode() : 0);
        result = 31 * result + (infoUrl != null ? infoUrl.hashCode() : 0);
        result = 31 * result + (helpUrl != null ? helpUrl.hashCode() : 0);
        result = 31 * result + (defaultComponentManagerUrn != null ? defaultComponentManagerUrn.hashCode() : 0);
        result = 31 * result + (otrsName != null ? otrsName.hashCode() : 0);
        result = 31 * result + (allowLinks != null ? allowLinks.hashCode() : 0);
        result = 31 * result + (nodesLocationVisualisationCoordinatesUrl != null ? nodesLocationVisualisationCoordinatesUrl.hashCode() : 0);
        result = 31 * result + (nodesLocationVisualisationImageUrl != null ? nodesLocationVisualisationImageUrl.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (logo != null ? logo.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (geniId != null ? geniId.hashCode() : 0);
        result = 31 * result + (geniHref != null ? geniHref.hashCode() : 0);
        // The categories set hashes as the sum of its elements' hashes, so its iteration order
        // does not matter.
        result = 31 * result + (categories != null ? categories.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode(): 0);
        result = 31 * result + (resultsUri != null ? resultsUri.hashCode() : 0);
        result = 31 * result + (testInstancesUri != null ? testInstancesUri.hashCode() : 0);
        return result;
    }


    @Override
    public String toString() {
        // A new default ObjectMapper is built on every call. It pretty-prints a minimized copy in
        // which the parent and children are fully embedded.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN, this));
        } catch (JsonProcessingException e) {
            // Conversion errors never escape: they are logged with the stack trace and described
            // in the returned string.
            LOG.error("Exception converting Testbed " + getId() + " to JSON", e);
            return "Exception converting Testbed " + getId() + " to JSON: " + e.getMessage();
        }
    }


    /**
     * Natural String order is lexicographic, so ids "wall10" and "wall9" sort with "wall10" first.
     * It throws NullPointerException if either id is null.
     */
    @SuppressWarnings("all")
    private static final Comparator<String> ID_COMP = Comparator.naturalOrder();

    @Override
    public int compareTo(Object o) {
        // Only enforced when assertions are enabled. Otherwise a non-Testbed argument fails with
        // ClassCastException at the cast below.
        assert o instanceof Testbed;
        // Orders by id alone, so two testbeds with the same id compare as 0 even if equals returns
        // false.
        return ID_COMP.compare(getId(), ((Testbed)o).getId());
    }
}
