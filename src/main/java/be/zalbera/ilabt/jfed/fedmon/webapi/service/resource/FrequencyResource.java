/*
 * Serves the list of frequency records, and single records by integer id, as JSON. Each record
 * from the DAO is passed through the configuration's URI tool before it is returned.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("/frequency")
@Produces(MediaType.APPLICATION_JSON)
public class FrequencyResource {
    @Context
    UriInfo uriInfo;
    private final FrequencyDao frequencyDAO;
    private final FedmonWebApiServiceConfiguration configuration;

    public FrequencyResource(FrequencyDao frequencyDAO, FedmonWebApiServiceConfiguration configuration) {
        this.frequencyDAO = frequencyDAO;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<Frequency> all() {
        List<Frequency> resBase = frequencyDAO.findAll();
        // A null list from the DAO is passed on as null, which JAX-RS sends as an empty 204
        // response. Otherwise each element gets its URIs and the results are collected, in the
        // same order, into a new list.
        if (resBase == null) {
            return null;
        } else {
            List<Frequency> res = new ArrayList<>();
            for (Frequency base : resBase) {
                res.add(addUris(uriInfo, base));
            }
            return res;
        }
    }

    @GET
    @Path("{id}")
    @Timed
    public Frequency get(@NotNull @PathParam("id") Integer id) {
        Frequency res = frequencyDAO.findById(id);
        // An unknown id becomes a 404 Not Found rather than an empty response.
        if (res == null) {
            throw new NotFoundException("There is no object with id=" + id);
        }
        return addUris(uriInfo, res);
    }

    /**
     * The asserts run only when the JVM enables assertions, and they require a request context and
     * a record that has an id. Callers receive whatever the configuration's URI tool returns from
     * setUriRecursive.
     */
    public Frequency addUris(UriInfo uriInfo, Frequency orig) {
        assert uriInfo != null;
        assert orig != null;
        assert orig.getId() != null;

        return configuration.getUriTool().setUriRecursive(orig);
    }
}
