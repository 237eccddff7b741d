/*
 * Immutable JSON-LD value for a proxy entry, holding an Integer primary id, a link URI and five
 * string properties. Jackson reads it through the annotated constructor and writes it through the
 * annotated getters. Null properties are left out of the output, which is how the minimized copies
 * made by ProxyBuilder lose their fields in JSON. Equality and hashing cover the id, the URI and
 * all five strings, and toString calls back into ProxyBuilder.minimize before printing.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "proxy", builderClass = ProxyBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Proxy extends PrimaryIdObject<Integer> {
	private static final Logger LOG = LoggerFactory.getLogger(Proxy.class);

	private final String name;
	private final String type;
	private final String hostname;
	private final String portRange;
	private final String hostKey;

	@JsonCreator
	Proxy(@JsonProperty("id") final Integer id,
	      @JsonProperty("name") final String name,
	      @JsonProperty("type") final String type,
	      @JsonProperty("hostname") final String hostname,
	      @JsonProperty("portRange") final String portRange,
	      @JsonProperty("hostKey") final String hostKey,
	      @JsonProperty("@id") final URI uri) {
		super(id, uri, true); // TODO: serializeAsEmbeddedObject?
		this.name = name;
		this.type = type;
		this.hostname = hostname;
		this.portRange = portRange;
		this.hostKey = hostKey;
	}

	@JsonProperty
	public String getName() {
		return name;
	}

	@JsonProperty
	public String getType() {
		return type;
	}

	@JsonProperty
	public String getHostname() {
		return hostname;
	}

	@JsonProperty
	public String getPortRange() {
		return portRange;
	}

	@JsonProperty
	public String getHostKey() {
		return hostKey;
	}

	//<editor-fold desc="equals(), hashCode(), toString()">
	@Override
	public boolean equals(final Object o) {
		// The exact runtime class must match, so a subclass instance never equals a plain Proxy,
		// and each field pair counts as equal when both sides are null.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Proxy proxy = (Proxy) o;

		if (hostKey != null ? !hostKey.equals(proxy.hostKey) : proxy.hostKey != null) return false;
		if (hostname != null ? !hostname.equals(proxy.hostname) : proxy.hostname != null) return false;
		if (id != null ? !id.equals(proxy.id) : proxy.id != null) return false;
		if (name != null ? !name.equals(proxy.name) : proxy.name != null) return false;
		if (portRange != null ? !portRange.equals(proxy.portRange) : proxy.portRange != null) return false;
		if (type != null ? !type.equals(proxy.type) : proxy.type != null) return false;
		if (uri != null ? !uri.equals(proxy.uri) : proxy.uri != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same seven fields that equals compares, multiplying by 31 and adding 0 for
		// null, so equal proxies hash alike; id 1 with every other field null gives 31^6 =
		// 887503681.
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (hostname != null ? hostname.hashCode() : 0);
		result = 31 * result + (portRange != null ? portRange.hashCode() : 0);
		result = 31 * result + (hostKey != null ? hostKey.hashCode() : 0);
		result = 31 * result + (uri != null ? uri.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		final ObjectMapper mapper = new ObjectMapper();
		try {
			// Prints a FULL_WITH_LINK_IDS minimized copy made through ProxyBuilder rather than
			// this object, so which fields appear depends on that level's id and property flags.
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(ProxyBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS, this));
		} catch (final JsonProcessingException e) {
			// A serialization failure is logged and its message returned as the text, so toString
			// never throws JsonProcessingException.
			LOG.error("Exception converting " + this.getClass().getSimpleName() + " " + id + " to JSON", e);
			return "Exception converting " + this.getClass().getSimpleName() + " " + id + " to JSON: " + e.getMessage();
		}
	}
	//</editor-fold>
}
