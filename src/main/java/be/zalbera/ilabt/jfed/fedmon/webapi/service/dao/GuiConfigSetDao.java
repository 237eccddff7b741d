/*
 * Declares JDBI queries that read GUI config sets from the configset table, either one by id or
 * all rows.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;

public interface GuiConfigSetDao {
    /**
     * SELECT * passes every configset column on to the row mapping, and the id is bound as a
     * String.
     */
    @SqlQuery("SELECT *" +
            "  FROM configset" +
            "  WHERE id=:id")
    GuiConfigSet findById(@NotNull @Bind("id") String id);

    @SqlQuery("SELECT *" +
            " FROM configset" +
            "")
    List<GuiConfigSet> findAll();
}
