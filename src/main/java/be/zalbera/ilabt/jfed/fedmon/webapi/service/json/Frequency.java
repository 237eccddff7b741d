/*
 * Immutable JSON-LD value for a schedule: an Integer primary id, a description, a cron text and a
 * URI, built either by Jackson or by FrequencyBuilder. Null properties are left out of the JSON.
 * isNever() works out from the description and the cron text whether the schedule is effectively
 * off.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

@SuppressWarnings("unused")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "frequency",
        builderClass = FrequencyBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class Frequency extends PrimaryIdObject<Integer> {
    private final String description;
    private final String cron;

    /**
     * Jackson's entry point. It takes the embedded-object flag from JsonLdObjectsMetaData because
     * JSON input carries no such flag.
     */
    @JsonCreator
    Frequency(
            @JsonProperty("id") Integer id,
            @JsonProperty("description") String description,
            @JsonProperty("cron") String cron,
            @JsonProperty("@id") URI uri
    ) {
        this(
                id, description, cron, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor()
        );
    }

    /**
     * Used by FrequencyBuilder, which chooses the embedded-object flag itself. The flag is handed
     * to PrimaryIdObject and is not part of equals or hashCode.
     */
    Frequency(
            Integer id,
            String description,
            String cron,
            URI uri,
            boolean serializeAsEmbeddedObject
    ) {
        super(id,  uri, serializeAsEmbeddedObject);
        this.description = description;
        this.cron = cron;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getCron() {
        return cron;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @JsonIgnore
    public boolean isNever() {
        if(description != null){
            if(description.toLowerCase().startsWith("never"))
                return true;
        }
        if(cron != null) {
            if( cron.equals("3 3 31 2 0"))
                return true;

        }
        if(cron == null)
            return true;

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Frequency frequency = (Frequency) o;

        // Compares cron, description, id and URI with null-aware checks; the embedded-object flag
        // is not compared.
        if (cron != null ? !cron.equals(frequency.cron) : frequency.cron != null) return false;
        if (description != null ? !description.equals(frequency.description) : frequency.description != null)
            return false;
        if (id != null ? !id.equals(frequency.id) : frequency.id != null) return false;
        if (uri != null ? !uri.equals(frequency.uri) : frequency.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, with each null counting as 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (cron != null ? cron.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Unlike Admin, a serialization failure is not logged here, only returned as text.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return "Exception converting Frequency to JSON: " + e.getMessage();
        }
    }
}
