/*
 * Builds TestInstanceStatistics objects from chained setters and turns them into the result
 * through create() or createMinimized(). The state covers a test instance reference, next and last
 * run timestamps, the last results keyed by filter, an active task, RrdStatistics and a list of
 * GraphInfo. References to the test instance, task and result can be given as whole objects or as
 * an id with an optional URI, in which case a stub holding only those two values is built. The
 * JsonLdObjectsMetaData annotations expose the reference setters, getters and the result callback
 * to the JSON-LD metadata layer. Nested builders produce the LastResultInfo, RrdStatistics and
 * GraphInfo parts.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics.GraphInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics.LastResultInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics.RrdStatistics;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Builder to easily build instances of {@link TestInstanceStatistics}.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.class)
public class TestInstanceStatisticsBuilder extends ForeignIdObjectBuilder<TestInstanceStatistics, TestInstanceStatisticsBuilder> {

    /**
     * Either null or an object whose getId() is non-null; every setter of this field asserts that
     * rule.
     */
    private TestInstance testInstance;
    private Timestamp nextRun;
    private Timestamp lastRun;
    // Because we store LastResultInfo, we actually need a filter -> LastResultInfo map
    private Map<String, TestInstanceStatistics.LastResultInfo> lastResultInfoByFilter;
    /**
     * Either null or a Task with an id. The Task-object setter asserts this, and the id-based
     * setters build a stub Task from the id.
     */
    private Task activeTask;
    private RrdStatistics rrdStatistics;
    /**
     * Holds whatever list setGraphInfo was given, without copying it, so addGraphInfo appends to
     * that same list object.
     */
    private List<GraphInfo> graphInfos;

    public TestInstanceStatisticsBuilder() {
    }

    /**
     * Copies the last-result map and the graph list into fresh containers, so puts and adds on
     * this builder go to those new containers. The other fields, including the objects inside the
     * collections, are shared by reference with orig.
     */
    public TestInstanceStatisticsBuilder(TestInstanceStatistics orig) {
        super(orig);
        testInstance = orig.getTestInstance();
        nextRun = orig.getNextRun();
        lastRun = orig.getLastRun();
        lastResultInfoByFilter = orig.getLastResultInfoByFilter() == null ? null : new HashMap<>(orig.getLastResultInfoByFilter());
        activeTask = orig.getActiveTask();
        rrdStatistics = orig.getRrdStatistics();
        graphInfos = orig.getGraphInfo() == null ? null : new ArrayList<>(orig.getGraphInfo());
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
    public TestInstanceStatisticsBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        // The message expression calls testInstance.getId(), but it is only evaluated when the
        // assertion fails, and then testInstance is non-null, so it cannot throw a
        // NullPointerException.
        assert this.testInstance == null || this.testInstance.getId() != null : "testInstance == null -> " + (this.testInstance == null)+"   <->   testInstance.getId() ->" + this.testInstance.getId();
        return this;
    }
    /**
     * A null id clears the reference, and a URI without an id trips the assertion when assertions
     * are enabled. Otherwise a stub TestInstance carrying just the id and the URI is stored.
     */
    public TestInstanceStatisticsBuilder setTestInstance(Integer testInstanceId, URI testInstanceUri) {
        if (testInstanceId == null) {
            assert testInstanceUri == null;
            this.testInstance = null;
        }
        else {
            this.testInstance = new TestInstanceBuilder().setId(testInstanceId).setUri(testInstanceUri).create();
        }
        assert this.testInstance == null || this.testInstance.getId() != null : "testInstance == null -> " + (this.testInstance == null)+"   <->   testInstance.getId() ->" + this.testInstance.getId();
        return this;
    }
    public TestInstanceStatisticsBuilder setTestInstanceId(Integer testInstanceId) {
        // Same as the id/URI overload but leaves the stub's URI unset.
        this.testInstance = testInstanceId == null ? null : new TestInstanceBuilder().setId(testInstanceId).create();
        assert this.testInstance == null || this.testInstance.getId() != null : "testInstance == null -> " + (this.testInstance == null)+"   <->   testInstance.getId() ->" + this.testInstance.getId();
        return this;
    }

    public TestInstanceStatisticsBuilder setNextRun(Timestamp nextRun) {
        this.nextRun = nextRun;
        return this;
    }

    public TestInstanceStatisticsBuilder setLastRun(Timestamp lastRun) {
        this.lastRun = lastRun;
        return this;
    }

    /**
     * Replaces the whole map. A null collection yields a null map rather than an empty one.
     * Entries are keyed by getFilter(), so when two infos share a filter the later one in
     * iteration order wins. For example, infos for filters "a", "a" and "b" leave two entries.
     */
    public TestInstanceStatisticsBuilder setLastResultInfos(Collection<TestInstanceStatistics.LastResultInfo> lastResultInfos) {
        this.lastResultInfoByFilter = lastResultInfos == null ? null : new HashMap<>();
        if (lastResultInfos != null) {
            for (LastResultInfo lastResultInfo : lastResultInfos) {
                this.lastResultInfoByFilter.put(lastResultInfo.getFilter(), lastResultInfo);
            }
        }
        return this;
    }

    /**
     * The callback accessor for the "lastResults" references. Each stored LastResultInfo is
     * rebuilt with the same filter and date and with modifier applied to its Result. A null result
     * stays null and the modifier is not called for it. With a null map nothing happens.
     */
    @SuppressWarnings("unused")
    @JsonLdObjectsMetaData.ReferenceListCallbackBasedAccessor(
            objectClass = Result.class,
            name = "lastResults",
            builderReference = false
    )
    public TestInstanceStatisticsBuilder modifyLastResultInfoResults(UnaryOperator<Result> modifier) {
        if (lastResultInfoByFilter != null) {
            // modify the LastResultInfos
            List<TestInstanceStatistics.LastResultInfo> orig = new ArrayList<>(lastResultInfoByFilter.values()); // copy list to avoid ConcurrentModificationException
            for (TestInstanceStatistics.LastResultInfo lastResultInfo : orig) {
                // The filter is reused as the map key below, so a null filter here would break the
                // one-entry-per-filter keying.
                assert lastResultInfo.getFilter() != null;
                lastResultInfo = new TestInstanceStatistics.LastResultInfo( // create new LastResultInfo with modified result
                        lastResultInfo.getFilter(),
                        lastResultInfo.getDate(),
                        (lastResultInfo.getResult() == null) ? null : modifier.apply(lastResultInfo.getResult())
                );
                // Putting under the existing key replaces the old entry, so the map keeps the same
                // size and keys after the loop.
                this.lastResultInfoByFilter.put(lastResultInfo.getFilter(), lastResultInfo); // store modified lastResultInfo
            }
        }
        return this;
    }

    /**
     * Stores the caller's map itself, so later setLastResultInfo calls put into that caller-owned
     * map.
     */
    public TestInstanceStatisticsBuilder setLastResultInfoByFilter(Map<String, TestInstanceStatistics.LastResultInfo> lastResultInfoByFilter) {
        this.lastResultInfoByFilter = lastResultInfoByFilter;
        return this;
    }

    /**
     * Creates the map lazily, then adds or replaces the entry for this filter. The result becomes
     * a stub Result holding only resultId, or null when resultId is null.
     */
    public TestInstanceStatisticsBuilder setLastResultInfo(String filter, Long resultId, Timestamp date) {
        if (lastResultInfoByFilter == null)
            lastResultInfoByFilter = new HashMap<>();
        lastResultInfoByFilter.put(filter, new LastResultInfoBuilder()
                .setFilter(filter)
                .setResultId(resultId)
                .setDate(date)
                .create());
        return this;
    }

    /**
     * The assertion forbids a result URI without an id. With an id, a stub Result holding the id
     * and the URI is stored, and with a null id the entry keeps a null result.
     */
    public TestInstanceStatisticsBuilder setLastResultInfo(String filter, Long resultId, URI resultUri, Timestamp date) {
        if (lastResultInfoByFilter == null)
            lastResultInfoByFilter = new HashMap<>();
        assert(!(resultId == null && resultUri != null));
        lastResultInfoByFilter.put(filter, new LastResultInfoBuilder()
                .setFilter(filter)
                .setResult(resultId == null ? null : new ResultBuilder().setId(resultId).setUri(resultUri).create())
                .setDate(date)
                .create());
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Task.class, name = "activeTask")
    public TestInstanceStatisticsBuilder setActiveTask(Task activeTask) {
        // A Task passed here must already carry an id; the id-based overloads below build one from
        // the id instead.
        assert (activeTask == null || activeTask.getId() != null );
        this.activeTask = activeTask;
        return this;
    }
    /**
     * A null id clears the active task, and a URI without an id fails the assertion. Otherwise a
     * stub Task with the id and the URI is stored.
     */
    public TestInstanceStatisticsBuilder setActiveTask(Long activeTaskId, URI activeTaskUri) {
        if (activeTaskId == null) {
            assert activeTaskUri == null : "Any Task MUST have an ID set";
            activeTask = null;
        }
        else
            activeTask = new TaskBuilder().setId(activeTaskId).setUri(activeTaskUri).create();
        return this;
    }
    public TestInstanceStatisticsBuilder setActiveTask(Long activeTaskId) {
        // Builds a stub Task holding only the id, or clears the field when the id is null.
        activeTask = (activeTaskId == null) ? null : new TaskBuilder().setId(activeTaskId).create();
        return this;
    }

    public TestInstanceStatisticsBuilder setRrdStatistics(RrdStatistics rrdStatistics) {
        this.rrdStatistics = rrdStatistics;
        return this;
    }

    /**
     * Replaces the list with the given one as is; a later addGraphInfo appends to it.
     */
    public TestInstanceStatisticsBuilder setGraphInfo(List<GraphInfo> graphInfos) {
        this.graphInfos = graphInfos;
        return this;
    }

    public TestInstanceStatisticsBuilder addGraphInfo(GraphInfo graphInfo) {
        // Creates the list lazily, so a builder that never receives graph info passes null, not an
        // empty list, to create().
        if (this.graphInfos == null)
            this.graphInfos = new ArrayList<>();
        this.graphInfos.add(graphInfo);
        return this;
    }

    @Override
    public TestInstanceStatistics create() {
        // Passes the map's values() view, so result order follows the map's iteration order, which
        // for the HashMap built here is not insertion order. The uri is inherited from the
        // ForeignIdObjectBuilder superclass.
        return new TestInstanceStatistics(testInstance, nextRun, lastRun, lastResultInfoByFilter == null ? null : lastResultInfoByFilter.values(), activeTask, rrdStatistics, graphInfos, uri);
    }

    @Override
    public TestInstanceStatistics createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new TestInstanceStatistics(
                minimization.includeId() ? testInstance : null,
                minimization.includeOtherProperties() ? nextRun : null,
                minimization.includeOtherProperties() ? lastRun : null,
                minimization.includeOtherProperties() ? (lastResultInfoByFilter != null ? lastResultInfoByFilter.values() : null) : null,
                minimization.includeOtherProperties() ? activeTask : null,
                minimization.includeOtherProperties() ? rrdStatistics : null,
                minimization.includeOtherProperties() ? graphInfos : null,
                minimization.includeId() ? uri : null
         );
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }
    public Integer getTestInstanceId() {
        // Returns null when no test instance is set; otherwise the reference's id, which the
        // setters keep non-null.
        return testInstance == null ? null : testInstance.getId();
    }

    public Timestamp getNextRun() {
        return nextRun;
    }

    public Timestamp getLastRun() {
        return lastRun;
    }

    public Collection<LastResultInfo> getLastResultInfos() {
        // Returns the live values view, so entries put by later setters show up in a collection
        // obtained earlier.
        return lastResultInfoByFilter == null ? null : lastResultInfoByFilter.values();
    }

    public Map<String, LastResultInfo> getLastResultInfoByFilter() {
        return lastResultInfoByFilter;
    }


    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Task.class, name = "activeTask")
    public Task getActiveTask() {
        return activeTask;
    }


    public RrdStatistics getRrdStatistics() {
        return rrdStatistics;
    }

    public List<GraphInfo> getGraphInfo() {
        return graphInfos;
    }


    /**
     * Builds one LastResultInfo: a filter, the date of its last result and a Result reference that
     * must carry an id.
     */
    @JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = LastResultInfo.class)
    public static class LastResultInfoBuilder extends BasicLdObjectBuilder<LastResultInfo> {

        private String filter;
        private Timestamp date;
        private Result result;

        public LastResultInfoBuilder() {
        }

        /**
         * Shares the date and result objects with orig rather than copying them.
         */
        public LastResultInfoBuilder(LastResultInfo orig) {
            this.filter = orig.getFilter();
            this.date = orig.getDate();
            this.result = orig.getResult();
        }

        public LastResultInfoBuilder setFilter(String filter) {
            this.filter = filter;
            return this;
        }

        public LastResultInfoBuilder setDate(Timestamp date) {
            this.date = date;
            return this;
        }

        public LastResultInfoBuilder setDate(Date date) {
            // Converts by milliseconds since the epoch, so a Timestamp set this way has no
            // sub-millisecond nanos. A null date throws a NullPointerException on getTime().
            this.date = new Timestamp(date.getTime());
            return this;
        }

        public LastResultInfoBuilder setResult(Result result) {
            // Any Result given here must have an id; setResultId builds such a stub from a bare
            // id.
            assert(result == null || result.getId() != null );
            this.result = result;
            return this;
        }

        public LastResultInfoBuilder setResultId(Long resultId) {
            // A stub Result holding only the id, or no result when resultId is null.
            this.result = (resultId == null) ? null : new ResultBuilder().setId(resultId).create();
            return this;
        }

        @Override
        public LastResultInfo create() {
            return new LastResultInfo(
                    this.filter,
                    this.date,
                    this.result
            );
        }

        public String getFilter() {
            return filter;
        }

        public Timestamp getDate() {
            return date;
        }

        public Result getResult() {
            return result;
        }
    }

    @JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.RrdStatistics.class)
    public static class RrdStatisticsBuilder extends BasicLdObjectBuilder<TestInstanceStatistics.RrdStatistics> {
        private String metricName;
        private String unit;
        private double monthTotal;
        private double weekTotal;
        private double dayTotal;

        public RrdStatisticsBuilder() {
        }

        public RrdStatisticsBuilder(RrdStatistics orig) {
            this.metricName = orig.getMetric();
            this.unit = orig.getUnit();
            this.monthTotal = orig.getMonthTotal();
            this.weekTotal = orig.getWeekTotal();
            this.dayTotal = orig.getDayTotal();
        }

        /**
         * One mapper is shared by all instances and is configured once in the static block below.
         * Enabling FAIL_ON_UNKNOWN_PROPERTIES makes parsing reject JSON that has fields
         * RrdStatistics does not declare.
         */
        private static final ObjectMapper MAPPER;
        static {
            MAPPER = Jackson.newObjectMapper();
            MAPPER.configure(
                    DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                    true
            );
        }

        /**
         * Parses the JSON into an RrdStatistics and copies its fields. Malformed JSON or an
         * unknown property surfaces as an IOException, and the builder is then never created.
         */
        public RrdStatisticsBuilder(String testStatisticsJson) throws IOException {
            RrdStatistics orig = MAPPER.readValue(testStatisticsJson, RrdStatistics.class);
            // The parsed object's getMetric() feeds this builder's metricName field, matching the
            // copy constructor.
            this.metricName = orig.getMetric();
            this.unit = orig.getUnit();
            this.monthTotal = orig.getMonthTotal();
            this.weekTotal = orig.getWeekTotal();
            this.dayTotal = orig.getDayTotal();
        }



        public RrdStatisticsBuilder setMetricName(String metricName) {
            this.metricName = metricName;
            return this;
        }

        public RrdStatisticsBuilder setUnit(String unit) {
            this.unit = unit;
            return this;
        }

        public RrdStatisticsBuilder setMonthTotal(double monthTotal) {
            this.monthTotal = monthTotal;
            return this;
        }

        public RrdStatisticsBuilder setWeekTotal(double weekTotal) {
            this.weekTotal = weekTotal;
            return this;
        }

        public RrdStatisticsBuilder setDayTotal(double dayTotal) {
            this.dayTotal = dayTotal;
            return this;
        }

        @Override
        public RrdStatistics create() {
            // Passes the five fields straight through; none of them is validated or defaulted
            // here.
            return new RrdStatistics(
                    this.metricName,
                    this.unit,
                    this.monthTotal,
                    this.weekTotal,
                    this.dayTotal
            );
        }

        public String getMetricName() {
            return metricName;
        }

        public String getUnit() {
            return unit;
        }

        public double getMonthTotal() {
            return monthTotal;
        }

        public double getWeekTotal() {
            return weekTotal;
        }

        public double getDayTotal() {
            return dayTotal;
        }
    }

    @JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = GraphInfo.class)
    public static class GraphInfoBuilder extends BasicLdObjectBuilder<GraphInfo> {
        private String metric;
        private String period;
        private String description;
        private URI image;

        public GraphInfoBuilder() {
        }

        /**
         * Copies the four fields from orig; the URI is shared, not rebuilt.
         */
        public GraphInfoBuilder(GraphInfo orig) {
            this.metric = orig.getMetric();
            this.period = orig.getPeriod();
            this.description = orig.getDescription();
            this.image = orig.getImage();
        }

        public GraphInfoBuilder setMetric(String metric) {
            this.metric = metric;
            return this;
        }

        public GraphInfoBuilder setPeriod(String period) {
            this.period = period;
            return this;
        }

        public GraphInfoBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public GraphInfoBuilder setImage(URI image) {
            this.image = image;
            return this;
        }

        @Override
        public GraphInfo create() {
            return new GraphInfo(
                    this.metric,
                    this.period,
                    this.description,
                    this.image
            );
        }
        public String getMetric() {
            return metric;
        }
        public String getPeriod() {
            return period;
        }
        public String getDescription() {
            return description;
        }
        public URI getImage() {
            return image;
        }
    }
}
