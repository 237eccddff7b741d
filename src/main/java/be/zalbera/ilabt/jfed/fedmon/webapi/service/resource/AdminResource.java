/*
 * Serves GET /admin, which returns the admin record from the DAO with the request's URI attached.
 * Also serves GET /admin/testAccess/{accessLevel}, which checks the caller against one named
 * access level using the service configuration.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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

@Path("/admin")
@Produces(MediaType.APPLICATION_JSON)
public class AdminResource {
    /**
     * Injected by the JAX-RS runtime; get() uses its absolute path, without any query string, as
     * the record's URI.
     */
    @Context
    UriInfo uriInfo;
    private final AdminDao adminDAO;
    private final FedmonWebApiServiceConfiguration configuration;

    public AdminResource(AdminDao adminDAO, FedmonWebApiServiceConfiguration configuration) {
        this.adminDAO = adminDAO;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public Admin get() {
        Admin res = adminDAO.get();
        // A missing record is returned as null, which JAX-RS sends as an empty 204 response.
        if (res == null) {
            return null;
        } else {
            // The DAO result is copied into a builder, so the URI is set on the newly created
            // object rather than on the record the DAO returned.
            AdminBuilder adminBuilder = new AdminBuilder(res);
            adminBuilder.setUri(uriInfo.getAbsolutePathBuilder().build());
            return adminBuilder.create();
        }
    }

    @GET
    @Timed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("testAccess/{accessLevel}")
    public Map<String,Object> testAccess(
            @NotNull @PathParam("accessLevel") String accessLevel,
            @Context HttpServletRequest request) {

        try {
            // Matching ignores case because the text is upper-cased before valueOf. A name that
            // matches no constant makes valueOf throw IllegalArgumentException.
            FedmonWebApiServiceConfiguration.Access level = FedmonWebApiServiceConfiguration.Access.valueOf(accessLevel.toUpperCase());
            configuration.assureAccessAllowed(level, request);
            // The reply is built only after assureAccessAllowed has returned normally. It echoes
            // the level as the caller spelled it, not the upper-cased constant.
            Map<String, Object> reply = new HashMap<>();
            reply.put("accessLevel", accessLevel);
            reply.put("allowed", true);
            return reply;
        } catch (IllegalArgumentException e) {
            // An unknown level becomes a 400 Bad Request whose message lists every defined
            // constant.
            throw new WebApplicationException("accessLevel \"" + accessLevel + "\" does not exist. Possible values: "+ Arrays.asList(FedmonWebApiServiceConfiguration.Access.values()), Response.Status.BAD_REQUEST);
        }
    }
}
