/*
 * Collects the fields of a TestDefinition through chained setters and turns them into an object
 * with create or createMinimized. The copy constructor loads all fields from an existing object.
 * The static minimize methods use it to rebuild each object in a reduced form. The id and uri are
 * inherited from PrimaryIdObjectBuilder, and the TestDefinition constructor normalises the
 * parameter list again on each build.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A TestDefinition json object Builder
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestDefinition.class)
public class TestDefinitionBuilder extends PrimaryIdObjectBuilder<String, TestDefinition, TestDefinitionBuilder> {
	private String type;
	private Long maxTestDurationMs;
	private List<TestDefinitionParameter> parameters;
	private URI testInstancesUri;
	private String geniDatastoreMetric, geniDatastoreDescription, geniDatastoreUnits;
	
	public TestDefinitionBuilder() {
		super();
	}
	
	public TestDefinitionBuilder(TestDefinition orig) {
		super(orig);
		type = orig.getType();
		maxTestDurationMs = orig.getMaxTestDurationMs();
		// The list reference is shared with the original, not copied. It is already unmodifiable
		// and normalised, so building from it again yields the same entries.
		parameters = orig.getParameters();
		testInstancesUri = orig.getTestInstancesUri();
		geniDatastoreMetric = orig.getGeniDatastoreMetric();
		geniDatastoreDescription = orig.getGeniDatastoreDescription();
		geniDatastoreUnits = orig.getGeniDatastoreUnits();
	}
	
	public TestDefinitionBuilder setTestInstancesUri(URI testInstancesUri) {
		this.testInstancesUri = testInstancesUri;
		return this;
	}
	
	public TestDefinitionBuilder setType(String type) {
		this.type = type;
		return this;
	}
	
	public TestDefinitionBuilder setMaxTestDurationMs(Long maxTestDurationMs) {
		this.maxTestDurationMs = maxTestDurationMs;
		return this;
	}
	
	public TestDefinitionBuilder setGeniDatastoreMetric(String geniDatastoreMetric) {
		this.geniDatastoreMetric = geniDatastoreMetric;
		return this;
	}
	
	public TestDefinitionBuilder setGeniDatastoreDescription(String geniDatastoreDescription) {
		this.geniDatastoreDescription = geniDatastoreDescription;
		return this;
	}
	
	public TestDefinitionBuilder setGeniDatastoreUnits(String geniDatastoreUnits) {
		this.geniDatastoreUnits = geniDatastoreUnits;
		return this;
	}
	
	/**
	 * The list is stored exactly as given; wrapping it and replacing the server and user entries
	 * happen only when an object is built.
	 */
	public TestDefinitionBuilder setParameters(List<TestDefinitionParameter> parameters) {
		this.parameters = parameters;
		return this;
	}
	
	@Override
	public TestDefinition create() {
		// Unlike createMinimized, this takes the serialization flag from the superclass rule for
		// non-minimized objects.
		return new TestDefinition(
				id,
				type,
				maxTestDurationMs,
				parameters,
				geniDatastoreMetric,
				geniDatastoreDescription,
				geniDatastoreUnits,
				uri,
				testInstancesUri,
				mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
				);
	}

	@Override
	public TestDefinition createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
		// The id and uri depend on includeId, and all other fields depend on
		// includeOtherProperties. For example, a minimization that includes only the id yields an
		// object with id and uri set and every other field null, which the NON_NULL setting then
		// leaves out of the JSON.
		return new TestDefinition(
				(minimization.includeId()?id:null),
				(minimization.includeOtherProperties()?type:null),
				(minimization.includeOtherProperties()?maxTestDurationMs:null),
				(minimization.includeOtherProperties()?parameters:null),
				(minimization.includeOtherProperties()?geniDatastoreMetric:null),
				(minimization.includeOtherProperties()?geniDatastoreDescription:null),
				(minimization.includeOtherProperties()?geniDatastoreUnits:null),
				(minimization.includeId()?uri:null),
				(minimization.includeOtherProperties()?testInstancesUri:null),
				minimization.serializeAsEmbeddedObject()
				);
	}
	
	public static List<TestDefinition> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<TestDefinition> in) {
		// A null collection gives null rather than an empty list. Otherwise the result holds one
		// minimized object per input, in the collection's iteration order.
		if(in == null)
			return null;
		else {
			List<TestDefinition> res = new ArrayList<>();
			for(TestDefinition tb: in) {
				res.add(new TestDefinitionBuilder(tb).createMinimized(minimization));
			}
			return res;
		}
	}
	
	public static TestDefinition minimize(JsonLdObjectsMetaData.Minimization minimization, TestDefinition in) {
		// Null input gives null; otherwise the object is copied into a new builder and minimized.
		if(in == null)
			return null;
		else {
			return new TestDefinitionBuilder(in).createMinimized(minimization);
		}
	}

	public String getType() {
		return type;
	}
	
	public Long getMaxTestDurationMs() {
		return maxTestDurationMs;
	}
	
	public List<TestDefinitionParameter> getParameters() {
		return parameters;
	}
	
	public URI getTestInstancesUri() {
		return testInstancesUri;
	}
    
	public String getGeniDatastoreMetric() {
		return geniDatastoreMetric;
	}
	
	public String getGeniDatastoreDescription() {
		return geniDatastoreDescription;
	}
	
	public String getGeniDatastoreUnits() {
		return geniDatastoreUnits;
	}
	
}
