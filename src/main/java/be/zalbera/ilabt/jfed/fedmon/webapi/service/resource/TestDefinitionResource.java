/*
 * Serves the /testdefinition REST collection as JSON: anyone may list or fetch definitions, while
 * insert, update and delete first call the configuration's ADMIN access check with the servlet
 * request. Reads go through the DAO, then each result gets URIs from the configuration's URI tool
 * and is minimized with link ids before it is returned. Writes check the body's required fields,
 * store it through the DAO and answer with a definition object; update builds its answer by
 * calling get, so its reply has the same shape as a fetch.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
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

@Path("/testdefinition")
@Produces(MediaType.APPLICATION_JSON)
public class TestDefinitionResource {
    /**
     * Injected by JAX-RS and handed to addUris, whose asserts require it to be non-null.
     */
    @Context
    UriInfo uriInfo;  // auto-inject

    private final TestDefinitionDao testDefinitionDAO;
    private final FedmonWebApiServiceConfiguration configuration;

    /**
     * The configuration supplies both the access checks and the URI tool that every read and
     * insert uses.
     */
    public TestDefinitionResource(TestDefinitionDao testDefinitionDAO, FedmonWebApiServiceConfiguration configuration) {
        this.testDefinitionDAO = testDefinitionDAO;
        this.configuration = configuration;
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public TestDefinition update(
            @NotNull @PathParam("id") String id,
            @NotNull TestDefinition testDefinition,
            @Context HttpServletRequest request) {
        // Called before any validation; the checks below only run if this call returns normally.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        if (id == null) {
            throw new BadRequestException("Path ID cannot be null");
        }
        if (testDefinition.getId() == null) {
            throw new BadRequestException("Provided TestDefinition ID may not be null");
        }
        // The path id must equal the id inside the body, e.g. PUT /testdefinition/a with a body
        // whose id is "b" gets a 400, so the path cannot point the update at a different
        // definition than the body describes.
        if (!id.equals(testDefinition.getId())) {
            throw new BadRequestException("Path ID (" + id + ") does not match ID of provided TestDefinition (" + testDefinition.getId() + ")");
        }

        // Type and maxTestDurationMs are required here just as in insert, so an update cannot
        // clear them.
        if (testDefinition.getType() == null) {
            throw new BadRequestException("You need to specify a type for the testdefinition");
        }
        if (testDefinition.getMaxTestDurationMs() == null) {
            throw new BadRequestException("You need to specify maxTestDurationMs for the testdefinition");
        }

        testDefinitionDAO.update(testDefinition);
        // Re-reads the stored definition instead of echoing the body, so the reply shows stored
        // values with URIs and minimization; if no definition has this id, get throws
        // NotFoundException.
        return get(id);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public TestDefinition insert(
            @NotNull TestDefinition testDefinition,
            @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        // The DAO's insert result is not used, so the id must come from the client and is
        // required.
        if (testDefinition.getId() == null) {
            throw new BadRequestException("You need to specify an ID for the testdefinition (a unique String)");
        }
        if (testDefinition.getType() == null) {
            throw new BadRequestException("You need to specify a type for the testdefinition");
        }
        if (testDefinition.getMaxTestDurationMs() == null) {
            throw new BadRequestException("You need to specify maxTestDurationMs for the testdefinition");
        }

        testDefinitionDAO.insert(testDefinition);
        // The reply is built from the request body plus URIs, not re-read from the DAO and not
        // minimized, so its shape can differ from what get returns for the same definition.
        TestDefinitionBuilder res = new TestDefinitionBuilder(testDefinition);
        configuration.getUriTool().setUriRecursive(res);
        return res.create();
    }

    @GET
    @Timed
    public List<TestDefinition> getAll() {
        // Each definition is decorated and minimized one by one in DAO order; an empty DAO result
        // gives an empty list.
        List<TestDefinition> resBase = testDefinitionDAO.findAll();
        List<TestDefinition> res = new ArrayList<>(resBase.size());
        for (TestDefinition orig: resBase){
            res.add(minimize(addUris(uriInfo, orig)));
        }
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public TestDefinition get(@NotNull @PathParam("id") String id) {
        TestDefinition res = testDefinitionDAO.findById(id);
        if (res == null){
            throw new NotFoundException("There is no object with id="+id);
        }else{
            return minimize(addUris(uriInfo, res));
        }
    }


    @DELETE
    @Path("{name}")
    @Timed
    public void delete(@NotNull @PathParam("name") String name, @Context HttpServletRequest request)  {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

    /**
     * Applies FULL_WITH_LINK_IDS minimization; get and getAll call it only after addUris.
     */
    public TestDefinition minimize(TestDefinition orig){
        return TestDefinitionBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS, orig);
    }

    /**
     * These asserts are checked only when the JVM runs with assertions enabled; the value the URI
     * tool returns is what callers pass on to minimize.
     */
    public TestDefinition addUris(UriInfo uriInfo, TestDefinition orig){
        assert uriInfo != null;
        assert orig != null;
        assert orig.getId() != null;
        return configuration.getUriTool().setUriRecursive(orig);
    }
}
