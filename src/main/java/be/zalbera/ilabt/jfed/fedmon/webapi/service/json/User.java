/*
 * Represents a user as an immutable JSON-LD object keyed by a string id, holding a username, a PEM
 * text and an authority URN. Jackson fills it through the annotated constructor and writes every
 * set field, the PEM included. Equality covers all five values. toString prints only an ID_ONLY
 * copy made by UserBuilder.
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

/**
 * A user account whose PEM login file (private key and certificate) is used to run tests. In JSON
 * the PEM is the "pem" property, the name UserBuilder(Map) reads.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "user",
        builderClass = UserBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class User extends PrimaryIdObject<String> {
    private final String username;
    /**
     * Written to JSON in full by getPrivateKeyAndCertPem whenever a full User is serialized. Only
     * a minimized copy leaves it out.
     */
    private final String privateKeyAndCertPem;
    /**
     * Exposed through two getters: getAuthorityUrn for JSON and getUserAuthorityUrn, which Jackson
     * ignores.
     */
    private final String authorityUrn;

    /**
     * The id is a String, unlike the Integer ids of the other objects. Nothing is validated, and
     * any argument may be null.
     */
    @JsonCreator
    User(
            @JsonProperty("id") String id,
            @JsonProperty("username") String username,
            @JsonProperty("pem") String privateKeyAndCertPem,
            @JsonProperty("authorityUrn") String authorityUrn,
            @JsonProperty("@id") URI uri) {
        super(id, uri);
        this.username = username;
        this.privateKeyAndCertPem = privateKeyAndCertPem;
        this.authorityUrn = authorityUrn;
    }

    @JsonProperty
    public String getUsername() {
        return username;
    }

    /**
     * Sets the JSON name explicitly, so the property is "pem" and not the bean name taken from the
     * getter.
     */
    @JsonProperty("pem")
    public String getPrivateKeyAndCertPem() {
        return privateKeyAndCertPem;
    }

    @JsonProperty
    public String getAuthorityUrn() {
        return authorityUrn;
    }

    /**
     * Kept out of the JSON: the name under which UserDao binds the authority URN.
     */
    @JsonIgnore
    public String getUserAuthorityUrn() {
        return authorityUrn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // Compares the PEM as well, so the same account with new key material is a different
        // value.
        if (id != null ? !id.equals(user.id) : user.id != null) return false;
        if (username != null ? !username.equals(user.username) : user.username != null) return false;
        if (privateKeyAndCertPem != null ? !privateKeyAndCertPem.equals(user.privateKeyAndCertPem) : user.privateKeyAndCertPem != null)
            return false;
        if (authorityUrn != null ? !authorityUrn.equals(user.authorityUrn) : user.authorityUrn != null) return false;
        return uri != null ? uri.equals(user.uri) : user.uri == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal users hash equally.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (privateKeyAndCertPem != null ? privateKeyAndCertPem.hashCode() : 0);
        result = 31 * result + (authorityUrn != null ? authorityUrn.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    /**
     * Writes the ID_ONLY form (id, username, URI), so the private key never ends up in a log.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // A fresh default mapper writes the minimized copy, so only the fields that ID_ONLY
            // keeps reach the output.
            return mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(new UserBuilder(this).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
        } catch (JsonProcessingException e) {
            // Returns the error as text instead of throwing.
            return "Exception converting User " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
