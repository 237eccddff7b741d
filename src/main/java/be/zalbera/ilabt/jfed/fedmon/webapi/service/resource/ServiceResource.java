/*
 * Serves single services as JSON under /service, with every method going through ServiceDao and
 * the configuration. GET needs CREATE_TASK_AND_RESULT access and returns the stored service by id.
 * POST needs ADMIN access and stores the posted service. In both cases the service is copied into
 * a ServiceBuilder, the configuration's URI tool sets its URIs, and create() builds the returned
 * object.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;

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

@Path("/service")
@Produces(MediaType.APPLICATION_JSON)
public class ServiceResource {

    @Context
    UriInfo uriInfo;

    private final ServiceDao serviceDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public ServiceResource(ServiceDao serviceDao, FedmonWebApiServiceConfiguration configuration) {
        this.serviceDao = serviceDao;
        this.configuration = configuration;
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Service get(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
        // The access check comes before the lookup, so a caller without that access gets no hint
        // about whether the id exists.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);

        Service res = serviceDao.findById(id);
        // An unknown id gives a 404 carrying the requested id.
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);

        // The builder copy is what receives the URIs, and create() turns it into the response
        // object.
        ServiceBuilder serviceBuilder = new ServiceBuilder(res);
        configuration.getUriTool().setUriRecursive(serviceBuilder);
        return serviceBuilder.create();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Service update(@NotNull @PathParam("id") Integer id, Service service, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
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
    public Service insert(@NotNull Service service, @Context HttpServletRequest request) {
        // Only ADMIN callers may create services this way, the same level ServerResource.insert
        // needs for nested services.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        // The body goes to serviceDao.insert as received; ServerResource.insert uses the same DAO
        // call for its nested services.
        Integer newId = serviceDao.insert(service);
        // The generated id is set on a copy, so the reply carries it; for example, if insert
        // returns 41, the returned service has id 41.
        ServiceBuilder res = new ServiceBuilder(service).setId(newId);
        configuration.getUriTool().setUriRecursive(res);
        return res.create();
    }

}
