/*
 * Models one configured test run as an immutable JSON-LD object with an integer primary id, built
 * either by Jackson from a JSON body or by TestInstanceBuilder. The Jackson constructor splits the
 * incoming "parameters" map three ways. Plain values become a sorted, read-only string map, and
 * the entries under the server and user parameter names become Server and User objects, built from
 * an embedded map or a link URI. getParameters joins the three again for output. Equality compares
 * the linked test definition, frequency, server and user by id alone.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkDeserializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configured run of a TestDefinition: its parameter values, frequency and whether it is enabled.
 * The "server" and "user" parameters (see TestDefinition) are held as a Server and a User; all
 * other parameter values are strings. In JSON all of them are together in "parameters", the
 * server and user as links.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "testinstance",
        builderClass = TestInstanceBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class TestInstance extends PrimaryIdObject<Integer> {
    /**
     * Used when turning the parameters or the whole instance into JSON fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TestInstance.class);

    /**
     * Computed once, when the class is initialised, by calling TestDefinition's static accessors,
     * so the keys used here always match those declarations.
     */
    private static final String SERVER_PARAMETER_NAME = TestDefinition.getServerTestDefinitionParameter().getName();
    private static final String USER_PARAMETER_NAME = TestDefinition.getUserTestDefinitionParameter().getName();

    private final String name;
    private final TestDefinition testDefinition;
    private final String testVersion;
    private final Boolean enabled;
    private final Boolean allowRestart;
    private final Frequency frequency;
    /**
     * An unmodifiable TreeMap copy, so iteration follows key order. Null means no parameters were
     * given, which is kept distinct from an empty map.
     */
    private final Map<String, String> parametersExceptServerAndUser;
    private final Server serverParameter;
    private final User userParameter;
    private final URI resultsUri;

    /**
     * The parameter values are typed Object because JSON may hold strings, numbers, booleans or
     * embedded objects. When "parameters" is absent, all three parameter parts stay null. A server
     * or user value that is neither a map nor a readable link makes fromLink throw
     * IllegalArgumentException.
     */
    @JsonCreator
    TestInstance(
            @JsonProperty("id") Integer id,
            @JsonProperty("name") String name,
            @JsonProperty("testDefinition") TestDefinition testDefinition,
            @JsonProperty("testVersion") String testVersion,
            @JsonProperty("enabled") Boolean enabled,
            @JsonProperty("allowRestart") Boolean allowRestart,
            @JsonProperty("frequency") Frequency frequency,
            @JsonProperty("parameters") Map<String, Object> parameters,
            @JsonProperty("@id") URI uri,
            @JsonProperty("results") URI resultsUri) throws JsonMappingException {
        this(id, name, testDefinition, testVersion, enabled, allowRestart, frequency,
                stringParameters(parameters),
                serverFromJson(parameters == null ? null : parameters.get(SERVER_PARAMETER_NAME)),
                userFromJson(parameters == null ? null : parameters.get(USER_PARAMETER_NAME)),
                uri, resultsUri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Shared by the Jackson constructor and TestInstanceBuilder. The last flag is passed on to
     * PrimaryIdObject and controls whether this object is written embedded.
     */
    TestInstance(Integer id,
                 String name,
                 TestDefinition testDefinition,
                 String testVersion,
                 Boolean enabled,
                 Boolean allowRestart,
                 Frequency frequency,
                 Map<String, String> parametersExceptServerAndUser,
                 Server serverParameter,
                 User userParameter,
                 URI uri,
                 URI resultsUri,
                 boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.testDefinition = testDefinition;
        this.testVersion = testVersion;
        this.enabled = enabled;
        this.allowRestart = allowRestart;
        this.frequency = frequency;
        // Copying into a TreeMap sorts the entries and detaches them from the caller's map, so
        // {"b":"1","a":"2"} iterates as a, then b. A null key makes the TreeMap copy throw
        // NullPointerException.
        this.parametersExceptServerAndUser = parametersExceptServerAndUser == null ? null
                : Collections.unmodifiableMap(new TreeMap<>(parametersExceptServerAndUser));
        this.serverParameter = serverParameter;
        this.userParameter = userParameter;
        this.resultsUri = resultsUri;
    }

    /**
     * The JSON parameters without server and user, as text; nulls are dropped.
     */
    private static Map<String, String> stringParameters(Map<String, Object> parameters) {
        // Stays null instead of becoming an empty map, so the absence of "parameters" is kept.
        if (parameters == null)
            return null;
        Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            // Server and user entries are handled separately, and null values are dropped. Every
            // remaining value goes through String.valueOf, so {"timeout":30,"x":null,"flag":true}
            // becomes {"timeout":"30","flag":"true"}.
            if (entry.getKey().equals(SERVER_PARAMETER_NAME) || entry.getKey().equals(USER_PARAMETER_NAME) || entry.getValue() == null)
                continue;
            res.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return res;
    }

    /**
     * The server parameter is a link URI or a minimal embedded Server object.
     */
    private static Server serverFromJson(Object value) throws JsonMappingException {
        // The map is handed to ServerBuilder unchecked, as a raw type.
        if (value instanceof Map)
            return new ServerBuilder((Map) value).create();
        // Any other value, including null, goes through fromLink, which returns null for null.
        return fromLink(new FedmonFullObjectLinkDeserializers.ServerDeserializer(), value);
    }

    /**
     * The user parameter is a link URI or a minimal embedded User object.
     */
    private static User userFromJson(Object value) throws JsonMappingException {
        if (value instanceof Map)
            return new UserBuilder((Map) value).create();
        return fromLink(new FedmonFullObjectLinkDeserializers.UserDeserializer(), value);
    }

    /**
     * Null for null; a value that is not a link URI for that deserializer's path is refused.
     */
    private static <I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>> T fromLink(
            JsonLdObjectLinkDeserializer.LinkDeserializer<I, T, B> deserializer, Object value) throws JsonMappingException {
        // A missing parameter is allowed and simply leaves the field null.
        if (value == null)
            return null;
        T res = null;
        try {
            // The value's toString is parsed as a URI and resolved by the deserializer. A
            // URISyntaxException is swallowed, so both unparsable text and a null result from
            // fromUri end in the IllegalArgumentException below.
            res = deserializer.fromUri(new URI(value.toString()));
        } catch (URISyntaxException e) {
            // refused below
        }
        if (res == null)
            throw new IllegalArgumentException("Parameter is no link: \"" + value + "\"");
        return res;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    /**
     * Read through the test definition link deserializer and written as a link by
     * ParentLinkSerializer.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestDefinitionDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    @JsonIgnore
    public String getTestDefinitionId() {
        // Null-safe id used by equals and hashCode.
        return testDefinition == null ? null : testDefinition.getId();
    }

    @JsonProperty
    public String getTestVersion() {
        return testVersion;
    }

    @JsonProperty
    public Boolean getEnabled() {
        return enabled;
    }

    @JsonProperty
    public Boolean getAllowRestart() {
        return allowRestart;
    }

    /**
     * Read and written as a link, in the same way as the test definition.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.FrequencyDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Frequency getFrequency() {
        return frequency;
    }

    @JsonIgnore
    public Integer getFrequencyId() {
        // Null-safe id used by equals and hashCode.
        return frequency == null ? null : frequency.getId();
    }

    /**
     * All parameters for JSON: the string parameters plus "server" and "user" when set. Null when
     * there are none of the three.
     */
    @JsonProperty("parameters")
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkMapSerializer.class)
    Map<String, Object> getParameters() {
        // Returns null rather than an empty map, so NON_NULL drops "parameters" entirely.
        if (parametersExceptServerAndUser == null && serverParameter == null && userParameter == null)
            return null;
        // A TreeMap again, so the server and user entries are placed among the string parameters
        // in key order.
        Map<String, Object> res = new TreeMap<>();
        if (parametersExceptServerAndUser != null)
            res.putAll(parametersExceptServerAndUser);
        if (serverParameter != null)
            res.put(SERVER_PARAMETER_NAME, serverParameter);
        if (userParameter != null)
            res.put(USER_PARAMETER_NAME, userParameter);
        return res;
    }

    @JsonIgnore
    public Map<String, String> getParametersExceptServerAndUser() {
        return parametersExceptServerAndUser;
    }

    /**
     * JSON object text for the parameter_values column; "{}" when there are no parameters.
     */
    @JsonIgnore
    public String getParametersExceptServerAndUserAsJsonString() {
        // Gives "{}" when the map is null, so the stored column always holds a JSON object.
        if (parametersExceptServerAndUser == null)
            return "{}";
        try {
            // Uses Dropwizard's preconfigured mapper. For {"a":"1"} the result is the text
            // {"a":"1"}.
            return Jackson.newObjectMapper().writeValueAsString(parametersExceptServerAndUser);
        } catch (JsonProcessingException e) {
            // The failure is logged with its cause and then rethrown unchecked, so the caller's
            // operation stops.
            LOG.error("Exception converting parameters of TestInstance " + getId() + " to JSON", e);
            throw new RuntimeException("Exception converting parameters of TestInstance " + getId() + " to JSON");
        }
    }

    @JsonIgnore
    public Server getServerParameter() {
        return serverParameter;
    }

    @JsonIgnore
    public Integer getServerIdParameter() {
        // Null-safe id used by equals and hashCode.
        return serverParameter == null ? null : serverParameter.getId();
    }

    @JsonIgnore
    public User getUserParameter() {
        return userParameter;
    }

    @JsonIgnore
    public String getUserIdParameter() {
        // Null-safe string id used by equals and hashCode.
        return userParameter == null ? null : userParameter.getId();
    }

    @JsonProperty("results")
    public URI getResultsUri() {
        return resultsUri;
    }

    /**
     * This instance's value of the parameter, else the test definition's default, else null.
     */
    public String getStringParameterOrDefault(String parameterName, TestDefinition testDefinition) {
        // Looks up the testDefinition argument, not this instance's field. Any value stored here
        // wins, even an empty string, and the default is used only when the key is absent or the
        // map is null. With no value and a null argument, the result is null.
        final String value = parametersExceptServerAndUser == null ? null : parametersExceptServerAndUser.get(parameterName);
        if (value != null)
            return value;
        return testDefinition == null ? null : testDefinition.getParameterDefault(parameterName);
    }

    /**
     * As getStringParameterOrDefault, read as a boolean ("true" in any case is true); null when
     * neither has a value.
     */
    public Boolean getBooleanParameterOrDefault(String parameterName, TestDefinition testDefinition) {
        final String value = getStringParameterOrDefault(parameterName, testDefinition);
        // Boolean.valueOf gives true only for "true" ignoring case, so "TRUE" is true while "yes"
        // and "1" are false.
        return value == null ? null : Boolean.valueOf(value);
    }

    /**
     * Linked objects (test definition, frequency, server, user) are compared by id only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestInstance that = (TestInstance) o;

        // Plain fields are compared by value, but the linked objects only through their ids. Two
        // instances that both hold test definition id "x" are equal even if one carries a fully
        // embedded definition.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (getTestDefinitionId() != null ? !getTestDefinitionId().equals(that.getTestDefinitionId()) : that.getTestDefinitionId() != null)
            return false;
        if (testVersion != null ? !testVersion.equals(that.testVersion) : that.testVersion != null) return false;
        if (enabled != null ? !enabled.equals(that.enabled) : that.enabled != null) return false;
        if (allowRestart != null ? !allowRestart.equals(that.allowRestart) : that.allowRestart != null) return false;
        if (getFrequencyId() != null ? !getFrequencyId().equals(that.getFrequencyId()) : that.getFrequencyId() != null)
            return false;
        if (parametersExceptServerAndUser != null ? !parametersExceptServerAndUser.equals(that.parametersExceptServerAndUser) : that.parametersExceptServerAndUser != null)
            return false;
        if (getServerIdParameter() != null ? !getServerIdParameter().equals(that.getServerIdParameter()) : that.getServerIdParameter() != null)
            return false;
        if (getUserIdParameter() != null ? !getUserIdParameter().equals(that.getUserIdParameter()) : that.getUserIdParameter() != null)
            return false;
        if (resultsUri != null ? !resultsUri.equals(that.resultsUri) : that.resultsUri != null) return false;
        return uri != null ? uri.equals(that.uri) : that.uri == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same derived ids that equals compares, so instances that are equal also hash
        // equally.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (getTestDefinitionId() != null ? getTestDefinitionId().hashCode() : 0);
        result = 31 * result + (testVersion != null ? testVersion.hashCode() : 0);
        result = 31 * result + (enabled != null ? enabled.hashCode() : 0);
        result = 31 * result + (allowRestart != null ? allowRestart.hashCode() : 0);
        result = 31 * result + (getFrequencyId() != null ? getFrequencyId().hashCode() : 0);
        result = 31 * result + (parametersExceptServerAndUser != null ? parametersExceptServerAndUser.hashCode() : 0);
        result = 31 * result + (getServerIdParameter() != null ? getServerIdParameter().hashCode() : 0);
        result = 31 * result + (getUserIdParameter() != null ? getUserIdParameter().hashCode() : 0);
        result = 31 * result + (resultsUri != null ? resultsUri.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Pretty-printed. On failure the error is logged and returned as text instead of thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting TestInstance " + getId() + " to JSON", e);
            return "Exception converting TestInstance " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
