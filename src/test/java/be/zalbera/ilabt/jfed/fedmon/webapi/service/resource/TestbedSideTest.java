/*
 * Tests the organisation, testbed, testbeds.xml, category, server, service and user endpoints
 * against one application started for the class. setUp stores the shared fixtures once before any
 * test. The fixtures are organisation org1, testbed wall from hand-written JSON, and a second
 * testbed built by ServerScanner.createResult from confirmed facts and serialized with the
 * application's own ObjectMapper. The organisation, testbed, XML and category tests only read
 * these fixtures. The server, service and user tests add rows of their own and check those. Every
 * request goes through one client, with paths resolved against base.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.TestService;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.scanner.AuthorityType;
import be.zalbera.ilabt.jfed.scanner.ServerScanner;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.*;

/**
 * Organisations, testbeds (and testbeds.xml), testbed categories, servers, services and users, through the running
 * service. The setup makes an organisation with two testbeds in two categories, each with a server and services: one
 * testbed written as JSON, one as ServerScanner.createResult builds it.
 */
public class TestbedSideTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> APP = TestService.start(TestbedSideTest.class);

    private static final Client CLIENT = ClientBuilder.newClient();
    private static final GenericType<Map<String, Object>> OBJECT = new GenericType<Map<String, Object>>() { };
    private static final GenericType<List<Map<String, Object>>> LIST = new GenericType<List<Map<String, Object>>>() { };
    /**
     * Passed to createResult as the confirmed URN, and later used as the testbed_urn filter that
     * finds the scanned testbed.
     */
    private static final String SCANNED_URN = "urn:publicid:IDN+scan.example.org+authority+cm";

    private static String base;

    @BeforeClass
    public static void setUp() throws Exception {
        base = APP.getConfiguration().getBaseUrl();
        // The later org1 link in each testbed needs this organisation to exist.
        post("organisation", "{'id':'org1','name':'Org One','location':{'country':'BE','city':'Gent','latitude':51.05,'longitude':3.72}}");
        // One nested POST creates the category wired, one SSH proxy, and one server with a Geni.AM
        // v3 and a ProtoGeni.SA v1 service.
        post("testbed", "{'id':'wall','longName':'The Wall','organisation':'" + base + "organisation/org1','categories':[{'name':'wired'}],"
                + "'proxies':[{'name':'gw','type':'ssh','hostname':'gw.wall.example','portRange':'22','hostKey':'KEY'}],"
                + "'servers':[{'name':'wall-am','baseUrl':'https://wall.example:12369','services':["
                + "{'api':'Geni.AM','apiVersion':'3','url':'https://wall.example:12369/am','urn':'urn:publicid:IDN+wall.example+authority+cm'},"
                + "{'api':'ProtoGeni.SA','apiVersion':'1','url':'https://wall.example:12369/sa','urn':'urn:publicid:IDN+wall.example+authority+sa'}]}]}");

        // Three facts are each added at CONFIRMED certainty: the authority type EMULAB, the URL
        // for Geni AM v3, and the URN.
        ServerScanner.ScannedInformation<AuthorityType> type = new ServerScanner.ScannedInformation<>();
        type.add(ServerScanner.ScanCertainty.CONFIRMED, AuthorityType.EMULAB);
        ServerScanner.ScannedInformation<String> url = new ServerScanner.ScannedInformation<>();
        url.add(ServerScanner.ScanCertainty.CONFIRMED, "https://scan.example.org:12369/protogeni/xmlrpc/am/3.0");
        ServerScanner.ScannedInformation<String> urn = new ServerScanner.ScannedInformation<>();
        urn.add(ServerScanner.ScanCertainty.CONFIRMED, SCANNED_URN);
        // The tests expect this testbed's id to be scanexampleorg, which is the authority part of
        // SCANNED_URN with the dots removed.
        Testbed scanned = ServerScanner.createResult(type, Collections.singletonMap(new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 3), url),
                new ServerScanner.ScannedInformation<>(), urn, null, null);
        // The builder adds the category wireless without an id and points the organisation at org1
        // by id only.
        scanned = new TestbedBuilder(scanned).addCategory(null, "wireless")
                .setOrganisation(new OrganisationBuilder().setId("org1").create()).create();
        // This body is real JSON, not single-quoted text, so it is sent directly rather than
        // through post, whose quote swap would corrupt it.
        CLIENT.target(base).path("testbed").request().post(Entity.json(APP.getObjectMapper().writeValueAsString(
                TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN, scanned))), OBJECT);
    }

    @AfterClass
    public static void close() {
        CLIENT.close();
    }

    private static WebTarget target(String path) {
        return CLIENT.target(base).path(path);
    }

    /** Single quotes in the body stand for double quotes. */
    private static Map<String, Object> post(String path, String json) {
        return target(path).request().post(Entity.json(json.replace('\'', '"')), OBJECT);
    }

    /**
     * Returns only the status, so error answers can be checked without reading a body.
     */
    private static int put(String path, String json) {
        return target(path).request().put(Entity.json(json.replace('\'', '"'))).getStatus();
    }

    private static int status(String path) {
        return target(path).request().get().getStatus();
    }

    @Test
    public void organisations() {
        List<Map<String, Object>> all = target("organisation").request().get(LIST);
        assertEquals(1, all.size());
        // Both testbeds from setUp belong to org1.
        assertEquals(2, ((List<?>) all.get(0).get("testbeds")).size());
        Map<String, Object> org = target("organisation/org1").request().get(OBJECT);
        assertEquals("Org One", org.get("name"));
        assertEquals("Gent", ((Map<?, ?>) org.get("location")).get("city"));
        assertEquals(base + "organisation/org1", org.get("@id"));

        assertEquals(404, status("organisation/nosuchorg"));
        // An organisation body without an id is refused.
        assertEquals(400, target("organisation").request().post(Entity.json("{\"name\":\"no id\"}")).getStatus());
        // organisation ids are strings, so an update of one reaches its (501) answer
        assertEquals(501, put("organisation/org1", "{'id':'org1'}"));
    }

    @Test
    public void testbeds() {
        assertEquals(2, target("testbed").request().get(LIST).size());
        // Only the scanned testbed carries the wireless category.
        List<Map<String, Object>> wireless = target("testbed").queryParam("testbedcategory", "wireless").request().get(LIST);
        assertEquals(1, wireless.size());
        assertEquals("scanexampleorg", wireless.get(0).get("id"));
        assertEquals("scanexampleorg", target("testbed").queryParam("testbed_urn", SCANNED_URN).request().get(LIST).get(0).get("id"));

        // With embed=true the services are written inline, so their URLs appear in the raw JSON
        // text.
        String embedded = target("testbed").queryParam("embed", "true").request().get(String.class);
        assertTrue(embedded, embedded.contains("\"url\":\"https://wall.example:12369/sa\""));
        assertTrue(embedded, embedded.contains("\"url\":\"https://scan.example.org:12369/protogeni/xmlrpc/am/3.0\""));

        // read, change and write back, as a client edits a testbed
        Map<String, Object> wall = target("testbed/wall").request().get(OBJECT);
        assertEquals("wired", ((Map<?, ?>) ((List<?>) wall.get("categories")).get(0)).get("name"));
        assertEquals("org1", ((Map<?, ?>) wall.get("organisation")).get("id"));
        // Proxies come back in full, host key included.
        Map<?, ?> proxy = (Map<?, ?>) ((List<?>) wall.get("proxies")).get(0);
        assertEquals("gw.wall.example", proxy.get("hostname"));
        assertEquals("KEY", proxy.get("hostKey"));
        wall.put("description", "renamed");
        // The whole map from GET, description changed, is PUT back as a client would send it.
        assertEquals(200, target("testbed/wall").request().put(Entity.json(wall)).getStatus());
        Map<String, Object> read = target("testbed/wall").request().get(OBJECT);
        assertEquals("renamed", read.get("description"));
        // Servers are compared as sets, so only their membership, not their order, must survive
        // the round trip.
        assertEquals(new HashSet<>((List<?>) wall.get("servers")), new HashSet<>((List<?>) read.get("servers")));

        assertEquals(404, status("testbed/nosuchtestbed"));
        // The body names the other testbed while the URL names wall.
        assertEquals(400, put("testbed/wall", "{'id':'scanexampleorg'}"));
    }

    @Test
    public void testbedsXml() throws Exception {
        String xml = target("testbeds.xml").request().get(String.class);
        NodeList testbeds = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("testbed");
        // One testbed element per testbed, wall and scanexampleorg.
        assertEquals(xml, 2, testbeds.getLength());
        for (int i = 0; i < testbeds.getLength(); i++) {
            Element testbed = (Element) testbeds.item(i);
            assertEquals("Org One", ((Element) testbed.getElementsByTagName("organisation").item(0)).getAttribute("name"));
            // Only the first services element is checked, and in both fixtures that one is a
            // Geni.AM service.
            Element service = (Element) testbed.getElementsByTagName("services").item(0);
            assertTrue(xml, service.getAttribute("url").startsWith("https://"));
            assertEquals("Geni.AM", service.getAttribute("api"));
        }
    }

    @Test
    public void testbedCategories() {
        List<Map<String, Object>> all = target("testbedcategory").request().get(LIST);
        assertEquals(2, all.size());
        // Category ids come from the service and the listing order is not asserted, so wireless is
        // picked by name.
        Map<String, Object> wireless = all.get(0).get("name").equals("wireless") ? all.get(0) : all.get(1);
        Map<String, Object> read = target("testbedcategory/" + wireless.get("id")).request().get(OBJECT);
        assertEquals("wireless", read.get("name"));
        // Only the scanned testbed is in wireless, and it is listed by link.
        assertEquals(Collections.singletonList(base + "testbed/scanexampleorg"), read.get("testbeds"));
        assertEquals(404, status("testbedcategory/9999"));
    }

    @Test
    public void servers() {
        // The server and its one nested service are created in a single POST, and the id is
        // assigned by the service.
        Map<String, Object> created = post("server", "{'testbed':'" + base + "testbed/wall','name':'wall-2','baseUrl':'https://wall2.example',"
                + "'flags':['x'],'services':[{'api':'Geni.AM','apiVersion':'2','url':'https://wall2.example/am','urn':'urn:publicid:IDN+wall2.example+authority+cm'}]}");
        String path = "server/" + created.get("id");
        Map<String, Object> read = target(path).request().get(OBJECT);
        assertEquals("wall-2", read.get("name"));
        assertEquals(Collections.singletonList("x"), read.get("flags"));
        assertEquals(1, ((List<?>) read.get("services")).size());

        // The body id matches the path, so the rename is accepted; id 9999 in the next PUT
        // disagrees and gets 400.
        assertEquals(200, put(path, "{'id':" + created.get("id") + ",'testbed':'" + base + "testbed/wall','name':'wall-2b'}"));
        assertEquals("wall-2b", target(path).request().get(OBJECT).get("name"));
        assertEquals(400, put(path, "{'id':9999,'testbed':'" + base + "testbed/wall','name':'x'}"));
        assertEquals(404, status("server/9999"));
    }

    @Test
    public void services() {
        Map<String, Object> server = post("server", "{'testbed':'" + base + "testbed/wall','name':'wall-3'}");
        // The service is created on its own and links its server by URI.
        Map<String, Object> created = post("service", "{'server':'" + base + "server/" + server.get("id")
                + "','api':'Geni.SCS','apiVersion':'1','url':'https://wall.example/scs','urn':'urn:publicid:IDN+wall.example+authority+scs'}");
        Map<String, Object> read = target("service/" + created.get("id")).request().get(OBJECT);
        assertEquals("https://wall.example/scs", read.get("url"));
        assertEquals("Geni.SCS", read.get("api"));
        // The read-back service embeds its server as an object with an id.
        assertEquals(server.get("id"), ((Map<?, ?>) read.get("server")).get("id"));
        assertEquals(404, status("service/9999"));
    }

    @Test
    public void users() {
        // The second user has no authorityUrn. No other test here adds users, so the listing holds
        // exactly two.
        post("user", "{'id':'alice','username':'alice','authorityUrn':'urn:publicid:IDN+wall.example+authority+sa','pem':'PEM-A'}");
        post("user", "{'id':'bob','username':'bob','pem':'PEM-B'}");
        assertEquals(2, target("user").request().get(LIST).size());
        // The PUT replaces both the username and the pem.
        assertEquals(200, put("user/alice", "{'id':'alice','username':'alice2','authorityUrn':'urn:publicid:IDN+wall.example+authority+sa','pem':'PEM-A2'}"));
        Map<String, Object> alice = target("user/alice").request().get(OBJECT);
        assertEquals("alice2", alice.get("username"));
        assertEquals("PEM-A2", alice.get("pem"));
        assertEquals("urn:publicid:IDN+wall.example+authority+sa", alice.get("authorityUrn"));

        // The body id names the second user while the URL names the first.
        assertEquals(400, put("user/alice", "{'id':'bob','username':'x'}"));
        assertEquals(404, status("user/nosuchuser"));
    }
}
