/*
 * Finds, inserts and updates rows of the testdefinition table, and TestDefinitionMapper turns rows
 * into TestDefinition objects. The parameter_definition column is jsonb. Reads cast it to text
 * under the alias parameter_definition_json_text, which the mapper parses. Writes cast the bean's
 * parametersWithoutUserAndServerAsJsonString property to jsonb. The server and user parameters are
 * kept as the has_server_parameter and has_user_parameter flags rather than in that JSON, and the
 * mapper adds them back when reading. Update overwrites every column for the given id and changes
 * no row if the id is unknown.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;

import java.util.List;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * Both find queries must produce the same column labels, because the single registered mapper
 * reads columns by name.
 */
@RegisterMapper(TestDefinitionMapper.class)
public abstract class TestDefinitionDao {

    /*------------------------------------------------------------------------------------
    * F I N D
    ------------------------------------------------------------------------------------*/

    @SqlQuery("SELECT id," +
            "       test_type," +
            "       max_test_duration_ms," +
            "       geni_datastore_metric," +
            "       geni_datastore_description," +
            "       geni_datastore_units," +
            "       has_user_parameter," +
            "       has_server_parameter," +
            "       CAST(parameter_definition AS text) AS parameter_definition_json_text" +
            " FROM testdefinition td " +
            " WHERE td.id = :id")
    public abstract TestDefinition findById(@NotNull @Bind("id") String id);

    /**
     * Without an ORDER BY, rows come back in whatever order the database returns them.
     */
    @SqlQuery("SELECT id," +
            "       test_type," +
            "       max_test_duration_ms," +
            "       geni_datastore_metric," +
            "       geni_datastore_description," +
            "       geni_datastore_units," +
            "       has_user_parameter," +
            "       has_server_parameter," +
            "       CAST(parameter_definition AS text) AS parameter_definition_json_text" +
            " FROM testdefinition td ")
    public abstract List<TestDefinition> findAll();



    /*------------------------------------------------------------------------------------
    * I N S E R T
    ------------------------------------------------------------------------------------*/

    @SqlUpdate("INSERT INTO testdefinition " +
            "     (id,test_type,max_test_duration_ms," +
            "      geni_datastore_metric,geni_datastore_description,geni_datastore_units," +
            "      has_user_parameter,has_server_parameter,"+
            "      parameter_definition) \n VALUES (:id, :type,:maxTestDurationMs, " +
            "        :geniDatastoreMetric,:geniDatastoreDescription,:geniDatastoreUnits," +
            "         :hasUserParameter,:hasServerParameter, " +
            "        CAST(:parametersWithoutUserAndServerAsJsonString AS jsonb)) ")
    public abstract void insert(@BindBean TestDefinition testDefinition);

    /*------------------------------------------------------------------------------------
   * U P D A T E
   ------------------------------------------------------------------------------------*/

    @SqlUpdate("UPDATE testdefinition " +
            " SET test_type=:type, " +
            "    max_test_duration_ms=:maxTestDurationMs, " +
            "    geni_datastore_metric=:geniDatastoreMetric, " +
            "    geni_datastore_description=:geniDatastoreDescription, " +
            "    geni_datastore_units=:geniDatastoreUnits, " +
            "    has_user_parameter=:hasUserParameter, " +
            "    has_server_parameter=:hasServerParameter, " +
            "    parameter_definition=CAST(:parametersWithoutUserAndServerAsJsonString AS jsonb) \n" +
            " WHERE id=:id")
    public abstract void update(@Nonnull @BindBean TestDefinition testDefinition);


}
