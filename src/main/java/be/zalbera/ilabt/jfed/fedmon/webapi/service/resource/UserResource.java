/*
 * Serves users as JSON. Each read first checks CREATE_TASK_AND_RESULT access and each write checks
 * ADMIN access through the configuration, before the DAO is touched. Every user returned has its
 * URIs set by the configuration's UriTool. get and update share the private find, which turns a
 * missing user into 404, while insert returns the posted object with URIs set instead of reading
 * it back.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;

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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Users under /user. A user holds a private key and certificate, so reads need
 * CREATE_TASK_AND_RESULT access, as service reads do; writes need ADMIN.
 */
@Path("/user")
@Produces(MediaType.APPLICATION_JSON)
public class UserResource {
    @Context
    UriInfo uriInfo;

    private final UserDao userDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public UserResource(UserDao userDao, FedmonWebApiServiceConfiguration configuration) {
        this.userDao = userDao;
        this.configuration = configuration;
    }

    /**
     * The access check runs before the DAO call, so a refused caller causes no database read.
     */
    @GET
    @Timed
    public List<User> getAll(@Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);

        List<User> resBase = userDao.findAll();
        List<User> res = new ArrayList<>(resBase.size());
        for (User user : resBase) {
            // The value returned by setUriRecursive is what goes into the reply list.
            res.add(configuration.getUriTool().setUriRecursive(user));
        }
        return res;
    }

    @GET
    @Timed
    @Path("{id}")
    public User get(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);
        return find(id);
    }

    @POST
    @Timed
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public User insert(@NotNull User user, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        // The client supplies the id, as the insert stores it unchanged.
        if (user.getId() == null)
            throw new WebApplicationException("Provided user must have an (new and non existing) ID", Response.Status.BAD_REQUEST);

        userDao.insert(user);
        // The reply is the posted user with URIs added, so it shows what the client sent rather
        // than a fresh read from the store.
        return configuration.getUriTool().setUriRecursive(user);
    }

    @PUT
    @Timed
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public User update(@NotNull @PathParam("id") String id, User user, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        // A null body id, or one that differs from the path, gives 400 before any write. For
        // example, PUT /user/x with body id y is refused.
        if (user.getId() == null || !user.getId().equals(id))
            throw new WebApplicationException("ID of provided User differs with ID in request URL path", Response.Status.BAD_REQUEST);

        userDao.update(user);
        // Read back without the read access check: the caller already passed the ADMIN check.
        return find(id);
    }

    /**
     * Shared by get and update. The access check stays with the callers, so update can skip the
     * read check.
     */
    private User find(String id) {
        User res = userDao.findById(id);
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);
        return configuration.getUriTool().setUriRecursive(res);
    }
}
