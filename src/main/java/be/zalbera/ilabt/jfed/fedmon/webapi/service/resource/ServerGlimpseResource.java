/*
 * Exposes server glimpses over REST under /serverglimpse: authorised clients upsert one per server
 * id, and readers fetch one or all of them. Reads go through a loading cache keyed by server id
 * whose loader is uncachedGet, which reads the DAO, adds URIs through the UriTool and stores the
 * result. getAll answers from the whole cache only while a flag set by uncachedGetAll is still
 * fresh, and otherwise reloads everything. Single reads choose the v1 or the current format from
 * the User-Agent header.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse_v1;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jersey.repackaged.com.google.common.cache.CacheBuilder;
import jersey.repackaged.com.google.common.cache.CacheLoader;
import jersey.repackaged.com.google.common.cache.LoadingCache;
import jersey.repackaged.com.google.common.util.concurrent.UncheckedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/serverglimpse")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class ServerGlimpseResource {

    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseResource.class);

    @Context
    UriInfo uriInfo;

    private final ServerGlimpseDao serverGlimpseDao;
    private final FedmonWebApiServiceConfiguration configuration;

    /**
     * Holds at most 10000 glimpses, each dropped an hour after it was last written; a miss calls
     * uncachedGet.
     */
    private LoadingCache<Integer, ServerGlimpse> cache;

    /**
     * Becomes true only after uncachedGetAll has put every glimpse in the cache; together with the
     * expiry date it decides whether getAll may answer from the cache.
     */
    private boolean cachedAll = false;
    private Date cachedAllExpireDate = null;

    public ServerGlimpseResource(ServerGlimpseDao serverGlimpseDao, FedmonWebApiServiceConfiguration configuration) {
        this.serverGlimpseDao = serverGlimpseDao;
        this.configuration = configuration;

        cache = CacheBuilder.newBuilder()
                .maximumSize(10000)
                .expireAfterWrite(1, TimeUnit.HOURS)
                .build(
                        new CacheLoader<Integer, ServerGlimpse>() {
                            @Override
                            public ServerGlimpse load(Integer serverId) throws NotFoundException {
                                return uncachedGet(serverId);
                            }
                        }
                );
    }

    @PUT
    @Path("{serverId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public ServerGlimpse upsert(final @NotNull @PathParam("serverId") Integer serverId, ServerGlimpse serverGlimpse, @Context HttpServletRequest request) {
        // need to authorize user!
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);

        // Rejects a body whose serverId is missing or differs from the path, so a request to one
        // URL cannot overwrite another server's glimpse.
        if (serverGlimpse.getServerId() == null || !serverGlimpse.getServerId().equals(serverId))
            throw new WebApplicationException("serverId of provided ServerGlimpse differs with ID in request URL path", Response.Status.BAD_REQUEST);

        // The two flags tell the DAO which parts the body carried: advertisement or health info
        // left null is reported as absent.
        serverGlimpseDao.upsert(serverGlimpse, serverGlimpse.getAdvertisementInfo() != null, serverGlimpse.getHealthInfo() != null);

        // Re-reading through uncachedGet returns the stored state with its URIs and refreshes the
        // cache entry, so later cached reads see the update.
        return uncachedGet(serverGlimpse.getServerId());
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<ServerGlimpse> getAll() {
        // A null date means there has been no full load yet; a date in the past forces a reload on
        // this call.
        if (cachedAllExpireDate == null || cachedAllExpireDate.before(new Date()))
            cachedAll = false; //cachedAllExpireDate is over => refresh!

        if (cachedAll)
            return new ArrayList<>(cache.asMap().values());

        return uncachedGetAll();
    }

    public List<ServerGlimpse> uncachedGetAll() {
        Collection<ServerGlimpseBuilder> resBuilders = serverGlimpseDao.findAllServerGlimpses();
        final UriTool uriTool = configuration.getUriTool();

        // The deadline is fixed before any entry is put, so the flag lapses no later than the
        // entries written in this pass expire, an hour after their write.
        final Date newCachedAllExpireDate = new Date(System.currentTimeMillis() + 3600*1000);

        final List<ServerGlimpse> res = new ArrayList<>();
        for (ServerGlimpseBuilder builder : resBuilders) {
            uriTool.setUriRecursive(builder, true);

            ServerGlimpse g = builder.create();
            res.add(g);
            assert g.getServerId() != null;
            // An entry with a null id is returned but not cached, since the cache is keyed by id.
            if (g.getServerId() != null)
                cache.put(g.getServerId(), g);
        }

        //all glimpses are now cached
        cachedAll = true;
        cachedAllExpireDate = newCachedAllExpireDate;

        return res;
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{serverId}")
    @Timed
    public Object getAutoVersion(final @NotNull @PathParam("serverId") Integer serverId, final @HeaderParam("User-Agent") String userAgent) {
        // A missing or blank User-Agent is taken as an older client and gets the v1 format; any
        // other value gets the current format.
        if (userAgent == null || userAgent.trim().isEmpty())
            return getV1(serverId); //if no UA, assume old

        return getV2(serverId); //if has UA, assume new
    }

    public ServerGlimpse_v1 getV1(final @NotNull Integer serverId) {
        // Reads through the cache via getV2 and then converts, so both formats share one cached
        // entry.
        return ServerGlimpse_v1.create(getV2(serverId));
    }


    public ServerGlimpse getV2(@NotNull Integer serverId) {
        try {
            return cache.get(serverId);
        } catch (ExecutionException | UncheckedExecutionException e) {
            // NotFoundException is itself a WebApplicationException, so it is tested first and
            // rethrown with this id in the message; any other cause becomes a 500.
            if (e.getCause() != null && e.getCause() instanceof NotFoundException)
                throw new NotFoundException("There is no object with id=" + serverId);
            if (e.getCause() != null && e.getCause() instanceof WebApplicationException)
                throw (WebApplicationException) e.getCause();
            throw new WebApplicationException("Internal error", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    public ServerGlimpse uncachedGet(final @NotNull Integer serverId) throws NotFoundException {
        assert serverId != null;
        ServerGlimpseBuilder resBuilder = serverGlimpseDao.getServerGlimpse(serverId);
        // A null from the DAO becomes a 404, which getV2 unwraps from the cache's exception
        // wrapper.
        if (resBuilder == null) //apparently not found
            throw new NotFoundException("There is no ServerGlimpse for serverId=" + serverId);

        final UriTool uriTool = configuration.getUriTool();
        uriTool.setUriRecursive(resBuilder, true);
        ServerGlimpse res = resBuilder.create();
        assert res.getServerId() != null;
        assert res.getServerId().equals(serverId);
        // Storing here means direct callers such as upsert also refresh the cache, not only the
        // loader.
        cache.put(serverId, res);
        return res;
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        //need to authorize user!
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }


    /**
     * Clears the cached glimpses, so the next getAll loads all of them again.
     */
    public void flushCache() {
        cache.invalidateAll();
        // The expiry date is left as it is; clearing the flag alone makes the next getAll call
        // uncachedGetAll.
        cachedAll = false;
    }

}
