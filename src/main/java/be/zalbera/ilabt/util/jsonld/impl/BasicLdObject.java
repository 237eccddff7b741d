/*
 * Base JSON-LD object whose "@type" property is its runtime simple class name.
 */
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class BasicLdObject implements JsonLdObject {
  public BasicLdObject(){}

  @Override
  @JsonProperty("@type")
  public String getClassName() {
    return this.getClass().getSimpleName();
  }

  @JsonProperty("@type")
  private void setClassName(String className) {
    if (!this.getClass().getSimpleName().equals(className)) {
      throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
    }
  }
}
