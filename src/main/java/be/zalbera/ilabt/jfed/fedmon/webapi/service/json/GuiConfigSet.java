/*
 * Holds one GUI configuration set as an immutable JSON-LD object with a primary string id: a list
 * of servers to bind, a list of servers to hide, a free-form flags map, a GTS config and triggered
 * messages. Jackson builds it through the annotated constructor and writes it back through the
 * getters, leaving null fields out of the output. The two server lists go through custom link
 * serializers and deserializers. equals, hashCode and toString cover every own field plus the id
 * and uri that the superclass keeps.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One GUI config set (a row of configset). JFedExperimenterGuiConfig is the merge of the config
 * sets of a user.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "guiconfigset",
        builderClass = GuiConfigSetBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class GuiConfigSet extends PrimaryIdObject<String> {
    // Used only by toString, when turning the object into JSON fails.
    private static final Logger LOG = LoggerFactory.getLogger(GuiConfigSet.class);

    private final List<Server> bindableServers;
    private final List<Server> hideServers;
    // Values are arbitrary JSON, which Jackson maps to its default Java types such as maps, lists,
    // strings, numbers and booleans; unlike the lists, the map is stored as passed in.
    private final Map<String, Object> flags;
    private final GtsConfig gtsConfig;
    private final List<TriggeredMessage> triggeredMessages;

    // Package-private, so only Jackson (through the JsonCreator annotation) and code in this
    // package can create instances.
    @JsonCreator
    GuiConfigSet(
            @JsonProperty("id") String id,
            @JsonProperty("bindableServers") List<Server> bindableServers,
            @JsonProperty("hideServers") List<Server> hideServers,
            @JsonProperty("flags") Map<String, Object> flags,
            @JsonProperty("gtsConfig") GtsConfig gtsConfig,
            @JsonProperty("triggeredMessages") List<TriggeredMessage> triggeredMessages,
            @JsonProperty("@id") URI uri) {
        // The superclass stores id and uri; equals and hashCode below read them as the fields id
        // and uri.
        super(id, uri);
        // Read-only copies; null stays null and is left out of the JSON.
        this.bindableServers = bindableServers == null ? null : Collections.unmodifiableList(new ArrayList<>(bindableServers));
        this.hideServers = hideServers == null ? null : Collections.unmodifiableList(new ArrayList<>(hideServers));
        this.flags = flags;
        this.gtsConfig = gtsConfig;
        this.triggeredMessages = triggeredMessages == null ? null : Collections.unmodifiableList(new ArrayList<>(triggeredMessages));
    }

    // Servers are written as links only, as in JFedExperimenterGuiConfig.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getBindableServers() {
        // Callers get the unmodifiable copy, so add or remove on it throws
        // UnsupportedOperationException.
        return bindableServers;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getHideServers() {
        return hideServers;
    }

    @JsonProperty
    public Map<String, Object> getFlags() {
        return flags;
    }

    @JsonProperty
    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }

    @JsonProperty
    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the five own fields plus id and uri, with null equal only to null; lists
        // compare element by element in order using Server.equals, so the same servers in another
        // order make two sets unequal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GuiConfigSet that = (GuiConfigSet) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (bindableServers != null ? !bindableServers.equals(that.bindableServers) : that.bindableServers != null)
            return false;
        if (hideServers != null ? !hideServers.equals(that.hideServers) : that.hideServers != null) return false;
        if (flags != null ? !flags.equals(that.flags) : that.flags != null) return false;
        if (gtsConfig != null ? !gtsConfig.equals(that.gtsConfig) : that.gtsConfig != null) return false;
        if (triggeredMessages != null ? !triggeredMessages.equals(that.triggeredMessages) : that.triggeredMessages != null)
            return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same seven values as equals, in the same order, with a null counting as 0.
        // Example: a set with only id "a" gives 97, then six steps of times 31 plus 0, so 97 ×
        // 31^6, wrapping on int overflow.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (bindableServers != null ? bindableServers.hashCode() : 0);
        result = 31 * result + (hideServers != null ? hideServers.hashCode() : 0);
        result = 31 * result + (flags != null ? flags.hashCode() : 0);
        result = 31 * result + (gtsConfig != null ? gtsConfig.hashCode() : 0);
        result = 31 * result + (triggeredMessages != null ? triggeredMessages.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A new mapper with default settings on every call, so the class annotations alone decide
        // the pretty-printed output.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Logs and returns an error text instead of throwing, so toString never passes the
            // exception on.
            LOG.error("Exception converting GuiConfigSet " + id + " to JSON", e);
            return "Exception converting GuiConfigSet " + id + " to JSON: " + e.getMessage();
        }
    }
}
