/*
 * Reads and writes resourceclass rows through jdbi's SQL object interface. Reads go through
 * ResourceClassMapper and return a ResourceClassBuilder, so building the ResourceClass is left to
 * the caller. Writes bind bean properties by name and turn the CSV text back into arrays with
 * string_to_array, so a null CSV stores a null array. The CAST to integer[] makes a write fail
 * when any entry of defaultResourceIdCsv is not an integer.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * The default resource ids and config set ids are arrays in the table. They travel as
 * comma-separated text in both directions.
 */
@RegisterMapper(ResourceClassMapper.class)
public interface ResourceClassDao {

    /**
     * Shared column list for both queries. The array columns are flattened with array_to_string
     * under the _csv aliases that ResourceClassMapper reads, so renaming an alias here means
     * changing the mapper too.
     */
    static final String resourceClassColumns = "rc.id, rc.image_url, rc.image_id, rc.hrn, \n" +
        "rc.visible_in_toolbox, rc.draggable_from_toolbox, rc.parent_id, rc.instantiate_as_id, \n" +
        "array_to_string(rc.default_resource_id, ',') AS default_resource_id_csv, \n" +
        "array_to_string(rc.configset_id, ',') AS configset_id_csv";

    /**
     * Returns every row in no set order, because there is no ORDER BY.
     */
    @SqlQuery("SELECT " + resourceClassColumns + "\n" +
        " FROM resourceclass rc ")
    List<ResourceClassBuilder> findAll();

    /**
     * Returns null when no row has this id.
     */
    @SqlQuery("SELECT " + resourceClassColumns + "\n" +
        " FROM resourceclass rc " + "\n" +
        " WHERE rc.id = :id")
    ResourceClassBuilder findById(@NotNull @Bind("id") String id);

    /**
     * The id comes from the bean.
     */
    @SqlUpdate("INSERT INTO resourceclass (" +
        "id,image_url,image_id,hrn,parent_id,instantiate_as_id," +
        "visible_in_toolbox,draggable_from_toolbox,default_resource_id,configset_id" +
        ") VALUES (" +
        ":id,:imageUrl,:imageId,:hrn,:parentId,:instantiateAsId," +
        ":visibleInToolbox,:draggableFromToolbox," +
        "CAST(string_to_array(:defaultResourceIdCsv, ',') AS integer[])," +
        "string_to_array(:configsetIdsCsv, ','))")
    void insert(@BindBean ResourceClass resourceClass);

    /**
     * Overwrites every column from the bean, so a property left null is written as null.
     */
    @SqlUpdate("UPDATE resourceclass \n" +
        "SET image_url=:imageUrl,\n" +
        "  image_id=:imageId,\n" +
        "  hrn=:hrn,\n" +
        "  parent_id=:parentId,\n" +
        "  instantiate_as_id=:instantiateAsId,\n" +
        "  visible_in_toolbox=:visibleInToolbox,\n" +
        "  draggable_from_toolbox=:draggableFromToolbox,\n" +
        "  default_resource_id=CAST(string_to_array(:defaultResourceIdCsv, ',') AS integer[]),\n" +
        "  configset_id=string_to_array(:configsetIdsCsv, ',')\n" +
        "WHERE id=:id")
    void update(@BindBean ResourceClass resourceClass);

    /**
     * Deleting an id that has no row changes nothing and raises no error.
     */
    @SqlUpdate("DELETE FROM resourceclass WHERE id=:id")
    void delete(@Bind("id") String id);
}
