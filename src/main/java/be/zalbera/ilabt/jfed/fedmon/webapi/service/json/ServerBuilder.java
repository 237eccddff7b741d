/*
 * Builds Server objects for a JSON-LD web API in three ways: field by field through chained
 * setters, by copying an existing Server, or from a parsed JSON map that contributes only the type
 * check, id, URI and default component manager URN. Services and the default AM service are held
 * either as finished Service objects or as ServiceBuilders. create() rejects a mix of the two
 * forms and picks the matching Server constructor. createMinimized() yields a reduced Server whose
 * fields are nulled according to the Minimization, and the static minimize helpers run each input
 * Server through a fresh copying builder to do this.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Server.class)
public class ServerBuilder extends PrimaryIdObjectBuilder<Integer, Server, ServerBuilder> {
	private static final Logger LOG = LoggerFactory.getLogger(ServerBuilder.class);

	private String name;
	private String certificateChain;
	private String allowedCertificateAlias;
	private String serverType;
	private String urnTld;
	private String baseUrl;
	private Location location;
	private List<Service> scs;
	private Service defaultScs;
	private List<Service> userAuth;
	private Service defaultUserAuth;
	/**
	 * addFlag creates a TreeSet when this is null, so flags added that way are sorted and
	 * deduplicated; a collection given to setFlags or copied from a Server is kept as it is, and
	 * later addFlag calls add into it.
	 */
	private Collection<String> flags;
	private Testbed testbed;
	/**
	 * When create() runs, at most one of services and serviceBuilders may be non-null; neither the
	 * setters nor the add methods check this, only create() does.
	 */
	private List<Service> services;
	private List<ServiceBuilder> serviceBuilders;
	/**
	 * Same exclusivity as services: at most one of defaultAMService and defaultAMServiceBuilder
	 * may be set, and its form must match the service list's form, Service with services and
	 * ServiceBuilder with serviceBuilders.
	 */
	private Service defaultAMService;
	private ServiceBuilder defaultAMServiceBuilder;
	private String defaultComponentManagerUrn;

	/**
	 * All fields start null, as do the inherited id and uri until a setter fills them.
	 */
	public ServerBuilder() {
	}

	/**
	 * Keeps services and defaultAMService as Service objects, which is the only form
	 * createMinimized accepts.
	 */
	public ServerBuilder(Server orig) {
		this(orig, false);
	}

	/**
	 * With recursiveServiceBuilders true, each service of orig is wrapped in its own
	 * ServiceBuilder, and services is left null so that create() does not see both forms set. An
	 * orig with null services leaves both fields null. The default AM service then takes the
	 * builder form too.
	 */
	public ServerBuilder(Server orig, boolean recursiveServiceBuilders) {
		super(orig);
		this.name = orig.getName();
		this.certificateChain = orig.getCertificateChain();
		this.allowedCertificateAlias = orig.getAllowedCertificateAlias();
		this.serverType = orig.getServerType();
		this.urnTld = orig.getUrnTld();
		this.baseUrl = orig.getBaseUrl();
		this.location = orig.getLocation();
		this.scs = orig.getScs();
		this.defaultScs = orig.getDefaultScs();
		this.userAuth = orig.getUserAuth();
		this.defaultUserAuth = orig.getDefaultUserAuth();
		this.flags = orig.getFlags();
		this.testbed = orig.getTestbed();
		this.defaultAMService = orig.getDefaultAMService();
		this.defaultComponentManagerUrn = orig.getDefaultComponentManagerUrn();

		// In this branch defaultAMService keeps the value copied above, matching the services
		// form.
		if (! recursiveServiceBuilders) {
			this.serviceBuilders = null;
			this.services = orig.getServices();
		} else {
			this.services = null;
			// Clears the Service copied at the top so create() does not find both the Service and
			// the builder form of the default AM service set.
			this.defaultAMService = null;
			this.defaultAMServiceBuilder = orig.getDefaultAMService() == null ? null : new ServiceBuilder(orig.getDefaultAMService());
			if (orig.getServices() != null) {
				this.serviceBuilders = new ArrayList<>();
				for (Service service : orig.getServices()) {
					ServiceBuilder serviceBuilder = new ServiceBuilder(service);
					this.serviceBuilders.add(serviceBuilder);
				}
			} else {
				this.serviceBuilders = null;
			}
		}

	}

	public ServerBuilder(Map jsonMap) {
		Object type = jsonMap.get("@type");
		// A missing "@type" or any value other than "Server" falls through to the
		// IllegalArgumentException below.
		if (type != null && type.equals("Server")) {
			Object uri = jsonMap.get("@id");
			Object id = jsonMap.get("id");
			Object componentManager = jsonMap.get("defaultComponentManagerUrn");
			// The id is taken only when it is already an Integer; an id of any other type, such as
			// a String, is ignored without an error.
			if (id != null && id instanceof Integer) {
				this.id = (Integer)id;
			}
			if (uri != null && uri instanceof String) {
				try {
					// A malformed URI leaves uri unset instead of failing the whole construction.
					this.uri = new URI((String)uri);
				} catch (URISyntaxException e) {
					LOG.debug("invalid Server URI. will be ignored: \"" + uri + "\"");
				}
			}
			if (componentManager != null && componentManager instanceof String) {
				this.defaultComponentManagerUrn = (String)componentManager;
			}
		} else {
			throw new IllegalArgumentException("Illegal type, cannot build Server from this: " + type);
		}
	}

	public ServerBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public ServerBuilder setCertificateChain(String certificateChain) {
		this.certificateChain = certificateChain;
		return this;
	}

	public ServerBuilder setAllowedCertificateAlias(String allowedCertificateAlias) {
		this.allowedCertificateAlias = allowedCertificateAlias;
		return this;
	}

	public ServerBuilder setServerType(String serverType) {
		this.serverType = serverType;
		return this;
	}

	public ServerBuilder setUrnTld(String urnTld) {
		this.urnTld = urnTld;
		return this;
	}

	public ServerBuilder setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		return this;
	}

	public ServerBuilder setLocation(Location location) {
		this.location = location;
		return this;
	}

	/**
	 * The fourth Location argument is always null on this path.
	 */
	public ServerBuilder setLocation(String country, Double longitude, Double latitude) {
		this.location = new Location(country, longitude, latitude, null);
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class, name = "scs")
	public ServerBuilder setScs(List<Service> scs) {
		this.scs = scs;
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultScs")
	public ServerBuilder setDefaultScs(Service defaultScs) {
		this.defaultScs = defaultScs;
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class, name = "userAuth")
	public ServerBuilder setUserAuth(List<Service> userAuth) {
		this.userAuth = userAuth;
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultUserAuth")
	public ServerBuilder setDefaultUserAuth(Service defaultUserAuth) {
		this.defaultUserAuth = defaultUserAuth;
		return this;
	}

	public ServerBuilder setFlags(Collection<String> flags) {
		this.flags = flags;
		return this;
	}

	/**
	 * Returns void, unlike the setters, so it cannot be chained.
	 */
	public void addFlag(String flag) {
		if (this.flags == null)
			this.flags = new TreeSet<>();
		this.flags.add(flag);
	}

	public void addFlag(Server.Flag flag) {
		if (this.flags == null)
			this.flags = new TreeSet<>();
		// The enum is stored as its JSON text, so flags stay a collection of strings.
		this.flags.add(flag.getJsonText());
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Testbed.class)
	public ServerBuilder setTestbed(Testbed testbed) {
		this.testbed = testbed;
		return this;
	}

	public ServerBuilder setTestbedId(String testbedId) {
		// The resulting Testbed carries only its id; other Testbed fields are left to
		// TestbedBuilder's defaults.
		this.testbed = new TestbedBuilder().setId(testbedId).create();
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class)
	public ServerBuilder setServices(List<Service> services) {
		this.services = services;
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class, builderReference = true)
	public ServerBuilder setServiceBuilders(List<ServiceBuilder> serviceBuilders) {
		// Copies the given list, so later changes to the caller's list do not reach this builder;
		// setServices keeps the caller's list itself.
		this.serviceBuilders = (serviceBuilders == null) ? null : new ArrayList<>(serviceBuilders);
		return this;
	}

	/**
	 * Appends even when serviceBuilders is set; create() then throws because both forms are
	 * present.
	 */
	public ServerBuilder addService(Service extraService) {
		if (services == null) {
			services = new ArrayList<>();
		}
		services.add(extraService);
		return this;
	}

	public ServerBuilder addServiceBuilder(ServiceBuilder curServiceBuilder) {
		if (serviceBuilders == null)
			serviceBuilders = new ArrayList<>();
		serviceBuilders.add(curServiceBuilder);
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultAMService")
	public ServerBuilder setDefaultAMService(Service defaultAMService) {
		this.defaultAMService = defaultAMService;
		return this;
	}

	@JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultAMService", builderReference = true)
	public ServerBuilder setDefaultAMServiceBuilder(ServiceBuilder defaultAMServiceBuilder) {
		this.defaultAMServiceBuilder = defaultAMServiceBuilder;
		return this;
	}

	public ServerBuilder setDefaultComponentManagerUrn(String defaultComponentManagerUrn) {
		this.defaultComponentManagerUrn = defaultComponentManagerUrn;
		return this;
	}

	@Override
	public Server create() {
		// The three checks keep the Server constructors from receiving conflicting data: both
		// service forms, both default AM forms, or a default AM in one form beside services in the
		// other.
		if (serviceBuilders != null && services != null)
			throw new IllegalStateException("Either none, only services or only serviceBuilders must be set, not both.");
		if (defaultAMServiceBuilder != null && defaultAMService != null)
			throw new IllegalStateException("Either none, only defaultAMServiceBuilder or only defaultAMService must be set, not both.");
		if ((defaultAMServiceBuilder != null && services != null) || (defaultAMService != null && serviceBuilders != null))
			throw new IllegalStateException("defaultAMService(Builder) and service(Builders) mismatch.");

		// Any builder form selects the builder-based constructor. For example, new
		// ServerBuilder(orig, true) on an orig with services sets serviceBuilders and takes the
		// else branch; a builder with only defaultAMServiceBuilder set also takes it, with
		// serviceBuilders null.
		if (serviceBuilders == null && defaultAMServiceBuilder == null) {
			// The embedded-object flag comes from the superclass here, whereas createMinimized
			// takes it from the Minimization.
			return new Server(id,
					name, certificateChain, allowedCertificateAlias, serverType, urnTld, baseUrl, location,
					scs, defaultScs, userAuth, defaultUserAuth, flags,
					testbed, services,
					defaultAMService,
					defaultComponentManagerUrn,
					uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
		} else {
			//handle the (recursive) services-builders...

			return new Server(id,
					serviceBuilders, defaultAMServiceBuilder, defaultComponentManagerUrn,
					name, certificateChain, allowedCertificateAlias, serverType, urnTld, baseUrl, location,
					scs, defaultScs, userAuth, defaultUserAuth, flags,
					testbed,
					uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
		}
	}

	@Override
	public Server createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		// FULL returns before the builder checks below, so it also works on a builder holding
		// ServiceBuilders.
		if (minimization == JsonLdObjectsMetaData.Minimization.FULL)
			return create();
		if (serviceBuilders != null)
			throw new IllegalStateException("It makes no sense to use createMinimized when serviceBuilders is set");
		if (defaultAMServiceBuilder != null)
			throw new IllegalStateException("It makes no sense to use createMinimized when defaultAMServiceBuilder is set");

		// Each property is kept only if its Minimization category allows it. scs, defaultScs,
		// userAuth, defaultUserAuth and defaultAMService shrink to ids only, services use the
		// children minimization, and testbed uses the parent minimization.
		return new Server(
				(minimization.includeId() ? id : null),
				(minimization.includeOtherProperties() ? name : null),
				(minimization.includeOtherProperties() ? certificateChain : null),
				(minimization.includeOtherProperties() ? allowedCertificateAlias : null),
				(minimization.includeOtherProperties() ? serverType : null),
				(minimization.includeOtherProperties() ? urnTld : null),
				(minimization.includeOtherProperties() ? baseUrl : null),
				(minimization.includeOtherProperties() ? location : null),
				(minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, scs) : null),
				(minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defaultScs) : null),
				(minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, userAuth) : null),
				(minimization.includeOtherProperties() ? ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defaultUserAuth) : null),
				(minimization.includeOtherProperties() ? flags : null),
			(testbed!=null && minimization.includeParent() ?
					(TestbedBuilder.minimize(minimization.getParentMinimization(), testbed)) :
					null),
			(services!=null && minimization.includeChildren() ?
				(ServiceBuilder.minimize(minimization.getChildrenMinimization(), services)) :
				null),
			(defaultAMService!=null && minimization.includeChildren() ?
					(ServiceBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defaultAMService)) :
					null),
			(minimization.includeOtherProperties() ? defaultComponentManagerUrn : null),
				(minimization.includeId() ? uri : null), minimization.serializeAsEmbeddedObject()
		);
	}

	/**
	 * Null input gives null and an empty collection gives an empty list. The non-recursive copy
	 * constructor is used, so createMinimized does not reject the builder for holding
	 * ServiceBuilders.
	 */
	public static List<Server> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Server> in) {
		if (in == null)
			return null;
		List<Server> res = new ArrayList<>();
		for (Server tb : in) {
			res.add(new ServerBuilder(tb).createMinimized(minimization));
		}
		return res;
	}

	/**
	 * Null input gives null rather than an exception.
	 */
	public static Server minimize(JsonLdObjectsMetaData.Minimization minimization, Server in) {
		if (in == null)
			return null;
		return new ServerBuilder(in).createMinimized(minimization);
	}

	public String getName() {
		return name;
	}

	public String getCertificateChain() {
		return certificateChain;
	}

	public String getAllowedCertificateAlias() {
		return allowedCertificateAlias;
	}

	public String getServerType() {
		return serverType;
	}

	public String getUrnTld() {
		return urnTld;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * The getter annotations carry the same object class, name and builderReference values as the
	 * matching setters, pairing each getter with its setter in the JSON-LD metadata.
	 */
	@JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class, name = "scs")
	public List<Service> getScs() {
		return scs;
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultScs")
	public Service getDefaultScs() {
		return defaultScs;
	}

	@JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class, name = "userAuth")
	public List<Service> getUserAuth() {
		return userAuth;
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultUserAuth")
	public Service getDefaultUserAuth() {
		return defaultUserAuth;
	}

	public Collection<String> getFlags() {
		return flags;
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Testbed.class)
	public Testbed getTestbed() {
		return testbed;
	}

	@JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class)
	public List<Service> getServices() {
		return services;
	}

	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultAMService")
	public Service getDefaultAMService() {
		return defaultAMService;
	}

	/**
	 * Returns the internal list itself, not a copy, so changes made through it alter what create()
	 * will use.
	 */
	@JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class, builderReference = true)
	public List<ServiceBuilder> getServiceBuilders() {
		return serviceBuilders;
	}

	/**
	 * Pairs with setDefaultAMServiceBuilder under the name "defaultAMService", so the Service and
	 * builder forms share one property name.
	 */
	@JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultAMService", builderReference = true)
	public ServiceBuilder getDefaultAMServiceBuilder() {
		return defaultAMServiceBuilder;
	}

	public String getDefaultComponentManagerUrn() {
		return defaultComponentManagerUrn;
	}
}
