/*
 * Checks the service's root link document, the admin flags and the access check for each level.
 * The app is started through TestService with the RESTART access entry overridden to nobody. That
 * override gives accessCheckPerLevel one level it expects to be refused.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

public class RootAndAdminTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> APP =
            TestService.start(RootAndAdminTest.class, ConfigOverride.config("access.RESTART", "nobody"));

    private static final Client CLIENT = ClientBuilder.newClient();

    @AfterClass
    public static void close() {
        CLIENT.close();
    }

    private static WebTarget target() {
        return TestService.target(APP, CLIENT);
    }

    @Test
    public void rootLinksAllResolveUnderBaseUrl() {
        // The root is read as a flat map of names to link strings, one of which is its own @id.
        Map<String, String> links = target().request().get(new GenericType<Map<String, String>>() { });
        assertEquals(APP.getConfiguration().getBaseUrl(), links.get("@id"));
        assertTrue(links.size() > 10);
        for (String link : links.values()) {
            assertTrue(link, link.startsWith(APP.getConfiguration().getBaseUrl()));
            // Each link must answer a plain GET with 200; the link is the failure message.
            assertEquals(link, 200, CLIENT.target(link).request().get().getStatus());
        }
    }

    @Test
    public void adminFlagsComeFromTheDatabase() {
        Map<String, Object> admin = target().path("admin").request().get(new GenericType<Map<String, Object>>() { });
        // Both flags are expected false on a freshly migrated database.
        assertEquals(false, admin.get("disableEmails"));
        assertEquals(false, admin.get("disableProductionTests"));
    }

    @Test
    public void accessCheckPerLevel() {
        Map<String, Object> allowed = target().path("admin/testAccess/admin").request().get(new GenericType<Map<String, Object>>() { });
        assertEquals(true, allowed.get("allowed"));

        Response refused = target().path("admin/testAccess/RESTART").request().get();
        assertEquals(403, refused.getStatus());
        // The error body repeats the status as its code field.
        assertEquals(403, refused.readEntity(new GenericType<Map<String, Object>>() { }).get("code"));

        // An unknown level name is rejected with 400, not 403.
        assertEquals(400, target().path("admin/testAccess/NOSUCHLEVEL").request().get().getStatus());
    }
}
