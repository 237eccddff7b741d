/*
 * Stores test results and reads them back. insert runs as one transaction: it checks whether the
 * task is being cancelled, adds the result row, marks the task finished and points the test
 * instance at the new result, and any thrown exception rolls back the earlier steps. searchHistory
 * lists one test instance's results newest first. searchLast returns the latest result of each
 * matching test instance. Both search methods build their SQL text at run time, use #name
 * parameters and map rows with ResultMapper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisterMapper(ResultMapper.class)
public abstract class ResultDao implements GetHandle {

    private static final Logger LOG = LoggerFactory.getLogger(ResultDao.class);

    /**
     * Checked exception that insert throws when the result's test instance does not exist or its
     * task cannot be finished. Because insert is transactional, throwing it also undoes the result
     * row already written.
     */
    public static class ResultInsertException extends Exception {
        public ResultInsertException() {
        }

        public ResultInsertException(String message) {
            super(message);
        }

        public ResultInsertException(String message, Throwable cause) {
            super(message, cause);
        }

        public ResultInsertException(Throwable cause) {
            super(cause);
        }

        public ResultInsertException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }


    /**
     * The row is built from a SELECT on testinstance, so no row is inserted when the test instance
     * does not exist and the id is then null (insert refuses that). prev_result_id takes the
     * instance's last result before it is replaced.
     */
    @SqlQuery("INSERT INTO result (testinstance_id,created,log_file,log_url,summary,expire,details,prev_result_id) \n" +
        "SELECT :testInstanceId,:created,:logFile,:logUrl,CAST(:summary AS resultstatus),CAST(COALESCE(:overrideExpire,:expire) AS timestamp),CAST(:resultsAsJsonString AS jsonb), ti.last_result_id FROM testinstance ti WHERE ti.id = :testInstanceId \n" + // TODO: Don't allow this query to do the insert if the referenced testinstance_id or task_id does not exist!
        "RETURNING result.id")
        // COALESCE falls back to the result's own expire when no override is given.
    protected abstract Long insertResult(@BindBean Result result, @Bind("overrideExpire") Timestamp overrideExpire);

    /**
     * Used for results that were not cancelled: moves both last_result_id and
     * last_result_id_excluding_cancelled to the new result and stores its created time as
     * last_run.
     */
    @SqlUpdate("UPDATE testinstance \n" +
        "SET last_result_id=:lastResultId,\n" +
        "    last_result_id_excluding_cancelled=:lastResultId,\n" +
        "    last_run=:lastRun,\n" +
        "    next_run=:nextRun\n" +
        "WHERE id=:testInstanceId")
    protected abstract void updateTestInstanceForResult(@Bind("testInstanceId") Integer testInstanceId,
                                                      @Bind("lastResultId") Long last_result_id,
                                                      @Bind("lastRun") Timestamp last_run,
                                                      @Bind("nextRun") Timestamp next_run);
    /**
     * Used for cancelled results: only last_result_id moves, so last_result_id_excluding_cancelled
     * keeps pointing at the previous non-cancelled result. searchLast relies on that column when
     * cancelled results are excluded.
     */
    @SqlUpdate("UPDATE testinstance \n" +
        "SET last_result_id=:lastResultId,\n" +
        "    last_run=:lastRun,\n" +
        "    next_run=:nextRun\n" +
        "WHERE id=:testInstanceId")
    protected abstract void updateTestInstanceForCancelledResult(@Bind("testInstanceId") Integer testInstanceId,
                                                      @Bind("lastResultId") Long last_result_id,
                                                      @Bind("lastRun") Timestamp last_run,
                                                      @Bind("nextRun") Timestamp next_run);

    /**
     * Updates only a RUNNING task whose deadline is still after now. It returns 1 on success and 0
     * otherwise, and insert treats anything but 1 as an error.
     */
    @SqlUpdate("UPDATE task SET state='FINISHED',result_id=:resultId,stop=:stop WHERE id=:id AND state = 'RUNNING' AND deadline > :now")
    protected abstract int finishTask(@Bind("id") Long id, @Bind("resultId") Long resultId, @Bind("stop") Timestamp stop, @Bind("now") Timestamp now);

    /**
     * Returns 1 when the task was CANCELLING and sets its stop to the earlier of now and its
     * deadline; for example, a deadline that passed an hour ago becomes the stop time.
     */
    @SqlUpdate("UPDATE task SET state='CANCELLED',stop=LEAST(:now,deadline) WHERE id=:id AND state='CANCELLING'")
    protected abstract int cancelIfCancelling(@Bind("id") Long id, @Bind("now") Timestamp now);

    /**
     * Returns the new result id, or null when the task was being cancelled and no result was
     * stored. A non-null expire overrides the result's own expire, and nextRun becomes the test
     * instance's next_run.
     */
    @Transaction
    public Long insert(@BindBean Result result, Timestamp expire, Timestamp nextRun) throws ResultInsertException {

        if (result.getTaskId() == null) {
            // A result without a task ID is rejected
            LOG.error("Result must have a Task ID");
            // Thrown before any database change, so there is nothing to roll back.
            throw new BadRequestException("Result must have a Task ID");
        }

        // Checked first so that a result arriving for a task being cancelled is dropped, and the
        // task ends as CANCELLED rather than FINISHED.
        int rowsChangedByCancel = cancelIfCancelling(result.getTaskId(), Clock.nowTimestamp());
        if (rowsChangedByCancel > 0) {
            LOG.debug("succeeded in setting CANCELLING Task to CANCELLED. Will not post result.");
            return null;
        }

        // Insert result
        Long resultId = insertResult(result, expire);
        // null means the testinstance SELECT inside insertResult matched no row, so nothing was
        // inserted.
        if (resultId == null) {
            LOG.error("TestInstance referred to by result (id=" + result.getTestInstanceId() + ") does not exist.");
            throw new ResultInsertException("TestInstance referred to by result (id=" + result.getTestInstanceId() + ") does not exist.");
        }

        // set task as finished
        int rowsChangedByFinishTask = finishTask(result.getTaskId(), resultId, result.getCreated(), Clock.nowTimestamp());
        // Throwing here rolls back the result row inserted above, so a late or unknown task leaves
        // no result behind.
        if (rowsChangedByFinishTask != 1) {
            LOG.error("Task referred to by result (id=" + result.getTaskId() + ") did not exist, or was not running.");
            throw new ResultInsertException("Task referred to by result (id=" + result.getTaskId() + ") did not exist, or was not running.");
        }

        // The match ignores case, so "cancelled" and "Cancelled" both count; a null summary counts
        // as not cancelled.
        boolean cancelled = result.getSummary() != null && result.getSummary().equalsIgnoreCase("CANCELLED");

        // Update TestInstance
        if (cancelled) {
            updateTestInstanceForCancelledResult(result.getTestInstanceId(), resultId, result.getCreated(), nextRun);
        } else {
            updateTestInstanceForResult(result.getTestInstanceId(), resultId, result.getCreated(), nextRun);
        }

        return resultId;
    }

    /**
     * details is cast to text under the name details_json_text, so the row carries the JSON as
     * plain text. No row gives null.
     */
    @SqlQuery("SELECT r.id,log_file,created,log_url,summary,expire,r.testinstance_id,CAST(r.details AS text) AS details_json_text \n" +
        "FROM result r \n" +
        "WHERE r.id=:id")
    public abstract Result findById(@Bind("id") Long id);

    /**
     * Serves as both the default and the upper bound for the limit in searchHistory.
     */
    public static int MAX_HISTORY = 500;

    /**
     * returns a list of up to MAX_HISTORY results for the given testInstanceId, ordered by created, newest first.
     */
    public List<Result> searchHistory(Integer testInstanceId, Integer limit, Date after, Date before) {
        List<String> whereParts = new ArrayList<>();

        // A null limit means 500 rows. A limit above that, e.g. 501, is refused with a
        // RuntimeException before any query runs.
        if (limit == null)
            limit = MAX_HISTORY;

        if (limit > MAX_HISTORY)
            throw new RuntimeException("Too many results requested at once (" + MAX_HISTORY + " maximum).");


        // Each bound is inclusive and is added only when given.
        if (after != null) {
            whereParts.add("rr.created >= #after");
        }
        if (before != null) {
            whereParts.add("rr.created <= #before");
        }

        // With both bounds the clause becomes " WHERE (rr.created >= #after) AND (rr.created <=
        // #before) "; with neither it stays empty and every result of the instance is considered.
        String where = "";
        if (!whereParts.isEmpty()) {
            where += " WHERE ";
            boolean first = true;
            for (String wherePart : whereParts) {
                if (!first)
                    where += " AND ";
                where += "(" + wherePart + ")";
                first = false;
            }
            where += " ";
        }


        // LIMIT applies after the date filter and ordering, so the newest rows in the range are
        // kept. The limit is pasted as text, which is only done because it is an integer.
        String queryString = "SELECT rr.id, " +
            "      rr.log_file, " +
            "      rr.created, " +
            "      rr.log_url, " +
            "      rr.summary, " +
            "      rr.expire, " +
            "      CAST(rr.details AS text) AS details_json_text, " +
            "      rr.testinstance_id \n" +
            "FROM (SELECT r.id,log_file,r.created,log_url,r.summary,r.expire,\n" +
            "             r.testinstance_id,r.details\n" +
            "      FROM result r \n" +
            "      WHERE testinstance_id=#testInstanceId \n" +
            "      ) rr\n " +
            where +
            "\n" +
            " ORDER BY created DESC LIMIT " + limit;

        LOG.debug("searchHistory() queryString=\"" + queryString + "\"");

        // Registers ResultMapper on the handle so that mapTo(Result.class) works on this
        // hand-built query.
        Handle h = getHandle();
        h.registerMapper(new ResultMapper());
        Query<Map<String, Object>> query = h.createQuery(queryString);
        // HashPrefixStatementRewriter makes #name the parameter syntax, which matches the
        // placeholders written into the query text.
        query.setStatementRewriter(new HashPrefixStatementRewriter());

        query = query.bind("testInstanceId", testInstanceId);
        if (after != null)
            query = query.bind("after", after);
        if (before != null)
            query = query.bind("before", before);

        List<Result> res = query.mapTo(Result.class).list();

        // When there are no rows, callers get Collections.emptyList(), which cannot be modified.
        if (res.isEmpty())
            return Collections.emptyList();
        else
            return res;
    }

    /**
     * Chooses the column searchLast joins on. INCLUDED uses last_result_id. EXCLUDED uses
     * last_result_id_excluding_cancelled, so an instance whose latest run was cancelled shows its
     * latest non-cancelled result instead.
     */
    public enum CancelledTestResultIncluded {
        EXCLUDED, INCLUDED;
    }

    /**
     * Each list filter adds a condition only when it is non-null and non-empty, while disabled and
     * expired add one only when non-null. Test-instance conditions go into the inner query, and
     * summary and expiry conditions go into the outer one. If assertions are off, a null
     * cancelledIncluded is not INCLUDED, so the ternary picks last_result_id_excluding_cancelled.
     */
    public List<Result> searchLast(
        List<String> versionNameFilter,
        List<String> testInstanceNameFilter,
        List<String> testDefinitionNameFilter,
        List<Integer> testInstanceIdFilter,
        List<String> testbedCategoryFilter,
        List<String> testbedGeniNameFilter,
        List<String> testbedUrnFilter,
        List<String> testbedNameFilter,
        List<Integer> serverIdFilter,
        Boolean disabled,
        CancelledTestResultIncluded cancelledIncluded,
        Boolean expired,
        List<String> summary
    ) {
        // TODO: something about "most recent results up to date" (compare with disabled testinstance?)
        assert (cancelledIncluded != null);

        boolean hasTestbedFilter = false;

        List<String> whereTiTdParts = new ArrayList<>();
        // The prefix given here (ver, name, td and the rest) is passed again to DaoCommon.setVars
        // below. Renaming a filter in only one place leaves its placeholders unbound.
        if (versionNameFilter != null && !versionNameFilter.isEmpty()) {
            whereTiTdParts.add(DaoCommon.makeWherePart("ti.test_version_name", "ver", versionNameFilter.size()));
        }
        if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty()) {
            whereTiTdParts.add(DaoCommon.makeWherePart("ti.name", "name", testInstanceNameFilter.size()));
        }
        if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty()) {
            whereTiTdParts.add(DaoCommon.makeWherePart("ti.testdefinition_id", "td", testDefinitionNameFilter.size()));
        }
        if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty()) {
            whereTiTdParts.add(DaoCommon.makeWherePart("ti.id", "id", testInstanceIdFilter.size()));
        }
        if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty()) {
            // PostgreSQL's && tests array overlap, so an instance matches when it has at least one
            // requested category. Because of the ::varchar[] cast, parameters here are written
            // with # instead of a colon.
            whereTiTdParts.add("ARRAY[" + DaoCommon.makeWherePartList("tbcat", testbedCategoryFilter.size()) + "]::varchar[] && ti.\"testbed_categories\"");
            hasTestbedFilter = true;
        }
        if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty()) {
            whereTiTdParts.add(DaoCommon.makeWherePart("ti.\"testbed_geni_id\"", "tbgeni", testbedGeniNameFilter.size()));
            hasTestbedFilter = true;
        }
        if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty()) {
            whereTiTdParts.add(DaoCommon.makeWherePart("ti.\"testbed_default_urn\"", "tburn", testbedUrnFilter.size()));
            hasTestbedFilter = true;
        }
        if (testbedNameFilter != null && !testbedNameFilter.isEmpty()) {
            whereTiTdParts.add(DaoCommon.makeWherePart("ti.testbed_id", "tb", testbedNameFilter.size()));
            hasTestbedFilter = true;
        }
        if (serverIdFilter != null && !serverIdFilter.isEmpty()) {
            whereTiTdParts.add(DaoCommon.makeWherePart("ti.server_parameter_value", "srv", serverIdFilter.size()));
            hasTestbedFilter = true;
        }

        // true keeps only disabled instances, false keeps only enabled ones, and null applies no
        // filter.
        if (disabled != null) {
            if (disabled) {
                whereTiTdParts.add("ti.enabled = FALSE");
            } else {
                whereTiTdParts.add("ti.enabled = TRUE");
            }
        }

        String whereTiTd = DaoCommon.joinWhereParts(whereTiTdParts);

        List<String> whereResultParts = new ArrayList<>();
        // true keeps results whose expire is before now, and false keeps those whose expire is at
        // or after now.
        if (expired != null) {
            if (expired) {
                whereResultParts.add("rr.expire < #now");
            } else {
                whereResultParts.add("rr.expire >= #now");
            }
        }
        if (summary != null && !summary.isEmpty()) {
            whereResultParts.add(DaoCommon.makeWherePart("rr.\"summary\"", "sum", summary.size()));
        }

        String whereResult = DaoCommon.joinWhereParts(whereResultParts);


        // Joining on the chosen last-result column yields at most one result per test instance.
        // The LIMIT of 500 applies after the result filters.
        String queryString = "SELECT rr.id," +
            "rr.log_file," +
            "rr.created," +
            "rr.log_url," +
            "rr.summary," +
            "rr.expire," +
            "CAST(rr.details AS text) AS details_json_text \n" +
            "       ,rr.testinstance_id " +
            " FROM (SELECT r.id,log_file,r.created,log_url,r.summary,r.expire,r.details,\n" +
            "             ti.id AS testinstance_id, ti.testdefinition_id AS testdefinition_id,ti.server_id AS server_id,ti.testbed_id AS testbed_id,ti.name AS testinstance_name\n" +
            "       FROM result r \n" +
            "       INNER JOIN testinstance_with_testbed ti ON ti." + (cancelledIncluded == CancelledTestResultIncluded.INCLUDED ? "last_result_id" : "last_result_id_excluding_cancelled") + "=r.id\n" +
            "      " + whereTiTd + " \n" +
            "      ) rr\n " +
            whereResult + " LIMIT 500";

        LOG.debug("search() queryString=\"" + queryString + "\"");

        Handle h = getHandle();
        h.registerMapper(new ResultMapper());
        Query<Map<String, Object>> query = h.createQuery(queryString);
        query.setStatementRewriter(new HashPrefixStatementRewriter());

        if (versionNameFilter != null && !versionNameFilter.isEmpty()) {
            query = DaoCommon.setVars(query, "ver", versionNameFilter);
        }
        if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty()) {
            query = DaoCommon.setVars(query, "name", testInstanceNameFilter);
        }
        if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty()) {
            query = DaoCommon.setVars(query, "td", testDefinitionNameFilter);
        }
        if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty()) {
            query = DaoCommon.setVars(query, "id", testInstanceIdFilter);
        }
        if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty()) {
            query = DaoCommon.setVars(query, "tbcat", testbedCategoryFilter);
        }
        if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty()) {
            query = DaoCommon.setVars(query, "tbgeni", testbedGeniNameFilter);
        }
        if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty()) {
            query = DaoCommon.setVars(query, "tburn", testbedUrnFilter);
        }
        if (testbedNameFilter != null && !testbedNameFilter.isEmpty()) {
            query = DaoCommon.setVars(query, "tb", testbedNameFilter);
        }
        if (serverIdFilter != null && !serverIdFilter.isEmpty()) {
            query = DaoCommon.setVars(query, "srv", serverIdFilter);
        }
        if (summary != null && !summary.isEmpty()) {
            query = DaoCommon.setVars(query, "sum", summary);
        }
        // Bound only when expired is non-null, because #now appears in the SQL only in that case.
        if (expired != null) {
            query.bind("now", Clock.nowTimestamp());
        }

        List<Result> res = query.mapTo(Result.class).list();

        if (res.isEmpty())
            return Collections.emptyList();
        else
            return res;
    }
}
