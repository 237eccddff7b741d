/*
 * Assembles ResourceClass objects for the JSON-LD API, either from fluent setters or by copying an
 * existing ResourceClass and then changing it. The parent and instantiateAs references and the
 * resources and defaultResource lists can each be held as finished objects or as builders, and
 * create() and createMinimized() refuse a builder that holds both forms of the same one. create()
 * reduces referenced class builders to ID-only objects and picks one of two ResourceClass
 * constructors by whether the lists are builder-based. createMinimized() and the static minimize
 * helpers drop fields by a Minimization level, recursing into referenced classes and resources.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = ResourceClass.class)
public class ResourceClassBuilder extends PrimaryIdObjectBuilder<String, ResourceClass, ResourceClassBuilder> {

    private String imageUrl;
    private String imageId;
    private String hrn;

    /**
     * A reference is held either as an object here or as a builder in the next field; setting both
     * makes create() and createMinimized() throw IllegalStateException.
     */
    private ResourceClass parent;
    private ResourceClassBuilder parentBuilder;
    private Boolean visibleInToolbox;
    private Boolean draggableFromToolbox;
    private ResourceClass instantiateAs;
    private ResourceClassBuilder instantiateAsBuilder;
    /**
     * Each list pair below works the same way: object list or builder list, never both at build
     * time, and create() also needs resources and defaultResource to use the same form.
     */
    private List<Resource> defaultResource;
    private List<ResourceBuilder> defaultResourceBuilders;
    private List<Resource> resources;
    private List<ResourceBuilder> resourceBuilders;

    private List<String> configsetId;

    public ResourceClassBuilder() {
    }

    /**
     * Copies every plain field from orig and takes parent and instantiateAs through their
     * reference-only getters; the builder-form fields stay null, so a copied builder starts out
     * holding objects only. Lists are copied into new ArrayLists, so later add calls here leave
     * orig's lists unchanged, and a null list stays null rather than becoming empty.
     */
    public ResourceClassBuilder(ResourceClass orig) {
        super(orig);

        id = orig.getId();
        imageUrl = orig.getImageUrl();
        imageId = orig.getImageId();
        hrn = orig.getHrn();

        parent = orig.getParent_ReferenceObjectOnly();
        visibleInToolbox = orig.getVisibleInToolbox();
        draggableFromToolbox = orig.getDraggableFromToolbox();
        instantiateAs = orig.getInstantiateAs_ReferenceObjectOnly();

        defaultResource = orig.getDefaultResource() != null ? new ArrayList<>(orig.getDefaultResource()) : null;
        resources = orig.getResources() != null ? new ArrayList<>(orig.getResources()) : null;

        configsetId = orig.getConfigsetIds() == null ? null : new ArrayList<>(orig.getConfigsetIds());
    }

    public ResourceClassBuilder setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public ResourceClassBuilder setImageId(String imageId) {
        this.imageId = imageId;
        return this;
    }

    public ResourceClassBuilder setHrn(String hrn) {
        this.hrn = hrn;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, name = "parent")
    public ResourceClassBuilder setParent(ResourceClass parent) {
        this.parent = parent;
        return this;
    }

    public ResourceClassBuilder setParentId(String parentId) {
        // A non-null id becomes a stub ResourceClass carrying only that id, built by a fresh
        // builder's create(); null clears the reference. Only parent changes, so a parentBuilder
        // set earlier still makes create() throw.
        this.parent = parentId == null ? null : new ResourceClassBuilder().setId(parentId).create();
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, name = "parent", builderReference = true)
    public ResourceClassBuilder setParentBuilder(ResourceClassBuilder parentBuilder) {
        this.parentBuilder = parentBuilder;
        return this;
    }

    public ResourceClassBuilder setVisibleInToolbox(Boolean visibleInToolbox) {
        this.visibleInToolbox = visibleInToolbox;
        return this;
    }

    public ResourceClassBuilder setDraggableFromToolbox(Boolean draggableFromToolbox) {
        this.draggableFromToolbox = draggableFromToolbox;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, name = "instantiateAs")
    public ResourceClassBuilder setInstantiateAs(ResourceClass instantiateAs) {
        this.instantiateAs = instantiateAs;
        return this;
    }

    public ResourceClassBuilder setInstantiateAsId(String instantiateAsId) {
        // Same stub pattern as setParentId, for instantiateAs; instantiateAsBuilder is left as it
        // is.
        this.instantiateAs = instantiateAsId == null ? null : new ResourceClassBuilder().setId(instantiateAsId).create();
        return this;
    }

    public ResourceClassBuilder setConfigsetId(List<String> configsetId) {
        // Stores the caller's list itself, not a copy, so addConfigsetId later appends to that
        // same list.
        this.configsetId = configsetId;
        return this;
    }

    public ResourceClassBuilder addConfigsetId(String configsetId) {
        // Creates the list on first add; duplicates are kept.
        if (this.configsetId == null)
            this.configsetId = new ArrayList<>();

        this.configsetId.add(configsetId);

        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, name = "instantiateAs", builderReference = true)
    public ResourceClassBuilder setInstantiateAsBuilder(ResourceClassBuilder instantiateAsBuilder) {
        this.instantiateAsBuilder = instantiateAsBuilder;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Resource.class, name = "defaultResource")
    public ResourceClassBuilder setDefaultResource(List<Resource> defaultResource) {
        this.defaultResource = defaultResource;
        return this;
    }

    public ResourceClassBuilder setDefaultResourceIdsCsv(String defaultResourceIdsCsv) {
        // Splits on commas, trims each part and drops empty ones before parsing, so " 3, 7,,12 "
        // yields stub Resources with ids 3, 7 and 12 in that order. A part that is not an integer
        // makes Integer.parseInt throw NumberFormatException before the field is assigned, leaving
        // it unchanged; null clears the list.
        this.defaultResource = defaultResourceIdsCsv == null
                ? null
                : Arrays.asList(defaultResourceIdsCsv.trim().split(",")).stream()
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .map(Integer::parseInt)
                        .map(id -> new ResourceBuilder().setId(id).create())
                        .collect(Collectors.toList());
        return this;
    }

    public ResourceClassBuilder addDefaultResource(Resource defaultResource) {
        if (this.defaultResource == null)
            this.defaultResource = new ArrayList<>();
        this.defaultResource.add(defaultResource);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Resource.class, name = "defaultResource", builderReference = true)
    public ResourceClassBuilder setDefaultResourceBuilders(List<ResourceBuilder> defaultResourceBuilders) {
        // Unlike setDefaultResource, copies the given list, so later changes by the caller do not
        // reach this builder.
        if (defaultResourceBuilders == null) {
            this.defaultResourceBuilders = null;
        } else {
            this.defaultResourceBuilders = new ArrayList<>(defaultResourceBuilders);
        }
        return this;
    }

    /**
     * Creates the list on first add. These builders are only turned into Resources when
     * createMinimized() runs; create() hands them on as builders.
     */
    public ResourceClassBuilder addDefaultResourceBuilder(ResourceBuilder defaultResourceBuilder) {
        if (defaultResourceBuilders == null) {
            defaultResourceBuilders = new ArrayList<>();
        }
        defaultResourceBuilders.add(defaultResourceBuilder);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Resource.class, name = "resources")
    public ResourceClassBuilder setResources(List<Resource> resources) {
        this.resources = resources;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Resource.class, name = "resources", builderReference = true)
    public ResourceClassBuilder setResourceBuilders(List<ResourceBuilder> resourceBuilders) {
        if (resourceBuilders == null) {
            this.resourceBuilders = null;
        } else {
            this.resourceBuilders = new ArrayList<>(resourceBuilders);
        }
        return this;
    }

    public ResourceClassBuilder addResourceBuilder(ResourceBuilder resourceBuilder) {
        if (resourceBuilders == null) {
            resourceBuilders = new ArrayList<>();
        }
        resourceBuilders.add(resourceBuilder);
        return this;
    }

    @Override
    public ResourceClass create() {
        // The checks run before anything is built, so an invalid builder never yields a partial
        // object; each rejects holding both the object and the builder form of the same field.
        if (resourceBuilders != null && resources != null)
            throw new IllegalStateException("Either none, only resources or only resourceBuilders must be set, not both.");
        if (defaultResourceBuilders != null && defaultResource != null)
            throw new IllegalStateException("Either none, only defaultResource or only defaultResourceBuilders must be set, not both.");

        // Both lists must use the same form because the two constructors take either two builder
        // lists or two object lists: resourceBuilders together with a defaultResource list is
        // rejected, while resourceBuilders alone with defaultResource null is accepted.
        if ((resourceBuilders != null && defaultResource != null) || (resources != null && defaultResourceBuilders != null))
            throw new IllegalStateException("builder usage of resources and defaultResource must match.");

        if (parent != null && parentBuilder != null)
            throw new IllegalStateException("Either none, only parent or only parentBuilder must be set, not both.");
        if (instantiateAs != null && instantiateAsBuilder != null)
            throw new IllegalStateException("Either none, only instantiateAs or only instantiateAsBuilder must be set, not both.");

        ResourceClass usedParent = null;
        ResourceClass usedInstantiateAs = null;

        // After the checks above, at most one of each pair is non-null. A builder-held reference
        // is reduced to what ID_ONLY keeps, so the created class carries the referenced parent and
        // instantiateAs classes only in that reduced form.
        if (parent != null) {
            usedParent = parent;
        }
        if (parentBuilder != null) {
            usedParent = parentBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        }
        if (instantiateAs != null) {
            usedInstantiateAs = instantiateAs;
        }
        if (instantiateAsBuilder != null) {
            usedInstantiateAs = instantiateAsBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        }

        // builder-based resource lists use a separate constructor
        if (defaultResourceBuilders != null || resourceBuilders != null)
            return new ResourceClass(
                    id,
                    imageUrl,
                    imageId,
                    hrn,
                    usedParent,
                    visibleInToolbox,
                    draggableFromToolbox,
                    usedInstantiateAs,
                    configsetId,
                    uri,
                    defaultResourceBuilders,
                    resourceBuilders,
                    mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
        else
            return new ResourceClass(
                    id,
                    imageUrl,
                    imageId,
                    hrn,
                    usedParent,
                    visibleInToolbox,
                    draggableFromToolbox,
                    usedInstantiateAs,
                    defaultResource,
                    resources,
                    configsetId,
                    uri,
                    mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public ResourceClass createMinimized(JsonLdObjectsMetaData.Minimization minimizationLevel) {
        // The same exclusivity checks as create(), minus the rule that resources and
        // defaultResource use the same form: here both builder lists are turned into object lists
        // through each ResourceBuilder's create() before use, so mixing forms is allowed.
        if (resourceBuilders != null && resources != null)
            throw new IllegalStateException("Either none, only resources or only resourceBuilders must be set, not both.");
        if (defaultResourceBuilders != null && defaultResource != null)
            throw new IllegalStateException("Either none, only defaultResource or only defaultResourceBuilders must be set, not both.");
        if (parent != null && parentBuilder != null)
            throw new IllegalStateException("Either none, only parent or only parentBuilder must be set, not both.");
        if (instantiateAs != null && instantiateAsBuilder != null)
            throw new IllegalStateException("Either none, only instantiateAs or only instantiateAsBuilder must be set, not both.");

        List<Resource> usedResources = null;
        List<Resource> usedDefaultResourceList = null;

        if (resources != null) {
            usedResources = resources;
        }
        if (resourceBuilders != null) {
            usedResources = resourceBuilders.stream().map(ResourceBuilder::create).collect(Collectors.toList());
        }
        if (defaultResource != null) {
            usedDefaultResourceList = defaultResource;
        }
        if (defaultResourceBuilders != null) {
            usedDefaultResourceList = defaultResourceBuilders.stream().map(ResourceBuilder::create).collect(Collectors.toList());
        }

        ResourceClass usedParent = null;
        ResourceClass usedInstantiateAs = null;

        // A parent object is always kept at this step, but a parentBuilder is only expanded when
        // the level includes the parent, and an instantiateAsBuilder only when it includes
        // children; the constructor call below filters again by the same flags.
        if (parent != null) {
            usedParent = parent;
        }
        if (minimizationLevel.includeParent() && parentBuilder != null) {
            usedParent = parentBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        }
        if (instantiateAs != null) {
            usedInstantiateAs = instantiateAs;
        }
        if (minimizationLevel.includeChildren() && instantiateAsBuilder != null) {
            usedInstantiateAs = instantiateAsBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        }

        // Default resources are first cut to ID_ONLY here and then passed through the children
        // minimization again in the constructor call; an empty list skips this first cut.
        if (usedDefaultResourceList != null && !usedDefaultResourceList.isEmpty()) {
            usedDefaultResourceList = ResourceBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, usedDefaultResourceList);
        }

        // Each field survives only when its flag in minimizationLevel is set: id and uri need
        // includeId, the image fields, hrn and toolbox flags need includeOtherProperties, and
        // parent needs includeParent. instantiateAs and defaultResource need both
        // includeOtherProperties and includeChildren, while resources needs only includeChildren.
        // configsetId is passed unchanged at every level, and referenced classes are minimized
        // recursively with the parent or children level.
        return new ResourceClass(
                minimizationLevel.includeId() ? id : null,
                minimizationLevel.includeOtherProperties() ? imageUrl : null,
                minimizationLevel.includeOtherProperties() ? imageId : null,
                minimizationLevel.includeOtherProperties() ? hrn : null,
                usedParent != null && minimizationLevel.includeParent() ? minimize(minimizationLevel.getParentMinimization(), usedParent) : null,
                minimizationLevel.includeOtherProperties() ? visibleInToolbox : null,
                minimizationLevel.includeOtherProperties() ? draggableFromToolbox : null,
                usedInstantiateAs != null && minimizationLevel.includeOtherProperties() && minimizationLevel.includeChildren() ? minimize(minimizationLevel.getChildrenMinimization(), usedInstantiateAs) : null,
                usedDefaultResourceList != null && minimizationLevel.includeOtherProperties() && minimizationLevel.includeChildren() ? ResourceBuilder.minimize(minimizationLevel.getChildrenMinimization(), usedDefaultResourceList) : null,
                usedResources != null && minimizationLevel.includeChildren() ? ResourceBuilder.minimize(minimizationLevel.getChildrenMinimization(), usedResources) : null,
                configsetId,
                minimizationLevel.includeId() ? uri : null,
                minimizationLevel.serializeAsEmbeddedObject());
    }

    /**
     * Returns null for null input; otherwise a new list in input order, with each element copied
     * into a fresh builder and minimized, so an empty collection gives an empty list.
     */
    public static List<ResourceClass> minimize(JsonLdObjectsMetaData.Minimization minimizationLevel, Collection<ResourceClass> in) {
        if (in == null)
            return null;

        List<ResourceClass> res = new ArrayList<>();

        for (ResourceClass rc : in)
            res.add(new ResourceClassBuilder(rc).createMinimized(minimizationLevel));

        return res;
    }

    /**
     * Single-object form of the list helper; null stays null.
     */
    public static ResourceClass minimize(JsonLdObjectsMetaData.Minimization minimizationLevel, ResourceClass in) {
        if (in == null)
            return null;
        return new ResourceClassBuilder(in).createMinimized(minimizationLevel);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageId() {
        return imageId;
    }

    public String getHrn() {
        return hrn;
    }

    public Boolean getVisibleInToolbox() {
        return visibleInToolbox;
    }

    public Boolean getDraggableFromToolbox() {
        return draggableFromToolbox;
    }

    /**
     * Returns only the object form; when the reference was set with setParentBuilder this is null
     * and getParentBuilder holds it. The paired getters below split instantiateAs and the two
     * lists the same way.
     */
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, name = "parent")
    public ResourceClass getParent() {
        return parent;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, name = "instantiateAs")
    public ResourceClass getInstantiateAs() {
        return instantiateAs;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class, name = "defaultResource")
    public List<Resource> getDefaultResource() {
        return defaultResource;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class, name = "resources")
    public List<Resource> getResources() {
        return resources;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, name = "parent", builderReference = true)
    public ResourceClassBuilder getParentBuilder() {
        return parentBuilder;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, name = "instantiateAs", builderReference = true)
    public ResourceClassBuilder getInstantiateAsBuilder() {
        return instantiateAsBuilder;
    }

    /**
     * Returns the internal list itself, so changes made through it affect what a later create() or
     * createMinimized() builds.
     */
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class, name = "defaultResource", builderReference = true)
    public List<ResourceBuilder> getDefaultResourceBuilders() {
        return defaultResourceBuilders;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class, name = "resources", builderReference = true)
    public List<ResourceBuilder> getResourceBuilders() {
        return resourceBuilders;
    }

    /**
     * Returns the stored list itself, which may be the very list the caller gave to
     * setConfigsetId.
     */
    public List<String> getConfigsetId() {
        return configsetId;
    }
}
