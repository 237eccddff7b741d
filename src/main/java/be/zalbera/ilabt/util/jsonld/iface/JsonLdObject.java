/*
 * Root contract for JSON-LD objects: each reports a class name string.
 */
package be.zalbera.ilabt.util.jsonld.iface;

public interface JsonLdObject {

  public String getClassName();
}
