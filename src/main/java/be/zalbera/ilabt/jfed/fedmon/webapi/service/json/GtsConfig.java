/*
 * An immutable value type for the GTS settings. Jackson builds it through the @JsonCreator
 * constructor, which copies the three lists, and writes it back through the getters, leaving out
 * null lists. ExternalDomain and VlanInfo keep their JSON objects as opaque maps through
 * PropertiesObject, so fields that no class here models survive a read and write unchanged. equals
 * and hashCode compare the three lists by value, and toString renders the pretty-printed JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GTS settings of a GUI config set, stored as JSON in the "gts" column of configset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "gtsconfig",
        builderClass = GtsConfigBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.NONE,
        idType = JsonLdObjectsMetaData.IdType.NONE
)
public class GtsConfig extends BasicLdObject {
    // Shared by the outer and nested toString methods to log serialization failures.
    private static final Logger LOG = LoggerFactory.getLogger(GtsConfig.class);

    private final List<String> locations;
    private final List<ExternalDomain> externalDomains;
    private final List<VlanInfo> gtsToFed4FIREVlans;

    // This constructor is package-private, so code outside this package cannot call it directly,
    // while Jackson still uses it for deserialization.
    @JsonCreator
    GtsConfig(
            @JsonProperty("locations") List<String> locations,
            @JsonProperty("externalDomains") List<ExternalDomain> externalDomains,
            @JsonProperty("gtsToFed4FIREVlans") List<VlanInfo> gtsToFed4FIREVlans) {
        // Read-only copies; null stays null and is left out of the JSON.
        this.locations = locations == null ? null : Collections.unmodifiableList(new ArrayList<>(locations));
        this.externalDomains = externalDomains == null ? null : Collections.unmodifiableList(new ArrayList<>(externalDomains));
        this.gtsToFed4FIREVlans = gtsToFed4FIREVlans == null ? null : Collections.unmodifiableList(new ArrayList<>(gtsToFed4FIREVlans));
    }

    // Returns the unmodifiable copy, so a caller's add or set throws
    // UnsupportedOperationException.
    @JsonProperty
    public List<String> getLocations() {
        return locations;
    }

    @JsonProperty
    public List<ExternalDomain> getExternalDomains() {
        return externalDomains;
    }

    @JsonProperty
    public List<VlanInfo> getGtsToFed4FIREVlans() {
        return gtsToFed4FIREVlans;
    }

    // Uses getClass rather than instanceof, so a subclass instance never equals a GtsConfig. A
    // list that is null in one config and empty in the other makes the two unequal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GtsConfig gtsConfig = (GtsConfig) o;

        if (locations != null ? !locations.equals(gtsConfig.locations) : gtsConfig.locations != null) return false;
        if (externalDomains != null ? !externalDomains.equals(gtsConfig.externalDomains) : gtsConfig.externalDomains != null)
            return false;
        if (gtsToFed4FIREVlans != null ? !gtsToFed4FIREVlans.equals(gtsConfig.gtsToFed4FIREVlans) : gtsConfig.gtsToFed4FIREVlans != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal configs hash alike, and a
        // null list counts as 0.
        int result = locations != null ? locations.hashCode() : 0;
        result = 31 * result + (externalDomains != null ? externalDomains.hashCode() : 0);
        result = 31 * result + (gtsToFed4FIREVlans != null ? gtsToFed4FIREVlans.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // A serialization failure is logged and returned as text, so toString never throws.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting GtsConfig to JSON", e);
            return "Exception converting GtsConfig to JSON: " + e.getMessage();
        }
    }

    /**
     * A JSON object that nothing here reads: it holds the object's properties as they are and
     * writes them back unchanged.
     */
    abstract static class PropertiesObject {
        /**
         * An unmodifiable copy that keeps insertion order, so keys are written back in the order
         * they were read.
         */
        private final Map<String, Object> properties;

        PropertiesObject(Map<String, Object> properties) {
            this.properties = properties == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        }

        @JsonValue
        public Map<String, Object> getProperties() {
            return properties;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass check keeps an ExternalDomain and a VlanInfo with identical maps from
            // being equal.
            if (o == null || getClass() != o.getClass()) return false;

            PropertiesObject that = (PropertiesObject) o;

            return properties != null ? properties.equals(that.properties) : that.properties == null;
        }

        @Override
        public int hashCode() {
            return properties != null ? properties.hashCode() : 0;
        }

        @Override
        public String toString() {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting " + getClass().getSimpleName() + " to JSON", e);
                return "Exception converting " + getClass().getSimpleName() + " to JSON: " + e.getMessage();
            }
        }
    }

    /**
     * An external domain reachable through GTS.
     */
    public static class ExternalDomain extends PropertiesObject {
        /**
         * DELEGATING mode hands the whole JSON object to this constructor as one Map instead of
         * binding named properties.
         */
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public ExternalDomain(Map<String, Object> properties) {
            super(properties);
        }
    }

    /**
     * A VLAN between GTS and Fed4FIRE.
     */
    public static class VlanInfo extends PropertiesObject {
        /**
         * Uses the same delegating pattern as ExternalDomain. The two differ only in type, which
         * equals takes into account.
         */
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public VlanInfo(Map<String, Object> properties) {
            super(properties);
        }
    }
}
