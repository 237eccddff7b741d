/*
 * Immutable JSON-LD value for a resource entry that links to one Server and one ResourceClass and
 * carries an RSpec element name, nullable Boolean flags and strings for sliver type, hardware
 * type, disk image and component URN. Jackson reads it through the annotated constructor, which
 * takes the embed setting from JsonLdObjectsMetaData and delegates to the full constructor. Output
 * goes through the annotated getters, with the two links written by custom link serializers and
 * null fields omitted. Equality and hashing cover the id, the URI and every scalar field, but
 * neither link.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "resource", builderClass = ResourceBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Resource extends PrimaryIdObject<Integer> {
	private static final Logger LOG = LoggerFactory.getLogger(Resource.class);

	/**
	 * Linked Server; in JSON it passes through the custom deserializer and serializer on
	 * getServer, and getServerId reads its id from here.
	 */
	private final Server server;
	/**
	 * Linked ResourceClass, handled like the server but through the parent-link serializer.
	 */
	private final ResourceClass resourceClass;
	private final String rspecElementName;
	/**
	 * The flags are boxed Booleans, so each has three states, with null meaning absent: a null
	 * flag is omitted from JSON and compared without error in equals.
	 */
	private final Boolean layer3;
	private final Boolean requireFixedNodeAssignment;
	private final Boolean requireDiskImage;
	private final Boolean requireHardwareType;
	private final Boolean allowFixedNodeAssignment;
	private final Boolean allowDiskImage;
	private final Boolean allowHardwareType;
	private final Boolean defaultExclusive;
	private final Boolean allowModifyExclusive;
	private final String sliverType;
	private final String hardwareType;
	private final String diskImage;
	private final String componentUrn;

	/**
	 * Jackson entry point: JSON carries no embed setting, so the value comes from
	 * JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor() before delegating
	 * to the full constructor with all other arguments unchanged.
	 */
	@JsonCreator
	Resource(@JsonProperty("id") final Integer id,
	         @JsonProperty("server") final Server server,
	         @JsonProperty("resourceClass") final ResourceClass resourceClass,
	         @JsonProperty("rspecElementName") final String rspecElementName,
	         @JsonProperty("layer3") final Boolean layer3,
	         @JsonProperty("requireFixedNodeAssignment") final Boolean requireFixedNodeAssignment,
	         @JsonProperty("requireDiskImage") final Boolean requireDiskImage,
	         @JsonProperty("requireHardwareType") final Boolean requireHardwareType,
	         @JsonProperty("allowFixedNodeAssignment") final Boolean allowFixedNodeAssignment,
	         @JsonProperty("allowDiskImage") final Boolean allowDiskImage,
	         @JsonProperty("allowHardwareType") final Boolean allowHardwareType,
	         @JsonProperty("defaultExclusive") final Boolean defaultExclusive,
	         @JsonProperty("allowModifyExclusive") final Boolean allowModifyExclusive,
	         @JsonProperty("sliverType") final String sliverType,
	         @JsonProperty("hardwareType") final String hardwareType,
	         @JsonProperty("diskImage") final String diskImage,
	         @JsonProperty("componentUrn") final String componentUrn,
	         @JsonProperty("@id") final URI uri) {
		this(id, server, resourceClass, rspecElementName, layer3, requireFixedNodeAssignment,
				requireDiskImage, requireHardwareType, allowFixedNodeAssignment, allowDiskImage,
				allowHardwareType, defaultExclusive, allowModifyExclusive, sliverType,
				hardwareType, diskImage, componentUrn, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}

	/**
	 * Takes serializeAsEmbeddedObject explicitly and hands it, with the id and URI, to the
	 * superclass; the remaining values are stored exactly as given with no checks, so any of them
	 * may be null.
	 */
	Resource(final Integer id, final Server server, final ResourceClass resourceClass, final String rspecElementName, final Boolean layer3, final Boolean requireFixedNodeAssignment, final Boolean requireDiskImage, final Boolean requireHardwareType, final Boolean allowFixedNodeAssignment, final Boolean allowDiskImage, final Boolean allowHardwareType, final Boolean defaultExclusive, final Boolean allowModifyExclusive, final String sliverType, final String hardwareType, final String diskImage, final String componentUrn, final URI uri, final boolean serializeAsEmbeddedObject) {
		super(id, uri, serializeAsEmbeddedObject);
		this.server = server;
		this.resourceClass = resourceClass;
		this.rspecElementName = rspecElementName;
		this.layer3 = layer3;
		this.requireFixedNodeAssignment = requireFixedNodeAssignment;
		this.requireDiskImage = requireDiskImage;
		this.requireHardwareType = requireHardwareType;
		this.allowFixedNodeAssignment = allowFixedNodeAssignment;
		this.allowDiskImage = allowDiskImage;
		this.allowHardwareType = allowHardwareType;
		this.defaultExclusive = defaultExclusive;
		this.allowModifyExclusive = allowModifyExclusive;
		this.sliverType = sliverType;
		this.hardwareType = hardwareType;
		this.diskImage = diskImage;
		this.componentUrn = componentUrn;
	}

	/**
	 * Input goes through ServerDeserializer and output through NeverEmbedChildLinkSerializer, so
	 * the JSON form of this field is set by those two classes rather than by Server's default
	 * serialization.
	 */
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
	@JsonSerialize(using= JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
	public Server getServer() {
		return server;
	}

	/**
	 * Id of the server; not serialized to JSON.
	 */
	@JsonIgnore
	public Integer getServerId() {
		// Returns null instead of throwing when no server is set.
		return server == null ? null : server.getId();
	}


	/**
	 * Uses the parent variant of the link serializer, where the server field uses the child
	 * variant, together with the matching ResourceClassDeserializer on input.
	 */
	@JsonProperty
	@JsonDeserialize(using=FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
	@JsonSerialize(using= JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
	public ResourceClass getResourceClass() {
		return resourceClass;
	}

	/**
	 * Id of the resourceClass; not serialized to JSON.
	 */
	@JsonIgnore
	public String getResourceClassId() {
		// Resource class ids are Strings, unlike the Integer server id, and the result is null
		// when no class is set.
		return resourceClass == null ? null : resourceClass.getId();
	}

	@JsonProperty
	public String getRspecElementName() {
		return rspecElementName;
	}

	@JsonProperty
	public Boolean getLayer3() {
		return layer3;
	}

	@JsonProperty
	public Boolean getRequireFixedNodeAssignment() {
		return requireFixedNodeAssignment;
	}

	@JsonProperty
	public Boolean getRequireDiskImage() {
		return requireDiskImage;
	}

	@JsonProperty
	public Boolean getRequireHardwareType() {
		return requireHardwareType;
	}

	@JsonProperty
	public Boolean getAllowFixedNodeAssignment() {
		return allowFixedNodeAssignment;
	}

	@JsonProperty
	public Boolean getAllowDiskImage() {
		return allowDiskImage;
	}

	@JsonProperty
	public Boolean getAllowHardwareType() {
		return allowHardwareType;
	}

	@JsonProperty
	public Boolean getDefaultExclusive() {
		return defaultExclusive;
	}

	@JsonProperty
	public Boolean getAllowModifyExclusive() {
		return allowModifyExclusive;
	}

	@JsonProperty
	public String getSliverType() {
		return sliverType;
	}

	@JsonProperty
	public String getHardwareType() {
		return hardwareType;
	}

	@JsonProperty
	public String getDiskImage() {
		return diskImage;
	}

	@JsonProperty
	public String getComponentUrn() {
		return componentUrn;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// The exact runtime class must match, so a subclass instance never equals a plain
		// Resource.
		if (o == null || getClass() != o.getClass()) return false;

		Resource resource = (Resource) o;

		// server and resourceClass are never compared, so two resources that differ only in those
		// links are equal; the id, the URI and each scalar field must match, with null matching
		// null.
		if (componentUrn != null ? !componentUrn.equals(resource.componentUrn) : resource.componentUrn != null)
			return false;
		if (diskImage != null ? !diskImage.equals(resource.diskImage) : resource.diskImage != null) return false;
		if (defaultExclusive != null ? !defaultExclusive.equals(resource.defaultExclusive) : resource.defaultExclusive != null)
			return false;
		if (allowModifyExclusive != null ? !allowModifyExclusive.equals(resource.allowModifyExclusive) : resource.allowModifyExclusive != null)
			return false;
		if (hardwareType != null ? !hardwareType.equals(resource.hardwareType) : resource.hardwareType != null)
			return false;
		if (id != null ? !id.equals(resource.id) : resource.id != null) return false;
		if (layer3 != null ? !layer3.equals(resource.layer3) : resource.layer3 != null) return false;
		if (requireFixedNodeAssignment != null ? !requireFixedNodeAssignment.equals(resource.requireFixedNodeAssignment) : resource.requireFixedNodeAssignment != null)
			return false;
		if (requireHardwareType != null ? !requireHardwareType.equals(resource.requireHardwareType) : resource.requireHardwareType != null)
			return false;
		if (requireDiskImage != null ? !requireDiskImage.equals(resource.requireDiskImage) : resource.requireDiskImage != null)
			return false;
		if (allowFixedNodeAssignment != null ? !allowFixedNodeAssignment.equals(resource.allowFixedNodeAssignment) : resource.allowFixedNodeAssignment != null)
			return false;
		if (allowHardwareType != null ? !allowHardwareType.equals(resource.allowHardwareType) : resource.allowHardwareType != null)
			return false;
		if (allowDiskImage != null ? !allowDiskImage.equals(resource.allowDiskImage) : resource.allowDiskImage != null)
			return false;
		if (rspecElementName != null ? !rspecElementName.equals(resource.rspecElementName) : resource.rspecElementName != null)
			return false;
		if (sliverType != null ? !sliverType.equals(resource.sliverType) : resource.sliverType != null) return false;
		if (uri != null ? !uri.equals(resource.uri) : resource.uri != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Covers the same sixteen fields as equals and leaves out both links, so equal resources
		// hash alike; each step multiplies by 31 and adds the field's hash, or 0 for null, so all
		// fields null gives 0 and only uri set gives exactly uri.hashCode().
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (rspecElementName != null ? rspecElementName.hashCode() : 0);
		result = 31 * result + (layer3 != null ? layer3.hashCode() : 0);
		result = 31 * result + (requireFixedNodeAssignment != null ? requireFixedNodeAssignment.hashCode() : 0);
		result = 31 * result + (requireHardwareType != null ? requireHardwareType.hashCode() : 0);
		result = 31 * result + (requireDiskImage != null ? requireDiskImage.hashCode() : 0);
		result = 31 * result + (allowFixedNodeAssignment != null ? allowFixedNodeAssignment.hashCode() : 0);
		result = 31 * result + (allowHardwareType != null ? allowHardwareType.hashCode() : 0);
		result = 31 * result + (allowDiskImage != null ? allowDiskImage.hashCode() : 0);
		result = 31 * result + (defaultExclusive != null ? defaultExclusive.hashCode() : 0);
		result = 31 * result + (allowModifyExclusive != null ? allowModifyExclusive.hashCode() : 0);
		result = 31 * result + (sliverType != null ? sliverType.hashCode() : 0);
		result = 31 * result + (hardwareType != null ? hardwareType.hashCode() : 0);
		result = 31 * result + (diskImage != null ? diskImage.hashCode() : 0);
		result = 31 * result + (componentUrn != null ? componentUrn.hashCode() : 0);
		result = 31 * result + (uri != null ? uri.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		final ObjectMapper mapper = new ObjectMapper();
		try {
			// Unlike Proxy.toString, this writes the object itself without minimizing it, so both
			// links go through their custom serializers and null fields are dropped.
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (final JsonProcessingException e) {
			// A failure is logged and its message returned as the text, so toString does not
			// throw.
			LOG.error("Exception converting Resource " + id + " to JSON", e);
			return "Exception converting Resource " + id + " to JSON: " + e.getMessage();
		}
	}
}
