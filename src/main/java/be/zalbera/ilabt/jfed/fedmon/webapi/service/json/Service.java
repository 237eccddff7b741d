/*
 * Holds an immutable JSON-LD object for one service reachable on a Server, keyed by an Integer
 * primary id, with its api, api version, url and urn. Jackson's creator takes the serialization
 * mode from JsonLdObjectsMetaData, while the package-private full constructor lets other code
 * choose it. The server is written as a parent link. equals and hashCode use the id, the URI and
 * the four strings, but not the server.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "service", builderClass = ServiceBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Service extends PrimaryIdObject<Integer> {
    /**
     * Used only by toString's error path.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Service.class);

    private final Server server;

    private final String api;
    private final String apiVersion;
    private final String url;
    private final String urn;

    /**
     * Lets other package code choose whether this object is serialized as an embedded object.
     */
    Service(Integer id, Server server, String api, String apiVersion, String url, String urn, URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.server = server;
        this.api = api;
        this.apiVersion = apiVersion;
        this.url = url;
        this.urn = urn;
    }


    /**
     * Jackson's entry point. It passes the mode flag from JsonLdObjectsMetaData and otherwise
     * delegates to the full constructor.
     */
    @JsonCreator
    Service(
            @JsonProperty("id") Integer id,
            @JsonProperty("server") Server server,
            @JsonProperty("api") String api,
            @JsonProperty("apiVersion") String apiVersion,
            @JsonProperty("url") String url,
            @JsonProperty("urn") String urn,
            @JsonProperty("@id") URI uri) {
        this(id, server, api, apiVersion, url, urn, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }





    /**
     * ParentLinkSerializer writes the server and ServerDeserializer reads it back; change them
     * together.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Server getServer() {
        return server;
    }

    /**
     * Ignored by Jackson; returns null when there is no server.
     */
    @JsonIgnore
    public Integer getServerId() {
        return server == null ? null : server.getId();
    }

    @JsonProperty
    public String getApi() {
        return api;
    }

    @JsonProperty
    public String getApiVersion() {
        return apiVersion;
    }

    @JsonProperty
    public String getUrl() {
        return url;
    }

    @JsonProperty
    public String getUrn() {
        return urn;
    }

    /**
     * Parses the urn on every call, and a null urn gives null. A parse failure becomes an
     * unchecked RuntimeException naming the service id and the urn text.
     */
    @JsonIgnore
    public GeniUrn getUrnAsGeniUrn() {
        if (urn == null)
            return null;
        try {
            return new GeniUrn(urn);
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new RuntimeException("Service " + getId() + " has invalid urn \"" + urn + "\"");
        }
    }



    /**
     * The id and uri fields are inherited from PrimaryIdObject. The server is not compared, so two
     * services that differ only by server are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Service service = (Service) o;

        if (api != null ? !api.equals(service.api) : service.api != null) return false;
        if (apiVersion != null ? !apiVersion.equals(service.apiVersion) : service.apiVersion != null) return false;
        if (id != null ? !id.equals(service.id) : service.id != null) return false;
        if (uri != null ? !uri.equals(service.uri) : service.uri != null) return false;
        if (url != null ? !url.equals(service.url) : service.url != null) return false;
        if (urn != null ? !urn.equals(service.urn) : service.urn != null) return false;

        return true;
    }

    /**
     * Uses the same six fields as equals, in a different order, so equal services hash alike.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (api != null ? api.hashCode() : 0);
        result = 31 * result + (apiVersion != null ? apiVersion.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (urn != null ? urn.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    /**
     * Serializes the FULL_WITH_LINK_IDS minimized form from ServiceBuilder rather than this object
     * itself. On failure it logs the error and returns the message with the id.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS, this));
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + getClass().getSimpleName() + " " + id + " to JSON", e);
            return "Exception converting " + getClass().getSimpleName() + " " + id + " to JSON: " + e.getMessage();
        }
    }
}
