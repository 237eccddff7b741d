/*
 * Jdbi calls this once per row of OrganisationDao's query, where the mapper is registered. It
 * turns the aggregated testbed ids into minimized Testbed objects, parses the coordinates text
 * with DaoCommon.toLocation, and passes these together with the plain columns to
 * OrganisationBuilder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Builds an Organisation from one organisation row. The testbeds come as the comma-separated
 * testbed_ids column and become id-only references.
 */
public class OrganisationMapper implements ResultSetMapper<Organisation> {
    @Override
    public Organisation map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // When csvToStringArray gives null, the organisation gets a null testbed list, not an
        // empty one.
        List<String> testbedIds = DaoCommon.csvToStringArray(r.getString("testbed_ids"));
        // Each id becomes a Testbed minimized to ID_ONLY, so only the id is carried and no other
        // testbed column is loaded.
        List<Testbed> testbeds = testbedIds == null ? null : testbedIds.stream()
                .map(id -> new TestbedBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .collect(Collectors.toList());

        // The coordinates column holds the text that OrganisationDao.insert writes with
        // Location.encodeToString, and toLocation turns it back into a Location.
        return new OrganisationBuilder()
                .setId(r.getString("id"))
                .setName(r.getString("name"))
                .setSiteUrl(r.getString("site_url"))
                .setLogoUrl(r.getString("logo_url"))
                .setLocation(DaoCommon.toLocation(r.getString("coordinates")))
                .setTestbeds(testbeds)
                .create();
    }
}
