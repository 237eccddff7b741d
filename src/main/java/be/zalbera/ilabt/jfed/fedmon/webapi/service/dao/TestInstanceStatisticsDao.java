/*
 * Reads scheduling and statistics data for test instances: next and last run, last result ids and
 * dates, the test_statistics JSON and any active task. It also updates next_run and
 * test_statistics. Every read returns TestInstanceStatisticsBuilder objects produced by
 * TestInstanceStatisticsMapper rather than finished objects. The active task comes from a left
 * join on tasks in RUNNING, CREATED or CANCELLING state. search builds its SQL from optional
 * filters the same way as TestInstanceDao.search: it collects where-parts, chooses the table or
 * view, then binds values under matching prefixes.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisterMapper(TestInstanceStatisticsMapper.class)
public abstract class TestInstanceStatisticsDao implements GetHandle {
  private static final Logger LOG = LoggerFactory.getLogger(TestInstanceStatisticsDao.class);

  /**
   * The jsonb column is cast to text so the mapper can read it as a string. active_task_id is NULL
   * when no task in one of the three listed states exists. With no matching row, JDBI returns null
   * for this single-object method.
   */
  @SqlQuery("SELECT ti.id," +
      "next_run,last_run," +
      "last_result_id,last_result_id_excluding_cancelled,last_result_date,last_result_excluding_cancelled_date," +
      "CAST(test_statistics AS text) AS test_statistics_text," +
      " task.id AS active_task_id " +
      " FROM testinstance ti " +
      " LEFT JOIN task task ON task.testinstance_id=ti.id AND (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') " +
      " WHERE ti.id = :id")
  public abstract TestInstanceStatisticsBuilder getByTestInstanceId(@NotNull @Bind("id") int id);

  /**
   * The same select without a WHERE clause, giving one builder per joined row.
   */
  @SqlQuery("SELECT ti.id," +
      "next_run,last_run," +
      "last_result_id,last_result_id_excluding_cancelled,last_result_date,last_result_excluding_cancelled_date," +
      "CAST(test_statistics AS text) AS test_statistics_text," +
      " task.id AS active_task_id " +
      " FROM testinstance ti " +
      " LEFT JOIN task task ON task.testinstance_id=ti.id AND (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') ")
  public abstract List<TestInstanceStatisticsBuilder> getAll();

  /**
   * The database casts the text to jsonb, so text that is not valid JSON makes the update fail
   * rather than being stored.
   */
  @SqlUpdate("UPDATE testinstance SET test_statistics=CAST(:testStatisticsJsonText AS jsonb) WHERE id = :testInstanceId")
  public abstract void updateTestStatistics(@Bind("testInstanceId") Integer testInstanceId,
                                            @Bind("testStatisticsJsonText") String testStatisticsJsonText);

  /**
   * A null nextRun stores NULL, which the nextRun filter in search treats as due.
   */
  @SqlUpdate("UPDATE testinstance SET next_run=:nextRun WHERE id = :testInstanceId")
  public abstract void updateNextRun(@Bind("testInstanceId") Integer testInstanceId,
                                     @Bind("nextRun") Timestamp nextRun);


  public List<TestInstanceStatisticsBuilder> search(List<String> versionNameFilter,
                                                    List<String> testInstanceNameFilter,
                                                    List<String> testDefinitionNameFilter,
                                                    List<Integer> testInstanceIdFilter,
                                                    List<String> testbedCategoryFilter,
                                                    List<String> testbedGeniNameFilter,
                                                    List<String> testbedNameFilter,
                                                    List<String> testbedUrnFilter,
                                                    boolean nextRun,
                                                    Boolean disabled,
                                                    Boolean activeTask) {
    // As in TestInstanceDao.search, this is set when any filter reads testbed columns, which come
    // from the testinstance_with_testbed view.
    boolean hasTestbedFilter = false;
    List<String> whereParts = new ArrayList<>();
    if (versionNameFilter != null && !versionNameFilter.isEmpty())
      whereParts.add(DaoCommon.makeWherePart("ti.test_version_name", "ver", versionNameFilter.size()));
    if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty())
      whereParts.add(DaoCommon.makeWherePart("ti.name", "name", testInstanceNameFilter.size()));
    if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty())
      whereParts.add(DaoCommon.makeWherePart("ti.testdefinition_id", "td", testDefinitionNameFilter.size()));
    if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty())
      whereParts.add(DaoCommon.makeWherePart("ti.id", "id", testInstanceIdFilter.size()));
    // && matches when the filter array and the instance's categories share at least one element.
    if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty()) {
      whereParts.add("ARRAY[" +
        DaoCommon.makeWherePartList("tbcat", testbedCategoryFilter.size()) +
        "]::varchar[] && ti.testbed_categories");
      hasTestbedFilter = true;
    }
    if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty()) {
      whereParts.add(DaoCommon.makeWherePart("ti.testbed_geni_id", "tbgeni", testbedGeniNameFilter.size()));
      hasTestbedFilter = true;
    }
    if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty()) {
      whereParts.add(DaoCommon.makeWherePart("ti.testbed_default_urn", "tburn", testbedUrnFilter.size()));
      hasTestbedFilter = true;
    }
    if (testbedNameFilter != null && !testbedNameFilter.isEmpty()) {
      whereParts.add(DaoCommon.makeWherePart("ti.testbed_id", "tb", testbedNameFilter.size()));
      hasTestbedFilter = true;
    }
    // A NULL next_run counts as due, as does a time already passed.
    if (nextRun)
      whereParts.add("ti.next_run IS NULL OR ti.next_run <= NOW()");
    if (disabled != null) {
      if (disabled) {
        whereParts.add("ti.enabled = FALSE");
      } else {
        whereParts.add("ti.enabled = TRUE");
      }
    }
    // The task join is always part of this query because active_task_id is selected, so this
    // filter needs no extra join.
    if (activeTask != null) {
      if (activeTask) {
        whereParts.add("task.id IS NOT NULL");
      } else {
        whereParts.add("task.id IS NULL");
      }
    }
    String queryString = "SELECT ti.id," +
        "next_run,last_run," +
        "last_result_id,last_result_id_excluding_cancelled,last_result_date,last_result_excluding_cancelled_date," +
        "CAST(test_statistics AS text) AS test_statistics_text," +
        " task.id AS active_task_id " +
        ((hasTestbedFilter) ? (" FROM testinstance_with_testbed ti ") : (" FROM testinstance ti ")) +
        " LEFT JOIN task task ON task.testinstance_id=ti.id AND (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING')";
    // Parts are parenthesised and ANDed so the OR in the next-run condition stays inside its own
    // part.
    if(!whereParts.isEmpty()) {
      queryString += " WHERE ";
      boolean first = true;
      for(String wherePart : whereParts) {
        if(!first)
          queryString += " AND ";
        queryString += "(" + wherePart + ")";
        first = false;
      }
      queryString += " ";
    }

    LOG.debug("search() queryString=\""+queryString+"\"");

    final Handle h = getHandle();
    // Registered on the handle because the class annotation does not cover queries created
    // directly on it.
    h.registerMapper(new TestInstanceStatisticsMapper());
    Query<Map<String, Object>> query = h.createQuery(queryString);

    // Named parameters in the assembled SQL use the # prefix.
    query.setStatementRewriter(new HashPrefixStatementRewriter());

    // Must mirror the checks and prefixes used to build the where-parts, so every placeholder gets
    // a value.
    if(versionNameFilter != null && !versionNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "ver", versionNameFilter);
    if(testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "name", testInstanceNameFilter);
    if(testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "td", testDefinitionNameFilter);
    if(testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty())
      query = DaoCommon.setVars(query, "id", testInstanceIdFilter);
    if(testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty())
      query = DaoCommon.setVars(query, "tbcat", testbedCategoryFilter);
    if(testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "tbgeni", testbedGeniNameFilter);
    if(testbedUrnFilter != null && !testbedUrnFilter.isEmpty())
      query = DaoCommon.setVars(query, "tburn", testbedUrnFilter);
    if(testbedNameFilter != null && !testbedNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "tb", testbedNameFilter);

    List<TestInstanceStatisticsBuilder> res = query.mapTo(TestInstanceStatisticsBuilder.class).list();
    // An empty result comes back as the immutable empty list.
    if (res.isEmpty())
      return Collections.emptyList();
    return res;
  }
}
