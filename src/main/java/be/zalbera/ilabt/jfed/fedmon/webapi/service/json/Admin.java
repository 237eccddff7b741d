/*
 * Immutable JSON-LD value holding three optional admin switches and the object's URI. Jackson
 * builds it from JSON through the package-private constructor and ignores any "@context" field,
 * while AdminBuilder builds it in code. The metadata annotation gives it the path name "admin", a
 * singleton URI and no id. Equality, hash and the JSON text all rest on the same three flags plus
 * the URI.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.UriOnlyObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "admin",
        builderClass = AdminBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.SINGLETON,
        idType = JsonLdObjectsMetaData.IdType.NONE
)
public class Admin extends UriOnlyObject {
    private static final Logger LOG = LoggerFactory.getLogger(Admin.class);

    /**
     * Each flag is a Boolean rather than a boolean, so an absent JSON property stays null instead
     * of false, and a minimized copy can set it to null.
     */
    private final Boolean useAltEmails;
    private final Boolean disableEmails;
    private final Boolean disableProductionTests;

    @JsonCreator
    Admin(
            @JsonProperty("useAltEmails") Boolean useAltEmails,
            @JsonProperty("disableEmails") Boolean disableEmails,
            @JsonProperty("disableProductionTests") Boolean disableProductionTests,
            @JsonProperty("@id") URI uri
    ) {
        super(uri, false);

        this.useAltEmails = useAltEmails;
        this.disableEmails = disableEmails;
        this.disableProductionTests = disableProductionTests;
    }

    @JsonProperty
    public Boolean getUseAltEmails() {
        return useAltEmails;
    }

    @JsonProperty
    public Boolean getDisableEmails() {
        return disableEmails;
    }

    @JsonProperty
    public Boolean getDisableProductionTests() {
        return disableProductionTests;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Admin admin = (Admin) o;

        // Each field is compared with null-aware equality, so two admins that both hold a null
        // flag are still equal on that flag.
        if (disableEmails != null ? !disableEmails.equals(admin.disableEmails) : admin.disableEmails != null)
            return false;
        if (uri != null ? !uri.equals(admin.uri) : admin.uri != null) return false;
        if (disableProductionTests != null ? !disableProductionTests.equals(admin.disableProductionTests) : admin.disableProductionTests != null)
            return false;
        if (useAltEmails != null ? !useAltEmails.equals(admin.useAltEmails) : admin.useAltEmails != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, with each null counting as 0, so
        // equal objects always hash alike.
        int result = useAltEmails != null ? useAltEmails.hashCode() : 0;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (disableEmails != null ? disableEmails.hashCode() : 0);
        result = 31 * result + (disableProductionTests != null ? disableProductionTests.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A new ObjectMapper is made on each call. A serialization failure is logged and returned
        // as text instead of thrown, so toString does not throw from this step.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Admin Info to JSON", e);
            return "Exception converting Admin Info to JSON: " + e.getMessage();
        }
    }
}
