/*
 * A chainable builder for Log: each setter stores one value and returns the builder, create copies
 * the values into a new Log, and createMinimized builds a reduced copy for a
 * JsonLdObjectsMetaData.Minimization. Id and uri are held by PrimaryIdObjectBuilder. A new builder
 * starts with complete set to false, while one made from an existing Log copies all its fields so
 * that they can be changed and rebuilt.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Log.class)
public class LogBuilder extends PrimaryIdObjectBuilder<Long, Log, LogBuilder> {
    private static final Logger LOG = LoggerFactory.getLogger(LogBuilder.class);

    private String name;
    private Task task;
    private Result result;
    private Timestamp startTime;
    private Timestamp stopTime;
    private Boolean live;
    private Boolean complete;
    private Long size;
    private Log.LogMediaType mediaType;
    private URI content;

    /**
     * Logs built from scratch therefore report complete as false unless it is set, whereas a Log
     * read from JSON without "complete" holds null.
     */
    public LogBuilder() {
        complete = false;
    }

    /**
     * super(orig) takes over id and uri; the task and result objects are shared with the original,
     * not copied.
     */
    public LogBuilder(Log orig) {
        super(orig);
        task = orig.getTask();
        result = orig.getResult();
        startTime = orig.getStartTime();
        name = orig.getName();
        stopTime = orig.getStopTime();
        live = orig.getLive();
        complete = orig.getComplete();
        size = orig.getSize();
        mediaType = orig.getMediaType();
        content = orig.getContent();
    }


    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Task.class, name = "task")
    public LogBuilder setTask(Task task) {
        this.task = task;
        return this;
    }

    /**
     * Replaces the task with a placeholder Task that carries only this id, built through
     * TaskBuilder; null clears the task, and any other data of the previous task is dropped.
     */
    public LogBuilder setTaskId(Long taskId) {
        this.task = (taskId == null ? null : (new TaskBuilder().setId(taskId).create()));
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Result.class, name = "result")
    public LogBuilder setResult(Result result) {
        this.result = result;
        return this;
    }

    /**
     * Same pattern as setTaskId, applied to the result.
     */
    public LogBuilder setResultId(Long resultId) {
        this.result = (resultId == null ? null : (new ResultBuilder().setId(resultId).create()));
        return this;
    }

    public LogBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public LogBuilder setStartTime(Timestamp startTime) {
        this.startTime = startTime;
        return this;
    }

    public LogBuilder setStopTime(Timestamp stopTime) {
        this.stopTime = stopTime;
        return this;
    }

    public LogBuilder setLive(Boolean live) {
        this.live = live;
        return this;
    }

    public LogBuilder setComplete(Boolean complete) {
        this.complete = complete;
        return this;
    }

    public LogBuilder setSize(Long size) {
        this.size = size;
        return this;
    }

    public LogBuilder setMediaType(Log.LogMediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * Needs the exact constant name: "JSON" works, while "json" or "application/json" throws
     * IllegalArgumentException from Enum.valueOf, so convert such input with
     * caseInsensitiveValueOf or byHttpMediaType first.
     */
    public LogBuilder setMediaType(String mediaType) {
        this.mediaType = Log.LogMediaType.valueOf(mediaType);
        assert (mediaType == null) == (this.mediaType == null);
        return this;
    }

    public LogBuilder setContent(URI content) {
        this.content = content;
        return this;
    }


    /**
     * Passes every field unchanged; the embedding flag follows the superclass rule for
     * non-minimized builds.
     */
    @Override
    public Log create() {
        return new Log(
                id,
                name,
                task,
                result,
                startTime,
                stopTime,
                live,
                complete,
                size,
                mediaType,
                content,
                uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
        );
    }

    /**
     * includeId controls both id and uri, and includeOtherProperties controls all other fields
     * together, task and result included. For example, a minimization with the id but no other
     * properties gives a Log with only id and uri, and its null fields are then omitted from JSON.
     */
    @Override
    public Log createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new Log(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? name : null,
                minimization.includeOtherProperties() ? task : null,
                minimization.includeOtherProperties() ? result : null,
                minimization.includeOtherProperties() ? startTime : null,
                minimization.includeOtherProperties() ? stopTime : null,
                minimization.includeOtherProperties() ? live : null,
                minimization.includeOtherProperties() ? complete : null,
                minimization.includeOtherProperties() ? size : null,
                minimization.includeOtherProperties() ? mediaType : null,
                minimization.includeOtherProperties() ? content : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }


    /**
     * These annotated accessors expose task and result to the JSON-LD metadata; the id getters
     * below return null when no object is set.
     */
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Task.class, name = "task")
    public Task getTask() {
        return task;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Result.class, name = "result")
    public Result getResult() {
        return result;
    }

    public Long getResultId() {
        return result != null ? result.getId() : null;
    }

    public Long getTaskId() {
        return task != null ? task.getId() : null;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public String getName() {
        return name;
    }

    public Timestamp getStopTime() {
        return stopTime;
    }

    public Boolean getLive() {
        return live;
    }

    public Boolean getComplete() {
        return complete;
    }

    public Long getSize() {
        return size;
    }

    public Log.LogMediaType getMediaType() {
        return mediaType;
    }

    public URI getContent() {
        return content;
    }
}
