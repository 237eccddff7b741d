/*
 * Holds a JSON-LD test definition in final fields: its type, maximum duration, parameter list,
 * GENI datastore metric fields and a link to its test instances. Objects are built in one of two
 * ways. Jackson uses the annotated constructor, and TestDefinitionBuilder uses the package-private
 * one. Both paths run the parameter list through transformParameters, so any parameter whose name
 * matches the fixed server or user parameter is stored as that fixed version. The lookup methods
 * and the two JSON string helpers rely on this, because they compare entries with the fixed
 * parameters by equals.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TestDefinition json object
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context") //json may have an ld context in it, which is ignored here
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "testdefinition",
		builderClass = TestDefinitionBuilder.class,
		uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
		idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class TestDefinition extends PrimaryIdObject<String> {
	private final static Logger LOG = LoggerFactory.getLogger(TestDefinition.class);
	
	private final String type;
	private final Long maxTestDurationMs;
	/**
	 * Null when no parameters were given; otherwise an unmodifiable list in which the server and
	 * user entries have been replaced by their fixed versions.
	 */
	private final List<TestDefinitionParameter> parameters;
	private final URI testInstancesUri;
	private final String geniDatastoreMetric, geniDatastoreDescription, geniDatastoreUnits;
	
	@JsonCreator
	TestDefinition(
			@JsonProperty("id") String id, 
			@JsonProperty("type") String type, 
			@JsonProperty("maxTestDurationMs") Long maxTestDurationMs,
			@JsonProperty("parameters") List<TestDefinitionParameter> parameters,
			@JsonProperty("geniDatastoreMetric") String geniDatastoreMetric,
			@JsonProperty("geniDatastoreDescription") String geniDatastoreDescription,
			@JsonProperty("geniDatastoreUnits") String geniDatastoreUnits,
			@JsonProperty("@id") URI uri,
			@JsonProperty("testInstances") URI testInstancesUri
			){
		// The embedded-object serialization flag is not part of the JSON, so it is taken from
		// JsonLdObjectsMetaData instead.
		this(id, type, maxTestDurationMs, parameters, 
				geniDatastoreMetric, geniDatastoreDescription, geniDatastoreUnits,
				uri, testInstancesUri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}
	
	TestDefinition(
			String id, 
			String type, 
			Long maxTestDurationMs,
			List<TestDefinitionParameter> parameters,
			String geniDatastoreMetric,
			String geniDatastoreDescription,
			String geniDatastoreUnits,
			URI uri,
			URI testInstancesUri,
			boolean serializeInfo_SerializeAsEmbeddedObject
			){
		super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
		this.type = type;
		this.maxTestDurationMs = maxTestDurationMs;
		this.geniDatastoreMetric = geniDatastoreMetric;
		this.geniDatastoreDescription = geniDatastoreDescription;
		this.geniDatastoreUnits = geniDatastoreUnits;
		// The list is wrapped before the transform, so the stored list cannot be changed through
		// getParameters even when nothing is replaced.
		this.parameters = transformParameters(parameters==null?null:Collections.unmodifiableList(parameters));
		this.testInstancesUri = testInstancesUri;
	}
	
	//replaces server and user parameters that differ from the fixed versions
	private static List<TestDefinitionParameter> transformParameters(List<TestDefinitionParameter> parameters){
		// A null list stays null and an empty list is returned as is, so the null/empty
		// distinction survives construction.
		if(parameters==null){
			return null;
		} else if(parameters.isEmpty()){
			return parameters;
		} else {
			// Tracks whether any entry was swapped, so that the input list can be reused when no
			// change is needed.
			boolean updateList = false;
			List<TestDefinitionParameter> newParameters = new ArrayList<>(parameters.size());
			
			for(TestDefinitionParameter parameter: parameters){
				// Each getter call builds a new fixed parameter, so the comparison depends on
				// TestDefinitionParameter.equals rather than identity. Example: an entry with the
				// server name but a different description is replaced by the fixed server
				// parameter.
				if(getServerTestDefinitionParameter().getName().equals(parameter.getName())) {
					if(! parameter.equals(getServerTestDefinitionParameter())){
						updateList = true;
						parameter = getServerTestDefinitionParameter();
						LOG.debug("Replaced server parameter with fixed version");
					}
				} 
				
				// The user check runs on the entry that the server check may already have
				// replaced.
				if (getUserTestDefinitionParameter().getName().equals(parameter.getName())) {
					if(! parameter.equals(getUserTestDefinitionParameter())){
						updateList = true;
						parameter = getUserTestDefinitionParameter();
						LOG.debug("Replaced user parameter with fixed version");
					}
				}
				
				// Every entry is added, replaced or not, so the new list keeps the order and size
				// of the input.
				newParameters.add(parameter);
			}
			
			if(updateList){
				return Collections.unmodifiableList(newParameters);
			} else {
				return parameters;
			}
		}
	}

	@JsonProperty
	public String getType() {
		return type;
	}
	
	@JsonProperty
	public Long getMaxTestDurationMs() {
		return maxTestDurationMs;
	}
	
	@JsonProperty
	public String getGeniDatastoreMetric() {
		return this.geniDatastoreMetric;
	}
	
	@JsonProperty
	public String getGeniDatastoreDescription() {
		return this.geniDatastoreDescription;
	}
	
	@JsonProperty
	public String getGeniDatastoreUnits() {
		return this.geniDatastoreUnits;
	}
	
	@JsonProperty
	public List<TestDefinitionParameter> getParameters() {
		return parameters;
	}
	
	@JsonIgnore
	public String getParametersAsJsonString() {
		// Null and empty parameter lists both give an empty JSON array.
		if ((this.parameters == null) || (this.parameters.isEmpty())) { 
			return "[]"; 
		} else {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.parameters);
			} catch (JsonProcessingException e) {
				LOG.error("Exception converting TestDefinition parameters for TestDefinition " + this.getId() + " to JSON", e);
				// On a serialization failure the error text is returned instead of JSON, so
				// callers cannot assume the result parses.
				return "Exception converting TestDefinition parameters for TestDefinition " + this.getId() + " to JSON: " + e.getMessage();
			}
		}
	}
	
	
	@JsonIgnore
	public String getParametersWithoutUserAndServerAsJsonString() {
		if ((this.parameters == null) || (this.parameters.isEmpty())) { 
			return "[]"; 
		} else {
			
			// Going through a HashSet drops duplicate entries and does not keep the list order.
			// The removals work by equals and hashCode. Because the constructor normalised the
			// server and user entries, any entry with those names equals a fixed version and is
			// removed.
			Set<TestDefinitionParameter> usedParameters = new HashSet<TestDefinitionParameter>(this.parameters);
			usedParameters.remove(getServerTestDefinitionParameter());
			usedParameters.remove(getUserTestDefinitionParameter());
			
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(new ArrayList<TestDefinitionParameter>(usedParameters));
			} catch (JsonProcessingException e) {
				LOG.error("Exception converting TestDefinition parameters for TestDefinition " + this.getId() + " to JSON", e);
				return "Exception converting TestDefinition parameters for TestDefinition " + this.getId() + " to JSON: " + e.getMessage();
			}
		}
	}

	@JsonProperty("testInstances")
	public URI getTestInstancesUri() {
		return testInstancesUri;
	}
	
	@JsonIgnore
	public boolean getHasUserParameter(){
		// Because of the normalisation in the constructor, a match by equals here is the same as
		// finding an entry with the user parameter's name.
		if (parameters == null){ return false; }
		
		for (TestDefinitionParameter parameter : parameters){
			if (parameter.equals(getUserTestDefinitionParameter())){ return true; }
		}
		return false;
	}
	
	@JsonIgnore
	public boolean getHasServerParameter(){
		if (parameters == null){ return false; }
		
		for (TestDefinitionParameter parameter : parameters){
			if (parameter.equals(getServerTestDefinitionParameter())){ return true; }
		}
		return false;
	}

	@JsonIgnore
	public TestDefinitionParameter getParameter(String name) {
		if (parameters == null){return null;}
		
		for (TestDefinitionParameter parameter : parameters){
			// Returns the first entry with that name. Entries with a null name are skipped, and a
			// null name argument never matches.
			if (parameter.getName() != null && parameter.getName().equals(name)){ return parameter; }
		}
		return null;
	}
	
	@JsonIgnore
	public String getParameterType(String name) {
		if (parameters == null){return null;}
		
		for (TestDefinitionParameter parameter : parameters){
			if (parameter.getName() != null && parameter.getName().equals(name)){ return parameter.getType(); }
		}
		return null;
	}

	@JsonIgnore
	public String getParameterDescription(String name) {
		if (parameters == null){return null;}
		
		for (TestDefinitionParameter parameter : parameters){
			if (parameter.getName() != null && parameter.getName().equals(name)){ return parameter.getDescription(); }
		}
	
		return null;
	}

	@JsonIgnore
	public String getParameterDefault(String name) {
		if (parameters == null){return null;}
		
		for (TestDefinitionParameter parameter : parameters){
			if (parameter.getName() != null && parameter.getName().equals(name)){ return parameter.getDefaultValue(); }
		}
		
		return null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (! (o instanceof TestDefinition)) return false;
		// The superclass check runs first. Then every field of this class is compared, with two
		// nulls counted as equal.
		if (!super.equals(o)) return false;
		
		TestDefinition that = (TestDefinition) o;
		
		if (type != null ? !type.equals(that.type) : that.type != null) return false;
		if (maxTestDurationMs != null ? !maxTestDurationMs.equals(that.maxTestDurationMs) : that.maxTestDurationMs != null) return false;
		if (parameters != null ? ! parameters.equals(that.parameters) : that.parameters != null) return false;
		if (geniDatastoreMetric != null ? ! geniDatastoreMetric.equals(that.geniDatastoreMetric) : that.geniDatastoreMetric != null) return false;
		if (geniDatastoreDescription != null ? ! geniDatastoreDescription.equals(that.geniDatastoreDescription) : that.geniDatastoreDescription != null) return false;
		if (geniDatastoreUnits != null ? ! geniDatastoreUnits.equals(that.geniDatastoreUnits) : that.geniDatastoreUnits != null) return false;
		return testInstancesUri != null ? testInstancesUri.equals(that.testInstancesUri) : that.testInstancesUri == null;
	}
	
	@Override
	public int hashCode() {
		// Combines the superclass hash with the same fields that equals compares, so equal objects
		// share a hash.
		int result = super.hashCode();
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (maxTestDurationMs != null ? maxTestDurationMs.hashCode() : 0);
		result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
		result = 31 * result + (geniDatastoreMetric != null ? geniDatastoreMetric.hashCode() : 0);
		result = 31 * result + (geniDatastoreDescription != null ? geniDatastoreDescription.hashCode() : 0);
		result = 31 * result + (geniDatastoreUnits != null ? geniDatastoreUnits.hashCode() : 0);
		result = 31 * result + (testInstancesUri != null ? testInstancesUri.hashCode() : 0);
		return result;
	}


	/**
	 * Builds a new instance on every call, so callers must compare it by equals.
	 */
	public static TestDefinitionParameter getServerTestDefinitionParameter(){
		return new TestDefinitionParameter(
				"server", "server", 
				"The target Server for this test", 
				null, true);
	}
	public static TestDefinitionParameter getUserTestDefinitionParameter(){
		return new TestDefinitionParameter(
				"user", "user", 
				"The user providing the PEM login file containing the private key and certificate that are used for this test", 
				null, true);
	}
}
