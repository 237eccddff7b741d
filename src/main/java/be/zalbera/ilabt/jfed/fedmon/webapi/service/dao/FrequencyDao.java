/*
 * Declares JDBI queries on the frequency table, one by id and one for all rows, with each row
 * mapped by FrequencyMapper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(FrequencyMapper.class)
public interface FrequencyDao {
    /**
     * With no matching row, JDBI returns null for this single-object result.
     */
    @SqlQuery("SELECT id,cron,description" +
            "  FROM frequency" +
            "  WHERE id=:id")
    Frequency findById(@NotNull @Bind("id") Integer id);

    /**
     * No ORDER BY, so the database decides the row order.
     */
    @SqlQuery("SELECT id,cron,description" +
            " FROM frequency" +
            "")
    List<Frequency> findAll();
}
