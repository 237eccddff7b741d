/*
 * Base builder for URI-only objects: it stores a URI, null or taken from an existing object, while
 * subclasses implement create and createMinimized.
 */
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;

import java.net.URI;

/**
 * ObjectType only has to carry a URI rather than extend UriOnlyObject, so any URI-carrying type
 * can be built.
 */
public abstract class UriOnlyObjectBuilder<ObjectType extends JsonLdObjectWithUri, Self extends UriOnlyObjectBuilder<ObjectType, Self>> implements JsonLdObjectWithUriBuilder<ObjectType> {
  protected URI uri;

  public UriOnlyObjectBuilder() {
    uri = null;
  }

  public UriOnlyObjectBuilder(ObjectType orig) {
    this.uri = orig.getUri();
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public Self setUri(URI uri) {
    this.uri = uri;
    return (Self)this;
  }

  @Override
  public abstract ObjectType create();

  @Override
  public abstract ObjectType createMinimized(JsonLdObjectsMetaData.Minimization minimization);

}
