/*
 * Mutable builder for Frequency holding id, description, cron and URI. It can copy these values
 * from an existing Frequency, and it produces either a full Frequency or a minimized one.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Frequency.class)
public class FrequencyBuilder extends PrimaryIdObjectBuilder<Integer, Frequency, FrequencyBuilder> {

    private String description;
    private String cron;

    public FrequencyBuilder() {
    }

    public FrequencyBuilder(Frequency orig) {
        super(orig);
        // Sets the id and the two texts from the original's getters; the URI is not assigned here,
        // only whatever super(orig) sets.
        this.id = orig.getId();
        this.description = orig.getDescription();
        this.cron = orig.getCron();
    }

    public FrequencyBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public FrequencyBuilder setCron(String cron) {
        this.cron = cron;
        return this;
    }

    @Override
    public Frequency create() {
        // For a full object, the embedded-object flag comes from the superclass helper rather than
        // from the caller.
        return new Frequency(id, description, cron, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Frequency createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // The id and URI go together under includeId, while description and cron go under
        // includeOtherProperties; the embedded-object flag comes from the minimization itself. For
        // example, an id-only minimization gives a Frequency with id 5 and its URI, and both texts
        // null, which NON_NULL leaves out of the JSON.
        return new Frequency(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? description : null,
                minimization.includeOtherProperties() ? cron : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject()
        );
    }

    public String getDescription() {
        return description;
    }

    public String getCron() {
        return cron;
    }
}
