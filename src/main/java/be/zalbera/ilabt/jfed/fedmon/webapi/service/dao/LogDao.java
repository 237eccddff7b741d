package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

/**
 * Logs and their content. Unlike the other DAOs this is a plain class on the DBI, opening one
 * handle per call. The content is stored as bytes; it is read back base64 encoded through
 * LogContentMapper, and its length is reported as the log's size.
 */
public class LogDao {

    /**
     * The stored content of a log with its media type. Content is null when nothing was appended
     * yet.
     */
    public static class ContentAndType {
        /**
         * getContent returns this array itself, not a copy.
         */
        private final byte[] content;
        private final Log.LogMediaType mediaType;

        public ContentAndType(byte[] content, Log.LogMediaType mediaType) {
            this.content = content;
            this.mediaType = mediaType;
        }

        public byte[] getContent() {
            return content;
        }

        public Log.LogMediaType getMediaType() {
            return mediaType;
        }
    }

    private final DBI jdbi;

    public LogDao(DBI jdbi) {
        this.jdbi = jdbi;
    }

    /**
     * Returns null when no log has this id.
     */
    public Log getById(Long id) {
        try (Handle h = jdbi.open()) {
            // size is the stored byte count. COALESCE turns the null content of a log with nothing
            // appended into 0.
            return h.createQuery("SELECT id, name, task_id, result_id, start_time, stop_time, live, complete, media_type," +
                    "       COALESCE(octet_length(content), 0) AS size" +
                    " FROM log WHERE id = :id")
                    .bind("id", id)
                    .map(new LogMapper())
                    .first();
        }
    }

    /**
     * Returns null when no log has this id.
     */
    public ContentAndType getContentById(Long id) {
        try (Handle h = jdbi.open()) {
            // PostgreSQL's base64 encode breaks its output into lines of 76 characters. Whatever
            // decodes contentb64 must accept those line breaks.
            return h.createQuery("SELECT media_type, encode(content, 'base64') AS contentb64 FROM log WHERE id = :id")
                    .bind("id", id)
                    .map(new LogContentMapper())
                    .first();
        }
    }

    /**
     * Stores a new log without content and returns its generated id.
     */
    public Long insert(Log log) {
        try (Handle h = jdbi.open()) {
            // The id is generated by the database, so any id on the given log is ignored. Content
            // stays null, so the size reads 0 until the first append.
            return h.createQuery("INSERT INTO log (id, name, task_id, result_id, start_time, stop_time, live, complete, media_type)" +
                    " VALUES (DEFAULT, :name, :taskId, :resultId, :startTime, :stopTime, :live, :complete, :mediaType) RETURNING id")
                    .bindFromProperties(log)
                    .mapTo(Long.class)
                    .first();
        }
    }

    /**
     * A null argument keeps the stored value. Returns the number of rows changed.
     */
    public int updateFields(Long id, Timestamp stopTime, Boolean complete, Long resultId, Long taskId) {
        try (Handle h = jdbi.open()) {
            // COALESCE means this method can never set a column back to null.
            return h.createStatement("UPDATE log SET stop_time = COALESCE(:stopTime, stop_time)," +
                    "    complete = COALESCE(:complete, complete)," +
                    "    result_id = COALESCE(:resultId, result_id)," +
                    "    task_id = COALESCE(:taskId, task_id)" +
                    " WHERE id = :id")
                    .bind("id", id)
                    .bind("stopTime", stopTime)
                    .bind("complete", complete)
                    .bind("resultId", resultId)
                    .bind("taskId", taskId)
                    .execute();
        }
    }

    /**
     * Appends the bytes of content, but only to a log of the given media type name that is not
     * complete. Returns the number of rows changed, so 0 when the log does not exist or does not
     * match.
     */
    public int appendContent(Long id, InputStream content, String mediaType) throws SQLException {
        final byte[] bytes;
        try {
            // The whole stream is read into memory before a handle is opened. A read failure is
            // reported as SQLException.
            bytes = content.readAllBytes();
        } catch (IOException e) {
            throw new SQLException("Could not read the content to append to log " + id, e);
        }
        try (Handle h = jdbi.open()) {
            // NULL || bytes is NULL, so COALESCE is needed for the first append to a log without
            // content. "IS NOT TRUE" also matches a log whose complete is null.
            return h.createStatement("UPDATE log SET content = COALESCE(content, '') || :content" +
                    " WHERE id = :id AND media_type = :mediaType AND complete IS NOT TRUE")
                    .bind("id", id)
                    .bind("content", bytes)
                    .bind("mediaType", mediaType)
                    .execute();
        }
    }
}
