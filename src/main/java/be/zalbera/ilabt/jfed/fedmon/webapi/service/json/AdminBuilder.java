/*
 * Mutable builder for Admin. The caller sets the three flags and the inherited URI, then create()
 * makes a full Admin, or createMinimized() makes one with parts blanked according to the given
 * minimization. The copy constructor seeds a builder from an existing Admin.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.UriOnlyObjectBuilder;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Admin.class)
public class AdminBuilder extends UriOnlyObjectBuilder<Admin, AdminBuilder> {

    private Boolean useAltEmails;
    private Boolean disableEmails;
    private Boolean disableProductionTests;

    public AdminBuilder() {
    }

    /**
     * Copies the three flags through the Admin's getters; the URI is not assigned here, only
     * whatever super(orig) sets.
     */
    public AdminBuilder(Admin orig) {
        super(orig);
        this.useAltEmails = orig.getUseAltEmails();
        this.disableEmails = orig.getDisableEmails();
        this.disableProductionTests = orig.getDisableProductionTests();
    }

    public AdminBuilder setUseAltEmails(Boolean useAltEmails) {
        this.useAltEmails = useAltEmails;
        return this;
    }

    public AdminBuilder setDisableEmails(Boolean disableEmails) {
        this.disableEmails = disableEmails;
        return this;
    }

    public AdminBuilder setDisableProductionTests(Boolean disableProductionTests) {
        this.disableProductionTests = disableProductionTests;
        return this;
    }

    @Override
    public Admin create() {
        return new Admin(
                useAltEmails, disableEmails, disableProductionTests,
                uri
        );
    }

    /**
     * Flags are kept only when the minimization includes other properties, and the URI only when
     * it includes the id. For example, an id-only minimization gives an Admin holding just the
     * URI, with all three flags null.
     */
    @Override
    public Admin createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new Admin(
                minimization.includeOtherProperties() ? useAltEmails : null,
                minimization.includeOtherProperties() ? disableEmails : null,
                minimization.includeOtherProperties() ? disableProductionTests : null,
                minimization.includeId() ? uri : null
        );
    }


    public Boolean getUseAltEmails() {
        return useAltEmails;
    }

    public Boolean getDisableEmails() {
        return disableEmails;
    }

    public Boolean getDisableProductionTests() {
        return disableProductionTests;
    }

}
