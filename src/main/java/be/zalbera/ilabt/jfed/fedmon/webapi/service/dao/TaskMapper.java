/*
 * Builds a Task from a task row selected or returned by TaskDao. Nullable columns stay null:
 * result_id is tested with getObject, because getLong would give 0, and state becomes a Task.State
 * by name only when present.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TaskMapper implements ResultSetMapper<Task> {

    @Override
    public Task map(int index, ResultSet r, StatementContext ctx)
            throws SQLException {

        // valueOf throws IllegalArgumentException for any stored name that is not in Task.State,
        // so the taskstate values and the enum must match.
        String state = r.getString("state");

        // testinstance_id uses getInt, so NULL becomes 0. The second setResult argument is null,
        // so only the result id is set.
        return new TaskBuilder()
                .setId(r.getLong("id"))
                .setTestInstance(r.getInt("testinstance_id"))
                .setStart(r.getTimestamp("start"))
                .setDeadline(r.getTimestamp("deadline"))
                .setStop(r.getTimestamp("stop"))
                .setLog(r.getString("log"))
                .setResult(r.getObject("result_id") == null ? null : r.getLong("result_id"), null)
                .setRunInfo(r.getString("run_info"))
                .setState(state == null ? null : Task.State.valueOf(state))
                .create();

    }

}
