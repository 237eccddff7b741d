/*
 * Ready-made Jackson deserializers, one per JSON-LD type, each a no-argument subclass that fixes
 * the type arguments and constructor values of a generic link deserializer. Every subclass passes
 * the shared JsonLdObjectsMetaData instance, the id class, the object class, its builder class, a
 * lowercase path name and a type name. Classes ending in ListDeserializer extend
 * LinkListDeserializer, and the rest extend LinkDeserializer. Where a type has both forms, the two
 * take the same arguments. Because each subclass has a public no-argument constructor, Jackson can
 * create it from a class reference alone.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkDeserializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only a holder for the nested classes, so the private constructor blocks instances.
 */
public class FedmonFullObjectLinkDeserializers {
    private static final Logger LOG = LoggerFactory.getLogger(FedmonFullObjectLinkDeserializers.class);

    private FedmonFullObjectLinkDeserializers() {
    }

    /**
     * List forms exist for ResourceClass, Resource, Server, Testbed, Organisation and Service
     * only. Result, Task, Frequency, User, TestInstance and TestDefinition have just the
     * single-value form.
     */
    public static class ResourceClassListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<String, ResourceClass, ResourceClassBuilder> {
        public ResourceClassListDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), String.class, ResourceClass.class, ResourceClassBuilder.class, "resourceclass", "ResourceClass");
        }
    }

    /**
     * Resource, Server, Frequency, TestInstance and Service use Integer ids. ResourceClass,
     * Testbed, Organisation, User and TestDefinition use String ids.
     */
    public static class ResourceListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<Integer, Resource, ResourceBuilder> {
        public ResourceListDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), Integer.class, Resource.class, ResourceBuilder.class, "resource", "Resource");
        }
    }

    public static class ServerListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<Integer, Server, ServerBuilder> {
        public ServerListDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), Integer.class, Server.class, ServerBuilder.class, "server", "Server");
        }
    }

    /**
     * Must stay in step with TestbedDeserializer: both name String ids, the path "testbed" and the
     * type name "Testbed".
     */
    public static class TestbedListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<String, Testbed, TestbedBuilder> {
        public TestbedListDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), String.class, Testbed.class, TestbedBuilder.class, "testbed", "Testbed");
        }
    }

    public static class OrganisationListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<String, Organisation, OrganisationBuilder> {
        public OrganisationListDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), String.class, Organisation.class, OrganisationBuilder.class, "organisation", "Organisation");
        }
    }

    /**
     * Same arguments as ResourceClassListDeserializer, but it extends the single-value base class.
     */
    public static class ResourceClassDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, ResourceClass, ResourceClassBuilder> {
        public ResourceClassDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), String.class, ResourceClass.class, ResourceClassBuilder.class, "resourceclass", "ResourceClass");
        }
    }

    public static class ResourceDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, Resource, ResourceBuilder> {
        public ResourceDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), Integer.class, Resource.class, ResourceBuilder.class, "resource", "Resource");
        }
    }

    public static class ServerDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, Server, ServerBuilder> {
        public ServerDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), Integer.class, Server.class, ServerBuilder.class, "server", "Server");
        }
    }

    public static class OrganisationDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, Organisation, OrganisationBuilder> {
        public OrganisationDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), String.class, Organisation.class, OrganisationBuilder.class, "organisation", "Organisation");
        }
    }

    /**
     * Result and Task are the two types keyed by Long ids.
     */
    public static class ResultDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Long, Result, ResultBuilder> {
        public ResultDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), Long.class, Result.class, ResultBuilder.class, "result", "Result");
        }
    }

    public static class TaskDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Long, Task, TaskBuilder> {
        public TaskDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), Long.class, Task.class, TaskBuilder.class, "task", "Task");
        }
    }

    public static class FrequencyDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, Frequency, FrequencyBuilder> {
        public FrequencyDeserializer() {
            // The path name and id class must agree with the target's own metadata. Here
            // "frequency" and Integer match the pathName in Frequency's JsonLdObjectInfo and its
            // PrimaryIdObject<Integer> base.
            super(JsonLdObjectsMetaData.getInstance(), Integer.class, Frequency.class, FrequencyBuilder.class, "frequency", "Frequency");
        }
    }

    public static class UserDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, User, UserBuilder> {
        public UserDeserializer() {
            // User is keyed by a String id under the path "user".
            super(JsonLdObjectsMetaData.getInstance(), String.class, User.class, UserBuilder.class, "user", "User");
        }
    }

    public static class TestInstanceDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, TestInstance, TestInstanceBuilder> {
        public TestInstanceDeserializer() {
            // The path name and type name keep the type's capitalisation only in the type name:
            // "testinstance" versus "TestInstance".
            super(JsonLdObjectsMetaData.getInstance(), Integer.class, TestInstance.class, TestInstanceBuilder.class, "testinstance", "TestInstance");
        }
    }

    public static class TestDefinitionDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, TestDefinition, TestDefinitionBuilder> {
        public TestDefinitionDeserializer() {
            // The same naming split applies here: "testdefinition" versus "TestDefinition", with
            // String ids.
            super(JsonLdObjectsMetaData.getInstance(), String.class, TestDefinition.class, TestDefinitionBuilder.class, "testdefinition", "TestDefinition");
        }
    }



    public static class TestbedDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<String, Testbed, TestbedBuilder> {
        public TestbedDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), String.class, Testbed.class, TestbedBuilder.class, "testbed", "Testbed");
        }
    }

    /**
     * Service has both forms; this one and ServiceListDeserializer must keep the same Integer id
     * class, path and type name.
     */
    public static class ServiceDeserializer extends JsonLdObjectLinkDeserializer.LinkDeserializer<Integer, Service, ServiceBuilder> {
        public ServiceDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), Integer.class, Service.class, ServiceBuilder.class, "service", "Service");
        }
    }

    public static class ServiceListDeserializer extends JsonLdObjectLinkDeserializer.LinkListDeserializer<Integer, Service, ServiceBuilder> {
        public ServiceListDeserializer() {
            super(JsonLdObjectsMetaData.getInstance(), Integer.class, Service.class, ServiceBuilder.class, "service", "Service");
        }
    }

}
