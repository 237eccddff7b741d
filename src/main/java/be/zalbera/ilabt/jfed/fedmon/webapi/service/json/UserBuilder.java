/*
 * Builds User objects in three ways: from setters, from an existing User, or from a raw JSON-LD
 * map. The id and uri fields it fills are inherited from PrimaryIdObjectBuilder. create() passes
 * every field, while createMinimized() blanks groups of fields according to the Minimization
 * flags.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = User.class)
public class UserBuilder extends PrimaryIdObjectBuilder<String,User,UserBuilder> {
	private final static Logger LOG = LoggerFactory.getLogger(UserBuilder.class);

	private String username;
	private String authorityUrn;
	/**
	 * Filled from the map key "pem" and also returned by getPem().
	 */
	private String privateKeyAndCertPem;

	public UserBuilder() {
	}

	public UserBuilder(User orig) {
		super(orig);
		this.username = orig.getUsername();
		this.authorityUrn = orig.getAuthorityUrn();
		this.privateKeyAndCertPem = orig.getPrivateKeyAndCertPem();
	}
	public UserBuilder(Map jsonMap) {
		Object type = jsonMap.get("@type");
		Object uri = jsonMap.get("@id");
		Object id = jsonMap.get("id");
		Object username = jsonMap.get("username");
		Object pem = jsonMap.get("pem");
		Object authorityUrn = jsonMap.get("authorityUrn");

		if (type == null || (!type.equals("User"))) {
			throw new IllegalArgumentException("Illegal type, cannot build User from this: " + type);
		}
		if (id != null && id instanceof String)
			this.id = (String) id;
		if (username != null && username instanceof String)
			this.username = (String) username;
		if (authorityUrn != null && authorityUrn instanceof String)
			this.authorityUrn = (String) authorityUrn;
		if (pem != null && pem instanceof String)
			this.privateKeyAndCertPem = (String) pem;
		if (uri != null && uri instanceof String) {
			try {
				this.uri = new URI((String) uri);
			} catch (URISyntaxException e) {
				LOG.debug("invalid Testbed URI. will be ignored: \"" + uri + "\"");
			}
		}
	}

	public UserBuilder setUsername(String username) {
		this.username = username;
		return this;
	}


	public UserBuilder setPrivateKeyAndCertPem(String privateKeyAndCertPem) {
		this.privateKeyAndCertPem = privateKeyAndCertPem;
		return this;
	}


	public UserBuilder setAuthorityUrn(String authorityUrn) {
		this.authorityUrn = authorityUrn;
		return this;
	}

	@Override
	public User create() {
		return new User(
				   id,
				   username,
				   privateKeyAndCertPem,
				   authorityUrn,
				   uri);
	}
	/**
	 * includeId controls both id and uri, includeExtraIds controls username, and
	 * includeOtherProperties controls the pem and authorityUrn. A field whose flag is off becomes
	 * null.
	 */
	@Override
	public User createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		return new User(
				   minimization.includeId() ? id : null,
				   minimization.includeExtraIds() ? username : null,
				   minimization.includeOtherProperties() ? privateKeyAndCertPem : null,
				   minimization.includeOtherProperties() ? authorityUrn : null,
				   minimization.includeId() ? uri : null);

	}

	public String getUsername() {
		return username;
	}


	public String getPrivateKeyAndCertPem() {
		return privateKeyAndCertPem;
	}


	/**
	 * Same value as getPrivateKeyAndCertPem, named after the map key "pem".
	 */
	public String getPem() {
		return privateKeyAndCertPem;
	}


	public String getAuthorityUrn() {
		return authorityUrn;
	}
}
