/*
 * Tests the server-glimpse and GUI-configuration endpoints of a running service over HTTP. Each
 * test first creates servers through POST server. The glimpse test then stores glimpses with PUTs
 * and reads them back in two layouts, chosen by the User-Agent header. The GUI test writes config
 * sets and their authority mappings straight into the database through JDBI, builds resources,
 * classes and mappings through the API, and then queries guiconfig. All requests share one JAX-RS
 * client, and links are built from and compared against the configured base URL.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.TestService;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.*;

public class GlimpseAndGuiConfigTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> APP = TestService.start(GlimpseAndGuiConfigTest.class);

    /**
     * Shared by every request and closed in close once all tests have run.
     */
    private static final Client CLIENT = ClientBuilder.newClient();
    /**
     * The anonymous subclass keeps the type argument at runtime, so a JSON object can be read as a
     * Map of String to Object.
     */
    private static final GenericType<Map<String, Object>> MAP = new GenericType<Map<String, Object>>() { };
    private static final GenericType<List<Map<String, Object>>> LIST = new GenericType<List<Map<String, Object>>>() { };

    @AfterClass
    public static void close() {
        CLIENT.close();
    }

    private static WebTarget target(String path) {
        return TestService.target(APP, CLIENT).path(path);
    }

    private static String base() {
        return APP.getConfiguration().getBaseUrl();
    }

    /**
     * The name is pasted into the JSON unescaped, so it must hold no quote. For "glimpse1" the
     * body is {"name":"glimpse1","testbed":"<base>testbed/tb-glimpse1"}. The id comes back as an
     * Integer because Jackson reads small JSON numbers in an untyped map that way.
     */
    private static int newServer(String name) {
        Map<String, Object> server = target("server").request().post(Entity.json(
                "{\"name\":\"" + name + "\",\"testbed\":\"" + base() + "testbed/tb-" + name + "\"}"), MAP);
        return (Integer) server.get("id");
    }

    /**
     * pathId picks the glimpse in the URL while serverId goes into the body's server link, so a
     * test can make the two disagree. parts is raw JSON members placed after the server member and
     * must not be empty.
     */
    private static Response putGlimpse(int pathId, int serverId, String parts) {
        return target("serverglimpse/" + pathId).request().put(Entity.json(
                "{\"server\":\"" + base() + "server/" + serverId + "\"," + parts + "}"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sub(Map<String, Object> m, String key) {
        return (Map<String, Object>) m.get(key);
    }

    @Test
    public void serverGlimpsesStoreListAndReadBackAsV2OrV1() {
        int s1 = newServer("glimpse1");
        int s2 = newServer("glimpse2");
        // The advertisement has two components, n1 available and n2 not, so counts.anyAvailable 1
        // and anyTotal 2 agree with the details.
        Response put = putGlimpse(s1, s1, "\"advertisementInfo\":{\"timestamp\":\"2024-03-01T10:00:00Z\","
                + "\"componentDetails\":[{\"id\":\"urn:publicid:IDN+example.org+node+n1\",\"hardwareTypes\":[\"pc\"],\"available\":true},"
                + "{\"id\":\"urn:publicid:IDN+example.org+node+n2\",\"available\":false}],"
                + "\"counts\":{\"anyAvailable\":1,\"anyTotal\":2}},"
                + "\"healthInfo\":{\"health\":100,\"status\":\"UP\"}");
        assertEquals(200, put.getStatus());
        // The PUT answer echoes the stored glimpse, so both component details come back.
        assertEquals(2, ((List<?>) sub(put.readEntity(MAP), "advertisementInfo").get("componentDetails")).size());
        assertEquals(200, putGlimpse(s2, s2, "\"healthInfo\":{\"health\":20,\"status\":\"DOWN\"}").getStatus());
        // a health-only PUT keeps the stored advertisement
        assertEquals(200, putGlimpse(s1, s1, "\"healthInfo\":{\"health\":50,\"status\":\"SLOW\"}").getStatus());

        // The second PUT for s1 replaced its glimpse instead of adding one, so the listing holds
        // two.
        List<Map<String, Object>> all = target("serverglimpse").request().get(LIST);
        assertEquals(2, all.size());

        // A non-empty User-Agent gets the newer layout. The health of 50 shows the later PUT won,
        // and the advertisement from the first PUT is still there.
        Map<String, Object> v2 = target("serverglimpse/" + s1).request().header("User-Agent", "test-client").get(MAP);
        assertEquals(base() + "serverglimpse/" + s1, v2.get("@id"));
        assertEquals(base() + "server/" + s1, v2.get("server"));
        assertEquals(50, sub(v2, "healthInfo").get("health"));
        assertEquals(1, sub(sub(v2, "advertisementInfo"), "counts").get("anyAvailable"));
        assertEquals(2, ((List<?>) sub(v2, "advertisementInfo").get("componentDetails")).size());

        // An empty User-Agent gets the older layout. The details collapse into id lists, with n1
        // (available true) under available and n2 under unavailable, and componentDetails is
        // dropped.
        Map<String, Object> v1 = sub(target("serverglimpse/" + s1).request().header("User-Agent", "").get(MAP), "advertisementInfo");
        assertEquals(Arrays.asList("urn:publicid:IDN+example.org+node+n1"), v1.get("availableComponentIds"));
        assertEquals(Arrays.asList("urn:publicid:IDN+example.org+node+n2"), v1.get("unavailableComponentIds"));
        assertNull(v1.get("componentDetails"));

        // The URL names s2 but the body links s1, and that mismatch is refused.
        assertEquals(400, putGlimpse(s2, s1, "\"healthInfo\":{\"health\":1}").getStatus());
        assertEquals(404, target("serverglimpse/999999").request().header("User-Agent", "test-client").get().getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void guiConfigMergesTheConfigSetsOfTheCallersAuthority() {
        int a = newServer("gui-a");
        int b = newServer("gui-b");
        int c = newServer("gui-c");
        // Config sets and user-URN mappings are written through a JDBI handle, which
        // try-with-resources closes before the API calls start.
        try (Handle h = APP.<FedmonWebApiServiceApplication>getApplication().getJdbi().open()) {
            // Values go in by column position. The arrays are PostgreSQL array literals such as
            // "{5}", and a null parameter stays null through the CAST. The asserts below read the
            // first array as bindable servers, the second as hidden servers, and the jsonb columns
            // as flags, gtsConfig and triggered messages.
            String insert = "INSERT INTO configset VALUES (?, CAST(? AS integer[]), CAST(? AS integer[]), CAST(? AS jsonb), CAST(? AS jsonb), CAST(? AS jsonb))";
            h.execute(insert, "setA", "{" + a + "}", "{" + b + "}", "{\"a\":1,\"shared\":\"x\"}", "{\"locations\":[\"loc1\"]}",
                    "[{\"id\":7,\"guiTrigger\":\"LOGIN\",\"title\":\"Hi\",\"text\":\"Welcome\",\"type\":\"INFO\",\"frequency\":\"ONCE\"}]");
            h.execute(insert, "setB", "{" + b + "}", null, "{\"b\":true}", null, null);
            h.execute(insert, "setC", "{" + c + "}", null, "{\"c\":true}", null, null);
            // gui.example.org maps to setA and setB, and other.example.org to setC only.
            h.execute("INSERT INTO userurn_configset_map VALUES (?, ?), (?, ?), (?, ?)",
                    "gui.example.org", "setA", "gui.example.org", "setB", "other.example.org", "setC");
        }
        int r1 = (Integer) target("resource").request().post(Entity.json("{\"rspecElementName\":\"node\",\"sliverType\":\"raw-pc\"}"), MAP).get("id");
        int r2 = (Integer) target("resource").request().post(Entity.json("{\"rspecElementName\":\"node\",\"sliverType\":\"vm\"}"), MAP).get("id");
        // guiPc is in setA with r1 as default, guiOther in setC, and guiEmpty in setB, which gets
        // no mapping.
        target("resourceclass").request().post(Entity.json("{\"id\":\"guiPc\",\"hrn\":\"PC\",\"configsetId\":[\"setA\"],\"defaultResource\":[\"" + base() + "resource/" + r1 + "\"]}"));
        target("resourceclass").request().post(Entity.json("{\"id\":\"guiOther\",\"configsetId\":[\"setC\"]}"));
        target("resourceclass").request().post(Entity.json("{\"id\":\"guiEmpty\",\"configsetId\":[\"setB\"]}"));
        // Each string is "resource,class,set". r2 is mapped to guiPc only under setC, so callers
        // of gui.example.org do not see it in guiPc.
        for (String m : new String[] {r1 + ",guiPc,setA", r2 + ",guiPc,setC", r2 + ",guiOther,setC"}) {
            String[] p = m.split(",");
            target("resourcemapping").request().post(Entity.json("{\"resourceId\":" + p[0] + ",\"resourceClassId\":\"" + p[1] + "\",\"configSetId\":\"" + p[2] + "\"}"));
        }

        // a sub-authority of the mapped authority gets the same sets
        Map<String, Object> cfg = target("guiconfig").queryParam("userurn", "urn:publicid:IDN+gui.example.org:sub+user+alice").request().get(MAP);
        // Only setA hides a server, namely b.
        assertEquals(Arrays.asList(base() + "server/" + b), cfg.get("hideServers"));
        // a is bindable through setA and b through setB, which gives two.
        assertEquals(2, ((List<?>) cfg.get("bindableServers")).size());
        assertTrue(((List<?>) cfg.get("bindableServers")).contains(base() + "server/" + a));
        Map<String, Object> flags = sub(cfg, "flags");
        // setA gives a and shared, and setB gives b. Keys come back sorted as a, b, shared, not in
        // set order.
        assertEquals(Arrays.asList("a", "b", "shared"), Arrays.asList(flags.keySet().toArray()));
        assertEquals(Arrays.asList("loc1"), sub(cfg, "gtsConfig").get("locations"));
        assertEquals("Welcome", ((List<Map<String, Object>>) cfg.get("triggeredMessages")).get(0).get("text"));
        List<Map<String, Object>> classes = (List<Map<String, Object>>) cfg.get("resourceClasses");
        // a class of a set without any mapped resource is listed too
        assertEquals(2, classes.size());
        // guiEmpty sorts before guiPc and has no mapped resource, so resources is absent. guiOther
        // is left out because setC is not one of the caller's sets.
        assertEquals("guiEmpty", classes.get(0).get("id"));
        assertNull(classes.get(0).get("resources"));
        assertEquals("guiPc", classes.get(1).get("id"));
        assertEquals(Arrays.asList(base() + "resource/" + r1), classes.get(1).get("defaultResource"));
        List<?> resources = (List<?>) classes.get(1).get("resources");
        assertEquals(1, resources.size());
        assertEquals(r1, ((Map<?, ?>) resources.get(0)).get("id"));

        // "extra" adds a set by name; an unknown authority has none of its own
        Map<String, Object> other = target("guiconfig").queryParam("userurn", "urn:publicid:IDN+nowhere.org+user+bob")
                .queryParam("extra", "setC").request().get(MAP);
        // setC alone contributes server c and its one class, guiOther.
        assertEquals(Arrays.asList(base() + "server/" + c), other.get("bindableServers"));
        assertEquals(1, ((List<?>) other.get("resourceClasses")).size());
        Map<String, Object> none = target("guiconfig").queryParam("userurn", "urn:publicid:IDN+nowhere.org+user+bob").request().get(MAP);
        assertNull(none.get("flags"));
        assertEquals(Collections.emptyList(), none.get("resourceClasses"));
    }
}
