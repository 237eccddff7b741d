/*
 * Turns one row of the test instance queries into a TestInstance through TestInstanceBuilder. It
 * builds a nested frequency only when the row has a frequency_id and parses the jsonb parameter
 * map with a shared Jackson mapper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TestInstanceMapper implements ResultSetMapper<TestInstance> {

  /**
   * One mapper and type token, held in static fields, serve every row mapped by any instance of
   * this class.
   */
  private static final ObjectMapper mapper = Jackson.newObjectMapper();
  private static final TypeReference<HashMap<String, String>> typeRef
      = new TypeReference<HashMap<String, String>>() {
  };

  @Override
  public TestInstance map(int index, ResultSet r, StatementContext ctx) throws SQLException {
    int tiId = r.getInt("id");

    // Read through getObject first because getInt returns 0 for SQL NULL; a null id means no
    // frequency object is built.
    Integer frequencyId = (r.getObject("frequency_id") == null) ? null : r.getInt("frequency_id");

    TestInstanceBuilder ti = new TestInstanceBuilder()
        .setId(tiId)
        .setName(r.getString("name"))
        .setTestDefinition(r.getString("testdefinition_id"))
        .setTestVersion(r.getString("test_version_name"))
        .setEnabled(r.getBoolean("enabled"))
        .setAllowRestart(r.getBoolean("allow_restart"))
        .setFrequency(frequencyId == null ? null : new FrequencyBuilder()
            .setId(frequencyId)
            .setDescription(r.getString("frequency$description"))
            .setCron(r.getString("frequency$cron"))
            .create());

    // NULL JSON leaves the builder's parameter map unset; malformed JSON aborts the whole query
    // with a RuntimeException.
    final String parameterValuesJsonString = r.getString("parameter_values");
    if (parameterValuesJsonString != null) {
      try {
        HashMap<String, String> parameters = mapper.readValue(parameterValuesJsonString, typeRef);
        ti.setParametersExceptServerAndUser(parameters);
      } catch (IOException e) {
        throw new RuntimeException("Failed to convert JSON in DB to Map<String, String>", e);
      }
    }

    final String userParameterValue = r.getString("user_parameter_value");
    if (userParameterValue != null) {
      // The single stored value is passed as both of the first two arguments, with null as the
      // third.
      ti.setUserParameter(userParameterValue, userParameterValue, null);
    }
    // The same NULL check as for frequency_id, since getInt would turn NULL into 0.
    final Integer serverParameterValue = (r.getObject("server_parameter_value") == null) ? null : r.getInt("server_parameter_value");
    if (serverParameterValue != null) {
      ti.setServerParameter(serverParameterValue, null);
    }
    return ti.create();
  }

}
