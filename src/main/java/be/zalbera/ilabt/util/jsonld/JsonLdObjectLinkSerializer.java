/*
 * Jackson serializers that write links between JSON-LD objects, either as URI strings or as
 * reduced embedded copies of the linked object. Each nested serializer takes a single object, a
 * list or a map, and hands each linked object to serializeAsUriOrEmbedded with two flags: the link
 * direction (child or parent) and whether embedding is forbidden. That helper writes the URI when
 * one is known and embedding is not wanted. Otherwise it builds a minimized instance through
 * JsonLdObjectsMetaData and passes it to the serializer that the provider finds for that class.
 * The map serializer also writes plain scalar values directly.
 */
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON serialiser for links between JSON LD objects.
 */
@SuppressWarnings("WeakerAccess")
public class JsonLdObjectLinkSerializer {

    /**
     * Shared by all nested serializers: warns when an object must be embedded for lack of a URI,
     * and reports map values of unsupported types.
     */
    private static final Logger LOG = LoggerFactory.getLogger(JsonLdObjectLinkSerializer.class);

    /**
     * Throwing here means the class is never instantiated, even through reflection; it only hosts
     * static nested serializers and the shared helper.
     */
    private JsonLdObjectLinkSerializer() {
        throw new RuntimeException("no constructor");
    }

    /**
     * A serializer for the list of objects contained in a 1-n link towards children.
     */
    public static class ChildrenLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {

        /**
         * Writes a JSON array in which each element is either a URI string or an embedded object,
         * chosen per element.
         */
        @Override
        public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {

            // A null list makes this method return without writing anything, not even an empty
            // array.
            if (toSerialize == null)
                return;

            // The list size is passed along as the expected number of array elements.
            jsonGenerator.writeStartArray(toSerialize.size());

            for (T fedmonFullObj : toSerialize) {
                // Child direction with embedding allowed: an element that asks to be embedded is
                // reduced with FULL_EMBED_CHILDREN_LINK_PARENT; otherwise its URI is written when
                // known.
                serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, true, false);
            }

            jsonGenerator.writeEndArray();
        }

    }

    /**
     * Single-object form of the children list serializer, with the same URI-or-embed rule and
     * child-direction minimization.
     */
    public static class ChildLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {

        @Override
        public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null)
                return;

            serializeAsUriOrEmbedded(toSerialize, jsonGenerator, serializerProvider, true, false);
        }

    }

    /**
     * Parent-direction list: embedded elements are reduced with FULL_LINK_CHILDREN_EMBED_PARENT
     * instead of the child-direction mode.
     */
    public static class ParentsLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {

        @Override
        public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {

            if (toSerialize == null)
                return;

            jsonGenerator.writeStartArray(toSerialize.size());

            for (T fedmonFullObj : toSerialize) {
                serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, false, false);
            }

            jsonGenerator.writeEndArray();
        }

    }

    /**
     * Single-object form of the parents list serializer.
     */
    public static class ParentLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {

        @Override
        public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null)
                return;

            serializeAsUriOrEmbedded(toSerialize, jsonGenerator, serializerProvider, false, false);
        }

    }

    /**
     * With neverEmbed set, the URI is written whenever it is known, whatever the object's embed
     * flag. Without a URI, only an ID-only object is written.
     */
    public static class NeverEmbedChildLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {

        @Override
        public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null)
                return;

            serializeAsUriOrEmbedded(toSerialize, jsonGenerator, serializerProvider, true, true);
        }

    }

    /**
     * Parent-direction counterpart of the never-embed child serializer; the direction flag has no
     * effect once neverEmbed is true.
     */
    public static class NeverEmbedParentLinkSerializer<T extends PrimaryIdObject> extends JsonSerializer<T> {

        @Override
        public void serialize(T toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null)
                return;

            serializeAsUriOrEmbedded(toSerialize, jsonGenerator, serializerProvider, false, true);
        }

    }

    /**
     * List form of the never-embed child serializer: each element is a URI, or an ID-only object
     * when its URI is null.
     */
    public static class NeverEmbedChildrenLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {

        @Override
        public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {

            if (toSerialize == null)
                return;

            jsonGenerator.writeStartArray(toSerialize.size());

            for (T fedmonFullObj : toSerialize) {
                serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, true, true);
            }

            jsonGenerator.writeEndArray();
        }

    }

    /**
     * List form of the never-embed parent serializer, following the same per-element rule.
     */
    public static class NeverEmbedParentsLinkListSerializer<T extends PrimaryIdObject> extends JsonSerializer<List<T>> {

        @Override
        public void serialize(List<T> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null)
                return;

            jsonGenerator.writeStartArray(toSerialize.size());

            for (T fedmonFullObj : toSerialize) {
                serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, false, true);
            }

            jsonGenerator.writeEndArray();
        }

    }

    /**
     * Writes a JSON object from a string-keyed map whose values may be linked objects or plain
     * scalars. The key is written here, and the value is written next to it.
     */
    public static class NeverEmbedChildLinkMapSerializer<T extends PrimaryIdObject> extends JsonSerializer<Map<String, Object>> {

        @Override
        public void serialize(Map<String, Object> toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (toSerialize == null)
                return;

            jsonGenerator.writeStartObject();

            for (Map.Entry<String, Object> entry : toSerialize.entrySet()) {
                // A null value drops the whole entry, so its key never appears in the output.
                if (entry.getValue() == null)
                    continue;

                if (entry.getValue() instanceof PrimaryIdObject) {
                    PrimaryIdObject fedmonFullObj = (PrimaryIdObject) entry.getValue();

                    // Without a URI the helper can only write an ID-only object. The field name
                    // must be written first because the helper writes just a value.
                    if (fedmonFullObj.getUri() == null) {
                        jsonGenerator.writeFieldName(entry.getKey());
                        serializeAsUriOrEmbedded(fedmonFullObj, jsonGenerator, serializerProvider, false, true);
                    } else
                        jsonGenerator.writeStringField(entry.getKey(), fedmonFullObj.getUri().toASCIIString());

                } else {
                    // The type checks are separate ifs, but the listed classes are distinct, so at
                    // most one of them matches any value.
                    boolean handled = false;

                    if (entry.getValue() instanceof String) {
                        jsonGenerator.writeStringField(entry.getKey(), (String) entry.getValue());
                        handled = true;
                    }
                    if (entry.getValue() instanceof Long) {
                        jsonGenerator.writeNumberField(entry.getKey(), (Long) entry.getValue());
                        handled = true;
                    }
                    if (entry.getValue() instanceof Integer) {
                        jsonGenerator.writeNumberField(entry.getKey(), (Integer) entry.getValue());
                        handled = true;
                    }
                    if (entry.getValue() instanceof Double) {
                        jsonGenerator.writeNumberField(entry.getKey(), (Double) entry.getValue());
                        handled = true;
                    }
                    if (entry.getValue() instanceof Float) {
                        jsonGenerator.writeNumberField(entry.getKey(), (Float) entry.getValue());
                        handled = true;
                    }
                    if (entry.getValue() instanceof BigDecimal) {
                        jsonGenerator.writeNumberField(entry.getKey(), (BigDecimal) entry.getValue());
                        handled = true;
                    }
                    if (entry.getValue() instanceof Boolean) {
                        jsonGenerator.writeBooleanField(entry.getKey(), (Boolean) entry.getValue());
                        handled = true;
                    }

                    // Any other type, such as Short or a nested map, is logged and skipped, and
                    // its key is left out of the output.
                    if (!handled) {
                        LOG.error("Failed to handle Map item " + entry.getKey() + " of type " + entry.getValue().getClass().getName() + "  -> will ignore it!");
                    }
                    // Only enforced when JVM assertions are enabled; otherwise the entry is
                    // skipped after the log line and serialization continues.
                    assert handled;
                }

            }

            // Closes the object opened before the loop. If every value was null or skipped, the
            // result is an empty JSON object.
            jsonGenerator.writeEndObject();
        }
    }


    /**
     * Helper method: serializes a given PrimaryIdObject to either an URI or embedded JSON,
     * depending on its serializeAsEmbeddedObject field and on whether or not it has a known URI.
     *
     * @param toSerialize        object to serialize
     * @param jsonGenerator      JSON generator
     * @param serializerProvider JSON serializer provider
     * @param childDirection     true for 1-n relation towards child, false for link towards parent
     * @param neverEmbed         true to never embed the object, but use an URI if possible.
     * @throws IOException when serialization fails
     */
    protected static void serializeAsUriOrEmbedded(PrimaryIdObject toSerialize, JsonGenerator jsonGenerator, SerializerProvider serializerProvider, boolean childDirection, boolean neverEmbed) throws IOException {
        // Every caller checks for null before calling, so a null object here is a broken
        // precondition.
        assert toSerialize != null;

        // Decision example: a URI is known and neverEmbed is false with the embed flag false, so
        // the URI is written. If the URI is null, the embedded branch is always taken, whatever
        // the flags.
        if ((toSerialize.getUri() != null) && (neverEmbed || !toSerialize.getSerializeAsEmbeddedObject()))
            jsonGenerator.writeString(toSerialize.getUri().toASCIIString());
        else {
            // The builder is derived from the object and produces the reduced instance that is
            // actually serialized below.
            JsonLdObjectBuilder builder = JsonLdObjectsMetaData.createBuilderCopy(toSerialize);

            final JsonLdObject toSerializeFinal;
            // Full embedding happens only when embedding is allowed and the object asks for it.
            // The direction decides which side of its own links stays embedded.
            if (!neverEmbed && toSerialize.getSerializeAsEmbeddedObject()) {
                if (childDirection)
                    toSerializeFinal = builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT);
                else
                    toSerializeFinal = builder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_LINK_CHILDREN_EMBED_PARENT);
            } else {
                // This branch is reached when the URI is null and either neverEmbed is set or the
                // object does not ask to be embedded, so only its ID is written.
                LOG.warn("Requested not to serialize as embedded object, but no other choice " +
                        "since URI not known for object of type " + toSerialize.getClass().getName());
                toSerializeFinal = builder.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
            }
            assert toSerializeFinal != null;
            // The reduced object must keep the original class, so that the serializer lookup below
            // finds the serializer registered for that type.
            assert toSerializeFinal.getClass().equals(toSerialize.getClass());

            // The lookup uses the value's class rather than the property's annotation, so the
            // object's own content is written instead of passing through a link serializer again.
            JsonSerializer defaultSerializer = serializerProvider.findValueSerializer(toSerializeFinal.getClass());
            assert defaultSerializer != null : "defaultSerializer is null for " + toSerializeFinal.getClass().getName();
            // A link serializer here would write the object as a link instead of writing its
            // content, so these asserts catch that setup.
            assert !defaultSerializer.getClass().equals(ChildLinkSerializer.class);
            assert !defaultSerializer.getClass().equals(ChildrenLinkListSerializer.class);
            assert !defaultSerializer.getClass().equals(ParentLinkSerializer.class);
            assert !defaultSerializer.getClass().equals(ParentsLinkListSerializer.class);

            // Writes the reduced object as a single JSON value at the generator's current
            // position, completing the array element or field.
            defaultSerializer.serialize(toSerializeFinal, jsonGenerator, serializerProvider);
        }
    }

}
