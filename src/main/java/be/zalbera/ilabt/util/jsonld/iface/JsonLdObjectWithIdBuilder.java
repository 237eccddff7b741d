/*
 * Builder contract for id-carrying objects: the id is set through a chainable setter, then
 * create() builds the object.
 */
package be.zalbera.ilabt.util.jsonld.iface;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

public interface JsonLdObjectWithIdBuilder<IdType, ObjectType extends JsonLdObjectWithId<IdType>> extends JsonLdObjectBuilder<ObjectType> {

  public IdType getId();
  public JsonLdObjectWithIdBuilder<IdType, ObjectType> setId(IdType id);

  @Override
  public ObjectType create();

  /**
   * The minimization hint is ignored here too, so a full create() result is returned.
   */
  @Override
  public default ObjectType createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
    return create();
  }
}
