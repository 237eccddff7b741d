/*
 * Builds TestbedCategory objects from an id, a name, a collection of testbeds and a uri, either in
 * full or reduced according to a Minimization. The static minimize helpers copy existing
 * categories through this builder. TestbedBuilder uses them to keep only the IDs of a testbed's
 * categories.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceListGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceListSetter;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonLdObjectBuilderInfo(objectClass = TestbedCategory.class)
public class TestbedCategoryBuilder extends PrimaryIdObjectBuilder<Integer, TestbedCategory, TestbedCategoryBuilder> {
    private String name;
    /**
     * Stored as given, with no copy, both from setTestbeds and from the copy constructor.
     */
    private Collection<Testbed> testbeds;

    public TestbedCategoryBuilder() {
    }

    public TestbedCategoryBuilder(TestbedCategory orig) {
        super(orig);
        this.name = orig.getName();
        this.testbeds = orig.getTestbeds();
    }

    public TestbedCategoryBuilder setName(String name) {
        this.name = name;
        return this;
    }
    @ReferenceListSetter(objectClass = Testbed.class)
    public TestbedCategoryBuilder setTestbeds(Collection<Testbed> testbeds) {
        this.testbeds = testbeds;
        return this;
    }
    /**
     * Each id becomes its own Testbed, in input order, and duplicates are kept. The result
     * replaces any earlier testbeds.
     */
    public TestbedCategoryBuilder setTestbedIds(Collection<String> testbedIds) {
        List<Testbed> newTestbeds = new ArrayList<>();
        for (String id : testbedIds) {
            // The fresh TestbedBuilder has no server or proxy builders, so createMinimized passes
            // its mode checks.
            Testbed testbed = new TestbedBuilder()
                    .setId(id)
                    .createMinimized(Minimization.ID_ONLY);
            newTestbeds.add(testbed);
        }
        this.testbeds = newTestbeds;
        return this;
    }

    @Override
    public TestbedCategory create() {
        return new TestbedCategory(
                this.id,
                this.name,
                this.testbeds,
                this.uri
        );
    }

    @Override
    public TestbedCategory createMinimized(Minimization minimization) {
        // The name counts as an extra id here, so it survives any level that includes extra IDs.
        // The testbeds are kept only with other properties.
        return new TestbedCategory(
                minimization.includeId() ? this.id : null,
                minimization.includeExtraIds() ? this.name : null,
                minimization.includeOtherProperties() ? this.testbeds : null,
                minimization.includeId() ? this.uri : null
        );
    }


    /**
     * A null input gives null. Otherwise each category is copied, then reduced, into a new list.
     */
    public static List<TestbedCategory> minimize(Minimization minimization, Collection<TestbedCategory> in) {
        if (in==null) return null;
        List<TestbedCategory> res = new ArrayList<>();
        for (TestbedCategory tb : in) {
            res.add(new TestbedCategoryBuilder(tb).createMinimized(minimization));
        }
        return res;
    }
    public static TestbedCategory minimize(Minimization minimization, TestbedCategory in) {
        if (in==null) return null;
        return new TestbedCategoryBuilder(in).createMinimized(minimization);
    }


    public String getName() {
        return name;
    }

    @ReferenceListGetter(objectClass = Testbed.class)
    public Collection<Testbed> getTestbeds() {
        return testbeds;
    }


}
