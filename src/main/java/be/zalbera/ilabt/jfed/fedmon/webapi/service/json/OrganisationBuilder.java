/*
 * Assembles an Organisation whose testbeds come either as finished Testbed objects or as
 * TestbedBuilder instances, and create refuses to run when both are set. create picks the
 * Organisation constructor that matches the form in use; createMinimized builds a reduced copy,
 * minimizing testbeds through TestbedBuilder, and accepts the builder form only for FULL. The
 * static minimize helpers copy each organisation into a fresh builder and minimize it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Organisation.class)
public class OrganisationBuilder extends PrimaryIdObjectBuilder<String, Organisation, OrganisationBuilder> {

    private String name;
    private String logoUrl;
    private String siteUrl;

    private Location location;

    /**
     * At most one of these two lists may be non-null when create runs.
     */
    private List<Testbed> testbeds;
    private List<TestbedBuilder> testbedBuilders;

    public OrganisationBuilder() {
    }

    /**
     * Copies the testbed list but no builders, so adding TestbedBuilders to a copy of an
     * Organisation that has a non-null testbed list makes create throw unless setTestbeds(null) is
     * called first.
     */
    public OrganisationBuilder(Organisation orig) {
        super(orig);
        name = orig.getName();
        logoUrl = orig.getLogoUrl();
        siteUrl = orig.getSiteUrl();
        location = orig.getLocation();
        testbeds = orig.getTestbeds();
    }

    public OrganisationBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public OrganisationBuilder setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
        return this;
    }

    public OrganisationBuilder setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
        return this;
    }

    public OrganisationBuilder setLocation(Location location) {
        this.location = location;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class)
    public OrganisationBuilder setTestbeds(List<Testbed> testbeds) {
        this.testbeds = testbeds;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class, builderReference = true)
    public OrganisationBuilder setTestbedBuilders(List<TestbedBuilder> testbedBuilders) {
        this.testbedBuilders = new ArrayList<>(testbedBuilders);
        return this;
    }

    /**
     * Creates the list on first use, so builders can be added one at a time.
     */
    public OrganisationBuilder addTestbedBuilder(TestbedBuilder curTestbedBuilder) {
        if (testbedBuilders == null)
            testbedBuilders = new ArrayList<>();
        testbedBuilders.add(curTestbedBuilder);
        return this;
    }

    @Override
    public Organisation create() {
        if (testbedBuilders != null && testbeds != null)
            throw new IllegalStateException("Either none, only testbeds or only testbedBuilders must be set, not both.");
        if (testbedBuilders != null) {
            return new Organisation(testbedBuilders,
                    id,
                    name,
                    logoUrl,
                    siteUrl,
                    location, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
            );
        }
        return new Organisation(
                id,
                name,
                logoUrl,
                siteUrl,
                location, testbeds, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
        );

    }

    @Override
    public Organisation createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // FULL strips nothing and goes through create, which also handles the builder form; every
        // other level needs the Testbed form.
        if (minimization == JsonLdObjectsMetaData.Minimization.FULL)
            return create();
        if (testbedBuilders != null)
            throw new IllegalStateException("It makes no sense to use createMinimized when testbedBuilders is set");

        // Testbeds are kept only when present and children are included, each minimized at the
        // level from getChildrenMinimization; otherwise the list is null.
        return new Organisation(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? name : null,
                minimization.includeOtherProperties() ? logoUrl : null,
                minimization.includeOtherProperties() ? siteUrl : null,
                minimization.includeOtherProperties() ? location : null,
                (testbeds != null && minimization.includeChildren()) ?
                TestbedBuilder.minimize(minimization.getChildrenMinimization(), testbeds) : null,
                minimization.includeId() ? uri : null, minimization.serializeAsEmbeddedObject()
        );
    }

    /**
     * Null input gives null; otherwise the result is a new list with one minimized copy per
     * organisation, in the collection's iteration order.
     */
    public static List<Organisation> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Organisation> in) {
        if (in == null)
            return null;
        List<Organisation> res = new ArrayList<>();
        for (Organisation s : in) {
            res.add(new OrganisationBuilder(s).createMinimized(minimization));
        }
        return res;
    }

    /**
     * Single-object form of the helper above, which also passes null through.
     */
    public static Organisation minimize(JsonLdObjectsMetaData.Minimization minimization, Organisation in) {
        if (in == null)
            return null;
        return new OrganisationBuilder(in).createMinimized(minimization);
    }


    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public Location getLocation() {
        return location;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class)
    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    /**
     * Returns the builder's own list, so changes made through it show up in a later create.
     */
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class, builderReference = true)
    public List<TestbedBuilder> getTestbedBuilders() {
        return testbedBuilders;
    }

}
