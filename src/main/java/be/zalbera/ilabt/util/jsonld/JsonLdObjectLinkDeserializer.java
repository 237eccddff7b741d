package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON deserialisers for links between JSON LD objects: the counterpart of
 * {@link JsonLdObjectLinkSerializer}. A link is either a URI string "&lt;base&gt;&lt;pathName&gt;/&lt;id&gt;",
 * which becomes an object holding only that id and URI, or an embedded object, which is read in
 * full.
 */
@SuppressWarnings("WeakerAccess")
public class JsonLdObjectLinkDeserializer {

    /**
     * Only holds nested deserializer classes, so an instance is never created.
     */
    private JsonLdObjectLinkDeserializer() {
        // Throwing here also stops instances made through reflection.
        throw new RuntimeException("no constructor");
    }

    /**
     * Reads one link: a URI string, an embedded object, or null.
     */
    public static class LinkDeserializer<I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>> extends JsonDeserializer<T> {
        private final Class<I> idClass;
        private final Class<T> objectClass;
        private final Class<B> builderClass;
        private final String pathName;
        private final String typeName;

        public LinkDeserializer(JsonLdObjectsMetaData metaData, Class<I> idClass, Class<T> objectClass, Class<B> builderClass, String pathName, String typeName) {
            this.idClass = idClass;
            this.objectClass = objectClass;
            this.builderClass = builderClass;
            this.pathName = pathName;
            this.typeName = typeName;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return readLink(p, ctxt);
        }

        /**
         * Reads the value at the current token. Strings must be links whose last two path segments
         * are the pathName and the id.
         */
        protected T readLink(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The parser must stand on the first token of the value. The list loop below calls
            // this after nextToken, so the same holds there.
            final JsonToken token = p.getCurrentToken();
            if (token == JsonToken.VALUE_NULL)
                return null;
            // FIELD_NAME is accepted too, because Jackson may pass an object whose START_OBJECT
            // was already consumed.
            if (token == JsonToken.START_OBJECT || token == JsonToken.FIELD_NAME)
                // Only the property carries the link deserializer, so this finds the plain bean
                // deserializer of the class and does not come back here.
                return ctxt.readValue(p, objectClass);
            if (token == JsonToken.VALUE_STRING) {
                final String text = p.getText();
                final T res;
                try {
                    res = fromUri(new URI(text));
                } catch (URISyntaxException e) {
                    throw ctxt.weirdStringException(text, objectClass, "not a valid " + typeName + " URI");
                }
                // fromUri gives null for a valid URI of the wrong shape; that is reported here
                // rather than returned.
                if (res == null)
                    throw ctxt.weirdStringException(text, objectClass, "not a " + typeName + " URI ending in \"" + pathName + "/<id>\"");
                return res;
            }
            // handleUnexpectedToken throws unless a problem handler supplies a value, and that
            // value is returned unchecked.
            @SuppressWarnings("unchecked") final T res = (T) ctxt.handleUnexpectedToken(objectClass, p);
            return res;
        }

        /**
         * Builds an id-only object, with the given URI, from a link URI "&lt;base&gt;&lt;pathName&gt;/&lt;id&gt;".
         *
         * @return null when the URI does not end in pathName followed by an id of the right type
         */
        public T fromUri(URI uri) throws JsonMappingException {
            // getPath is null for opaque URIs such as "mailto:x".
            final String path = uri.getPath();
            if (path == null)
                return null;
            final String[] parts = path.split("/");
            if (parts.length < 2 || !parts[parts.length - 2].equals(pathName))
                return null;

            final I id;
            try {
                // An id that does not parse, e.g. "abc", or overflows, e.g. "99999999999" for
                // Integer, makes the URI "not a link" rather than an error.
                id = idFromString(parts[parts.length - 1]);
            } catch (NumberFormatException e) {
                return null;
            }

            final B builder;
            try {
                // The builder class needs a public no-argument constructor.
                builder = builderClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new JsonMappingException(null, "Cannot create " + builderClass.getName() + " for " + typeName + " link", e);
            }
            // MINIMAL_ID_ONLY is not embedded, so writing this object again gives the same URI.
            return builder.setId(id).setUri(uri).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        }

        private I idFromString(String s) {
            // Only an exact match of String, Integer or Long is supported. Any other id class
            // throws IllegalStateException, which fromUri does not catch.
            if (idClass.equals(String.class))
                return idClass.cast(s);
            if (idClass.equals(Integer.class))
                return idClass.cast(Integer.valueOf(s));
            if (idClass.equals(Long.class))
                return idClass.cast(Long.valueOf(s));
            throw new IllegalStateException("Unsupported id type " + idClass.getName() + " for " + typeName);
        }
    }

    /**
     * Reads a JSON array of links; URI strings and embedded objects may be mixed, as
     * ChildrenLinkListSerializer writes them.
     */
    public static class LinkListDeserializer<I, T extends PrimaryIdObject<I>, B extends PrimaryIdObjectBuilder<I, T, B>> extends JsonDeserializer<List<T>> {
        private final LinkDeserializer<I, T, B> elementDeserializer;

        public LinkListDeserializer(JsonLdObjectsMetaData metaData, Class<I> idClass, Class<T> objectClass, Class<B> builderClass, String pathName, String typeName) {
            this.elementDeserializer = new LinkDeserializer<>(metaData, idClass, objectClass, builderClass, pathName, typeName);
        }

        @Override
        public List<T> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // A single link that is not wrapped in an array is rejected.
            if (p.getCurrentToken() != JsonToken.START_ARRAY) {
                @SuppressWarnings("unchecked") final List<T> res = (List<T>) ctxt.handleUnexpectedToken(List.class, p);
                return res;
            }
            final List<T> res = new ArrayList<>();
            // Each readLink leaves the parser on the last token of its element, so nextToken moves
            // to the next element. The loop ends on END_ARRAY, which is where Jackson expects a
            // deserializer to stop. JSON null elements are added as null.
            while (p.nextToken() != JsonToken.END_ARRAY) {
                res.add(elementDeserializer.readLink(p, ctxt));
            }
            return res;
        }
    }
}
