/*
 * Declares the JSON endpoints GET /guiconfigset and GET /guiconfigset/{id}, each also taking the
 * servlet request from the JAX-RS context. The id is a string path segment marked NotNull. A
 * GuiConfigSetDao and the service configuration come in through the constructor, and uriInfo is
 * injected by the runtime.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;

import com.codahale.metrics.annotation.Timed;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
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

@Path("/guiconfigset")
@Produces(MediaType.APPLICATION_JSON)
public class GuiConfigSetResource {
    private final static Logger LOG = LoggerFactory.getLogger(GuiConfigSetResource.class);

    @Context
    UriInfo uriInfo;
    private final GuiConfigSetDao guiConfigSetDao;
    private final FedmonWebApiServiceConfiguration configuration;

    /**
     * Both dependencies are stored exactly as passed in; the constructor does no checks of its
     * own.
     */
    public GuiConfigSetResource(GuiConfigSetDao guiConfigSetDao, FedmonWebApiServiceConfiguration configuration) {
        this.guiConfigSetDao = guiConfigSetDao;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<Resource> all(@Context HttpServletRequest request) {
        throw new WebApplicationException(Response.Status.NOT_IMPLEMENTED);
    }

    @GET
    @Path("{id}")
    @Timed
    public Resource get(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        throw new WebApplicationException(Response.Status.NOT_IMPLEMENTED);
    }
}
