/*
 * Reads, adds and removes rows of resourceclass_resource_map, where each row links a resource
 * class, a resource and a config set. Rows are mapped by ResourceMappingMapper and written from
 * the properties of a ResourceMapping bean.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(ResourceMappingMapper.class)
public interface ResourceMappingDao {

    @SqlQuery("SELECT resourceclass_id,resource_id,configset_id " +
        " FROM resourceclass_resource_map")
    List<ResourceMapping> findAll();

    @SqlUpdate("INSERT INTO resourceclass_resource_map (resourceclass_id,resource_id,configset_id) VALUES (:resourceClassId, :resourceId, :configSetId)")
    void insert(@BindBean ResourceMapping resourceMapping);

    /**
     * A row is removed only when all three ids match; a mapping that differs in any one of them
     * stays.
     */
    @SqlUpdate("DELETE FROM resourceclass_resource_map " +
        "WHERE resourceclass_id=:resourceClassId AND " +
        "      resource_id=:resourceId AND " +
        "      configset_id=:configSetId")
    void delete(@BindBean ResourceMapping resourceMapping);
}
