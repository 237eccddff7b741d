/*
 * Serves the /organisation REST endpoints. Reads need no access check, while create, update and
 * delete first require ADMIN access through the configuration. create stores the given
 * organisation and returns it with an empty testbed list and URIs set by the configuration's URI
 * tool. get and getAll pass each stored organisation through addUris and then minimize before
 * returning it. update and delete answer 501 Not Implemented once the access check is done.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.Collections;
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

@Path("/organisation")
@Produces(MediaType.APPLICATION_JSON)
public class OrganisationResource {
    private static final Logger LOG = LoggerFactory.getLogger(OrganisationResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Source of stored organisations for getAll, get and create.
     */
    private final OrganisationDao organisationDAO;
    private final FedmonWebApiServiceConfiguration configuration;

    public OrganisationResource(OrganisationDao organisationDAO, FedmonWebApiServiceConfiguration configuration) {
        this.organisationDAO = organisationDAO;
        this.configuration = configuration;
    }

    @PUT
    @Timed
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Organisation update(@NotNull @PathParam("id") String id, Organisation organisation,
                               @Context HttpServletRequest request) {

        // The access check runs before the 501 reply.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

    @POST
    @Timed
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Organisation create(Organisation organisation,
                               @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        // The client chooses the id; without one the request is refused with 400.
        if (organisation.getId() == null)
            throw new WebApplicationException("Provided organisation must have an (new and non existing) ID", Response.Status.BAD_REQUEST);

        // A null or empty testbed list is accepted, and any testbeds at all give 501.
        if (organisation.getTestbeds() != null && !organisation.getTestbeds().isEmpty())
            throw new WebApplicationException("Provided organisation must not have testbeds", Response.Status.NOT_IMPLEMENTED);

        organisationDAO.insert(organisation);

        OrganisationBuilder organisationBuilder = new OrganisationBuilder(organisation);
        // The reply always carries an empty testbed list, whatever the request held.
        organisationBuilder.setTestbeds(Collections.emptyList());
        configuration.getUriTool().setUriRecursive(organisationBuilder);
        return organisationBuilder.create();
    }

    @GET
    @Timed
    public List<Organisation> getAll() {

        // The order of the list returned to the client follows the order findAll returns.
        List<Organisation> resBase = organisationDAO.findAll();
        // Sized up front to the number of stored organisations, since exactly one result is added
        // for each.
        List<Organisation> res = new ArrayList<>(resBase.size());
        for(Organisation orig : resBase) {
            res.add(minimize(addUris(uriInfo, orig)));
        }
        return res;
    }

    @GET
    @Timed
    @Path("{id}")
    public Organisation get(@NotNull @PathParam("id") String id) {
        Organisation res = organisationDAO.findById(id);

        // Logs the lookup result at debug level, including a null result, before the 404 check.
        LOG.debug("organisationDAO.findById(" + id + ") returned " + res);

        if (res == null) {
            throw new NotFoundException("There is no object with id=" + id);
        }
        return minimize(addUris(uriInfo, res));
    }

    @DELETE
    @Timed
    @Path("{id}")
    public void delete(@NotNull @PathParam("id") String id,
                       @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }


    /**
     * Shapes the output with the FULL_WITH_LINK_IDS minimization from OrganisationBuilder.
     */
    public Organisation minimize(Organisation orig) {
        return OrganisationBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS, orig);
    }

    /**
     * The URIs come from the configuration's URI tool, and callers use the object it returns; the
     * asserts take effect only when the JVM runs with assertions enabled.
     */
    public Organisation addUris(UriInfo uriInfo, Organisation orig) {
        assert uriInfo != null;
        assert orig != null;
        assert orig.getId() != null;

        return configuration.getUriTool().setUriRecursive(orig);
    }
}
