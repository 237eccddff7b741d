/*
 * Serves /testinstance as JSON: search and fetch are open to anyone, while insert, update and
 * delete first call the configuration's ADMIN access check. Search turns each query string into a
 * filter list through ResourceCommon's helpers, folds the enabled and disabled flags into one
 * nullable disabled value, and passes everything to the DAO in one call. Every instance returned
 * by search or get gets URIs from the configuration's URI tool and is then minimized with link
 * ids. Instance ids are integers that the DAO generates on insert, and update answers by
 * re-reading the instance through get.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceCommon.parameterTruth;
import static be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceCommon.parameterTruthOrNull;
import static be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceCommon.parseArg;
import static be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceCommon.parseIntListArg;

@Path("/testinstance")
@Produces(MediaType.APPLICATION_JSON)
public class TestInstanceResource {
    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceResource.class);
    /**
     * Injected by JAX-RS and passed to addUris, whose asserts require it to be non-null.
     */
    @Context
    UriInfo uriInfo;  // auto-inject

    private final TestInstanceDao testinstanceDAO;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestInstanceResource(TestInstanceDao testinstanceDAO, FedmonWebApiServiceConfiguration configuration) {
        this.testinstanceDAO = testinstanceDAO;
        this.configuration = configuration;
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public TestInstance update(
            @NotNull @PathParam("id") Integer id,
            @NotNull TestInstance testInstance,
            @Context HttpServletRequest request) {
        // Runs before the id checks; they are only reached if this call returns normally.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        if (id == null){
            throw new BadRequestException("Path ID cannot be null");
        }
        if (testInstance.getId() == null){
            throw new BadRequestException("Provided TestInstance ID may not be null");
        }
        // Integer.equals compares values, so path id 7 matches body id 7 even when they are
        // distinct Integer objects, where != would compare references.
        if (!id.equals(testInstance.getId()) ){
            throw new BadRequestException("Path ID (" + id+") does not match ID of provided TestInstance ("+testInstance.getId()+")");
        }
        // There is no type or duration check here, unlike TestDefinitionResource.update; the reply
        // comes from get, which throws NotFoundException if no instance with this id can be read
        // back.
        testinstanceDAO.update(testInstance);
        return get(id);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public TestInstance insert(
            @NotNull TestInstance testInstance,
            @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        // The DAO generates the id and returns it; the builder copies the body and then overrides
        // its id with newId, so any id the client sent does not appear in the reply.
        Integer newId = testinstanceDAO.insert(testInstance);
        TestInstanceBuilder res = new TestInstanceBuilder(testInstance).setId(newId);
        // URIs are set on the builder before create(), so the created object carries them; this
        // reply is not minimized, unlike the one from get.
        configuration.getUriTool().setUriRecursive(res);
        return res.create();
    }

    @GET
    @Timed
    public List<TestInstance> search(
            @QueryParam("testversionname") String versionNameArgString,
            @QueryParam("testname") String testInstanceNameArgString,
            @QueryParam("testdefinitionname") String testDefinitionNameArgString,
            @QueryParam("testinstanceid") String testInstanceIdArgString,
            @QueryParam("testbedcategory") String testbedCategoryArgString,
            @QueryParam("geni_testbed") String testbedGeniNameArgString,
            @QueryParam("testbed") String testbedNameArgString,
            @QueryParam("testbed_urn") String testbedUrnNamesArgString,
            @QueryParam("nextrun") String nextRunArg,
            @QueryParam("enabled") String enabledArg,
            @QueryParam("disabled") String disabledArg,
            @QueryParam("activeTasks") String hasActiveTasksArg
    ) {
        List<String> versionNameFilter = parseArg(versionNameArgString);
        List<String> testInstanceNameFilter = parseArg(testInstanceNameArgString);
        List<String> testDefinitionNameFilter = parseArg(testDefinitionNameArgString);
        List<Integer> testInstanceIdFilter = parseIntListArg(testInstanceIdArgString);
        List<String> testbedCategoryFilter = parseArg(testbedCategoryArgString);
        List<String> testbedGeniNameFilter = parseArg(testbedGeniNameArgString);
        List<String> testbedNameFilter = parseArg(testbedNameArgString);
        List<String> testbedUrnNames = parseArg(testbedUrnNamesArgString);
        LOG.debug("testbedNameFilter=" + testbedNameFilter);
        // Both flags given and read alike by parameterTruth is a contradiction, e.g. enabled and
        // disabled both reading true would ask for instances that are enabled and disabled at
        // once, so it is a 400.
        if ((disabledArg != null) && (enabledArg != null) && (parameterTruth(disabledArg) == parameterTruth(enabledArg)))
            throw new WebApplicationException("disabled and enabled query parameter conflict", Response.Status.BAD_REQUEST);
        // Folds the two flags into one tri-state: a given disabled wins; otherwise enabled is
        // inverted, so enabled reading true gives disabled=false; with neither given the value
        // stays null and is passed to the DAO as is.
        Boolean disabled = disabledArg == null
                ? (enabledArg == null ? null : !parameterTruth(enabledArg))
                : parameterTruthOrNull(disabledArg);
        // A null result here becomes false in the DAO call below, so the DAO never gets a null
        // nextRun flag.
        Boolean nextRunHelper = parameterTruthOrNull(nextRunArg);

        // The argument order must match the DAO's parameter order exactly, since most of these are
        // List<String> and a swap would still compile; activeTasks is passed as a nullable
        // Boolean.
        List<TestInstance> resBase = testinstanceDAO.search(
                versionNameFilter,
                testInstanceNameFilter,
                testDefinitionNameFilter,
                testInstanceIdFilter,
                testbedCategoryFilter,
                testbedGeniNameFilter,
                testbedNameFilter,
                testbedUrnNames,
                nextRunHelper == null ? false : nextRunHelper,
                disabled,
                parameterTruthOrNull(hasActiveTasksArg));

        // Presized to the DAO result, and the DAO's order is kept.
        List<TestInstance> res = new ArrayList<>(resBase.size());
        for (TestInstance ti: resBase){
            res.add(minimize(addUris(uriInfo, ti)));
        }
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public TestInstance get(@NotNull @PathParam("id") Integer id) {
        // A null from the DAO becomes a 404 rather than an empty body.
        TestInstance res = testinstanceDAO.findById(id);
        if (res == null){
            throw new NotFoundException("There is no object with id="+id);
        }else{
            return minimize(addUris(uriInfo, res));
        }
    }


    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request)  {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.ADMIN, request);

        // The method returns nothing, so on success JAX-RS answers with an empty 204 response.
        testinstanceDAO.deleteById(id);
    }

    /**
     * Uses the same FULL_WITH_LINK_IDS level as TestDefinitionResource, always applied after
     * addUris.
     */
    public TestInstance minimize(TestInstance orig){
        return TestInstanceBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS, orig);
    }

    /**
     * The asserts are checked only with assertions enabled; callers use the returned value, not
     * orig.
     */
    public TestInstance addUris(UriInfo uriInfo, TestInstance orig){
        assert uriInfo != null;
        assert orig != null;
        assert orig.getId() != null;
        return configuration.getUriTool().setUriRecursive(orig);
    }
}
