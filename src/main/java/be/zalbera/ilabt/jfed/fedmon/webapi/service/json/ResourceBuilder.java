/*
 * Collects the values of a Resource in a mutable, fluent builder and turns them into a Resource,
 * either complete through create or trimmed through createMinimized. The server and resource class
 * can each be given as a finished object or as another builder. Both build methods reject having
 * both forms of the same reference, and call the nested builder's create when only the builder is
 * set. The copy constructor seeds every value from an existing Resource, which the static minimize
 * helpers use to rebuild resources in trimmed form.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Resource.class)
public class ResourceBuilder extends PrimaryIdObjectBuilder<Integer,Resource,ResourceBuilder> {
	/**
	 * Direct Server reference, used as is; at build time it must not be set together with
	 * serverBuilder, though both may be null.
	 */
	private Server server;
	/**
	 * When set, its create() is called on every build, so each Resource gets whatever that builder
	 * returns at that moment.
	 */
	private ServerBuilder serverBuilder;
	/**
	 * ResourceClass's builder-based constructor overwrites this with the class it is building,
	 * after clearing resourceClassBuilder.
	 */
	private ResourceClass resourceClass;
	private ResourceClassBuilder resourceClassBuilder;
	private String rspecElementName;
	/**
	 * The flags are boxed so that null can mean unset; createMinimized passes null for each of
	 * them unless other properties are included.
	 */
	private Boolean layer3;
	private Boolean requireFixedNodeAssignment;
	private Boolean requireDiskImage;
	private Boolean requireHardwareType;
	private Boolean allowFixedNodeAssignment;
	private Boolean allowDiskImage;
	private Boolean allowHardwareType;
	private Boolean defaultExclusive;
	private Boolean allowModifyExclusive;
	private String sliverType;
	private String hardwareType;
	private String diskImage;
	private String componentUrn;

	/**
	 * Every field starts null; id and uri are left to the superclass.
	 */
	public ResourceBuilder() {
	}

	/**
	 * Only the direct server and resourceClass references are copied, so both builder fields stay
	 * null and create cannot hit the both-set error for a builder made here.
	 */
	public ResourceBuilder(final Resource orig) {
		super(orig);
		server = orig.getServer();
		resourceClass = orig.getResourceClass();
		rspecElementName = orig.getRspecElementName();
		layer3 = orig.getLayer3();
		requireFixedNodeAssignment = orig.getRequireFixedNodeAssignment();
		requireDiskImage = orig.getRequireDiskImage();
		requireHardwareType = orig.getRequireHardwareType();
		allowFixedNodeAssignment = orig.getAllowFixedNodeAssignment();
		allowDiskImage = orig.getAllowDiskImage();
		allowHardwareType = orig.getAllowHardwareType();
		defaultExclusive = orig.getDefaultExclusive();
		allowModifyExclusive = orig.getAllowModifyExclusive();
		sliverType = orig.getSliverType();
		hardwareType = orig.getHardwareType();
		diskImage = orig.getDiskImage();
		componentUrn = orig.getComponentUrn();
	}

	/**
	 * You can either use "setServer" or "setServerBuilder" to reference a builder for another class
	 * (either they reference the other object, or the builder of the other reference)
	 *
	 * @param v The Server to use within the Resource that will be built
	 * @return This builder
	 */
	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class)
	public ResourceBuilder setServer(final Server v) {
		// Does not clear serverBuilder; if that is also non-null, the next create or
		// createMinimized throws IllegalStateException.
		server = v;
		return this;
	}

	/**
	 * You can either use "setServer" or "setServerBuilder" to reference a builder for another class
	 * (either they reference the other object, or the builder of the other reference)
	 *
	 * @param v The ServerBuilder that will be used within the Resource that will be built
	 * @return This builder
	 */
	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, builderReference = true)
	public ResourceBuilder setServerBuilder(final ServerBuilder v) {
		serverBuilder = v;
		return this;
	}

	/**
	 * You can either use "setResourceClass" or "setResourceClassBuilder" to reference a builder for another class
	 * (either they reference the other object, or the builder of the other reference)
	 *
	 * @param v The ResourceClass to use within the Resource that will be built
	 * @return This builder
	 */
	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class)
	public ResourceBuilder setResourceClass(final ResourceClass v) {
		resourceClass = v;
		return this;
	}

	/**
	 * You can either use "setResourceClass" or "setResourceClassBuilder" to reference a builder for another class
	 * (either they reference the other object, or the builder of the other reference)
	 *
	 * @param v The ResourceClassBuilder that will be used within the Resource that will be built
	 * @return This builder
	 */
	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, builderReference = true)
	public ResourceBuilder setResourceClassBuilder(final ResourceClassBuilder v) {
		// Passing null clears the builder reference, which ResourceClass does before setting
		// itself as the direct reference.
		resourceClassBuilder = v;
		return this;
	}

	public ResourceBuilder setRspecElementName(final String rspecElementName) {
		this.rspecElementName = rspecElementName;
		return this;
	}

	public ResourceBuilder setLayer3(final Boolean layer3) {
		this.layer3 = layer3;
		return this;
	}

	public ResourceBuilder setRequireFixedNodeAssignment(final Boolean requireFixedNodeAssignment) {
		this.requireFixedNodeAssignment = requireFixedNodeAssignment;
		return this;
	}

	public ResourceBuilder setRequireDiskImage(final Boolean requireDiskImage) {
		this.requireDiskImage = requireDiskImage;
		return this;
	}

	public ResourceBuilder setRequireHardwareType(final Boolean requireHardwareType) {
		this.requireHardwareType = requireHardwareType;
		return this;
	}

	public ResourceBuilder setAllowFixedNodeAssignment(final Boolean allowFixedNodeAssignment) {
		this.allowFixedNodeAssignment = allowFixedNodeAssignment;
		return this;
	}

	public ResourceBuilder setAllowDiskImage(final Boolean allowDiskImage) {
		this.allowDiskImage = allowDiskImage;
		return this;
	}

	public ResourceBuilder setAllowHardwareType(final Boolean allowHardwareType) {
		this.allowHardwareType = allowHardwareType;
		return this;
	}

	public ResourceBuilder setDefaultExclusive(final Boolean defaultExclusive) {
		this.defaultExclusive = defaultExclusive;
		return this;
	}

	public ResourceBuilder setAllowModifyExclusive(final Boolean allowModifyExclusive) {
		this.allowModifyExclusive = allowModifyExclusive;
		return this;
	}

	public ResourceBuilder setSliverType(final String sliverType) {
		this.sliverType = sliverType;
		return this;
	}

	public ResourceBuilder setHardwareType(final String hardwareType) {
		this.hardwareType = hardwareType;
		return this;
	}

	public ResourceBuilder setDiskImage(final String diskImage) {
		this.diskImage = diskImage;
		return this;
	}

	public ResourceBuilder setComponentUrn(final String componentUrn) {
		this.componentUrn = componentUrn;
		return this;
	}

	/**
	 * Resolves each reference from its direct value or its builder, then passes all stored values
	 * plus id, uri and the superclass's embedded-serialization decision to the Resource
	 * constructor.
	 */
	@Override
	public Resource create() {
		// Example: after setResourceClass(rc) and setResourceClassBuilder(rcb) this throws; with
		// only rcb set the resource class is rcb.create(), and with neither set it is null.
		if (resourceClassBuilder != null && resourceClass != null) {
			throw new IllegalStateException(
				"Either none, only resourceClass or only resourceClassBuilder must be set, not both.");
		}
		ResourceClass usedResourceClass;
		if (resourceClass != null)
			usedResourceClass = resourceClass;
		else
			usedResourceClass = null;
		// Runs only when the check above passed, so it never overwrites a direct reference.
		if (resourceClassBuilder != null)
			usedResourceClass = resourceClassBuilder.create();

		// The server check runs after the resource class builder has already been invoked, so a
		// server conflict is reported only after that create() call.
		if (serverBuilder != null && server != null) {
			throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
		}
		Server usedServer;
		if (server != null)
			usedServer = server;
		else
			usedServer = null;
		if (serverBuilder != null)
			usedServer = serverBuilder.create();

		// Argument order must match the Resource constructor parameters exactly; uri and the
		// embedded flag come last.
		return new Resource(id, usedServer, usedResourceClass, rspecElementName, layer3, requireFixedNodeAssignment,
			requireDiskImage, requireHardwareType, allowFixedNodeAssignment, allowDiskImage, allowHardwareType,
			defaultExclusive, allowModifyExclusive, sliverType, hardwareType, diskImage, componentUrn,
			uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
	}

	/**
	 * Resolution and conflict checks are the same as in create, so nested builders are still
	 * invoked even when the minimized result drops their object.
	 */
	@Override
	public Resource createMinimized(final JsonLdObjectsMetaData.Minimization minimization) {
		if (resourceClassBuilder != null && resourceClass != null) {
			throw new IllegalStateException(
				"Either none, only resourceClass or only resourceClassBuilder must be set, not both.");
		}
		ResourceClass usedResourceClass;
		if (resourceClass != null)
			usedResourceClass = resourceClass;
		else
			usedResourceClass = null;
		if (resourceClassBuilder != null)
			usedResourceClass = resourceClassBuilder.create();

		if (serverBuilder != null && server != null) {
			throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");
		}
		Server usedServer;
		if (server != null)
			usedServer = server;
		else
			usedServer = null;
		if (serverBuilder != null)
			usedServer = serverBuilder.create();

		// id and uri are kept only when includeId is true, the server and every scalar field only
		// when includeOtherProperties is true, and the resource class only when includeParent is
		// true; kept references are reduced to ID_ONLY form. Example: with includeId true and the
		// other two false, the result has id and uri, and every other field null.
		return new Resource(
			minimization.includeId() ? id : null,
			(usedServer != null && minimization.includeOtherProperties()) ?
				ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, usedServer) : null,
			(usedResourceClass != null && minimization.includeParent()) ?
				ResourceClassBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, usedResourceClass) : null,
			minimization.includeOtherProperties() ? rspecElementName : null,
			minimization.includeOtherProperties() ? layer3 : null,
			minimization.includeOtherProperties() ? requireFixedNodeAssignment : null,
			minimization.includeOtherProperties() ? requireDiskImage : null,
			minimization.includeOtherProperties() ? requireHardwareType : null,
			minimization.includeOtherProperties() ? allowFixedNodeAssignment : null,
			minimization.includeOtherProperties() ? allowDiskImage : null,
			minimization.includeOtherProperties() ? allowHardwareType : null,
			minimization.includeOtherProperties() ? defaultExclusive : null,
			minimization.includeOtherProperties() ? allowModifyExclusive : null,
			minimization.includeOtherProperties() ? sliverType : null,
			minimization.includeOtherProperties() ? hardwareType : null,
			minimization.includeOtherProperties() ? diskImage : null,
			minimization.includeOtherProperties() ? componentUrn : null,
			minimization.includeId() ? uri : null,
			minimization.serializeAsEmbeddedObject());
	}

	/**
	 * Rebuilds each resource through a copy builder in iteration order; a null collection yields
	 * null, an empty one an empty list, and the returned list is always a new ArrayList.
	 */
	@SuppressWarnings("unused")
	public static List<Resource> minimize(final JsonLdObjectsMetaData.Minimization minimization,
	                                      final Collection<Resource> in) {
		if (in == null)
			return null;

		final List<Resource> res = new ArrayList<>();
		for (final Resource r : in) {
			// A null element is not skipped; the copy constructor calls methods on it.
			res.add(new ResourceBuilder(r).createMinimized(minimization));
		}
		return res;
	}

	/**
	 * Single-object form: null in gives null, otherwise one copy builder is minimized.
	 */
	@SuppressWarnings("unused")
	public static Resource minimize(final JsonLdObjectsMetaData.Minimization minimization, final Resource in) {
		if (in == null)
			return null;

		return new ResourceBuilder(in).createMinimized(minimization);
	}

	/**
	 * Returns only the direct reference, not what serverBuilder would produce, so it is null when
	 * only the builder form was set.
	 */
	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class)
	public Server getServer() {
		return server;
	}

	/**
	 * Same rule as getServer: the builder form is read through getResourceClassBuilder.
	 */
	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class)
	public ResourceClass getResourceClass() {
		return resourceClass;
	}

	public String getRspecElementName() {
		return rspecElementName;
	}

	public Boolean getLayer3() {
		return layer3;
	}

	public Boolean getRequireFixedNodeAssignment() {
		return requireFixedNodeAssignment;
	}

	public Boolean getRequireDiskImage() {
		return requireDiskImage;
	}

	public Boolean getRequireHardwareType() {
		return requireHardwareType;
	}

	public Boolean getAllowFixedNodeAssignment() {
		return allowFixedNodeAssignment;
	}

	public Boolean getAllowDiskImage() {
		return allowDiskImage;
	}

	public Boolean getAllowHardwareType() {
		return allowHardwareType;
	}

	public Boolean getDefaultExclusive() {
		return defaultExclusive;
	}

	public Boolean getAllowModifyExclusive() {
		return allowModifyExclusive;
	}

	public String getSliverType() {
		return sliverType;
	}

	public String getHardwareType() {
		return hardwareType;
	}

	public String getDiskImage() {
		return diskImage;
	}

	public String getComponentUrn() {
		return componentUrn;
	}

	/**
	 * Together with getServer this exposes whichever form was set, which create and
	 * createMinimized resolve.
	 */
	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, builderReference = true)
	public ServerBuilder getServerBuilder() {
		return serverBuilder;
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, builderReference = true)
	public ResourceClassBuilder getResourceClassBuilder() {
		return resourceClassBuilder;
	}
}
