/*
 * Builder contract pairing a URI getter and chainable setter with create().
 */
package be.zalbera.ilabt.util.jsonld.iface;

import java.net.URI;

public interface JsonLdObjectWithUriBuilder<ObjectType extends JsonLdObjectWithUri> extends JsonLdObjectBuilder<ObjectType> {

  public URI getUri();
  public JsonLdObjectWithUriBuilder<ObjectType> setUri(URI uri);

  @Override
  public ObjectType create();
}
