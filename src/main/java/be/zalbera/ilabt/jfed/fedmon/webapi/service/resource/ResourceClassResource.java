/*
 * Serves resource classes as JSON under /resourceclass, keyed by string ids. Reads load builders
 * from ResourceClassDao, pass each one through the configuration's URI tool, and build the
 * ResourceClass that is returned to the client. Insert, delete and update call the configuration's
 * ADMIN access check with the servlet request before any DAO call. Update reads the stored object
 * back through get, so its response has the same shape as a plain GET.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;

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

@Path("/resourceclass")
@Produces(MediaType.APPLICATION_JSON)
public class ResourceClassResource {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceClassResource.class);
    @Context
    UriInfo uriInfo;
    private final ResourceClassDao resourceClassDao;
    /**
     * Supplied once through the constructor, it provides both the URI tool used on reads and the
     * access check used on writes.
     */
    private final FedmonWebApiServiceConfiguration configuration;

    public ResourceClassResource(ResourceClassDao resourceClassDao, FedmonWebApiServiceConfiguration configuration) {

        this.resourceClassDao = resourceClassDao;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<ResourceClass> all(@Context HttpServletRequest request) {
        List<ResourceClassBuilder> resBase = resourceClassDao.findAll();
        // A null list from the DAO is passed straight through as a null response body, not turned
        // into an empty list.
        if (resBase == null) return null;
        List<ResourceClass> res = new ArrayList<>();
        for (ResourceClassBuilder rb : resBase){
            // The builder returned by setUriRecursive is the one that gets built, so the
            // reassignment is needed.
            rb = configuration.getUriTool().setUriRecursive(rb, false);
            res.add(rb.create());
        }
        return res;
    }
    @GET
    @Path("{id}")
    @Timed
    public ResourceClass get(@NotNull @PathParam("id") String id) {
        ResourceClassBuilder resBuilder = resourceClassDao.findById(id);
        if (resBuilder == null) {
            // NotFoundException becomes an HTTP 404, so an unknown id never reaches the URI tool.
            throw new NotFoundException("There is no object with id=" + id);
        } else {
            resBuilder = configuration.getUriTool().setUriRecursive(resBuilder, false);
            return resBuilder.create();
        }
    }

    @POST
    @Timed
    public void insert(@NotNull ResourceClass resourceClass, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        resourceClassDao.insert(resourceClass);
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        resourceClassDao.delete(id);
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public ResourceClass update(@NotNull @PathParam("id") String id, ResourceClass resourceClass ,
                                @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        // A missing body id is rejected as well as a mismatch. For example, PUT /resourceclass/abc
        // with body id "xyz" gives 400 Bad Request, and the DAO is not called.
        if ((resourceClass.getId() == null) || !resourceClass.getId().equals(id)) {
            throw new WebApplicationException("ID of provided ResourceClass differs with ID in request URL path", Response.Status.BAD_REQUEST);
        }
        resourceClassDao.update(resourceClass);
        // Reading back through get returns the stored state with URIs filled in, and gives 404 if
        // the row is gone by then.
        return get(id);
    }
}
