/*
 * Stores and queries task rows tied to test instances, and TaskMapper turns each row into a Task.
 * A task counts as active while it is CREATED, RUNNING or CANCELLING and its deadline is not
 * before the caller-supplied now. Deadlines are therefore judged against the caller's clock, not
 * the database's. handleExpired moves overdue active tasks to EXPIRED, and searchAndCreate opens
 * tasks for due test instances that have no active task. createMultiple repeats a single insert
 * inside one transaction. States are written through casts to the taskstate type.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlCall;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(TaskMapper.class)
public abstract class TaskDao {

    /**
     * The state property is cast to taskstate. The generated id is returned through RETURNING.
     */
    @SqlQuery("INSERT INTO task (id,testinstance_id, start, deadline, log, run_info, state) VALUES (DEFAULT,:testInstanceId, :start, :deadline, :log, :runInfo, CAST(:state AS taskstate)) RETURNING id")
    public abstract Long insert(@BindBean Task task);

    //will only update when deadline is still in the future
    @SqlUpdate("UPDATE task SET state=CAST(:state AS taskstate) WHERE id=:id   AND state NOT IN ('EXPIRED','FINISHED','CANCELLED')   AND deadline > :now")
    public abstract void updateState(@Bind("id") Long id, @Bind("state") Task.State state, @Bind("now") Timestamp now);

    //will only update when deadline is still in the future
    @SqlUpdate("UPDATE task SET deadline=:deadline,log=:log,result_id=:resultId,run_info=:runInfo,stop=:stop,state=CAST(:state AS taskstate) WHERE id=:id   AND state NOT IN ('EXPIRED','FINISHED','CANCELLED')   AND :state NOT IN ('EXPIRED','FINISHED')   AND deadline > :now")
    public abstract void updateAll(@BindBean Task task, @Bind("now") Timestamp now);

    /**
     * Marks the task FINISHED with its result unless it is CANCELLING or CANCELLED, so a late
     * result cannot override a cancellation. In that case no row changes and no error is raised.
     */
    @SqlUpdate("UPDATE task SET result_id=:resultId,state='FINISHED' WHERE id=:id AND (state != 'CANCELLING' AND state != 'CANCELLED')")
    public abstract void setResult(@Bind("id") Long taskId, @Bind("resultId") Long resultId);

    /**
     * Yields null when no task has this id.
     */
    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE id = :id")
    public abstract Task findById(@NotNull @Bind("id") Long id);

    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE testinstance_id = :testInstanceId")
    public abstract List<Task> findByTestInstanceId(@Bind("testInstanceId") Integer testInstanceId);

    /**
     * Returns newest ids first, capped at last rows. A RUNNING task whose deadline equals now
     * still counts as active here.
     */
    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE (state = 'CREATED' OR state = 'RUNNING' OR state = 'CANCELLING') AND  deadline >= :now  ORDER BY id DESC  LIMIT :last")
    public abstract List<Task> findActive(@Bind("last") int last, @Bind("now") Timestamp now);

    /**
     * Exact complement of findActive: any other state, or any deadline before now. So a RUNNING
     * task past its deadline appears here, not in findActive.
     */
    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE (NOT (state = 'CREATED' OR state = 'RUNNING' OR state = 'CANCELLING') ) OR  deadline < :now  ORDER BY id DESC  LIMIT :last")
    public abstract List<Task> findHistoric(@Bind("last") int last, @Bind("now") Timestamp now);

    /**
     * Past-deadline tasks still in an active state or already EXPIRED. These are rows that
     * findHistoric also returns.
     */
    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE (state = 'CREATED' OR state = 'RUNNING' OR state = 'CANCELLING' OR state = 'EXPIRED') AND  deadline < :now  ORDER BY id DESC  LIMIT :last")
    public abstract List<Task> findExpired(@Bind("last") int last, @Bind("now") Timestamp now);

    /**
     * Flips every overdue active task to EXPIRED in one statement, and RETURNING hands back the
     * changed rows with their new state. A second call with the same now returns an empty list,
     * because those rows no longer match.
     */
    @SqlQuery("UPDATE task SET state = 'EXPIRED'  WHERE (state = 'CREATED' OR state = 'RUNNING' OR state = 'CANCELLING') AND       deadline < :now  RETURNING id,testinstance_id,start,deadline,stop,log,result_id,run_info,state")
    public abstract List<Task> handleExpired(@Bind("now") Timestamp now);

    /**
     * Returns newest ids first, limited to last rows.
     */
    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state  FROM task  ORDER BY id DESC  LIMIT :last")
    public abstract List<Task> findAll(@Bind("last") int last);

    @SqlCall("DELETE FROM task WHERE id = :id")
    public abstract void deleteById(@Bind("id") Long id);

    /**
     * Only the bean's id property is used.
     */
    @SqlCall("DELETE FROM task WHERE id = :id")
    public abstract void delete(@BindBean Task task);

    /**
     * Inserts one CREATED task per qualifying test instance in a single statement and returns the
     * new rows, at most maxCount of them. An instance qualifies when it is enabled, due (next_run
     * null or not after now), has no active unexpired task, and has a frequency whose description
     * does not start with never in any case. A null filter turns into a column-equals-itself test,
     * for example ti.id=ti.id, which passes any non-null value. Instances with a null testbed_id
     * pass any testbed filter.
     */
    @SqlQuery("INSERT INTO task (testinstance_id, start, deadline, run_info, state)\n" +
            "SELECT ti.id,:start,:deadline,:runInfo,'CREATED'\n" +
            "FROM testinstance_with_testbed ti\n" +
            " LEFT JOIN frequency f ON f.id = ti.frequency_id \n" +
            " WHERE ( ti.next_run IS NULL OR ti.next_run <= :now )\n" +
            "      AND ti.enabled \n" +
            "      AND (ti.test_version_name=COALESCE(:testVersionName,ti.test_version_name)) \n" +
            "      AND (ti.testdefinition_id=ANY(COALESCE(:testDefinitionNameArray,array[ti.testdefinition_id]))) \n" +
            "      AND (ti.id=COALESCE(:testInstanceId,ti.id)) \n" +
            "      AND (ti.name=COALESCE(:testInstanceName,ti.name))\n" +
            "      AND (ti.testbed_id IS NULL OR ti.testbed_id=COALESCE(:testbed,ti.testbed_id)) \n" +
            "      AND (NOT EXISTS (SELECT ta.testinstance_id FROM task ta WHERE" +
            "                               ta.state IN ('CREATED','RUNNING','CANCELLING') AND " +
            "                                ta.deadline >= :now AND" +
            "                               ta.testinstance_id = ti.id))\n" +
            "      AND f.description NOT ILIKE 'never%' \n" +
            "      AND ti.frequency_id IS NOT NULL \n" +
            " LIMIT :maxCount\n" +
            " RETURNING id,testinstance_id,start,deadline,stop,log,result_id,run_info,state")
    public abstract List<Task> searchAndCreate(
            @NotNull @Bind("maxCount") Integer maxCount,
            @Bind("testInstanceId") Integer testInstanceId,
            @Bind("testVersionName") String testVersionName,
            @BindPostgressStringArray("testDefinitionNameArray") List<String> testDefinitionNameArray,
            @Bind("testbed") String testbed,
            @Bind("testInstanceName") String testInstanceName,
            @Bind("runInfo") String runInfo,
            @Bind("start") Timestamp start,
            @Bind("deadline") Timestamp deadline,
            @Bind("now") Timestamp now);


    /**
     * Inserts one CREATED task without checking whether the instance is due or already has an
     * active task. It returns a one-element list.
     */
    @SqlQuery("INSERT INTO task (testinstance_id, start, deadline, run_info, state)\n" +
            " VALUES (:testInstanceId,:start,:deadline,:runInfo,'CREATED') \n" +
            " RETURNING id,testinstance_id,start,deadline,stop,log,result_id,run_info,state")
    public abstract List<Task> createSingle(
            @Bind("testInstanceId") int testInstanceId,
            @Bind("runInfo") String runInfo,
            @Bind("start") Timestamp start,
            @Bind("deadline") Timestamp deadline,
            @Bind("now") Timestamp now);

    @Transaction
    public List<Task> createMultiple(
            @Bind("stressTestCount") int stressTestCount,
            @Bind("testInstanceId") int testInstanceId,
            @Bind("runInfo") String runInfo,
            @Bind("start") Timestamp start,
            @Bind("deadline") Timestamp deadline,
            @Bind("now") Timestamp now) {

        List<Task> res = new ArrayList<>();
        for (int i = 0; i < stressTestCount; i++) {

            // addAll is used because createSingle returns a list.
            res.addAll(createSingle(testInstanceId, runInfo, start, deadline, now));
        }
        return res;
    }
}
