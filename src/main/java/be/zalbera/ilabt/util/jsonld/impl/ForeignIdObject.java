package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

/**
 * An object that can be defined in the "main" document or any other document,
 * unlike a PrimaryIdObject that is always defined in the "main" document.
 *
 * The only field it has, therefor, is "@id". The actual object data must be elsewhere.
 */
public abstract class ForeignIdObject implements JsonLdObjectWithUri {
  protected final URI uri;

  /**
   * Not written to JSON through this getter name; it only tells the serializer whether to embed
   * the object or write a reference.
   */
  protected final boolean serializeInfo_SerializeAsEmbeddedObject;

  public ForeignIdObject(URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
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
   * Identity is the URI only; the embedding flag and subclass are not compared, so two subclasses
   * with equal URIs are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ForeignIdObject)) return false;

    ForeignIdObject that = (ForeignIdObject) o;

    return uri != null ? uri.equals(that.uri) : that.uri == null;
  }

  @Override
  public int hashCode() {
    // A null URI hashes to 0, matching equals, which treats two null URIs as equal.
    return uri != null ? uri.hashCode() : 0;
  }
}
