/*
 * Collects task fields and turns them into Task values: full ones through create, reduced ones
 * through createMinimized. The result is held only as an id and a uri, and ResultBuilder rebuilds
 * a Result from them whenever one is needed. The test instance is held as an object, either given
 * directly or built from an id and uri. Once useImplicitState has been called, both create methods
 * first run processUseImplicitState. That step can rewrite state and stop on the builder itself
 * before the Task is made, so the change also stays in the builder for later calls.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task.State;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceSetter;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Date;

@JsonLdObjectBuilderInfo(objectClass = Task.class)
public class TaskBuilder extends PrimaryIdObjectBuilder <Long, Task, TaskBuilder> {

	private TestInstance testInstance;
	private Timestamp start;
	private Timestamp deadline;
	private Timestamp stop;
	private String    log;
	private Long      resultId;
	private URI resultUri;
	private String    runInfo;
	private State     state;

	public TaskBuilder() {
	}

	/**
	 * The result is copied as its id and uri only, and its other fields are not kept.
	 */
	public TaskBuilder(Task orig) {
		super(orig);
		this.testInstance = orig.getTestInstance();
		this.start = orig.getStart();
		this.deadline = orig.getDeadline();
		this.stop = orig.getStop();
		this.log = orig.getLog();
		this.resultId = orig.getResultId();
		this.resultUri = (orig.getResult()==null?null:orig.getResult().getUri());
		this.runInfo = orig.getRunInfo();
		this.state = orig.getState();
	}

	/**
	 * Same as setTestInstance(Integer).
	 */
	public TaskBuilder setTestInstanceId(Integer testInstanceId) {
		return setTestInstance(testInstanceId);
	}
	/**
	 * Builds an id-only test instance with ID_ONLY. A null id clears the link.
	 */
	public TaskBuilder setTestInstance(Integer testInstanceId) {
		if (testInstanceId == null)
			this.testInstance = null;
		else
			this.testInstance = new TestInstanceBuilder()
				                     .setId(testInstanceId)
				                     .createMinimized(Minimization.ID_ONLY);
		return this;
	}
	/**
	 * The link is cleared only when both the id and the uri are null. If only one is given, the
	 * other stays null in the minimized instance.
	 */
	public TaskBuilder setTestInstance(Integer testInstanceId, URI testInstanceURI) {
		if (testInstanceId == null && testInstanceURI == null)
			this.testInstance = null;
		else
			this.testInstance = new TestInstanceBuilder()
				                     .setId(testInstanceId)
				                     .setUri(testInstanceURI)
				                     .createMinimized(Minimization.ID_ONLY);
		return this;
	}
	@ReferenceSetter(objectClass = TestInstance.class)
	public TaskBuilder setTestInstance(TestInstance testInstance) {
		this.testInstance = testInstance;
		return this;
	}

	public TaskBuilder setStart(Timestamp start) {
		this.start = start;
		return this;
	}
	/**
	 * Converts the Date to a Timestamp through its milliseconds. Unlike the Timestamp overload, a
	 * null Date throws NullPointerException instead of clearing the field; the same holds for
	 * setDeadline(Date) and setStop(Date).
	 */
	public TaskBuilder setStart(Date start) {
		this.start = new Timestamp(start.getTime());
		return this;
	}

	public TaskBuilder setDeadline(Timestamp deadline) {
		this.deadline = deadline;
		return this;
	}
	public TaskBuilder setDeadline(Date deadline) {
		this.deadline = new Timestamp(deadline.getTime());
		return this;
	}

	public TaskBuilder setStop(Timestamp stop) {
		this.stop = stop;
		return this;
	}
	public TaskBuilder setStop(Date stop) {
		this.stop = new Timestamp(stop.getTime());
		return this;
	}

	public TaskBuilder setLog(String log) {
		this.log = log;
		return this;
	}
	/**
	 * Stores only the id and uri. A Result is built from them only when resultId is non-null, so a
	 * uri without an id gives no result.
	 */
	public TaskBuilder setResult(Long resultId, URI resultUri) {
		this.resultId = resultId;
		this.resultUri = resultUri;
		return this;
	}

	@ReferenceSetter(objectClass = Result.class)
	public TaskBuilder setResult(Result result) {
		this.resultId = (result==null ? null : result.getId());
		this.resultUri = (result==null ? null : result.getUri());
		return this;
	}

	public TaskBuilder setRunInfo(String runInfo) {
		this.runInfo = runInfo;
		return this;
	}

	public TaskBuilder setState(State state) {
		this.state = state;
		return this;
	}

	/**
	 * Off by default. Once set, it stays on, so every later create or createMinimized applies the
	 * implicit state again.
	 */
	private boolean forceImplicitState = false;
	public TaskBuilder useImplicitState() { this.forceImplicitState = true; return this; }
	public TaskBuilder useImplicitState(boolean val) { this.forceImplicitState = val; return this; }
	// when requested, derive EXPIRED or CANCELLED from the deadline
	public void processUseImplicitState() {
		if (! forceImplicitState)
			return;
		// Builds a temporary Task from the current fields so that Task.isExpired applies its own
		// rules. For example, a RUNNING task whose deadline passed a minute ago becomes EXPIRED
		// and, if it has no stop, takes the deadline as its stop. A null state, or CREATED or
		// RUNNING with a null deadline, makes isExpired throw.
		Result result = (resultId == null ? null : new ResultBuilder().setId(resultId).setUri(resultUri).create());
		Task tmp = new Task(
			id,
			testInstance,
			start,
			deadline,
			stop,
			log,
			result,
			runInfo,
			state,
			uri);
		if (tmp.isExpired()) {
			this.state = State.EXPIRED;
			// An existing stop is kept; only a missing stop is filled with the deadline.
			if (stop == null)
				this.stop = deadline;
		}
		// This reads the state possibly just set above. CANCELLING is never expired, so at most
		// one of the two branches applies. A CANCELLING task without a deadline stays CANCELLING.
		if (state == State.CANCELLING && deadline != null && deadline.before(Clock.nowDate())) {
			this.state = State.CANCELLED;
			if (stop == null)
				this.stop = deadline;
		}
	}

	@Override
	public Task create() {
		// Runs first so that the Task shows any implied EXPIRED or CANCELLED state. This also
		// changes the builder's own state and stop.
		processUseImplicitState();
		Result result = (resultId == null ? null : new ResultBuilder().setId(resultId).setUri(resultUri).create());
		Task res = new Task(
				id,
				testInstance,
				start,
				deadline,
				stop,
				log,
				result,
				runInfo,
				state,
				uri,
				mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
		);
		return res;
	}

	@Override
	public Task createMinimized(Minimization minimization) {
		processUseImplicitState();
		// The test instance and result are kept when other properties or children are included. If
		// children are included, they are shrunk with the children minimization; if not, with
		// MINIMAL_ID_ONLY. For example, a minimization that includes other properties but not
		// children keeps every plain field and reduces both links to minimal id-only objects.
		Result result = (resultId == null ? null : new ResultBuilder().setId(resultId).setUri(resultUri).create());
		Task res = new Task(
			(minimization.includeId() ? id : null),
			((minimization.includeOtherProperties() || minimization.includeChildren()) ? (testInstance == null ? null : new TestInstanceBuilder(testInstance).createMinimized(minimization.includeChildren() ? minimization.getChildrenMinimization() : Minimization.MINIMAL_ID_ONLY)) : null),
			(minimization.includeOtherProperties() ? start : null),
			(minimization.includeOtherProperties() ? deadline : null),
			(minimization.includeOtherProperties() ? stop : null),
			(minimization.includeOtherProperties() ? log : null),
			((minimization.includeOtherProperties() || minimization.includeChildren()) ? (result == null ? null : new ResultBuilder(result).createMinimized(minimization.includeChildren() ? minimization.getChildrenMinimization() : Minimization.MINIMAL_ID_ONLY)) : null),
			(minimization.includeOtherProperties() ? runInfo : null),
			(minimization.includeOtherProperties() ? state : null),
			(minimization.includeId() ? uri : null),
			minimization.serializeAsEmbeddedObject());
		return res;
	}

	// * getters *

	@ReferenceGetter(objectClass = TestInstance.class)
	public TestInstance getTestInstance() {
		return testInstance;
	}

	public Timestamp getStart() {
		return start;
	}

	public Timestamp getDeadline() {
		return deadline;
	}

	public Timestamp getStop() {
		return stop;
	}

	public String getLog() {
		return log;
	}

	public Long getResultId() {
		return resultId;
	}

	public URI getResultUri() {
		return resultUri;
	}

	/**
	 * Rebuilds a Result from the stored id and uri on each call. A uri without an id gives null.
	 */
	@ReferenceGetter(objectClass = Result.class)
	public Result getResult() {
		if (resultId == null)
			return null;
		return new ResultBuilder()
			.setId(resultId)
			.setUri(resultUri)
			.create();
	}

	public String getRunInfo() {
		return runInfo;
	}

	public State getState() {
		return state;
	}
}
