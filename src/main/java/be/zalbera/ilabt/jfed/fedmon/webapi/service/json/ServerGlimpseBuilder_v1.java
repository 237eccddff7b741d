/*
 * Builds ServerGlimpse_v1 values: an optional advertisement part, an optional health part, a
 * server reference and a uri, assembled from mutable builder state. State arrives through the copy
 * constructor, plain setters or the merge methods, which fold repeated input into the existing
 * sets and maps rather than replacing them. Sliver type info is keyed by sliver type, with the
 * null type held in a separate slot. Disk images are keyed by name, or by url when the name is
 * null, and counts live in a case-insensitive map. create and createMinimized turn this state into
 * immutable parts, and they reject a builder that holds both a server and a serverBuilder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation registers this builder for ServerGlimpse_v1 with JsonLdObjectsMetaData, and the
 * "server" reference annotations below tie both the getters and the setters to that metadata.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = ServerGlimpse_v1.class)
public class ServerGlimpseBuilder_v1 extends ForeignIdObjectBuilder<ServerGlimpse_v1, ServerGlimpseBuilder_v1> {
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseBuilder_v1.class);


    /**
     * server and serverBuilder are two alternative ways to give the server reference. Setting both
     * is allowed here, but create and createMinimized then throw IllegalStateException, and
     * getServerId prefers server.
     */
    private Server server;
    private ServerBuilder serverBuilder;

    /**
     * If any of these advertisement fields is non-null, even an empty set or map, create builds an
     * AdvertisementInfo; if all are null, the advertisement part is null.
     */
    private Timestamp advertisementTimestamp;
    private Result advertisementResult;
    private URI rspec;
    private Set<String> componentManagerIds;
    private Set<String> availableComponentIds;
    private Set<String> unavailableComponentIds;
    /**
     * Keyed by the image name, or by the url when the name is null, so a later image with the same
     * key replaces or merges into the earlier one.
     */
    private Map<String, MutableDiskImage> diskImagesById;
    /**
     * Ordered by String.CASE_INSENSITIVE_ORDER, so the same key in different letter case names one
     * entry; each key is a CountedObject prefix followed by a CountScope suffix.
     */
    private TreeMap<String, Integer> counts;
    private Map<String, MutableSliverTypeInfo> sliverTypeInfoBySliverType;
    /**
     * Info whose sliver type is null is kept here instead of in the map; getSliverTypeInfo appends
     * it after all the keyed entries.
     */
    private MutableSliverTypeInfo nullSliverTypeInfo;

    /**
     * If any health field is non-null, create builds a HealthInfo; otherwise the health part is
     * null.
     */
    private Timestamp healthTimestamp;
    private Result healthResult;
    private Integer health;
    private String healthExplanation;
    private String healthExplanationFull;
    private String healthStatus;

    public ServerGlimpseBuilder_v1() {
    }

    /**
     * Takes server and uri from orig, leaves serverBuilder unset, then delegates to the two info
     * setters. Those setters copy sets and maps into new TreeSets, TreeMaps and mutable wrappers,
     * so merges on this builder do not change collections reached through orig.
     */
    public ServerGlimpseBuilder_v1(ServerGlimpse_v1 orig) {
        server = orig.getServer();
        serverBuilder = null;
        uri = orig.getUri();

        setAdvertisementInfo(orig.getAdvertisementInfo());
        setHealthInfo(orig.getHealthInfo());

    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, name = "server")
    public ServerGlimpseBuilder_v1 setServer(Server server) {
        this.server = server;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, name = "server", builderReference = true)
    public ServerGlimpseBuilder_v1 setServerBuilder(ServerBuilder serverBuilder) {
        this.serverBuilder = serverBuilder;
        return this;
    }

    @Override
    public ServerGlimpseBuilder_v1 setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Replaces the whole advertisement state and does not merge it. With null, every advertisement
     * field is cleared, including the nested sliver-type and disk-image state.
     */
    public ServerGlimpseBuilder_v1 setAdvertisementInfo(ServerGlimpse_v1.AdvertisementInfo advertisementInfo) {
        if (advertisementInfo == null) {
            advertisementTimestamp = null;
            advertisementResult = null;
            rspec = null;
            diskImagesById = null;
            nullSliverTypeInfo = null;
            sliverTypeInfoBySliverType = null;
            counts = null;

            componentManagerIds = null;
            availableComponentIds = null;
            unavailableComponentIds = null;
        } else {
            advertisementTimestamp = advertisementInfo.getTimestamp();
            advertisementResult = advertisementInfo.getResult();
            rspec = advertisementInfo.getRspec();

            // The counts are copied into a case-insensitive map. If the source holds two keys that
            // differ only in case, the one putAll visits last keeps its value.
            if (advertisementInfo.getCounts() != null) {
                counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                counts.putAll(advertisementInfo.getCounts());
            } else
                counts = null;

            // Each id set becomes a naturally sorted TreeSet copy, and a null source leaves the
            // field null. A null element inside a source set makes the TreeSet constructor throw
            // NullPointerException.
            componentManagerIds = (advertisementInfo.getComponentManagerIds() == null ? null : new TreeSet<>(advertisementInfo.getComponentManagerIds()));
            availableComponentIds = (advertisementInfo.getAvailableComponentIds() == null ? null : new TreeSet<>(advertisementInfo.getAvailableComponentIds()));
            unavailableComponentIds = (advertisementInfo.getUnavailableComponentIds() == null ? null : new TreeSet<>(advertisementInfo.getUnavailableComponentIds()));

            // Both calls build new structures, so sliver types and disk images left from before
            // are discarded and not merged.
            setDiskImages(advertisementInfo.getDiskImages());
            setSliverTypeInfo(advertisementInfo.getSliverTypeInfo());
        }
        return this;
    }

    /**
     * Like setAdvertisementInfo, this replaces all six health fields at once, and null clears
     * them.
     */
    public ServerGlimpseBuilder_v1 setHealthInfo(ServerGlimpse_v1.HealthInfo healthInfo) {
        if (healthInfo == null) {
            healthTimestamp = null;
            healthResult = null;
            health = null;
            healthExplanation = null;
            healthExplanationFull = null;
            healthStatus = null;
        } else {
            healthTimestamp = healthInfo.getTimestamp();
            healthResult = healthInfo.getResult();
            health = healthInfo.getHealth();
            healthExplanation = healthInfo.getHealthExplanation();
            healthExplanationFull = healthInfo.getHealthExplanationFull();
            healthStatus = healthInfo.getStatus();
        }
        return this;
    }

    public ServerGlimpseBuilder_v1 setAdvertisementTimestamp(Timestamp timestamp) {
        advertisementTimestamp = timestamp;
        return this;
    }


    /**
     * Converts the Date to a Timestamp at millisecond precision; a null Date throws
     * NullPointerException, unlike the Timestamp overload, which accepts null.
     */
    public ServerGlimpseBuilder_v1 setAdvertisementTimestamp(Date timestamp) {
        advertisementTimestamp = new Timestamp(timestamp.getTime());
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Result.class, name = "advertisementResult")
    public ServerGlimpseBuilder_v1 setAdvertisementResult(Result result) {
        advertisementResult = result;
        return this;
    }

    /**
     * Stands in a Result that carries only the id; a null id clears the result.
     */
    public ServerGlimpseBuilder_v1 setAdvertisementResultId(Long id) {
        advertisementResult = (id == null ? null : new ResultBuilder().setId(id).create());
        return this;
    }

    public ServerGlimpseBuilder_v1 setRspec(URI rspec) {
        this.rspec = rspec;
        return this;
    }

    /**
     * Rebuilds the keyed map and the null-type slot from scratch. The slot is reset before the
     * loop so an earlier value cannot survive. The assertion expects at most one null-type entry
     * and is checked only with -ea; without it, a later null-type entry overwrites the earlier
     * one. A repeated non-null sliver type also keeps only its last entry.
     */
    private void setSliverTypeInfo(List<ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo> sliverTypeInfos) {
        if (sliverTypeInfos == null) {
            sliverTypeInfoBySliverType = null;
            nullSliverTypeInfo = null;
        } else {
            nullSliverTypeInfo = null;
            sliverTypeInfoBySliverType = new HashMap<>();
            for (ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo sliverTypeInfo : sliverTypeInfos) {
                if (sliverTypeInfo.getSliverType() == null) {
                    assert (nullSliverTypeInfo == null);
                    nullSliverTypeInfo = new MutableSliverTypeInfo(sliverTypeInfo);
                } else {
                    sliverTypeInfoBySliverType.put(sliverTypeInfo.getSliverType(), new MutableSliverTypeInfo(sliverTypeInfo));
                }
            }
        }
    }

    /**
     * Records hardware types that belong to no sliver type by merging them into the null-type
     * slot.
     */
    public ServerGlimpseBuilder_v1 addNoSliverHardwareType(String hardwareType) {
        mergeSliverTypeInfo(null, Collections.singleton(hardwareType), null);
        return this;
    }

    public ServerGlimpseBuilder_v1 addNoSliverHardwareType(Collection<String> hardwareTypes) {
        mergeSliverTypeInfo(null, hardwareTypes, null);
        return this;
    }

    /**
     * Creates the map on first use, so even a call with a null sliver type makes the advertisement
     * part appear in create. A new entry copies hardwareTypes into a sorted set. An existing entry
     * gains the union of hardware types and gets the default disk image only when one is given.
     * Example: merge("a", [x], "img1") then merge("a", [y], null) leaves "a" with {x, y} and
     * "img1".
     */
    public ServerGlimpseBuilder_v1 mergeSliverTypeInfo(String sliverType, Collection<String> hardwareTypes, String defaultDiskImage) {
        if (sliverTypeInfoBySliverType == null) {
            sliverTypeInfoBySliverType = new HashMap<>();
        }

        MutableSliverTypeInfo existing = (sliverType == null ? nullSliverTypeInfo : sliverTypeInfoBySliverType.get(sliverType));

        if (existing == null) {
            MutableSliverTypeInfo updated = new MutableSliverTypeInfo(sliverType, hardwareTypes, defaultDiskImage);

            if (sliverType == null) {
                nullSliverTypeInfo = updated;
            } else {
                sliverTypeInfoBySliverType.put(sliverType, updated);
            }
        } else {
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
     * These three setters replace the current set with a sorted copy, and null clears it; the add
     * methods below extend the set instead.
     */
    public ServerGlimpseBuilder_v1 setComponentManagerIds(Collection<String> componentManagerIds) {
        this.componentManagerIds = (componentManagerIds == null ? null : new TreeSet<>(componentManagerIds));
        return this;
    }

    public ServerGlimpseBuilder_v1 setAvailableComponentIds(Collection<String> availableComponentIds) {
        this.availableComponentIds = (availableComponentIds == null ? null : new TreeSet<>(availableComponentIds));
        return this;
    }

    public ServerGlimpseBuilder_v1 setUnavailableComponentIds(Collection<String> unavailableComponentIds) {
        this.unavailableComponentIds = (unavailableComponentIds == null ? null : new TreeSet<>(unavailableComponentIds));
        return this;
    }

    /**
     * Creates the set on first add, and the set ignores duplicate ids.
     */
    public ServerGlimpseBuilder_v1 addComponentManagerId(String componentManagerId) {
        if (componentManagerIds == null) {
            componentManagerIds = new TreeSet<>();
        }
        componentManagerIds.add(componentManagerId);
        return this;
    }

    public ServerGlimpseBuilder_v1 addAvailableComponentId(String componentId) {
        if (availableComponentIds == null) {
            availableComponentIds = new TreeSet<>();
        }
        availableComponentIds.add(componentId);
        return this;
    }

    public ServerGlimpseBuilder_v1 addUnavailableComponentId(String componentId) {
        if (unavailableComponentIds == null) {
            unavailableComponentIds = new TreeSet<>();
        }
        unavailableComponentIds.add(componentId);
        return this;
    }

    /**
     * Replaces all disk images. An image with neither name nor url is skipped with a warning; two
     * images with the same key keep only the later one.
     */
    public ServerGlimpseBuilder_v1 setDiskImages(Collection<ServerGlimpse_v1.AdvertisementInfo.DiskImage> diskImages) {
        if (diskImages == null) {
            diskImagesById = null;
        } else {
            diskImagesById = new HashMap<>();
            for (ServerGlimpse_v1.AdvertisementInfo.DiskImage diskImage : diskImages) {
                String id = (diskImage.getName() != null ? diskImage.getName() : diskImage.getUrl());
                if (id == null) {
                    LOG.warn("Ignoring DiskImage without name or url");
                    continue;
                }
                diskImagesById.put(id, new MutableDiskImage(diskImage));
            }
        }
        return this;
    }

    /**
     * Delegates to the collection overload with the image's sliver types. If an image with the
     * same key already exists, only its sliver types grow, and the given description, version and
     * os are dropped.
     */
    public ServerGlimpseBuilder_v1 mergeDiskImage(ServerGlimpse_v1.AdvertisementInfo.DiskImage diskImage) {
        mergeDiskImage(diskImage.getName(), diskImage.getUrl(), diskImage.getDescription(), diskImage.getVersion(), diskImage.getOs(), diskImage.getSliverTypes());
        return this;
    }

    /**
     * The key is chosen the same way as in setDiskImages, but nothing is skipped here: when both
     * name and url are null, the entry is stored under a null key in the HashMap.
     */
    public ServerGlimpseBuilder_v1 mergeDiskImage(String name, String url, String description, String version, String os, String sliverType) {
        String id = (name != null ? name : url);

        if (diskImagesById == null) {
            diskImagesById = new HashMap<>();
        }
        MutableDiskImage existing = diskImagesById.get(id);
        // A first sighting creates the image with all of its fields. Later calls with the same key
        // only add the sliver type, so the first description, version and os are kept.
        if (existing == null) {
            MutableDiskImage newDi = new MutableDiskImage(name, url, description, version, os);
            if (sliverType != null) {
                newDi.addSliverType(sliverType);
            }
            diskImagesById.put(id, newDi);
        } else {
            if (sliverType != null) {
                existing.addSliverType(sliverType);
            }
        }

        return this;
    }

    /**
     * Same merge as the single-type overload, but adds every sliver type of the collection; a null
     * collection adds none.
     */
    public ServerGlimpseBuilder_v1 mergeDiskImage(String name, String url, String description, String version, String os, Collection<String> sliverTypes) {
        String id = (name != null ? name : url);

        if (diskImagesById == null) {
            diskImagesById = new HashMap<>();
        }
        MutableDiskImage existing = diskImagesById.get(id);
        if (existing == null) {
            MutableDiskImage newDi = new MutableDiskImage(name, url, description, version, os);
            if (sliverTypes != null) {
                newDi.addSliverTypes(sliverTypes);
            }
            diskImagesById.put(id, newDi);
        } else {
            if (sliverTypes != null) {
                existing.addSliverTypes(sliverTypes);
            }
        }

        return this;
    }

    /**
     * Replaces the counts with a case-insensitive copy, and null clears them.
     */
    public ServerGlimpseBuilder_v1 setCounts(Map<String, Integer> counts) {
        if (counts == null) {
            this.counts = null;
        } else {
            this.counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            this.counts.putAll(counts);
        }
        return this;
    }

    /**
     * Writes two entries, prefix+ALL suffix and prefix+AVAILABLE suffix, for the same object. Null
     * values are stored as null entries and do not remove the keys. The assertion runs only with
     * -ea.
     */
    public ServerGlimpseBuilder_v1 setCount(ServerGlimpse_v1.AdvertisementInfo.CountedObject object,
                                            Integer all, Integer available) {
        assert (object != null);

        if (counts == null) {
            counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        counts.put(object.getKeyPrefixName() + "" + ServerGlimpse_v1.AdvertisementInfo.CountScope.ALL.getKeySuffixName(), all);
        counts.put(object.getKeyPrefixName() + "" + ServerGlimpse_v1.AdvertisementInfo.CountScope.AVAILABLE.getKeySuffixName(), available);
        return this;
    }

    /**
     * Writes one entry under the prefix and suffix key, the same key getCount reads back.
     */
    public ServerGlimpseBuilder_v1 setCount(ServerGlimpse_v1.AdvertisementInfo.CountedObject object,
                                            ServerGlimpse_v1.AdvertisementInfo.CountScope scope,
                                            Integer value) {
        assert (object != null);
        assert (scope != null);

        if (counts == null) {
            counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        counts.put(object.getKeyPrefixName() + "" + scope.getKeySuffixName(), value);
        return this;
    }

    public ServerGlimpseBuilder_v1 setHealthTimestamp(Timestamp healthTimestamp) {
        this.healthTimestamp = healthTimestamp;
        return this;
    }

    /**
     * A null Date throws NullPointerException through getTime.
     */
    public ServerGlimpseBuilder_v1 setHealthTimestamp(Date healthTimestamp) {
        this.healthTimestamp = new Timestamp(healthTimestamp.getTime());
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Result.class, name = "healthResult")
    public ServerGlimpseBuilder_v1 setHealthResult(Result healthResult) {
        this.healthResult = healthResult;
        return this;
    }
    /**
     * Builds a Result that holds only the given id; null clears the health result.
     */
    public ServerGlimpseBuilder_v1 setHealthResultId(Long healthResultId) {
        this.healthResult = (healthResultId == null ? null : new ResultBuilder().setId(healthResultId).create());
        return this;
    }

    public ServerGlimpseBuilder_v1 setHealth(Integer health) {
        this.health = health;
        return this;
    }

    public ServerGlimpseBuilder_v1 setHealthExplanation(String healthExplanation) {
        this.healthExplanation = healthExplanation;
        return this;
    }

    public ServerGlimpseBuilder_v1 setHealthExplanationFull(String healthExplanationFull) {
        this.healthExplanationFull = healthExplanationFull;
        return this;
    }

    public ServerGlimpseBuilder_v1 setHealthStatus(String healthStatus) {
        this.healthStatus = healthStatus;
        return this;
    }

    /**
     * Fails fast if both server and serverBuilder are set. Both results are reduced to id-only
     * copies before the parts are assembled. The advertisement part receives fresh lists from
     * getSliverTypeInfo and getDiskImages, and the builder's own sets and counts map.
     */
    @Override
    public ServerGlimpse_v1 create() {
        if ((serverBuilder != null) && (server != null)) {
            throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
        }

        Result usedAdvertisementResult = (advertisementResult == null ? null : new ResultBuilder(advertisementResult).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
        boolean hasAdvertisement = (
                (advertisementTimestamp != null)
                        || (usedAdvertisementResult != null)
                        || (rspec != null)
                        || (sliverTypeInfoBySliverType != null)
                        || (nullSliverTypeInfo != null)
                        || (diskImagesById != null)

                        || (componentManagerIds != null)
                        || (availableComponentIds != null)
                        || (unavailableComponentIds != null)
                        || (counts != null));
        ServerGlimpse_v1.AdvertisementInfo advertisementInfo = (hasAdvertisement ? new ServerGlimpse_v1.AdvertisementInfo(
                advertisementTimestamp,
                usedAdvertisementResult,
                rspec,
                getSliverTypeInfo(),
                getDiskImages(),
                componentManagerIds, availableComponentIds, unavailableComponentIds,
                counts):null);

        Result usedHealthResult = (healthResult == null ? null : new ResultBuilder(healthResult).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
        boolean hasHealth = (
                (health != null)
                        || (healthExplanation != null)
                        || (healthExplanationFull != null)
                        || (usedHealthResult != null)
                        || (healthStatus != null)
                        || (healthTimestamp != null));
        ServerGlimpse_v1.HealthInfo healthInfo = (hasHealth ? new ServerGlimpse_v1.HealthInfo(
                healthTimestamp,
                usedHealthResult,
                health,
                healthExplanation,
                healthExplanationFull,
                healthStatus):null);

        // An id-only reference is built from serverBuilder when it is the only one set, otherwise
        // from server, and it is null when neither is set.
        Server usedServer;
        if ((server == null) && (serverBuilder != null)) {
            usedServer = serverBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        } else {
            usedServer = (server == null ? null : new ServerBuilder(server).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
        }

        return new ServerGlimpse_v1(
                advertisementInfo,
                healthInfo,
                usedServer,
                uri
        );
    }

    /**
     * Assembles the parts exactly as create does, then lets the minimization decide what to keep.
     * includeOtherProperties keeps the advertisement and health parts, and includeId keeps the
     * server reference and the uri.
     */
    @Override
    public ServerGlimpse_v1 createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        if ((serverBuilder != null) && (server != null)) {
            throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
        }

        Result usedAdvertisementResult = (advertisementResult == null ? null : new ResultBuilder(advertisementResult).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
        boolean hasAdvertisement = (
                (advertisementTimestamp != null)
                        || (usedAdvertisementResult != null)
                        || (rspec != null)
                        || (sliverTypeInfoBySliverType != null)
                        || (nullSliverTypeInfo != null)
                        || (diskImagesById != null)
                        || (componentManagerIds != null)
                        || (availableComponentIds != null)
                        || (unavailableComponentIds != null)
                        || (counts != null));
        ServerGlimpse_v1.AdvertisementInfo advertisementInfo = (hasAdvertisement ? new ServerGlimpse_v1.AdvertisementInfo(
                advertisementTimestamp,
                usedAdvertisementResult,
                rspec,
                getSliverTypeInfo(),
                getDiskImages(),
                componentManagerIds, availableComponentIds, unavailableComponentIds,
                counts) : null);

        Result usedHealthResult = (healthResult == null ? null : new ResultBuilder(healthResult).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
        boolean hasHealth = (
                (health != null)
                        || (healthExplanation != null)
                        || (healthExplanationFull != null)
                        || (usedHealthResult != null)
                        || (healthStatus != null)
                        || (healthTimestamp != null));
        ServerGlimpse_v1.HealthInfo healthInfo = (hasHealth ? new ServerGlimpse_v1.HealthInfo(
                healthTimestamp,
                usedHealthResult,
                health,
                healthExplanation,
                healthExplanationFull,
                healthStatus) : null);

        Server usedServer;
        if ((server == null) && (serverBuilder != null)) {
            usedServer = serverBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        } else {
            usedServer = (server == null ? null : new ServerBuilder(server).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
        }

        return new ServerGlimpse_v1(
                minimization.includeOtherProperties() ? advertisementInfo : null,
                minimization.includeOtherProperties() ? healthInfo : null,
                minimization.includeId() ? usedServer : null,
                minimization.includeId() ? uri : null
        );
    }

    /**
     * A null input yields null. Otherwise each builder is created in the collection's iteration
     * order, and an IllegalStateException from any builder propagates with no list returned.
     */
    public static List<ServerGlimpse_v1> createAll(Collection<ServerGlimpseBuilder_v1> builders) {
        if (builders == null) {
            return null;
        }
        List<ServerGlimpse_v1> res = new ArrayList<>();
        for (ServerGlimpseBuilder_v1 b : builders) {
            res.add(b.create());
        }
        return res;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, name = "server")
    public Server getServer() {
        return server;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, name = "server", builderReference = true)
    public ServerBuilder getServerBuilder() {
        return serverBuilder;
    }


    /**
     * Returns the advertisement timestamp, which is a Timestamp and so a Date; the health
     * timestamp has its own getter.
     */
    public Date getTimestamp() {
        return advertisementTimestamp;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Result.class, name = "advertisementResult")
    public Result getAdvertisementResult() {
        return advertisementResult;
    }

    public URI getRspec() {
        return rspec;
    }

    public Set<String> getComponentManagerIds() {
        return componentManagerIds;
    }

    public Set<String> getAvailableComponentIds() {
        return availableComponentIds;
    }

    public Set<String> getUnavailableComponentIds() {
        return unavailableComponentIds;
    }

    /**
     * Prefers the id of server, falls back to the id of serverBuilder, and returns null when
     * neither is set.
     */
    public Integer getServerId() {
        return (server == null ? (serverBuilder == null ? null : serverBuilder.getId()) : server.getId());
    }

    /**
     * Returns the builder's own case-insensitive map, so changes through it affect later create
     * calls.
     */
    public Map<String, Integer> getCounts() {
        return counts;
    }

    public Date getHealthTimestamp() {
        return healthTimestamp;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Result.class, name = "healthResult")
    public Result getHealthResult() {
        return healthResult;
    }

    public Integer getHealth() {
        return health;
    }

    public String getHealthExplanation() {
        return healthExplanation;
    }

    public String getHealthExplanationFull() {
        return healthExplanationFull;
    }

    public String getHealthStatus() {
        return healthStatus;
    }

    /**
     * Builds the key the same way setCount does, and the lookup ignores case. It returns null both
     * when no counts exist and when that key is absent.
     */
    public Integer getCount(ServerGlimpse_v1.AdvertisementInfo.CountedObject object, ServerGlimpse_v1.AdvertisementInfo.CountScope scope) {
        if (counts == null) {
            return null;
        }
        return counts.get(object.getKeyPrefixName() + scope.getKeySuffixName());
    }

    /**
     * Returns null only when there is neither keyed info nor null-type info. Otherwise it returns
     * a new list of snapshots: the keyed entries in HashMap order, which is unspecified, followed
     * by the null-type entry.
     */
    public List<ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo> getSliverTypeInfo() {
        if ((nullSliverTypeInfo == null) && (sliverTypeInfoBySliverType == null)) {
            return null;
        } else {
            List<ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo> res = new ArrayList<>();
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
    }

    /**
     * Returns null when no disk images were ever set or merged, else a new list of snapshots in
     * HashMap order.
     */
    public List<ServerGlimpse_v1.AdvertisementInfo.DiskImage> getDiskImages() {
        if (diskImagesById == null) {
            return null;
        } else {
            List<ServerGlimpse_v1.AdvertisementInfo.DiskImage> res = new ArrayList<>();
            for (MutableDiskImage diskImage : diskImagesById.values()) {
                res.add(diskImage.toDiskImage());
            }
            return res;
        }
    }

    /**
     * Mutable counterpart of SliverTypeInfo used during merging. The sliver type is fixed, while
     * the hardware types and default disk image can change; hardwareTypes stays null until
     * something is added.
     */
    private static class MutableSliverTypeInfo {
        private final String sliverType;
        private Set<String> hardwareTypes;
        private String defaultDiskImage;

        public MutableSliverTypeInfo(String sliverType) {
            this.sliverType = sliverType;
        }

        public MutableSliverTypeInfo(ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo orig) {
            this.sliverType = orig.getSliverType();
            this.defaultDiskImage = orig.getDefaultDiskImage();
            // Takes a sorted copy of the hardware types, so merges do not reach orig's collection.
            this.hardwareTypes = (orig.getHardwareTypes() == null ? null : new TreeSet<>(orig.getHardwareTypes()));
        }

        public MutableSliverTypeInfo(String sliverType, Collection<String> hardwareTypes, String defaultDiskImage) {
            this.sliverType = sliverType;
            this.defaultDiskImage = defaultDiskImage;
            this.hardwareTypes = (hardwareTypes == null ? null : new TreeSet<>(hardwareTypes));
        }

        public void addHardwareType(String hardwareType) {
            if (hardwareTypes == null) {
                hardwareTypes = new TreeSet<>();
            }
            hardwareTypes.add(hardwareType);
        }

        /**
         * Creates the set on first use. A null argument throws NullPointerException in addAll,
         * which is why mergeSliverTypeInfo checks for null before calling.
         */
        public void addHardwareTypes(Collection<String> hardwareTypes) {
            if (this.hardwareTypes == null) {
                this.hardwareTypes = new TreeSet<>();
            }
            this.hardwareTypes.addAll(hardwareTypes);
        }

        public void setDefaultDiskImage(String defaultDiskImage) {
            this.defaultDiskImage = defaultDiskImage;
        }


        /**
         * Passes this object's own hardware-type set to the new SliverTypeInfo.
         */
        public ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo toSliverTypeInfo() {
            return new ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo(sliverType, hardwareTypes, defaultDiskImage);
        }

    }

    /**
     * Mutable counterpart of DiskImage. Name and url are fixed because they form the map key, and
     * sliverTypes is always a non-null TreeSet, so the add methods need no null check.
     */
    private static class MutableDiskImage {
        private final String name;
        private final String url;
        private String description;
        private String os;
        private String version;
        private Set<String> sliverTypes;

        public MutableDiskImage(String name, String url, String description, String version, String os) {
            this.name = name;
            this.url = url;
            this.description = description;
            this.version = version;
            this.os = os;
            this.sliverTypes = new TreeSet<>();
        }

        public MutableDiskImage(ServerGlimpse_v1.AdvertisementInfo.DiskImage orig) {
            this.name = orig.getName();
            this.url = orig.getUrl();
            this.description = orig.getDescription();
            this.version = orig.getVersion();
            this.os = orig.getOs();

            // A null sliver-type collection becomes an empty set, keeping sliverTypes non-null.
            this.sliverTypes = (orig.getSliverTypes() == null ? new TreeSet<>() : new TreeSet<>(orig.getSliverTypes()));
        }

        public void addSliverType(String sliverType) {
            this.sliverTypes.add(sliverType);
        }

        public void addSliverTypes(Collection<String> sliverTypes) {
            this.sliverTypes.addAll(sliverTypes);
        }

        public ServerGlimpse_v1.AdvertisementInfo.DiskImage toDiskImage() {
            // The DiskImage constructor takes description, name, os, url, version, sliverTypes, in
            // an order different from this class's constructor.
            return new ServerGlimpse_v1.AdvertisementInfo.DiskImage(description, name, os, url, version, sliverTypes);
        }

    }

}
