/*
 * Builds a TestInstanceStatisticsBuilder from one row of the statistics queries. It parses the
 * test statistics JSON, and fills the last-result and active-task fields only when their columns
 * are not NULL.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TestInstanceStatisticsMapper implements ResultSetMapper<TestInstanceStatisticsBuilder> {

  @Override
  public TestInstanceStatisticsBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
    TestInstanceStatisticsBuilder res = new TestInstanceStatisticsBuilder();

    res.setTestInstanceId(r.getInt("id"));
    String testStatisticsJson = r.getString("test_statistics_text");
    TestInstanceStatistics.RrdStatistics rrdStatistics = null;
    if (testStatisticsJson != null) {
      try {
        // A parse failure is rethrown as an SQLException carrying the JSON text; a NULL column
        // leaves the statistics null.
        rrdStatistics = new TestInstanceStatisticsBuilder.RrdStatisticsBuilder(testStatisticsJson).create();
      } catch (IOException e) {
        throw new SQLException("Error processing JSON in DB: " + testStatisticsJson, e);
      }
    }
    res.setRrdStatistics(rrdStatistics);

    res.setNextRun(r.getTimestamp("next_run"));
    res.setLastRun(r.getTimestamp("last_run"));
    // Checked with getObject because getLong returns 0 for NULL, so each result kind ("any",
    // "anyButCancelled") is recorded only when its id exists.
    if (r.getObject("last_result_id") != null)
      res.setLastResultInfo("any", r.getLong("last_result_id"), r.getTimestamp("last_result_date"));
    if (r.getObject("last_result_id_excluding_cancelled") != null)
      res.setLastResultInfo("anyButCancelled", r.getLong("last_result_id_excluding_cancelled"), r.getTimestamp("last_result_excluding_cancelled_date"));
    // A NULL active_task_id passes null rather than 0.
    res.setActiveTask(r.getObject("active_task_id")==null?null:r.getLong("active_task_id"),null);
    return res;
  }
}
