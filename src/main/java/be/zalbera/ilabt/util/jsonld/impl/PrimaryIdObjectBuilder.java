/*
 * Base builder for PrimaryIdObject subclasses, holding an id and a URI that start null or are
 * copied from an existing object; subclasses supply create and createMinimized.
 */
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;

import java.net.URI;

/**
 * Implements both the id and URI builder contracts; Self lets each setter return the concrete
 * builder type for chaining.
 */
public abstract class PrimaryIdObjectBuilder<IdType, ObjectType extends PrimaryIdObject<IdType>, Self extends PrimaryIdObjectBuilder<IdType, ObjectType, Self>> implements JsonLdObjectWithIdBuilder<IdType, ObjectType>, JsonLdObjectWithUriBuilder<ObjectType> {
  protected IdType id;
  protected URI uri;

  public PrimaryIdObjectBuilder() {
    this.id = null;
    this.uri = null;
  }

  public PrimaryIdObjectBuilder(ObjectType orig) {
    this.id = orig.getId();
    this.uri = orig.getUri();
  }

  @Override
  public IdType getId() {
    return id;
  }

  @Override
  public Self setId(IdType id) {
    this.id = id;
    return (Self)this;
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

  /**
   * Redeclared abstract, so the id-builder default that ignores minimization is not inherited and
   * each subclass must decide.
   */
  @Override
  public abstract ObjectType createMinimized(JsonLdObjectsMetaData.Minimization minimization);

}
