/*
 * Collects and validates metadata for every concrete JsonLdObject class found by a Reflections
 * scan, and offers reflective helpers built on that metadata. Each object class names its builder
 * through JsonLdObjectInfo, and each builder names its object back through
 * JsonLdObjectBuilderInfo; the constructor checks that cross-reference, and the static lookup,
 * builder-creation and copy methods rely on it. Minimization describes how much of an object, and
 * of its linked children and parent, is to be written. ReferenceAccessorHelper groups a builder's
 * annotated reference getters, setters and callbacks so callers can reach them by ReferenceId. On
 * first request, the shared instance also captures Jackson's default serializers and deserializers
 * per class by writing, and for deserializers reading back, one freshly built object of each
 * class.
 */
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUriBuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtained through getInstance; the scan and checks run once in the constructor, while the two
 * Jackson capture maps are filled on demand.
 */
public class JsonLdObjectsMetaData {

    private static final Logger LOG = LoggerFactory.getLogger(JsonLdObjectsMetaData.class);

    /**
     * Only non-interface, non-abstract classes from the scan, wrapped unmodifiable; every method
     * here that walks object classes iterates this set, whose iteration order is unspecified.
     */
    public final Set<Class<? extends JsonLdObject>> allJsonLdObjectClasses;

    /**
     * Null until the first getDefaultSerializer call, then holds the map captured by
     * initDefaultSerializers, keyed by bean class.
     */
    private Map<Class, JsonSerializer> defaultSerializers = null;

    /**
     * Null until the first getDefaultDeserializer call, then holds the map captured by
     * initDefaultDeserializers.
     */
    private Map<Class, JsonDeserializer> defaultDeserializers = null;

    /**
     * Read per class from JsonLdObjectInfo.uriType; within this class only the SINGLETON value is
     * tested, by the two isSingleton overloads.
     */
    public enum UriType {
        /**
         * The object has NO Uri
         */
        NONE,
        /**
         * The object has a Uri, but it's always the same Uri.
         * Only 1 object of the type can exist (e.g. a default config object)
         */
        SINGLETON,
        /**
         * The object has a Uri that is determined by its ID
         */
        ID_BASED,
    }

    /**
     * Declared per object class through JsonLdObjectInfo.idType.
     */
    public enum IdType {
        /**
         * The object has no id (either because it has no Uri, or because the id is in another object)
         */
        NONE,
        /**
         * The id is in another object.
         */
        FOREIGN,
        /**
         * The object is responsible for part of the ID in the Uri for that object type
         */
        PRIMARY,
    }

    /**
     * Shared instance set by the first successful getInstance call; the constructor is private, so
     * this is the only way to obtain one.
     */
    private static JsonLdObjectsMetaData instance;

    /**
     * If the constructor throws because an annotation check fails, the field stays null and the
     * next call scans and checks again.
     */
    public static JsonLdObjectsMetaData getInstance() {
        if (instance == null)
            instance = new JsonLdObjectsMetaData();
        return instance;
    }

    /**
     * Runs the scan, keeps the instantiable classes, then validates their annotations; a
     * validation failure throws a RuntimeException out of the constructor and so out of
     * getInstance.
     */
    private JsonLdObjectsMetaData() {
        final Reflections reflections = new Reflections();
        final Set<Class<? extends JsonLdObject>> scannedBasicLdObjects = reflections.getSubTypesOf(JsonLdObject.class);

        assert scannedBasicLdObjects != null;

        // Only instantiable classes remain, which matters later because the serializer capture
        // creates one object for each class in this set.
        final Set<Class<? extends JsonLdObject>> nonAbstractBasicLdObjects = scannedBasicLdObjects.stream()
                .filter(c -> !c.isInterface()).filter(c -> !Modifier.isAbstract(c.getModifiers()))
                .collect(Collectors.toSet());

        // Comparing the two logged counts shows how many scanned types were interfaces or
        // abstract.
        LOG.debug("scannedBasicLdObjects.size()=" + scannedBasicLdObjects.size());
        LOG.debug("nonAbstractBasicLdObjects.size()=" + nonAbstractBasicLdObjects.size());

        allJsonLdObjectClasses = Collections.unmodifiableSet(nonAbstractBasicLdObjects);

        checkAnnotations();
    }

    /**
     * For every class, requires JsonLdObjectInfo, requires that a class implementing
     * JsonLdObjectWithId names a JsonLdObjectWithIdBuilder, and requires that the builder's
     * JsonLdObjectBuilderInfo points back at exactly this class. The first violation throws, so
     * the instance is never assigned with partially valid metadata; true is returned only after
     * all classes pass.
     */
    private boolean checkAnnotations() {
        for (Class<? extends JsonLdObject> jsonLdObjectClass : allJsonLdObjectClasses) {
            if (jsonLdObjectClass.isInterface() || Modifier.isAbstract(jsonLdObjectClass.getModifiers()))
                continue;

            final boolean isObjectWithId = JsonLdObjectWithId.class.isAssignableFrom(jsonLdObjectClass);

            // getAnnotation honours @Inherited, so a subclass of an annotated class passes this
            // null check with its parent's annotation; the cross-reference check below then fails
            // unless that builder names the subclass.
            final JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObjectClass.getAnnotation(JsonLdObjectInfo.class);
            if (jsonLdObjectInfoAnnotation == null)
                throw new RuntimeException("The JSON LD object is missing the " + JsonLdObjectInfo.class.getSimpleName() + " annotation for " + jsonLdObjectClass.getSimpleName());

            final Class<? extends JsonLdObjectBuilder> builderClass = jsonLdObjectInfoAnnotation.builderClass();
            // Example: a class implementing JsonLdObjectWithId whose builderClass only implements
            // JsonLdObjectBuilder throws here; classes without an ID are not restricted by this
            // check.
            if (isObjectWithId && !JsonLdObjectWithIdBuilder.class.isAssignableFrom(builderClass))
                throw new RuntimeException("The object is marked as having an ID, but the builder is not for " + jsonLdObjectClass.getSimpleName());

            final JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builderClass.getAnnotation(JsonLdObjectBuilderInfo.class);
            if (jsonLdObjectBuilderInfoAnnotation == null)
                throw new RuntimeException("The builder is missing the " + JsonLdObjectBuilderInfo.class.getSimpleName() + " annotation for " + jsonLdObjectClass.getSimpleName());
            // Class equality is identity, so the builder must name this very class, not a
            // superclass or subclass of it.
            if (!jsonLdObjectBuilderInfoAnnotation.objectClass().equals(jsonLdObjectClass))
                throw new RuntimeException("Builder and JsonLdObject class annotations do not cross reference for " + jsonLdObjectClass.getSimpleName() + " (builder=" + builderClass.getName() + ")");
        }
        return true;
    }

    /**
     * Each constant carries three include flags plus the Minimization used for linked children and
     * for the parent, where a null link leaves that side out. Enum constants are initialized in
     * declaration order, so a constant may only refer to those declared above it; to reuse its own
     * form it passes true, which the Boolean overloads turn into this.
     */
    public enum Minimization {
        /**
         * The (Minimization) null casts select the all-Minimization constructor; a bare null in
         * both positions would match all four overloads and not compile.
         */
        MINIMAL_ID_ONLY(true, false, false, (Minimization) null, (Minimization) null),
        ID_ONLY(true, true, false, (Minimization) null, (Minimization) null),
        ID_AND_LINKS(true, true, false, ID_ONLY, ID_ONLY),
        FULL_WITH_MINIMAL_LINK_IDS(true, true, true, MINIMAL_ID_ONLY, MINIMAL_ID_ONLY),
        FULL_WITH_LINK_IDS(true, true, true, ID_ONLY, ID_ONLY),
        /**
         * Literal true autoboxes to Boolean and selects the constructor that stores this as the
         * children form, so children are written in this same full form recursively, while the
         * parent is written as MINIMAL_ID_ONLY.
         */
        FULL_FOR_EMBEDDING_IN_PARENT(true, true, true, true, MINIMAL_ID_ONLY),
        FULL_FOR_EMBEDDING_IN_CHILD(true, true, true, MINIMAL_ID_ONLY, true),
        /**
         * Children use FULL_FOR_EMBEDDING_IN_PARENT, whose own children repeat that form and whose
         * parent is MINIMAL_ID_ONLY; the parent uses FULL_FOR_EMBEDDING_IN_CHILD, the mirror
         * image.
         */
        FULL_EMBEDDING_PARENT_AND_CHILDREN(true, true, true, FULL_FOR_EMBEDDING_IN_PARENT, FULL_FOR_EMBEDDING_IN_CHILD),
        /**
         * Children repeat this form and the parent link is null, so an embedded child never
         * includes the object that embeds it.
         */
        FULL_FOR_EMBEDDING_IN_PARENT_NOBACKLINK(true, true, true, true, (Minimization) null),
        FULL_FOR_EMBEDDING_IN_CHILD_NOBACKLINK(true, true, true, (Minimization) null, true),
        FULL_EMBEDDING_PARENT_AND_CHILDREN_NOBACKLINK(true, true, true, FULL_FOR_EMBEDDING_IN_PARENT_NOBACKLINK, FULL_FOR_EMBEDDING_IN_CHILD_NOBACKLINK),

        FULL_NO_CHILDREN_PARENT_ID_ONLY(true, true, true, (Minimization) null, MINIMAL_ID_ONLY),

        FULL_EMBED_ONLY_CHILDREN(true, true, true, true, (Minimization) null),

        FULL_EMBED_CHILDREN_LINK_PARENT(true, true, true, FULL_EMBED_ONLY_CHILDREN, MINIMAL_ID_ONLY),

        FULL_LINK_CHILDREN_EMBED_PARENT(true, true, true, MINIMAL_ID_ONLY, FULL_EMBED_ONLY_CHILDREN),

        /**
         * The only constant with mustIncludeId false: extra ids, other properties and children in
         * this same form are written, but not the object's own id.
         */
        FULL_WITHOUT_ID_EMBED_ONLY_CHILDREN(false, true, true, true, (Minimization) null),

        /**
         * Both link forms are FULL itself, which the asserts in getChildrenMinimization and
         * getParentMinimization reject when assertions are enabled, while includeChildren and
         * includeParent still return true.
         */
        FULL(true, true, true, true, true),
        /**
         * The parent form is this constant itself, so the parent is written with its id and extra
         * ids but no other properties, and its own parent in the same way.
         */
        ID_ONLY_WITH_EMBEDDED_PARENT_ID(true, true, false, (Minimization) null, true); //only the parent id, without including the parent object.

        private final boolean mustIncludeId;
        private final boolean mustIncludeExtraIds;
        private final boolean mustIncludeOtherProperties;
        private final Minimization childrenMinimization;
        private final Minimization parentMinimization;

        /**
         * Used when both link forms are given as constants or as cast nulls.
         */
        private Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Minimization childrenMinimization, Minimization parentMinimization) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;
            this.childrenMinimization = childrenMinimization;
            this.parentMinimization = parentMinimization;
        }

        /**
         * Used when both sides pass a Boolean: only nullness is checked, so any non-null value,
         * true in every constant here, makes that side this constant, and null leaves it out.
         */
        private Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Boolean selfChildrenMinimizationForm, Boolean selfParentMinimizationForm) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;
            this.childrenMinimization = (selfChildrenMinimizationForm == null) ? null : this;
            this.parentMinimization = (selfParentMinimizationForm == null) ? null : this;
        }

        /**
         * Mixed form: the children side follows the Boolean rule above, the parent form is taken
         * as given.
         */
        private Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Boolean selfChildrenMinimizationForm, Minimization parentMinimization) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;
            this.childrenMinimization = (selfChildrenMinimizationForm == null) ? null : this;
            this.parentMinimization = parentMinimization;
        }

        /**
         * Mixed form: the children form is taken as given, the parent side follows the Boolean
         * rule.
         */
        private Minimization(boolean mustIncludeId, boolean mustIncludeExtraIds, boolean includeOtherProperties, Minimization childrenMinimization, Boolean selfParentMinimizationForm) {
            this.mustIncludeId = mustIncludeId;
            this.mustIncludeExtraIds = mustIncludeExtraIds;
            this.mustIncludeOtherProperties = includeOtherProperties;
            this.childrenMinimization = childrenMinimization;
            this.parentMinimization = (selfParentMinimizationForm == null) ? null : this;
        }

        public boolean includeId() {
            return mustIncludeId;
        }

        public boolean includeExtraIds() {
            return mustIncludeExtraIds;
        }

        public boolean includeOtherProperties() {
            return mustIncludeOtherProperties;
        }

        /**
         * Example: ID_AND_LINKS gives true, with its children written as ID_ONLY, while ID_ONLY
         * gives false because its children link is null.
         */
        public boolean includeChildren() {
            return childrenMinimization != null;
        }

        public Minimization getChildrenMinimization() {
            // a fully embedded object would loop endlessly in models with circular references
            assert childrenMinimization != FULL;
            return childrenMinimization;
        }

        public Minimization getParentMinimization() {
            // a fully embedded object would loop endlessly in models with circular references
            assert parentMinimization != FULL;
            return parentMinimization;
        }

        public boolean includeParent() {
            return parentMinimization != null;
        }

        /**
         * Worked example: MINIMAL_ID_ONLY has both links null and both flags false, so it is the
         * only constant here that yields false and is written as a plain id; ID_ONLY already
         * yields true through mustIncludeExtraIds.
         */
        public boolean serializeAsEmbeddedObject() {
            return parentMinimization != null || childrenMinimization != null || mustIncludeOtherProperties || mustIncludeExtraIds;
            //          ^^ To include the parent, we HAVE to use an embedded object          ^^ if we want to have the children, we have to use an embedded object
        }
    }

    /**
     * Returns a fixed true, independent of class or Minimization.
     */
    public static final boolean mustSerializeAsEmbeddedObjectForJacksonConstructor() {
        return true;
    }

    /**
     * Is the JsonLdObject a singleton, i.e. does its class have UriType SINGLETON?
     *
     * @param jsonLdObject the object to check
     * @return isSingleton
     */
    public boolean isSingleton(@NotNull JsonLdObject jsonLdObject) {
        // Uses the runtime class, so an annotation inherited from a superclass counts; with
        // assertions off, a missing annotation ends in a NullPointerException on the following
        // dereference.
        final JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObject.getClass().getAnnotation(JsonLdObjectInfo.class);
        assert jsonLdObjectInfoAnnotation != null;
        return jsonLdObjectInfoAnnotation.uriType().equals(UriType.SINGLETON);
    }

    /**
     * Follows builder annotation to objectClass to JsonLdObjectInfo.uriType, the same
     * cross-reference checkAnnotations validates for scanned classes.
     */
    public boolean isSingleton(@NotNull JsonLdObjectBuilder builder) {
        final JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builder.getClass().getAnnotation(JsonLdObjectBuilderInfo.class);
        assert jsonLdObjectBuilderInfoAnnotation != null;

        final JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObjectBuilderInfoAnnotation.objectClass().getAnnotation(JsonLdObjectInfo.class);
        assert jsonLdObjectInfoAnnotation != null;

        return jsonLdObjectInfoAnnotation.uriType().equals(UriType.SINGLETON);
    }

    /**
     * Walks path segments left to right and, for each, every URI-capable scanned class, returning
     * the first class whose pathName equals the segment. Example: for path /p/7/q/3 with classes
     * registered under p and q, segment p matches first, so p's class is returned although q
     * appears deeper. The leading slash yields an empty first segment, which matches only a class
     * with an empty pathName; if two classes share a pathName, set iteration order decides.
     */
    public <I, T extends JsonLdObjectWithUri> Class<T> getObjectClassFromUri(URI uri) {
        assert uri != null;
        String usedPath = uri.getPath();

        if (usedPath.startsWith("/")) usedPath = usedPath.substring(1);

        final String[] pathParts = uri.getPath().split("/");
        for (String pathPart : pathParts) {
            for (final Class<? extends JsonLdObject> jsonLdObjectClass : allJsonLdObjectClasses) {
                final boolean isObjectWithUri = JsonLdObjectWithUri.class.isAssignableFrom(jsonLdObjectClass);
                if (!isObjectWithUri)
                    continue;


                // The annotation is present here because checkAnnotations rejected every scanned
                // class without it during construction.
                final JsonLdObjectInfo jsonLdObjectInfoAnnotation = jsonLdObjectClass.getAnnotation(JsonLdObjectInfo.class);
                if (jsonLdObjectInfoAnnotation.pathName().equals(pathPart))
                    return (Class<T>) jsonLdObjectClass; //success

            }
        }

        // Reached when no segment equals the pathName of any URI-capable class.
        throw new IllegalArgumentException("Unknown JSON LD Object Class for uri: \"" + uri.toASCIIString() + "\"");
    }

    /**
     * Reads the object class from the builder's own runtime annotation, without consulting
     * allJsonLdObjectClasses, so it needs no instance of this class.
     */
    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> Class<ObjectType> getObjectClassFromBuilder(JsonLdObjectWithIdBuilder<IdType, ObjectType> builder) {
        final JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builder.getClass().getAnnotation(JsonLdObjectBuilderInfo.class);
        if (jsonLdObjectBuilderInfoAnnotation == null)
            throw new RuntimeException("The builder (" + builder.getClass().getSimpleName() + ") is missing the " + JsonLdObjectBuilderInfo.class.getSimpleName() + " annotation");
        return (Class<ObjectType>) jsonLdObjectBuilderInfoAnnotation.objectClass();
    }

    /**
     * Same annotation lookup, typed for builders of any JsonLdObject.
     */
    public static <IdType, ObjectType extends JsonLdObject> Class<ObjectType> getObjectClassFromBuilder(JsonLdObjectBuilder<ObjectType> builder) {
        final JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builder.getClass().getAnnotation(JsonLdObjectBuilderInfo.class);
        if (jsonLdObjectBuilderInfoAnnotation == null)
            throw new RuntimeException("The builder (" + builder.getClass().getSimpleName() + ") is missing the " + JsonLdObjectBuilderInfo.class.getSimpleName() + " annotation");
        return (Class<ObjectType>) jsonLdObjectBuilderInfoAnnotation.objectClass();
    }

    /**
     * Class-based variant: the annotation is read straight from the builder class, so no builder
     * instance is needed.
     */
    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> Class<ObjectType> getObjectClassFromBuilder(Class<? extends JsonLdObjectWithIdBuilder<IdType, ObjectType>> builderClass) {
        final JsonLdObjectBuilderInfo jsonLdObjectBuilderInfoAnnotation = builderClass.getAnnotation(JsonLdObjectBuilderInfo.class);
        if (jsonLdObjectBuilderInfoAnnotation == null)
            throw new RuntimeException("The builder is missing the " + JsonLdObjectBuilderInfo.class.getSimpleName() + " annotation");
        return (Class<ObjectType>) jsonLdObjectBuilderInfoAnnotation.objectClass();
    }

    /**
     * Reverse direction, from object class to JsonLdObjectInfo.builderClass; the returned type
     * rests on checkAnnotations, which verified for scanned ID-bearing classes that the builder
     * implements JsonLdObjectWithIdBuilder.
     */
    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> Class<JsonLdObjectWithIdBuilder<IdType, ObjectType>> getJsonLdObjectWithIdBuilderClassFromObject(Class<ObjectType> objectClass) {
        final JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);

        if (jsonLdObjectInfoAnnotation == null)
            throw new RuntimeException("The JSON LD object (" + objectClass.getSimpleName() + ") is missing the " + JsonLdObjectInfo.class.getSimpleName() + " annotation");

        return (Class<JsonLdObjectWithIdBuilder<IdType, ObjectType>>) jsonLdObjectInfoAnnotation.builderClass();
    }
    /**
     * Same object-to-builder lookup, typed for objects that have a URI.
     */
    public static <IdType, ObjectType extends JsonLdObjectWithUri> Class<JsonLdObjectWithUriBuilder<ObjectType>> getJsonLdObjectWithUriBuilderClassFromObject(Class<ObjectType> objectClass) {
        final JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);

        if (jsonLdObjectInfoAnnotation == null)
            throw new RuntimeException("The JSON LD object (" + objectClass.getSimpleName() + ") is missing the " + JsonLdObjectInfo.class.getSimpleName() + " annotation");

        return (Class<JsonLdObjectWithUriBuilder<ObjectType>>) jsonLdObjectInfoAnnotation.builderClass();
    }

    /**
     * Lookup for any JsonLdObject; createJsonLdObjectBuilder and the plain createBuilderCopy build
     * on it.
     */
    public static <ObjectType extends JsonLdObject> Class<JsonLdObjectBuilder<ObjectType>> getJsonLdObjectBuilderClassFromObject(Class<ObjectType> objectClass) {
        final JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (jsonLdObjectInfoAnnotation == null)
            throw new RuntimeException("The JSON LD object (" + objectClass.getSimpleName() + ") is missing the " + JsonLdObjectInfo.class.getSimpleName() + " annotation");

        return (Class<JsonLdObjectBuilder<ObjectType>>) jsonLdObjectInfoAnnotation.builderClass();
    }

    /**
     * Returns the pathName that getObjectClassFromUri compares against. A class without
     * JsonLdObjectInfo gets null when it has no URI, but a URI-capable class without it throws
     * instead.
     */
    public static String getUrlObjectName(Class<? extends JsonLdObject> objectClass) {
        final JsonLdObjectInfo jsonLdObjectInfoAnnotation = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (jsonLdObjectInfoAnnotation == null) {
            if (JsonLdObjectWithUri.class.isAssignableFrom(objectClass))
                throw new RuntimeException("The JSON LD object " + objectClass.getName() + " is missing the " + JsonLdObjectInfo.class.getSimpleName() + " annotation");
            else
                return null;
        }
        return jsonLdObjectInfoAnnotation.pathName();
    }

    /**
     * Instantiates the annotated builder through its no-argument constructor, which must be
     * accessible; any failure, including an exception thrown by that constructor, is rethrown
     * wrapped with the object class name.
     */
    public static <IdType, ObjectType extends JsonLdObject> JsonLdObjectBuilder<ObjectType> createJsonLdObjectBuilder(Class<ObjectType> objectClass) {
        final Class<JsonLdObjectBuilder<ObjectType>> builder = getJsonLdObjectBuilderClassFromObject(objectClass);
        try {
            return builder.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using default constructor (" + objectClass.getSimpleName() + ")", e);
        }
    }

    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> JsonLdObjectWithIdBuilder<IdType, ObjectType> createJsonLdObjectWithIdBuilder(Class<ObjectType> objectClass) {
        final Class<JsonLdObjectWithIdBuilder<IdType, ObjectType>> builder = getJsonLdObjectWithIdBuilderClassFromObject(objectClass);
        try {
            return builder.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using default constructor (" + objectClass.getSimpleName() + ")", e);
        }
    }

    /**
     * Creates a builder pre-filled from an existing object via the builder's copy constructor.
     * getConstructor matches parameter types exactly, so the builder needs a public constructor
     * whose only parameter is the object's runtime class; one declared for a supertype or
     * interface is not found, and that lookup failure is wrapped in the RuntimeException below.
     */
    public static <IdType, ObjectType extends JsonLdObjectWithId<IdType>> JsonLdObjectWithIdBuilder<IdType, ObjectType> createBuilderCopy(ObjectType object) {
        if (object == null)
            throw new IllegalArgumentException("Can't create Builder copy from null");

        final Class<JsonLdObjectWithIdBuilder<IdType, ObjectType>> builder = getJsonLdObjectWithIdBuilderClassFromObject((Class<ObjectType>)object.getClass());
        try {
            final Constructor<JsonLdObjectWithIdBuilder<IdType, ObjectType>> constructor = builder.getConstructor(object.getClass());
            return constructor.newInstance(object);
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using copy constructor", e);
        }
    }
    /**
     * Same copy path for any JsonLdObject; null input throws IllegalArgumentException before any
     * reflection.
     */
    public static <ObjectType extends JsonLdObject> JsonLdObjectBuilder<ObjectType> createBuilderCopy(ObjectType object) {
        if (object == null)
            throw new IllegalArgumentException("Can't create Builder copy from null");

        final Class<JsonLdObjectBuilder<ObjectType>> builder = getJsonLdObjectBuilderClassFromObject((Class<ObjectType>)object.getClass());
        try {
            final Constructor<JsonLdObjectBuilder<ObjectType>> constructor = builder.getConstructor(object.getClass());
            return constructor.newInstance(object);
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using copy constructor", e);
        }
    }

    /**
     * URI-typed variant of the copy path, with the same exact-constructor requirement.
     */
    public static <ObjectType extends JsonLdObjectWithUri> JsonLdObjectWithUriBuilder<ObjectType> createBuilderWithUriCopy(ObjectType object) {
        if (object == null)
            throw new IllegalArgumentException("Can't create Builder copy from null");

        @SuppressWarnings("unchecked") final Class<JsonLdObjectWithUriBuilder<ObjectType>> builder = getJsonLdObjectWithUriBuilderClassFromObject((Class<ObjectType>)object.getClass());
        try {
            final Constructor<JsonLdObjectWithUriBuilder<ObjectType>> constructor = builder.getConstructor(object.getClass());
            return constructor.newInstance(object);
        } catch (Exception e) {
            throw new RuntimeException("Error creating Builder using copy constructor", e);
        }
    }


    /**
     * Indexes one builder instance's reference accessors by ReferenceId, so callers can get, set
     * or modify a referenced object or list without knowing method names. Annotations are read
     * once in the constructor; every later call looks up the stored Method and invokes it on the
     * same builder.
     */
    public static class ReferenceAccessorHelper<T extends JsonLdObjectBuilder> {
        private final Class<T> builderClass;
        private final T builder;

        /**
         * Key for one reference: the referenced object class plus an optional name that tells
         * apart several references to the same class.
         */
        public static class ReferenceId<T extends JsonLdObjectWithUri> {
            private final Class<T> objectClass;
            private final String name;

            public ReferenceId(Class<T> objectClass) {
                this(objectClass, null);
            }

            public ReferenceId(Class<T> objectClass, String name) {
                assert objectClass != null;
                this.objectClass = objectClass;
                // Example: names "" and "  " both become null and so share one key with the
                // annotations' default empty name, while " a" is kept untrimmed and differs from
                // "a".
                if (name == null || name.trim().isEmpty()) {
                    this.name = null;
                } else {
                    assert name != null;
                    assert !name.trim().isEmpty();
                    this.name = name;
                }
            }

            public Class<T> getObjectClass() {
                return objectClass;
            }

            /**
             * Looked up on every call, throwing if the object class lacks JsonLdObjectInfo.
             */
            public Class<? extends JsonLdObjectWithUriBuilder> getBuilderClass() {
                return getJsonLdObjectWithUriBuilderClassFromObject(objectClass);
            }

            public String getName() {
                return name;
            }

            public boolean hasName() {
                return name != null;
            }

            /**
             * Requires the exact same ReferenceId class plus a null-aware name match; hashCode
             * uses the same two fields, so keys behave consistently in the HashMap and HashSet
             * below.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                ReferenceId<?> that = (ReferenceId<?>) o;

                if (name != null ? !name.equals(that.name) : that.name != null) return false;
                return objectClass.equals(that.objectClass);
            }

            @Override
            public int hashCode() {
                int result = objectClass.hashCode();
                result = 31 * result + (name != null ? name.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                if (hasName())
                    return objectClass.getSimpleName() + " \"" + name + "\"";
                else
                    return objectClass.getSimpleName();
            }
        }

        /**
         * Collects the annotated methods found for one ReferenceId while the constructor walks the
         * builder's methods; each annotated method fills one slot, and a later method with the
         * same role replaces an earlier one.
         */
        private class InternalInfo {
            ReferenceId referenceId;
            Method setter;
            Method getter;
            Method accessorCallback;

            Method builderSetter;
            Method builderGetter;
            Method builderAccessorCallback;

            /**
             * Taken from the first annotated method seen for this key; later methods for the key
             * are expected to agree.
             */
            boolean list = false;

            String name;

            public InternalInfo(ReferenceId referenceId, boolean list) {
                this.referenceId = referenceId;
                this.list = list;
            }
            /**
             * A reference is usable when it has either callback, or else when it has both a direct
             * getter and setter and its builder getter and setter are both present or both absent.
             * Example: getter, setter and builderGetter without builderSetter is incomplete, and a
             * builder getter and setter pair without direct accessors is incomplete too.
             */
            private boolean complete() {
                if (accessorCallback != null || builderAccessorCallback != null)
                    return true;

                if ((builderSetter != null) != (builderGetter != null))
                    return false;

                return getter != null && setter != null;
            }

            @Override
            public String toString() {
                return "InternalInfo{" +
                        "referenceId=" + referenceId +
                        ", setter=" + setter +
                        ", getter=" + getter +
                        ", builderSetter=" + builderSetter +
                        ", builderGetter=" + builderGetter +
                        ", list=" + list +
                        ", iaccessorCallback=" + accessorCallback +
                        ", name='" + name + '\'' +
                        '}';
            }
        }

        /**
         * Gets a key when its info is complete right after one of its methods is added; since the
         * constructor then throws if any info ends incomplete, after construction this holds
         * exactly the keys of internalInfoByReferenceId.
         */
        private final Set<ReferenceId> referenceIds = new HashSet<>();
        private final Map<ReferenceId, InternalInfo> internalInfoByReferenceId = new HashMap<>();

        /**
         * getMethods returns only public methods, including inherited ones that are not
         * overridden; an overriding method is seen with its own annotations only.
         */
        @SuppressWarnings("unchecked")
        public ReferenceAccessorHelper(Class<T> builderClass, T builder) {
            this.builderClass = builderClass;
            this.builder = builder;

            assert builderClass != null;
            assert builder != null;

            final Method[] methods = builderClass.getMethods();

            for (Method method : methods) {
                final ReferenceGetter referenceGetterAnnotation = method.getAnnotation(ReferenceGetter.class);
                final ReferenceSetter referenceSetterAnnotation = method.getAnnotation(ReferenceSetter.class);
                final ReferenceListGetter referenceListGetterAnnotation = method.getAnnotation(ReferenceListGetter.class);
                final ReferenceListSetter referenceListSetterAnnotation = method.getAnnotation(ReferenceListSetter.class);
                final ReferenceListCallbackBasedAccessor referenceListCallbackBasedAccessorAnnotation = method.getAnnotation(ReferenceListCallbackBasedAccessor.class);

                // Counts the five reference annotations on this method; the flags below record
                // which role the single allowed annotation assigns.
                int anCount = 0;

                Class referencedObjectClass = null;
                String referencedName = null;

                boolean builderReference = false;
                boolean isList = false;
                boolean isGetter = false;
                boolean isSetter = false;
                boolean isAccessorCallback = false;

                if (referenceGetterAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceGetterAnnotation.objectClass();
                    referencedName = referenceGetterAnnotation.name();
                    builderReference = referenceGetterAnnotation.builderReference();
                    isGetter = true;
                }
                if (referenceSetterAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceSetterAnnotation.objectClass();
                    referencedName = referenceSetterAnnotation.name();
                    builderReference = referenceSetterAnnotation.builderReference();
                    isSetter = true;
                }
                if (referenceListGetterAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceListGetterAnnotation.objectClass();
                    referencedName = referenceListGetterAnnotation.name();
                    builderReference = referenceListGetterAnnotation.builderReference();
                    isList = true;
                    isGetter = true;
                }
                if (referenceListSetterAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceListSetterAnnotation.objectClass();
                    referencedName = referenceListSetterAnnotation.name();
                    builderReference = referenceListSetterAnnotation.builderReference();
                    isList = true;
                    isSetter = true;
                }
                if (referenceListCallbackBasedAccessorAnnotation != null) {
                    anCount++;
                    referencedObjectClass = referenceListCallbackBasedAccessorAnnotation.objectClass();
                    referencedName = referenceListCallbackBasedAccessorAnnotation.name();
                    builderReference = referenceListCallbackBasedAccessorAnnotation.builderReference();
                    isList = true;
                    isAccessorCallback = true;
                }

                // Methods without any reference annotation are ignored.
                if (anCount == 0)
                    continue;

                // A method carrying two roles, such as getter and setter annotations together, is
                // rejected by an explicit throw, which happens even with assertions disabled.
                if (anCount != 1)
                    throw new AssertionError("Invalid combination of annotations for " + builderClass.getSimpleName() + " method " + method.getName());

                assert referencedObjectClass != null;

                // Getter and setter of one reference meet in the same InternalInfo only when their
                // objectClass and normalized name both match.
                ReferenceId currentReferenceId = new ReferenceId(referencedObjectClass, referencedName);
                InternalInfo internalInfo = internalInfoByReferenceId.get(currentReferenceId);
                if (internalInfo == null){
                    internalInfo = new InternalInfo(currentReferenceId, isList);
                    internalInfoByReferenceId.put(currentReferenceId, internalInfo);
                }else{
                    // A key first seen as a list is expected to stay a list; with assertions off
                    // the flag from the first method is kept.
                    assert internalInfo.list == isList;
                }

                // builderReference routes the method to the builder-side slots, which getBuilder
                // and getCollectionBuilder use to return builders of referenced objects instead of
                // the objects.
                if (builderReference) {
                    if (isGetter)
                        internalInfo.builderGetter = method;
                    if (isSetter)
                        internalInfo.builderSetter = method;
                    if (isAccessorCallback)
                        internalInfo.builderAccessorCallback = method;
                } else {
                    if (isGetter)
                        internalInfo.getter = method;
                    if (isSetter)
                        internalInfo.setter = method;
                    if (isAccessorCallback)
                        internalInfo.accessorCallback = method;
                }

                // Checked after every method so a key is registered as soon as it becomes usable;
                // the set ignores repeats.
                if (internalInfo.complete())
                    referenceIds.add(currentReferenceId);
            }

            // Final pass: any key still missing a partner accessor fails the whole helper, and the
            // message lists every collected info.
            for (InternalInfo internalInfo : internalInfoByReferenceId.values()) {
                if (!internalInfo.complete())
                    throw new RuntimeException(builderClass.getSimpleName() + " has incomplete annotations for " +
                            internalInfo.referenceId.toString() + " getter=" + internalInfo.getter + " setter=" +
                            internalInfo.setter + " all=" + internalInfoByReferenceId.values());
            }
        }

        /**
         * Returns the internal set itself rather than a copy.
         */
        public Collection<ReferenceId> getReferenceIds() {
            return referenceIds;
        }

        /**
         * Returns this helper's own ReferenceId equal to the given one, or null when this builder
         * has no usable reference with the same class and name.
         */
        public ReferenceId getReferenceIdByReferenceId(ReferenceId otherBuildersReferenceId) {
            for (ReferenceId rid : referenceIds)
                if (rid.equals(otherBuildersReferenceId))
                    return rid;
            return null;
        }

        /**
         * Valid only for keys this builder declares; an unknown key fails the assert, or with
         * assertions off throws NullPointerException.
         */
        public boolean isList(ReferenceId referenceId) {
            InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.list;
        }

        /**
         * For single references only: invokes the annotated setter with the object and discards
         * its return value. Anything the reflective call throws, including an exception from the
         * setter itself wrapped in InvocationTargetException, is rethrown as a RuntimeException
         * naming the method.
         */
        public <R extends JsonLdObjectWithUri> void set(ReferenceId<R> referenceId, R object) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert !internalInfo.list;
            try {
                internalInfo.setter.invoke(builder, object);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.setter.getName(), e);
            }
        }

        /**
         * The cast to R is unchecked, so a getter returning another type fails only where the
         * caller uses the result.
         */
        public <R extends JsonLdObjectWithUri> R get(ReferenceId<R> referenceId) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert !internalInfo.list;
            try {
                final Object res = internalInfo.getter.invoke(builder);
                return (R) res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.getter.getName(), e);
            }
        }

        /**
         * Only keys whose annotations set builderReference have a builder getter, which the second
         * assert guards.
         */
        public <R extends JsonLdObjectWithUri, B extends JsonLdObjectWithUriBuilder> B getBuilder(ReferenceId<R> referenceId) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.builderGetter != null;
            assert !internalInfo.list;
            try {
                final Object res = internalInfo.builderGetter.invoke(builder);
                return (B) res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.builderGetter.getName(), e);
            }
        }

        /**
         * The list is handed to the annotated list setter unchanged.
         */
        public <R extends JsonLdObjectWithUri> void setCollection(ReferenceId<R> referenceId, List<R> objectList) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.list;
            try {
                internalInfo.setter.invoke(builder, objectList);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.setter.getName(), e);
            }
        }

        /**
         * Returns whatever the list getter returns, cast to a Collection without copying.
         */
        public <R extends JsonLdObjectWithUri> Collection<R> getCollection(ReferenceId<R> referenceId) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert builder != null;
            assert internalInfo != null;
            assert internalInfo.getter != null : "No getter in internalInfo " + internalInfo.toString() + " for class " + builder.getClass().getName();
            assert internalInfo.list;
            try {
                final Object res = internalInfo.getter.invoke(builder);
                return (Collection<R>) res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.getter.getName(), e);
            }
        }

        /**
         * Builder-side counterpart of getCollection, available only when a builder list getter was
         * annotated.
         */
        public <R extends JsonLdObjectWithUri, B extends JsonLdObjectWithUriBuilder> Collection<B> getCollectionBuilder(ReferenceId<R> referenceId) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.builderGetter != null;
            assert internalInfo.list;
            try {
                final Object res = internalInfo.builderGetter.invoke(builder);
                return (Collection<B>) res;
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.builderGetter.getName(), e);
            }
        }


        /**
         * For list references exposed through a callback: the annotated builder method receives
         * the UnaryOperator and applies it as that method defines.
         */
        public <R extends JsonLdObjectWithUri> void modifyUsingAccessorCallback(ReferenceId<R> referenceId, UnaryOperator<R> modifier) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.accessorCallback != null;
            assert internalInfo.list;
            try {
                internalInfo.accessorCallback.invoke(builder, modifier);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.accessorCallback.getName(), e);
            }
        }
        /**
         * Same as above, but the operator works on builders of the referenced objects.
         */
        public <R extends JsonLdObjectWithUri, B extends JsonLdObjectWithUriBuilder> void modifyUsingBuilderAccessorCallback(ReferenceId<R> referenceId, UnaryOperator<B> modifier) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            assert internalInfo.builderAccessorCallback != null;
            assert internalInfo.list;
            try {
                internalInfo.builderAccessorCallback.invoke(builder, modifier);
            } catch (Exception e) {
                throw new RuntimeException("Error invoking " + internalInfo.builderAccessorCallback.getName(), e);
            }
        }


        /**
         * True only when a direct getter exists and neither callback does, which tells callers
         * that get or getCollection can be used instead of a callback.
         */
        public boolean hasDirectAccessors(ReferenceId referenceId) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.getter != null && internalInfo.accessorCallback == null && internalInfo.builderAccessorCallback == null;
        }

        /**
         * Builder-side counterpart: a builder getter exists and neither callback is present.
         */
        public boolean hasBuilderAccessors(ReferenceId referenceId) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.builderGetter != null && internalInfo.accessorCallback == null && internalInfo.builderAccessorCallback == null;
        }

        /**
         * True when either callback was annotated, in which case complete() accepted the key
         * without getter or setter.
         */
        public boolean hasAnyAccessorCallback(ReferenceId referenceId) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.accessorCallback != null || internalInfo.builderAccessorCallback != null;
        }
        public boolean hasDirectAccessorCallback(ReferenceId referenceId) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.accessorCallback != null;
        }
        public boolean hasBuilderAccessorCallback(ReferenceId referenceId) {
            final InternalInfo internalInfo = internalInfoByReferenceId.get(referenceId);
            assert internalInfo != null;
            return internalInfo.builderAccessorCallback != null;
        }
    }

    /**
     * Records the serializer Jackson built for each bean class and returns it unchanged, so output
     * is unaffected; putIfAbsent keeps the first one seen per class. Jackson calls this for each
     * bean type it builds a serializer for, so types nested inside the written objects are
     * captured too.
     */
    private static class DefaultSerializerCapturer extends BeanSerializerModifier {
        public Map<Class, JsonSerializer> defaultSerializers = new HashMap<>();

        @Override
        public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
            defaultSerializers.putIfAbsent(beanDesc.getBeanClass(), serializer);
            return serializer;
        }
    }

    /**
     * Records the first deserializer built per bean class and then defers to the base modifier,
     * which returns it unchanged.
     */
    private static class DefaultDeserializerCapturer extends BeanDeserializerModifier {
        public Map<Class, JsonDeserializer> defaultDeserializers = new HashMap<>();

        @Override
        public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
            defaultDeserializers.putIfAbsent(beanDesc.getBeanClass(), deserializer);
            return super.modifyDeserializer(config, beanDesc, deserializer);
        }
    }

    /**
     * A dedicated mapper carrying only the capturing module is built, so the capturer sees the
     * serializers created for these warm-up writes.
     */
    private static Map<Class, JsonSerializer> initDefaultSerializers(JsonLdObjectsMetaData jsonLdObjectsMetaData) {

        final DefaultSerializerCapturer defaultSerializerCapturer = new DefaultSerializerCapturer();

        final ObjectMapper MAPPER = Jackson.newObjectMapper()
                .registerModule(new SimpleModule()
                        .setSerializerModifier(defaultSerializerCapturer)
                );

        // A class that fails is logged and skipped; the others are still captured.
        for (Class<? extends JsonLdObject> c : jsonLdObjectsMetaData.allJsonLdObjectClasses) {
            try {
                // Each class needs a builder whose create() succeeds on its initial state; a
                // RuntimeException from builder creation or create() is not caught here and ends
                // the whole initialization.
                final JsonLdObjectBuilder builder = createJsonLdObjectBuilder(c);
                // just serialize, so defaultSerializers will be filled as side effect.
                MAPPER.writer().writeValueAsString(builder.create());
            } catch (JsonProcessingException e) {
                LOG.error("unexpected error during initDefaultSerializers", e);
            }
        }

        final List<String> defaultSerializerClassNames = defaultSerializerCapturer.defaultSerializers.keySet().stream().map(Class::getName).collect(Collectors.toList());
        LOG.debug("Got default serializers for " + defaultSerializerClassNames);
        // With assertions enabled an empty capture fails here; otherwise the empty map is stored
        // and every later lookup returns null.
        assert !defaultSerializerCapturer.defaultSerializers.isEmpty();
        return defaultSerializerCapturer.defaultSerializers;
    }

    private static Map<Class, JsonDeserializer> initDefaultDeserializers(JsonLdObjectsMetaData jsonLdObjectsMetaData) {

        final DefaultDeserializerCapturer defaultDeserializerCapturer = new DefaultDeserializerCapturer();

        final ObjectMapper MAPPER = Jackson.newObjectMapper()
                .registerModule(new SimpleModule()
                        .setDeserializerModifier(defaultDeserializerCapturer)
                );
        // A round trip is needed because Jackson builds deserializers only when reading.
        // A class that fails is logged and skipped; the others are still captured.
        for (Class<? extends JsonLdObject> c : jsonLdObjectsMetaData.allJsonLdObjectClasses) {
            try {
                final JsonLdObjectBuilder builder = createJsonLdObjectBuilder(c);
                // just serialize + deserialize, so defaultDeserializers will be filled as side effect.
                final String val = MAPPER.writer().writeValueAsString(builder.create());
                // Reading into c makes Jackson build, and so capture, the deserializer for c and
                // for the types it contains.
                final Object o = MAPPER.readValue(val, c);
                // The round trip is expected to produce an instance of the requested class.
                assert c.isInstance(o);
            } catch (JsonProcessingException e) {
                LOG.error("unexpected error during initDefaultDeserializers", e);
            } catch (IOException e) {
                LOG.error("unexpected error during initDefaultDeserializers", e);
            }
        }

        final List<String> defaultDeserializerClassNames = defaultDeserializerCapturer.defaultDeserializers.keySet().stream().map(Class::getName).collect(Collectors.toList());
        LOG.debug("Got default deserializers for " + defaultDeserializerClassNames);
        // The message lists the captured class names and then all scanned class names, joined
        // without separators.
        assert !defaultDeserializerCapturer.defaultDeserializers.isEmpty()
                : " No defaultDeserializers (" + defaultDeserializerClassNames + ") for classes " +
                (jsonLdObjectsMetaData.allJsonLdObjectClasses.stream().map(Class::getName).collect(Collectors.joining()));
        return defaultDeserializerCapturer.defaultDeserializers;
    }

    /**
     * Returns null for any class Jackson never built a serializer for, for example one whose
     * warm-up write failed and was only logged.
     */
    public JsonSerializer getDefaultSerializer(Class<? extends JsonLdObject> c) {
        if (defaultSerializers == null) {
            //delayed: this builds and serializes an instance of every JSON LD object class.
            defaultSerializers = initDefaultSerializers(this);
        }
        return defaultSerializers.get(c);
    }

    /**
     * Returns null for any class whose round trip never reached deserializer creation.
     */
    public JsonDeserializer getDefaultDeserializer(Class<? extends JsonLdObject> c) {
        if (defaultDeserializers == null) {
            //delayed: this builds, serializes and deserializes an instance of every JSON LD object class.
            defaultDeserializers = initDefaultDeserializers(this);
        }
        return defaultDeserializers.get(c);
    }


    /**
     * Marks a builder method that accepts a UnaryOperator for a list reference;
     * ReferenceAccessorHelper passes the caller's operator to it. Unlike the other four, name has
     * no default and must be given, though a blank value is still treated as unnamed.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @Inherited
    public @interface ReferenceListCallbackBasedAccessor {
        String name();  // distinguishes multiple references to the same object class

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }

    /**
     * Marks the getter of a list reference; it pairs with a ReferenceListSetter with the same
     * objectClass and name, under builderReference when both are builder-side.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @Inherited
    public @interface ReferenceListGetter {
        String name() default "";  // distinguishes multiple references to the same object class

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }

    /**
     * Marks the setter of a list reference; setCollection invokes it with the caller's list.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @Inherited
    public @interface ReferenceListSetter {
        String name() default "";  // distinguishes multiple references to the same object class

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }

    /**
     * Marks the getter of a single reference; get or getBuilder invokes it, depending on
     * builderReference.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @Inherited
    public @interface ReferenceGetter {
        String name() default "";  // distinguishes multiple references to the same object class

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }

    /**
     * Marks the setter of a single reference; set invokes it with the caller's object.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @Inherited
    public @interface ReferenceSetter {
        String name() default "";  // distinguishes multiple references to the same object class

        boolean builderReference() default false;

        Class<? extends JsonLdObjectWithUri> objectClass();
    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    @Inherited
    public @interface JsonLdObjectInfo {
        // Compared for exact equality with each URI path segment by getObjectClassFromUri, and
        // returned by getUrlObjectName.
        String pathName();

        // Must name a builder annotated with JsonLdObjectBuilderInfo pointing back to this class;
        // the create methods also need its no-argument constructor to be accessible and, for
        // copies, a public constructor taking this class.
        Class<? extends JsonLdObjectBuilder> builderClass();

        UriType uriType();

        IdType idType();
    }

    /**
     * objectClass must equal exactly the object class whose JsonLdObjectInfo names this builder.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    @Inherited
    public @interface JsonLdObjectBuilderInfo {
        Class<? extends JsonLdObject> objectClass();
    }
}
