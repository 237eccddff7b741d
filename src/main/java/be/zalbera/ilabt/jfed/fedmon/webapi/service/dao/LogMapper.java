package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Builds a Log from one log row without its content. Expects the columns selected by
 * LogDao.getById, including the derived size. Task and result are id-only references.
 */
public class LogMapper implements ResultSetMapper<Log> {
    @Override
    public Log map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // The content itself is never read here. size must be the computed column LogDao.getById
        // selects. A null start_time or stop_time maps to null.
        return new LogBuilder()
                .setId(DaoCommon.rowLong(r, "id"))
                .setName(r.getString("name"))
                .setTaskId(DaoCommon.rowLong(r, "task_id"))
                .setResultId(DaoCommon.rowLong(r, "result_id"))
                .setStartTime(r.getTimestamp("start_time"))
                .setStopTime(r.getTimestamp("stop_time"))
                .setLive(DaoCommon.rowBoolean(r, "live"))
                .setComplete(DaoCommon.rowBoolean(r, "complete"))
                .setSize(DaoCommon.rowLong(r, "size"))
                .setMediaType(r.getString("media_type"))
                .create();
    }
}
