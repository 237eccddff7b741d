/*
 * Describes one server of a testbed as an immutable JSON-LD object with a primary integer id. It
 * holds identity and certificate data, URLs, a Location, links to services (SCS, user
 * authentication, its own services and a default AM service), free-form flags and its parent
 * testbed. Jackson goes through the annotated constructor; ServerBuilder uses the third one, which
 * builds the services with this server as their parent and picks the default AM service among
 * them. Getters marked JsonIgnore give flat values such as ids, comma-separated ids and the
 * encoded location. equals and hashCode cover only the server's own data and the testbed id, and
 * toString prints a minimized copy.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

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
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server of a testbed, with the services (APIs) it offers.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "server",
        builderClass = ServerBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class Server extends PrimaryIdObject<Integer> {
    /**
     * Used only when serialization in toString or toStringWithoutMinimize fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Server.class);

    /**
     * A flag as stored in a server's flags, by its JSON text.
     */
    public enum Flag {
        ;

        private final String jsonText;

        Flag(String jsonText) {
            this.jsonText = jsonText;
        }

        public String getJsonText() {
            return jsonText;
        }
    }

    private final String name;
    private final String certificateChain;
    private final String allowedCertificateAlias;
    private final String serverType;
    private final String urnTld;
    private final String baseUrl;
    private final Location location;
    /**
     * scs and userAuth are written as links only, through their getters' serializers; services
     * holds this server's own services.
     */
    private final List<Service> scs;
    private final Service defaultScs;
    private final List<Service> userAuth;
    private final Service defaultUserAuth;
    /**
     * Stored as passed; in equals the collection type matters, because under the collection
     * contracts a List never equals a Set with the same elements.
     */
    private final Collection<String> flags;
    /**
     * Parent testbed; equals and hashCode use only its id.
     */
    private final Testbed testbed;
    private final List<Service> services;
    private final Service defaultAMService;
    private final String defaultComponentManagerUrn;

    /**
     * Package-private: only Jackson and code in this package can call it.
     */
    @JsonCreator
    Server(
            @JsonProperty("id") Integer id,
            @JsonProperty("name") String name,
            @JsonProperty("certificateChain") String certificateChain,
            @JsonProperty("allowedCertificateAlias") String allowedCertificateAlias,
            @JsonProperty("serverType") String serverType,
            @JsonProperty("urnTld") String urnTld,
            @JsonProperty("baseUrl") String baseUrl,
            @JsonProperty("location") Location location,
            @JsonProperty("scs") List<Service> scs,
            @JsonProperty("defaultScs") Service defaultScs,
            @JsonProperty("userAuth") List<Service> userAuth,
            @JsonProperty("defaultUserAuth") Service defaultUserAuth,
            @JsonProperty("flags") Collection<String> flags,
            @JsonProperty("testbed") Testbed testbed,
            @JsonProperty("services") List<Service> services,
            @JsonProperty("defaultAMService") Service defaultAMService,
            @JsonProperty("defaultComponentManagerUrn") String defaultComponentManagerUrn,
            @JsonProperty("@id") URI uri) {
        // Adds only the embedding flag, which the metadata helper supplies for every
        // Jackson-created server.
        this(id, name, certificateChain, allowedCertificateAlias, serverType, urnTld, baseUrl, location,
                scs, defaultScs, userAuth, defaultUserAuth, flags,
                testbed, services, defaultAMService, defaultComponentManagerUrn,
                uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Server(Integer id,
           String name,
           String certificateChain,
           String allowedCertificateAlias,
           String serverType,
           String urnTld,
           String baseUrl,
           Location location,
           List<Service> scs,
           Service defaultScs,
           List<Service> userAuth,
           Service defaultUserAuth,
           Collection<String> flags,
           Testbed testbed,
           List<Service> services,
           Service defaultAMService,
           String defaultComponentManagerUrn,
           URI uri,
           boolean serializeInfo_SerializeAsEmbeddedObject) {
        // The superclass keeps the id, the uri and whether to serialize as an embedded object.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.certificateChain = certificateChain;
        this.allowedCertificateAlias = allowedCertificateAlias;
        this.serverType = serverType;
        this.urnTld = urnTld;
        this.baseUrl = baseUrl;
        this.location = location;
        // The lists are stored as passed, without copying.
        this.scs = scs;
        this.defaultScs = defaultScs;
        this.userAuth = userAuth;
        this.defaultUserAuth = defaultUserAuth;
        this.flags = flags;
        this.testbed = testbed;
        this.services = services;
        this.defaultAMService = defaultAMService;
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
    }

    /**
     * Constructor for ServerBuilder: each service builder is pointed at this server and built
     * here. The default AM service is the built service with the default builder's id; when none
     * matches, it is built from the default builder itself.
     */
    Server(Integer id,
           List<ServiceBuilder> serviceBuilders,
           ServiceBuilder defaultAMServiceBuilder,
           String defaultComponentManagerUrn,
           String name,
           String certificateChain,
           String allowedCertificateAlias,
           String serverType,
           String urnTld,
           String baseUrl,
           Location location,
           List<Service> scs,
           Service defaultScs,
           List<Service> userAuth,
           Service defaultUserAuth,
           Collection<String> flags,
           Testbed testbed,
           URI uri,
           boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.certificateChain = certificateChain;
        this.allowedCertificateAlias = allowedCertificateAlias;
        this.serverType = serverType;
        this.urnTld = urnTld;
        this.baseUrl = baseUrl;
        this.location = location;
        this.scs = scs;
        this.defaultScs = defaultScs;
        this.userAuth = userAuth;
        this.defaultUserAuth = defaultUserAuth;
        this.flags = flags;
        this.testbed = testbed;
        // The plain fields are assigned before the services are built, so each service created
        // below can read this server's data; services and defaultAMService are set last.
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;

        Service newDefaultAMService = null;
        // A null builder list leaves services null, so it is left out of the JSON; an empty list
        // gives an empty unmodifiable one.
        if (serviceBuilders != null) {
            List<Service> newServices = new ArrayList<>();
            for (ServiceBuilder serviceBuilder : serviceBuilders) {
                // The parent is set before create, so each built service holds this server.
                serviceBuilder.setServer(this);
                Service service = serviceBuilder.create();
                // Example: builders with ids 4 and 9 and a default builder with id 9 make the
                // second built service the default, the same instance that sits in services. The
                // ids are compared with equals as Integer objects. A service with a null id never
                // matches, and when two built services share the id, the later one wins.
                if (defaultAMServiceBuilder != null && service.getId() != null && service.getId().equals(defaultAMServiceBuilder.getId()))
                    newDefaultAMService = service;
                newServices.add(service);
            }
            this.services = Collections.unmodifiableList(newServices);
        } else {
            this.services = null;
        }
        // Example: a default builder with id 12 that is not among the builders, or a null builder
        // list, gets its own Service from that builder. This constructor does not call setServer
        // on it, so it keeps whatever server the builder already had.
        if (newDefaultAMService == null && defaultAMServiceBuilder != null)
            newDefaultAMService = defaultAMServiceBuilder.create();
        this.defaultAMService = newDefaultAMService;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getCertificateChain() {
        return certificateChain;
    }

    @JsonProperty
    public String getAllowedCertificateAlias() {
        return allowedCertificateAlias;
    }

    @JsonProperty
    public String getServerType() {
        return serverType;
    }

    @JsonProperty
    public String getUrnTld() {
        return urnTld;
    }

    @JsonProperty
    public String getBaseUrl() {
        return baseUrl;
    }

    @JsonProperty
    public Location getLocation() {
        return location;
    }

    /**
     * The form stored in the "coordinates" column; null when there is no location.
     */
    @JsonIgnore
    public String getLocationEncodedAsString() {
        // Example: a location with only country "BE" gives {"country":"BE"}, because Location
        // leaves null fields out.
        return location == null ? null : location.encodeToString();
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Service> getScs() {
        return scs;
    }

    @JsonIgnore
    public String getScsIdsCsv() {
        // Format and null rules are those of idsCsv below.
        return idsCsv(scs);
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Service getDefaultScs() {
        return defaultScs;
    }

    @JsonIgnore
    public Integer getDefaultScsId() {
        // Null both when there is no default SCS and when it has no id.
        return defaultScs == null ? null : defaultScs.getId();
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Service> getUserAuth() {
        return userAuth;
    }

    @JsonIgnore
    public String getUserAuthIdsCsv() {
        // Same format as getScsIdsCsv, for the userAuth list.
        return idsCsv(userAuth);
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Service getDefaultUserAuth() {
        return defaultUserAuth;
    }

    @JsonIgnore
    public Integer getDefaultUserAuthId() {
        return defaultUserAuth == null ? null : defaultUserAuth.getId();
    }

    @JsonProperty
    public Collection<String> getFlags() {
        return flags;
    }

    /**
     * Comma-separated flags, split again into an array by the SQL; null when there are no flags.
     */
    @JsonIgnore
    public String getFlagsAsString() {
        // Example: flags "a" and "b" give "a,b"; an empty collection gives an empty string, not
        // null.
        return flags == null ? null : String.join(",", flags);
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Testbed getTestbed() {
        return testbed;
    }

    @JsonIgnore
    public String getTestbedId() {
        // Null both for no testbed and for a testbed without an id.
        return testbed == null ? null : testbed.getId();
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Service> getServices() {
        return services;
    }

    /**
     * Always written as a link; its full data is in the services list.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Service getDefaultAMService() {
        return defaultAMService;
    }

    @JsonIgnore
    public Integer getDefaultAMServiceId() {
        // Null when there is no default AM service or when it has no id.
        return defaultAMService == null ? null : defaultAMService.getId();
    }

    @JsonProperty
    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }

    /**
     * Ids of the services, comma-separated; services without id are left out. Null for a null
     * list.
     */
    private static String idsCsv(List<Service> services) {
        // Example: services with ids 3, null and 12 give "3,12"; an empty list, or a list whose
        // services all lack ids, gives an empty string, not null.
        if (services == null)
            return null;
        return services.stream()
                .map(Service::getId)
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * Compares the own fields and the testbed by id. Services and the service links are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        // Two servers that differ only in scs, defaultScs, userAuth, defaultUserAuth, services or
        // defaultAMService are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Server server = (Server) o;

        if (id != null ? !id.equals(server.id) : server.id != null) return false;
        if (name != null ? !name.equals(server.name) : server.name != null) return false;
        if (certificateChain != null ? !certificateChain.equals(server.certificateChain) : server.certificateChain != null)
            return false;
        if (allowedCertificateAlias != null ? !allowedCertificateAlias.equals(server.allowedCertificateAlias) : server.allowedCertificateAlias != null)
            return false;
        if (serverType != null ? !serverType.equals(server.serverType) : server.serverType != null) return false;
        if (urnTld != null ? !urnTld.equals(server.urnTld) : server.urnTld != null) return false;
        if (baseUrl != null ? !baseUrl.equals(server.baseUrl) : server.baseUrl != null) return false;
        if (location != null ? !location.equals(server.location) : server.location != null) return false;
        if (flags != null ? !flags.equals(server.flags) : server.flags != null) return false;
        // Compares through getTestbedId, so Testbed.equals is never called, and no testbed matches
        // a testbed without an id.
        if (getTestbedId() != null ? !getTestbedId().equals(server.getTestbedId()) : server.getTestbedId() != null)
            return false;
        if (defaultComponentManagerUrn != null ? !defaultComponentManagerUrn.equals(server.defaultComponentManagerUrn) : server.defaultComponentManagerUrn != null)
            return false;
        return uri != null ? uri.equals(server.uri) : server.uri == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve values as equals, in the same order, so equal servers get equal
        // hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (certificateChain != null ? certificateChain.hashCode() : 0);
        result = 31 * result + (allowedCertificateAlias != null ? allowedCertificateAlias.hashCode() : 0);
        result = 31 * result + (serverType != null ? serverType.hashCode() : 0);
        result = 31 * result + (urnTld != null ? urnTld.hashCode() : 0);
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (flags != null ? flags.hashCode() : 0);
        result = 31 * result + (getTestbedId() != null ? getTestbedId().hashCode() : 0);
        result = 31 * result + (defaultComponentManagerUrn != null ? defaultComponentManagerUrn.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    /**
     * Serializes a FULL_WITH_LINK_IDS copy.
     */
    @Override
    public String toString() {
        // A new mapper with default settings on each call.
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Writes the copy that ServerBuilder.minimize returns for FULL_WITH_LINK_IDS, not this
            // object itself.
            return mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS, this));
        } catch (JsonProcessingException e) {
            // Logs and returns an error text, so toString does not throw.
            LOG.error("Exception converting Server " + getId() + " to JSON", e);
            return "Exception converting Server " + getId() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * Serializes this object as it is, without minimizing it first.
     */
    public String toStringWithoutMinimize() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // No minimized copy is made here, so the getters' own link serializers alone decide
            // how the services and testbed appear.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Same fallback as toString: log, then return an error text.
            LOG.error("Exception converting Server " + getId() + " to JSON", e);
            return "Exception converting Server " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
