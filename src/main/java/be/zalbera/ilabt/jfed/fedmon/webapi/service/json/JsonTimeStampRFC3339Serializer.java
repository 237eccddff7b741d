/*
 * Writes a java.sql.Timestamp as one JSON string in RFC 3339 form made by RFC3339Util; Log's
 * timestamp getters name it together with the matching deserializer.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;

public class JsonTimeStampRFC3339Serializer extends JsonSerializer<Timestamp> {

    @Override
    public void serialize(Timestamp date, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException {
        String dateString = RFC3339Util.dateToRFC3339String(date, true);

        jsonGenerator.writeString(dateString);
    }

}
