/*
 * Reads a JSON token's text as an RFC 3339 date through RFC3339Util and returns it as a
 * java.sql.Timestamp with the same millisecond time; it pairs with JsonTimeStampRFC3339Serializer
 * on Log's timestamp properties.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

public class JsonTimeStampRFC3339Deserializer extends JsonDeserializer<Timestamp> {

    @Override
    public Timestamp deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException, JsonProcessingException {
        String date = jsonParser.getText();
        try {
            Date resDate = RFC3339Util.rfc3339StringToDate(date);

            return new Timestamp(resDate.getTime());
        } catch (ParseException e) {
            // A malformed date comes out as an unchecked RuntimeException wrapping the
            // ParseException, not as a Jackson processing exception.
            throw new RuntimeException(e);
        }
    }

}
