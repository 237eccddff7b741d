/*
 * Answers GET /proxy with 501 Not Implemented on every call; the configuration passed in is stored
 * in a field.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;

import com.codahale.metrics.annotation.Timed;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/proxy")
@Produces(MediaType.APPLICATION_JSON)
public class ProxyResource {
    @Context
    UriInfo uriInfo;

    private final FedmonWebApiServiceConfiguration configuration;

    public ProxyResource(FedmonWebApiServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    @GET
    @Timed
    public Proxy get() {
        // Every GET ends here with 501 and no Proxy body.
        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

}
