package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object that represents something with a primary ID.
 *
 * For example, if we have some kind of identifier that always is the same for an object (e.g. "macAddress"),
 * we can make a ResourceBase class that extends PrimaryIdObject, and with MACADDR as "id" parameter
 *
 * @param <IdType> the type of Object the primary ID has. Often a String.
 *                 MUST HAVE proper "toString" and "equals"/"hashCode" implementations
 */
public abstract class PrimaryIdObject<IdType> implements JsonLdObjectWithId<IdType> , JsonLdObjectWithUri{
  private static final Logger LOG = LoggerFactory.getLogger(PrimaryIdObject.class);

  protected final IdType id;

  protected final URI uri;

  protected final boolean serializeInfo_SerializeAsEmbeddedObject;

  /**
   * The id and URI are fixed once built; change them through a builder made from this object.
   */
  public PrimaryIdObject(IdType id, URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
    this.id = id;
    this.uri = uri;
    this.serializeInfo_SerializeAsEmbeddedObject = serializeInfo_SerializeAsEmbeddedObject;
  }

  public PrimaryIdObject(IdType id, URI uri) {
    // The embedding flag comes from the shared metadata, so objects made this way follow that
    // global setting.
    this(id, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
  }


  @Override
  @JsonProperty("id")
  public IdType getId() {
    return id;
  }

  @Override
  @JsonProperty("@id")
  public URI getUri() {
    return uri;
  }

  @Override
  @JsonProperty("@type")
  public String getClassName() {
    return this.getClass().getSimpleName();
  }

  @JsonProperty("@type")
  private void setClassName(String className) {
    if (!this.getClass().getSimpleName().equals(className)) {
      throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
    }
  }

  @Override
  @JsonIgnore
  public boolean getSerializeAsEmbeddedObject() {
    return serializeInfo_SerializeAsEmbeddedObject;
  }

  /**
   * Equal only when both the id and the URI match; nulls on both sides count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PrimaryIdObject)) return false;

    PrimaryIdObject<?> that = (PrimaryIdObject<?>) o;

    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    return uri != null ? uri.equals(that.uri) : that.uri == null;
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier mix of id and URI hashes, with 0 for a null.
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (uri != null ? uri.hashCode() : 0);
    return result;
  }

  /**
   * Created lazily on first toString and shared by all instances; not guarded, so parallel first
   * calls may each create one.
   */
  private static ObjectMapper mapper = null;

  @Override
  public String toString() {
    if (mapper == null) {
      mapper = new ObjectMapper();
    }
    try {
      // Pretty-printed JSON of the object, so the string depends on the Jackson annotations above.
      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
    } catch (JsonProcessingException e) {
      // Failure does not propagate: it is logged and the message is returned as the string.
      LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
      return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
    }
  }
}
