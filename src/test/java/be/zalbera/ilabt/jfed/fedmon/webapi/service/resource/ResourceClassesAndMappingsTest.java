/*
 * Runs create, list, read, update and delete checks against the resource, resourceclass and
 * resourcemapping endpoints of a running service. Each test makes its own entities and finds them
 * in the full listing with count, which filters by a key rather than checking the list size.
 * Updates PUT back the map that GET returned, edited in place. Error cases check the status codes
 * for a body whose id disagrees with the URL, for deleted entities and for unparsable path values.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.TestService;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

public class ResourceClassesAndMappingsTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> APP = TestService.start(ResourceClassesAndMappingsTest.class);

    private static final Client CLIENT = ClientBuilder.newClient();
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
     * Matches with value.equals, so the types must agree: an Integer 5 matches a JSON 5 read into
     * the map, but a Long 5 or the string "5" would not.
     */
    private static int count(String path, String key, Object value) {
        return (int) target(path).request().get(LIST).stream().filter(m -> value.equals(m.get(key))).count();
    }

    @Test
    public void resourcesCreateListReadUpdateDelete() {
        Map<String, Object> server = target("server").request().post(Entity.json(
                "{\"name\":\"res\",\"testbed\":\"" + base() + "testbed/res\"}"), MAP);
        String serverUri = base() + "server/" + server.get("id");
        // r1 links to the server and sets both flags, while r2 has no server at all.
        int r1 = (Integer) target("resource").request().post(Entity.json("{\"server\":\"" + serverUri + "\",\"rspecElementName\":\"node\","
                + "\"sliverType\":\"raw-pc\",\"defaultExclusive\":true,\"requireDiskImage\":false}"), MAP).get("id");
        int r2 = (Integer) target("resource").request().post(Entity.json("{\"rspecElementName\":\"node\",\"sliverType\":\"xen-vm\"}"), MAP).get("id");
        assertEquals(1, count("resource", "id", r1));
        assertEquals(1, count("resource", "id", r2));

        Map<String, Object> read = target("resource/" + r1).request().get(MAP);
        assertEquals(Arrays.asList(serverUri, "raw-pc", true, false, base() + "resource/" + r1),
                Arrays.asList(read.get("server"), read.get("sliverType"), read.get("defaultExclusive"), read.get("requireDiskImage"), read.get("@id")));

        // The map still holds the @id and other fields from GET, so the PUT body is the full
        // read-back resource.
        read.put("sliverType", "docker");
        read.put("defaultExclusive", false);
        Map<String, Object> updated = target("resource/" + r1).request().put(Entity.json(read), MAP);
        assertEquals(Arrays.asList("docker", false), Arrays.asList(updated.get("sliverType"), updated.get("defaultExclusive")));
        assertEquals("docker", target("resource/" + r1).request().get(MAP).get("sliverType"));
        // r1's body sent to r2's URL disagrees with the path and is refused.
        assertEquals(400, target("resource/" + r2).request().put(Entity.json(read)).getStatus());

        assertEquals(204, target("resource/" + r1).request().delete().getStatus());
        assertEquals(404, target("resource/" + r1).request().get().getStatus());
        // r2 is unaffected by r1's delete and still reads back with no server.
        Map<String, Object> serverless = target("resource/" + r2).request().get(MAP);
        assertEquals("xen-vm", serverless.get("sliverType"));
        assertNull(serverless.get("server"));
    }

    @Test
    public void resourceClassesCreateListReadUpdateDelete() {
        // This bare resource only serves as the default resource of class pc.
        int r = (Integer) target("resource").request().post(Entity.json("{\"rspecElementName\":\"node\"}"), MAP).get("id");
        String rUri = base() + "resource/" + r;
        // Class creation answers 204 with no body, unlike resource creation. The request spells
        // configsetId but the read-back field is configsetIds.
        assertEquals(204, target("resourceclass").request().post(Entity.json("{\"id\":\"pc\",\"hrn\":\"PC\",\"visibleInToolbox\":true,"
                + "\"defaultResource\":[\"" + rUri + "\"],\"configsetId\":[\"setA\",\"setB\"]}")).getStatus());
        // vm names pc as its parent by link.
        assertEquals(204, target("resourceclass").request().post(Entity.json("{\"id\":\"vm\",\"parent\":\"" + base() + "resourceclass/pc\"}")).getStatus());
        assertEquals(1, count("resourceclass", "id", "pc"));
        assertEquals(1, count("resourceclass", "id", "vm"));

        Map<String, Object> pc = target("resourceclass/pc").request().get(MAP);
        assertEquals(Arrays.asList("PC", true, Arrays.asList(rUri), Arrays.asList("setA", "setB")),
                Arrays.asList(pc.get("hrn"), pc.get("visibleInToolbox"), pc.get("defaultResource"), pc.get("configsetIds")));
        assertEquals(base() + "resourceclass/pc", target("resourceclass/vm").request().get(MAP).get("parent"));

        // what GET gives can be PUT back
        pc.put("hrn", "Physical PC");
        // The PUT keeps the default resource and both config sets that came from GET.
        Map<String, Object> updated = target("resourceclass/pc").request().put(Entity.json(pc), MAP);
        assertEquals(Arrays.asList("Physical PC", Arrays.asList(rUri), Arrays.asList("setA", "setB")),
                Arrays.asList(updated.get("hrn"), updated.get("defaultResource"), updated.get("configsetIds")));
        // pc's body at vm's URL carries the id pc and is refused.
        assertEquals(400, target("resourceclass/vm").request().put(Entity.json(pc)).getStatus());

        // Deleting the child vm leaves its parent pc as updated.
        assertEquals(204, target("resourceclass/vm").request().delete().getStatus());
        assertEquals(404, target("resourceclass/vm").request().get().getStatus());
        assertEquals("Physical PC", target("resourceclass/pc").request().get(MAP).get("hrn"));
    }

    @Test
    public void resourceMappingsCreateListDelete() {
        // Each string is "resource,class,set". Resource ids 5 and 6 are sent as plain numbers, and
        // this test creates no resources for them.
        for (String m : new String[] {"5,mapPc,setA", "5,mapPc,setB", "6,mapPc,setA"})
            assertEquals(204, target("resourcemapping").request().post(Entity.json("{\"resourceId\":" + m.split(",")[0]
                    + ",\"resourceClassId\":\"" + m.split(",")[1] + "\",\"configSetId\":\"" + m.split(",")[2] + "\"}")).getStatus());
        // All three rows use mapPc, and two of them use setA (resources 5 and 6).
        assertEquals(3, count("resourcemapping", "resourceClassId", "mapPc"));
        assertEquals(2, count("resourcemapping", "configSetId", "setA"));

        // only the exact triple goes
        assertEquals(204, target("resourcemapping/5/mapPc/setA").request().delete().getStatus());
        // Deleting a triple that was never stored still answers 204.
        assertEquals(204, target("resourcemapping/5/mapPc/setC").request().delete().getStatus());
        // The mapPc rows left are 5/setB and 6/setA, so resource 5 appears once.
        assertEquals(2, count("resourcemapping", "resourceClassId", "mapPc"));
        assertEquals(1, count("resourcemapping", "resourceId", 5));
        // A non-numeric resource id in the path answers 404.
        assertEquals(404, target("resourcemapping/five/mapPc/setB").request().delete().getStatus());
    }
}
