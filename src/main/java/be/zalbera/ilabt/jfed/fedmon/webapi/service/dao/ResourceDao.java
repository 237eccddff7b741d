/*
 * Maps the resource table to SQL through a JDBI SQL object. Reads come back as ResourceBuilder
 * rows filled by ResourceMapper, and insert and update take a finished Resource and bind its bean
 * properties by name. The SELECTs are built by concatenating a shared column-list constant, so a
 * new column must be added to resourceColumns and read in ResourceMapper before callers can see
 * it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(ResourceMapper.class)
public interface ResourceDao {

    static final String resourceNonIdColumns = "r.server_id, r.rspec_element_name, r.layer3, \n" +
        "r.require_fixed_node_assignment, r.require_disk_image, r.require_hardware_type, \n" +
        "r.allow_fixed_node_assignment, r.allow_disk_image, r.allow_hardware_type, \n" +
        "r.exclusive, r.allow_modify_exclusive, \n" +
        "r.sliver_type, r.hardware_type, r.disk_image, r.component_urn";
    /**
     * Every SELECT uses this list, and ResourceMapper reads each of these columns by name,
     * including id, so dropping one makes mapping throw a SQLException.
     */
    static final String resourceColumns = "r.id, r.server_id, r.rspec_element_name, r.layer3, \n" +
        "r.require_fixed_node_assignment, r.require_disk_image, r.require_hardware_type, \n" +
        "r.allow_fixed_node_assignment, r.allow_disk_image, r.allow_hardware_type, \n" +
        "r.exclusive, r.allow_modify_exclusive, \n" +
        "r.sliver_type, r.hardware_type, r.disk_image, r.component_urn";

    /**
     * Returns one builder, or null when no row has this id; the caller finishes the builder into a
     * Resource.
     */
    @SqlQuery(
        "SELECT " + resourceColumns + "\n" +
            " FROM resource r " + "\n" +
            " WHERE id=:id")
    ResourceBuilder findById(@NotNull @Bind("id") Integer id);

    @SqlQuery(
        "SELECT " + resourceColumns + "\n" +
            " FROM resource r ")
    List<ResourceBuilder> findAll();

    /**
     * Declared as a query rather than an update because RETURNING id yields a row. id is DEFAULT,
     * so the database assigns it and any id on the bean is ignored. The bean property
     * defaultExclusive fills the exclusive column, which ResourceMapper reads back into the same
     * property.
     */
    @SqlQuery(
        "INSERT INTO resource (" +
            "id,server_id,rspec_element_name,layer3," +
            "require_fixed_node_assignment,require_disk_image,require_hardware_type," +
            "allow_fixed_node_assignment,allow_disk_image,allow_hardware_type," +
            "exclusive,allow_modify_exclusive,sliver_type,hardware_type,disk_image,component_urn" +
            ") VALUES (DEFAULT," +
            ":serverId,:rspecElementName,:layer3," +
            ":requireFixedNodeAssignment,:requireDiskImage,:requireHardwareType," +
            ":allowFixedNodeAssignment,:allowDiskImage,:allowHardwareType," +
            ":defaultExclusive,:allowModifyExclusive,:sliverType,:hardwareType,:diskImage,:componentUrn" +
            ")RETURNING id")
    Integer insert(@BindBean Resource resource);

    /**
     * Overwrites every column of the row whose id matches the bean's id property; an id with no
     * row changes nothing and raises no error.
     */
    @SqlUpdate("UPDATE resource \n" +
        "SET server_id=:serverId,\n" +
        "  rspec_element_name=:rspecElementName,\n" +
        "  layer3=:layer3,\n" +
        "  require_fixed_node_assignment=:requireFixedNodeAssignment,\n" +
        "  require_hardware_type=:requireHardwareType,\n" +
        "  require_disk_image=:requireDiskImage,\n" +
        "  allow_fixed_node_assignment=:allowFixedNodeAssignment,\n" +
        "  allow_hardware_type=:allowHardwareType,\n" +
        "  allow_disk_image=:allowDiskImage,\n" +
        "  exclusive=:defaultExclusive,\n" +
        "  allow_modify_exclusive=:allowModifyExclusive,\n" +
        "  sliver_type=:sliverType,\n" +
        "  hardware_type=:hardwareType,\n" +
        "  disk_image=:diskImage,\n" +
        "  component_urn=:componentUrn\n" +
        "WHERE id=:id")
    void update(@BindBean Resource resource);

    /**
     * An absent id affects no rows and fails silently.
     */
    @SqlUpdate("DELETE FROM resource WHERE id=:id")
    void delete(@Bind("id") Integer id);
}
