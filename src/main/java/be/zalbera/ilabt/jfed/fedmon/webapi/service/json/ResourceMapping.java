/*
 * Links one resource id to one resource class within one config set, as an immutable JSON-LD
 * object without an id or uri of its own. Jackson builds it from the three properties and writes
 * them back, leaving out any that are null. Equality and hashing use exactly these three values,
 * so a mapping is identified by them alone.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a resource to a resource class within a GUI config set (a row of
 * resourceclass_resource_map). The three ids together are its key; it has no uri.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "resourcemapping",
        builderClass = ResourceMappingBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.NONE,
        idType = JsonLdObjectsMetaData.IdType.NONE
)
public class ResourceMapping extends BasicLdObject {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceMapping.class);

    // Integer rather than int, so a missing resourceId stays null instead of becoming 0.
    private final Integer resourceId;
    private final String resourceClassId;
    private final String configSetId;

    // Package-private: only Jackson and code in this package create mappings.
    @JsonCreator
    ResourceMapping(
            @JsonProperty("resourceId") Integer resourceId,
            @JsonProperty("resourceClassId") String resourceClassId,
            @JsonProperty("configSetId") String configSetId) {
        this.resourceId = resourceId;
        this.resourceClassId = resourceClassId;
        this.configSetId = configSetId;
    }

    @JsonProperty
    public Integer getResourceId() {
        return resourceId;
    }

    @JsonProperty
    public String getResourceClassId() {
        return resourceClassId;
    }

    @JsonProperty
    public String getConfigSetId() {
        return configSetId;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when all three ids match, with null equal only to null; for example (5, "x",
        // "c") equals another (5, "x", "c") but not (5, "x", null).
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResourceMapping that = (ResourceMapping) o;

        if (resourceId != null ? !resourceId.equals(that.resourceId) : that.resourceId != null) return false;
        if (resourceClassId != null ? !resourceClassId.equals(that.resourceClassId) : that.resourceClassId != null)
            return false;
        if (configSetId != null ? !configSetId.equals(that.configSetId) : that.configSetId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: resourceId 5 with both strings null gives 5, then 31 × 5 + 0 = 155, then 31 ×
        // 155 + 0 = 4805.
        int result = resourceId != null ? resourceId.hashCode() : 0;
        result = 31 * result + (resourceClassId != null ? resourceClassId.hashCode() : 0);
        result = 31 * result + (configSetId != null ? configSetId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Pretty-printed JSON from a new default mapper.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Logs and returns an error text, so toString does not throw.
            LOG.error("Exception converting ResourceMapping to JSON", e);
            return "Exception converting ResourceMapping to JSON: " + e.getMessage();
        }
    }
}
