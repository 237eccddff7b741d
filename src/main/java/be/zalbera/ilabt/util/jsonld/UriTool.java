/*
 * Builds URIs for JSON-LD objects by joining a base URL (normalized to end in '/'), a per-class
 * path taken from JsonLdObjectsMetaData, and the object ID, and writes them into builders.
 * setUriRecursive sets a builder's own URI and then walks every reference that
 * ReferenceAccessorHelper exposes: single references, plain lists, and lists reached through
 * accessor callbacks. Immutable sub-objects are copied into builders, given URIs recursively and
 * stored back, while sub-builders are changed in place. Optional DerivedUriGenerator instances add
 * derived URIs after a primary URI is set and foreign URIs at each recursive step. A set of
 * ReferenceIds passed down the recursion stops a reference from being followed again inside its
 * own subtree, and static maps pair JSON classes with resource classes in both directions.
 */
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceAccessorHelper;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceAccessorHelper.ReferenceId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool that can generate the expected URI for a JsonLdObject, if that URI
 * structure can be deterministically done based on the object data itself.
 */
public class UriTool {

    private static final Logger LOG = LoggerFactory.getLogger(UriTool.class);

    /**
     * After construction this holds the configured base with a trailing '/' appended if it was
     * missing, so paths can be joined without adding a separator.
     */
    @Nonnull
    private final String baseUrl;

    @Nonnull
    private final JsonLdObjectsMetaData metaData;

    /**
     * Never null: a null argument to the constructor becomes an empty list, so the loops over it
     * can run without null checks.
     */
    @Nonnull
    private final List<DerivedUriGenerator> derivedUriGenerators;

    /**
     * Uses the shared JsonLdObjectsMetaData instance and registers no derived URI generators.
     */
    public static UriTool make(final String baseUrl) {
        return new UriTool(baseUrl, JsonLdObjectsMetaData.getInstance(), null);
    }

    /**
     * A null generator yields no generators, not a list holding null.
     */
    public static UriTool make(final String baseUrl, final DerivedUriGenerator derivedUriGenerator) {
        return new UriTool(baseUrl, JsonLdObjectsMetaData.getInstance(),
                derivedUriGenerator == null ? null : Collections.singletonList(derivedUriGenerator));
    }

    /**
     * Arrays.asList wraps the varargs array as a fixed-size list, which is stored as it is.
     */
    public static UriTool make(final String baseUrl, final DerivedUriGenerator... derivedUriGenerators) {
        return new UriTool(baseUrl, JsonLdObjectsMetaData.getInstance(), Arrays.asList(derivedUriGenerators));
    }

    /**
     * A null list is accepted and becomes an empty list in the constructor.
     */
    public static UriTool make(final String baseUrl, final List<DerivedUriGenerator> derivedUriGenerators) {
        return new UriTool(baseUrl, JsonLdObjectsMetaData.getInstance(), derivedUriGenerators);
    }

    private UriTool(@NotNull final String baseUrl,
                    @NotNull final JsonLdObjectsMetaData jsonLdObjectsMetaData,
                    @Nullable final List<DerivedUriGenerator> derivedUriGenerators) {
        assert baseUrl != null;
        assert jsonLdObjectsMetaData != null;
        if(baseUrl != null && !baseUrl.endsWith("/"))
            this.baseUrl = baseUrl + '/';
        else
            this.baseUrl = baseUrl;
        this.metaData = jsonLdObjectsMetaData;
        this.derivedUriGenerators = derivedUriGenerators == null
                ? Collections.emptyList() : derivedUriGenerators;

        //test if baseURL is a valid URI
        try {
            assert new URI(this.baseUrl) != null;
        } catch (final URISyntaxException e){
            // The parse failure is rethrown as IllegalArgumentException, with the normalized base
            // quoted in the message.
            throw new IllegalArgumentException("Error constructing URI using base in config: \""
                    + this.baseUrl + "\"", e);
        }
    }

    /**
     * Generates the URI for a JsonLdObject class and ID. Does not check if the object
     * exists!
     *
     * @param fedmonObjectClass the JsonLdObject class for which you want the URI.
     * @param id the ID of the object. If <code>null</code>, the URI of the class path itself is returned.
     * @return the URI
     */
    public URI getUriUsingFedmonObject(final Class<? extends JsonLdObjectWithUri> fedmonObjectClass, final Object id) {
        assert this.baseUrl != null;
        assert this.baseUrl.endsWith("/");
        final String path = metaData.getUrlObjectName(fedmonObjectClass);
        assert !path.endsWith("/");
        assert ! path.startsWith("/");
        try {
            if (id == null)
                return new URI(this.baseUrl + path);
            else
                return new URI(this.baseUrl + path + '/' + id);
        } catch (URISyntaxException e) {
            // A path or id that makes an invalid URI is wrapped in an unchecked RuntimeException,
            // so callers do not have to declare URISyntaxException.
            throw new RuntimeException("Error constructing URI using base in config: \""
                    + baseUrl + "\"", e);
        }
    }

    /**
     * Returns the base url. Use {@link #getBaseUri()} to
     * get a {@link URI}.
     *
     * @return the baseUrl
     */
    public @Nonnull String getBaseUrlString() {
        return baseUrl;
    }

    /**
     * Returns the base url.
     *
     * @return the BaseUri
     */
    public @Nonnull URI getBaseUri() {
        try {
            // Builds a new URI from the stored string on each call.
            return new URI(this.baseUrl);
        } catch (final URISyntaxException e) {
            throw new RuntimeException("Error constructing URI using base in config: \""
                    + baseUrl + "\"", e);
        }
    }

    /**
     * Singletons get the bare class path with no ID, and every other object gets the class path
     * plus builder.getId(). Generators run only after the URI is set, so addDerivedUri can read it
     * from the builder.
     */
    public void setBuilderUri(final PrimaryIdObjectBuilder builder, final boolean setSearchUris) {
        final URI uri;
        if (metaData.isSingleton(builder))
            uri = getUriUsingFedmonObject(metaData.getObjectClassFromBuilder(builder), null);
        else
            uri = getUriUsingFedmonObject(metaData.getObjectClassFromBuilder(builder), builder.getId());

        builder.setUri(uri);

        if (setSearchUris && !derivedUriGenerators.isEmpty()) {
            for (DerivedUriGenerator derivedUriGenerator : derivedUriGenerators) {
                derivedUriGenerator.addDerivedUri(builder, this);
            }
        }
    }

    /**
     * For builders that carry a URI but no ID. The assertion requires the metadata to mark the
     * builder's class as a singleton, whose URI is only the class path.
     */
    public void setSingletonUri(final JsonLdObjectWithUriBuilder builder, final boolean setSearchUris) {
        assert metaData.isSingleton(builder);
        builder.setUri(getUriUsingFedmonObject(metaData.getObjectClassFromBuilder(builder), null));

        if (setSearchUris && !derivedUriGenerators.isEmpty()) {
            for (DerivedUriGenerator derivedUriGenerator : derivedUriGenerators) {
                derivedUriGenerator.addDerivedUri(builder, this);
            }
        }
    }

    /**
     * Creates a copy of the given object that has all the URI's set,
     * including those of its referenced sub-objects.
     *
     * @param fedmonObject the object to copy
     * @param <O> the object class
     * @return copy with URI's set
     */
    @SuppressWarnings("unchecked")
    public <O extends JsonLdObject> O setUriRecursive(final O fedmonObject) {
        // Works on a builder made by metaData from the object and returns a new object created
        // from it, so the result carries the URIs. Derived URIs are added at every depth.
        final JsonLdObjectBuilder builder = metaData.createBuilderCopy(fedmonObject);
        // The empty set means no reference is blocked at the top level.
        setUriRecursive(builder, Collections.emptySet(), true, true);
        return (O) builder.create();
    }

    @SuppressWarnings("unchecked")
    public <B extends JsonLdObjectBuilder> B setUriRecursive(final B builder) {
        // The given builder is changed in place and the same instance is returned.
        setUriRecursive(builder, Collections.emptySet(), true, true);
        return builder;
    }

    @SuppressWarnings("unchecked")
    public <O extends JsonLdObject> O setUriRecursive(final O fedmonObject, final boolean setSearchRecursive) {
        final JsonLdObjectBuilder builder = metaData.createBuilderCopy(fedmonObject);
        // With setSearchRecursive false, only the top object gets addDerivedUri calls, because
        // nested calls receive setSearchRecursive as their own setSearch. addForeignUri still runs
        // at every level.
        setUriRecursive(builder, Collections.emptySet(), setSearchRecursive, true);
        return (O) builder.create();
    }

    @SuppressWarnings("unchecked")
    public <B extends JsonLdObjectBuilder> B setUriRecursive(final B builder, final boolean setSearchRecursive) {
        setUriRecursive(builder, Collections.emptySet(), setSearchRecursive, true);
        return builder;
    }

    /**
     * Sets this builder's URI, calls addForeignUri, then visits each reference. Every nested call
     * passes setSearchRecursive for both flags, so setSearch applies only at the level where it is
     * given.
     */
    private <B extends JsonLdObjectBuilder> B setUriRecursive(
            final B builder,
            final Set<ReferenceId> noRecurseReferences,
            final boolean setSearchRecursive,
            final boolean setSearch) {
        final boolean isSingleton = metaData.isSingleton(builder);
        // Builders that have both a URI and an ID are expected to be PrimaryIdObjectBuilder; the
        // assertion reports any other implementing class by name.
        if (builder instanceof JsonLdObjectWithUriBuilder
                && builder instanceof JsonLdObjectWithIdBuilder) {
            assert builder instanceof PrimaryIdObjectBuilder
                    : "implementation assumption violated for " + builder.getClass().getName();
            final PrimaryIdObjectBuilder fullBuilder = (PrimaryIdObjectBuilder) builder;

            // A non-singleton without an ID cannot get a URI, so it is returned untouched: no
            // foreign URIs are added and no references are visited.
            if (!isSingleton && fullBuilder.getId() == null) {
                LOG.warn("setUriRecursive called on object without ID");
                return builder;
            }

            setBuilderUri(fullBuilder, setSearch);
        } else if (isSingleton) {
            assert builder instanceof JsonLdObjectWithUriBuilder
                    : "implementation assumption violated for " + builder.getClass().getName();
            setSingletonUri((JsonLdObjectWithUriBuilder) builder, setSearch);
        }

        // Runs whether or not setSearch is true, and always after the builder's own URI has been
        // set.
        if (!derivedUriGenerators.isEmpty()) {
            for (DerivedUriGenerator derivedUriGenerator : derivedUriGenerators) {
                derivedUriGenerator.addForeignUri(builder, this);
            }
        }

        final Class<? extends JsonLdObjectBuilder> builderClass =
                builder.getClass();
        // The helper inspects the builder's class for reference properties and reads and writes
        // them on this builder.
        final ReferenceAccessorHelper builderAccessors =
                new ReferenceAccessorHelper(builderClass, builder);
        final Collection<ReferenceId> referenceIds = builderAccessors.getReferenceIds();

        for (final ReferenceId referenceId: referenceIds) {
            final Class<? extends PrimaryIdObjectBuilder> referencedBuilderClass =
                    referenceId.getBuilderClass();
            assert referencedBuilderClass != null;

            //create modifiable shallow copy
            final Set<ReferenceId> newNoRecurseReferences = new HashSet<>(noRecurseReferences);

            // Example: if reference r leads from A to B, then r is in the set while B and its
            // children are processed, so any deeper reference equal to r is not followed.
            if (newNoRecurseReferences.contains(referenceId)) {
                LOG.debug("Skipping setter because of noRecurseClasses set for " + referencedBuilderClass.getSimpleName());
                continue;
            }

            // Each reference goes through exactly one branch: a single value, a list without
            // accessor callbacks, or a list with accessor callbacks.
            final boolean isList = builderAccessors.isList(referenceId);

            /* A single can be null, so do not print warnings/exceptions for null objects. */
            final boolean isSingle = !isList;
            if (isSingle) {
                LOG.debug("Changing sub URI of single " + referenceId);

                final JsonLdObjectWithUri o = builderAccessors.get(referenceId);
                // When the direct getter gives null but a builder getter exists, the sub-builder
                // is changed in place and nothing has to be set back.
                if (o == null && builderAccessors.hasBuilderAccessors(referenceId)) {
                    LOG.debug("  o == null");
                    final JsonLdObjectWithUriBuilder b = builderAccessors.getBuilder(referenceId);
                    if (b != null) {
                        newNoRecurseReferences.add(referenceId);
                        setUriRecursive(
                                b,
                                Collections.unmodifiableSet(newNoRecurseReferences),
                                setSearchRecursive,
                                setSearchRecursive);
                        LOG.debug("o == null Set " + referenceId + " uri to " + b.getUri());
                        LOG.debug("o == null Successfully changed sub URI for " + referenceId);

                        // Skips the direct-copy path below, which would otherwise see o == null
                        // and only log.
                        continue;
                    } else {
                        /* If the subobject builder is null, we assume the subobject was
                           not created, so no exception or warning is needed.
                         */
                        LOG.debug("  o == null b == null");
                    }
                }

                // The fallback path requires direct accessors for this reference.
                assert builderAccessors.hasDirectAccessors(referenceId);
                if (o == null) {
                    LOG.debug("Skipping: get" + referenceId + " returned null for both direct and builder");
                    continue;
                }

                // The immutable sub-object is copied into a builder, given URIs recursively, then
                // rebuilt and stored in place of the original reference.
                final JsonLdObjectWithUriBuilder copyBuilder = metaData.createBuilderWithUriCopy(o);
                assert copyBuilder != null;

                newNoRecurseReferences.add(referenceId);
                setUriRecursive(
                        copyBuilder,
                        Collections.unmodifiableSet(newNoRecurseReferences),
                        setSearchRecursive,
                        setSearchRecursive);
                assert copyBuilder.getUri() != null : "URI for reference " + referenceId + " was not set and is still null!";
                LOG.debug("Set " + referenceId + " uri to " + copyBuilder.getUri());
                builderAccessors.set(referenceId, copyBuilder.create());
                LOG.debug("Successfully changed sub URI for " + referenceId);
            }
            if (isList && !builderAccessors.hasAnyAccessorCallback(referenceId)) {
                LOG.debug("Changing sub URIs of List of " + referenceId);

                // The direct collection is read first, and builder accessors are used only when it
                // is null.
                Collection<? extends PrimaryIdObject> l = builderAccessors.getCollection(referenceId);
                if (l == null && builderAccessors.hasBuilderAccessors(referenceId)) {
                    Collection<PrimaryIdObjectBuilder> builders =
                            builderAccessors.getCollectionBuilder(referenceId);
                    // An empty builder collection simply leaves the loop and continues. A null one
                    // falls through to the direct path, where l is null and the reference is
                    // skipped.
                    if (builders != null) {
                        // the builders in the list are modified in place
                        for (final PrimaryIdObjectBuilder b: builders) {
                            // Each listed builder needs an ID, because the recursive call would
                            // only log a warning and leave the builder without a URI.
                            assert b.getId() != null : "No ID for " + referenceId + " in sub list of " + builderClass.getSimpleName() + ". Full builder: " + builder.create().toString();

                            newNoRecurseReferences.add(referenceId);
                            setUriRecursive(
                                    b,
                                    Collections.unmodifiableSet(newNoRecurseReferences),
                                    setSearchRecursive,
                                    setSearchRecursive);
                            assert b.getUri() != null;
                            LOG.debug("Changed sub URI of " + referenceId + " to " + b.getUri().toASCIIString());
                        }
                        LOG.debug("Successfully changed sub URI of List of " + referenceId);
                        continue;
                    }
                }
                assert builderAccessors.hasDirectAccessors(referenceId);
                if (l == null) {
                    LOG.debug("Skipping: get" + referenceId + " returned null");
                    continue;
                }
                // An empty list is left as it is, and setCollection is not called.
                if (l.isEmpty()) {
                    LOG.debug("Skipping: get" + referenceId + " returned empty List");
                    continue;
                }

                // Built in the source collection's iteration order and then written back as a
                // whole with setCollection, replacing the old elements.
                final List<JsonLdObjectWithUri> newList = new ArrayList<>();

                for (final PrimaryIdObject o : l) {
                    LOG.debug("Changing sub URI of a " + referenceId);
                    final JsonLdObjectWithUriBuilder copyBuilder = metaData.createBuilderWithUriCopy(o);
                    assert copyBuilder != null;

                    newNoRecurseReferences.add(referenceId);
                    setUriRecursive(
                            copyBuilder,
                            Collections.unmodifiableSet(newNoRecurseReferences),
                            setSearchRecursive,
                            setSearchRecursive);
                    assert copyBuilder.getUri() != null;
                    LOG.debug("Changed sub URI of " + referenceId + " to " + copyBuilder.getUri().toASCIIString());
                    newList.add(copyBuilder.create());
                }

                builderAccessors.setCollection(referenceId, newList);
                LOG.debug("Successfully changed sub URI of List of " + referenceId);
            }
            if (isList && builderAccessors.hasAnyAccessorCallback(referenceId)) {
                LOG.debug("Changing sub URIs of List of " + referenceId + " using accessor callback");

                // When both kinds of callback exist, the builder callback is used and the direct
                // callback is ignored.
                if (builderAccessors.hasBuilderAccessorCallback(referenceId)) {
                    // The helper applies this operator to each element builder. The builder is
                    // changed in place and returned as the same instance.
                    final UnaryOperator<? extends PrimaryIdObjectBuilder> modifier = (b1) -> {
                        assert b1.getId() != null : "No ID for " + referenceId + " in sub list of " + builderClass.getSimpleName() + ". Full builder: " + builder.create().toString();

                        // The lambda captures this reference's own set, so repeated adds of the
                        // same ID across elements have no further effect.
                        newNoRecurseReferences.add(referenceId);
                        setUriRecursive(
                                b1,
                                Collections.unmodifiableSet(newNoRecurseReferences),
                                setSearchRecursive,
                                setSearchRecursive);
                        assert b1.getUri() != null;
                        LOG.debug("Changed sub URI of " + referenceId + " to " + b1.getUri().toASCIIString());

                        return b1;
                    };
                    builderAccessors.modifyUsingBuilderAccessorCallback(referenceId, modifier);

                    LOG.debug("Successfully changed sub URI of List of " + referenceId + " using builder accessor callback");
                } else {
                    assert builderAccessors.hasDirectAccessorCallback(referenceId);

                    // Each element is copied into a builder, given URIs recursively, and replaced
                    // by the newly created object that the operator returns.
                    final UnaryOperator<? extends JsonLdObjectWithUri> modifier = (o1) -> {
                        final JsonLdObjectWithUriBuilder copyBuilder = metaData.createBuilderWithUriCopy(o1);
                        assert copyBuilder != null;

                        newNoRecurseReferences.add(referenceId);
                        setUriRecursive(
                                copyBuilder,
                                Collections.unmodifiableSet(newNoRecurseReferences),
                                setSearchRecursive,
                                setSearchRecursive);
                        assert copyBuilder.getUri() != null;
                        LOG.debug("Changed sub URI of " + referenceId + " to " + copyBuilder.getUri().toASCIIString());

                        return copyBuilder.create();
                    };
                    builderAccessors.modifyUsingAccessorCallback(referenceId, modifier);

                    LOG.debug("Successfully changed sub URI of List of " + referenceId + " using direct accessor callback");
                }

            }
        }

        return builder;
    }

    /**
     * UriTool calls addDerivedUri from setBuilderUri and setSingletonUri only when search URIs are
     * requested, and calls addForeignUri at each recursive step whether or not search URIs are
     * requested, passing itself so generators can build URIs with getUriUsingFedmonObject.
     */
    public static interface DerivedUriGenerator {
        /**
         * Add (secondary) derived URI.
         * It is allowed to add 0, 1 or more URI's.
         * Only 'this' object is modified, not external objects.
         *
         * Adds secondary URI's for data directly in the object that this
         * builder builds.
         * This method should not add URI's for foreign sub-objects.
         *
         * @param builder the builder to add the URI's to
         * @param uriTool the calling UriTool
         */
        void addDerivedUri(JsonLdObjectBuilder builder, UriTool uriTool);

        /**
         * Add 0, 1 or more secondary URI's of sub-objects to the builder.
         *
         * Adds secondary URI's for all direct foreign sub-objects.
         */
        void addForeignUri(JsonLdObjectBuilder builder, UriTool uriTool);
    }


    /**
     * Static lookup tables shared by all UriTool instances, keyed by raw Class.
     * initResourceJsonMappingHelper fills both maps together.
     */
    static private final Map<Class, Class> jsonToResource = new HashMap<Class, Class>();
    static private final Map<Class, Class> resourceToJson = new HashMap<Class, Class>();

    /**
     * Registering a key again overwrites its entry in one map only. Example: pairing J1 with R and
     * then J2 with R makes resourceToJson map R to J2, while jsonToResource keeps both J1 to R and
     * J2 to R.
     */
    static private final void initResourceJsonMappingHelper(final Class jsonClass, final Class resourceClass) {
        jsonToResource.put(jsonClass, resourceClass);
        resourceToJson.put(resourceClass, jsonClass);
    }

    /**
     * Throws instead of returning null when no pairing is registered, so callers can use the
     * result without checking it.
     */
    static public Class jsonClassToResourceClass(final Class jsonClass) {
        final Class res = jsonToResource.get(jsonClass);
        if (res == null)
            throw new RuntimeException("No Resource class known for " + jsonClass.getName());
        return res;
    }

    /**
     * The reverse lookup, with the same throw-on-missing rule as jsonClassToResourceClass.
     */
    static public Class resourceClassToJsonClass(final Class resourceClass) {
        final Class res = resourceToJson.get(resourceClass);
        if (res == null)
            throw new RuntimeException("No Json class known for Resource " + resourceClass.getName());
        return res;
    }
}
