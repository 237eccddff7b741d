/*
 * Gathers a server glimpse's advertisement and health data in mutable form and turns it into
 * immutable ServerGlimpse or ServerGlimpse_v1 objects. A builder starts empty or is seeded from an
 * existing ServerGlimpse, whose nested info is unpacked into builder-owned containers: component
 * details keyed case-insensitively by id, disk images keyed by name or else url, sliver type info
 * keyed by sliver type with the null-type entry held apart, and counts keyed case-insensitively.
 * The setter, add and merge methods may be called in any order and return the builder for
 * chaining. Each create method first rejects a builder that holds both a server and a server
 * builder. It then reduces referenced results and the server to id-only form and emits an
 * advertisement or health section only when at least one of that section's fields is non-null.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceSetter;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder registered in the JSON-LD metadata as producing ServerGlimpse. Advertisement fields and
 * health fields are kept flat here and only regrouped into nested info objects inside the create
 * methods.
 */
@JsonLdObjectBuilderInfo(objectClass = ServerGlimpse.class)
public class ServerGlimpseBuilder extends ForeignIdObjectBuilder<ServerGlimpse, ServerGlimpseBuilder> {

    private final static Logger LOG = LoggerFactory.getLogger(ServerGlimpseBuilder.class);

    /**
     * The server can be referenced either as a finished Server or as a ServerBuilder. Setting one
     * does not clear the other, so callers must set at most one; every create method throws when
     * both are non-null.
     */
    private Server server;
    private ServerBuilder serverBuilder;

    /**
     * Advertisement fields; a null field means unset. If any one of them is non-null, the create
     * methods emit an AdvertisementInfo, even when the non-null value is an empty collection.
     */
    private Timestamp advertisementTimestamp;
    private Result advertisementResult;
    private URI rspec;
    private Set<String> componentManagerIds;
    /**
     * Keyed by component id under CASE_INSENSITIVE_ORDER, so ids "Node1" and "node1" share one
     * entry and the later put replaces the earlier. Values are replaced, never mutated.
     */
    private TreeMap<String, ServerGlimpse.AdvertisementInfo.ComponentDetails> componentDetails;
    /**
     * Keyed by the image name, or by its url when the name is null. Entries are mutable so that
     * merges can add sliver types in place.
     */
    private Map<String, MutableDiskImage> diskImagesById;
    /**
     * Each key is a CountedObject prefix name joined to a CountScope suffix name, compared
     * case-insensitively. See setCount and getCount.
     */
    private TreeMap<String, Integer> counts;
    /**
     * Holds only entries with a non-null sliver type. The single entry whose sliver type is null
     * lives in nullSliverTypeInfo, because the lookups here go by sliver type and that entry has
     * none.
     */
    private Map<String, MutableSliverTypeInfo> sliverTypeInfoBySliverType;
    private MutableSliverTypeInfo nullSliverTypeInfo;

    /**
     * Health fields. As with the advertisement fields, any non-null value makes the create methods
     * emit a HealthInfo.
     */
    private Timestamp healthTimestamp;
    private Result healthResult;
    private Integer health;
    private String healthExplanation;
    private String healthExplanationFull;
    private String healthStatus;

    /**
     * Every field starts null, so create on a fresh builder yields a glimpse with no
     * advertisement, no health and no server.
     */
    public ServerGlimpseBuilder() {
    }

    /**
     * Seeds the builder from an existing glimpse. The advertisement and health info are unpacked
     * through the public setters, which build containers owned by this builder, so later adds and
     * merges change those containers rather than the ones held by orig.
     */
    public ServerGlimpseBuilder(ServerGlimpse orig) {
        super(orig);
        server = orig.getServer();
        // The copy refers to the server only through the finished Server, which keeps the both-set
        // check in create satisfied.
        serverBuilder = null;
        setAdvertisementInfo(orig.getAdvertisementInfo());
        setHealthInfo(orig.getHealthInfo());
    }

    /**
     * Both this setter and setServerBuilder are registered under the reference name "server". The
     * builderReference flag tells the two apart.
     */
    @ReferenceSetter(objectClass = Server.class, name = "server")
    public ServerGlimpseBuilder setServer(Server server) {
        this.server = server;
        return this;
    }

    @ReferenceSetter(objectClass = Server.class, name = "server", builderReference = true)
    public ServerGlimpseBuilder setServerBuilder(ServerBuilder serverBuilder) {
        this.serverBuilder = serverBuilder;
        return this;
    }

    /**
     * Overridden so that the chained return type is this builder. It assigns the inherited uri
     * field.
     */
    @Override
    public ServerGlimpseBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * A null argument clears all nine advertisement fields, so create then emits no advertisement
     * section. Otherwise every field is replaced. counts always becomes a map here, even an empty
     * one when the info has no counts, so a glimpse that had an advertisement still has one after
     * a round trip.
     */
    public ServerGlimpseBuilder setAdvertisementInfo(ServerGlimpse.@Nullable AdvertisementInfo advertisementInfo) {
        if (advertisementInfo == null) {
            advertisementTimestamp = null;
            advertisementResult = null;
            rspec = null;
            diskImagesById = null;
            nullSliverTypeInfo = null;
            sliverTypeInfoBySliverType = null;
            counts = null;
            componentManagerIds = null;
            componentDetails = null;
        } else {
            advertisementTimestamp = advertisementInfo.getTimestamp();
            advertisementResult = advertisementInfo.getResult();
            rspec = advertisementInfo.getRspec();
            // Case-insensitive keys keep lookups through getCount consistent with setCount
            // whatever the key case in the source map.
            counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (advertisementInfo.getCounts() != null)
                counts.putAll(advertisementInfo.getCounts());
            // Copying into a TreeSet sorts the ids and drops duplicates. A TreeSet with natural
            // ordering cannot hold null elements.
            componentManagerIds = advertisementInfo.getComponentManagerIds() == null ? null : new TreeSet<>(advertisementInfo.getComponentManagerIds());
            // The remaining collections go through their setters, which rebuild the keyed maps and
            // the mutable wrappers.
            setComponentDetails(advertisementInfo.getComponentDetails());

            setDiskImages(advertisementInfo.getDiskImages());
            setSliverTypeInfo(advertisementInfo.getSliverTypeInfo());
        }
        return this;
    }

    /**
     * Like setAdvertisementInfo, this either copies all six health fields or clears all six, so no
     * health field survives from an earlier call.
     */
    public ServerGlimpseBuilder setHealthInfo(ServerGlimpse.@Nullable HealthInfo healthInfo) {
        if (healthInfo != null) {
            healthTimestamp = healthInfo.getTimestamp();
            healthResult = healthInfo.getResult();
            health = healthInfo.getHealth();
            healthExplanation = healthInfo.getHealthExplanation();
            healthExplanationFull = healthInfo.getHealthExplanationFull();
            healthStatus = healthInfo.getStatus();
        } else {
            healthTimestamp = null;
            healthResult = null;
            health = null;
            healthExplanation = null;
            healthExplanationFull = null;
            healthStatus = null;
        }
        return this;
    }


    public ServerGlimpseBuilder setAdvertisementTimestamp(@Nullable Timestamp timestamp) {
        advertisementTimestamp = timestamp;
        return this;
    }

    /**
     * Converts through epoch milliseconds. A Date and a Timestamp made from the same instant
     * therefore store the same millisecond value.
     */
    public ServerGlimpseBuilder setAdvertisementTimestamp(@Nullable Date timestamp) {
        // A null Date clears the timestamp, as the Timestamp overload does.
        advertisementTimestamp = timestamp == null ? null : new Timestamp(timestamp.getTime());
        return this;
    }

    /**
     * Registered as the "advertisementResult" reference. Whatever Result is stored, create later
     * passes on only an id-only copy.
     */
    @ReferenceSetter(objectClass = Result.class, name = "advertisementResult")
    public ServerGlimpseBuilder setAdvertisementResult(@Nullable Result result) {
        advertisementResult = result;
        return this;
    }

    /**
     * Builds a Result that carries only the given id. For example, 42 yields a Result with id 42,
     * which is all that create keeps from a result anyway.
     */
    public ServerGlimpseBuilder setAdvertisementResultId(@Nullable Long resultId) {
        advertisementResult = resultId == null ? null : new ResultBuilder().setId(resultId).create();
        return this;
    }

    public ServerGlimpseBuilder setRspec(@Nullable URI rspec) {
        this.rspec = rspec;
        return this;
    }

    /**
     * @param sliverTypeInfos Entries with a null sliverType are kept separately in {@link #nullSliverTypeInfo};
     *                        all others are stored by sliverType in mutable form
     *                        ({@link #sliverTypeInfoBySliverType}) so they can be changed later
     */
    private void setSliverTypeInfo(List<ServerGlimpse.AdvertisementInfo.SliverTypeInfo> sliverTypeInfos) {
        // A null list clears both the map and the separate null-type entry, matching the empty
        // state of a new builder.
        if (sliverTypeInfos == null) {
            sliverTypeInfoBySliverType = null;
            nullSliverTypeInfo = null;
        } else {
            // Reset before the loop, so that a list with no null-type entry removes an earlier
            // one.
            nullSliverTypeInfo = null;
            sliverTypeInfoBySliverType = new HashMap<>();
            for (ServerGlimpse.AdvertisementInfo.SliverTypeInfo sliverTypeInfo : sliverTypeInfos) {
                if (sliverTypeInfo.getSliverType() == null) {
                    // At most one entry may have a null sliver type. When assertions are off, a
                    // later such entry replaces the earlier one.
                    assert nullSliverTypeInfo == null;
                    nullSliverTypeInfo = new MutableSliverTypeInfo(sliverTypeInfo);
                } else
                    sliverTypeInfoBySliverType.put(sliverTypeInfo.getSliverType(), new MutableSliverTypeInfo(sliverTypeInfo));
            }
        }
    }


    /**
     * Adds a hardwareType that is not related to any sliverType (server level hardwareType).
     * Creates the no-sliver info if needed, or adds to the existing one.
     *
     * @return this (builder pattern)
     */
    public ServerGlimpseBuilder addNoSliverHardwareType(String hardwareType) {
        // Passes a null default disk image, so an existing default on the no-sliver entry is left
        // as it is.
        mergeSliverTypeInfo(null, Collections.singleton(hardwareType), null);
        return this;
    }

    /**
     * A null collection creates an entry with no hardware types when none exists, and leaves an
     * existing entry unchanged.
     */
    public ServerGlimpseBuilder addNoSliverHardwareType(Collection<String> hardwareTypes) {
        mergeSliverTypeInfo(null, hardwareTypes, null);
        return this;
    }

    /**
     * Merges the given info into the existing info for the sliverType, or creates it if there is none.
     * A null sliverType refers to the no-sliver info.
     *
     * @return this - builder pattern
     */
    public ServerGlimpseBuilder mergeSliverTypeInfo(@Nullable String sliverType, @Nullable Collection<String> hardwareTypes, @Nullable String defaultDiskImage) {
        // The map is created even when the merge targets the null sliver type, so after any merge
        // the builder reports advertisement info.
        if (sliverTypeInfoBySliverType == null) {
            sliverTypeInfoBySliverType = new HashMap<>();
        }
        MutableSliverTypeInfo existing;
        if (sliverType == null)
            existing = nullSliverTypeInfo;
        else
            existing = sliverTypeInfoBySliverType.get(sliverType);

        // No entry yet: the new entry takes the given values as they are, copying the hardware
        // types into a sorted set.
        if (existing == null) {
            MutableSliverTypeInfo updated = new MutableSliverTypeInfo(sliverType, hardwareTypes, defaultDiskImage);
            if (sliverType == null)
                nullSliverTypeInfo = updated;
            else
                sliverTypeInfoBySliverType.put(sliverType, updated);
        } else {
            // Existing entry: the hardware types are united into its sorted set, and the default
            // image is overwritten only by a non-null value. For example, an entry with {"a","b"}
            // and default "img1" merged with ["b","c"] and null becomes {"a","b","c"} with "img1".
            MutableSliverTypeInfo updated = existing;
            if (hardwareTypes != null) {
                updated.addHardwareTypes(hardwareTypes);
            }
            if (defaultDiskImage != null) {
                updated.setDefaultDiskImage(defaultDiskImage);
            }
        }
        return this;
    }

    /**
     * Replaces rather than adds. The copy sorts the ids and drops duplicates.
     */
    public ServerGlimpseBuilder setComponentManagerIds(@Nullable Collection<String> componentManagerIds) {
        this.componentManagerIds = componentManagerIds == null ? null : new TreeSet<String>(componentManagerIds);
        return this;
    }

    public ServerGlimpseBuilder addComponentManagerId(@Nullable String componentManagerId) {
        if (componentManagerIds == null) {
            // Created lazily, so the first add turns an absent id set into a one-element set.
            componentManagerIds = new TreeSet<String>();
        }
        // The sorted set holds no null.
        if (componentManagerId != null)
            componentManagerIds.add(componentManagerId);
        return this;
    }

    /**
     * Rebuilds the map from scratch. Details with ids that are equal ignoring case collapse to the
     * last one in iteration order.
     */
    public ServerGlimpseBuilder setComponentDetails(@Nullable Collection<ServerGlimpse.AdvertisementInfo.ComponentDetails> componentDetails) {
        if (componentDetails == null) {
            this.componentDetails = null;
        } else {
            this.componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (ServerGlimpse.AdvertisementInfo.ComponentDetails d : componentDetails) {
                this.componentDetails.put(d.getId(), d);
            }
        }
        return this;
    }


    /**
     * Replaces any entry whose id is equal ignoring case. Nothing from the old entry is kept,
     * unlike the per-field setters below.
     */
    public ServerGlimpseBuilder addComponentDetails(ServerGlimpse.AdvertisementInfo.ComponentDetails componentDetails) {
        if (this.componentDetails == null) {
            this.componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        this.componentDetails.put(componentDetails.getId(), componentDetails);
        return this;
    }


    /**
     * Marks each given id available through addAvailableComponentId. Entries for ids not in the
     * collection are left untouched.
     */
    public ServerGlimpseBuilder setAvailableComponentIds(Collection<String> availableComponentIds) {
        for (String ci : availableComponentIds) {
            addAvailableComponentId(ci);
        }
        return this;
    }

    /**
     * Marks each given id unavailable through addUnavailableComponentId. Entries for ids not in
     * the collection are left untouched.
     */
    public ServerGlimpseBuilder setUnavailableComponentIds(Collection<String> unavailableComponentIds) {
        for (String ci : unavailableComponentIds) {
            addUnavailableComponentId(ci);
        }
        return this;
    }

    public ServerGlimpseBuilder setLocationForComponent(String componentId, ServerGlimpse.AdvertisementInfo.ComponentDetails.Location location) {
        // componentDetails is created when missing, as in addAvailableComponentId.
        if (componentDetails == null) {
            componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        // The lookup ignores case. An entry whose id is null is treated as missing and
        // overwritten.
        ServerGlimpse.AdvertisementInfo.ComponentDetails d = componentDetails.get(componentId);
        if (d == null || d.getId() == null) {
            // A new entry has no hardware types and unknown (null) availability.
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, null, null, location));
        } else {
            assert d.getId().equals(componentId);
            // ComponentDetails is replaced rather than mutated. The new instance carries over the
            // hardware types and availability and takes the new location.
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, d.getHardwareTypes(), d.getAvailable(), location));
        }
        return this;
    }

    public ServerGlimpseBuilder setHardwareTypesAndLocationForComponent(String componentId, List<String> hardwareTypes, ServerGlimpse.AdvertisementInfo.ComponentDetails.Location location) {
        // componentDetails is created when missing, as in setLocationForComponent. The
        // availability of an existing entry is kept.
        if (componentDetails == null) {
            componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        // Same lookup rule as setLocationForComponent: a missing entry or one with a null id gets
        // a fresh entry.
        ServerGlimpse.AdvertisementInfo.ComponentDetails d = componentDetails.get(componentId);
        if (d == null || d.getId() == null) {
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, hardwareTypes, null, location));
        } else {
            assert d.getId().equals(componentId);
            // The hardware types and location are both replaced by the arguments, and only the
            // availability comes from the existing entry.
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, hardwareTypes, d.getAvailable(), location));
        }
        return this;
    }

    public ServerGlimpseBuilder setHardwareTypesForComponent(String componentId, List<String> hardwareTypes) {
        // componentDetails is created when missing. Existing availability and location are kept,
        // and the hardware types are replaced.
        if (componentDetails == null) {
            componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        // A new entry built here has no location and unknown availability.
        ServerGlimpse.AdvertisementInfo.ComponentDetails d = componentDetails.get(componentId);
        if (d == null || d.getId() == null) {
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, hardwareTypes, null, null));
        } else {
            assert d.getId().equals(componentId);
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, hardwareTypes, d.getAvailable(), d.getLocation()));
        }
        return this;
    }

    public ServerGlimpseBuilder addHardwareTypeForComponent(String componentId, String hardwareType) {
        // componentDetails is created when missing. The hardware type is appended to a copy of the
        // list, so duplicates are not filtered.
        if (componentDetails == null) {
            componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        ServerGlimpse.AdvertisementInfo.ComponentDetails d = componentDetails.get(componentId);
        if (d == null || d.getId() == null) {
            // Arrays.asList gives a fixed-size list. A later add copies it into an ArrayList
            // before appending, so appends still work: adding "a" and then "b" gives ["a"] and
            // then ["a","b"].
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, Arrays.asList(hardwareType), null, null));
        } else {
            assert d.getId().equals(componentId);
            // Copies the old list because the stored one may be fixed-size or shared with the
            // previous details object.
            List<String> newHardwareTypes = d.getHardwareTypes() == null ? new ArrayList<>() : new ArrayList<>(d.getHardwareTypes());
            newHardwareTypes.add(hardwareType);
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, newHardwareTypes, d.getAvailable(), d.getLocation()));
        }
        return this;
    }

    /**
     * Sets availability to TRUE while keeping the hardware types and location. An entry that is
     * already available is left alone and not replaced.
     */
    public ServerGlimpseBuilder addAvailableComponentId(String componentId) {
        if (componentDetails == null) {
            componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        ServerGlimpse.AdvertisementInfo.ComponentDetails d = componentDetails.get(componentId);
        if (d == null || d.getId() == null) {
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, null, true, null));
        } else if (d.getAvailable() == null || !d.getAvailable()) {
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, d.getHardwareTypes(), true, d.getLocation()));
        }
        return this;
    }

    /**
     * Mirror of addAvailableComponentId. Availability becomes FALSE, and an entry that is already
     * false is not replaced.
     */
    public ServerGlimpseBuilder addUnavailableComponentId(String componentId) {
        if (componentDetails == null) {
            componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        ServerGlimpse.AdvertisementInfo.ComponentDetails d = componentDetails.get(componentId);
        if (d == null || d.getId() == null) {
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, null, false, null));
        } else if (d.getAvailable() == null || d.getAvailable()) {
            componentDetails.put(componentId, new ServerGlimpse.AdvertisementInfo.ComponentDetails(componentId, d.getHardwareTypes(), false, d.getLocation()));
        }
        return this;
    }

    /**
     * Rebuilds the map from scratch and wraps each image so that later merges can add sliver
     * types. Images with the same id overwrite earlier ones, so the last one wins.
     */
    public ServerGlimpseBuilder setDiskImages(@Nullable Collection<ServerGlimpse.AdvertisementInfo.DiskImage> diskImages) {
        if (diskImages == null) {
            diskImagesById = null;
        } else {
            diskImagesById = new HashMap<String, MutableDiskImage>();
            for (ServerGlimpse.AdvertisementInfo.DiskImage diskImage : diskImages) {
                // The key is the name, or the url when the name is null. An image with name null
                // and url "u1" is stored under "u1".
                String id = diskImage.getName() != null ? diskImage.getName() : diskImage.getUrl();
                if (id == null) {
                    LOG.warn("Ignoring DiskImage without name or url");
                } else {
                    diskImagesById.put(id, new MutableDiskImage(diskImage));
                }
            }
        }
        return this;
    }

    /**
     * Unpacks the image's fields into the six-argument merge. Only its sliver types affect an
     * image that is already present under the same id.
     */
    public ServerGlimpseBuilder mergeDiskImage(ServerGlimpse.AdvertisementInfo.DiskImage diskImage) {
        mergeDiskImage(diskImage.getName(), diskImage.getUrl(), diskImage.getDescription(), diskImage.getVersion(), diskImage.getOs(), diskImage.getSliverTypes());
        return this;
    }


    /**
     * @param name       used as id of the disk image; the url is used instead when name is null
     * @param sliverType sliverType to add to the disk image, ignored when null
     */
    public ServerGlimpseBuilder mergeDiskImage(@Nullable String name,
                                               @Nullable String url,
                                               @Nullable String description,
                                               @Nullable String version,
                                               @Nullable String os,
                                               @Nullable String sliverType) {
        // The key is chosen the same way as in setDiskImages, so images set and merged through
        // either path meet in one entry.
        String id = name != null ? name : url;
        if (diskImagesById == null) {
            diskImagesById = new HashMap<>();
        }

        MutableDiskImage existing = diskImagesById.get(id);
        if (existing == null) {
            MutableDiskImage newDi = new MutableDiskImage(name, url, description, version, os);
            if (sliverType != null)
                newDi.addSliverType(sliverType);
            diskImagesById.put(id, newDi);
        } else {
            if (sliverType != null)
                existing.addSliverType(sliverType);
        }

        return this;
    }

    /**
     * @param name        used as id of the disk image; the url is used instead when name is null
     * @param sliverTypes sliverTypes to add to the disk image, ignored when null
     */
    public ServerGlimpseBuilder mergeDiskImage(@Nullable String name,
                                               @Nullable String url,
                                               @Nullable String description,
                                               @Nullable String version,
                                               @Nullable String os,
                                               @Nullable Collection<String> sliverTypes) {
        // Same keying and first-values-win rule as the single sliver type overload, but adds a
        // whole collection of sliver types to a sorted set.
        String id = name != null ? name : url;
        if (diskImagesById == null) {
            diskImagesById = new HashMap<>();
        }

        MutableDiskImage existing = diskImagesById.get(id);
        if (existing == null) {
            MutableDiskImage newDi = new MutableDiskImage(name, url, description, version, os);
            if (sliverTypes != null)
                newDi.addSliverTypes(sliverTypes);
            diskImagesById.put(id, newDi);
        } else {
            if (sliverTypes != null)
                existing.addSliverTypes(sliverTypes);
        }

        return this;
    }

    /**
     * Copies into a case-insensitive map, so the caller's map is not kept and key case does not
     * matter for getCount.
     */
    public ServerGlimpseBuilder setCounts(@Nullable Map<String, Integer> counts) {
        if (counts == null) {
            this.counts = null;
        } else {
            this.counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            this.counts.putAll(counts);
        }
        return this;
    }

    /**
     * Writes both the ALL and the AVAILABLE scope for the object in one call. Null values are
     * stored as entries and read back as null by getCount.
     */
    public ServerGlimpseBuilder setCount(ServerGlimpse.AdvertisementInfo.CountedObject object,
                                         @Nullable Integer all,
                                         @Nullable Integer available) {
        assert object != null;
        if (counts == null) {
            counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        counts.put(object.getKeyPrefixName()+"" + ServerGlimpse.AdvertisementInfo.CountScope.ALL.getKeySuffixName(), all);
        counts.put(object.getKeyPrefixName()+"" + ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE.getKeySuffixName(), available);
        return this;
    }

    public ServerGlimpseBuilder setCount(ServerGlimpse.AdvertisementInfo.CountedObject object,
                                         @NotNull ServerGlimpse.AdvertisementInfo.CountScope scope,
                                         @Nullable Integer value) {
        assert object != null;
        assert scope != null;
        if (counts == null) {
            counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        // The key is built from the object's prefix name and the scope's suffix name, the same way
        // getCount looks it up.
        counts.put(object.getKeyPrefixName()+"" + scope.getKeySuffixName(), value);
        return this;
    }

    public ServerGlimpseBuilder setHealthTimestamp(@Nullable Timestamp healthTimestamp) {
        this.healthTimestamp = healthTimestamp;
        return this;
    }

    /**
     * Converts through epoch milliseconds, like setAdvertisementTimestamp(Date).
     */
    public ServerGlimpseBuilder setHealthTimestamp(@Nullable Date healthTimestamp) {
        // As with setAdvertisementTimestamp(Date), a null argument clears the timestamp.
        this.healthTimestamp = healthTimestamp == null ? null : new Timestamp(healthTimestamp.getTime());
        return this;
    }


    @ReferenceSetter(objectClass = Result.class, name = "healthResult")
    public ServerGlimpseBuilder setHealthResult(@Nullable Result healthResult) {
        this.healthResult = healthResult;
        return this;
    }

    /**
     * Stores a Result that carries only the id, or clears the field when the id is null.
     */
    public ServerGlimpseBuilder setHealthResultId(@Nullable Long resultId) {
        healthResult = resultId == null ? null : new ResultBuilder().setId(resultId).create();
        return this;
    }


    /**
     * A null health, together with the other null health fields, leaves the health section out of
     * the created glimpse.
     */
    public ServerGlimpseBuilder setHealth(Integer health) {
        this.health = health;
        return this;
    }

    public ServerGlimpseBuilder setHealthExplanation(String healthExplanation) {
        this.healthExplanation = healthExplanation;
        return this;
    }

    public ServerGlimpseBuilder setHealthExplanationFull(String healthExplanationFull) {
        this.healthExplanationFull = healthExplanationFull;
        return this;
    }

    public ServerGlimpseBuilder setHealthStatus(String healthStatus) {
        this.healthStatus = healthStatus;
        return this;
    }

    @Override
    public ServerGlimpse create() {
        // A builder holding both server references is rejected before anything is built.
        if (serverBuilder != null && server != null) {
            throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
        }

        // Only an id-only copy of the referenced result goes into the glimpse, built through a
        // ResultBuilder copy.
        Result usedAdvertisementResult = advertisementResult == null ? null : new ResultBuilder(advertisementResult).createMinimized(Minimization.MINIMAL_ID_ONLY);
        // Any non-null advertisement field counts, empty containers included. For example, a
        // builder whose only change is setCounts of an empty map still gets an AdvertisementInfo.
        boolean hasAdvertisement = advertisementTimestamp != null || usedAdvertisementResult != null || rspec != null || sliverTypeInfoBySliverType != null || nullSliverTypeInfo != null || diskImagesById != null || componentManagerIds != null || componentDetails != null || counts != null;
        // Component details are passed as the map's values, in case-insensitive id order. Sliver
        // type info and disk images are converted from their mutable wrappers on each call.
        ServerGlimpse.AdvertisementInfo advertisementInfo = !hasAdvertisement ? null
                : new ServerGlimpse.AdvertisementInfo(advertisementTimestamp, usedAdvertisementResult, rspec, getSliverTypeInfo(), getDiskImages(), componentManagerIds, componentDetails == null ? null : componentDetails.values(), counts);

        Result usedHealthResult = healthResult == null ? null : new ResultBuilder(healthResult).createMinimized(Minimization.MINIMAL_ID_ONLY);
        // The health section exists when any of its six fields is non-null.
        boolean hasHealth = health != null || healthExplanation != null || healthExplanationFull != null || usedHealthResult != null || healthStatus != null || healthTimestamp != null;
        ServerGlimpse.HealthInfo healthInfo = !hasHealth ? null
                : new ServerGlimpse.HealthInfo(healthTimestamp, usedHealthResult, health, healthExplanation, healthExplanationFull, healthStatus);

        Server usedServer;
        // A server builder is minimized directly. A finished Server is first copied into a new
        // ServerBuilder, so either way the glimpse holds an id-only server.
        if (server == null && serverBuilder != null) {
            usedServer = serverBuilder.createMinimized(Minimization.MINIMAL_ID_ONLY);
        } else {
            usedServer = server == null ? null : new ServerBuilder(server).createMinimized(Minimization.MINIMAL_ID_ONLY);
        }

        return new ServerGlimpse(advertisementInfo, healthInfo, usedServer, uri);
    }

    @Override
    public ServerGlimpse createMinimized(Minimization minimization) {
        if (serverBuilder != null && server != null) {
            throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
        }

        Result usedAdvertisementResult = advertisementResult == null ? null : new ResultBuilder(advertisementResult).createMinimized(Minimization.MINIMAL_ID_ONLY);
        boolean hasAdvertisement = advertisementTimestamp != null || usedAdvertisementResult != null || rspec != null || sliverTypeInfoBySliverType != null || nullSliverTypeInfo != null || diskImagesById != null || componentManagerIds != null || componentDetails != null || counts != null;
        ServerGlimpse.AdvertisementInfo advertisementInfo = !hasAdvertisement ? null
                : new ServerGlimpse.AdvertisementInfo(advertisementTimestamp, usedAdvertisementResult, rspec, getSliverTypeInfo(), getDiskImages(), componentManagerIds, componentDetails == null ? null : componentDetails.values(), counts);

        Result usedHealthResult = healthResult == null ? null : new ResultBuilder(healthResult).createMinimized(Minimization.MINIMAL_ID_ONLY);
        boolean hasHealth = health != null || healthExplanation != null || healthExplanationFull != null || usedHealthResult != null || healthStatus != null || healthTimestamp != null;
        ServerGlimpse.HealthInfo healthInfo = !hasHealth ? null
                : new ServerGlimpse.HealthInfo(healthTimestamp, usedHealthResult, health, healthExplanation, healthExplanationFull, healthStatus);

        Server usedServer;
        if (server == null && serverBuilder != null) {
            usedServer = serverBuilder.createMinimized(Minimization.MINIMAL_ID_ONLY);
        } else {
            usedServer = server == null ? null : new ServerBuilder(server).createMinimized(Minimization.MINIMAL_ID_ONLY);
        }


        return new ServerGlimpse(
                minimization.includeOtherProperties() ? advertisementInfo : null,
                minimization.includeOtherProperties() ? healthInfo : null,
                minimization.includeId() ? usedServer : null,
                minimization.includeId() ? uri : null);
    }

    @Nullable
    public ServerGlimpse_v1 create_v1() {
        if (serverBuilder != null && server != null) {
            throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
        }

        Result usedAdvertisementResult = advertisementResult == null ? null : new ResultBuilder(advertisementResult).createMinimized(Minimization.MINIMAL_ID_ONLY);
        boolean hasAdvertisement = advertisementTimestamp != null || usedAdvertisementResult != null || rspec != null || sliverTypeInfoBySliverType != null || nullSliverTypeInfo != null || diskImagesById != null || componentManagerIds != null || componentDetails != null || counts != null;
        ServerGlimpse_v1.AdvertisementInfo advertisementInfo = !hasAdvertisement ? null
                : new ServerGlimpse_v1.AdvertisementInfo(advertisementTimestamp, usedAdvertisementResult, rspec, getSliverTypeInfo_v1(), getDiskImages_v1(), componentManagerIds, getAvailableComponentIds(), getUnavailableComponentIds(), counts);

        Result usedHealthResult = healthResult == null ? null : new ResultBuilder(healthResult).createMinimized(Minimization.MINIMAL_ID_ONLY);
        boolean hasHealth = health != null || healthExplanation != null || healthExplanationFull != null || usedHealthResult != null || healthStatus != null || healthTimestamp != null;
        ServerGlimpse_v1.HealthInfo healthInfo = !hasHealth ? null
                : new ServerGlimpse_v1.HealthInfo(healthTimestamp, usedHealthResult, health, healthExplanation, healthExplanationFull, healthStatus);

        Server usedServer;
        if (server == null && serverBuilder != null) {
            usedServer = serverBuilder.createMinimized(Minimization.MINIMAL_ID_ONLY);
        } else {
            usedServer = server == null ? null : new ServerBuilder(server).createMinimized(Minimization.MINIMAL_ID_ONLY);
        }

        return new ServerGlimpse_v1(advertisementInfo, healthInfo, usedServer, uri);
    }

    @Nullable
    public static List<ServerGlimpse> createAll(@Nullable Collection<ServerGlimpseBuilder> builders) {
        if (builders == null) {
            return null;
        }
        List<ServerGlimpse> res = new ArrayList<>();
        for (ServerGlimpseBuilder b : builders) {
            res.add(b.create());
        }
        return res;
    }


    @ReferenceGetter(objectClass = Server.class, name = "server")
    public Server getServer() {
        return server;
    }

    @ReferenceGetter(objectClass = Server.class, name = "server", builderReference = true)
    public ServerBuilder getServerBuilder() {
        return serverBuilder;
    }

    @Nullable
    public Date getTimestamp() {
        return advertisementTimestamp;
    }

    @ReferenceGetter(objectClass = Result.class, name = "advertisementResult")
    @Nullable
    public Result getAdvertisementResult() {
        return advertisementResult;
    }

    @Nullable
    public URI getRspec() {
        return rspec;
    }

    @Nullable
    public Set<String> getComponentManagerIds() {
        return componentManagerIds;
    }

    @Nullable
    public Map<String, ServerGlimpse.AdvertisementInfo.ComponentDetails> getComponentDetailsMap() {
        return componentDetails;
    }

    @Nullable
    public Collection<ServerGlimpse.AdvertisementInfo.ComponentDetails> getComponentDetails() {
        // A view of the map's values in case-insensitive id order.
        return componentDetails == null ? null : componentDetails.values();
    }

    @Nullable
    public Integer getServerId() {
        // Prefers the finished Server's id, then the server builder's id, and returns null when
        // neither reference is set.
        return server == null ? (serverBuilder == null ? null : serverBuilder.getId()) : server.getId();
    }

    @Nullable
    public Map<String, Integer> getCounts() {
        return counts;
    }

    @Nullable
    public Date getHealthTimestamp() {
        return healthTimestamp;
    }

    @ReferenceGetter(objectClass = Result.class, name = "healthResult")
    @Nullable
    public Result getHealthResult() {
        return healthResult;
    }

    @Nullable
    public Integer getHealth() {
        return health;
    }

    @Nullable
    public String getHealthExplanation() {
        return healthExplanation;
    }

    @Nullable
    public String getHealthExplanationFull() {
        return healthExplanationFull;
    }

    @Nullable
    public String getHealthStatus() {
        return healthStatus;
    }


    /**
     * @return count for given object, or null if unknown
     */
    @Nullable
    public Integer getCount(ServerGlimpse.AdvertisementInfo.CountedObject object,
                            ServerGlimpse.AdvertisementInfo.CountScope scope) {

        // Returns null both when no counts exist and when the key is absent or was stored with a
        // null value.
        if (counts == null)
            return null;
        // The key is composed as in setCount and compared ignoring case.
        return counts.get(object.getKeyPrefixName()+scope.getKeySuffixName());
    }


    @Nullable
    public List<ServerGlimpse.AdvertisementInfo.SliverTypeInfo> getSliverTypeInfo() {
        // Returns a new list on each call. Keyed entries come first in HashMap order, and the
        // null-type entry, if any, comes last.
        if (nullSliverTypeInfo == null && sliverTypeInfoBySliverType == null)
            return null;
        List<ServerGlimpse.AdvertisementInfo.SliverTypeInfo> res = new ArrayList<>();
        if (sliverTypeInfoBySliverType != null) {
            for (MutableSliverTypeInfo msti : sliverTypeInfoBySliverType.values()) {
                res.add(msti.toSliverTypeInfo());
            }
        }
        if (nullSliverTypeInfo != null) {
            res.add(nullSliverTypeInfo.toSliverTypeInfo());
        }
        return res;
    }

    @Nullable
    public List<ServerGlimpse.AdvertisementInfo.DiskImage> getDiskImages() {
        // Returns a new list of immutable images on each call, in HashMap order.
        if (diskImagesById == null)
            return null;
        List<ServerGlimpse.AdvertisementInfo.DiskImage> res = new ArrayList<>();
        for (MutableDiskImage diskImage : diskImagesById.values()) {
            res.add(diskImage.toDiskImage());
        }
        return res;
    }

    @Nullable
    public List<ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo> getSliverTypeInfo_v1() {
        if (nullSliverTypeInfo == null && sliverTypeInfoBySliverType == null)
            return null;
        List<ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo> res = new ArrayList<>();
        if (sliverTypeInfoBySliverType != null) {
            for (MutableSliverTypeInfo msti : sliverTypeInfoBySliverType.values()) {
                res.add(msti.toSliverTypeInfo_v1());
            }
        }
        if (nullSliverTypeInfo != null) {
            res.add(nullSliverTypeInfo.toSliverTypeInfo_v1());
        }
        return res;
    }

    @Nullable
    public List<ServerGlimpse_v1.AdvertisementInfo.DiskImage> getDiskImages_v1() {
        if (diskImagesById == null)
            return null;
        List<ServerGlimpse_v1.AdvertisementInfo.DiskImage> res = new ArrayList<>();
        for (MutableDiskImage diskImage : diskImagesById.values()) {
            res.add(diskImage.toDiskImage_v1());
        }
        return res;
    }


    @Nullable
    public List<String> getAvailableComponentIds() {
        // Only entries with availability exactly TRUE are included, so entries with unknown (null)
        // availability appear in neither this list nor the unavailable one unless getUnavailable
        // selects them. Ids come out in case-insensitive key order.
        return componentDetails == null ? null : componentDetails.values().stream()
                .filter(Objects::nonNull)
                .filter(d -> Boolean.TRUE.equals(d.getAvailable()))
                .map(ServerGlimpse.AdvertisementInfo.ComponentDetails::getId)
                .collect(Collectors.toList());
    }

    @Nullable
    public Collection<String> getUnavailableComponentIds() {
        // Selection rests on ComponentDetails.getUnavailable. Ids come out in case-insensitive key
        // order.
        return componentDetails == null ? null : componentDetails.values().stream()
                .filter(Objects::nonNull)
                .filter(ServerGlimpse.AdvertisementInfo.ComponentDetails::getUnavailable)
                .map(ServerGlimpse.AdvertisementInfo.ComponentDetails::getId)
                .collect(Collectors.toList());
    }


    /**
     * Mutable form of one sliver type entry. The sliver type is fixed because it is the map key,
     * the hardware types grow as a sorted, deduplicated set, and the default disk image can be
     * replaced.
     */
    private static class MutableSliverTypeInfo {
        private final String sliverType;

        /**
         * the hardwareType values this sliverType can run on
         */
        private Set<String> hardwareTypes;
        private String defaultDiskImage;

        /**
         * Leaves the hardware types null until the first addHardwareType call creates the set.
         */
        public MutableSliverTypeInfo(String sliverType) {
            this.sliverType = sliverType;
        }

        /**
         * Copies the hardware types into a sorted set so that merges can add to them. A null list
         * stays null.
         */
        public MutableSliverTypeInfo(ServerGlimpse.AdvertisementInfo.SliverTypeInfo orig) {
            this.sliverType = orig.getSliverType();
            this.defaultDiskImage = orig.getDefaultDiskImage();
            this.hardwareTypes = orig.getHardwareTypes() == null ? null : new TreeSet<>(orig.getHardwareTypes());
        }

        public MutableSliverTypeInfo(String sliverType, @Nullable Collection<String> hardwareTypes, @Nullable String defaultDiskImage) {
            this.sliverType = sliverType;
            this.defaultDiskImage = defaultDiskImage;
            this.hardwareTypes = hardwareTypes == null ? null : new TreeSet<>(hardwareTypes);
        }

        /**
         * Creates the set lazily, so an entry with null hardware types gets a one-element set.
         */
        public void addHardwareType(String hardwareType) {
            if (hardwareTypes == null) {
                hardwareTypes = new TreeSet<>();
            }
            hardwareTypes.add(hardwareType);
        }

        /**
         * Creates the set lazily and unites the given types into it. Duplicates collapse because
         * it is a set.
         */
        public void addHardwareTypes(@Nullable Collection<String> hardwareTypes) {
            if (this.hardwareTypes == null) {
                this.hardwareTypes = new TreeSet<>();
            }
            this.hardwareTypes.addAll(hardwareTypes);
        }

        public void setDefaultDiskImage(String defaultDiskImage) {
            this.defaultDiskImage = defaultDiskImage;
        }

        public ServerGlimpse.AdvertisementInfo.SliverTypeInfo toSliverTypeInfo() {
            // Passes this wrapper's own hardware type set to the immutable result.
            return new ServerGlimpse.AdvertisementInfo.SliverTypeInfo(this.sliverType, this.hardwareTypes, this.defaultDiskImage);
        }

        public ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo toSliverTypeInfo_v1() {
            return new ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo(this.sliverType, this.hardwareTypes, this.defaultDiskImage);
        }
    }

    /**
     * Mutable form of one disk image. The name and url are final because together they decide the
     * map key. The sliver types set is never null after construction, so adds need no null check.
     */
    private static class MutableDiskImage {
        private final String name;
        private final String url;
        private String description;
        private String os;
        private String version;
        private Set<String> sliverTypes;

        public MutableDiskImage(@Nullable String name,
                                @Nullable String url,
                                @Nullable String description,
                                @Nullable String version,
                                @Nullable String os) {
            this.name = name;
            this.url = url;
            this.description = description;
            this.version = version;
            this.os = os;
            this.sliverTypes = new TreeSet<>();
        }

        public MutableDiskImage(ServerGlimpse.AdvertisementInfo.DiskImage orig) {
            this.name = orig.getName();
            this.url = orig.getUrl();
            this.description = orig.getDescription();
            this.version = orig.getVersion();
            this.os = orig.getOs();
            // A null sliver type list becomes an empty set, keeping the never-null rule.
            this.sliverTypes = orig.getSliverTypes() == null ? new TreeSet<>() : new TreeSet<>(orig.getSliverTypes());
        }

        public void addSliverType(String sliverType) {
            this.sliverTypes.add(sliverType);
        }

        public void addSliverTypes(Collection<String> sliverTypes) {
            this.sliverTypes.addAll(sliverTypes);
        }

        public ServerGlimpse.AdvertisementInfo.DiskImage toDiskImage() {
            // The constructor of DiskImage takes description, name, os, url, version, sliverTypes,
            // an order that differs from this class's constructor, so arguments here must follow
            // it exactly.
            return new ServerGlimpse.AdvertisementInfo.DiskImage(this.description, this.name, this.os, this.url, this.version, this.sliverTypes);
        }

        public ServerGlimpse_v1.AdvertisementInfo.DiskImage toDiskImage_v1() {
            // Same argument order as toDiskImage, for the ServerGlimpse_v1 image type.
            return new ServerGlimpse_v1.AdvertisementInfo.DiskImage(this.description, this.name, this.os, this.url, this.version, this.sliverTypes);
        }
    }
}
