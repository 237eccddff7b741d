package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;

// the default builder hints that an object should be serialized as embedded object
// for non-minimized builds
public abstract class BasicLdObjectBuilder<ObjectType extends JsonLdObject> implements JsonLdObjectBuilder<ObjectType> {
  public BasicLdObjectBuilder(){}
  /**
   * The original object is ignored; subclasses copy whatever fields they need themselves.
   */
  public BasicLdObjectBuilder(ObjectType orig) {}

}
