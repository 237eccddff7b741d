package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SearchUriGenerator;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class TestbedJsonRoundTripTest {
    private static final String BASE = "http://localhost:8080/";
    private static final ObjectMapper MAPPER =
            Jackson.newObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

    private static Testbed testbedWithUris() {
        Service am = new ServiceBuilder().setId(11).setApi("AM").setApiVersion("3").setUrl("https://am.example/am").setUrn("urn:publicid:IDN+example+authority+am").create();
        Service sa = new ServiceBuilder().setId(12).setApi("SA").setApiVersion("2").setUrl("https://am.example/sa").setUrn("urn:publicid:IDN+example+authority+sa").create();
        Server server = new ServerBuilder().setId(7).setName("main").setBaseUrl("https://am.example").setServices(Arrays.asList(am, sa)).create();
        Testbed testbed = new TestbedBuilder().setId("tb1").setLongName("Test bed").setPingHost("am.example").setAllowLinks(true)
                .addCategory(new TestbedCategoryBuilder().setId(3).setName("wireless").create())
                .setOrganisation(new OrganisationBuilder().setId("org1").setName("Org").create())
                .setServers(Arrays.asList(server)).setDefaultServer(server).create();
        // As the configuration's UriTool gives it to the resources.
        return UriTool.make(BASE, new SearchUriGenerator()).setUriRecursive(new TestbedBuilder(testbed)).create();
    }

    private static void assertSameLink(PrimaryIdObject<?> expected, PrimaryIdObject<?> actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getUri(), actual.getUri());
        assertNotNull(actual.getUri());
    }

    /** Both forms TestbedResource answers with: get (links as id objects) and the deep search (embedded servers, organisation as URI). */
    @Test
    public void testbedSurvivesTheServiceMapper() throws Exception {
        Testbed full = testbedWithUris();
        assertEquals(BASE + "testbed/tb1", full.getUri().toString());
        assertEquals(BASE + "server/7", full.getServers().get(0).getUri().toString());
        assertNotNull(full.getResultsUri());
        for (Minimization minimization : new Minimization[] {Minimization.FULL_WITH_LINK_IDS, Minimization.FULL_EMBED_CHILDREN_LINK_PARENT}) {
            Testbed back = MAPPER.readValue(MAPPER.writeValueAsString(TestbedBuilder.minimize(minimization, full)), Testbed.class);

            assertEquals(minimization.name(), full, back);
            assertEquals(full.getCategories(), back.getCategories());
            assertSameLink(full.getOrganisation(), back.getOrganisation());
            assertSameLink(full.getDefaultServer(), back.getDefaultServer());
            assertEquals(1, back.getServers().size());
            assertSameLink(full.getServers().get(0), back.getServers().get(0));
            if (minimization == Minimization.FULL_EMBED_CHILDREN_LINK_PARENT) {
                assertEquals(full.getServers().get(0), back.getServers().get(0));
                assertEquals(full.getServers().get(0).getServices(), back.getServers().get(0).getServices());
            }
        }
    }

    /** A list element may be a URI or null; a URI of another object type is refused. */
    @Test
    public void linkRules() throws Exception {
        Testbed back = MAPPER.readValue("{\"id\":\"tb2\",\"servers\":[\"" + BASE + "server/8\",null]}", Testbed.class);
        assertEquals(Integer.valueOf(8), back.getServers().get(0).getId());
        assertEquals(BASE + "server/8", back.getServers().get(0).getUri().toString());
        assertNull(back.getServers().get(1));
        try {
            MAPPER.readValue("{\"id\":\"tb2\",\"organisation\":\"" + BASE + "testbed/org1\"}", Testbed.class);
            fail("a testbed URI was taken as an organisation");
        } catch (JsonMappingException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("organisation/<id>"));
        }
    }
}
