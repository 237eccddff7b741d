/*
 * Serves resources as JSON under /resource, keyed by integer ids. Reads load ResourceBuilder
 * objects from ResourceDao, run them through the configuration's URI tool, and build the Resource
 * returned to the client. Writes call the configuration's ADMIN access check with the request
 * before any DAO call. Insert answers with the posted resource plus the id the DAO generated,
 * while update answers by reading back through get.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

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

@Path("/resource")
@Produces(MediaType.APPLICATION_JSON)
public class ResourceResource {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceResource.class);
    @Context
    UriInfo uriInfo;
    private final ResourceDao resourceDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public ResourceResource(ResourceDao resourceDao, FedmonWebApiServiceConfiguration configuration) {
        this.resourceDao = resourceDao;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<Resource> all(@Context HttpServletRequest request) {
        List<ResourceBuilder> resBase = resourceDao.findAll();
        // A null list from the DAO gives a null response body rather than an empty list.
        if (resBase == null) return null;
        List<Resource> res = new ArrayList<>();
        for (ResourceBuilder rb : resBase){
            rb = configuration.getUriTool().setUriRecursive(rb, false);
            res.add(rb.create());
        }
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public Resource get(@NotNull @PathParam("id") Integer id) {
        ResourceBuilder resBuilder = resourceDao.findById(id);
        if (resBuilder == null) {
            // This maps to HTTP 404, so an unknown id never reaches the URI tool.
            throw new NotFoundException("There is no object with id=" + id);
        } else {
            resBuilder = configuration.getUriTool().setUriRecursive(resBuilder, false);
            return resBuilder.create();
        }
    }

    @POST
    @Timed
    public Resource insert(@NotNull Resource resource, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        Integer newId = resourceDao.insert(resource);
        // A null id from the DAO is taken as a failed insert and raised as an exception, instead
        // of returning a resource without an id.
        if (newId == null) {
            throw new RuntimeException("Exception inserting resource");
        }
        // The response copies the posted fields and replaces the id. For example, a body with no
        // id and a generated id of 42 comes back with id 42. Unlike the result of get, it is not
        // passed through the URI tool.
        ResourceBuilder res = new ResourceBuilder(resource);
        res.setId(newId);
        return res.create();
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        resourceDao.delete(id);
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Resource update(@NotNull @PathParam("id") Integer id, Resource resource, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        // Integer.equals compares values, so a path id of 7 matches a body id of 7. A body id of
        // 8, or none at all, gives 400 Bad Request and no update.
        if ((resource.getId() == null) || !resource.getId().equals(id)) {
            throw new WebApplicationException("ID of provided Resource differs with ID in request URL path", Response.Status.BAD_REQUEST);
        }
        resourceDao.update(resource);
        // Reading back returns the stored state with URIs filled in, or a 404 if the row no longer
        // exists.
        return get(id);
    }
}
