/*
 * Serves server records as JSON under /server: GET returns one server together with its services,
 * PUT changes a server's own fields, and POST creates a server along with any services nested in
 * it. ServerDao reads and writes the servers. ServiceDao stores the nested services created on
 * POST, using the id that the server insert returned as their server id. Before returning, each
 * response object is copied into a builder, the configuration's URI tool sets its URIs, and the
 * builder then creates the object. The PUT, POST and DELETE methods first call assureAccessAllowed
 * with ADMIN.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/server")
@Produces(MediaType.APPLICATION_JSON)
public class ServerResource {
    /**
     * Used only by insert, to log the received server and the reply at debug level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerResource.class);

    @Context
    UriInfo uriInfo;

    private final ServerDao serverDao;
    private final ServiceDao serviceDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public ServerResource(ServerDao serverDao, ServiceDao serviceDao, FedmonWebApiServiceConfiguration configuration) {
        this.serverDao = serverDao;
        this.serviceDao = serviceDao;
        this.configuration = configuration;
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Server get(@NotNull @PathParam("id") Integer id) {
        // Loads the server with its services; a null result is turned into a 404.
        Server res = serverDao.findWithServicesById(id);
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);

        // Results are copied into a builder so that URIs can be set before create() builds the
        // response.
        ServerBuilder serverBuilder = new ServerBuilder(res);
        configuration.getUriTool().setUriRecursive(serverBuilder);
        return serverBuilder.create();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Server update(@NotNull @PathParam("id") Integer id, Server server, @Context HttpServletRequest request) {
        // The access check runs before any body validation, so a caller without ADMIN access gets
        // only its outcome.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        // A null body id is also rejected; for example, PUT /server/5 with body id 7 gives 400.
        if (server.getId() == null || !server.getId().equals(id))
            throw new WebApplicationException("ID of provided Server differs with ID in request URL path", Response.Status.BAD_REQUEST);
        if (server.getTestbedId() == null)
            throw new WebApplicationException("Server must have testbedID for PUT (= update) call", Response.Status.BAD_REQUEST);
        // serverDao.update receives only the server, so a non-empty service list is refused rather
        // than silently dropped; a null or empty list passes.
        if (server.getServices() != null && !server.getServices().isEmpty())
            throw new WebApplicationException("Server must not have Services for PUT (= update) call. Edit, add and delete Services directly.", Response.Status.BAD_REQUEST);

        serverDao.update(server);
        // Re-reads the stored row, so the reply shows the database state, including existing
        // services.
        return get(id);
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Server insert(@NotNull Server server, @Context HttpServletRequest request) {
        // This log line runs before the access check, so it also records requests that are then
        // rejected.
        LOG.debug("Received server to add: " + server.toStringWithoutMinimize());
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        if (server.getTestbedId() == null)
            throw new WebApplicationException("Server must have testbedID for POST (= create/insert) call", Response.Status.BAD_REQUEST);

        // A null or empty service list skips these checks, and the server is created on its own.
        if (server.getServices() != null && !server.getServices().isEmpty()) {
            for (Service service : server.getServices()) {
                // Ids and URIs come from the inserts below, and the server reference is filled in
                // from the new server id.
                if (service.getId() != null || service.getUri() != null)
                    throw new WebApplicationException("For POST (= create/insert) call, Server must not have Services with an id or @id. These IDs will instead be generated automatically.", Response.Status.BAD_REQUEST);
                if (service.getServer() != null || service.getServerId() != null)
                    throw new WebApplicationException("For POST (= create/insert) call, Server must not have Services with a Server reference.", Response.Status.BAD_REQUEST);
                if (service.getApi() == null || service.getApiVersion() == null)
                    throw new WebApplicationException("For POST (= create/insert) Server call, any Services must have API and version specified.", Response.Status.BAD_REQUEST);
                if (service.getUrn() == null || service.getUrl() == null)
                    throw new WebApplicationException("For POST (= create/insert) Server call, any Services must have URL and URN specified.", Response.Status.BAD_REQUEST);
            }
        }

        // The server must be inserted first, because each service row needs newId as its server
        // id.
        Integer newId = serverDao.insert(server);
        ServerBuilder res = new ServerBuilder(server).setId(newId);
        if (server.getServices() != null) {
            // Clears the copied request services so the list is rebuilt only from the inserted
            // services, which carry ids.
            res.setServices(null);
            res.setServiceBuilders(null);
            for (Service service : server.getServices()) {
                ServiceBuilder serviceBuilder = new ServiceBuilder(service);
                // For example, if the server receives id 12, each service here is stored with
                // serverId 12 before its own id is known.
                serviceBuilder.setServerId(newId);
                Integer serviceId = serviceDao.insert(serviceBuilder.create());
                // create() is called again after setId so that the service added to the reply
                // carries its generated id.
                serviceBuilder.setId(serviceId);
                res.addService(serviceBuilder.create());
            }
        }
        configuration.getUriTool().setUriRecursive(res);
        // Unlike get, the reply is built with createMinimized using FULL_WITH_MINIMAL_LINK_IDS.
        Server finalRes = res.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
        LOG.debug("Replying with inserted server: " + finalRes.toStringWithoutMinimize());
        return finalRes;
    }
}
