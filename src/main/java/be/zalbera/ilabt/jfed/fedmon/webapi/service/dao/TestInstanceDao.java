/*
 * Reads and writes test instance rows through JDBI v2 SQL object methods, and TestInstanceMapper
 * turns each row into a TestInstance. The fixed queries select the same column list and left-join
 * the frequency table, so the mapper can build the nested frequency from the frequency$ aliases.
 * search builds its SQL at run time from optional filters. It first collects one where-part per
 * non-empty filter, then picks the table or view and the joins, then binds the filter values under
 * the same prefixes. Each filter's prefix and list must therefore be passed to both DaoCommon
 * calls.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This registers the mapper for the annotated query methods; search builds its query by hand and
 * registers the same mapper on its handle itself.
 */
@RegisterMapper(TestInstanceMapper.class)
public abstract class TestInstanceDao implements GetHandle {
  private static final Logger LOG = LoggerFactory.getLogger(TestInstanceDao.class);

  /**
   * Filters on the primary key, so at most one row is expected, which findById checks. The
   * frequency$ aliases are the column labels TestInstanceMapper reads.
   */
  @SqlQuery("SELECT ti.id,name,testdefinition_id,enabled,frequency_id,allow_restart,test_version_name,parameter_values," +
      "user_parameter_value,server_parameter_value," +
      "f.description AS frequency$description,f.cron AS frequency$cron " +
      " FROM testinstance ti " +
      " LEFT JOIN frequency f ON f.id=ti.frequency_id " +
      " WHERE ti.id = :id")
  protected abstract List<TestInstance> findByIdHelper(@NotNull @Bind("id") final int id);

  @SqlQuery("SELECT ti.id,name,testdefinition_id,enabled,frequency_id,allow_restart,test_version_name,parameter_values," +
      "user_parameter_value,server_parameter_value," +
      "f.description AS frequency$description,f.cron AS frequency$cron " +
      " FROM testinstance ti " +
      " LEFT JOIN frequency f ON f.id=ti.frequency_id")
  public abstract List<TestInstance> findAll();

  /**
   * Declared as a query rather than an update because RETURNING id hands back the key the database
   * assigned through DEFAULT. Values come from the bean properties with the bound names, and the
   * parameter map arrives as a JSON string that is cast to jsonb.
   */
  @SqlQuery("INSERT INTO testinstance " +
      "     (id, name, testdefinition_id, enabled, frequency_id, allow_restart, test_version_name, user_parameter_value, server_parameter_value, parameter_values) \n" +
      " VALUES (DEFAULT, :name, :testDefinitionId, :enabled, :frequencyId, :allowRestart, :testVersion, :userIdParameter, :serverIdParameter, CAST(:parametersExceptServerAndUserAsJsonString AS jsonb)) \n" +
      " RETURNING id")
  public abstract Integer insert(@BindBean TestInstance testInstance);

  /**
   * Overwrites every editable column of the row whose id equals the bean's id; if no row has that
   * id, nothing changes and no error is raised.
   */
  @SqlUpdate("UPDATE testinstance " +
      " SET name=:name," +
      "enabled=:enabled," +
      "allow_restart=:allowRestart," +
      "testdefinition_id=:testDefinitionId," +
      "frequency_id=:frequencyId," +
      "test_version_name=:testVersion," +
      "user_parameter_value=:userIdParameter," +
      "server_parameter_value=:serverIdParameter," +
      "parameter_values=CAST(:parametersExceptServerAndUserAsJsonString AS jsonb) " +
      " WHERE id=:id")
  public abstract void update(@Nonnull @BindBean TestInstance testInstance);

  @SqlUpdate("DELETE FROM testinstance WHERE id = :testInstanceId")
  public abstract void deleteById(@Bind("testInstanceId") Integer testInstanceId);

  /**
   * Returns null when no row matches and throws when more than one does.
   */
  public TestInstance findById(final int id) {
    List<TestInstance> h = findByIdHelper(id);
    if (h==null || h.isEmpty())
      return null;
    if (h.size()>1)
      throw new RuntimeException("Implementation error: this query should have returned only a single " +
          "TestInstance, but it returned "+h.size()+" instead");
    return h.get(0);
  }

  public List<TestInstance> search(List<String> versionNameFilter,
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
    // Set when any filter reads testbed columns (testbed_categories, testbed_geni_id,
    // testbed_default_urn, testbed_id), which come from the testinstance_with_testbed view instead
    // of the plain table.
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
    if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty()) {
      // PostgreSQL's && is true when the two arrays share at least one element, so an instance
      // matches if any of its categories is in the filter list.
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
    // Instances with no scheduled run (next_run NULL) count as due, as do those whose time has
    // passed.
    if (nextRun)
      whereParts.add("ti.next_run IS NULL OR ti.next_run <= NOW()");
    if (disabled != null) {
      if (disabled) {
        whereParts.add("ti.enabled = FALSE");
      } else {
        whereParts.add("ti.enabled = TRUE");
      }
    }
    // These parts refer to the task alias, which exists only because the task join below is added
    // whenever activeTask is non-null. That join matches only tasks in RUNNING, CREATED or
    // CANCELLING state, so task.id is NULL when no such task exists.
    if (activeTask != null) {
      if (activeTask) {
        whereParts.add("task.id IS NOT NULL");
      } else {
        whereParts.add("task.id IS NULL");
      }
    }
    String queryString = "SELECT ti.id,name,testdefinition_id,enabled,frequency_id,allow_restart,test_version_name,parameter_values," +
        "user_parameter_value,server_parameter_value," +
        "f.description AS frequency$description,f.cron AS frequency$cron " +
        ((hasTestbedFilter) ? (" FROM testinstance_with_testbed ti ") : (" FROM testinstance ti ")) +
        " LEFT JOIN frequency f ON f.id=ti.frequency_id " +
        ((activeTask != null) ? " LEFT JOIN task task ON task.testinstance_id=ti.id AND (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') " : "") +
        " ";
    // Each part is wrapped in parentheses before being ANDed, which keeps the OR in the next-run
    // condition from binding across the other filters. For example, a version filter plus nextRun
    // gives WHERE (version part) AND (ti.next_run IS NULL OR ti.next_run <= NOW()).
    if (!whereParts.isEmpty()) {
      queryString += " WHERE ";
      boolean first = true;
      for (String wherePart : whereParts) {
        if (!first)
          queryString += " AND ";
        queryString += "(" + wherePart + ")";
        first = false;
      }
      queryString += " ";
    }

    LOG.debug("search() queryString=\"" + queryString + "\"");

    final Handle h = getHandle();
    // The class-level mapper annotation does not reach queries created directly on the handle, so
    // the mapper is registered here before mapTo.
    h.registerMapper(new TestInstanceMapper());
    Query<Map<String, Object>> query = h.createQuery(queryString);

    // Makes JDBI read named parameters written with a # prefix in the assembled SQL.
    query.setStatementRewriter(new HashPrefixStatementRewriter());

    // Binding repeats the null and empty checks and prefixes used for the where-parts above; if
    // the two ever differ, the SQL and its bound values fall out of step.
    if (versionNameFilter != null && !versionNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "ver", versionNameFilter);
    if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "name", testInstanceNameFilter);
    if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "td", testDefinitionNameFilter);
    if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty())
      query = DaoCommon.setVars(query, "id", testInstanceIdFilter);
    if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty())
      query = DaoCommon.setVars(query, "tbcat", testbedCategoryFilter);
    if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "tbgeni", testbedGeniNameFilter);
    if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty())
      query = DaoCommon.setVars(query, "tburn", testbedUrnFilter);
    if (testbedNameFilter != null && !testbedNameFilter.isEmpty())
      query = DaoCommon.setVars(query, "tb", testbedNameFilter);

    List<TestInstance> res = query.mapTo(TestInstance.class).list();
    // An empty result comes back as the immutable empty list, so callers must not add to it.
    if (res.isEmpty())
      return Collections.emptyList();
    return res;
  }


}
