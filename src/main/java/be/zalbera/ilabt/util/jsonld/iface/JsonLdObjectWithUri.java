package be.zalbera.ilabt.util.jsonld.iface;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;

public interface JsonLdObjectWithUri extends JsonLdObject {
  public URI getUri();

  // whether this object is serialized fully, or only referenced by its URI
  @JsonIgnore
  public boolean getSerializeAsEmbeddedObject();
}
