/*
 * Holds a user, a flag map, a GtsConfig, resource classes, bindable and hidden servers and
 * triggered messages, and is written to and read from JSON by Jackson. Instances are made either
 * by Jackson through the @JsonCreator constructor or by JFedExperimenterGuiConfigBuilder, which
 * calls the same package-private constructor. Null fields are left out of the JSON, and an
 * "@context" key in the input is ignored.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json object for the jFed experimenter GUI configuration
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "guiconfig",
        builderClass = JFedExperimenterGuiConfigBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.NONE,
        idType = JsonLdObjectsMetaData.IdType.NONE
)
public class JFedExperimenterGuiConfig extends BasicLdObject {
    // Used only by toString to report serialization failures.
    private static final Logger LOG = LoggerFactory.getLogger(JFedExperimenterGuiConfig.class);

    private final UserInfo user;
    private final Map<String, Object> flags;
    private final GtsConfig gtsConfig;
    
    // Each of the four list fields is either null or an unmodifiable copy made in the constructor,
    // so later changes to the caller's collection do not reach this object.
    private final List<ResourceClass> resourceClasses;
    private final List<Server> bindableServers;
    private final List<Server> hideServers;
    private final List<TriggeredMessage> triggeredMessages;

    // Three of the lists are taken as any Collection so the builder can pass its sorted sets. Each
    // non-null one is copied into a new ArrayList in its iteration order and wrapped as
    // unmodifiable. user, flags and gtsConfig are kept as the given references, so the flag map
    // can still change through the caller's reference.
    @JsonCreator
    JFedExperimenterGuiConfig(
            @JsonProperty("user") UserInfo user,
            @JsonProperty("flags") Map<String, Object> flags,
            @JsonProperty("gtsConfig") GtsConfig gtsConfig,
            @JsonProperty("resourceClasses") Collection<ResourceClass> resourceClasses,
            @JsonProperty("bindableServers") Collection<Server> bindableServers,
            @JsonProperty("hideServers") Collection<Server> hideServers,
            @JsonProperty("triggeredMessages") List<TriggeredMessage> triggeredMessages) {
        this.user = user;
        this.flags = flags;
        this.gtsConfig = gtsConfig;
        this.resourceClasses = resourceClasses==null?null:Collections.unmodifiableList(new ArrayList<>(resourceClasses));
        this.bindableServers = bindableServers==null?null:Collections.unmodifiableList(new ArrayList<>(bindableServers));
        this.hideServers = hideServers==null?null:Collections.unmodifiableList(new ArrayList<>(hideServers));
        this.triggeredMessages = triggeredMessages==null?null:Collections.unmodifiableList(new ArrayList<>(triggeredMessages));
    }

    @JsonProperty
    public UserInfo getUser() {
        return user;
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
    public List<ResourceClass> getResourceClasses() {
        return resourceClasses;
    }
    // Servers are read with ServerListDeserializer and written with
    // NeverEmbedChildrenLinkListSerializer instead of Jackson's default handling. getHideServers
    // carries the same pair.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getBindableServers() {
        return bindableServers;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getHideServers() {
        return hideServers;
    }

    @JsonProperty
    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }
    
    
    
    // Builds a new ObjectMapper on each call and pretty-prints this object with the same Jackson
    // annotations. On a JsonProcessingException the error is logged and a message string is
    // returned instead of throwing.
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting JFedExperimenterGuiConfig to JSON", e);
            return "Exception converting JFedExperimenterGuiConfig to JSON: " + e.getMessage();
        }
    }
    
}
