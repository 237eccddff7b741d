/*
 * Turns a testdefinition row into a TestDefinition and rebuilds its parameter list from the stored
 * JSON text plus the server and user parameters flagged by boolean columns. The JSON is parsed
 * into a mutable list so the flagged parameters can be appended, server first and then user.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionParameter;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TestDefinitionMapper implements ResultSetMapper<TestDefinition> {
    /**
     * Jackson ObjectMapper is thread-safe once configured, so one static instance serves every
     * call.
     */
    private static final ObjectMapper mapper = Jackson.newObjectMapper();

    @Override
    public TestDefinition map(int index, ResultSet r, StatementContext ctx)
            throws SQLException {

        String tdName = r.getString("id");

        // max_test_duration_ms is checked with getObject first so that NULL stays null instead of
        // becoming 0.
        TestDefinitionBuilder td = new TestDefinitionBuilder()
                .setId(tdName)
                .setType(r.getString("test_type"))
                .setMaxTestDurationMs(r.getObject("max_test_duration_ms") == null ? null : r.getLong("max_test_duration_ms"));

        td.setGeniDatastoreMetric(r.getString("geni_datastore_metric"));
        td.setGeniDatastoreDescription(r.getString("geni_datastore_description"));
        td.setGeniDatastoreUnits(r.getString("geni_datastore_units"));

        // The DAO casts the jsonb column to text under this alias.
        String parameterDefinitionJsonText = r.getString("parameter_definition_json_text");
        List<TestDefinitionParameter> parameters;
        if (parameterDefinitionJsonText != null) {
            try {
                // The parsed list is copied into an ArrayList so the add calls below work whatever
                // list Jackson returns.
                parameters = new ArrayList<>((Collection<TestDefinitionParameter>) mapper.readValue(parameterDefinitionJsonText, mapper.getTypeFactory().constructCollectionType(List.class, TestDefinitionParameter.class)));
            } catch (IOException e) {
                // map only declares SQLException, so a parse failure is rethrown unchecked.
                throw new RuntimeException("Failed to convert JSON in DB to Map<String, String>", e);
            }
        } else {
            // A NULL column means there are no stored parameters, not an error.
            parameters = new ArrayList<>();
        }

        // Flagged parameters go after the JSON ones. For example, two JSON entries with both flags
        // set give four parameters.
        if (DaoCommon.rowBoolean(r, "has_server_parameter", false)) {
            parameters.add(TestDefinition.getServerTestDefinitionParameter());
        }
        if (DaoCommon.rowBoolean(r, "has_user_parameter", false)) {
            parameters.add(TestDefinition.getUserTestDefinitionParameter());
        }

        // An empty result is stored as the immutable Collections.emptyList() rather than the empty
        // ArrayList.
        if (parameters.isEmpty()) {
            td.setParameters(Collections.emptyList());
        } else {
            td.setParameters(parameters);
        }

        return td.create();
    }
}
