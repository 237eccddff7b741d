/*
 * Mutable builder for Proxy that either starts empty or copies an existing Proxy, collects fields
 * through chained setters, and builds a full Proxy or a minimized one whose fields are nulled
 * according to a Minimization level. The id and URI live in the superclass and are passed along
 * with the five strings kept here. The static minimize helpers wrap the copy-then-minimize step
 * and are what Proxy.toString relies on.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Proxy.class)
public class ProxyBuilder extends PrimaryIdObjectBuilder<Integer, Proxy, ProxyBuilder> {

	private String name;
	private String type;
	private String hostname;
	private String portRange;
	private String hostKey;

	public ProxyBuilder() {

	}

	/**
	 * orig must not be null, because its getters are called directly after the superclass
	 * constructor.
	 */
	public ProxyBuilder(final Proxy orig) {
		super(orig);
		this.name = orig.getName();
		this.type = orig.getType();
		this.hostname = orig.getHostname();
		this.portRange = orig.getPortRange();
		this.hostKey = orig.getHostKey();
	}

	/**
	 * Each setter returns this, so calls can be chained before create.
	 */
	public ProxyBuilder setName(final String name) {
		this.name = name;
		return this;
	}

	public ProxyBuilder setType(final String type) {
		this.type = type;
		return this;
	}

	public ProxyBuilder setHostname(final String hostname) {
		this.hostname = hostname;
		return this;
	}

	public ProxyBuilder setPortRange(final String portRange) {
		this.portRange = portRange;
		return this;
	}

	public ProxyBuilder setHostKey(final String hostKey) {
		this.hostKey = hostKey;
		return this;
	}

	@Override
	public Proxy create() {
		return new Proxy(id, name, type, hostname, portRange, hostKey, uri);
	}

	@SuppressWarnings("Duplicates")
	@Override
	public Proxy createMinimized(final JsonLdObjectsMetaData.Minimization minimization) {
		// FULL keeps everything and goes straight to create(); any other level keeps id and URI
		// together only when includeId() is true, and all five strings together only when
		// includeOtherProperties() is true.
		if (minimization == JsonLdObjectsMetaData.Minimization.FULL) {
			return create();
		}
		return new Proxy(minimization.includeId() ? id : null,
		                    minimization.includeOtherProperties() ? name : null,
		                    minimization.includeOtherProperties() ? type : null,
		                    minimization.includeOtherProperties() ? hostname : null,
		                    minimization.includeOtherProperties() ? portRange : null,
		                    minimization.includeOtherProperties() ? hostKey : null,
		                    minimization.includeId() ? uri : null);
	}

	/**
	 * A null collection gives null, an empty one an empty list; each proxy is copied into its own
	 * builder, so the input and its proxies stay unchanged, and a null element makes the copy
	 * constructor throw.
	 */
	public static List<Proxy> minimize(final JsonLdObjectsMetaData.Minimization minimization, final Collection<Proxy> in) {
		if (in == null) {
			return null;
		}
		final List<Proxy> res = new ArrayList<>();
		for (final Proxy tb : in) {
			res.add(new ProxyBuilder(tb).createMinimized(minimization));
		}
		return res;
	}

	/**
	 * Single-proxy form of the same step, returning null for null input.
	 */
	public static Proxy minimize(final JsonLdObjectsMetaData.Minimization minimization, final Proxy in) {
		if (in == null) {
			return null;
		}
		return new ProxyBuilder(in).createMinimized(minimization);
	}

	//<editor-fold desc="getters">
	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getHostname() {
		return hostname;
	}

	public String getPortRange() {
		return portRange;
	}

	public String getHostKey() {
		return hostKey;
	}
	//</editor-fold>
}
