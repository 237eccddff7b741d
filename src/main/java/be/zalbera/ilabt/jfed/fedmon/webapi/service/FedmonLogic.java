/*
 * Holds the scheduling helpers for test runs. They compute when a test instance next runs and when
 * its result expires from a cron frequency, prefill a result builder for a task, build external
 * read URLs from configuration, and decide whether a test instance is due.
 * calculateResultNextRunAndExpire does the main work: it pulls a suspicious result time back to
 * the receive time, evaluates the cron line in UTC, and sets expiry past the next run by twice the
 * test timeout, with a floor of ten minutes. Every case without a usable schedule returns the
 * shared never value. The current time comes from Clock.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.spring_helpers.CronSequenceGenerator;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FedmonLogic {
    private final static Logger LOG = LoggerFactory.getLogger(FedmonLogic.class);

    public static class NextRunAndExpire {
        private final Timestamp expire;
        private final Timestamp nextRun;

        public NextRunAndExpire(Timestamp expire, Timestamp nextRun) {
            this.expire = expire;
            this.nextRun = nextRun;
        }

        public Timestamp getExpire() {
            return expire;
        }

        public Timestamp getNextRun() {
            return nextRun;
        }
    }


    private static final Timestamp farFuture = new Timestamp(5470023680000L);
    /**
     * Shared result for every case without a schedule: expire is null and nextRun is the fixed
     * farFuture instant; both fields are final, so sharing one instance is harmless.
     */
    private static final NextRunAndExpire never = new NextRunAndExpire(null, farFuture);
    public static NextRunAndExpire calculateResultNextRunAndExpire(final Result result, final TestInstance testInstance, final Frequency testInstanceFrequency, final TestDefinition testDefinition, final Date resultReceivedDate) {
        // Uses the result's creation time as the moment to schedule from.
        return calculateResultNextRunAndExpire(result.getCreated(), testInstance, testInstanceFrequency, testDefinition, resultReceivedDate);
    }
    public static NextRunAndExpire calculateResultNextRunAndExpire(Date resultTimestamp, final TestInstance testInstance, final Frequency testInstanceFrequency, final TestDefinition testDefinition, final Date resultReceivedDate) {
        // The two null checks run before the frequency checks, so a missing instance or definition
        // throws even when the frequency is null; resultReceivedDate must also be non-null because
        // it is dereferenced below.
        if (testInstance == null) throw new IllegalArgumentException("result TestInstance must be non null");
        if (testDefinition == null) throw new IllegalArgumentException("result TestDefinition must be non null");
        if (testInstanceFrequency == null) {
            LOG.debug("TestInstance has no frequency: will assume no nextRun and no expire. ti=" + testInstance.getName() + " id=" + testInstance.getId());
            return never;
        }
        String cronline = testInstanceFrequency.getCron();
        if (cronline == null) {
            LOG.debug("TestInstance frequency has no cron: will assume no nextRun and no expire. ti=" + testInstance.getName() + " id=" + testInstance.getId());
            return never;
        }

        //make sure resultTimestamp is a safe value (it must be between the last 5 minutes and 2 minutes from the future (to account for some clock issues)
        Date pastDate = new Date(resultReceivedDate.getTime() - (1000*60*5));
        // Window example: received at 12:00:00 accepts times from 11:55:00 through 12:02:00; a
        // result stamped 12:03:00, or a null time, is scheduled from 12:00:00 instead.
        Date futureDate = new Date(resultReceivedDate.getTime() + (1000*60*2));
        if (resultTimestamp == null || (resultTimestamp.after(futureDate)) || resultTimestamp.before(pastDate)) {
            LOG.warn("Received result has a suspicious date: "+resultTimestamp);
            resultTimestamp = resultReceivedDate;
        }

        // Only this exact text after trimming is caught here; other cron lines that never fire
        // reach the generator and depend on the catch below.
        if (cronline.trim().equals("3 3 31 2 0")) {
            //this cron expression never fires, but it may throw an exception when calling next(...)
            return never;
        }

        Date nextRun;
        try {
            // Prefixing "0 " supplies the seconds field, so cronline must hold the remaining five
            // fields, and matches are computed in UTC.
            CronSequenceGenerator cronSequenceGenerator = new CronSequenceGenerator("0 "+cronline, TimeZone.getTimeZone("UTC"));
            nextRun = cronSequenceGenerator.next(resultTimestamp);
        } catch(IllegalStateException e) {
            LOG.warn("Error finding next cron sequence date. Assuming the expression has no next date. (Because this occurs for example for February 31)");
            return never;
        }
        if (nextRun == null) {
            LOG.warn("Error finding next cron sequence date. Assuming the expression has no next date.");
            return never;
        }

        // A definition timeout under ten minutes is raised to ten, for example 3 minutes gives
        // expire = nextRun + 20 min and 30 minutes gives nextRun + 60 min.
        long timeoutMs = testDefinition.getMaxTestDurationMs();
        if (timeoutMs < 1000*60*10) {
            timeoutMs = 1000*60*10;
        }

        final Timestamp expire = new Timestamp(nextRun.getTime() + (2 * timeoutMs));
        return new NextRunAndExpire(expire, new Timestamp(nextRun.getTime()));
    }

    /**
     * create a new result object as much as possible initialized. Id and testResults are not yet set.
     * @param task The task for which to create the result
     * @param testInstance the test instance to which the task belongs
     * @param testInstanceFrequency the frequency of that test instance
     * @param testDefinition the test definition of that test instance
     * @return ResultBuilder,
     *      NOT YET READY: you still need to set the testResults and id.
     */
    public static ResultBuilder initNewResultFromTask(@Nonnull Task task, @Nonnull TestInstance testInstance, @Nullable Frequency testInstanceFrequency, @Nonnull TestDefinition testDefinition) {
        // The same now is passed as both result time and receive time, so the suspicious-date
        // fallback never applies here.
        Timestamp now = new Timestamp(Clock.currentTimeMillis());
        NextRunAndExpire nextRunAndExpire = calculateResultNextRunAndExpire(now, testInstance, testInstanceFrequency, testDefinition, now);
        // The expire can be null when no schedule applies; the task's second argument is passed as
        // null.
        return new ResultBuilder()
                .setId(null)
                .setTask(task.getId(), null)
                .setCreated(now)
                .setExpire(nextRunAndExpire.getExpire())
                .setResults(new HashMap<>())
                .setTestInstance(testInstance);
    }



    /**
     * Path example: a base URL with path "api" gives "/api/" after the double-slash collapse, then
     * with object name "x" and pathEnd "1" becomes "/api/x/1"; an empty base path collapses "//"
     * to "/".
     */
    public static URIBuilder getFedmonExternalReadUriBuilder(final Properties config, final Class<? extends JsonLdObjectWithUri> objectClass, final String pathEnd) {
        String urlObjectName = JsonLdObjectsMetaData.getUrlObjectName(objectClass);
        // This check runs only when assertions are enabled.
        assert(urlObjectName != null);
        String baseUrl = config.getProperty("fedmon_origins_external_url_read_base");
        if (baseUrl == null)
            throw new RuntimeException("fedmon_origins_external_url_read_base config option not set");
        try {
            URIBuilder builder = new URIBuilder(baseUrl);
            String basePath = ("/"+builder.getPath()+"/").replaceAll("//", "/");
            String fullPath = basePath + urlObjectName+"/"+pathEnd;
            builder.setPath(fullPath);
            return builder;
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invallid URL in configuration: \""+baseUrl+"\"", e);
        }
    }


    public static boolean mustRunNow(final TestInstance testInstance, final Frequency frequency, final TestInstanceStatistics testInstanceStatistics) {
        // A null enabled value is also treated as disabled, because null is not Boolean.TRUE.
        if (testInstance.getEnabled() != Boolean.TRUE)
            return false; //not enabled -> never run

        if (frequency == null)
            return false; //no frequency assume "never run"
        if (frequency.isNever())
            return false;


        // testInstanceStatistics must be non-null; a nextRun equal to the current millisecond is
        // not yet due, because the comparison is strictly earlier.
        if (testInstanceStatistics.getNextRun() != null) {
            long next = testInstanceStatistics.getNextRun().getTime();
            return (next < Clock.currentTimeMillis());
        }

        //next run not set, then assume we must run now
        return true;
    }
}
