/*
 * Holds an immutable JSON-LD snapshot of one server, made of an advertisement part, a health part
 * and a link to the Server it describes. Jackson builds instances through the @JsonCreator
 * constructors and writes them through the @JsonProperty getters, and any null field is left out
 * of the output. The server is written and read through link serializers, and both results are
 * written and read the same way. When "@type" is read, it must equal "ServerGlimpse". The nested
 * constructors copy incoming collections, so later changes by the caller do not reach the object.
 * create converts the newer ServerGlimpse form into this one through ServerGlimpseBuilder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServerGlimpse
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "serverglimpse", builderClass = ServerGlimpseBuilder_v1.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.FOREIGN)
public class ServerGlimpse_v1 extends ForeignIdObject {
    /**
     * Used by the error paths of toString in this class and in every nested class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpse_v1.class);

    private final AdvertisementInfo advertisementInfo;
    private final HealthInfo healthInfo;
    private final Server server;


    @JsonCreator
    ServerGlimpse_v1(
            @JsonProperty("advertisementInfo") AdvertisementInfo advertisementInfo,
            @JsonProperty("healthInfo") HealthInfo healthInfo,
            @JsonProperty("server") Server server,
            @JsonProperty("@id") URI uri) {
        // The embedded-object flag is taken from JsonLdObjectsMetaData rather than from the JSON,
        // so each object Jackson builds gets the same serialization mode.
        super(uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
        this.advertisementInfo = advertisementInfo;
        this.healthInfo = healthInfo;
        this.server = server;
    }

    @JsonProperty
    public AdvertisementInfo getAdvertisementInfo() {
        return advertisementInfo;
    }

    @JsonProperty
    public HealthInfo getHealthInfo() {
        return healthInfo;
    }

    /**
     * ParentLinkSerializer writes the server and ServerDeserializer reads it back, so these two
     * must change together or round-tripping breaks.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Server getServer() {
        return server;
    }

    /**
     * Ignored by Jackson so the id does not appear twice in the JSON. It returns null when there
     * is no server instead of throwing.
     */
    @JsonIgnore
    public Integer getServerId() {
        return server == null ? null : server.getId();
    }


    @JsonProperty("@type")
    @Override
    public String getClassName() {
        return "ServerGlimpse";
    }
    @SuppressWarnings({"RedundantIfStatement", "UnusedDeclaration", "SameParameterValue"})
    @JsonProperty("@type")
    private void setClassName(String className) {
        //we must ignore the type if it is correct, and throw an exception if is not
        if (!getClassName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + getClassName());
        }
    }

    /**
     * Pretty-prints this object with a plain ObjectMapper. On a JsonProcessingException it logs
     * the error and returns the message as text, so toString does not throw that exception.
     */
    @SuppressWarnings("Duplicates")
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



    /**
     * Converts by wrapping the newer object in ServerGlimpseBuilder and asking that builder for
     * the v1 form.
     */
    public static ServerGlimpse_v1 create(ServerGlimpse serverGlimpse_v2) {
        return new ServerGlimpseBuilder(serverGlimpse_v2).create_v1();
    }




    /**
     * Holds the advertisement part of a glimpse: timestamp, linked result, rspec URI, disk images,
     * sliver type info, component id lists and named counts.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
    public static class AdvertisementInfo {
        private final Timestamp timestamp;
        private final Result result;
        private final URI rspec;
        private final List<DiskImage> diskImages;
        private final List<SliverTypeInfo> sliverTypeInfo;
        private final List<String> componentManagerIds;
        private final List<String> availableComponentIds;
        private final List<String> unavailableComponentIds;
        /**
         * The map is sorted case-insensitively, so keys are written in a stable order and lookups
         * ignore case. Keys that differ only in case merge into one entry.
         */
        private final TreeMap<String, Integer> counts;

        /**
         * Jackson matches the arguments by name, but Java callers must pass sliverTypeInfo before
         * diskImages. A null collection stays null rather than becoming empty, so the field is
         * left out of the JSON.
         */
        @JsonCreator
        AdvertisementInfo(
                @JsonProperty("timestamp") Timestamp timestamp,
                @JsonProperty("result") Result result,
                @JsonProperty("rspec") URI rspec,
                @JsonProperty("sliverTypeInfo") Collection<SliverTypeInfo> sliverTypeInfo,
                @JsonProperty("diskImages") Collection<DiskImage> diskImages,
                @JsonProperty("componentManagerIds") Collection<String> componentManagerIds,
                @JsonProperty("availableComponentIds") Collection<String> availableComponentIds,
                @JsonProperty("unavailableComponentIds") Collection<String> unavailableComponentIds,
                @JsonProperty("counts") Map<String, Integer> counts) {
            this.timestamp = timestamp;
            this.result = result;
            this.rspec = rspec;
            // Copies into a new ArrayList wrapped unmodifiable; list order stays as given, unlike
            // the sets in the nested classes.
            this.sliverTypeInfo = sliverTypeInfo == null ? null : Collections.unmodifiableList(new ArrayList<>(sliverTypeInfo));
            this.diskImages = diskImages == null ? null : Collections.unmodifiableList(new ArrayList<>(diskImages));
            this.componentManagerIds = componentManagerIds == null ? null : Collections.unmodifiableList(new ArrayList<>(componentManagerIds));
            this.availableComponentIds = availableComponentIds == null ? null : Collections.unmodifiableList(new ArrayList<>(availableComponentIds));
            this.unavailableComponentIds = unavailableComponentIds == null ? null : Collections.unmodifiableList(new ArrayList<>(unavailableComponentIds));

            //make sure order is always the same
            this.counts = counts == null ? null : new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Fills the case-insensitive map only when counts were given. With two keys that
            // differ only in case, the value put last wins, e.g. "vmsTotal" then "VMsTotal" leaves
            // one entry holding the second value.
            if (counts != null)
                this.counts.putAll(counts);
        }

        /**
         * The RFC3339 serializer and deserializer pair keep the timestamp text format the same
         * both ways.
         */
        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTimestamp() {
            return timestamp;
        }

        /**
         * The result is written by ChildLinkSerializer and read by ResultDeserializer; keep the
         * pair in step.
         */
        @JsonProperty
        @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
        @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildLinkSerializer.class)
        public Result getResult() {
            return result;
        }

        @JsonProperty
        public URI getRspec() {
            return rspec;
        }

        @JsonProperty
        public List<DiskImage> getDiskImages() {
            return diskImages;
        }

        @JsonProperty
        public List<SliverTypeInfo> getSliverTypeInfo() {
            return sliverTypeInfo;
        }

        @JsonProperty
        public List<String> getComponentManagerIds() {
            return componentManagerIds;
        }

        @JsonProperty
        public List<String> getAvailableComponentIds() {
            return availableComponentIds;
        }

        @JsonProperty
        public List<String> getUnavailableComponentIds() {
            return unavailableComponentIds;
        }

        /**
         * Returns a read-only view of the sorted map, or null when no counts were given.
         */
        @JsonProperty
        public Map<String, Integer> getCounts() {
            if (counts == null)
                return null;
            return Collections.unmodifiableMap(counts);
        }



        /**
         * Supplies the first half of a count key; getCount adds a CountScope suffix to it.
         */
        public enum CountedObject {
            ANY("any"),

            //specific objects
            RAW_PC("rawPCs"),
            VM("VMs"),
            IPV4("Ipv4s"),
            OPENFLOW("Openflows");

            private final String keyPrefixName;

            CountedObject(String keyPrefixName) {
                this.keyPrefixName = keyPrefixName;
            }

            public String getKeyPrefixName() {
                return keyPrefixName;
            }
        }

        /**
         * Supplies the second half of a count key, e.g. ALL adds "Total".
         */
        public enum CountScope {
            AVAILABLE("Available"),
            ALL("Total");

            private final String keySuffixName;

            CountScope(String keySuffixName) {
                this.keySuffixName = keySuffixName;
            }

            public String getKeySuffixName() {
                return keySuffixName;
            }
        }

        /**
         * Builds the key as prefix plus suffix and looks it up case-insensitively. For example, VM
         * and AVAILABLE give "VMsAvailable", and RAW_PC and ALL give "rawPCsTotal". Returns null
         * when there are no counts or no such key. Ignored by Jackson so it is not written as a
         * property.
         */
        @JsonIgnore
        public Integer getCount(CountedObject object, CountScope scope) {
            if (counts == null)
                return null;
            return counts.get(object.getKeyPrefixName() + scope.getKeySuffixName());
        }

        /**
         * Pretty-prints with the Dropwizard-configured mapper. On failure it logs the error and
         * returns the message instead of throwing.
         */
        @Override
        public String toString() {
            ObjectMapper mapper = Jackson.newObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting SliverTypeInfo to JSON", e);
                return "Exception converting SliverTypeInfo to JSON: " + e.getMessage();
            }
        }

        /**
         * Describes one disk image. Its value-based equals and hashCode let images be compared and
         * kept in hash collections.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
        public static class DiskImage {
            private final String description;
            private final String name;
            private final String os;
            private final String url;
            private final String version;
            private final Set<String> sliverTypes;

            @JsonCreator
            public DiskImage(@JsonProperty("description") String description,
                             @JsonProperty("name") String name,
                             @JsonProperty("os") String os,
                             @JsonProperty("url") String url,
                             @JsonProperty("version") String version,
                             @JsonProperty("sliverTypes") Collection<String> sliverTypes) {
                this.description = description;
                this.name = name;
                this.os = os;
                this.url = url;
                this.version = version;
                // The TreeSet sorts and removes duplicate sliver types. With natural ordering, a
                // null element makes it throw NullPointerException.
                this.sliverTypes = sliverTypes == null ? null : new TreeSet<>(sliverTypes);
            }

            @JsonProperty
            public String getDescription() {
                return description;
            }

            @JsonProperty
            public String getName() {
                return name;
            }

            @JsonProperty
            public String getOs() {
                return os;
            }

            @JsonProperty
            public String getUrl() {
                return url;
            }

            @JsonProperty
            public String getVersion() {
                return version;
            }

            /**
             * Returns a read-only view of the sorted set, or null when none were given.
             */
            @JsonProperty
            public Set<String> getSliverTypes() {
                if (sliverTypes == null)
                    return null;
                return Collections.unmodifiableSet(sliverTypes);
            }

            /**
             * Requires the exact same class and compares all six fields null-safely. Because
             * sliverTypes is a set, ["b","a"] and ["a","b","a"] count as equal.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                DiskImage diskImage = (DiskImage) o;

                if (description != null ? !description.equals(diskImage.description) : diskImage.description != null)
                    return false;
                if (name != null ? !name.equals(diskImage.name) : diskImage.name != null) return false;
                if (os != null ? !os.equals(diskImage.os) : diskImage.os != null) return false;
                if (sliverTypes != null ? !sliverTypes.equals(diskImage.sliverTypes) : diskImage.sliverTypes != null)
                    return false;
                if (url != null ? !url.equals(diskImage.url) : diskImage.url != null) return false;
                if (version != null ? !version.equals(diskImage.version) : diskImage.version != null) return false;

                return true;
            }

            /**
             * Uses the same six fields as equals, combined with the usual multiplier of 31, so
             * equal images hash alike.
             */
            @Override
            public int hashCode() {
                int result = description != null ? description.hashCode() : 0;
                result = 31 * result + (name != null ? name.hashCode() : 0);
                result = 31 * result + (os != null ? os.hashCode() : 0);
                result = 31 * result + (url != null ? url.hashCode() : 0);
                result = 31 * result + (version != null ? version.hashCode() : 0);
                result = 31 * result + (sliverTypes != null ? sliverTypes.hashCode() : 0);
                return result;
            }

            /**
             * Same pretty-print-or-message fallback as the other nested toString methods.
             */
            @Override
            public String toString() {
                ObjectMapper mapper = Jackson.newObjectMapper();
                try {
                    return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
                } catch (JsonProcessingException e) {
                    LOG.error("Exception converting DiskImage to JSON", e);
                    return "Exception converting DiskImage to JSON: " + e.getMessage();
                }
            }
        }

        /**
         * Pairs a sliver type with its allowed hardware types and the name of its default disk
         * image.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
        public static class SliverTypeInfo {
            private final String sliverType;
            private final Set<String> hardwareTypes;
            private final String defaultDiskImage;

            @JsonCreator
            public SliverTypeInfo(
                    @JsonProperty("sliverType") String sliverType,
                    @JsonProperty("hardwareTypes") Collection<String> hardwareTypes,
                    @JsonProperty("defaultDiskImage") String defaultDiskImage) {
                this.sliverType = sliverType;
                // Sorts and removes duplicate hardware types, so equality and output do not depend
                // on input order.
                this.hardwareTypes = hardwareTypes == null ? null : new TreeSet<>(hardwareTypes);
                this.defaultDiskImage = defaultDiskImage;
            }

            @JsonProperty
            public String getSliverType() {
                return sliverType;
            }

            /**
             * Read-only view of the sorted set, or null when absent.
             */
            @JsonProperty
            public Set<String> getHardwareTypes() {
                if (hardwareTypes == null)
                    return null;
                return Collections.unmodifiableSet(hardwareTypes);
            }

            @JsonProperty
            public String getDefaultDiskImage() {
                return defaultDiskImage;
            }

            /**
             * Compares all three fields null-safely and requires the exact same class.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SliverTypeInfo that = (SliverTypeInfo) o;

                if (defaultDiskImage != null ? !defaultDiskImage.equals(that.defaultDiskImage) : that.defaultDiskImage != null)
                    return false;
                if (hardwareTypes != null ? !hardwareTypes.equals(that.hardwareTypes) : that.hardwareTypes != null)
                    return false;
                if (sliverType != null ? !sliverType.equals(that.sliverType) : that.sliverType != null) return false;

                return true;
            }

            /**
             * Built from the same three fields as equals, which keeps the two consistent.
             */
            @Override
            public int hashCode() {
                int result = sliverType != null ? sliverType.hashCode() : 0;
                result = 31 * result + (hardwareTypes != null ? hardwareTypes.hashCode() : 0);
                result = 31 * result + (defaultDiskImage != null ? defaultDiskImage.hashCode() : 0);
                return result;
            }

            /**
             * Pretty-prints, or logs and returns the error message.
             */
            @Override
            public String toString() {
                ObjectMapper mapper = Jackson.newObjectMapper();
                try {
                    return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
                } catch (JsonProcessingException e) {
                    LOG.error("Exception converting SliverTypeInfo to JSON", e);
                    return "Exception converting SliverTypeInfo to JSON: " + e.getMessage();
                }
            }
        }

    }



    /**
     * Holds the health part of a glimpse: timestamp, linked result, numeric health, short and full
     * explanations, and status, all optional.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
    public static class HealthInfo {
        private final Timestamp timestamp;
        private final Result result;
        private final Integer health;
        private final String healthExplanation;
        private final String healthExplanationFull;
        private final String status;

        @JsonCreator
        public HealthInfo(
                @JsonProperty("timestamp") Timestamp timestamp,
                @JsonProperty("result") Result result,
                @JsonProperty("health") Integer health,
                @JsonProperty("healthExplanation") String healthExplanation,
                @JsonProperty("healthExplanationFull") String healthExplanationFull,
                @JsonProperty("status") String status) {
            this.timestamp = timestamp;
            this.result = result;
            this.health = health;
            this.healthExplanation = healthExplanation;
            this.healthExplanationFull = healthExplanationFull;
            this.status = status;
        }

        /**
         * Uses the same RFC3339 pair as the advertisement timestamp.
         */
        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTimestamp() {
            return timestamp;
        }

        /**
         * Link serialization as in AdvertisementInfo.getResult.
         */
        @JsonProperty
        @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
        @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildLinkSerializer.class)
        public Result getResult() {
            return result;
        }

        @JsonProperty
        public Integer getHealth() {
            return health;
        }

        @JsonProperty
        public String getHealthExplanation() {
            return healthExplanation;
        }

        @JsonProperty
        public String getHealthExplanationFull() {
            return healthExplanationFull;
        }

        @JsonProperty
        public String getStatus() {
            return status;
        }

        /**
         * Pretty-prints, or logs and returns the error message.
         */
        @Override
        public String toString() {
            ObjectMapper mapper = Jackson.newObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting HealthInfo to JSON", e);
                return "Exception converting HealthInfo to JSON: " + e.getMessage();
            }
        }
    }

}
