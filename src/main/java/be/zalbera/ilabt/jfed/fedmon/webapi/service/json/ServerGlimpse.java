/*
 * Holds one server's monitoring snapshot as Jackson-mapped value objects. A ServerGlimpse links a
 * Server to an AdvertisementInfo, which holds what the advertisement listed and counted, and to a
 * HealthInfo, which holds a health score with its explanations. Each non-enum class is built once
 * through its @JsonCreator constructor, either by Jackson from JSON or by Java code, and is
 * afterwards only read through getters. Jackson uses those getters to write the JSON back out and
 * leaves null properties out. Incoming collections are copied into unmodifiable lists or into
 * sorted sets and maps, so later changes to the caller's collection do not reach the snapshot.
 * equals and hashCode compare every field, and toString renders the object as pretty-printed JSON.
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
 * ServerGlimpse: the current (v2) form. The availability of each component is kept in its
 * ComponentDetails. ServerGlimpse_v1 is the older form, with lists of available and unavailable
 * component ids, and is made from this one by ServerGlimpseBuilder.create_v1().
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "serverglimpse", builderClass = ServerGlimpseBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.FOREIGN)
public class ServerGlimpse extends ForeignIdObject {
    /**
     * Shared by toString in this class and in every nested class, which as static members can read
     * this private field. It only logs conversion failures.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpse.class);

    /**
     * These fields are final and set only in the constructor, so a ServerGlimpse does not change
     * after creation. Any of them may be null and is then left out of the JSON by the NON_NULL
     * rule.
     */
    private final AdvertisementInfo advertisementInfo;
    private final HealthInfo healthInfo;
    private final Server server;


    @JsonCreator
    ServerGlimpse(
            @JsonProperty("advertisementInfo") AdvertisementInfo advertisementInfo,
            @JsonProperty("healthInfo") HealthInfo healthInfo,
            @JsonProperty("server") Server server,
            @JsonProperty("@id") URI uri) {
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
     * Written as a parent link and read back through ServerDeserializer, as in ServerGlimpse_v1.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Server getServer() {
        return server;
    }

    /**
     * Derived from server, so kept out of the JSON. Null when there is no server.
     */
    @JsonIgnore
    public Integer getServerId() {
        // A glimpse without a server returns null here rather than throwing, so a caller must
        // check for null before unboxing the result to an int.
        return server == null ? null : server.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServerGlimpse that = (ServerGlimpse) o;

        // Each field is compared null-safely: two nulls count as equal, but a null and a value do
        // not. The uri check keeps apart two glimpses that have the same content but different
        // ids.
        if (advertisementInfo != null ? !advertisementInfo.equals(that.advertisementInfo) : that.advertisementInfo != null)
            return false;
        if (healthInfo != null ? !healthInfo.equals(that.healthInfo) : that.healthInfo != null) return false;
        if (server != null ? !server.equals(that.server) : that.server != null) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same four fields that equals checks, with the usual multiply-by-31 step and 0
        // for null, so equal objects always get equal hash codes. A field added to equals must be
        // added here as well.
        int result = advertisementInfo != null ? advertisementInfo.hashCode() : 0;
        result = 31 * result + (healthInfo != null ? healthInfo.hashCode() : 0);
        result = 31 * result + (server != null ? server.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Builds a fresh plain ObjectMapper on each call, while the nested classes use
        // Jackson.newObjectMapper() from Dropwizard. In both cases the getter annotations decide
        // which properties are written and how.
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A failure is logged and returned as a message string rather than thrown, so toString
            // can be called inside log statements without a try block.
            LOG.error("Exception converting " + getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }



    /**
     * Everything taken from one advertisement of the server. Its lists are stored already
     * unmodifiable and returned as they are, while counts is kept as a mutable TreeMap and is
     * therefore wrapped on every read.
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
        private final List<ComponentDetails> componentDetails;
        private final TreeMap<String, Integer> counts;

        /**
         * Java callers must pass sliverTypeInfo before diskImages, which is the reverse of the
         * field order. Jackson is not affected, because it binds by property name. Any Collection
         * or Map is accepted and copied, so the caller keeps ownership of what it passed in.
         */
        @JsonCreator
        AdvertisementInfo(
                @JsonProperty("timestamp") Timestamp timestamp,
                @JsonProperty("result") Result result,
                @JsonProperty("rspec") URI rspec,
                @JsonProperty("sliverTypeInfo") Collection<SliverTypeInfo> sliverTypeInfo,
                @JsonProperty("diskImages") Collection<DiskImage> diskImages,
                @JsonProperty("componentManagerIds") Collection<String> componentManagerIds,
                @JsonProperty("componentDetails") Collection<ComponentDetails> componentDetails,
                @JsonProperty("counts") Map<String, Integer> counts) {
            this.timestamp = timestamp;
            this.result = result;
            this.rspec = rspec;
            // Read-only copies; null stays null and is left out of the JSON.
            this.sliverTypeInfo = sliverTypeInfo == null ? null : Collections.unmodifiableList(new ArrayList<>(sliverTypeInfo));
            this.diskImages = diskImages == null ? null : Collections.unmodifiableList(new ArrayList<>(diskImages));
            this.componentManagerIds = componentManagerIds == null ? null : Collections.unmodifiableList(new ArrayList<>(componentManagerIds));
            this.componentDetails = componentDetails == null ? null : Collections.unmodifiableList(new ArrayList<>(componentDetails));

            // Case-insensitive keys in one fixed order, as in the builder.
            this.counts = counts == null ? null : new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Keys that differ only in case collapse into one entry. For example, if the input
            // yields "VMsTotal"→3 and then "vmstotal"→5, the map keeps the spelling "VMsTotal"
            // with the value 5. A null key makes putAll throw NullPointerException, because the
            // case-insensitive comparator cannot order null.
            if (counts != null)
                this.counts.putAll(counts);
        }

        /**
         * The RFC 3339 serializer and deserializer are declared as a pair, so a timestamp written
         * here reads back in the same form. HealthInfo declares the same pair.
         */
        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTimestamp() {
            return timestamp;
        }

        /**
         * result is written through ChildLinkSerializer and read through ResultDeserializer, as in
         * HealthInfo. The two annotations need to change together for a written glimpse to read
         * back.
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
        public List<ComponentDetails> getComponentDetails() {
            return componentDetails;
        }

        @JsonProperty
        public Map<String, Integer> getCounts() {
            // Null stays null so that NON_NULL can leave counts out. Otherwise a read-only view
            // over the stored map is returned, so a lookup such as get("vmsavailable") still finds
            // "VMsAvailable" through the case-insensitive order.
            if (counts == null)
                return null;
            return Collections.unmodifiableMap(counts);
        }



        /**
         * Each prefix is joined with a CountScope suffix to form a key of counts.
         */
        public enum CountedObject {
            /**
             * With CountScope.ALL this prefix gives the key "anyTotal". Each constant below covers
             * one specific kind of object.
             */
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
         * Supplies the second half of a counts key. For example, RAW_PC with AVAILABLE gives
         * "rawPCsAvailable", and VM with ALL gives "VMsTotal". Because counts compares keys
         * without case, the mixed casing of prefixes and suffixes has no effect on lookups.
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
         * Lists are compared element by element in their order. counts is compared entry by entry,
         * so two maps holding the same keys and values are equal whatever order their entries were
         * put in.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AdvertisementInfo that = (AdvertisementInfo) o;

            if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null) return false;
            if (result != null ? !result.equals(that.result) : that.result != null) return false;
            if (rspec != null ? !rspec.equals(that.rspec) : that.rspec != null) return false;
            if (diskImages != null ? !diskImages.equals(that.diskImages) : that.diskImages != null) return false;
            if (sliverTypeInfo != null ? !sliverTypeInfo.equals(that.sliverTypeInfo) : that.sliverTypeInfo != null)
                return false;
            if (componentManagerIds != null ? !componentManagerIds.equals(that.componentManagerIds) : that.componentManagerIds != null)
                return false;
            if (componentDetails != null ? !componentDetails.equals(that.componentDetails) : that.componentDetails != null)
                return false;
            if (counts != null ? !counts.equals(that.counts) : that.counts != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // The local variable is named result1 because result is already a field of this class.
            // It folds the same eight fields that equals compares.
            int result1 = timestamp != null ? timestamp.hashCode() : 0;
            result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
            result1 = 31 * result1 + (rspec != null ? rspec.hashCode() : 0);
            result1 = 31 * result1 + (diskImages != null ? diskImages.hashCode() : 0);
            result1 = 31 * result1 + (sliverTypeInfo != null ? sliverTypeInfo.hashCode() : 0);
            result1 = 31 * result1 + (componentManagerIds != null ? componentManagerIds.hashCode() : 0);
            result1 = 31 * result1 + (componentDetails != null ? componentDetails.hashCode() : 0);
            result1 = 31 * result1 + (counts != null ? counts.hashCode() : 0);
            return result1;
        }

        @Override
        public String toString() {
            // Uses the mapper from Jackson.newObjectMapper(), built anew on each call. Nested disk
            // images, sliver types and component details are written through their own annotated
            // getters.
            ObjectMapper mapper = Jackson.newObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting AdvertisementInfo to JSON", e);
                return "Exception converting AdvertisementInfo to JSON: " + e.getMessage();
            }
        }

        /**
         * One component (node) of the advertisement. available is null when the availability is
         * not known.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
        public static class ComponentDetails {
            /**
             * hardwareTypes is a List, unlike the set in SliverTypeInfo, so it keeps order and
             * duplicates. Two components whose types match but come in a different order are
             * therefore not equal.
             */
            private final String id;
            private final List<String> hardwareTypes;
            /**
             * A Boolean rather than a boolean, so a missing or null "available" stays null as the
             * unknown state instead of turning into false.
             */
            private final Boolean available;
            private final Location location;

            /**
             * Public, unlike the AdvertisementInfo and ServerGlimpse constructors, so code outside
             * this package can build component details. Only hardwareTypes is copied; location is
             * stored as given.
             */
            @JsonCreator
            public ComponentDetails(
                    @JsonProperty("id") String id,
                    @JsonProperty("hardwareTypes") List<String> hardwareTypes,
                    @JsonProperty("available") Boolean available,
                    @JsonProperty("location") Location location) {
                this.id = id;
                this.hardwareTypes = hardwareTypes == null ? null : Collections.unmodifiableList(new ArrayList<>(hardwareTypes));
                this.available = available;
                this.location = location;
            }

            @JsonProperty
            public String getId() {
                return id;
            }

            @JsonProperty
            public List<String> getHardwareTypes() {
                return hardwareTypes;
            }

            @JsonProperty
            public Boolean getAvailable() {
                return available;
            }

            /**
             * Derived from available, so kept out of the JSON. False when the availability is not
             * known.
             */
            @JsonIgnore
            public boolean getUnavailable() {
                // For example, TRUE or null gives false and FALSE gives true. This method is
                // therefore not the negation of getAvailable(): a component of unknown state
                // counts as neither available nor unavailable.
                return Boolean.FALSE.equals(available);
            }

            @JsonProperty
            public Location getLocation() {
                return location;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                ComponentDetails that = (ComponentDetails) o;

                // Uses the same null-safe pattern as the outer classes. Location is compared with
                // whatever equals it inherits, since it declares none itself.
                if (id != null ? !id.equals(that.id) : that.id != null) return false;
                if (hardwareTypes != null ? !hardwareTypes.equals(that.hardwareTypes) : that.hardwareTypes != null)
                    return false;
                if (available != null ? !available.equals(that.available) : that.available != null) return false;
                if (location != null ? !location.equals(that.location) : that.location != null) return false;

                return true;
            }

            @Override
            public int hashCode() {
                int result = id != null ? id.hashCode() : 0;
                result = 31 * result + (hardwareTypes != null ? hardwareTypes.hashCode() : 0);
                result = 31 * result + (available != null ? available.hashCode() : 0);
                result = 31 * result + (location != null ? location.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                // Follows the same convert-or-log pattern as AdvertisementInfo.toString.
                ObjectMapper mapper = Jackson.newObjectMapper();
                try {
                    return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
                } catch (JsonProcessingException e) {
                    LOG.error("Exception converting ComponentDetails to JSON", e);
                    return "Exception converting ComponentDetails to JSON: " + e.getMessage();
                }
            }

            /**
             * The location of a component, as advertised; nothing here reads its fields.
             */
            public static class Location extends GtsConfig.PropertiesObject {
                /**
                 * In DELEGATING mode Jackson reads the whole JSON value of "location" into one Map
                 * and passes it here, instead of matching properties to parameters, so any set of
                 * keys is accepted.
                 */
                @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
                public Location(Map<String, Object> properties) {
                    super(properties);
                }
            }
        }

        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
        public static class DiskImage {
            /**
             * All six fields are optional. NON_NULL leaves out whichever ones are null, and equals
             * treats two nulls as equal.
             */
            private final String description;
            private final String name;
            private final String os;
            private final String url;
            private final String version;
            private final Set<String> sliverTypes;

            /**
             * The sliverTypes copy is a TreeSet in natural String order. A null entry makes the
             * constructor throw NullPointerException, and for example ["b","a","b"] is stored as
             * ["a","b"].
             */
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
                // Sorted and without duplicates, so equality ignores input order.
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

            @JsonProperty
            public Set<String> getSliverTypes() {
                // Returns null when there are no sliver types. Otherwise it returns a new
                // read-only view, so callers cannot change the stored TreeSet, and the view still
                // lists names in sorted order.
                if (sliverTypes == null)
                    return null;
                return Collections.unmodifiableSet(sliverTypes);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                DiskImage diskImage = (DiskImage) o;

                if (description != null ? !description.equals(diskImage.description) : diskImage.description != null)
                    return false;
                if (name != null ? !name.equals(diskImage.name) : diskImage.name != null) return false;
                if (os != null ? !os.equals(diskImage.os) : diskImage.os != null) return false;
                // Sets compare by contents, so images whose sliver types arrived in another order
                // or with repeats are equal here.
                if (sliverTypes != null ? !sliverTypes.equals(diskImage.sliverTypes) : diskImage.sliverTypes != null)
                    return false;
                if (url != null ? !url.equals(diskImage.url) : diskImage.url != null) return false;
                if (version != null ? !version.equals(diskImage.version) : diskImage.version != null) return false;

                return true;
            }

            @Override
            public int hashCode() {
                int result = description != null ? description.hashCode() : 0;
                result = 31 * result + (name != null ? name.hashCode() : 0);
                result = 31 * result + (os != null ? os.hashCode() : 0);
                result = 31 * result + (url != null ? url.hashCode() : 0);
                result = 31 * result + (version != null ? version.hashCode() : 0);
                // A set's hash code is the sum of its element hashes, which also ignores order and
                // so stays consistent with equals.
                result = 31 * result + (sliverTypes != null ? sliverTypes.hashCode() : 0);
                return result;
            }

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

        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
        public static class SliverTypeInfo {
            private final String sliverType;
            private final Set<String> hardwareTypes;
            private final String defaultDiskImage;

            /**
             * Copies hardwareTypes into a TreeSet, so a null entry throws NullPointerException and
             * repeated names collapse to one. The other two strings are stored as given.
             */
            @JsonCreator
            public SliverTypeInfo(
                    @JsonProperty("sliverType") String sliverType,
                    @JsonProperty("hardwareTypes") Collection<String> hardwareTypes,
                    @JsonProperty("defaultDiskImage") String defaultDiskImage) {
                this.sliverType = sliverType;
                // Sorted and without duplicates, so equality ignores input order.
                this.hardwareTypes = hardwareTypes == null ? null : new TreeSet<>(hardwareTypes);
                this.defaultDiskImage = defaultDiskImage;
            }

            @JsonProperty
            public String getSliverType() {
                return sliverType;
            }

            @JsonProperty
            public Set<String> getHardwareTypes() {
                // Same pattern as DiskImage.getSliverTypes: null passes through, otherwise a
                // read-only sorted view is returned.
                if (hardwareTypes == null)
                    return null;
                return Collections.unmodifiableSet(hardwareTypes);
            }

            @JsonProperty
            public String getDefaultDiskImage() {
                return defaultDiskImage;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SliverTypeInfo that = (SliverTypeInfo) o;

                // The fields are checked in a different order than hashCode folds them. The order
                // does not matter, because every field must match.
                if (defaultDiskImage != null ? !defaultDiskImage.equals(that.defaultDiskImage) : that.defaultDiskImage != null)
                    return false;
                if (hardwareTypes != null ? !hardwareTypes.equals(that.hardwareTypes) : that.hardwareTypes != null)
                    return false;
                if (sliverType != null ? !sliverType.equals(that.sliverType) : that.sliverType != null) return false;

                return true;
            }

            @Override
            public int hashCode() {
                int result = sliverType != null ? sliverType.hashCode() : 0;
                result = 31 * result + (hardwareTypes != null ? hardwareTypes.hashCode() : 0);
                result = 31 * result + (defaultDiskImage != null ? defaultDiskImage.hashCode() : 0);
                return result;
            }

            /**
             * Follows the same convert-or-log pattern as the other nested classes.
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
     * Health data for a server. health may be null, and is then left out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context") //we know "@context", but just don't care about it
    public static class HealthInfo {
        /**
         * health is an Integer, so a missing value stays null and is left out of the JSON. No
         * range is checked here, so any int is kept.
         */
        private final Timestamp timestamp;
        private final Result result;
        private final Integer health;
        private final String healthExplanation;
        private final String healthExplanationFull;
        private final String status;

        /**
         * Stores every argument as given, with no copying or checks. It is public, so code outside
         * this package can create health data.
         */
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
         * The same RFC 3339 pair as AdvertisementInfo.getTimestamp, so both timestamps in a
         * glimpse share one format.
         */
        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTimestamp() {
            return timestamp;
        }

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

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HealthInfo that = (HealthInfo) o;

            // Compares all six fields null-safely. Two health records that differ only in
            // healthExplanationFull are not equal.
            if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null) return false;
            if (result != null ? !result.equals(that.result) : that.result != null) return false;
            if (health != null ? !health.equals(that.health) : that.health != null) return false;
            if (healthExplanation != null ? !healthExplanation.equals(that.healthExplanation) : that.healthExplanation != null)
                return false;
            if (healthExplanationFull != null ? !healthExplanationFull.equals(that.healthExplanationFull) : that.healthExplanationFull != null)
                return false;
            if (status != null ? !status.equals(that.status) : that.status != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // The local variable is named result1 because the field result would otherwise be
            // shadowed. It folds the six fields that equals compares.
            int result1 = timestamp != null ? timestamp.hashCode() : 0;
            result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
            result1 = 31 * result1 + (health != null ? health.hashCode() : 0);
            result1 = 31 * result1 + (healthExplanation != null ? healthExplanation.hashCode() : 0);
            result1 = 31 * result1 + (healthExplanationFull != null ? healthExplanationFull.hashCode() : 0);
            result1 = 31 * result1 + (status != null ? status.hashCode() : 0);
            return result1;
        }

        @Override
        public String toString() {
            // Same convert-or-log pattern: a failure is logged under the shared LOG and returned
            // as text.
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
