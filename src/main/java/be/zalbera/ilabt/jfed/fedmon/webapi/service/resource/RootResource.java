/*
 * Serves the API's entry document: a GET on the root path returns a Root object whose JSON fields
 * are links to each collection and search of the service. get builds a fresh Root per request from
 * the injected configuration. Root's first constructor derives every link from the configuration's
 * UriTool, partly through SearchUriGenerator's static query builders and partly by appending fixed
 * paths to the base URL. The second constructor lets Jackson rebuild a Root from that same JSON,
 * reading the self link from the "@id" property.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class RootResource {

    /**
     * Only toString uses this, to report a failed JSON conversion.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RootResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Supplied once at construction; each request reads its UriTool afresh through a new Root.
     */
    private final FedmonWebApiServiceConfiguration configuration;

    public RootResource(FedmonWebApiServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    public static class Root {
        private final URI organisations;
        private final URI testbeds;
        private final URI testbedsEmbed;
        private final URI testbedsXml;
        private final URI testDefinitions;
        private final URI testInstances;
        private final URI testInstanceStatistics;
        private final URI results;
        private final URI tasks;
        private final URI activeTasks;
        private final URI admin;
        private final URI serverGlimpses;
        private final URI guiConfig;
        private final URI guiConfigExample;
        private final URI self;

        public Root(UriInfo uriInfo, FedmonWebApiServiceConfiguration configuration) {
            final UriTool uriTool = configuration.getUriTool();

            // Plain collection links come from the UriTool with a null id, while the filtered
            // links below are built by SearchUriGenerator on top of the same UriTool.
            organisations = uriTool.getUriUsingFedmonObject(Organisation.class, null);
            testbeds = uriTool.getUriUsingFedmonObject(Testbed.class, null);
            testbedsEmbed = SearchUriGenerator.getTestbedEmbedUri(uriTool);
            testDefinitions = uriTool.getUriUsingFedmonObject(TestDefinition.class, null);
            testInstances = uriTool.getUriUsingFedmonObject(TestInstance.class, null);
            testInstanceStatistics = uriTool.getUriUsingFedmonObject(TestInstanceStatistics.class, null);
            // lastOnly is true and there is no instance or testbed filter, so the results link
            // carries only last=1.
            results = SearchUriGenerator.getResultSearchUri(true, null, null, uriTool);
            // Traced through getTaskSearchUri: active and expired are false, so only the limit is
            // added and the query is ?last=100.
            tasks = SearchUriGenerator.getTaskSearchUri(false, false, 100, uriTool); // last 100
            // active=true with no limit gives a query of just ?active=true.
            activeTasks = SearchUriGenerator.getTaskSearchUri(true, false, null, uriTool);
            admin = uriTool.getUriUsingFedmonObject(Admin.class, null);
            serverGlimpses = uriTool.getUriUsingFedmonObject(ServerGlimpse.class, null);
            // Points at guiconfig with the query parameters of a built-in sample user, unlike
            // guiConfig below, which has no query at all.
            guiConfigExample = SearchUriGenerator.getGuiConfigUri(uriTool);
            final String baseUrl = uriTool.getBaseUrlString();
            // These assertions only run when the JVM has assertions enabled; the paths below are
            // appended straight after the base, so without the trailing slash they would merge
            // into its last segment.
            assert baseUrl != null;
            assert baseUrl.endsWith("/");
            try {
                testbedsXml = new URI(baseUrl + "testbeds.xml");
                // Appending the empty string just turns the base string into a URI, so self is the
                // base URL itself.
                self = new URI(baseUrl + "");
                guiConfig = new URI(baseUrl + "guiconfig");
            } catch (URISyntaxException e) {
                throw new RuntimeException("Failed to initialise using baseUrl=\"" + baseUrl + "\"", e);
            }
        }

        /**
         * Used by Jackson when reading a root document back; it performs no checks, so any field
         * absent from the JSON stays null.
         */
        @JsonCreator
        public Root(@JsonProperty("organisations") URI organisations,
                    @JsonProperty("testbeds") URI testbeds,
                    @JsonProperty("testbedsEmbed") URI testbedsEmbed,
                    @JsonProperty("testbedsXml") URI testbedsXml,
                    @JsonProperty("testDefinitions") URI testDefinitions,
                    @JsonProperty("testInstances") URI testInstances,
                    @JsonProperty("testInstanceStatistics") URI testInstanceStatistics,
                    @JsonProperty("results") URI results,
                    @JsonProperty("tasks") URI tasks,
                    @JsonProperty("activeTasks") URI activeTasks,
                    @JsonProperty("admin") URI admin,
                    @JsonProperty("serverGlimpses") URI serverGlimpses,
                    @JsonProperty("guiConfig") URI guiConfig,
                    @JsonProperty("guiConfigExample") URI guiConfigExample,
                    @JsonProperty("@id") final URI self) {

            this.organisations = organisations;
            this.testbeds = testbeds;
            this.testbedsEmbed = testbedsEmbed;
            this.testbedsXml = testbedsXml;
            this.testDefinitions = testDefinitions;
            this.testInstances = testInstances;
            this.testInstanceStatistics = testInstanceStatistics;
            this.results = results;
            this.tasks = tasks;
            this.activeTasks = activeTasks;
            this.admin = admin;
            this.serverGlimpses = serverGlimpses;
            this.guiConfig = guiConfig;
            this.guiConfigExample = guiConfigExample;
            this.self = self;
        }

        @JsonProperty
        public URI getOrganisations() {
            return organisations;
        }

        @JsonProperty
        public URI getTestbeds() {
            return testbeds;
        }

        @JsonProperty
        public URI getTestbedsXml() {
            return testbedsXml;
        }

        @JsonProperty
        public URI getTestbedsEmbed() {
            return testbedsEmbed;
        }

        @JsonProperty
        public URI getTestDefinitions() {
            return testDefinitions;
        }

        @JsonProperty
        public URI getTestInstances() {
            return testInstances;
        }

        @JsonProperty
        public URI getTestInstanceStatistics() {
            return testInstanceStatistics;
        }

        @JsonProperty
        public URI getResults() {
            return results;
        }

        @JsonProperty
        public URI getTasks() {
            return tasks;
        }

        @JsonProperty
        public URI getActiveTasks() {
            return activeTasks;
        }

        @JsonProperty
        public URI getAdmin() {
            return admin;
        }

        @JsonProperty
        public URI getServerGlimpses() {
            return serverGlimpses;
        }

        @JsonProperty
        public URI getGuiConfig() {
            return guiConfig;
        }

        @JsonProperty
        public URI getGuiConfigExample() {
            return guiConfigExample;
        }

        @JsonProperty("@id")
        public URI getSelf() {
            return self;
        }

        /**
         * Renders the Root as pretty-printed JSON with a new ObjectMapper on each call; on a
         * serialisation failure it logs and returns the error text instead of throwing.
         */
        @Override
        public String toString() {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting Admin Info to JSON", e);
                return "Exception converting Admin Info to JSON: " + e.getMessage();
            }
        }
    }

    /**
     * Nothing is cached: each GET recomputes every link from the configuration.
     */
    @GET
    @Timed
    public Root get() {
        return new Root(uriInfo, configuration);
    }
}
