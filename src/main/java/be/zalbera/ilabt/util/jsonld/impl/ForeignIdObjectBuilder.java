/*
 * Base builder for ForeignIdObject subclasses: it holds a URI, null or copied from an existing
 * object, while subclasses must implement both create and createMinimized.
 */
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;

import java.net.URI;

public abstract class ForeignIdObjectBuilder<ObjectType extends ForeignIdObject, Self extends ForeignIdObjectBuilder<ObjectType, Self>> implements JsonLdObjectWithUriBuilder<ObjectType> {
  protected URI uri;

  public ForeignIdObjectBuilder() {
    uri = null;
  }

  public ForeignIdObjectBuilder(ObjectType orig) {
    this.uri = orig.getUri();
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public Self setUri(URI uri) {
    this.uri = uri;
    // This unchecked cast lets chained calls keep the subclass's own setters; it holds only when
    // Self is the concrete builder class.
    return (Self)this;
  }

  @Override
  public abstract ObjectType create();

  @Override
  public abstract ObjectType createMinimized(JsonLdObjectsMetaData.Minimization minimization);

}
