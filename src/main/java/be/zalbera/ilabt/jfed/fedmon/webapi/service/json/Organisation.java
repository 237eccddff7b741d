/*
 * Represents an organisation as an immutable JSON-LD object with a primary string id: a name, logo
 * and site URLs, a Location and its testbeds. Jackson creates it through the annotated
 * constructor, which forwards to the general one and adds the embedding flag that
 * JsonLdObjectsMetaData gives for Jackson-made objects. OrganisationBuilder uses the third
 * constructor, which builds each testbed with this organisation as its parent, so organisation and
 * testbeds point at each other. equals and hashCode leave the testbeds out, and toString prints a
 * minimized copy.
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
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An organisation that runs one or more testbeds.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "organisation",
        builderClass = OrganisationBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class Organisation extends PrimaryIdObject<String> {
    /**
     * Used only by toString, when serialization fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Organisation.class);

    private final String name;
    private final String logoUrl;
    private final String siteUrl;
    private final Location location;
    /**
     * Stored as passed by the first two constructors; only the builder constructor wraps its own
     * list as unmodifiable.
     */
    private final List<Testbed> testbeds;

    /**
     * Package-private: only Jackson and code in this package can call it.
     */
    @JsonCreator
    Organisation(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("logoUrl") String logoUrl,
            @JsonProperty("siteUrl") String siteUrl,
            @JsonProperty("location") Location location,
            @JsonProperty("testbeds") List<Testbed> testbeds,
            @JsonProperty("@id") URI uri) {
        // Adds only the embedding flag; every Jackson-created instance gets the value that the
        // metadata helper returns.
        this(id, name, logoUrl, siteUrl, location, testbeds, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Organisation(String id,
                 String name,
                 String logoUrl,
                 String siteUrl,
                 Location location,
                 List<Testbed> testbeds,
                 URI uri,
                 boolean serializeInfo_SerializeAsEmbeddedObject) {
        // The superclass keeps the id, the uri and whether to serialize as an embedded object.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.logoUrl = logoUrl;
        this.siteUrl = siteUrl;
        this.location = location;
        this.testbeds = testbeds;
    }

    /**
     * Constructor for OrganisationBuilder: each testbed builder is pointed at this organisation
     * and built here, so every testbed links back to this object.
     */
    Organisation(List<TestbedBuilder> testbedBuilders,
                 String id,
                 String name,
                 String logoUrl,
                 String siteUrl,
                 Location location,
                 URI uri,
                 boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.logoUrl = logoUrl;
        this.siteUrl = siteUrl;
        this.location = location;

        // The own fields are assigned above, before this loop, so a testbed that reads its
        // organisation during create already sees the name, URLs and location; the testbeds field
        // stays unset until the loop ends.
        List<Testbed> newTestbeds = new ArrayList<>();
        // testbedBuilders must not be null, because iterating a null list throws
        // NullPointerException; an empty list gives an empty testbed list.
        for (TestbedBuilder testbedBuilder : testbedBuilders) {
            // The parent is set before create, so the built testbed can hold this organisation.
            testbedBuilder.setOrganisation(this);
            newTestbeds.add(testbedBuilder.create());
        }
        // Keeps the builders' order, and the list rejects later changes.
        this.testbeds = Collections.unmodifiableList(newTestbeds);
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getLogoUrl() {
        return logoUrl;
    }

    @JsonProperty
    public String getSiteUrl() {
        return siteUrl;
    }

    @JsonProperty
    public Location getLocation() {
        return location;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    /**
     * The testbeds are not compared.
     */
    @Override
    public boolean equals(Object o) {
        // Compares id, name, both URLs, location and uri, with null equal only to null; two
        // organisations that differ only in their testbed lists are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Organisation that = (Organisation) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (logoUrl != null ? !logoUrl.equals(that.logoUrl) : that.logoUrl != null) return false;
        if (siteUrl != null ? !siteUrl.equals(that.siteUrl) : that.siteUrl != null) return false;
        if (location != null ? !location.equals(that.location) : that.location != null) return false;
        return uri != null ? uri.equals(that.uri) : that.uri == null;
    }

    @Override
    public int hashCode() {
        // Uses the same six values as equals, in the same order, so equal organisations hash
        // alike; the testbeds are left out here too.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (logoUrl != null ? logoUrl.hashCode() : 0);
        result = 31 * result + (siteUrl != null ? siteUrl.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A new mapper with default settings on each call.
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Writes the copy that OrganisationBuilder.minimize returns for FULL_WITH_LINK_IDS,
            // not this object itself.
            return mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(OrganisationBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS, this));
        } catch (JsonProcessingException e) {
            // Logs and returns an error text, so toString does not throw.
            LOG.error("Exception converting Organisation " + getId() + " to JSON", e);
            return "Exception converting Organisation " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
