/*
 * Exposes resource mappings as JSON under /resourcemapping for listing, adding and deleting, with
 * no lookup by key and no update. A mapping has no single id. It is addressed by the triple of
 * resource id, resource class id and config set id, which the delete path carries as three
 * segments. Both write operations run the configuration's ADMIN access check before touching
 * ResourceMappingDao.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMappingBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/resourcemapping")
@Produces(MediaType.APPLICATION_JSON)
public class ResourceMappingResource {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceMappingResource.class);
    @Context
    UriInfo uriInfo;
    private final ResourceMappingDao resourceMappingDAO;
    private final FedmonWebApiServiceConfiguration configuration;

    public ResourceMappingResource(ResourceMappingDao resourceMappingDAO, FedmonWebApiServiceConfiguration configuration) {
        this.resourceMappingDAO = resourceMappingDAO;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<ResourceMapping> all() {
        // Unlike the list endpoints for resources and resource classes, the DAO result is returned
        // as is, without a URI tool pass.
        return resourceMappingDAO.findAll();
    }

    @POST
    @Timed
    public void insert(@NotNull ResourceMapping resourceMapping, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        resourceMappingDAO.insert(resourceMapping);
    }

    @DELETE
    @Path("/{resourceId}/{resourceClassId}/{configSetId}")
    @Timed
    public void delete(@PathParam("resourceId") Integer resourceId, @PathParam("resourceClassId") String resourceClassId, @PathParam("configSetId") String configSetId, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);
        // The key is built into a ResourceMapping because the DAO's delete takes that type, the
        // same as its insert.
        ResourceMappingBuilder resourceMappingBuilder = new ResourceMappingBuilder();
        resourceMappingBuilder.setResourceId(resourceId);
        resourceMappingBuilder.setResourceClassId(resourceClassId);
        resourceMappingBuilder.setConfigSetId(configSetId);
        ResourceMapping resourceMapping = resourceMappingBuilder.create();
        LOG.info("DELETE resource mapping: " + resourceMapping);
        resourceMappingDAO.delete(resourceMapping);
    }
}
