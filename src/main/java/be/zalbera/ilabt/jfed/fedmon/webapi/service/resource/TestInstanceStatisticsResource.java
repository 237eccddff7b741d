/*
 * Exposes per-test-instance statistics under /testinstancestatistics as JSON, keyed by the integer
 * test instance id. Search takes the same filters as TestInstanceResource.search, parsed and
 * folded the same way, but the DAO returns builders; each builder gets URIs from the
 * configuration's URI tool before create() produces the returned object. A PUT may change only
 * nextRun, requires the RESTART access level, and replies with the statistics re-read from the
 * DAO. Statistics cannot be deleted here. The class is a JAX-RS singleton, so one instance and its
 * DAO and configuration fields serve every request.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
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

@Path("/testinstancestatistics")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class TestInstanceStatisticsResource {
    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceStatisticsResource.class);

    /**
     * Injected by JAX-RS; the methods in this class take their URIs from the configuration's URI
     * tool instead.
     */
    @Context
    UriInfo uriInfo;  // auto-inject

    private final TestInstanceStatisticsDao testInstanceStatisticsDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestInstanceStatisticsResource(TestInstanceStatisticsDao testInstanceStatisticsDao, FedmonWebApiServiceConfiguration configuration) {
        this.testInstanceStatisticsDao = testInstanceStatisticsDao;
        this.configuration = configuration;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<TestInstanceStatistics> search(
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
        // Same conflict rule as TestInstanceResource.search: both flags present and read alike by
        // parameterTruth give a 400.
        if ((disabledArg != null) && (enabledArg != null) && (parameterTruth(disabledArg) == parameterTruth(enabledArg)))
            throw new WebApplicationException("disabled and enabled query parameter conflict", Response.Status.BAD_REQUEST);
        // A given disabled wins, otherwise enabled is inverted, and with neither the value stays
        // null for the DAO.
        Boolean disabled = disabledArg == null
                ? (enabledArg == null ? null : !parameterTruth(enabledArg))
                : parameterTruthOrNull(disabledArg);
        // A null here is turned into false in the DAO call, so the DAO always gets a definite
        // nextRun flag.
        Boolean nextRunHelper = parameterTruthOrNull(nextRunArg);

        // The argument order mirrors TestInstanceResource.search and must match the DAO's
        // parameters, since most are List<String> and a swap would still compile.
        List<TestInstanceStatisticsBuilder> resBase = testInstanceStatisticsDao.search(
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

        // Fetched once and reused for every builder in the loop.
        UriTool uriAdder = configuration.getUriTool();
        List<TestInstanceStatistics> res = new ArrayList<>(resBase.size());
        for (TestInstanceStatisticsBuilder builder: resBase){
            // URIs are set on each builder before create() is called, so the created object is
            // built with them in place.
            uriAdder.setUriRecursive(builder, true);
            TestInstanceStatistics tis = builder.create();
            res.add(tis);
            // Checked only when assertions are enabled; every statistics object is expected to
            // carry its test instance id.
            assert tis.getTestInstanceId() != null;
        }
        return res;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{testInstanceId}")
    @Timed
    public TestInstanceStatistics get(@NotNull @PathParam("testInstanceId") Integer testInstanceId) {
        assert testInstanceId != null;
        // A null builder means nothing was found for this id and is turned into a 404 below.
        TestInstanceStatisticsBuilder resBuilder = testInstanceStatisticsDao.getByTestInstanceId(testInstanceId);

        if (resBuilder == null)
            throw new NotFoundException("There is no TestInstanceStatistics for testInstanceId=" + testInstanceId);

        UriTool uriAdder = configuration.getUriTool();
        uriAdder.setUriRecursive(resBuilder, true);
        TestInstanceStatistics res = resBuilder.create();
        // The asserts check that the DAO answered for the requested id, e.g. asking for 12 must
        // not yield the statistics of 13.
        assert res.getTestInstanceId() != null;
        assert res.getTestInstanceId().equals(testInstanceId);
        return res;
    }


    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{testInstanceId}")
    @Timed
    public TestInstanceStatistics updateNextRun(
            @NotNull @PathParam("testInstanceId") Integer testInstanceId,
            TestInstanceStatistics testInstanceStatistics,
            @Context HttpServletRequest request) {

        // Starts true, and any of the ten read-only fields below being non-null flips it; fields
        // outside this list, such as testInstanceId, are not checked.
        boolean allowedPatch = true;

        if (testInstanceStatistics.getActiveTaskUri() != null)
            allowedPatch = false;
        if (testInstanceStatistics.getActiveTaskId() != null)
            allowedPatch = false;
        if (testInstanceStatistics.getGraphInfo() != null)
            allowedPatch = false;
        if (testInstanceStatistics.getLastResultExcludingCancelledId() != null)
            allowedPatch = false;
        if (testInstanceStatistics.getLastResultExcludingCancelledInfo() != null)
            allowedPatch = false;
        if (testInstanceStatistics.getLastResultInfo() != null)
            allowedPatch = false;
        if (testInstanceStatistics.getLastResultId() != null)
            allowedPatch = false;
        if (testInstanceStatistics.getLastResultInfos() != null)
            allowedPatch = false;
        if (testInstanceStatistics.getRrdStatistics() != null)
            allowedPatch = false;
        if (testInstanceStatistics.getLastRun() != null)
            allowedPatch = false;

        if (!allowedPatch)
            throw new WebApplicationException("You can only change nextRun", Response.Status.BAD_REQUEST);
        // A body holding only nextRun passes both checks; a missing or null nextRun is a 400,
        // since it cannot be cleared this way.
        if (testInstanceStatistics.getNextRun() == null)
            throw new WebApplicationException("nextRun is needed (and needs to be an explicit RFC3339 timestamp, not null)", Response.Status.BAD_REQUEST);


        // The body checks come first, so an invalid body gets a 400 before the caller's rights are
        // checked; this endpoint asks for RESTART, not ADMIN.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.RESTART, request);

        assert testInstanceId != null;
        // Only the path id and nextRun reach the DAO; nothing else in the body is used.
        testInstanceStatisticsDao.updateNextRun(testInstanceId, testInstanceStatistics.getNextRun());

        // Read back after the write so the reply shows stored values; if none can be read, the
        // reply is a 404 even though updateNextRun has already been called.
        TestInstanceStatisticsBuilder resBuilder = testInstanceStatisticsDao.getByTestInstanceId(testInstanceId);

        if (resBuilder == null)
            throw new NotFoundException("There is no TestInstanceStatistics for testInstanceId=" + testInstanceId);

        // Same URI-then-create order as in get and search.
        UriTool uriAdder = configuration.getUriTool();
        uriAdder.setUriRecursive(resBuilder, true);
        TestInstanceStatistics res = resBuilder.create();
        assert res.getTestInstanceId() != null;
        assert res.getTestInstanceId().equals(testInstanceId);
        return res;
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        // Always answers 400 without touching the DAO; the message directs callers to delete the
        // test instance itself instead.
        throw new WebApplicationException("You can delete the TestInstance, but not the TestInstanceStatistics.", Response.Status.BAD_REQUEST);
    }
}
