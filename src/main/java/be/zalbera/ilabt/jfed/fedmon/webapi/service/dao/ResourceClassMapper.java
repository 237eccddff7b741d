package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Builds a ResourceClassBuilder from one resourceclass row, with the arrays selected as CSV text
 * (default_resource_id_csv, configset_id_csv). Parent, instantiateAs and the default resources
 * are id-only references; the mapped resources are not read.
 */
public class ResourceClassMapper implements ResultSetMapper<ResourceClassBuilder> {
    @Override
    public ResourceClassBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        ResourceClassBuilder builder = new ResourceClassBuilder();

        builder.setId(r.getString("id"));
        builder.setImageUrl(r.getString("image_url"));
        builder.setImageId(r.getString("image_id"));
        builder.setHrn(r.getString("hrn"));
        builder.setParentId(r.getString("parent_id"));
        builder.setInstantiateAsId(r.getString("instantiate_as_id"));
        builder.setVisibleInToolbox(DaoCommon.rowBoolean(r, "visible_in_toolbox"));
        builder.setDraggableFromToolbox(DaoCommon.rowBoolean(r, "draggable_from_toolbox"));
        // The default resources stay as CSV text for the builder to turn into references, while
        // the configset ids are split into a list here.
        builder.setDefaultResourceIdsCsv(r.getString("default_resource_id_csv"));
        builder.setConfigsetId(DaoCommon.csvToStringArray(r.getString("configset_id_csv")));

        // The builder is returned without create(), so the caller can finish it.
        return builder;
    }
}
