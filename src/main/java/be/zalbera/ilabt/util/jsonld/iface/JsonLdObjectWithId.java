/*
 * Extends the JSON-LD object contract with a typed identifier accessor.
 */
package be.zalbera.ilabt.util.jsonld.iface;

public interface JsonLdObjectWithId<IdType> extends JsonLdObject {
  public IdType getId();
}
