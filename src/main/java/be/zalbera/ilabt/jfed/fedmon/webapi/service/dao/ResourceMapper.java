/*
 * Turns one row from the resource SELECTs in ResourceDao into a ResourceBuilder, copying each
 * column by name into a setter. The server is not loaded: only its id is kept, inside an ID-only
 * minimized Server. Callers that need server details must fetch them separately.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ResourceMapper implements ResultSetMapper<ResourceBuilder> {
    @Override
    public ResourceBuilder map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException {
        ResourceBuilder resource = new ResourceBuilder();

        // For SQL NULL, JDBC getInt returns 0, getBoolean returns false and getString returns
        // null, so missing values become these defaults rather than errors.
        resource.setId(resultSet.getInt("id"));
        resource.setRspecElementName(resultSet.getString("rspec_element_name"));
        resource.setComponentUrn(resultSet.getString("component_urn"));
        resource.setDiskImage(resultSet.getString("disk_image"));
        resource.setSliverType(resultSet.getString("sliver_type"));
        resource.setHardwareType(resultSet.getString("hardware_type"));
        // The exclusive column goes into the defaultExclusive property, the same name ResourceDao
        // binds on insert and update.
        resource.setDefaultExclusive(resultSet.getBoolean("exclusive"));
        resource.setAllowModifyExclusive(resultSet.getBoolean("allow_modify_exclusive"));
        resource.setLayer3(resultSet.getBoolean("layer3"));
        resource.setRequireFixedNodeAssignment(resultSet.getBoolean("require_fixed_node_assignment"));
        resource.setRequireDiskImage(resultSet.getBoolean("require_disk_image"));
        resource.setRequireHardwareType(resultSet.getBoolean("require_hardware_type"));
        resource.setAllowFixedNodeAssignment(resultSet.getBoolean("allow_fixed_node_assignment"));
        resource.setAllowDiskImage(resultSet.getBoolean("allow_disk_image"));
        resource.setAllowHardwareType(resultSet.getBoolean("allow_hardware_type"));

        // server_id is read through DaoCommon.rowInteger; when that gives null, idToServer sets no
        // server on the resource.
        resource.setServer(idToServer(DaoCommon.rowInteger(resultSet, "server_id")));

        return resource;
    }

    /**
     * Builds a Server that holds only its id, minimized to ID_ONLY. For example, server_id 7
     * becomes a Server with id 7, and null gives null.
     */
    private static Server idToServer(Integer serverId) {
        if (serverId == null)
            return null;
        return new ServerBuilder()
            .setId(serverId)
            .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
}
