/*
 * Holds one parameter declaration as an immutable value. Jackson reads it through the annotated
 * constructor and writes it back through the annotated getters, leaving out null properties.
 * Equality and hashing cover all five fields, and toString renders the object as compact JSON, or
 * as an error text when Jackson fails.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Declaration of one parameter of a TestDefinition: its name, type, description, default value
 * and whether a test instance must supply it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestDefinitionParameter {
    /**
     * TestInstance reads the names of the server and user parameter declarations from this field
     * and uses them as keys to split its parameter map.
     */
    private final String name;
    private final String type;
    private final String description;
    /**
     * May be null, in which case NON_NULL leaves "defaultValue" out of the written JSON.
     */
    private final String defaultValue;
    /**
     * A primitive, so NON_NULL never drops it and "required" is always written. Under Jackson's
     * default settings a missing "required" property is read as false.
     */
    private final boolean required;

    /**
     * Jackson matches the JSON properties to the arguments by name. Nothing is validated, so every
     * field except required may be null.
     */
    @JsonCreator
    public TestDefinitionParameter(
            @JsonProperty("name") String name,
            @JsonProperty("type") String type,
            @JsonProperty("description") String description,
            @JsonProperty("defaultValue") String defaultValue,
            @JsonProperty("required") boolean required) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getType() {
        return type;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getDefaultValue() {
        return defaultValue;
    }

    @JsonProperty
    public boolean isRequired() {
        return required;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestDefinitionParameter that = (TestDefinitionParameter) o;

        if (required != that.required) return false;
        // Null-safe comparison: two null names count as equal, and a null never equals a non-null.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        return defaultValue != null ? defaultValue.equals(that.defaultValue) : that.defaultValue == null;
    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, multiplying by 31 at each step, so equal
        // objects get equal hashes. A null field adds 0, and required adds 1 or 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
        result = 31 * result + (required ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        try {
            // A fresh default ObjectMapper still honours the class annotations, so null fields are
            // omitted. A parameter with only a name gives something like
            // {"name":"x","required":false}.
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Returns the message instead of throwing, so toString cannot fail inside logging or
            // string concatenation.
            return "Exception converting TestDefinitionParameter to JSON: " + e.getMessage();
        }
    }
}
