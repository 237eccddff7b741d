/*
 * Holds the jFed, Java, OS and architecture strings a client reports, and maps them to and from
 * JSON with Jackson. Reading goes through the annotated constructor plus a private check on
 * "@type". Writing goes through the getters, which add an "@type" entry and drop null fields.
 * equals and hashCode compare all six strings, and toString renders the object as pretty-printed
 * JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({
        "@context"
})
public class VersionInfo {
    private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class);

    private final String jFed;
    private final String java;
    private final String javaVendor;
    private final String javaSpec;
    private final String os;
    private final String arch;

    // Jackson builds instances only through this constructor. The JSON key "java" feeds the java
    // field, and a key absent from the input arrives as null.
    @JsonCreator
    VersionInfo(
            @JsonProperty("jFed") String jFed,
            @JsonProperty("java") String javaVersion,
            @JsonProperty("javaVendor") String javaVendor,
            @JsonProperty("javaSpec") String javaSpec,
            @JsonProperty("os") String os,
            @JsonProperty("arch") String arch) {

        this.jFed = jFed;
        this.java = javaVersion;
        this.javaVendor = javaVendor;
        this.javaSpec = javaSpec;
        this.os = os;
        this.arch = arch;
    }

    @JsonProperty
    public String getjFed() {
        return jFed;
    }

    @JsonProperty
    public String getJava() {
        return java;
    }

    @JsonProperty
    public String getJavaVendor() {
        return javaVendor;
    }

    @JsonProperty
    public String getJavaSpec() {
        return javaSpec;
    }

    @JsonProperty
    public String getOs() {
        return os;
    }

    @JsonProperty
    public String getArch() {
        return arch;
    }

    // Written as "@type" with the runtime simple class name, so a plain instance emits
    // "VersionInfo" and a subclass would emit its own name.
    @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }


    // Jackson calls this on read only when "@type" is present. Any other value, such as
    // "UserInfo", makes it throw, while input without "@type" never reaches it and is accepted.
    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a plain VersionInfo.
        if (o == null || getClass() != o.getClass()) return false;

        VersionInfo that = (VersionInfo) o;

        if (arch != null ? !arch.equals(that.arch) : that.arch != null) return false;
        if (jFed != null ? !jFed.equals(that.jFed) : that.jFed != null) return false;
        if (java != null ? !java.equals(that.java) : that.java != null) return false;
        if (javaVendor != null ? !javaVendor.equals(that.javaVendor) : that.javaVendor != null) return false;
        if (javaSpec != null ? !javaSpec.equals(that.javaSpec) : that.javaSpec != null) return false;
        return os != null ? os.equals(that.os) : that.os == null;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, with null counting as 0, so equal
        // objects get equal hashes.
        int result = jFed != null ? jFed.hashCode() : 0;
        result = 31 * result + (java != null ? java.hashCode() : 0);
        result = 31 * result + (javaVendor != null ? javaVendor.hashCode() : 0);
        result = 31 * result + (javaSpec != null ? javaSpec.hashCode() : 0);
        result = 31 * result + (os != null ? os.hashCode() : 0);
        result = 31 * result + (arch != null ? arch.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A fresh mapper is made on each call, and its output includes "@type" and omits null
        // fields. On a JSON failure the error is logged and a message string is returned instead
        // of throwing.
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting VersionInfo to JSON", e);
            return "Exception converting VersionInfo to JSON: " + e.getMessage();
        }
    }
}
