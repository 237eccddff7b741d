/*
 * Mutable builder for Result that holds the task only as an id plus URI and the test instance as a
 * whole object, and assembles a Result in create or a reduced copy in createMinimized. Setters
 * return the builder for chaining. The copy constructor turns an existing Result back into
 * editable form. The no-arg constructor starts with an empty TreeMap, so addSubResult can append
 * at once.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(
        objectClass = Result.class
)
public class ResultBuilder extends PrimaryIdObjectBuilder<Long, Result, ResultBuilder>  {
    // fields:
    private Long taskId; //fk
    private URI taskUri; //fk
    /**
     * Kept as a whole object, unlike the task, which is rebuilt from taskId and taskUri on each
     * create.
     */
    private TestInstance testInstance; //fk
    private Timestamp created;
    private Timestamp expire;
    private String logFile;
    private String logUrl;
    private String summary; // one of ResultStatus, as string
    private SortedMap<String,String> results;

    public ResultBuilder() {
        results = new TreeMap<>();
    }

    /**
     * Reduces the task to its id and URI; the results go into a new TreeMap, so edits here never
     * reach the read-only map of orig.
     */
    public ResultBuilder(Result orig) {
        super(orig);

        taskId = orig.getTaskId();
        taskUri = orig.getTask()!=null ? orig.getTask().getUri() : null;

        created = orig.getCreated();
        expire = orig.getExpire();
        logFile = orig.getLogFile();
        logUrl = orig.getLogUrl();
        summary = orig.getSummary();

        results = orig.getResults()==null ? null : new TreeMap<>(orig.getResults());
        testInstance = orig.getTestInstance();
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Task.class)
    public ResultBuilder setTask(Task task) {
        if (task == null) {
            taskId = null;
            taskUri = null;
        } else {
            taskId = task.getId();
            taskUri = task.getUri();
        }
        return this;
    }

    /**
     * Stores both values as given with no check that they match; a URI without an id is dropped by
     * create.
     */
    public ResultBuilder setTask(Long taskId, URI taskUri) {
        this.taskId = taskId;
        this.taskUri = taskUri;
        return this;
    }

    public ResultBuilder setCreated(Timestamp created) {
        this.created = created;
        return this;
    }

    public ResultBuilder setExpire(Timestamp expire) {
        this.expire = expire;
        return this;
    }

    public ResultBuilder setLogFile(String logFile) {
        this.logFile = logFile;
        return this;
    }

    public ResultBuilder setLogUrl(String logUrl) {
        this.logUrl = logUrl;
        return this;
    }

    public ResultBuilder setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    /**
     * Stores the constant's name upper-cased, e.g. WARNING becomes "WARNING".
     */
    public ResultBuilder setSummary(Result.ResultStatus summary) {
        this.summary = summary==null ? null : summary.toString().toUpperCase();
        return this;
    }

    public ResultBuilder setResults(Map<String,String> results) {
        // Copies into a new TreeMap so later changes to the caller's map do not reach the builder;
        // null clears the results.
        this.results = results==null ? null : new TreeMap<>(results);
        return this;
    }

    public ResultBuilder setResults(SortedMap<String,String> results) {
        this.results = results==null ? null : new TreeMap<>(results);
        return this;
    }

    /**
     * The name check ignores case, so "LOGFILE" is refused too. A null name throws
     * NullPointerException, and a repeated name overwrites the earlier value.
     */
    @JsonIgnore
    public ResultBuilder addSubResult(String subResultName, String subResultValue) {
        if (subResultName.equalsIgnoreCase("logFile") || subResultName.equalsIgnoreCase("logUrl"))
            throw new RuntimeException(subResultName+" is not a sub result. Use setLogFile() and setLogUrl() instead");

        // Needed because setResults(null) can leave the map null.
        if (results == null)
            results = new TreeMap<>();

        results.put(subResultName, subResultValue);
        return this;
    }

    /**
     * Builds a stub TestInstance that holds only the id.
     */
    public ResultBuilder setTestInstanceId(Integer testInstanceId) {
        this.testInstance =
                testInstanceId == null ?
                null
                        : new TestInstanceBuilder().setId(testInstanceId).create();

        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
    public ResultBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    @JsonIgnore
    public ResultBuilder setTestInstance(Integer testInstanceId, String testDefinitionId) {
        this.testInstance =
                testInstanceId == null ? null : new TestInstanceBuilder().setId(testInstanceId).setTestDefinition(testDefinitionId).create();
        return this;
    }

    @Override
    public Result create() {
        // The task is made only when taskId is set, so a lone taskUri gives no task.
        Task task = taskId==null ? null : new TaskBuilder()
                .setId(taskId)
                .setUri(taskUri)
                .create();

        Result res = new Result(id, task, created, expire, logFile, logUrl, summary, results, testInstance, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
        return res;
    }

    /**
     * includeId keeps id and uri, and includeOtherProperties keeps the plain fields and the task.
     * The test instance survives if either other properties or children are included, and is
     * minimized to the children setting or to id only. E.g. a level with only includeId gives a
     * Result with id and uri and nothing else.
     */
    @Override
    public Result createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // The task is always reduced to its id, whatever the requested level.
        Task task = taskId==null ? null : new TaskBuilder()
                .setId(taskId)
                .setUri(taskUri)
                .createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);

        Result res = new Result(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? task : null,
                minimization.includeOtherProperties() ? created : null,
                minimization.includeOtherProperties() ? expire : null,
                minimization.includeOtherProperties() ? logFile : null,
                minimization.includeOtherProperties() ? logUrl : null,
                minimization.includeOtherProperties() ? summary : null,
                minimization.includeOtherProperties() ? results : null,
                (minimization.includeOtherProperties() || minimization.includeChildren()) ?
                        (testInstance==null ? null : new TestInstanceBuilder(testInstance).createMinimized(
                                minimization.includeChildren() ? minimization.getChildrenMinimization() : JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY
                        ))
                        : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject()
        );
        return res;
    }


    public Long getTaskId() {
        return taskId;
    }

    public URI getTaskUri() {
        return taskUri;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Task.class)
    public Task getTask() {
        if (taskId == null)
            return null;
        return new TaskBuilder().setId(taskId).setUri(taskUri).create();
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getExpire() {
        return expire;
    }

    public String getLogFile() {
        return logFile;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public String getSummary() {
        return summary;
    }

    public Result.ResultStatus getSummaryStatus() {
        // Parses the same way as Result.getSummaryStatus, with the same exception for unknown
        // text.
        return summary==null ? null : Result.ResultStatus.valueOf(summary.toUpperCase());
    }

    public SortedMap<String, String> getResults() {
        return results;
    }

    public String getSubResult(String subResultName) {
        return results==null ? null : results.get(subResultName);
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    public Integer getTestInstanceId() {
        return testInstance==null ? null : testInstance.getId();
    }

}
