/*
 * Describes the calling client: a user URN, a list of extra strings and version details. Jackson
 * reads it through the constructor and writes it through the getters, leaving out nulls and any
 * incoming "@context". getQueryParameters flattens the same data into a map of query parameters.
 * The metadata gives it no id and pairs it with UserInfoBuilder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "user", uriType = JsonLdObjectsMetaData.UriType.NONE, idType = JsonLdObjectsMetaData.IdType.NONE, builderClass = UserInfoBuilder.class)
public class UserInfo extends BasicLdObject {
	private static final Logger LOG = LoggerFactory.getLogger(UserInfo.class);
	private final String urn;
	private final List<String> extra;
	private final VersionInfo version;

	/**
	 * Package-private, so outside code gets an instance through Jackson or UserInfoBuilder. A
	 * non-null extra list is wrapped in an unmodifiable view, and a null one stays null.
	 */
	@JsonCreator
	UserInfo(
			@JsonProperty(value = "urn") String urn,
			@JsonProperty(value = "extra") List<String> extra,
			@JsonProperty(value = "version") VersionInfo version) {
		this.urn = urn;
		this.extra = (extra == null ? extra : Collections.unmodifiableList(extra));
		this.version = version;
	}

	@JsonProperty
	public String getUrn() {
		return urn;
	}

	@JsonProperty
	public List<String> getExtra() {
		return extra;
	}

	@JsonProperty
	public VersionInfo getVersion() {
		return version;
	}
	
	@JsonIgnore
	public Map<String, Object> getQueryParameters() {
		Map<String, Object> res = new HashMap<>();

		if (getUrn() != null) {
			res.put("userurn", getUrn());
		}
		if (getExtra()  != null && !getExtra().isEmpty()) {
			res.put("extra", String.join(",", getExtra()));
		}
		if (getVersion() != null) {
			VersionInfo version = getVersion();
			if (version.getArch()!= null)
				res.put("version-arch",version.getArch());
			if (version.getJava()!= null)
				res.put("version-java",version.getJava());
			if (version.getJavaVendor()!= null)
				res.put("version-java-vendor",version.getJavaVendor());
			if (version.getJavaSpec()!= null)
				res.put("version-java-spec",version.getJavaSpec());
			if (version.getjFed()!= null)
				res.put("version-jfed",version.getjFed());
			if (version.getOs()!= null)
				res.put("version-os",version.getOs());			
		}
		
		return res;
	}

	
	/**
	 * Compares urn, extra and version null-safely. The list is compared element by element, and
	 * version through VersionInfo.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		UserInfo userInfo = (UserInfo) o;
		if (extra != null ? !extra.equals(userInfo.extra) : userInfo.extra != null)
			return false;
		if (urn != null ? !urn.equals(userInfo.urn) : userInfo.urn != null)
			return false;
		if (version != null ? !version.equals(userInfo.version) : userInfo.version != null)
			return false;

		return true;
	}

	/**
	 * Combines the three fields with the 31 multiplier, counting null as 0, consistent with
	 * equals.
	 */
	@Override
	public int hashCode() {
		int result = urn != null ? urn.hashCode() : 0;
		result = 31 * result + (extra != null ? extra.hashCode() : 0);
		result = 31 * result + (version != null ? version.hashCode() : 0);
		return result;
	}

	/**
	 * Pretty-prints the object as JSON through a new ObjectMapper. On failure it logs and returns
	 * the error text instead of throwing.
	 */
	@Override
	public String toString() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper
				   .writerWithDefaultPrettyPrinter()
				   .writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting UserInfo to JSON", e);
			return "Exception converting UserInfo to JSON: " + e.getMessage();
		}
	}

}
