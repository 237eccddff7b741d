package be.zalbera.ilabt.util.jsonld.iface;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

/**
 * Builds one JSON-LD object type; create() gives the full object, createMinimized() a possibly
 * reduced one.
 */
public interface JsonLdObjectBuilder<ObjectType extends JsonLdObject> {

  public ObjectType create();

  // by default, the "minimization" hint is ignored.
  public default ObjectType createMinimized(JsonLdObjectsMetaData.Minimization minimization){
    // Builders without a minimized form return the same object for both calls.
    return create();
  }


  // hint whether objects built by a non-minimized create() should be serialized as embedded objects
  public default boolean mustSerializeAsEmbeddedObjectForNonMinimizedCreate() { return true; }
}
