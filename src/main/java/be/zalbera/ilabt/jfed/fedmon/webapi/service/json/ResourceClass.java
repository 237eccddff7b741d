/*
 * Holds one resource class as an immutable JSON-LD object keyed by a String id, with links to a
 * parent and an instantiateAs class, lists of resources and default resources, and configset ids.
 * Jackson builds it through the annotated constructor, which delegates to the list-based
 * constructor. A third constructor builds the resources itself from ResourceBuilders, pointing
 * each at the new instance. The list-based and builder-based constructors both make a default
 * resource reuse a matching resource object where one exists, so the two lists can share
 * instances. equals and hashCode consider only the scalar fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "resourceclass",
	builderClass = ResourceClassBuilder.class,
	uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class ResourceClass extends PrimaryIdObject<String> {
	private static final Logger LOG = LoggerFactory.getLogger(ResourceClass.class);

	private final String imageUrl;
	private final String imageId;
	private final String hrn;
	private final ResourceClass parent;
	private final Boolean visibleInToolbox;
	private final Boolean draggableFromToolbox;
	private final ResourceClass instantiateAs;
	// Entries can be the very same instances as entries in resources; see the constructors.
	private final List<Resource> defaultResource;
	private final List<Resource> resources;
	// Copied on construction, so later changes to the caller's list do not show here.
	private final List<String> configsetIds;

	// Property names map to parameters, with the configset id list read from the key configsetId;
	// parent, instantiateAs and defaultResource go through the Fedmon link deserializers, and the
	// embedded-serialization flag comes from the metadata helper rather than from the JSON.
	@JsonCreator
	ResourceClass(@JsonProperty("id") final String id,
	              @JsonProperty("imageUrl") final String imageUrl,
	              @JsonProperty("imageId") final String imageId,
	              @JsonProperty("hrn") final String hrn,
	              @JsonProperty("parent")
	              @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
		              final ResourceClass parent,
	              @JsonProperty("visibleInToolbox") final Boolean visibleInToolbox,
	              @JsonProperty("draggableFromToolbox") final Boolean draggableFromToolbox,
	              @JsonProperty("instantiateAs")
	              @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
		              final ResourceClass instantiateAs,
	              @JsonProperty("defaultResource")
	              @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceListDeserializer.class)
		              final List<Resource> defaultResource,
	              @JsonProperty("resources") final List<Resource> resources,
	              @JsonProperty("configsetId") final List<String> configsetIds,
	              @JsonProperty("@id") final URI uri) {
		this(id, imageUrl, imageId, hrn, parent, visibleInToolbox, draggableFromToolbox, instantiateAs,
			defaultResource, resources, configsetIds, uri,
			JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}

	// default resources that share an id with an entry in resources are replaced by that entry
	ResourceClass(final String id, final String imageUrl,
	              final String imageId, final String hrn,
	              final ResourceClass parent, final Boolean visibleInToolbox,
	              final Boolean draggableFromToolbox,
	              final ResourceClass instantiateAs,
	              final List<Resource> defaultResource,
	              final List<Resource> resources, final List<String> configsetIds,
	              final URI uri, final boolean serializeAsEmbeddedObject) {
		super(id, uri, serializeAsEmbeddedObject);
		this.imageUrl = imageUrl;
		this.imageId = imageId;
		this.hrn = hrn;
		this.parent = parent;
		this.visibleInToolbox = visibleInToolbox;
		this.draggableFromToolbox = draggableFromToolbox;
		this.instantiateAs = instantiateAs;
		// Both lists are copied; null stays null rather than becoming empty.
		this.configsetIds = (configsetIds == null) ? null : new ArrayList<>(configsetIds);
		this.resources = (resources == null) ? null : new ArrayList<>(resources);

		// Each default resource is checked against every entry of resources, and the last one with
		// an equal non-null id replaces it; a default with a null id, or with no match, is kept as
		// given. Example: resources with ids 1 and 2 and defaults with ids 2 and 3 give defaults
		// [the resources list's object with id 2, the original object with id 3].
		if (defaultResource != null) {
			this.defaultResource = new ArrayList<>(defaultResource.size());
			for (final Resource dr : defaultResource) {
				Resource existingResource = null;
				if (this.resources != null) {
					for (final Resource r : this.resources) {
						if ((r.getId() != null)
							&& (dr.getId() != null)
							&& (r.getId().equals(dr.getId())))
							existingResource = r;
					}
				}
				if (existingResource != null)
					this.defaultResource.add(existingResource);
				else
					this.defaultResource.add(dr);
			}
			// Replacement never adds or drops entries, so the sizes match; this is checked only
			// when assertions are enabled.
			assert (this.defaultResource.size() == defaultResource.size());
		} else {
			this.defaultResource = null;
		}
	}

	// "null" is a supported value for array/list parameters
	ResourceClass(final String id, final String imageUrl,
	              final String imageId, final String hrn,
	              final ResourceClass parent, final Boolean visibleInToolbox,
	              final Boolean draggableFromToolbox,
	              final ResourceClass instantiateAs,
	              final List<String> configsetIds,
	              final URI uri, final List<ResourceBuilder> defaultResourceBuilders,
	              final List<ResourceBuilder> resourceBuilders, final boolean serializeAsEmbeddedObject) {
		// Resources are built before defaults so that a default builder that also appears in
		// resourceBuilders can reuse the Resource already made from it.
		super(id, uri, serializeAsEmbeddedObject);

		this.imageUrl = imageUrl;
		this.imageId = imageId;
		this.hrn = hrn;
		this.parent = parent;
		this.visibleInToolbox = visibleInToolbox;
		this.draggableFromToolbox = draggableFromToolbox;
		this.instantiateAs = instantiateAs;
		this.configsetIds = (configsetIds == null) ? null : new ArrayList<>(configsetIds);

		// handle case where same object is in both list, and should become links to same Object defined in builder
		final Map<ResourceBuilder, Resource> createResourcesByResourceBuilder = new HashMap<>();
		if (resourceBuilders == null) {
			resources = null;
		} else {
			this.resources = new ArrayList<>(resourceBuilders.size());
			for (final ResourceBuilder rb : resourceBuilders) {
				// The caller's builder is changed in place; clearing the builder reference first
				// avoids the both-set exception in create. The Resource receives this instance
				// while its resources and defaultResource fields are still being filled.
				rb.setResourceClassBuilder(null); // reset to be sure it does not cause "already set" errors
				rb.setResourceClass(this); // parent link to self

				final Resource r = rb.create();
				resources.add(r);

				assert (r.getId() != null);
				// A resource without an id is still listed but not mapped, so a default builder
				// for it builds a separate Resource.
				if (r.getId() != null) {
					createResourcesByResourceBuilder.put(rb, r);
				}
			}
			assert (this.resources.size() == resourceBuilders.size());
		}

		if (defaultResourceBuilders != null) {
			defaultResource = new ArrayList<>(defaultResourceBuilders.size());
			for (final ResourceBuilder resourceBuilder : defaultResourceBuilders) {
				// Example: resourceBuilders [a, b] and defaults [b, c]: b maps to the Resource
				// already built, so both lists hold that one object, while c is pointed at this
				// instance and built separately.
				final Resource existingResource = createResourcesByResourceBuilder.get(resourceBuilder);
				if (existingResource != null)
					defaultResource.add(existingResource);
				else {
					resourceBuilder.setResourceClassBuilder(null); // reset to be sure it does not cause "already set" errors
					resourceBuilder.setResourceClass(this); // parent link to self
					defaultResource.add(resourceBuilder.create());
				}
			}
			assert (defaultResource.size() == defaultResourceBuilders.size());
		} else {
			defaultResource = null;
		}
	}

	@JsonProperty
	public String getImageUrl() {
		return imageUrl;
	}

	@JsonProperty
	public String getImageId() {
		return imageId;
	}

	@JsonProperty
	public String getHrn() {
		return hrn;
	}

	// Written under the key parent through a link serializer; getParentId gives just the id and is
	// excluded from JSON.
	@JsonProperty("parent")
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
	public ResourceClass getParent_ReferenceObjectOnly() {
		return parent;
	}

	@JsonIgnore
	public String getParentId() {
		return (parent == null) ? null : parent.getId();
	}

	@JsonProperty
	public Boolean getVisibleInToolbox() {
		return visibleInToolbox;
	}

	@JsonProperty
	public Boolean getDraggableFromToolbox() {
		return draggableFromToolbox;
	}

	// Written under the key instantiateAs through a link serializer; getInstantiateAsId gives just
	// the id and is excluded from JSON.
	@JsonProperty("instantiateAs")
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
	public ResourceClass getInstantiateAs_ReferenceObjectOnly() {
		return instantiateAs;
	}

	@JsonIgnore
	public String getInstantiateAsId() {
		return (instantiateAs == null) ? null : instantiateAs.getId();
	}

	// Read and written with link-list serializers, unlike getResources, which uses a different
	// serializer class.
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceListDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
	public List<Resource> getDefaultResource() {
		return defaultResource;
	}

	// Joins the default resource ids in list order, and a null id becomes the text null. Example:
	// ids 4 and 7 give "4,7".
	@JsonIgnore
	public String getDefaultResourceIdCsv() {
		return (defaultResource == null) ? null :
			defaultResource.stream().map(r -> r.getId() + "").collect(Collectors.joining(","));
	}

	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceListDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
	public List<Resource> getResources() {
		return resources;
	}

	@JsonProperty
	public List<String> getConfigsetIds() {
		return configsetIds;
	}

	// convenience
	@JsonIgnore
	public String getConfigsetIdsCsv() {
		// Example: ["a","b"] gives "a,b"; a null list gives null.
		return (configsetIds == null) ? null : configsetIds.stream().collect(Collectors.joining(","));
	}

	// Only id, uri, hrn, imageId, imageUrl and the two toolbox flags are compared; parent,
	// instantiateAs, both resource lists and the configset ids are ignored, and objects of
	// different runtime classes are never equal.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ResourceClass that = (ResourceClass) o;

		if (draggableFromToolbox != null ? !draggableFromToolbox.equals(that.draggableFromToolbox) : that.draggableFromToolbox != null)
			return false;
		if (hrn != null ? !hrn.equals(that.hrn) : that.hrn != null) return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (imageId != null ? !imageId.equals(that.imageId) : that.imageId != null) return false;
		if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null) return false;
		if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
		if (visibleInToolbox != null ? !visibleInToolbox.equals(that.visibleInToolbox) : that.visibleInToolbox != null)
			return false;

		return true;
	}

	// Uses the same fields as equals, so equal objects hash equally; a change to one method needs
	// the same change in the other.
	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
		result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
		result = 31 * result + (hrn != null ? hrn.hashCode() : 0);
		result = 31 * result + (visibleInToolbox != null ? visibleInToolbox.hashCode() : 0);
		result = 31 * result + (draggableFromToolbox != null ? draggableFromToolbox.hashCode() : 0);
		result = 31 * result + (uri != null ? uri.hashCode() : 0);
		return result;
	}

	// Renders this object as pretty-printed JSON with a fresh ObjectMapper on each call; a
	// serialization failure is logged and described in the returned text instead of being thrown.
	@Override
	public String toString() {
		final ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting ResourceClass " + id + " to JSON", e);
			return "Exception converting ResourceClass " + id + " to JSON: " + e.getMessage();
		}
	}
}
