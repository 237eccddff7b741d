/*
 * Maps a log row to its decoded content and media type. The media_type column selects a
 * LogMediaType and defaults to BINARY when null, and the contentb64 column is read as base64 text
 * and decoded to bytes.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogContentMapper implements ResultSetMapper<LogDao.ContentAndType> {
    private static final Logger LOG = LoggerFactory.getLogger(LogContentMapper.class);

    @Override
    public LogDao.ContentAndType map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        String mediaTypeString = resultSet.getString("media_type");

        //set default mediaType if not specified
        Log.LogMediaType mediaType;
        // Matching ignores case through upper-casing, so "binary" maps to BINARY; an unknown name
        // aborts the mapping with a RuntimeException.
        if(mediaTypeString == null)
            mediaType = Log.LogMediaType.BINARY;
        else {
            try {
                //convert string to enum
                mediaType = Log.LogMediaType.valueOf(mediaTypeString.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Illegal media_type in DB: \"" + mediaTypeString + "\"");
            }
        }

        // try-with-resources closes the stream whether the content is returned or reading fails.
        try(InputStream in = resultSet.getAsciiStream("contentb64")) {
            if(in == null)
                return new LogDao.ContentAndType(null, mediaType);
            // Newlines are stripped because the basic decoder rejects them; other whitespace such
            // as \r still makes decoding fail.
            String encodedContent = IOUtils.streamToString(in, "UTF-8").replaceAll("\n", "");
            //on invalid base64, an empty content is returned
            byte[] decodedContent = new byte[0];
            // A decoding error is logged and gives a zero-length array, while a null column gives
            // null content.
            try {
                decodedContent = Base64.getDecoder().decode(encodedContent);
            } catch (Exception e) {
                LOG.error("Error decoding base64 \"" + encodedContent + "\".", e);
            }
            return new LogDao.ContentAndType(decodedContent, mediaType);
        } catch (IOException e) {
            throw new RuntimeException("Error reading content", e);
        }
    }
}
