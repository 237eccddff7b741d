/*
 * Converts one resourceclass_resource_map row into a ResourceMapping through its builder, reading
 * resource_id as an int and the class and config set ids as strings.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMappingBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ResourceMappingMapper implements ResultSetMapper<ResourceMapping> {
    @Override
    public ResourceMapping map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException {
        // getInt turns a NULL resource_id into 0.
        return new ResourceMappingBuilder()
            .setResourceId(resultSet.getInt("resource_id"))
            .setResourceClassId(resultSet.getString("resourceclass_id"))
            .setConfigSetId(resultSet.getString("configset_id"))
            .create();
    }
}
