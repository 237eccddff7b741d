/*
 * Collects the fields of a TestInstance in mutable state and turns them into an immutable
 * TestInstance, either in full through create or reduced to a Minimization level through
 * createMinimized. The copy constructor seeds every field from an existing instance, which is how
 * minimize shrinks one. Overloads that take ids build ID_ONLY Server, User and TestDefinition
 * objects. Reference annotations mark the accessors for the four linked objects.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceSetter;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.Map;

/**
 * Builder for TestInstance. Every setter returns this, so calls can be chained.
 */
@JsonLdObjectBuilderInfo(objectClass = TestInstance.class)
public class TestInstanceBuilder extends PrimaryIdObjectBuilder<Integer, TestInstance, TestInstanceBuilder> {

    private String name;
    private TestDefinition testDefinition;
    private String testVersion;
    private Boolean enabled;
    private Boolean allowRestart;
    private Frequency frequency;
    private Map<String, String> parametersExceptServerAndUser;
    private Server serverParameter;
    private User userParameter;
    private URI resultsUri;

    public TestInstanceBuilder() {
    }

    /**
     * Copies references, not contents. The parameter map is the source's unmodifiable map, and the
     * TestInstance constructor copies it again when create runs.
     */
    public TestInstanceBuilder(TestInstance orig) {
        super(orig);
        this.name = orig.getName();
        this.testDefinition = orig.getTestDefinition();
        this.testVersion = orig.getTestVersion();
        this.enabled = orig.getEnabled();
        this.allowRestart = orig.getAllowRestart();
        this.frequency = orig.getFrequency();
        this.parametersExceptServerAndUser = orig.getParametersExceptServerAndUser();
        this.serverParameter = orig.getServerParameter();
        this.userParameter = orig.getUserParameter();
        this.resultsUri = orig.getResultsUri();
    }

    public TestInstanceBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Stores an ID_ONLY TestDefinition; a null id clears the test definition.
     */
    public TestInstanceBuilder setTestDefinition(String testDefinitionId) {
        // The id is a String, matching TestInstance.getTestDefinitionId.
        this.testDefinition = testDefinitionId == null ? null : new TestDefinitionBuilder()
                .setId(testDefinitionId)
                .createMinimized(Minimization.ID_ONLY);
        return this;
    }

    @ReferenceSetter(objectClass = TestDefinition.class)
    public TestInstanceBuilder setTestDefinition(TestDefinition testDefinition) {
        this.testDefinition = testDefinition;
        return this;
    }

    public TestInstanceBuilder setTestVersion(String testVersion) {
        this.testVersion = testVersion;
        return this;
    }

    public TestInstanceBuilder setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public TestInstanceBuilder setAllowRestart(Boolean allowRestart) {
        this.allowRestart = allowRestart;
        return this;
    }

    @ReferenceSetter(objectClass = Frequency.class)
    public TestInstanceBuilder setFrequency(Frequency frequency) {
        this.frequency = frequency;
        return this;
    }

    /**
     * All parameter values except the "server" and "user" parameters.
     */
    public TestInstanceBuilder setParametersExceptServerAndUser(Map<String, String> parametersExceptServerAndUser) {
        this.parametersExceptServerAndUser = parametersExceptServerAndUser;
        return this;
    }

    /**
     * Stores an ID_ONLY User; null id and URI clear the user parameter.
     */
    public TestInstanceBuilder setUserParameter(String userId, String username, URI userUri) {
        // A username given with neither an id nor a URI still clears the user parameter. Either
        // the id or the URI alone is enough to build one.
        if (userId == null && userUri == null)
            this.userParameter = null;
        else
            this.userParameter = new UserBuilder()
                    .setId(userId)
                    .setUsername(username)
                    .setUri(userUri)
                    .createMinimized(Minimization.ID_ONLY);
        return this;
    }

    @ReferenceSetter(objectClass = User.class)
    public TestInstanceBuilder setUserParameter(User userParameter) {
        this.userParameter = userParameter;
        return this;
    }

    /**
     * Stores an ID_ONLY Server; null id and URI clear the server parameter.
     */
    public TestInstanceBuilder setServerParameter(Integer serverId, URI serverUri) {
        // Either the id or the URI alone is enough to build the server object.
        if (serverId == null && serverUri == null)
            this.serverParameter = null;
        else
            this.serverParameter = new ServerBuilder()
                    .setId(serverId)
                    .setUri(serverUri)
                    .createMinimized(Minimization.ID_ONLY);
        return this;
    }

    @ReferenceSetter(objectClass = Server.class)
    public TestInstanceBuilder setServerParameter(Server serverParameter) {
        this.serverParameter = serverParameter;
        return this;
    }

    public TestInstanceBuilder setResultsUri(URI resultsUri) {
        this.resultsUri = resultsUri;
        return this;
    }

    @Override
    public TestInstance create() {
        // The embed flag comes from mustSerializeAsEmbeddedObjectForNonMinimizedCreate, which is
        // what separates a full create from a minimized one.
        return new TestInstance(id, name, testDefinition, testVersion, enabled, allowRestart, frequency,
                parametersExceptServerAndUser, serverParameter, userParameter,
                uri, resultsUri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The test definition and frequency are parents: with includeParent they use the parent
     * minimization, otherwise they are kept as minimal ids along with the other properties. The
     * server and user parameters count as other properties and are kept as minimal ids.
     */
    @Override
    public TestInstance createMinimized(Minimization minimization) {
        // FULL goes straight to create, so the full form and a FULL minimization produce the same
        // object.
        if (minimization == Minimization.FULL)
            return create();
        // Parents are included when either other properties or parents are requested. With
        // includeParent they use getParentMinimization; otherwise they use MINIMAL_ID_ONLY. For
        // example, a level with other properties but without includeParent keeps the test
        // definition and frequency as MINIMAL_ID_ONLY. A level with neither keeps only the id and
        // URI, when includeId is set, and nulls everything else.
        final boolean other = minimization.includeOtherProperties();
        final Minimization parentMinimization = minimization.includeParent() ? minimization.getParentMinimization() : Minimization.MINIMAL_ID_ONLY;
        final boolean withParents = other || minimization.includeParent();
        return new TestInstance(
                minimization.includeId() ? id : null,
                other ? name : null,
                (testDefinition != null && withParents) ? TestDefinitionBuilder.minimize(parentMinimization, testDefinition) : null,
                other ? testVersion : null,
                other ? enabled : null,
                other ? allowRestart : null,
                (frequency != null && withParents) ? new FrequencyBuilder(frequency).createMinimized(parentMinimization) : null,
                other ? parametersExceptServerAndUser : null,
                (serverParameter != null && other) ? ServerBuilder.minimize(Minimization.MINIMAL_ID_ONLY, serverParameter) : null,
                (userParameter != null && other) ? new UserBuilder(userParameter).createMinimized(Minimization.MINIMAL_ID_ONLY) : null,
                minimization.includeId() ? uri : null,
                other ? resultsUri : null,
                minimization.serializeAsEmbeddedObject()
        );
    }

    /**
     * A null test instance gives null.
     */
    public static TestInstance minimize(Minimization minimization, TestInstance in) {
        if (in == null)
            return null;
        // Copies the instance into a new builder, so the input itself is left unchanged.
        return new TestInstanceBuilder(in).createMinimized(minimization);
    }

    @ReferenceGetter(objectClass = TestDefinition.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    @ReferenceGetter(objectClass = Frequency.class)
    public Frequency getFrequency() {
        return frequency;
    }

    @ReferenceGetter(objectClass = Server.class)
    public Server getServerParameter() {
        return serverParameter;
    }

    @ReferenceGetter(objectClass = User.class)
    public User getUserParameter() {
        return userParameter;
    }
}
