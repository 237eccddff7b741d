package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

/**
 * An object that can be defined in the "main" document or any other document,
 * unlike a PrimaryIdObject that is always defined in the "main" document.
 *
 * The only field it has, therefor, is "@id". If the object is not expanded, it will be serialized as a JSON-LD URL ref.
 */
public abstract class UriOnlyObject implements JsonLdObjectWithUri {
  protected final URI uri;

  protected final boolean serializeInfo_SerializeAsEmbeddedObject;

  public UriOnlyObject(URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
    this.uri = uri;

    this.serializeInfo_SerializeAsEmbeddedObject = serializeInfo_SerializeAsEmbeddedObject;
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
  public boolean getSerializeAsEmbeddedObject() {
    return serializeInfo_SerializeAsEmbeddedObject;
  }

  /**
   * Equality uses only the URI, ignoring the embedding flag and the concrete subclass.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof UriOnlyObject)) return false;

    UriOnlyObject that = (UriOnlyObject) o;

    return uri != null ? uri.equals(that.uri) : that.uri == null;
  }

  @Override
  public int hashCode() {
    // Matches equals: a null URI hashes to 0.
    return uri != null ? uri.hashCode() : 0;
  }
}
