/*
 * Maps one JDBI result row to a Result. It reads the id, the two timestamps, the log location and
 * the summary by column name. A nullable testinstance_id becomes a TestInstance that carries only
 * that id. The details_json_text column is parsed as a JSON object of string to string and becomes
 * the results map. A row with no details JSON gets an empty map, not null.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ResultMapper implements ResultSetMapper<Result> {

  private final static ObjectMapper mapper = Jackson.newObjectMapper();
  /**
   * The TypeReference keeps the generic HashMap<String,String> type, so Jackson builds that exact
   * map type. It and the mapper are static and shared by every row mapped.
   */
  private static final TypeReference<HashMap<String,String>> typeRef
                                          = new TypeReference<HashMap<String,String>>() {};

  @Override
  public Result map(int index, ResultSet r, StatementContext ctx) throws SQLException
  {
    Long id = r.getLong("id");
    assert id != null;

    Timestamp timestamp = r.getTimestamp("created");
    Timestamp expire = r.getTimestamp("expire");
    
    String logFile = r.getString("log_file");
    String logUrl = r.getString("log_url");

    String summary = r.getString("summary");
    
    // getInt returns 0 for SQL NULL, so getObject is checked first. This keeps a missing test
    // instance as null instead of a reference to id 0.
    Integer testinstanceId = (r.getObject("testinstance_id") == null? null : r.getInt("testinstance_id"));
    String detailsJsonText = r.getString("details_json_text");
    
    TestInstance testInstance = null;
    if (testinstanceId != null) {
      TestInstanceBuilder testInstanceBuilder = new TestInstanceBuilder();
      testInstanceBuilder.setId(testinstanceId);
      testInstance = testInstanceBuilder.create();
    }

    ResultBuilder res = (new ResultBuilder()).setId(id)
            .setCreated(timestamp)
            .setExpire(expire)
            .setLogFile(logFile)
            .setLogUrl(logUrl)
            .setSummary(summary)
            .setResults(new HashMap<String,String>())
            .setTestInstance(testInstance);

    // JSON text that cannot be read as a string map stops the mapping with an unchecked exception.
    // map may only declare SQLException.
    if (detailsJsonText != null) {
      try {
        HashMap<String,String> detailedResults = mapper.readValue(detailsJsonText, typeRef);
        res.setResults(detailedResults);
      } catch (IOException e) {
        throw new RuntimeException("Failed to convert JSON in DB to Map<String, String>", e);
      }
    }

    return res.create();

  }
}
