package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ProxyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import static be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceCommon.parseArg;

/**
 * Testbeds under /testbed. Ids are strings chosen by the client. Reads need no access check;
 * writes require ADMIN access.
 */
@Path("/testbed")
@Produces(MediaType.APPLICATION_JSON)
public class TestbedResource {
    @Context
    UriInfo uriInfo;

    private final TestbedDao testbedDao;
    private final TestbedCategoryDao testbedCategoryDao;
    private final ServerDao serverDao;
    private final ServiceDao serviceDao;
    private final OrganisationDao organisationDao;
    private final ProxyDao proxyDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestbedResource(TestbedDao testbedDao, TestbedCategoryDao testbedCategoryDao, ServerDao serverDao, ServiceDao serviceDao,
                           OrganisationDao organisationDao, ProxyDao proxyDao, FedmonWebApiServiceConfiguration configuration) {
        this.testbedDao = testbedDao;
        this.testbedCategoryDao = testbedCategoryDao;
        this.serverDao = serverDao;
        this.serviceDao = serviceDao;
        this.organisationDao = organisationDao;
        this.proxyDao = proxyDao;
        this.configuration = configuration;
    }

    /**
     * Each filter is a comma separated list, and an absent filter matches everything. With
     * embed=true the deep query is used, and servers and services are embedded in the reply.
     */
    @GET
    @Timed
    public List<Testbed> search(
            @QueryParam("testbedcategory") String testbedCategoryArgString,
            @QueryParam("geni_testbed") String testbedGeniNameArgString,
            @QueryParam("testbed") String testbedNameArgString,
            @QueryParam("testbed_urn") String testbedUrnNamesArgString,
            @QueryParam("embed") Boolean embed) {
        // A null embed means shallow, the same as embed=false.
        final boolean deep = embed != null && embed;
        // The DAO sets all URIs while it builds the testbeds, so the UriTool is handed to it.
        List<Testbed> resBase = deep ?
                testbedDao.query(configuration.getUriTool(), parseArg(testbedCategoryArgString), parseArg(testbedGeniNameArgString),
                        parseArg(testbedNameArgString), parseArg(testbedUrnNamesArgString), null, true) :
                testbedDao.search(configuration.getUriTool(), parseArg(testbedCategoryArgString), parseArg(testbedGeniNameArgString),
                        parseArg(testbedNameArgString), parseArg(testbedUrnNamesArgString));
        List<Testbed> res = new ArrayList<>(resBase.size());
        for (Testbed testbed : resBase) {
            // The deep reply embeds servers and services and links back to the parent. The shallow
            // one links children by id only.
            res.add(TestbedBuilder.minimize(deep ?
                    JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT :
                    JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS, testbed));
        }
        return res;
    }

    @GET
    @Timed
    @Path("{id}")
    public Testbed get(@NotNull @PathParam("id") String id) {
        Testbed res = testbedDao.findById(configuration.getUriTool(), id);
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);
        // Single reads are never embedded, whatever the search would give.
        return TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS, res);
    }

    /**
     * Stores the testbed with its organisation (when not yet stored), its proxy, its categories
     * (created when missing), and its servers with their services. Servers and services that carry
     * an id are stored with that id; the others get a generated one. The reply is the stored
     * testbed, read back.
     */
    @POST
    @Timed
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Testbed insert(@NotNull Testbed testbed, @Context HttpServletRequest request) {
        // The access check comes before anything is read or stored, so a denied caller changes
        // nothing.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        final String id = testbed.getId();
        // Only a missing id is refused here. The id is stored exactly as the client gave it.
        if (id == null)
            throw new WebApplicationException("Provided testbed must have an (new and non existing) ID", Response.Status.BAD_REQUEST);

        // The testbed row refers to its organisation, so that one is stored first.
        if (testbed.getOrganisationId() != null && organisationDao.findById(testbed.getOrganisationId()) == null)
            organisationDao.insert(testbed.getOrganisation());

        // Proxies, categories and servers below refer to the testbed by this id, so they are
        // stored after it.
        testbedDao.insert(testbed);

        if (testbed.getProxies() != null) {
            for (Proxy proxy : testbed.getProxies()) {
                // A proxy with an id is an existing one; a proxy without id is stored first.
                Integer proxyId = proxy.getId() != null ? proxy.getId() : proxyDao.insert(proxy);
                proxyDao.setTestbedProxy(id, proxyId);
            }
        }

        if (testbed.getCategories() != null) {
            for (TestbedCategory category : testbed.getCategories()) {
                // A name wins over an id, and true lets the category be created when missing. A
                // category with neither name nor id is skipped without error.
                if (category.getName() != null)
                    testbedCategoryDao.addTestbedToCategory(id, category.getName(), true);
                else if (category.getId() != null)
                    testbedCategoryDao.addTestbedToCategory(id, category.getId());
            }
        }

        if (testbed.getServers() != null) {
            for (Server server : testbed.getServers()) {
                // The server's testbed id is always replaced by this testbed's id, whatever the
                // JSON says.
                Server toInsert = new ServerBuilder(server).setTestbedId(id).create();
                // serverId is the stored id, forced or generated. The services below are linked to
                // it, not to any server id they carry.
                Integer serverId = server.getId() != null ? serverDao.insertWithForcedId(toInsert) : serverDao.insert(toInsert);
                if (server.getServices() == null)
                    continue;
                for (Service service : server.getServices()) {
                    Service serviceToInsert = new ServiceBuilder(service).setServerId(serverId).create();
                    if (service.getId() != null)
                        serviceDao.insertWithForcedId(serviceToInsert);
                    else
                        serviceDao.insert(serviceToInsert);
                }
            }
        }

        // The reply is read back from the DAO, so it shows the stored state in the
        // FULL_WITH_LINK_IDS form.
        return get(id);
    }

    /**
     * Changes the testbed's own columns only: categories, proxy, servers and services are not
     * written here.
     */
    @PUT
    @Timed
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Testbed update(@NotNull @PathParam("id") String id, Testbed testbed, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        // A body without id, or with another id than the path, is refused with 400 before anything
        // is written.
        if (testbed.getId() == null || !testbed.getId().equals(id))
            throw new WebApplicationException("ID of provided Testbed differs with ID in request URL path", Response.Status.BAD_REQUEST);

        testbedDao.update(testbed);
        // Read back through get, so the reply has the same form as a plain GET.
        return get(id);
    }
}
