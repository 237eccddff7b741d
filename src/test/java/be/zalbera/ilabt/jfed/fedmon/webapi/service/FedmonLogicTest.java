/*
 * Checks FedmonLogic's static scheduling helpers against fixed UTC instants. calc wraps
 * calculateResultNextRunAndExpire with the shared enabled instance, the given frequency and a
 * definition built per call with the given timeout, parsing both times from ISO strings. Tests
 * that need the current time install a fixed Clock time provider, and the After method resets the
 * Clock so no fixed time leaks into later tests.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** FedmonLogic's scheduling statics, for a five-field cron evaluated in UTC. */
public class FedmonLogicTest {
    /**
     * Shared by every test; tests that need it disabled make a changed copy through the builder.
     */
    private static final TestInstance INSTANCE = new TestInstanceBuilder().setId(1).setName("ping").setEnabled(true).create();
    private static final Frequency EVERY_5_MIN = new FrequencyBuilder().setId(1).setCron("*/5 * * * *").setDescription("every 5 minutes").create();

    private static TestDefinition definition(long maxTestDurationMs) {
        return new TestDefinitionBuilder().setId("ping").setMaxTestDurationMs(maxTestDurationMs).create();
    }

    private static Date at(String utc) {
        return Date.from(Instant.parse(utc));
    }

    /**
     * resultTime is the time the result reports and receivedTime is the time it reached the
     * service.
     */
    private static FedmonLogic.NextRunAndExpire calc(String resultTime, String receivedTime, Frequency frequency, long maxTestDurationMs) {
        return FedmonLogic.calculateResultNextRunAndExpire(at(resultTime), INSTANCE, frequency, definition(maxTestDurationMs), at(receivedTime));
    }

    @After
    public void resetClock() {
        Clock.reset();
    }

    @Test
    public void nextRunIsTheNextCronTimeAndExpireTwiceTheTimeoutLater() {
        // Next run is the first fire time after 10:02:30, 10:05; expire adds twice the 30-minute
        // timeout, giving 11:05.
        FedmonLogic.NextRunAndExpire r = calc("2026-03-01T10:02:30Z", "2026-03-01T10:03:00Z", EVERY_5_MIN, 30 * 60 * 1000);
        assertEquals(at("2026-03-01T10:05:00Z"), r.getNextRun());
        assertEquals(at("2026-03-01T11:05:00Z"), r.getExpire());
        // Strictly after: a result exactly on a fire time runs next at the following one.
        assertEquals(at("2026-03-01T10:10:00Z"), calc("2026-03-01T10:05:00Z", "2026-03-01T10:05:00Z", EVERY_5_MIN, 0).getNextRun());
        // The timeout is at least 10 minutes, so expire is at least 20 minutes after the next run.
        assertEquals(at("2026-03-01T10:25:00Z"), calc("2026-03-01T10:02:30Z", "2026-03-01T10:03:00Z", EVERY_5_MIN, 60 * 1000).getExpire());
        // A result time outside [received - 5 min, received + 2 min] is replaced by the received time.
        assertEquals(at("2026-03-01T10:35:00Z"), calc("2026-03-01T09:00:00Z", "2026-03-01T10:33:00Z", EVERY_5_MIN, 0).getNextRun());
        // 10:50 is 17 minutes after the 10:33 receipt, past the 2-minute allowance, so 10:33 is
        // used and the next fire time is 10:35.
        assertEquals(at("2026-03-01T10:35:00Z"), calc("2026-03-01T10:50:00Z", "2026-03-01T10:33:00Z", EVERY_5_MIN, 0).getNextRun());
    }

    @Test
    public void withoutAScheduleTheNextRunSortsAfterAnyRealRun() {
        // No frequency, a cron for February 31 and one for February 30 can never fire; all must
        // give a null expire and a next run far in the future.
        FedmonLogic.NextRunAndExpire none = calc("2026-03-01T10:02:30Z", "2026-03-01T10:03:00Z", null, 0);
        FedmonLogic.NextRunAndExpire feb31 = calc("2026-03-01T10:02:30Z", "2026-03-01T10:03:00Z", new FrequencyBuilder().setId(2).setCron("3 3 31 2 0").create(), 0);
        FedmonLogic.NextRunAndExpire feb30 = calc("2026-03-01T10:02:30Z", "2026-03-01T10:03:00Z", new FrequencyBuilder().setId(3).setCron("0 0 30 2 *").create(), 0);
        for (FedmonLogic.NextRunAndExpire never : new FedmonLogic.NextRunAndExpire[]{none, feb31, feb30}) {
            assertNull(never.getExpire());
            assertTrue(never.getNextRun().after(at("2100-01-01T00:00:00Z")));
        }
    }

    @Test
    public void mustRunNowOnlyForEnabledScheduledInstancesThatAreDue() {
        // Fixes the time at 10:00:00 UTC for every mustRunNow call below.
        Clock.set(new Clock.DefaultTestTimeProvider(at("2026-03-01T10:00:00Z").getTime()));
        TestInstanceStatisticsBuilder stats = new TestInstanceStatisticsBuilder().setTestInstanceId(1);
        // An instance with no next run recorded is due at once.
        assertTrue(FedmonLogic.mustRunNow(INSTANCE, EVERY_5_MIN, stats.create()));
        assertTrue(FedmonLogic.mustRunNow(INSTANCE, EVERY_5_MIN, stats.setNextRun(new Timestamp(at("2026-03-01T09:59:59Z").getTime())).create()));
        // A next run equal to the current time is not yet due; only one strictly earlier is.
        assertFalse(FedmonLogic.mustRunNow(INSTANCE, EVERY_5_MIN, stats.setNextRun(new Timestamp(at("2026-03-01T10:00:00Z").getTime())).create()));
        // Clears the shared builder's next run so the checks below test just one other condition
        // each.
        stats.setNextRun(null);
        assertFalse(FedmonLogic.mustRunNow(new TestInstanceBuilder(INSTANCE).setEnabled(false).create(), EVERY_5_MIN, stats.create()));
        // A null enabled flag is treated like false.
        assertFalse(FedmonLogic.mustRunNow(new TestInstanceBuilder(INSTANCE).setEnabled(null).create(), EVERY_5_MIN, stats.create()));
        assertFalse(FedmonLogic.mustRunNow(INSTANCE, null, stats.create()));
        assertFalse(FedmonLogic.mustRunNow(INSTANCE, new FrequencyBuilder().setId(2).setDescription("never").setCron("0 * * * *").create(), stats.create()));
    }

    @Test
    public void initNewResultFromTaskIsCreatedNowAndExpiresAfterTheNextRun() {
        Clock.set(new Clock.DefaultTestTimeProvider(at("2026-03-01T10:02:30Z").getTime()));
        // The clock is fixed at 10:02:30, so created is that time and expire is the next run,
        // 10:05, plus twice the 15-minute timeout: 10:35.
        Result r = FedmonLogic.initNewResultFromTask(new TaskBuilder().setId(7L).create(), INSTANCE, EVERY_5_MIN, definition(15 * 60 * 1000)).create();
        assertEquals(Long.valueOf(7), r.getTaskId());
        assertEquals(Integer.valueOf(1), r.getTestInstanceId());
        assertEquals(at("2026-03-01T10:02:30Z"), r.getCreated());
        assertEquals(at("2026-03-01T10:35:00Z"), r.getExpire());
        // The new result has not been stored yet, so it has no id.
        assertNull(r.getId());
    }
}
