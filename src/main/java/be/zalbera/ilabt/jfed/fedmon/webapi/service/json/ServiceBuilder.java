/*
 * Builds Service values from fields that are either copied from an existing Service or set one at
 * a time through chainable setters that return the builder. create passes every field through as
 * it is. createMinimized keeps the id, server, other properties and uri only where the given
 * Minimization allows, and shrinks the server through ServerBuilder.minimize using the parent
 * minimization. The static minimize helpers wrap each input Service in a new builder and call
 * createMinimized on it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceSetter;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjectBuilderInfo(objectClass = Service.class)
public class ServiceBuilder extends PrimaryIdObjectBuilder <Integer, Service, ServiceBuilder> {

	private Server server;
	private String api;
	private String apiVersion;
	private String url;
	private String  urn;

	public ServiceBuilder() {
	}

	/**
	 * Copies the server, api, version, url and urn from orig. The inherited state, such as the id
	 * and uri that create later reads, comes from super(orig).
	 */
	public ServiceBuilder(Service orig) {
		super(orig);
		assert(orig != null);
		this.server = orig.getServer();
		this.api = orig.getApi();
		this.apiVersion = orig.getApiVersion();
		this.url = orig.getUrl();
		this.urn = orig.getUrn();
	}

	@ReferenceSetter(objectClass = Server.class)
	public ServiceBuilder setServer(Server server) {
		this.server = server;
		return this;
	}

	/**
	 * Stores a Server built from only the id with MINIMAL_ID_ONLY, not a full Server. A null id
	 * clears the server.
	 */
	public ServiceBuilder setServerId(Integer serverId) {
		if (serverId == null)
			this.server = null;
		else
			this.server = new ServerBuilder()
				              .setId(serverId)
				              .createMinimized(Minimization.MINIMAL_ID_ONLY);
		return this;
	}

	public ServiceBuilder setApi(String api) {
		this.api = api;
		return this;
	}

	public ServiceBuilder setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
		return this;
	}

	public ServiceBuilder setUrl(String url) {
		this.url = url;
		return this;
	}

	public ServiceBuilder setUrn(String urn) {
		this.urn = urn;
		return this;
	}

	@Override
	public Service create() {
		return new Service(id, server,
			api, apiVersion, url, urn, uri,
			mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
	}

	@Override
	public Service createMinimized(Minimization minimization) {
		// FULL goes to create, so both paths agree. Otherwise each field is kept or set to null by
		// its own flag, and the uri follows includeId just as the id does. The server is kept, in
		// its parent-minimized form, only when it is non-null and includeParent is set.
		if (minimization == Minimization.FULL)
			return create();
		else
			return new Service(
				(minimization.includeId() ? id : null),
				((server != null && minimization.includeParent()) ? ServerBuilder.minimize(minimization.getParentMinimization(), server) : null),
				(minimization.includeOtherProperties() ? api : null),
				(minimization.includeOtherProperties() ? apiVersion : null),
				(minimization.includeOtherProperties() ? url : null),
				(minimization.includeOtherProperties() ? urn : null),
				(minimization.includeId() ? uri : null),
				minimization.serializeAsEmbeddedObject()
			);
	}

	// * getters and minimizers *

	public static List<Service> minimize(Minimization minimization, Collection<Service> in) {
		// A null collection gives null, not an empty list. An empty collection gives an empty
		// list. Otherwise the list holds one minimized copy per element, in iteration order.
		if (in == null)
			return null;
		List<Service> res = new ArrayList<>();
		for(Service tb : in)
			res.add(new ServiceBuilder(tb).createMinimized(minimization));
		return res;
	}

	public static Service minimize(Minimization minimization, Service in) {
		if (in == null)
			return null;
		return new ServiceBuilder(in).createMinimized(minimization);
	}

	@ReferenceGetter(objectClass = Server.class)
	public Server getServer() {
		return server;
	}

	public String getApi() {
		return api;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public String getUrl() {
		return url;
	}

	public String getUrn() {
		return urn;
	}
}
