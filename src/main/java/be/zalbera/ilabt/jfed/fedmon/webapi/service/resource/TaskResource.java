package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;

import com.codahale.metrics.annotation.Timed;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Task resource under /task. Every write needs CREATE_TASK_AND_RESULT access; the GET endpoints do
 * no access check.
 */
@Path("/task")
@Produces(MediaType.APPLICATION_JSON)
public class TaskResource {

    @Context
    UriInfo uriInfo;

    private final TaskDao taskDao;
    private final TestInstanceDao testinstanceDAO;
    private final FedmonWebApiServiceConfiguration configuration;

    public TaskResource(TaskDao taskDao, TestInstanceDao testinstanceDAO, FedmonWebApiServiceConfiguration configuration) {
        this.taskDao = taskDao;
        this.testinstanceDAO = testinstanceDAO;
        this.configuration = configuration;
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Task update(@NotNull @PathParam("id") Long id, Task task, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);

        // The path id is non-null, so a body without an id fails this comparison and gives a 400.
        if(!id.equals(task.getId()))
            throw new WebApplicationException("path ID does not match provided JSON id", Response.Status.BAD_REQUEST);

        // The builder starts as a copy of the incoming task; the stop-time default below is
        // applied to this copy, which is what gets stored and returned.
        final TaskBuilder taskBuilder = new TaskBuilder(task);

        if(task.getDeadline() == null)
            throw new WebApplicationException("Task must always have deadline", Response.Status.BAD_REQUEST);

        // The incoming state decides what is allowed. CREATED, CANCELLING and RUNNING fall through
        // to one shared rule: no stop time and no result. A null state throws NullPointerException
        // at the switch itself.
        switch(task.getState()) {
            case CREATED: // should we maybe allow this?
                // no break
            case CANCELLING: // should we maybe allow this?
                // no break
            case RUNNING:
                if (task.getStop() != null)
                    throw new WebApplicationException("Task in state " + task.getState() + " cannot have a stop time set", Response.Status.BAD_REQUEST);
                if(task.getResultId() != null)
                    throw new WebApplicationException("Task in state " + task.getState() + " cannot have a result", Response.Status.BAD_REQUEST);

                break;
            case CANCELLED:
                if (task.getStop() == null) {
                    // A CANCELLED task sent without a stop time gets the current time as its stop.
                    taskBuilder.setStop(Clock.nowDate()); // should we maybe copy server time here?
                }
                if(task.getResultId() != null)
                    throw new WebApplicationException("Task set to state " + task.getState() + " cannot have a result set", Response.Status.BAD_REQUEST);
                break;
            // FINISHED and EXPIRED can never be sent through PUT; both are rejected with 400.
            case FINISHED:
                throw new WebApplicationException("Cannot change Task to FINISHED, or change FINISHED Task", Response.Status.BAD_REQUEST);
            case EXPIRED:
                throw new WebApplicationException("Cannot change Task to EXPIRED, or change EXPIRED Task", Response.Status.BAD_REQUEST);
            default:
                // Reached only by enum values that none of the cases above handle.
                throw new WebApplicationException("Server implementation bug: Unhandled state: "+task.getState(), Response.Status.INTERNAL_SERVER_ERROR);
        }

        // The DAO receives the task with that default, plus the current time.
        final Task updated = taskBuilder.create();
        taskDao.updateAll(updated, Clock.nowTimestamp());

        return addUris(uriInfo, updated);
    }

    /**
     * Upper bound on the number of tasks a single getAll call may request.
     */
    private static int MAX_REQUESTED_TASKS = 100; // TODO: config option

    /**
     * Get all given tasks
     * @param active if given, must be non-null. either true or false
     * @param expired if given, must be non-null. If null, active parameter determines between active or historic tasks. If set to 'true', returns all expired tasks (if last is given: most recent)
     * @param last if given, only returns most recent. Optional. Max value is MAX_REQUESTED_TASKS
     * @return list of tasks
     */
    @GET
    @Timed
    public List<Task> getAll(
            @QueryParam("active") Boolean active,
            @QueryParam("expired") Boolean expired,
            @QueryParam("last") Integer last) {
        // FIXME: need security on accessing this? Record ID for fetched?

        if(active != null && expired != null)
            throw new WebApplicationException("The 'active' and 'expired' parameters are mutually exclusive", Response.Status.BAD_REQUEST);

        // Only the upper bound is checked here; zero or negative values go to the DAO unchanged.
        if (last != null && last > MAX_REQUESTED_TASKS)
            throw new WebApplicationException("Maximum " + MAX_REQUESTED_TASKS + " last tasks can be requested. You requested " + last + ".", Response.Status.BAD_REQUEST);

        // A missing 'last' becomes the cap, so every DAO call below gets a limit.
        if (last == null)
            last = MAX_REQUESTED_TASKS; // TODO: This is very ugly! We should make sure lists are never returned unlimited!

        List<Task> baseRes;
        // 'expired' may only be true; false is rejected. If neither 'expired' nor 'active' is
        // given, all tasks are queried.
        if(expired != null) {
            if(!expired)
                throw new WebApplicationException("The 'expired' parameters must either be missing, or set to 'true'", Response.Status.BAD_REQUEST);
            baseRes = taskDao.findExpired(last, Clock.nowTimestamp());
        }else{
            if(active == null)
                baseRes = taskDao.findAll(last);
            else if(active)
                baseRes = taskDao.findActive(last, Clock.nowTimestamp());
            else
                baseRes = taskDao.findHistoric(last, Clock.nowTimestamp());
        }
        // Each task is rebuilt with its URIs; the DAO list itself is not modified.
        List<Task> res = new ArrayList<>(baseRes.size());
        for(Task task : baseRes)
            res.add(addUris(uriInfo, task));
        return res;
    }


    /**
     * For creating tasks
     * If stresstestCount is given (and positive), creates that many tasks for the test instance testinstanceid;
     * maxCount, testversionname, testdefinitionname, testbed and testname must then not be given.
     * Otherwise maxCount is required, and tasks are created based on the search parameters testinstanceid,
     * testversionname, testdefinitionname (comma separated), testbed and testname.
     * When created task is returned, check state and optional cancelReason.
     * 0, 1 or multiple results may be returned.
     * @param maxCount the maximum number of instances that should be created
     * @param request the HTTP request, used for access control
     * @return the created tasks
     */
    @POST
    @Timed
    public List<Task> findAndCreate(
            @QueryParam("maxCount") Integer maxCount,
            @NotNull @QueryParam("runInfo") String runInfo,
            @QueryParam("testinstanceid") Integer testInstanceId,
            @QueryParam("testversionname") String testVersionName,
            @QueryParam("testdefinitionname") String testDefinitionName,
            @QueryParam("testbed") String testbed,
            @QueryParam("testname") String testInstanceName,
            @QueryParam("stresstestCount") Integer stressTestCount,
            @Context HttpServletRequest request
    ) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);

        final Timestamp start = Clock.nowTimestamp();

        final List<Task> res;
        // A stressTestCount of zero or less falls into the search branch, where maxCount is then
        // required.
        if (stressTestCount != null && stressTestCount > 0) {
            /// stresstest

            if (testInstanceId == null)
                throw new BadRequestException("stresstestCount requires testinstanceid");

            if (maxCount != null
                    || testVersionName != null
                    || testDefinitionName != null
                    || testbed != null
                    || testInstanceName != null
            )
                throw new BadRequestException("maxCount, testversionname, testdefinitionname, testbed and testname are not allowed with stresstestcount");

            // All tasks from this call share one start time. Their deadline is start plus a fixed
            // offset: a start at t ms gives t + STRESSTEST_CREATED_TASK_DEADLINE_MILLIS.
            final Timestamp deadline = new Timestamp(start.getTime() + Task.STRESSTEST_CREATED_TASK_DEADLINE_MILLIS);
            // The last argument is a second clock read, separate from start.
            final List<Task> resBase = taskDao.createMultiple(stressTestCount, testInstanceId, runInfo, start, deadline, Clock.nowTimestamp());
            res = new ArrayList<>(resBase.size());
            for (Task task : resBase)
                res.add(addUris(uriInfo, task));

        } else {

            if (maxCount == null)
                throw new BadRequestException("maxCount is required");

            // Splits on commas without trimming: "a,b" gives [a, b] and "a, b" gives [a, " b"].
            // String.split drops trailing empty parts, so "a," gives [a].
            final List<String> testDefinitionNameArray = testDefinitionName == null ? null : Arrays.asList(testDefinitionName.split(","));

            // Same rule as above with the normal offset: deadline = start +
            // CREATED_TASK_DEADLINE_MILLIS.
            final Timestamp deadline = new Timestamp(start.getTime() + Task.CREATED_TASK_DEADLINE_MILLIS);
            final List<Task> resBase = taskDao.searchAndCreate(maxCount, testInstanceId, testVersionName, testDefinitionNameArray, testbed, testInstanceName, runInfo, start, deadline, Clock.nowTimestamp());
            res = new ArrayList<>(resBase.size());
            for (Task task : resBase)
                res.add(addUris(uriInfo, task));

        }

        return res;
    }


    /**
     * run the "handleExpired" method on all expired tasks.
     * @return the expired tasks
     */
    @POST
    @Path("expired")
    @Timed
    public List<Task> handleExpired(@Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);

        // A single timestamp decides which tasks count as expired during this call.
        final List<Task> resBase = taskDao.handleExpired(Clock.nowTimestamp());
        final List<Task> res = new ArrayList<>(resBase.size());
        for (Task task : resBase)
            res.add(addUris(uriInfo, task));
        return res;
    }



    @GET
    @Path("{id}")
    @Timed
    public Task get(
            @NotNull @PathParam("id") Long id
    ) {
        // A null result means no such id and becomes a 404.
        Task resBase = taskDao.findById(id);
        if (resBase == null)
            throw new NotFoundException("There is no object with id=" + id);

        return addUris(uriInfo, resBase);
    }


    @DELETE
    @Path("{id}")
    @Timed
    public void delete(
            @NotNull @PathParam("id") Long id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);

        taskDao.deleteById(id);
    }


    /**
     * Requires a non-null task with an id. The asserts only run when the JVM has assertions
     * enabled.
     */
    public Task addUris(UriInfo uriInfo, Task orig) {
        assert(orig != null);
        assert(orig.getId() != null);

        TaskBuilder res = new TaskBuilder(orig);
        res.useImplicitState();
        // setUriRecursive returns the builder; its result is what gets created.
        res = configuration.getUriTool().setUriRecursive(res);

        return res.create();
    }
}
