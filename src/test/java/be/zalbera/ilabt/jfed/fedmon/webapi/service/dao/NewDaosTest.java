package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.TestService;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.*;

public class NewDaosTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> APP = TestService.start(NewDaosTest.class);

    private static DBI jdbi() {
        return APP.<FedmonWebApiServiceApplication>getApplication().getJdbi();
    }

    private static int append(LogDao dao, Long id, String text, Log.LogMediaType type) throws Exception {
        return dao.appendContent(id, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), type.name());
    }

    private static String content(LogDao dao, Long id) {
        return new String(dao.getContentById(id).getContent(), StandardCharsets.UTF_8);
    }

    @Test
    public void logLifeCycle() throws Exception {
        LogDao dao = new LogDao(jdbi());
        Timestamp start = Timestamp.valueOf("2020-01-02 03:04:05");
        Long id = dao.insert(new LogBuilder().setName("run").setTaskId(5L).setStartTime(start).setLive(true)
                .setMediaType(Log.LogMediaType.TEXT).create());
        assertNotNull(id);
        assertNull(dao.getContentById(id).getContent());

        Timestamp stop = Timestamp.valueOf("2020-01-02 03:05:00");
        assertEquals(1, dao.updateFields(id, stop, null, 9L, null));
        assertEquals(1, append(dao, id, "hello ", Log.LogMediaType.TEXT));
        assertEquals(1, append(dao, id, "wörld", Log.LogMediaType.TEXT));
        Log log = dao.getById(id);
        assertEquals("run", log.getName());
        assertEquals(Long.valueOf(5), log.getTaskId());
        assertEquals(Long.valueOf(9), log.getResultId());
        assertEquals(start, log.getStartTime());
        assertEquals(stop, log.getStopTime());
        assertEquals(true, log.getLive());
        assertNotEquals(true, log.getComplete());
        assertEquals(Log.LogMediaType.TEXT, log.getMediaType());
        assertEquals(Long.valueOf("hello wörld".getBytes(StandardCharsets.UTF_8).length), log.getSize());
        assertEquals("hello wörld", content(dao, id));
        assertEquals(Log.LogMediaType.TEXT, dao.getContentById(id).getMediaType());

        // another media type, or a completed log, takes no more content
        assertEquals(0, append(dao, id, "{}", Log.LogMediaType.JSON));
        assertEquals(1, dao.updateFields(id, null, true, null, null));
        assertEquals(0, append(dao, id, "late", Log.LogMediaType.TEXT));
        assertEquals("hello wörld", content(dao, id));
        assertEquals(stop, dao.getById(id).getStopTime());
        assertEquals(true, dao.getById(id).getComplete());
    }

    /** As TestbedResource.insert joins them: organisation, testbed, proxy. */
    @Test
    public void organisationAndProxyOfATestbed() {
        OrganisationDao organisations = jdbi().onDemand(OrganisationDao.class);
        ProxyDao proxies = jdbi().onDemand(ProxyDao.class);
        TestbedDao testbeds = jdbi().onDemand(TestbedDao.class);
        Organisation org = new OrganisationBuilder().setId("org1").setName("Org").setSiteUrl("https://org.example")
                .setLogoUrl("https://org.example/logo.png").setLocation(new Location("BE", 3.7, 51.0, "Gent")).create();
        organisations.insert(org);
        organisations.insert(new OrganisationBuilder().setId("org2").setName("Other").create());
        testbeds.insert(new TestbedBuilder().setId("tb1").setLongName("Test bed").setOrganisation(org).create());

        assertEquals(org, organisations.findById("org1"));
        assertEquals("tb1", organisations.findById("org1").getTestbeds().get(0).getId());
        assertNull(organisations.findById("nope"));
        assertEquals(2, organisations.findAll().size());

        Proxy proxy = new ProxyBuilder().setName("gw").setType("ssh").setHostname("gw.example").setPortRange("22").setHostKey("key").create();
        Integer proxyId = proxies.insert(proxy);
        assertTrue(testbeds.findById(null, "tb1").getProxies() == null || testbeds.findById(null, "tb1").getProxies().isEmpty());
        proxies.setTestbedProxy("tb1", proxyId);
        Testbed stored = testbeds.findById(null, "tb1");
        assertEquals(new ProxyBuilder(proxy).setId(proxyId).create(), stored.getProxies().get(0));
        assertEquals("org1", stored.getOrganisationId());
    }

    @Test
    public void resourceClassCrud() {
        ResourceClassDao dao = jdbi().onDemand(ResourceClassDao.class);
        ResourceClass rc = new ResourceClassBuilder().setId("rc1").setImageUrl("https://img.example/a.png").setImageId("a").setHrn("A node")
                .setParentId("rc0").setInstantiateAsId("rc2").setVisibleInToolbox(true).setDraggableFromToolbox(false)
                .setDefaultResourceIdsCsv("3,7").setConfigsetId(Arrays.asList("cs1", "cs2")).create();
        dao.insert(rc);
        ResourceClass found = dao.findById("rc1").create();
        assertEquals(rc, found);
        assertEquals("rc0", found.getParentId());
        assertEquals("rc2", found.getInstantiateAsId());
        assertEquals("3,7", found.getDefaultResourceIdCsv());
        assertEquals("cs1,cs2", found.getConfigsetIdsCsv());

        ResourceClass changed = new ResourceClassBuilder(rc).setHrn("B node").setVisibleInToolbox(null).setParentId(null)
                .setDefaultResourceIdsCsv("8").setConfigsetId(Arrays.asList("cs3")).create();
        dao.update(changed);
        found = dao.findById("rc1").create();
        assertEquals(changed, found);
        assertNull(found.getParentId());
        assertEquals("8", found.getDefaultResourceIdCsv());
        assertEquals("cs3", found.getConfigsetIdsCsv());
        assertEquals(1, dao.findAll().size());

        dao.delete("rc1");
        assertNull(dao.findById("rc1"));
        assertTrue(dao.findAll().isEmpty());
    }

    /** The changelog rows tell: a changeset that ran again would add a row or renumber its order. */
    @Test
    public void secondMigrateChangesNothing() throws Exception {
        final String changelog = "SELECT count(*) || '/' || max(orderexecuted) FROM databasechangelog";
        try (Handle h = jdbi().open()) {
            String before = h.createQuery(changelog).mapTo(String.class).first();
            System.setProperty("dw.database.url", APP.getConfiguration().getDataSourceFactory().getUrl());
            try {
                new FedmonWebApiServiceApplication() {
                    @Override
                    protected void onFatalError() {
                        throw new AssertionError("second db migrate failed");
                    }
                }.run("db", "migrate", TestService.CONFIG);
            } finally {
                System.clearProperty("dw.database.url");
            }
            assertEquals(before, h.createQuery(changelog).mapTo(String.class).first());
        }
    }
}
