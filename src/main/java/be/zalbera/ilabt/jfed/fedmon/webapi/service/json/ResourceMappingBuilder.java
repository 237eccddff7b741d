/*
 * Builds ResourceMapping objects that tie an integer resource id to a resource class id and a
 * config set id. Fluent setters return the builder, the copy constructor reads the three fields
 * from an existing mapping, and create() passes them straight to the constructor.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = ResourceMapping.class)
public class ResourceMappingBuilder extends BasicLdObjectBuilder<ResourceMapping> {

    private Integer resourceId;
    private String resourceClassId;
    private String configSetId;

    public ResourceMappingBuilder() {
    }

    public ResourceMappingBuilder(ResourceMapping orig) {
        super(orig);

        resourceId = orig.getResourceId();
        resourceClassId = orig.getResourceClassId();
        configSetId = orig.getConfigSetId();
    }

    public ResourceMappingBuilder setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public ResourceMappingBuilder setResourceClassId(String resourceClassId) {
        this.resourceClassId = resourceClassId;
        return this;
    }

    public ResourceMappingBuilder setConfigSetId(String configSetId) {
        this.configSetId = configSetId;
        return this;
    }

    @Override
    public ResourceMapping create() {
        // No validation is done, so any field never set reaches the new mapping as null.
        return new ResourceMapping(resourceId, resourceClassId, configSetId);
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public String getResourceClassId() {
        return resourceClassId;
    }

    public String getConfigSetId() {
        return configSetId;
    }
}
