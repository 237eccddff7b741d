package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.rrd.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonLogic;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResultDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResultDao.CancelledTestResultIncluded;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.skife.jdbi.v2.exceptions.TransactionFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/result")
@Produces(MediaType.APPLICATION_JSON)
public class ResultResource {
    private static final Logger LOG = LoggerFactory.getLogger(ResultResource.class);

    @Context UriInfo uriInfo;

    private final TaskDao taskDao;
    private final ResultDao resultDAO;
    private final TestInstanceDao testInstanceDao;
    private final TestInstanceStatisticsDao testInstanceStatisticsDao;
    private final FrequencyDao frequencyDao;
    private final TestDefinitionDao testDefinitionDao;
    private final TestbedResource testbedResource;

    private final FedmonWebApiServiceConfiguration configuration;

    public ResultResource(TaskDao taskDao, ResultDao resultDAO, TestInstanceDao testInstanceDao, TestInstanceStatisticsDao testInstanceStatisticsDao, FrequencyDao frequencyDao, TestDefinitionDao testDefinitionDao, TestbedResource testbedResource, FedmonWebApiServiceConfiguration configuration) {
        this.taskDao = taskDao;
        this.resultDAO = resultDAO;
        this.testInstanceDao = testInstanceDao;
        this.testInstanceStatisticsDao = testInstanceStatisticsDao;
        this.frequencyDao = frequencyDao;
        this.testDefinitionDao = testDefinitionDao;
        this.testbedResource = testbedResource;
        this.configuration = configuration;
    }


    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Timed
    public Result createResultAndDeleteTask(@NotNull Result result, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);
        LOG.debug("createResultAndDeleteTask() called with result=" + result);
        if (result.getTestInstanceId() == null) {
            throw new BadRequestException("Result does not have a testinstanceid");
        }
        if (result.getSummary() == null) { // TODO: also check that it is a valid enum
            throw new BadRequestException("Result does not have a summary");
        }
        if (result.getCreated() == null) {
            throw new BadRequestException("Result does not have a timestamp");
        }

        // TODO: is not entirely correct to generate time here.
        //       Should generate and store time locally to DB in insert, but then still make Rrd with the same timestamp

        final Date now = Clock.nowDate();

        // The next run and expiry are computed from the received time, not from the result's own
        // created timestamp.
        final TestInstance testInstance = testInstanceDao.findById(result.getTestInstanceId());
        if (testInstance == null) {
            throw new BadRequestException("Result refers to an unknown testinstance (id=" + result.getTestInstanceId() + ")");
        }
        final Frequency testInstanceFrequency = (testInstance.getFrequencyId() == null) ? null : frequencyDao.findById(testInstance.getFrequencyId());
        final TestDefinition testDefinition = testDefinitionDao.findById(testInstance.getTestDefinitionId());

        final Date resultReceivedDate = now;

        // NOTE: will NOT include latest result inside calculation in nextRun here
        //       A new call to "reschedule" or use of latestImplicitNextRun method will be needed for that
        final FedmonLogic.NextRunAndExpire nextRunAndExpire = FedmonLogic.calculateResultNextRunAndExpire(result, testInstance, testInstanceFrequency, testDefinition, resultReceivedDate);

        ResultBuilder commitedResult = new ResultBuilder(result);

        // try to enrich the result with graphing links

        RrdManager rrdManager = null;
        List<TestInstanceRrd> testInstanceRrds = null;
        // Graph links are added to the result before it is inserted, so the stored record carries
        // them. Any failure here is logged and the result is still stored without links.
        try {
            RrdConfig rrdConfig = configuration;
            rrdManager = new RrdManager(rrdConfig);
            if (rrdManager != null) {
                // the manager exists,
                long startTime = System.currentTimeMillis();
                // The same RRD list is reused after the insert to write the data point, so it is
                // fetched only once per request.
                testInstanceRrds = rrdManager.get(testInstance, testInstanceFrequency, testDefinition, false);
                if (testInstanceRrds != null) {
                    for (TestInstanceRrd testInstanceRrd : testInstanceRrds) {
                        if (testInstanceRrd != null && testInstanceRrd.isEnabled() && testInstanceRrd.exists()) {
                            LOG.debug("Updating Result with RRD graph info");
                            testInstanceRrd.addGraphsInfoToResult(commitedResult);
                            long stopTime = System.currentTimeMillis();
                            LOG.debug("Updating Result with RRD graph info in " + (stopTime - startTime) + " ms");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOG.error("Something went wrong trying to update Result with RRD graph info. Will ignore that.", e);
        }


        // now store all of it in the DB
        Long resultId = null;
        // A ResultInsertException may arrive directly or wrapped by the transaction, and both
        // become 409 Conflict. Other transaction failures are rethrown unchanged.
        try {
            resultId = resultDAO.insert(commitedResult.create(), nextRunAndExpire.getExpire(), nextRunAndExpire.getNextRun());
        } catch (TransactionFailedException e) {
            if (e.getCause() instanceof ResultDao.ResultInsertException)
                throw new WebApplicationException(e.getMessage(), e, Response.Status.CONFLICT);
            throw e;
        } catch (ResultDao.ResultInsertException e) {
            throw new WebApplicationException(e.getMessage(), e, Response.Status.CONFLICT);
        }
        LOG.debug("createResultAndDeleteTask created result " + resultId);

        // The task is linked only after the result row exists, because it must point at the new
        // result id.
        if (result.getTaskId() != null) {
            // has associated task
            if (resultId == null) {
                // something went wrong.
                return null;
            }
            LOG.debug("createResultAndDeleteTask is updating task " + result.getTaskId() + " with result " + resultId);
            taskDao.setResult(result.getTaskId(), resultId);
        }

        // RRD files are updated only after the database insert succeeds, so a rejected result
        // never appears in the graphs. Errors here are logged and swallowed, so they do not fail
        // the request once the result is stored.
        try {
            if (rrdManager != null && testInstanceRrds != null) {
                long startTime = System.currentTimeMillis();

                for (TestInstanceRrd testInstanceRrd : testInstanceRrds) {
                    if (testInstanceRrd != null && testInstanceRrd.isEnabled()) {
                        LOG.debug("Handling RRD");
                        // An RRD that is enabled but does not exist yet is created on the first
                        // result. In the enrichment step above it was skipped because it did not
                        // exist yet.
                        if (testInstanceRrd.exists()) {
                            // OK
                        } else {
                            testInstanceRrd.create();
                        }

                        testInstanceRrd.insert(commitedResult.create());

                        LOG.debug("updating statstics in TestInstance if needed");
                        // and do statistics
                        TestInstanceStatistics.RrdStatistics updatedStatistics = testInstanceRrd.getTestStatistics();
                        if (updatedStatistics != null) {
                            String testStatisticsJsonText = new ObjectMapper().writeValueAsString(updatedStatistics);
                            testInstanceStatisticsDao.updateTestStatistics(testInstance.getId(), testStatisticsJsonText);
                        }
                        testInstanceRrd.updateAllGraphs();

                        long stopTime = System.currentTimeMillis();
                        LOG.debug("Handled RRD update in " + (stopTime - startTime) + " ms");
                    }
                }
            }
        } catch (Throwable e) {
            LOG.error("Something went wrong trying to update RDD. Will ignore that.", e);
        }

        final UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        final URI uri = ub.path(resultId + "").build();

        // Only the id and URI are returned. The caller already holds the rest of the result.
        final Result res = new ResultBuilder().setId(resultId).setUri(uri).create();

        // return a simplified version
        // The caller only needs the id and self URL.
        // Normally the caller has the object.

        return res;
    }


    /**
     * Returns the input unchanged when there is no embedded test instance; it does not load one by
     * id. The test definition and server are rebuilt and then the whole instance is minimized for
     * embedding.
     */
    private Result embedParentLinks(Result orig) { // perhaps, those are not needed all the time?
        if (orig == null)
            return null;
        if (orig.getTestInstanceId() == null) {
            return orig;
        }
        ResultBuilder resultBuilder = new ResultBuilder(orig);
        if (resultBuilder.getTestInstance() == null) {
            // lazy load by id?
            return orig;
        }
        TestInstanceBuilder testInstanceBuilder = new TestInstanceBuilder(resultBuilder.getTestInstance());
        if (testInstanceBuilder.getTestDefinition() != null) {
            TestDefinitionBuilder testDefinitionBuilder = new TestDefinitionBuilder(testInstanceBuilder.getTestDefinition());
            testInstanceBuilder.setTestDefinition(testDefinitionBuilder.create());
        }
        if (testInstanceBuilder.getServerParameter() != null) {
            ServerBuilder serverBuilder = new ServerBuilder(testInstanceBuilder.getServerParameter());
            testInstanceBuilder.setServerParameter(serverBuilder.create());
        }
        resultBuilder.setTestInstance(testInstanceBuilder.create());

        // This call overrides the value set just above with the FULL-minimized form.
        resultBuilder.setTestInstance(testInstanceBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL));

        return resultBuilder.create();
    }


    @GET
    @Path("{id}")
    @Timed
    public Result get(@NotNull @PathParam("id") Long id, @QueryParam("embed") Boolean embed) {
        assert (id != null);

        Result res = resultDAO.findById(id);

        // Embedding runs before the null check, which is safe because embedParentLinks passes null
        // through.
        if (embed != null && embed) {
            res = embedParentLinks(res);
        }

        // A missing id gives 404, not an empty body.
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);
        return addUris(uriInfo, res);
    }

    @GET
    @Timed
    public List<Result> search(
            @QueryParam("last") String last,

            @QueryParam("testinstanceid") String testInstanceIds,
            @QueryParam("testversionname") String testVersionNames,
            @QueryParam("testdefinitionname") String testDefinitionNames,
            @QueryParam("testbedcategory") String testbedCategories,
            @QueryParam("testname") String testInstanceNames,
            @QueryParam("testbed") String testbedNames,
            @QueryParam("server") String serverIds,
            @QueryParam("testbed_urn") String testbedUrnNames, // the geni urn, not the "normal" text description
            @QueryParam("geni_testbed") String testbedGeniNames,
            @QueryParam("summary") String summaries,
            @QueryParam("enabled") String enabledParam, // "truish"
            @QueryParam("disabled") String disabledParam, // "truish"
            @QueryParam("expired") String expiredParam,
            @QueryParam("cancelled_excluded") String cancelledExcludedParam,
            @QueryParam("cancelled_included") String cancelledIncludedParam,

            @QueryParam("from") Date from,
            @QueryParam("till") Date till,

            @QueryParam("embed") Boolean embed
    ) {
        // last is for this testinstanceid, and optionally limited to from - till


        int lastParamIntValue;
        boolean lastParamSet;
        boolean lastParamIsSingleLast = false;
        boolean lastParamIsMultiLast = false;

        if (last != null) {
            lastParamSet = true;
            // An empty or blank last parameter means the same as last=true: the single latest
            // result.
            if (last.trim().isEmpty()) {
                lastParamIsSingleLast = true;
                lastParamIntValue = 1;
            } else {
                // A boolean-looking value is tried before parsing a number, so "true" and "false"
                // never reach Integer.parseInt. With false, lastParamSet becomes false, which
                // later forces history mode.
                Boolean truthRes = TextUtil.stringToBoolean(last);
                if (truthRes != null) {
                    lastParamSet = truthRes;
                    if (truthRes == false)
                        lastParamIsMultiLast = false;
                    lastParamIntValue = truthRes ? 1 : -1;
                } else {
                    try {
                        lastParamIntValue = Integer.parseInt(last);
                        lastParamIsMultiLast = true;
                    } catch (NumberFormatException e) {
                        // Anything that is neither blank, a boolean nor an integer is rejected
                        // with 400 rather than ignored.
                        throw new WebApplicationException("last parameter is not understood: \"" + last + "\"", Response.Status.BAD_REQUEST);
                    }
                }
            }
        } else {
            lastParamSet = false;
            lastParamIntValue = -1;
        }

        List<Integer> testInstanceIdFilter = ResourceCommon.parseIntListArg(testInstanceIds);

        List<String> versionNameFilter = ResourceCommon.parseArg(testVersionNames);

        List<String> testInstanceNameFilter = ResourceCommon.parseArg(testInstanceNames);

        List<String> testDefinitionNameFilter = ResourceCommon.parseArg(testDefinitionNames);

        List<String> testbedCategoryFilter = ResourceCommon.parseArg(testbedCategories);


        List<String> testbedGeniNameFilter = ResourceCommon.parseArg(testbedGeniNames);

        List<String> testbedUrnFilter = ResourceCommon.parseArg(testbedUrnNames);

        List<String> testbedNameFilter = ResourceCommon.parseArg(testbedNames);

        List<Integer> serverIdFilter = ResourceCommon.parseIntListArg(serverIds);

        // Both enabled and disabled may be given only if they disagree, since they describe the
        // same flag inverted. When only enabled is given, its inverse is the disabled filter below.
        if (disabledParam != null && enabledParam != null)
            if (ResourceCommon.parameterTruth(disabledParam) == ResourceCommon.parameterTruth(enabledParam)) {
                throw new WebApplicationException("disabled and enabled query parameter conflict", Response.Status.BAD_REQUEST);
            }
        Boolean disabled = (disabledParam == null) ? (enabledParam == null ? null : !ResourceCommon.parameterTruth(enabledParam)) : ResourceCommon.parameterTruthOrNull(disabledParam); // do not care about the name we have at our peers...

        CancelledTestResultIncluded cancelledIncluded = CancelledTestResultIncluded.INCLUDED;
        // As with enabled/disabled, the two cancelled flags are inverses, so equal truth values
        // contradict each other. When both are given and consistent, the included parameter is
        // applied last and decides the result.
        if (cancelledExcludedParam != null && cancelledIncludedParam != null) {
            if (ResourceCommon.parameterTruth(cancelledExcludedParam) == ResourceCommon.parameterTruth(cancelledIncludedParam)) {
                LOG.error("cancelled_excluded (" + cancelledExcludedParam + ") contradicts cancelled_included (" + cancelledIncludedParam + ")");
                throw new WebApplicationException("cancelled_excluded contradicts cancelled_included", Response.Status.BAD_REQUEST);
            }
        }
        if (cancelledExcludedParam != null) {
            cancelledIncluded = ResourceCommon.parameterTruth(cancelledExcludedParam) ? CancelledTestResultIncluded.EXCLUDED : CancelledTestResultIncluded.INCLUDED;
        }
        if (cancelledIncludedParam != null) {
            cancelledIncluded = ResourceCommon.parameterTruth(cancelledIncludedParam) ? CancelledTestResultIncluded.INCLUDED : CancelledTestResultIncluded.EXCLUDED;
        }


        Boolean expired = ResourceCommon.parameterTruthOrNull(expiredParam); // do not care about the name we have at our peers...

        List<String> summary = ResourceCommon.parseArg(summaries);


        boolean mustBeHistory = false;
        boolean mustBeLast = false;

        // TODO: testinstancidfilter can be applied to lastquery as long as
        //       at most 1 test id is supplied

        // apply some logic to get "must be last" and "must be history" booleans
        // IF must be last AND must be history
        // THEN throw WebApplicationException with status bad request (aka 400)
        //
        //  list of filters:
        //testinstanceid(list of test instance id's)
        //testversionname (list of name)
        //testdefinitionname(list of names)
        //testbedcategory(list of names)
        //testname (list of name)
        //testbed(list of names)
        //server (list of server id's)
        //testbed_urn (list of geni urn, not the "normal" text description)
        //geni_testbed (list of names) (don't do this on github)
        //summary(summary text, the notes text)
        //enabled (boolean) (depricated, use disabled)
        //disabled (boolean)
        //expired (boolean)
        //cancelled_excluded (boolean)
        //cancelled_included (boolean)
        //from / till filter (applies to history)
        //      But last=false just means all history
        //      last=true or an empty string mean "the last 1"
        //      last="number" means last X
        //      no last means last not set, do what you like...


        // (NOTE: everywhere, missing parameter means no filter)


        // these select a single test instance, so they should not combine with last
        //  testinstanceid with only 1 id


        // these must be combined with last
        //testversionname (list of name)
        //testdefinitionname(list of names)
        //testbedcategory(list of names)
        //testname (list of name)
        //enabled (boolean) (depricated, use disabled)
        //disabled (boolean)
        //expired (boolean)
        //cancelled_excluded (boolean)
        //cancelled_included (boolean)
        //summary(summary text, the notes text)

        // and should also combine with "last"
        //testbed(list of names)
        //server (list of server id's)
        //testbed_urn (list of geni urn, not the "normal" text description)
        //geni_testbed (list of names) (don't do this on github)


        if (testInstanceIdFilter == null || testInstanceIdFilter.size() > 1) {
            // Last mode applies whenever there is no id filter or more than one id, because
            // history is only queried for exactly one test instance. This is why the history
            // branch can read element 0 without checking.
            mustBeLast = true;
        }

        if (!ResourceCommon.empty(versionNameFilter)) {
            mustBeLast = true;
        }

        if (!ResourceCommon.empty(testInstanceNameFilter)) {
            mustBeLast = true;
        }

        if (!ResourceCommon.empty(testDefinitionNameFilter)) {
            mustBeLast = true;
        }

        if (!ResourceCommon.empty(testbedCategoryFilter)) {
            mustBeLast = true;
        }

        if (!ResourceCommon.empty(testbedGeniNameFilter)) {
            mustBeLast = true;
        }

        if (!ResourceCommon.empty(testbedUrnFilter)) {
            mustBeLast = true;
        }

        if (!ResourceCommon.empty(testbedNameFilter)) {
            mustBeLast = true;
        }

        if (disabled != null) {
            mustBeLast = true;
        }

        // Only excluding cancelled results narrows the search. The default INCLUDED does not force
        // last mode.
        if (cancelledIncluded == CancelledTestResultIncluded.EXCLUDED) {
            mustBeLast = true;
        }

        if (expired != null) {
            mustBeLast = true;
        }

        if (!ResourceCommon.empty(summary)) {
            mustBeLast = true;
        }

        if (from != null) {
            mustBeHistory = true;
        }

        if (till != null) {
            mustBeHistory = true;
        }

        // A missing last or last=false means "all history", and last=N means the N newest results,
        // so both require history mode. last=true or an empty last selects the single latest
        // result and leaves the mode open.
        if (!lastParamSet || lastParamIsMultiLast) {
            mustBeHistory = true;
        }

        // A request cannot be both a last-result query and a history query: every filter except a
        // single test instance id or a server id forces last, while from, till, a missing last, or
        // a numeric last force history. For example, last=5 with testbed=x is rejected, and
        // testinstanceid=7 alone (no last) is a history query.
        if(mustBeHistory && mustBeLast) {
            LOG.error("illegal combination of parameters. (last=\"" + last + "\") mustBeHistory=" + mustBeHistory + " mustBeLast=" + mustBeLast + " testInstanceIdFilter=" + testInstanceIdFilter + " cancelledIncluded=" + cancelledIncluded);
            throw new WebApplicationException("illegal combination of parameters. (last=\"" + last + "\")", Response.Status.BAD_REQUEST);
        }

        // With exactly one test instance id, last=true and no other filters, nothing forces either
        // mode, so the single latest result is returned.
        if (!mustBeHistory && !mustBeLast) { // both unknown
            // nothing forces history, so default to last
            mustBeLast = true;
        }

        assert mustBeHistory != mustBeLast;


        final List<Result> baseRes;
        if (mustBeLast) {
            baseRes = resultDAO.searchLast(versionNameFilter, testInstanceNameFilter, testDefinitionNameFilter, testInstanceIdFilter, testbedCategoryFilter, testbedGeniNameFilter, testbedUrnFilter, testbedNameFilter, serverIdFilter, disabled, cancelledIncluded, expired, summary);
        } else {
            assert testInstanceIdFilter != null;
            assert testInstanceIdFilter.size() == 1;
            int testInstanceId = testInstanceIdFilter.get(0);
            // A non-positive count means no limit: last=false sets -1, so the full history between
            // from and till is returned. An explicit last=0 or a negative number behaves the same
            // way.
            baseRes = resultDAO.searchHistory(testInstanceId, lastParamIntValue <= 0 ? null : lastParamIntValue, from, till);
        }

        final List<Result> res = new ArrayList<>(baseRes.size());
        for (Result r : baseRes) {
            if (embed != null && embed) {
                r = embedParentLinks(r);
            }
            res.add(addUris(uriInfo, r));
        }
        return res;
    }


    /**
     * Requires a non-null result with an id. The URIs come from the configured URI tool, not from
     * the uriInfo argument.
     */
    public Result addUris(UriInfo uriInfo, Result orig) {
        assert uriInfo != null;
        assert orig != null;
        assert orig.getId() != null;

        return configuration.getUriTool().setUriRecursive(orig);
    }

}
