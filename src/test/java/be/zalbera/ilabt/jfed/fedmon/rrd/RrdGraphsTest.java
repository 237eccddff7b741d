/*
 * Starts the Dropwizard service once for the class, with its RRD and graph directories inside a
 * new temporary directory, and drives it only over HTTP plus one direct SQL insert. Each test
 * creates a definition with rrd_* settings, a frequency row and an instance, then posts four
 * results one step apart, the last one step before NOW_S. It then checks the RRD file's last
 * update time, the PNGs linked from the last stored result, the instance's statistics and how many
 * open descriptors point at the RRD file. The client and the temporary directory are shared by all
 * tests and released in close.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.TestService;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.rrd4j.core.RrdDb;

import static org.junit.Assert.*;

/**
 * Results POSTed for the three kinds of test make and update their RRD files, draw their graphs,
 * link them in the stored result and store the statistics.
 */
public class RrdGraphsTest {
    /**
     * Static fields initialise in textual order, so DIR and GRAPHS must be declared before APP,
     * whose config overrides read them.
     */
    private static final File DIR = tempDir();
    private static final File GRAPHS = new File(DIR, "graphs");

    /**
     * One application serves every test in the class; rrdDir becomes DIR/rrd, which
     * assertRrdUpdated and openHandles read, and rrdGraphDir becomes GRAPHS, which assertGraphs
     * reads.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> APP = TestService.start(RrdGraphsTest.class,
            ConfigOverride.config("rrdDir", new File(DIR, "rrd").getPath()), ConfigOverride.config("rrdGraphDir", GRAPHS.getPath()));

    private static final Client CLIENT = ClientBuilder.newClient();
    private static final GenericType<Map<String, Object>> MAP = new GenericType<Map<String, Object>>() { };
    private static final long STEP_S = 300;
    /** Step-aligned, so each result fills exactly one RRD step. */
    private static final long NOW_S = System.currentTimeMillis() / 1000 / STEP_S * STEP_S;

    /**
     * Wraps the checked IOException because it is called from a static field initialiser, which
     * cannot throw one.
     */
    private static File tempDir() {
        try {
            return Files.createTempDirectory("RrdGraphsTest").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterClass
    public static void close() throws IOException {
        CLIENT.close();
        // Files.walk lists a directory before its contents; reverse order puts children first, so
        // each directory is already empty when it is deleted.
        Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    private static WebTarget target(String path) {
        return TestService.target(APP, CLIENT).path(path);
    }

    /**
     * Builds an absolute URI string, the base URL followed by the path, for the link fields of the
     * posted JSON.
     */
    private static String link(String path) {
        return APP.getConfiguration().getBaseUrl() + path;
    }

    /**
     * A string-typed definition parameter with a default; nodeLogin and listResources pass their
     * rrd_* settings this way, while aggregateStatus passes them as instance parameters.
     */
    private static Map<String, Object> param(String name, String defaultValue) {
        Map<String, Object> res = new HashMap<>();
        res.put("name", name);
        res.put("type", "string");
        res.put("defaultValue", defaultValue);
        return res;
    }

    /** A definition holding the given rrd_* defaults, and an instance of it; returns the instance id. */
    @SafeVarargs
    private static int testInstance(String id, Map<String, ?> instanceParams, Map<String, Object>... defParams) {
        // The definition's id and type are both the given id.
        Map<String, Object> def = new HashMap<>();
        def.put("id", id);
        def.put("type", id);
        def.put("maxTestDurationMs", 60000);
        def.put("parameters", Arrays.asList(defParams));
        assertEquals(200, target("testdefinition").request().post(Entity.json(def)).getStatus());

        // Each call inserts a new frequency row straight into the database, since the test reads
        // its id back with RETURNING.
        int frequencyId = APP.<FedmonWebApiServiceApplication>getApplication().getJdbi().withHandle(h -> h.createQuery(
                "INSERT INTO frequency (cron, description) VALUES (:cron, :description) RETURNING id")
                .bind("cron", "*/5 * * * *").bind("description", "every 5 minutes").mapTo(Integer.class).first());
        Map<String, Object> ti = new HashMap<>();
        ti.put("name", id + "-instance");
        ti.put("testDefinition", link("testdefinition/" + id));
        ti.put("enabled", true);
        ti.put("frequency", link("frequency/" + frequencyId));
        ti.put("parameters", instanceParams);
        // The response's id is read as an Integer from the generic map.
        return (Integer) target("testinstance").request().post(Entity.json(ti), MAP).get("id");
    }

    /** Posts a result for a new task, stepsAgo steps back; returns the stored result's sub-results. */
    private static Map<String, String> postResult(int ti, long stepsAgo, String summary, Map<String, String> results) {
        // Asks the service for one new task for the instance (stresstestCount 1) and takes the
        // first one returned.
        List<Map<String, Object>> tasks = target("task").queryParam("stresstestCount", 1).queryParam("testinstanceid", ti)
                .queryParam("runInfo", "RrdGraphsTest").request().post(Entity.json(""), new GenericType<List<Map<String, Object>>>() { });
        Map<String, Object> task = tasks.get(0);
        // The task is set to RUNNING with a PUT before its result is posted.
        task.put("state", "RUNNING");
        assertEquals(200, target("task/" + task.get("id")).request().put(Entity.json(task)).getStatus());
        Map<String, Object> result = new HashMap<>();
        result.put("testInstance", link("testinstance/" + ti));
        result.put("task", link("task/" + task.get("id")));
        // The created time is stepsAgo whole steps before NOW_S, converted to milliseconds;
        // stepsAgo 4 gives NOW_S minus 1200 s.
        result.put("created", RFC3339Util.dateToRFC3339String(new Date((NOW_S - stepsAgo * STEP_S) * 1000), false));
        result.put("summary", summary);
        result.put("results", results);
        Object id = target("result").request().post(Entity.json(result), MAP).get("id");
        // The stored result is read back by id; when it has no results map an empty map is
        // returned instead of null, as after nodeLogin's first result.
        Map<String, String> stored = (Map<String, String>) target("result/" + id).request().get(MAP).get("results");
        return stored == null ? new HashMap<>() : stored;
    }

    private static Map<String, Object> rrdStatistics(int ti) {
        // Returns null when the statistics carry no rrdStatistics, as listResources expects.
        return (Map<String, Object>) target("testinstancestatistics/" + ti).request().get(MAP).get("rrdStatistics");
    }

    /** Each of the result's graph links names a PNG drawn in the graph directory; returns how many. */
    private static int assertGraphs(Map<String, String> results, String dsBaseName) throws IOException {
        // Counts consecutive indexes from 0 and stops at the first missing key, so keys ending -0
        // and -1 give 2.
        int i = 0;
        for (; results.containsKey("graph-url-" + dsBaseName + "-" + i); i++) {
            String url = results.get("graph-url-" + dsBaseName + "-" + i);
            assertTrue(url, url.startsWith("http://localhost/graphs/graph-" + dsBaseName + "-"));
            // The PNG's file name is the part of the URL after the graphs prefix.
            File png = new File(GRAPHS, url.substring("http://localhost/graphs/".length()));
            assertTrue(url, png.isFile() && ImageIO.read(png).getWidth() > 500);
        }
        return i;
    }

    /** The RRD file was made and took the last result (one step ago) as its last update. */
    private static void assertRrdUpdated(String dsBaseName) throws IOException {
        try (RrdDb rrdDb = RrdDb.getBuilder().setPath(new File(DIR, "rrd/" + dsBaseName + ".rrd").getPath()).readOnly().build()) {
            // The last postResult in every test uses stepsAgo 1, so the expected last update is
            // NOW_S minus one step.
            assertEquals(NOW_S - STEP_S, rrdDb.getLastUpdateTime());
        }
    }

    /** How many of this JVM's open files are the RRD file. */
    private static long openHandles(String dsBaseName) throws IOException {
        // toRealPath resolves symbolic links in the temporary path so it can equal the targets
        // read from /proc/self/fd, which exists only on Linux; a descriptor that cannot be read
        // counts as no match.
        Path rrd = new File(DIR, "rrd/" + dsBaseName + ".rrd").toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(rrd);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static Map<String, String> map(String... keyValues) {
        Map<String, String> res = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            res.put(keyValues[i], keyValues[i + 1]);
        return res;
    }

    @Test
    public void nodeLogin() throws IOException {
        // Three gauges from 0 to 1 in a file named "login-" plus the instance id; the two RRAs
        // match the two graph links asserted below, the second with period 1w.
        int ti = testInstance("login", map(),
                param("rrd_enabled", "true"),
                param("rrd_ds", "DS:ok:GAUGE:<rrd.heartbeat>:0:1 DS:warn:GAUGE:<rrd.heartbeat>:0:1 DS:fail:GAUGE:<rrd.heartbeat>:0:1"),
                param("rrd_step", "5m"),
                param("rrd_rra", "RRA:MAX:0.5:1:1M RRA:MAX:0.5:1h:1w"));
        // The first result makes the RRD; links are added once it exists.
        assertTrue(postResult(ti, 4, "SUCCESS", map()).isEmpty());
        // These two FAILURE steps are what make the totals below 2 × 300 s = 600.
        postResult(ti, 3, "FAILURE", map());
        postResult(ti, 2, "FAILURE", map());
        Map<String, String> results = postResult(ti, 1, "WARNING", map());
        assertRrdUpdated("login-" + ti);
        assertEquals(2, assertGraphs(results, "login-" + ti));
        assertEquals("1w", results.get("graph-period-login-" + ti + "-1"));
        Map<String, Object> statistics = rrdStatistics(ti);
        assertEquals("failure", statistics.get("metric"));
        // rrd4j's TOTAL sums value times seconds: two failed steps of 300 s, in each window.
        assertEquals(Arrays.asList(600.0, 600.0, 600.0), Arrays.asList(statistics.get("dayTotal"), statistics.get("weekTotal"), statistics.get("monthTotal")));
        // Only the inserting handle of each of the 4 requests may stay open until it is collected.
        assertTrue(openHandles("login-" + ti) <= 4);
    }

    @Test
    public void listResources() throws IOException {
        // One free_all source plus a free_ and tota_ pair for each of the four suffixes: nine data
        // sources.
        StringBuilder ds = new StringBuilder("DS:free_all:GAUGE:<rrd.heartbeat>:0:U");
        for (String sub : new String[]{"ip4", "oflw", "raw", "vm"})
            ds.append(" DS:free_").append(sub).append(":GAUGE:<rrd.heartbeat>:0:U DS:tota_").append(sub).append(":GAUGE:<rrd.heartbeat>:0:U");
        // rrd_step given as plain seconds, 300, instead of "5m".
        int ti = testInstance("listResources", map(),
                param("rrd_enabled", "true"), param("rrd_ds", ds.toString()), param("rrd_step", "300"),
                param("rrd_rra", "RRA:AVERAGE:0.5:1:1d RRA:MIN:0.5:1:1d RRA:MAX:0.5:1:1d"));
        Map<String, String> results = null;
        // Posts results at 4, 3, 2 and 1 steps ago and keeps the last one; at stepsAgo 4 the
        // counts are 14, 4 available VMs of 8 and 6 available raw of 12.
        for (int stepsAgo = 4; stepsAgo > 0; stepsAgo--)
            results = postResult(ti, stepsAgo, "SUCCESS", map("count", "" + (10 + stepsAgo),
                    "countVmAvailable", "" + stepsAgo, "countVmTotal", "8", "countRawAvailable", "" + (10 - stepsAgo), "countRawTotal", "12"));
        // The files for this definition are named "resrc-" plus the instance id, not after the
        // definition id.
        assertRrdUpdated("resrc-" + ti);
        assertEquals(2, assertGraphs(results, "resrc-" + ti));
        assertTrue(results.get("graph-url-resrc-" + ti + "-1").endsWith("-detail-1d.png"));
        assertNull(rrdStatistics(ti));
    }

    @Test
    public void aggregateStatus() throws IOException {
        // The rrd settings are instance parameters here, with uptime_ and downtime_ prefixes that
        // give two separate RRD files; the definition holds only rrd_enabled.
        int ti = testInstance("aggregateStatus", map(
                "rrd_uptime_ds", "DS:uptime:GAUGE:<rrd.heartbeat>:0:U", "rrd_uptime_step", "5m", "rrd_uptime_rra", "RRA:MAX:0.5:1:1d",
                "rrd_downtime_ds", "DS:downtime:GAUGE:<rrd.heartbeat>:0:U", "rrd_downtime_step", "5m",
                "rrd_downtime_rra", "RRA:TOTAL:0.5:1:1M RRA:TOTAL:0.5:1h:1w"),
                param("rrd_enabled", "true"));
        postResult(ti, 4, "SUCCESS", map("okTimeMs", "600000"));
        // Without thisFailTimeMs the downtime is taken from the frequency, */5: 300000 ms.
        postResult(ti, 3, "FAILURE", map());
        postResult(ti, 2, "FAILURE", map("thisFailTimeMs", "120000"));
        // The final SUCCESS result is the one whose stored links are checked below.
        Map<String, String> results = postResult(ti, 1, "SUCCESS", map("okTimeMs", "60000"));
        assertRrdUpdated("uptime-" + ti);
        assertRrdUpdated("downtime-" + ti);
        assertEquals(1, assertGraphs(results, "uptime-" + ti));
        assertEquals(2, assertGraphs(results, "downtime-" + ti));
        Map<String, Object> statistics = rrdStatistics(ti);
        assertEquals("downtime", statistics.get("metric"));
        // milliseconds in the data source, seconds in the statistics
        double total = (300000.0 + 120000.0) / 1000 * STEP_S;
        // (300000 + 120000) / 1000 × 300 = 126000.0 in each of the three windows.
        assertEquals(Arrays.asList(total, total, total), Arrays.asList(statistics.get("dayTotal"), statistics.get("weekTotal"), statistics.get("monthTotal")));
        assertTrue(openHandles("downtime-" + ti) <= 4);
    }
}
