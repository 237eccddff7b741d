/*
 * Represents a testbed category as an immutable JSON-LD object with an integer id, a name and a
 * list of testbeds. Jackson reads and writes the testbeds as links. Equality and hashing look only
 * at id, name and URI. A static comparator defines the natural order used by compareTo.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A named group of testbeds. Categories are ordered by name and then by id, so a Testbed keeps its
 * categories sorted by name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "testbedcategory",
        builderClass = TestbedCategoryBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class TestbedCategory extends PrimaryIdObject<Integer> implements Comparable {
    private final String name;
    /**
     * Unmodifiable copy that keeps the order it was given in. Null means no testbed list was
     * supplied.
     */
    private final List<Testbed> testbeds;

    @JsonCreator
    TestbedCategory(
            @JsonProperty("id") Integer id,
            @JsonProperty("name") String name,
            @JsonProperty("testbeds") Collection<Testbed> testbeds,
            @JsonProperty("@id") URI uri) {
        super(id, uri);
        this.name = name;
        // Copying detaches the list from the caller's collection.
        this.testbeds = testbeds == null ? null : Collections.unmodifiableList(new ArrayList<>(testbeds));
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    /**
     * Read as links through TestbedListDeserializer and always written as links, never as embedded
     * testbeds.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    /**
     * The testbeds are not compared, only the category itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestbedCategory that = (TestbedCategory) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        // Two categories with the same id, name and URI are equal whatever testbeds they hold.
        return uri != null ? uri.equals(that.uri) : that.uri == null;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal categories hash equally.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Returns the error as text instead of throwing, so logging a category cannot fail.
            return "Exception converting TestbedCategory " + getId() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * Nulls sort first at each level. For example, (null, 5), ("A", 2), ("A", 7) and ("B", 1) are
     * already in order. The field is static, so it is ready before any compareTo call.
     */
    private static final Comparator<TestbedCategory> COMP =
            Comparator.comparing(TestbedCategory::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                    .thenComparing(TestbedCategory::getId, Comparator.nullsFirst(Comparator.<Integer>naturalOrder()));

    /**
     * Categories without a name (id-only links) come first, ordered by id; null ids are allowed.
     */
    @Override
    public int compareTo(Object o) {
        // The class implements the raw Comparable, so the argument is cast, and a non-category
        // throws ClassCastException. Categories with the same name and id compare as 0 even when
        // their URIs differ, so a sorted set holds only one of them.
        return COMP.compare(this, (TestbedCategory) o);
    }
}
