/*
 * Starts the service with the ADMIN and CREATE_TASK_AND_RESULT access entries overridden to
 * "nobody". It checks that writes, and reads of services and users, answer 403. It then confirms
 * that the refused writes stored nothing and that other reads still answer 200. post and put
 * return only the status code.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.TestService;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit.DropwizardAppRule;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The same endpoints as TestbedSideTest, for a caller that has neither ADMIN nor CREATE_TASK_AND_RESULT access.
 */
public class TestbedSideAccessTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> APP = TestService.start(TestbedSideAccessTest.class,
            ConfigOverride.config("access.ADMIN", "nobody"), ConfigOverride.config("access.CREATE_TASK_AND_RESULT", "nobody"));

    private static final Client CLIENT = ClientBuilder.newClient();

    @AfterClass
    public static void close() {
        CLIENT.close();
    }

    private static WebTarget target(String path) {
        return TestService.target(APP, CLIENT).path(path);
    }

    private static int post(String path, String json) {
        // Lets the test JSON use single quotes without escaping. Every apostrophe becomes a double
        // quote, so values cannot contain one.
        return target(path).request().post(Entity.json(json.replace('\'', '"'))).getStatus();
    }

    private static int put(String path, String json) {
        return target(path).request().put(Entity.json(json.replace('\'', '"'))).getStatus();
    }

    @Test
    public void writesNeedAdminAndServiceAndUserReadsNeedTaskAccess() {
        // The bodies are minimal, and server/1 need not exist; the checks expect 403 regardless.
        assertEquals(403, post("organisation", "{'id':'org1'}"));
        assertEquals(403, post("testbed", "{'id':'wall'}"));
        assertEquals(403, put("testbed/wall", "{'id':'wall'}"));
        assertEquals(403, post("server", "{'testbed':'" + APP.getConfiguration().getBaseUrl() + "testbed/wall'}"));
        assertEquals(403, put("server/1", "{'id':1}"));
        assertEquals(403, post("service", "{'api':'Geni.AM'}"));
        assertEquals(403, post("user", "{'id':'alice'}"));
        assertEquals(403, put("user/alice", "{'id':'alice'}"));
        // Reads of services and users are guarded like the writes.
        assertEquals(403, target("service/1").request().get().getStatus());
        assertEquals(403, target("user").request().get().getStatus());
        assertEquals(403, target("user/alice").request().get().getStatus());

        // nothing was stored, and reads of the other kinds stay open
        assertEquals(404, target("organisation/org1").request().get().getStatus());
        // A 404 here, not 403, shows testbed reads are open and the POST before was not stored.
        assertEquals(404, target("testbed/wall").request().get().getStatus());
        assertEquals(200, target("testbedcategory").request().get().getStatus());
        assertEquals(200, target("testbeds.xml").request().get().getStatus());
    }
}
