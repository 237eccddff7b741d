/*
 * Drives the service's REST API end to end through a JAX-RS client, covering frequencies, test
 * definitions, test instances, tasks, results, statistics and logs. It runs against a live
 * application and database prepared by TestService. A class-level setup puts three frequencies in
 * directly through the JDBI handle. It then creates a testbed, a server and a user over HTTP, and
 * every instance built by newInstance refers to them. Static helpers wrap requests as JSON maps,
 * resolve links whether they arrive as URIs or embedded objects, and create instances and tasks.
 * Server state persists across the tests of the class, so queries that count rows are narrowed by
 * a unique instance name or id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.*;

/**
 * The monitoring agents' flow (definitions, instances, tasks, results, statistics, logs) over HTTP.
 * Each test makes its own test instance, so none depends on another's data or order.
 */
public class MonitoringFlowTest {
    /**
     * Starts the service once for the whole class on the class's own database; the helpers below
     * read its configuration and JDBI from this rule.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> APP = TestService.start(MonitoringFlowTest.class);

    /**
     * One client shared by every test, closed once in close() after the class.
     */
    private static final Client CLIENT = ClientBuilder.newClient();
    /**
     * Type tokens that let the client read a JSON object, or a JSON array of objects, into generic
     * maps; the anonymous subclass keeps the type arguments at run time.
     */
    private static final GenericType<Map<String, Object>> OBJECT = new GenericType<Map<String, Object>>() { };
    private static final GenericType<List<Map<String, Object>>> LIST = new GenericType<List<Map<String, Object>>>() { };
    /**
     * Supplies the numeric suffix for definition names, so each newInstance call creates names
     * differing from every earlier call in this JVM.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    /**
     * Ids produced by the inserts in setUp; tests pass them to newInstance and compare them with
     * frequency links read back.
     */
    private static int everyFiveMinutes;
    private static int yearly;
    private static int never;
    /**
     * Id of the server created in setUp, which every instance's server parameter references.
     */
    private static int serverId;

    @BeforeClass
    public static void setUp() {
        // Nothing in the API writes frequencies: put them in through the service's own DBI.
        try (Handle h = APP.<FedmonWebApiServiceApplication>getApplication().getJdbi().open()) {
            // The first cron fires at each minute divisible by five; agentRound derives its
            // expected next run from it.
            everyFiveMinutes = addFrequency(h, "*/5 * * * *", "every 5 minutes");
            yearly = addFrequency(h, "0 0 1 1 *", "yearly");
            never = addFrequency(h, "3 3 31 2 0", "never");
        }
        // Created in dependency order: the server body references the testbed by id, so the
        // testbed must exist first.
        post("testbed", map("id", "wall1"));
        // id() widens the JSON number to long and the cast narrows it back to int for url() paths
        // and comparisons.
        serverId = (int) id(post("server", map("name", "wall1-am", "testbed", map("id", "wall1"))));
        post("user", map("id", "alice", "username", "alice", "authorityUrn", "urn:publicid:IDN+wall1+authority+cm"));
    }

    private static int addFrequency(Handle h, String cron, String description) {
        // RETURNING id makes the one statement both insert the row and yield its generated key,
        // which first() reads as an Integer.
        return h.createQuery("INSERT INTO frequency (cron, description) VALUES (:c, :d) RETURNING id")
                .bind("c", cron).bind("d", description).mapTo(Integer.class).first();
    }

    @AfterClass
    public static void close() {
        CLIENT.close();
    }

    private static WebTarget target(String path) {
        return TestService.target(APP, CLIENT).path(path);
    }

    private static String url(String path) {
        // Builds the absolute URI form the service uses for links, used in request bodies and
        // compared with returned @id values; it depends on baseUrl ending in a slash, as
        // TestService sets it.
        return APP.getConfiguration().getBaseUrl() + path;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        // Keys and values alternate, so map("a", 1, "b", null) yields {a=1, b=null}. HashMap
        // accepts the null value that parameterDefaults comparisons need. An odd argument count
        // throws ArrayIndexOutOfBoundsException.
        Map<String, Object> res = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            res.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return res;
    }

    private static Response send(String method, String path, Object body) {
        // Sends body as JSON under any HTTP method and returns the raw Response, so callers can
        // check error statuses themselves.
        return target(path).request().method(method, Entity.json(body));
    }

    private static Map<String, Object> post(String path, Object body) {
        Response r = send("POST", path, body);
        // The path is the assertion message, so a failing create names the resource involved.
        assertEquals(path, 200, r.getStatus());
        return r.readEntity(OBJECT);
    }

    private static Map<String, Object> get(String path) {
        // Unlike send, this typed get throws a WebApplicationException on a non-success status, so
        // tests that expect 404 use request().get() instead.
        return target(path).request().get(OBJECT);
    }

    private static String httpDate(Instant instant) {
        // Formats in UTC as day name, day, month, year, time and GMT, the HTTP date form the from
        // and till query parameters receive here.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(instant.atZone(ZoneOffset.UTC));
    }

    private static Instant time(Object rfc3339) {
        // Parses the ISO instant text the service returns, the same form Instant.toString writes;
        // a null value throws.
        return Instant.parse((String) rfc3339);
    }

    /** The id a link points to, whether written as a URI or as an embedded object. */
    private static long linkId(Object link) {
        if (link instanceof Map)
            return ((Number) ((Map<?, ?>) link).get("id")).longValue();
        return Long.parseLong(((String) link).substring(((String) link).lastIndexOf('/') + 1));
    }

    private static long id(Map<String, Object> obj) {
        // Reads through Number because the JSON reader may produce Integer or Long for the same
        // field.
        return ((Number) obj.get("id")).longValue();
    }

    /** A new definition with a "host" parameter beside server and user, and an enabled instance of it. */
    private static Map<String, Object> newInstance(int frequencyId) {
        // Gives names such as ping1, ping2, so definitions and instances from different tests
        // never collide in the shared database.
        String name = "ping" + COUNTER.incrementAndGet();
        // 30 * 60 * 1000 = 1,800,000 ms, a 30 minute timeout; the expire check in agentRound
        // depends on it.
        post("testdefinition", map("id", name, "type", "ping", "maxTestDurationMs", 30 * 60 * 1000,
                "parameters", Arrays.asList(
                        map("name", "server", "type", "server", "required", true),
                        map("name", "user", "type", "user", "required", true),
                        map("name", "host", "type", "string", "defaultValue", "localhost", "required", false))));
        // Parameters point at setUp's server and user by URI and override the host default with
        // example.org.
        return post("testinstance", map("name", name + "-wall1", "testDefinition", url("testdefinition/" + name),
                "testVersion", "v1", "enabled", true, "frequency", url("frequency/" + frequencyId),
                "parameters", map("server", url("server/" + serverId), "user", url("user/alice"), "host", "example.org")));
    }

    private static Map<String, Object> parameterDefaults(Map<String, Object> testDefinition) {
        Map<String, Object> res = new HashMap<>();
        // Maps each parameter name to its defaultValue, or to null where none was sent, so all
        // defaults compare as one map.
        for (Object p : (List<?>) testDefinition.get("parameters"))
            res.put((String) ((Map<?, ?>) p).get("name"), ((Map<?, ?>) p).get("defaultValue"));
        return res;
    }

    private static List<Map<String, Object>> createTasks(long testInstanceId) {
        // Asks for up to five due tasks for one instance on behalf of agent-1; the empty text body
        // only gives the POST an entity.
        Response r = target("task").queryParam("maxCount", 5).queryParam("runInfo", "agent-1")
                .queryParam("testinstanceid", testInstanceId).request().post(Entity.text(""));
        assertEquals(200, r.getStatus());
        return r.readEntity(LIST);
    }

    private static Map<String, Object> startTask(long testInstanceId) {
        List<Map<String, Object>> tasks = createTasks(testInstanceId);
        // A fresh, enabled instance is expected to yield exactly one task.
        assertEquals(1, tasks.size());
        Map<String, Object> task = tasks.get(0);
        // Sends the task back whole with only state changed, so the PUT carries every other field
        // as the service returned it.
        task.put("state", "RUNNING");
        Response r = send("PUT", "task/" + id(task), task);
        assertEquals(200, r.getStatus());
        // Returns the service's reply to the PUT rather than the local map, so callers see fields
        // the service filled in, such as deadline.
        return r.readEntity(OBJECT);
    }

    private static Response postResult(long taskId, long testInstanceId, Instant created, Map<String, Object> details) {
        // The task and the instance are referenced by URI, created is sent as Instant.toString
        // text, and the summary is always SUCCESS.
        return send("POST", "result", map("task", url("task/" + taskId), "testInstance", url("testinstance/" + testInstanceId),
                "created", created.toString(), "summary", "SUCCESS", "results", details));
    }

    @Test
    public void agentRound() {
        long ti = id(newInstance(everyFiveMinutes));
        Map<String, Object> task = startTask(ti);
        assertEquals("RUNNING", task.get("state"));
        assertEquals(ti, linkId(task.get("testInstance")));

        // Truncated to whole seconds so that equality with the value read back does not depend on
        // sub-second precision.
        Instant created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Response posted = postResult(id(task), ti, created, map("rtt", "12"));
        assertEquals(200, posted.getStatus());
        long resultId = id(posted.readEntity(OBJECT));

        // Only the result was posted, with no PUT to FINISHED, yet the task is expected finished
        // and linked to that result.
        Map<String, Object> finished = get("task/" + id(task));
        assertEquals("FINISHED", finished.get("state"));
        assertEquals(resultId, linkId(finished.get("result")));

        // */5: the first five-minute mark after the result; expire adds twice the 30 minute timeout.
        Instant nextRun = created.truncatedTo(ChronoUnit.HOURS);
        // Example: with created at 10:07:42, the loop starts at 10:00, moves to 10:05 (not after),
        // then stops at 10:10. That gives nextRun 10:10 and expire 11:10. A result exactly on a
        // mark, 10:10:00, yields 10:15 because isAfter is strict.
        while (!nextRun.isAfter(created))
            nextRun = nextRun.plus(5, ChronoUnit.MINUTES);
        Map<String, Object> stats = get("testinstancestatistics/" + ti);
        assertEquals(nextRun, time(stats.get("nextRun")));
        assertEquals(created, time(stats.get("lastRun")));
        // Two lastResults entries are expected for this single result; the loop checks that both
        // link to it and carry its created time.
        assertEquals(2, ((List<?>) stats.get("lastResults")).size());
        for (Object lastResult : (List<?>) stats.get("lastResults")) {
            assertEquals(resultId, linkId(((Map<?, ?>) lastResult).get("result")));
            assertEquals(created, time(((Map<?, ?>) lastResult).get("date")));
        }
        Map<String, Object> result = get("result/" + resultId);
        assertEquals(nextRun.plus(60, ChronoUnit.MINUTES), time(result.get("expire")));
        assertEquals("SUCCESS", result.get("summary"));
        assertEquals(map("rtt", "12"), result.get("results"));
    }

    @Test
    public void frequenciesListAndRead() {
        List<Map<String, Object>> all = target("frequency").request().get(LIST);
        // The count equals the three frequencies setUp inserted.
        assertEquals(3, all.size());
        Map<String, Object> f = get("frequency/" + everyFiveMinutes);
        assertEquals("*/5 * * * *", f.get("cron"));
        // @id carries the frequency's own absolute URI.
        assertEquals(url("frequency/" + everyFiveMinutes), f.get("@id"));
        assertEquals(404, target("frequency/999").request().get().getStatus());
    }

    @Test
    public void testDefinitionCreateListReadUpdate() {
        Map<String, Object> def = map("id", "tracert", "type", "traceroute", "maxTestDurationMs", 60000,
                "parameters", Arrays.asList(map("name", "server", "type", "server", "required", true),
                        map("name", "hops", "type", "int", "defaultValue", "30", "required", false)));
        post("testdefinition", def);
        Map<String, Object> read = get("testdefinition/tracert");
        assertEquals("traceroute", read.get("type"));
        assertEquals(url("testdefinition/tracert"), read.get("@id"));
        // server has no default, so it maps to null; the hops default is kept as the string "30".
        assertEquals(map("server", null, "hops", "30"), parameterDefaults(read));
        assertTrue(target("testdefinition").request().get(LIST).stream().anyMatch(d -> "tracert".equals(d.get("id"))));

        def.put("maxTestDurationMs", 120000);
        // The new list drops server; the read-back defaults show the list was replaced, not
        // merged.
        def.put("parameters", Arrays.asList(map("name", "hops", "type", "int", "defaultValue", "10", "required", false)));
        assertEquals(200, send("PUT", "testdefinition/tracert", def).getStatus());
        read = get("testdefinition/tracert");
        assertEquals(120000, read.get("maxTestDurationMs"));
        assertEquals(map("hops", "10"), parameterDefaults(read));
        // A body whose id is tracert, sent to the path of other, is refused with 400.
        assertEquals(400, send("PUT", "testdefinition/other", def).getStatus());
    }

    @Test
    public void testInstanceCreateSearchReadUpdateDelete() {
        Map<String, Object> created = newInstance(everyFiveMinutes);
        long ti = id(created);
        Map<String, Object> read = get("testinstance/" + ti);
        Map<?, ?> parameters = (Map<?, ?>) read.get("parameters");
        assertEquals("example.org", parameters.get("host"));
        assertEquals(serverId, linkId(parameters.get("server")));
        assertEquals(everyFiveMinutes, linkId(read.get("frequency")));

        String name = (String) created.get("name");
        // testname matches only this test's uniquely named instance; testbed narrows it by the
        // server's testbed, and an unknown testbed matches none.
        assertEquals(1, target("testinstance").queryParam("testname", name).request().get(LIST).size());
        assertEquals(1, target("testinstance").queryParam("testname", name).queryParam("testbed", "wall1").request().get(LIST).size());
        assertEquals(0, target("testinstance").queryParam("testname", name).queryParam("testbed", "other").request().get(LIST).size());

        // Edits the copy just read, so the PUT resends every field unchanged except enabled,
        // allowRestart and parameters.
        read.put("enabled", false);
        read.put("allowRestart", true);
        read.put("parameters", map("server", url("server/" + serverId), "user", url("user/alice"), "host", "example.net"));
        assertEquals(200, send("PUT", "testinstance/" + ti, read).getStatus());
        read = get("testinstance/" + ti);
        assertEquals(false, read.get("enabled"));
        assertEquals(true, read.get("allowRestart"));
        assertEquals("example.net", ((Map<?, ?>) read.get("parameters")).get("host"));
        // disabled=true and enabled=false both select the now disabled instance, while
        // enabled=true excludes it.
        assertEquals(1, target("testinstance").queryParam("testname", name).queryParam("disabled", "true").request().get(LIST).size());
        assertEquals(1, target("testinstance").queryParam("testname", name).queryParam("enabled", "false").request().get(LIST).size());
        assertEquals(0, target("testinstance").queryParam("testname", name).queryParam("enabled", "true").request().get(LIST).size());

        // Deletion returns 204 with no body, and the instance then reads as 404.
        assertEquals(204, target("testinstance/" + ti).request().delete().getStatus());
        assertEquals(404, target("testinstance/" + ti).request().get().getStatus());
    }

    @Test
    public void taskQueue() {
        long ti = id(newInstance(everyFiveMinutes));
        Map<String, Object> task = startTask(ti);
        long taskId = id(task);
        // One active task per instance: a second request hands out nothing; nor is any handed out for a "never" frequency.
        assertEquals(0, createTasks(ti).size());
        assertEquals(0, createTasks(id(newInstance(never))).size());
        // active=true lists the running task.
        assertTrue(target("task").queryParam("active", true).request().get(LIST).stream().anyMatch(t -> id(t) == taskId));
        // A PUT that sets FINISHED directly is refused with 400; agentRound finishes a task by
        // posting its result instead.
        assertEquals(400, send("PUT", "task/" + taskId, map("id", taskId, "state", "FINISHED", "deadline", task.get("deadline"))).getStatus());

        // A deadline moved into the past: POST /task/expired marks the task EXPIRED, and the instance is due again.
        task.put("deadline", Instant.now().minusSeconds(60).toString());
        assertEquals(200, send("PUT", "task/" + taskId, task).getStatus());
        List<Map<String, Object>> expired = target("task/expired").request().post(Entity.text(""), LIST);
        assertTrue(expired.stream().anyMatch(t -> id(t) == taskId && "EXPIRED".equals(t.get("state"))));
        // Once the task is expired, the statistics show no active task.
        assertNull(get("testinstancestatistics/" + ti).get("activeTask"));
        assertTrue(target("task").queryParam("expired", true).request().get(LIST).stream().anyMatch(t -> id(t) == taskId));
        assertEquals("EXPIRED", get("task/" + taskId).get("state"));
        // The same instance can be handed a new task again.
        assertEquals(1, createTasks(ti).size());

        // CANCELLED without a stop time: the stop time given in the reply is the one stored.
        Map<String, Object> cancelled = startTask(id(newInstance(everyFiveMinutes)));
        cancelled.put("state", "CANCELLED");
        // The stop value is taken from the PUT reply and then checked against a fresh read of the
        // task.
        Object stop = send("PUT", "task/" + id(cancelled), cancelled).readEntity(OBJECT).get("stop");
        assertNotNull(stop);
        assertEquals(time(stop), time(get("task/" + id(cancelled)).get("stop")));

        // Deleting the expired task returns 204, and the task then reads as 404.
        assertEquals(204, target("task/" + taskId).request().delete().getStatus());
        assertEquals(404, target("task/" + taskId).request().get().getStatus());
    }

    @Test
    public void resultReadAndSearch() {
        Map<String, Object> instance = newInstance(everyFiveMinutes);
        long ti = id(instance);
        long taskId = id(startTask(ti));
        Instant created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        long resultId = id(postResult(taskId, ti, created, map()).readEntity(OBJECT));

        Map<String, Object> result = get("result/" + resultId);
        assertEquals(created, time(result.get("created")));
        assertEquals(ti, linkId(result.get("testInstance")));
        // The result was posted with an empty results map and reads back with no results value.
        assertNull(result.get("results"));
        assertEquals(404, target("result/999").request().get().getStatus());

        // last: the latest result per instance, by any filter; history: the results of one instance.
        List<Map<String, Object>> last = target("result").queryParam("testname", instance.get("name")).queryParam("last", "true").request().get(LIST);
        assertEquals(1, last.size());
        assertEquals(resultId, id(last.get(0)));
        assertEquals(1, target("result").queryParam("testname", instance.get("name")).queryParam("summary", "SUCCESS").queryParam("enabled", "true").queryParam("last", "true").request().get(LIST).size());
        assertEquals(0, target("result").queryParam("testname", instance.get("name")).queryParam("summary", "FAILURE").queryParam("last", "true").request().get(LIST).size());
        List<Map<String, Object>> history = target("result").queryParam("testinstanceid", ti).request().get(LIST);
        assertEquals(1, history.size());
        assertEquals(resultId, id(history.get(0)));
        // A from bound one minute after created excludes the result, while a till bound one minute
        // after includes it.
        assertEquals(0, target("result").queryParam("testinstanceid", ti).queryParam("from", httpDate(created.plusSeconds(60))).request().get(LIST).size());
        assertEquals(1, target("result").queryParam("testinstanceid", ti).queryParam("till", httpDate(created.plusSeconds(60))).request().get(LIST).size());
        // A numeric last is refused with 400 when selecting by testname rather than by instance
        // id.
        assertEquals(400, target("result").queryParam("testname", instance.get("name")).queryParam("last", "5").request().get().getStatus());

        // A result for a task that is unknown, or already finished, is refused and not stored.
        assertEquals(409, postResult(9999, ti, created, map()).getStatus());
        assertEquals(409, postResult(taskId, ti, created, map()).getStatus());
        // The history still holds only the first result, and the task still links to it.
        assertEquals(1, target("result").queryParam("testinstanceid", ti).request().get(LIST).size());
        assertEquals(resultId, linkId(get("task/" + taskId).get("result")));

        // last=N in a history: the N newest results.
        List<Long> ids = new ArrayList<>(Arrays.asList(resultId));
        for (int i = 1; i <= 2; i++) {
            // stresstestCount=1 is expected to hand out a task even though the instance has just
            // run; get(0) fails if the list comes back empty.
            Map<String, Object> task = target("task").queryParam("stresstestCount", 1).queryParam("testinstanceid", ti)
                    .queryParam("runInfo", "agent-1").request().post(Entity.text(""), LIST).get(0);
            task.put("state", "RUNNING");
            assertEquals(200, send("PUT", "task/" + id(task), task).getStatus());
            // Adding 1 and 2 seconds to created makes each result strictly newer than the last,
            // which fixes the newest-first order checked below.
            ids.add(id(postResult(id(task), ti, created.plusSeconds(i), map()).readEntity(OBJECT)));
        }
        List<Map<String, Object>> newest = target("result").queryParam("testinstanceid", ti).queryParam("last", 2).request().get(LIST);
        // Expected newest first: the result from i=2, then the one from i=1.
        assertEquals(Arrays.asList(ids.get(2), ids.get(1)), Arrays.asList(id(newest.get(0)), id(newest.get(1))));
    }

    @Test
    public void statisticsSearchReadRestart() {
        // The yearly frequency keeps the instance from becoming due again soon after its first
        // run.
        long ti = id(newInstance(yearly));
        List<Map<String, Object>> found = target("testinstancestatistics").queryParam("testinstanceid", ti).request().get(LIST);
        assertEquals(1, found.size());
        // The new instance has no next run listed before its first task.
        assertNull(found.get(0).get("nextRun"));
        assertEquals(1, target("testinstancestatistics").queryParam("testinstanceid", ti).queryParam("enabled", "true").request().get(LIST).size());
        long taskId = id(startTask(ti));
        // The statistics' activeTask links the task just started.
        assertEquals(taskId, linkId(get("testinstancestatistics/" + ti).get("activeTask")));
        assertEquals(200, postResult(taskId, ti, Instant.now(), map()).getStatus());
        // Not due before its next run, so no task is handed out.
        assertEquals(0, createTasks(ti).size());

        // RESTART: a next run set in the past makes the instance due at once.
        Instant restart = Instant.now().minusSeconds(60).truncatedTo(ChronoUnit.SECONDS);
        // Only nextRun is sent; the check below shows that also sending lastRun is refused with
        // 400.
        Response put = send("PUT", "testinstancestatistics/" + ti, map("nextRun", restart.toString()));
        assertEquals(200, put.getStatus());
        assertEquals(restart, time(put.readEntity(OBJECT).get("nextRun")));
        // After the restart, nextrun=true lists this instance.
        assertEquals(1, target("testinstancestatistics").queryParam("testinstanceid", ti).queryParam("nextrun", "true").request().get(LIST).size());
        assertEquals(1, createTasks(ti).size());
        assertEquals(400, send("PUT", "testinstancestatistics/" + ti, map("nextRun", restart.toString(), "lastRun", restart.toString())).getStatus());
        assertEquals(404, target("testinstancestatistics/999").request().get().getStatus());
    }

    @Test
    public void logsCreateUpdateAppendRead() {
        long ti = id(newInstance(everyFiveMinutes));
        Map<String, Object> task = startTask(ti);
        long resultId = id(postResult(id(task), ti, Instant.now(), map()).readEntity(OBJECT));
        // A live text log linked to both the task and its result; the reply's content field gives
        // the URI for appending and reading.
        Map<String, Object> text = post("log", map("name", "stdout", "live", true, "mediaType", "TEXT",
                "task", url("task/" + id(task)), "result", url("result/" + resultId)));
        String content = "log/" + id(text) + "/content";
        assertEquals(url(content), text.get("content"));
        // A log with no content yet reads as 204 No Content.
        assertEquals(204, target(content).request().get().getStatus());
        // Each POST appends a line; the statuses of these two appends are not checked.
        target(content).request().post(Entity.text("line 1\n"));
        target(content).request().post(Entity.text("line 2\n"));
        Response read = target(content).request().get();
        assertEquals(MediaType.TEXT_PLAIN_TYPE, read.getMediaType());
        assertEquals("line 1\nline 2\n", read.readEntity(String.class));
        // Content of another media type is refused.
        assertEquals(400, target(content).request().post(Entity.entity("<p/>", MediaType.TEXT_HTML_TYPE)).getStatus());

        Instant stop = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Response updated = send("PUT", "log/" + id(text), map("id", id(text), "complete", true, "stopTime", stop.toString()));
        assertEquals(200, updated.getStatus());
        Map<String, Object> log = get("log/" + id(text));
        assertEquals(true, log.get("complete"));
        assertEquals(stop, time(log.get("stopTime")));
        assertEquals("stdout", log.get("name"));
        assertEquals(id(task), linkId(log.get("task")));
        assertEquals(resultId, linkId(log.get("result")));
        // size counts bytes: two 7-byte lines, 7 + 7 = 14.
        assertEquals(14, ((Number) log.get("size")).intValue());
        // Once complete, the log refuses further content and cannot be set back to incomplete.
        assertEquals(400, target(content).request().post(Entity.text("late")).getStatus());
        assertEquals(400, send("PUT", "log/" + id(text), map("id", id(text), "complete", false)).getStatus());

        // A binary log with no task or result link.
        Map<String, Object> binary = post("log", map("name", "capture", "live", false, "mediaType", "BINARY"));
        // An update sent to one log's path changes no other log.
        assertEquals(400, send("PUT", "log/" + id(binary), map("id", id(text), "name", "stdout")).getStatus());
        // The bytes include zero, 0xff, line feed and carriage return, so any text decoding or
        // newline change would break the round trip.
        byte[] bytes = {0, 1, (byte) 0xff, 10, 13};
        // Appending content returns 204, and reading it back gives the octet-stream type and the
        // same bytes.
        assertEquals(204, target("log/" + id(binary) + "/content").request().post(Entity.entity(bytes, MediaType.APPLICATION_OCTET_STREAM_TYPE)).getStatus());
        Response readBinary = target("log/" + id(binary) + "/content").request().get();
        assertEquals(MediaType.APPLICATION_OCTET_STREAM_TYPE, readBinary.getMediaType());
        assertArrayEquals(bytes, readBinary.readEntity(byte[].class));
        assertEquals(404, target("log/999").request().get().getStatus());
    }
}
