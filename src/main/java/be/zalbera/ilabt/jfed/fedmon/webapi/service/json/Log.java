/*
 * An immutable JSON-LD value object for one log tied to a Task and a Result, holding its name,
 * start and stop times, live and complete flags, size, media type and a content URI. Jackson
 * builds it through the annotated constructor, which hands off to the full constructor with an
 * embedding flag from JsonLdObjectsMetaData, while LogBuilder calls the full constructor directly.
 * The getters' annotations drive the JSON form: null fields are left out, an incoming "@context"
 * key is ignored, and timestamps use the RFC 3339 (de)serializers. equals and hashCode cover the
 * same fields, and toString prints the object as JSON.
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

import java.net.URI;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "log", builderClass = LogBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Log extends PrimaryIdObject<Long> {
    private static final Logger LOG = LoggerFactory.getLogger(Log.class);

    /**
     * Each constant is tied to one HTTP media type string, while JSON reads and writes the
     * constant by its name, such as "JSON".
     */
    public enum LogMediaType {
        TEXT("text/plain"),
        JSON("application/json"),
        XML("application/xml"),
        HTML("text/html"),
        BINARY("application/octet-stream");

        private final String httpMediaTypeString;

        LogMediaType(String httpMediaTypeString) {
            this.httpMediaTypeString = httpMediaTypeString;
        }

        public String getHttpMediaTypeString() {
            return httpMediaTypeString;
        }

        /**
         * Case-insensitive prefix match, so parameters after the type are tolerated: "Text/Plain;
         * charset=UTF-8" lowercases to a string starting with "text/plain" and gives TEXT.
         * Constants are tried in declaration order and the first match wins; a value matching
         * none, such as "image/png", yields null.
         */
        public static LogMediaType byHttpMediaType(String httpMediaTypeString) {
            for (LogMediaType logMediaType : LogMediaType.values()) {
                if (httpMediaTypeString.toLowerCase().startsWith(logMediaType.getHttpMediaTypeString().toLowerCase()))
                    return logMediaType;
            }
            return null;
        }

        /**
         * Accepts strings in any case.
         */
        public static LogMediaType caseInsensitiveValueOf(String v) {
            // Upper-casing first makes "json" give JSON, but a media type string such as
            // "application/json" still throws IllegalArgumentException from Enum.valueOf.
            return LogMediaType.valueOf(v.toUpperCase());
        }

    }

    /**
     * All fields are final and set once; any of them may be null, since JSON input and minimized
     * builds can both leave properties out.
     */
    private final String name;
    private final Task task;
    private final Result result;
    private final Timestamp startTime;
    private final Timestamp stopTime;
    private final Boolean live;
    private final Boolean complete;
    private final Long size;
    private final Log.LogMediaType mediaType;
    private final URI content;

    @JsonCreator
    Log(@JsonProperty("id") Long id,
        @JsonProperty("name") String name,
        @JsonProperty("task") Task task,
        @JsonProperty("result") Result result,
        @JsonProperty("startTime") Timestamp startTime,
        @JsonProperty("stopTime") Timestamp stopTime,
        @JsonProperty("live") Boolean live,
        @JsonProperty("complete") Boolean complete,
        @JsonProperty("size") Long size,
        @JsonProperty("mediaType") LogMediaType mediaType,
        @JsonProperty("content") URI content,
        @JsonProperty("@id") URI uri) {
        this(id, name, task, result, startTime, stopTime, live, complete, size, mediaType, content, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Shared by the Jackson path and LogBuilder: id, uri and the embedding flag go to
     * PrimaryIdObject, and the other values are stored as given.
     */
    Log(Long id,
        String name,
        Task task,
        Result result,
        Timestamp startTime,
        Timestamp stopTime,
        Boolean live,
        Boolean complete,
        Long size,
        LogMediaType mediaType,
        URI content,
        URI uri, boolean serializeAsEmbeddedObject) {
        super(id, uri, serializeAsEmbeddedObject);
        this.name = name;
        this.task = task;
        this.result = result;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.live = live;
        this.complete = complete;
        this.size = size;
        this.mediaType = mediaType;
        this.content = content;
    }

    @JsonProperty
    public String getName() {
        return name;
    }


    /**
     * Task is read and written through the named link (de)serializers rather than Jackson's
     * default bean handling; result below works the same way.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TaskDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public Task getTask() {
        return task;
    }

    /**
     * Kept out of JSON; gives null when no task is set, so callers need not check the task first.
     */
    @JsonIgnore
    public Long getTaskId() {
        return task == null ? null : task.getId();
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public Result getResult() {
        return result;
    }

    @JsonIgnore
    public Long getResultId() {
        return result == null ? null : result.getId();
    }


    // Timestamps are (de)serialized as RFC3339 strings.

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getStartTime() {
        return startTime;
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getStopTime() {
        return stopTime;
    }

    @JsonProperty
    public Boolean getLive() {
        return live;
    }


    /**
     * Same value as getLive but ignored by Jackson, so it appears only once, as "live"; it may be
     * null, and unboxing it in a condition then throws NullPointerException.
     */
    @JsonIgnore
    public Boolean isLive() {
        return live;
    }


    @JsonProperty
    public Boolean getComplete() {
        return complete;
    }

    @JsonIgnore
    public Boolean isComplete() {
        return complete;
    }

    @JsonProperty
    public LogMediaType getMediaType() {
        return mediaType;
    }

    @JsonProperty
    public Long getSize() {
        return size;
    }

    @JsonProperty
    public URI getContent() {
        return content;
    }


    /**
     * Compares every stored field plus the inherited id and uri, each null-safe; the getClass()
     * check means a Log never equals an instance of a subclass. The embedding flag passed to the
     * superclass takes no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Log log = (Log) o;

        if (size != null ? !size.equals(log.size) : log.size != null) return false;
        if (complete != null ? !complete.equals(log.complete) : log.complete != null) return false;
        if (content != null ? !content.equals(log.content) : log.content != null) return false;
        if (id != null ? !id.equals(log.id) : log.id != null) return false;
        if (name != null ? !name.equals(log.name) : log.name != null) return false;
        if (live != null ? !live.equals(log.live) : log.live != null) return false;
        if (result != null ? !result.equals(log.result) : log.result != null) return false;
        if (startTime != null ? !startTime.equals(log.startTime) : log.startTime != null) return false;
        if (stopTime != null ? !stopTime.equals(log.stopTime) : log.stopTime != null) return false;
        if (task != null ? !task.equals(log.task) : log.task != null) return false;
        if (mediaType != null ? !mediaType.equals(log.mediaType) : log.mediaType != null) return false;
        if (uri != null ? !uri.equals(log.uri) : log.uri != null) return false;

        return true;
    }

    /**
     * Folds the same twelve values as equals in the multiply-by-31 scheme, with null counting as
     * 0, so equal logs always get equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = (id != null ? id.hashCode() : 0);
        hash = 31 * hash + (task != null ? task.hashCode() : 0);
        hash = 31 * hash + (result != null ? result.hashCode() : 0);
        hash = 31 * hash + (name != null ? name.hashCode() : 0);
        hash = 31 * hash + (startTime != null ? startTime.hashCode() : 0);
        hash = 31 * hash + (stopTime != null ? stopTime.hashCode() : 0);
        hash = 31 * hash + (live != null ? live.hashCode() : 0);
        hash = 31 * hash + (complete != null ? complete.hashCode() : 0);
        hash = 31 * hash + (size != null ? size.hashCode() : 0);
        hash = 31 * hash + (content != null ? content.hashCode() : 0);
        hash = 31 * hash + (mediaType != null ? mediaType.hashCode() : 0);
        hash = 31 * hash + (uri != null ? uri.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // A fresh ObjectMapper per call applies the class annotations but no shared mapper
        // configuration; a JsonProcessingException is logged and turned into a message string
        // instead of being thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Log " + id + " to JSON", e);
            return "Exception converting Log " + id + " to JSON: " + e.getMessage();
        }
    }

}
