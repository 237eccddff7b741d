/*
 * Immutable JSON-LD record of one test run's outcome, linked to a task and a test instance and
 * carrying created and expire times, log locations, a summary status string and a sorted map of
 * string sub-results. Jackson builds it through the annotated constructor and writes it through
 * the annotated getters. Task and test instance go through link serializers, and the timestamps go
 * through RFC3339 serializers. ResultBuilder calls the package-private full constructor with an
 * explicit embed flag. Helpers parse the summary into ResultStatus and sub-results into Long, and
 * equals and hashCode match task and test instance by id only.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName="result", builderClass=ResultBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({
        "@context"
})
public class Result extends PrimaryIdObject<Long> {
    private static final Logger LOG = LoggerFactory.getLogger(Result.class);

    public enum ResultStatus { SUCCESS, FAILURE, WARNING, CANCELLED }

    // fields:
    private final Task task; //fk
    private final TestInstance testInstance; //fk
    private final Timestamp created;
    private final Timestamp expire;
    private final String logFile;
    private final String logUrl;
    // Not checked here; getSummaryStatus upper-cases it before parsing, so "success" and "SUCCESS"
    // both give SUCCESS.
    private final String summary; // one of ResultStatus, as string
    // May be null; the constructor keeps null as null and wraps any other map read-only.
    private final SortedMap<String,String> results; // key-value details, with everything else as string


    // Jackson entry point: the embed flag does not come from the JSON but from
    // JsonLdObjectsMetaData at the time of deserialization.
    @JsonCreator
    Result(
            @JsonProperty("id")       Long id,
            @JsonProperty("task")  Task task,
            @JsonProperty("created")  Timestamp created,
            @JsonProperty("expire")   Timestamp expire,
            @JsonProperty("logFile")  String logFile,
            @JsonProperty("logUrl")   String logUrl,
            @JsonProperty("summary")  String summary,
            @JsonProperty("results")   SortedMap<String,String> results,
            @JsonProperty("testInstance")   TestInstance testInstance,
            @JsonProperty("@id")       URI uri) {
        this(id, task, created, expire, logFile, logUrl, summary, results, testInstance, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Result(Long id,
           Task task,
           Timestamp created,
           Timestamp expire,
           String logFile,
           String logUrl,
           String summary,
           SortedMap<String,String> results,
           TestInstance testInstance,
           URI uri,
           boolean serializeInfo_SerializeAsEmbeddedObject
    ) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);

        this.task = task;
        this.created = created;
        this.expire = expire;
        this.logFile = logFile;
        this.logUrl = logUrl;
        this.summary = summary;
        // unmodifiableSortedMap returns a read-only view of the given map, not a copy.
        this.results = results == null ? null : Collections.unmodifiableSortedMap(results);
        this.testInstance = testInstance;
    }


    // --- FK MAPPING FOR TESTINSTANCE ---
    @JsonIgnore // ignore in JSON, as we define field with same name, which overrules it
    public Integer getTestInstanceId() { return testInstance == null ? null : testInstance.getId(); }
    
    @JsonIgnore // ignore in JSON, as we define field with same name, which overrules it
    public URI getTestInstanceUri() {
        return testInstance == null ? null : testInstance.getUri();
    }

    // Passes on the test instance's own embed flag, and gives false when there is no test
    // instance.
    public boolean mustPreventTestInstanceSerializeAsLink() {
        return testInstance == null ? false : testInstance.getSerializeAsEmbeddedObject();
    }

    // Package-private, yet still the JSON property: read through TestInstanceDeserializer and
    // written as a link by NeverEmbedParentLinkSerializer.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    TestInstance getTestInstance() {
        return testInstance;
    }

    // --- FK MAPPING FOR TASK ---
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TaskDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    Task getTask() {
        return task;
    }

    @JsonIgnore // ignore in JSON, as we define field with same name, which overrules it
    public Long getTaskId() { return task == null ? null : task.getId(); }

    @JsonIgnore // ignore in JSON, as we define field with same name, which overrules it
    public URI getTaskUri() {
        return task == null ? null : task.getUri();
    }


    // --- other props ---
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getCreated() {
        return created;
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getExpire() {
        return expire;
    }

    @JsonProperty
    public String getLogFile() {
        return logFile;
    }

    @JsonProperty
    public String getLogUrl() {
        return logUrl;
    }

    @JsonProperty
    public String getSummary() {
        return summary;
    }


    // Never returns null, unlike the field, so callers such as getSubResultKeys and equals need no
    // null check.
    @JsonIgnore
    public SortedMap<String,String> getResults() {
        if (results == null)
            return Collections.emptySortedMap();
        return results;
    }

    // JSON view of the map: both null and an empty map become null, which NON_NULL then omits, so
    // an empty map writes no "results" key at all instead of "{}".
    @JsonProperty("results")
    private SortedMap<String,String> getResultsForJson() {
        if (results == null)
            return null;
        if (results.isEmpty())
            return null; // will be omitted, because of NON_NULL... this way, for JSON, we get no results or a sorted map
        return results;
    }

    @JsonIgnore
    public String getResultsAsJsonString(){
        // An empty map gives "{}". A null map reaches the writer and comes out as "null".
        if (results != null && results.isEmpty())
            return "{}";
        // A fresh mapper is made on each call and serializes only the map, not the whole Result.
        ObjectMapper mapper = Jackson.newObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(results);
        } catch (JsonProcessingException e) {
            // The cause is logged here; the thrown exception carries only the message.
            LOG.error("Exception converting Result details into JSON", e);
            throw new RuntimeException("Exception converting Result details into JSON");
        }
    }

    @JsonIgnore
    public ResultStatus getSummaryStatus() {
        if (summary == null)
            return null;
        // valueOf throws IllegalArgumentException for text that names no constant, e.g. "ok".
        return ResultStatus.valueOf(summary.toUpperCase());
    }

    @JsonIgnore
    public String getSubResult(String subResultName) {
        return results == null ? null : results.get(subResultName);
    }

    // Uses the same fallback whether the key is missing or its value fails to parse.
    @JsonIgnore
    public Long getLongSubResult(String subResultName, Long fallback) {
        return getLongSubResult(subResultName, fallback, fallback);
    }
    // Keeps a missing key apart from a bad value: "12" gives 12, "abc" is logged and gives
    // parseFallback, and an absent key gives notPresentFallback without logging.
    @JsonIgnore
    public Long getLongSubResult(String subResultName, Long notPresentFallback, Long parseFallback) {
        String raw = getSubResult(subResultName);
        if (raw == null)
            return notPresentFallback;
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e){
            LOG.error("Error parsing Long subresult \"" + subResultName + "\": \"" + raw + "\"", e);
            return parseFallback;
        }
    }

    @JsonIgnore
    public Set<String> getSubResultKeys() {
        return getResults().keySet();
    }

    // Writes the whole object as pretty-printed JSON; a failure is logged and returned as text
    // rather than thrown.
    @Override
    public String toString() {
        ObjectMapper mapper = Jackson.newObjectMapper();
        try{
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result " + getId() + " to JSON", e);
            return "Exception converting Result " + getId() + " to JSON: " + e.getMessage();
        }
    }

    // Task and test instance are compared by id only, so two results that differ only in task URI
    // are equal; using getResults makes a null map equal to an empty one.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Result result = (Result) o;

        if (expire != null ? !expire.equals(result.expire) : result.expire != null) return false;
        if (id != null ? !id.equals(result.id) : result.id != null) return false;
        if (logFile != null ? !logFile.equals(result.logFile) : result.logFile != null) return false;
        if (logUrl != null ? !logUrl.equals(result.logUrl) : result.logUrl != null) return false;
        if (getResults() != null ? !getResults().equals(result.getResults()) : result.getResults() != null) return false;
        if (summary != null ? !summary.equals(result.summary) : result.summary != null) return false;
        if (getTestInstanceId() != null ? !getTestInstanceId().equals(result.getTestInstanceId()) : result.getTestInstanceId() != null) return false;
        if (getTaskId() != null ? !getTaskId().equals(result.getTaskId()) : result.getTaskId() != null) return false;
        if (created != null ? !created.equals(result.created) : result.created != null) return false;
        if (uri != null ? !uri.equals(result.uri) : result.uri != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals in another order; null and empty results both add 0,
        // which keeps it consistent with equals.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (getTaskId() != null ? getTaskId().hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (expire != null ? expire.hashCode() : 0);
        result = 31 * result + (logFile != null ? logFile.hashCode() : 0);
        result = 31 * result + (logUrl != null ? logUrl.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (getTestInstanceId() != null ? getTestInstanceId().hashCode() : 0);
        result = 31 * result + (getResults() != null ? getResults().hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }
}
