/*
 * Holds the run statistics of one test instance and maps them to and from JSON-LD with Jackson. It
 * carries the test instance and active task as links, the next and last run times, the most recent
 * result per filter, RRD metric totals and a list of graph descriptions. The constructor is the
 * Jackson entry point: it receives lastResults as a collection and stores them in a map keyed by
 * filter, and getLastResultInfos turns that map back into the lastResults collection when the
 * object is written. Links to the test instance, task and result are always written as links
 * rather than embedded objects, and are read back through dedicated deserializers. The three
 * nested types are small value objects, and every toString renders the object as pretty-printed
 * JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "testinstancestatistics",
        builderClass = TestInstanceStatisticsBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.FOREIGN)
public class TestInstanceStatistics extends ForeignIdObject {
    /**
     * Also used by LastResultInfo and GraphInfo, whose toString methods log through this logger;
     * RrdStatistics declares its own.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceStatistics.class);

    private final TestInstance testInstance;
    private final Timestamp nextRun;
    private final Timestamp lastRun;
    /**
     * Keyed by LastResultInfo.getFilter(); the convenience getters below look up the keys "any"
     * and "anyButCancelled". It is null, not empty, when no lastResults were given, so that the
     * property is left out of the output.
     */
    private final Map<String, LastResultInfo> lastResultInfoByFilter;
    private final Task activeTask;
    private final RrdStatistics rrdStatistics;
    private final List<GraphInfo> graphInfo;

    /**
     * Jackson calls this constructor with the JSON property values; every argument may be null.
     */
    @JsonCreator
    TestInstanceStatistics(
            @JsonProperty("testInstance")TestInstance testInstance,
            @JsonProperty("nextRun")Timestamp nextRun,
            @JsonProperty("lastRun")Timestamp lastRun,
            @JsonProperty("lastResults")Collection<LastResultInfo> lastResultInfoList,
            @JsonProperty("activeTask") Task activeTask,
            @JsonProperty("rrdStatistics")RrdStatistics rrdStatistics,
            @JsonProperty("graphInfo")List<GraphInfo> graphInfo,
            @JsonProperty("@id")URI uri) {
        // The URI becomes the object's id and is stored by the superclass; equals and hashCode
        // read it back through the inherited uri field.
        super(uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
        this.testInstance = testInstance;
        this.nextRun = nextRun;
        this.lastRun = lastRun;
        this.activeTask = activeTask;
        this.rrdStatistics = rrdStatistics;
        // The copy means later changes to the caller's list don't reach this object, and the
        // wrapper makes the list read-only; a null list stays null so that it is omitted when
        // serialized.
        this.graphInfo = graphInfo == null ? null : Collections.unmodifiableList(new ArrayList<>(graphInfo));
        // A linked test instance must carry an id, because it is written only as a link. The
        // message calls getId() only when the check fails, which can only happen when testInstance
        // is non-null. These asserts run only with assertions enabled.
        assert testInstance == null || testInstance.getId() != null : "testInstance == null -> " + (testInstance == null) + "   <->   testInstance.getId() ->" + testInstance.getId();
        assert activeTask == null || activeTask.getId() != null : "activeTask == null -> " + (activeTask == null) + "   <->   activeTask.getId() ->" + activeTask.getId();

        // lastResults is received as a collection, but is stored by filter for easy lookup
        Map<String, LastResultInfo> lastResultInfoByFilter = lastResultInfoList == null ? null : new HashMap<>();
        if (lastResultInfoList != null) {
            for (LastResultInfo lastResultInfo : lastResultInfoList) {
                // With assertions disabled, a null element fails on the getFilter() call below
                // with a NullPointerException.
                assert lastResultInfo != null;
                lastResultInfoByFilter.put(lastResultInfo.getFilter(), lastResultInfo);
            }
        }
        this.lastResultInfoByFilter = lastResultInfoByFilter;
    }

    // Never embed the parent link
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    TestInstance getTestInstance() {
        // Jackson reads this package-private getter for the "testInstance" property, and the
        // serializer writes only a link to the test instance, never its full content.
        assert testInstance == null || testInstance.getId() != null : "testInstance == null -> " + (testInstance == null) + "   <->   testInstance.getId() ->" + testInstance.getId();
        return testInstance;
    }

    @JsonIgnore
    public Integer getTestInstanceId() {
        // Excluded from JSON; gives callers the id without exposing the linked object, and null
        // when no test instance is linked.
        return testInstance == null ? null : testInstance.getId();
    }

    @JsonIgnore
    public URI getTestInstanceUri() {
        return testInstance == null ? null : testInstance.getUri();
    }

    /**
     * Written and read as RFC 3339 text through the project's timestamp serializers, not as
     * Jackson's default epoch number.
     */
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getNextRun() {
        return nextRun;
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getLastRun() {
        return lastRun;
    }

    @JsonProperty
    public RrdStatistics getRrdStatistics() {
        return rrdStatistics;
    }

    @JsonProperty("lastResults")
    public Collection<LastResultInfo> getLastResultInfos() {
        // Serialized as the "lastResults" array. values() is a view backed by the map, so its
        // order follows HashMap iteration and not the order of the constructor's input.
        return lastResultInfoByFilter == null ? null : lastResultInfoByFilter.values();
    }

    @JsonIgnore
    public Map<String, LastResultInfo> getLastResultInfoByFilter() {
        // Returns the internal map itself, not a copy.
        return lastResultInfoByFilter;
    }

    @JsonIgnore
    public LastResultInfo getLastResultInfo(String filter) {
        return lastResultInfoByFilter == null ? null : lastResultInfoByFilter.get(filter);
    }

    /**
     * Returns null in three cases: there is no map, no entry exists for the filter, or the entry
     * has no result.
     */
    @JsonIgnore
    public Long getLastResultId(String filter) {
        if (lastResultInfoByFilter == null)
            return null;
        LastResultInfo info = lastResultInfoByFilter.get(filter);
        if (info == null)
            return null;
        return info.getResultId();
    }

    @JsonIgnore
    public LastResultInfo getLastResultInfo() {
        // "any" is the filter key for the most recent result of any kind.
        return getLastResultInfo("any");
    }
    @JsonIgnore
    public Long getLastResultId() {
        return getLastResultId("any");
    }

    @JsonIgnore
    public LastResultInfo getLastResultExcludingCancelledInfo() {
        // "anyButCancelled" is the filter key for the most recent result that was not cancelled.
        return getLastResultInfo("anyButCancelled");
    }
    @JsonIgnore
    public Long getLastResultExcludingCancelledId() {
        return getLastResultId("anyButCancelled");
    }

    @JsonIgnore
    public Long getActiveTaskId() {
        // Only the id is exposed; the Task object is reached only through the package-private
        // getter used by Jackson.
        return activeTask == null ? null : activeTask.getId();
    }
    @JsonIgnore
    public URI getActiveTaskUri() {
        return activeTask == null ? null : activeTask.getUri();
    }

    // Never embed the child link
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TaskDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    Task getActiveTask() {
        // The serializer writes the task as a link only, so the assertion makes sure an id is
        // present to build it from.
        assert activeTask == null || activeTask.getId() != null : "activeTask == null -> " + (activeTask == null) + "   <->   activeTask.getId() ->" + activeTask.getId();
        return activeTask;
    }

    @JsonProperty
    public List<GraphInfo> getGraphInfo() {
        return graphInfo;
    }

    /**
     * Compares uri, nextRun, lastRun, the lastResults map and the active task's id. The
     * testInstance, rrdStatistics and graphInfo fields play no part, and two different Task
     * objects with the same id count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestInstanceStatistics that = (TestInstanceStatistics) o;

        if (lastResultInfoByFilter != null ? !lastResultInfoByFilter.equals(that.lastResultInfoByFilter) : that.lastResultInfoByFilter != null)
            return false;
        if (getActiveTaskId() != null ? !getActiveTaskId().equals(that.getActiveTaskId()) : that.getActiveTaskId() != null)
            return false;
        if (lastRun != null ? !lastRun.equals(that.lastRun) : that.lastRun != null) return false;
        if (nextRun != null ? !nextRun.equals(that.nextRun) : that.nextRun != null) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects always produce equal hashes.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (nextRun != null ? nextRun.hashCode() : 0);
        result = 31 * result + (lastRun != null ? lastRun.hashCode() : 0);
        result = 31 * result + (lastResultInfoByFilter != null ? lastResultInfoByFilter.hashCode() : 0);
        result = 31 * result + (getActiveTaskId() != null ? getActiveTaskId().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Builds a new ObjectMapper on each call, and that mapper applies the same Jackson
        // annotations as the API output. A serialization failure is logged and returned as the
        // text instead of being thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting TestInstanceStatistics " + getTestInstanceId() + " to JSON", e);
            return "Exception converting TestInstanceStatistics " + getTestInstanceId() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * The most recent result for one filter: the filter key, the result's date and a link to the
     * Result. It has no id or URI of its own and is always written inside its parent.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @JsonLdObjectsMetaData.JsonLdObjectInfo(
            pathName = "lastResultInfo",
            builderClass = TestInstanceStatisticsBuilder.LastResultInfoBuilder.class,
            idType = JsonLdObjectsMetaData.IdType.NONE,
            uriType = JsonLdObjectsMetaData.UriType.NONE)
    public static class LastResultInfo extends BasicLdObject {
        private final String filter;
        private final Timestamp date;
        private final Result result;

        @JsonCreator
        public LastResultInfo(
                @JsonProperty("filter") String filter,
                @JsonProperty("date") Timestamp date,
                @JsonProperty("result") Result result) {
            super();
            this.filter = filter;
            this.date = date;
            this.result = result;
            // The result is written only as a link, so a result without an id could not be
            // serialized.
            assert result == null || result.getId() != null;
        }

        @JsonProperty
        public String getFilter() {
            return filter;
        }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getDate() {
            return date;
        }

        // Never embed the child link
        @JsonProperty
        @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
        Result getResult() {
            // Jackson reads this package-private getter, and the result is written as a link,
            // never embedded.
            assert result == null || result.getId() != null;
            return result;
        }

        @JsonIgnore
        public Long getResultId() {
            return result == null ? null : result.getId();
        }

        @JsonIgnore
        public URI getResultUri() {
            return result == null ? null : result.getUri();
        }

        /**
         * Compares date, filter, and the result by its id only, so two Result objects with the
         * same id are equal here. Two results that both lack an id also count as equal, but a
         * missing result never equals a present one.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LastResultInfo that = (LastResultInfo) o;

            if (date != null ? !date.equals(that.date) : that.date != null) return false;
            if (filter != null ? !filter.equals(that.filter) : that.filter != null) return false;
            if (result != null) {
                if (that.result == null)
                    return false;
                if (result.getId() == null) {
                    if (that.result.getId() != null)
                        return false;
                } else {
                    if (that.result.getId() == null)
                        return false;
                    if (!result.getId().equals(that.result.getId()))
                        return false;
                }
            } else {
                if (that.result != null)
                    return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // The result id is mixed in only when present, which matches equals: objects that
            // equal each other either both have an id or both lack one, so they hash alike.
            int result1 = filter != null ? filter.hashCode() : 0;
            result1 = 31 * result1 + (date != null ? date.hashCode() : 0);
            if (result != null && result.getId() != null) {
                result1 = 31 * result1 + result.getId().hashCode();
            }
            return result1;
        }

        @Override
        public String toString() {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting LastResultInfo to JSON", e);
                return "Exception converting LastResultInfo to JSON: " + e.getMessage();
            }
        }
    }

    /**
     * Describes one graph: the metric it plots, the period it covers, a description and the image
     * URI. It has no id or URI of its own.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @JsonLdObjectsMetaData.JsonLdObjectInfo(
            pathName = "rrdStatistics",
            builderClass = TestInstanceStatisticsBuilder.GraphInfoBuilder.class,
            idType = JsonLdObjectsMetaData.IdType.NONE,
            uriType = JsonLdObjectsMetaData.UriType.NONE)
    public static class GraphInfo extends BasicLdObject {
        private final String metric;
        private final String period;
        private final String description;
        private final URI image;

        @JsonCreator
        public GraphInfo(
                @JsonProperty("metric")String metric,
                @JsonProperty("period")String period,
                @JsonProperty("description")String description,
                @JsonProperty("image")URI image) {
            super();
            this.metric = metric;
            this.period = period;
            this.description = description;
            this.image = image;
        }

        @JsonProperty
        public String getMetric() {
            return metric;
        }

        @JsonProperty
        public String getPeriod() {
            return period;
        }

        @JsonProperty
        public String getDescription() {
            return description;
        }

        @JsonProperty
        public URI getImage() {
            return image;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GraphInfo graphInfo = (GraphInfo) o;

            // All four fields take part, each compared null-safely.
            if (description != null ? !description.equals(graphInfo.description) : graphInfo.description != null)
                return false;
            if (image != null ? !image.equals(graphInfo.image) : graphInfo.image != null) return false;
            if (metric != null ? !metric.equals(graphInfo.metric) : graphInfo.metric != null) return false;
            if (period != null ? !period.equals(graphInfo.period) : graphInfo.period != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, folded with the usual multiply-by-31 pattern.
            int result = metric != null ? metric.hashCode() : 0;
            result = 31 * result + (period != null ? period.hashCode() : 0);
            result = 31 * result + (description != null ? description.hashCode() : 0);
            result = 31 * result + (image != null ? image.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting GraphInfo to JSON", e);
                return "Exception converting GraphInfo to JSON: " + e.getMessage();
            }
        }
    }

    /**
     * RRD totals for one metric in a given unit over the last month, week and day. The totals are
     * primitive doubles, so they can never be null and are always written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @JsonLdObjectsMetaData.JsonLdObjectInfo(
            pathName = "rrdStatistics",
            builderClass = TestInstanceStatisticsBuilder.RrdStatisticsBuilder.class,
            idType = JsonLdObjectsMetaData.IdType.NONE,
            uriType = JsonLdObjectsMetaData.UriType.NONE)
    public static class RrdStatistics extends BasicLdObject {
        /**
         * Shadows the outer LOG, so this class's errors are logged under the RrdStatistics name.
         */
        private static final Logger LOG = LoggerFactory.getLogger(RrdStatistics.class);
        private final String metric;
        private final String unit;
        private final double monthTotal;
        private final double weekTotal;
        private final double dayTotal;

        @JsonCreator
        public RrdStatistics(
                @JsonProperty("metric")String metric,
                @JsonProperty("unit")String unit,
                @JsonProperty("monthTotal")double monthTotal,
                @JsonProperty("weekTotal")double weekTotal,
                @JsonProperty("dayTotal")double dayTotal) {
            super();
            this.metric = metric;
            this.unit = unit;
            this.monthTotal = monthTotal;
            this.weekTotal = weekTotal;
            this.dayTotal = dayTotal;
        }

        @JsonProperty
        public String getMetric() {
            return metric;
        }

        @JsonProperty
        public String getUnit() {
            return unit;
        }

        @JsonProperty
        public double getMonthTotal() {
            return monthTotal;
        }

        @JsonProperty
        public double getWeekTotal() {
            return weekTotal;
        }

        @JsonProperty
        public double getDayTotal() {
            return dayTotal;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RrdStatistics that = (RrdStatistics) o;

            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This
            // matches the bit patterns that hashCode hashes through doubleToLongBits.
            if (Double.compare(that.dayTotal, dayTotal) != 0) return false;
            if (Double.compare(that.monthTotal, monthTotal) != 0) return false;
            if (Double.compare(that.weekTotal, weekTotal) != 0) return false;
            if (metric != null ? !metric.equals(that.metric) : that.metric != null) return false;
            if (unit != null ? !unit.equals(that.unit) : that.unit != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            result = metric != null ? metric.hashCode() : 0;
            result = 31 * result + (unit != null ? unit.hashCode() : 0);
            // Each double's 64 bits are folded into an int by XOR-ing the high half onto the low
            // half. For example, 1.0 has bits 0x3FF0000000000000 and folds to 0x3FF00000.
            temp = Double.doubleToLongBits(monthTotal);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(weekTotal);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(dayTotal);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            // Like the other toString methods here, this one returns a pretty-printed JSON string,
            // or an error message if conversion fails.
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting RrdStatistics to JSON", e);
                return "Exception converting RrdStatistics to JSON: " + e.getMessage();
            }
        }


    }
}
