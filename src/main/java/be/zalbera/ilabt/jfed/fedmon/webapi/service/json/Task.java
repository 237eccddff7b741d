/*
 * Holds one immutable task record: its test instance, start, deadline and stop times, log, result,
 * run info and state. Jackson annotations map the record to and from JSON. Jackson builds
 * instances through the annotated constructor, which forwards to the full constructor with an
 * embedding flag taken from JsonLdObjectsMetaData; builders call the full constructor directly.
 * The test instance and result are written as links, and timestamps use the RFC 3339 serializers.
 * isInActiveState and isExpired sort tasks by state, and isExpired also checks the deadline
 * against Clock for tasks that are created or running.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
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
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
	pathName = "task",
	builderClass = TaskBuilder.class,
	uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
	idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Task extends PrimaryIdObject<Long> {

	private final static Logger      LOG                         = LoggerFactory.getLogger(Task.class);
	public static        long        CREATED_TASK_DEADLINE_MILLIS = 1000L * 60L * 2L; // 2 min
	public static        long        STRESSTEST_CREATED_TASK_DEADLINE_MILLIS = 1000L * 60L * 60L * 2L; // 2 hours
	private final TestInstance testInstance;
	private final Timestamp    start;
	private final Timestamp    deadline;
	private final Timestamp    stop;
	private final String       log;
	private final Result       result;
	private final String       runInfo;
	private final State        state;

	public enum State {
		CREATED,
		RUNNING,
		EXPIRED,
		FINISHED,
		CANCELLING,
		CANCELLED
	}

	/**
	 * Entry point for Jackson. The embedding flag is not a JSON property, so it is fetched from
	 * JsonLdObjectsMetaData instead of being read from the input.
	 */
	@JsonCreator
	Task(
		@JsonProperty("id") Long id,
		@JsonProperty("testInstance") TestInstance testInstance,
		@JsonProperty("start") Timestamp start,
		@JsonProperty("deadline") Timestamp deadline,
		@JsonProperty("stop") Timestamp stop,
		@JsonProperty("log") String log,
		@JsonProperty("result") Result result,
		@JsonProperty("runInfo") String runInfo,
		@JsonProperty("state") State state,
		@JsonProperty("@id") URI uri) {
		this(id, testInstance, start, deadline, stop, log, result, runInfo, state, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}
	Task(
		Long id,
		TestInstance testInstance,
		Timestamp start,
		Timestamp deadline,
		Timestamp stop,
		String log,
		Result result,
		String runInfo,
		State state,
		URI uri,
		boolean serializeInfo_SerializeAsEmbeddedObject) {
		super(
			id,
			uri,
			serializeInfo_SerializeAsEmbeddedObject
			);

		this.testInstance = testInstance;
		this.start = start;
		this.deadline = deadline;
		this.stop = stop;
		this.log = log;
		this.result = result;
		this.runInfo = runInfo;
		this.state = state;
	}

	@JsonIgnore
	public Integer getTestInstanceId() {
		return (testInstance == null ? null : testInstance.getId());
	}

	@JsonIgnore
	public URI getTestInstanceUri() {
		return (testInstance == null ? null : testInstance.getUri());
	}

	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
	TestInstance getTestInstance() {
		return testInstance;
	}

	@JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
	@JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
	@JsonProperty
	public Timestamp getStart() {
		return start;
	}

	@JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
	@JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
	@JsonProperty
	public Timestamp getDeadline() {
		return deadline;
	}

	@JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
	@JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
	@JsonProperty
	public Timestamp getStop() {
		return stop;
	}

	@JsonProperty
	public String getLog() {
		return log;
	}

	/**
	 * The result is written through NeverEmbedChildLinkSerializer and read back through the result
	 * link deserializer.
	 */
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
	Result getResult() {
		return result;
	}

	@JsonIgnore
	public Long getResultId() {
		return (result == null ? null : result.getId());
	}

	@JsonIgnore
	public URI getResultUri() {
		return (result == null ? null : result.getUri());
	}

	@JsonProperty
	public String getRunInfo() {
		return runInfo;
	}

	@JsonProperty
	public State getState() {
		return state;
	}

	/**
	 * CREATED, RUNNING and CANCELLING count as active; EXPIRED, FINISHED and CANCELLED do not. A
	 * null state makes the switch throw NullPointerException.
	 */
	@JsonIgnore
	public boolean isInActiveState() {
		switch (state) {
			case RUNNING:
			case CANCELLING:
			case CREATED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only CREATED and RUNNING depend on time. They count as expired once the Clock time is
	 * strictly after the deadline, so a deadline equal to now is not yet expired. In those two
	 * states the deadline must be non-null, because Date.after(null) throws. EXPIRED always counts
	 * as expired, and every other state never does.
	 */
	@JsonIgnore
	public boolean isExpired() {
		switch (state) {
			case RUNNING:
			case CREATED:
				Date now = Clock.nowDate();
				assert deadline != null;
				if (now.after(deadline))
					return true;
				return false;
			case CANCELLING:
				return false;
			case EXPIRED:
				return true;
			case FINISHED:
				return false;
			case CANCELLED:
				return false;
			default:
				throw new RuntimeException("state not handled: " + state);
		}
	}

	@Override
	public String toString() {
		// Uses a new ObjectMapper to render the task as pretty-printed JSON. If serialization
		// fails, it logs the error and returns a message instead of throwing.
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting Task " + getId() + " to JSON", e);
			return "Exception converting Task " + getId() + " to JSON: " + e.getMessage();
		}
	}

	@Override
	public boolean equals(Object o) {
		// Linked objects are compared through getResultId and getTestInstanceId. Two tasks that
		// link to the same ids are therefore equal even when the linked objects differ in other
		// fields, and the URIs of the linked objects are not compared.
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }

		Task task = (Task) o;

		if (state != null ? !state.equals(task.state) : task.state != null) { return false; }
		if (deadline != null ? !deadline.equals(task.deadline) : task.deadline != null) { return false; }
		if (stop != null ? !stop.equals(task.stop) : task.stop != null) { return false; }
		if (id != null ? !id.equals(task.id) : task.id != null) { return false; }
		if (log != null ? !log.equals(task.log) : task.log != null) { return false; }
		if (getResultId() != null ? !getResultId().equals(task.getResultId()) : task.getResultId() != null) { return false; }
		if (runInfo != null ? !runInfo.equals(task.runInfo) : task.runInfo != null) { return false; }
		if (start != null ? !start.equals(task.start) : task.start != null) { return false; }
		if (getTestInstanceId() != null ? !getTestInstanceId().equals(task.getTestInstanceId()) : task.getTestInstanceId() != null) { return false; }
		if (uri != null ? !uri.equals(task.uri) : task.uri != null) { return false; }

		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields as equals, with linked objects reduced to their ids, so equal
		// tasks always hash equally. Each step multiplies the running value by 31 and adds the
		// next field's hash, or 0 for null.
		int result1 = id != null ? id.hashCode() : 0;
		result1 = 31 * result1 + (getTestInstanceId() != null ? getTestInstanceId().hashCode() : 0);
		result1 = 31 * result1 + (start != null ? start.hashCode() : 0);
		result1 = 31 * result1 + (deadline != null ? deadline.hashCode() : 0);
		result1 = 31 * result1 + (stop != null ? stop.hashCode() : 0);
		result1 = 31 * result1 + (log != null ? log.hashCode() : 0);
		result1 = 31 * result1 + (getResultId() != null ? getResultId().hashCode() : 0);
		result1 = 31 * result1 + (runInfo != null ? runInfo.hashCode() : 0);
		result1 = 31 * result1 + (state != null ? state.hashCode() : 0);
		result1 = 31 * result1 + (uri != null ? uri.hashCode() : 0);
		return result1;
	}
}
