/*
 * Builds the query-string URIs the web API uses to link related searches, and plugs into UriTool
 * as a DerivedUriGenerator that adds such links to JSON-LD builders. addDerivedUri gives testbed,
 * test instance and test definition builders links to their filtered results or test instances,
 * while addForeignUri sets the own URI of statistics and server glimpse builders from the id of
 * the object they describe. The static builders start from the UriTool's URI for a class, append
 * "?" and then each requested filter, with "&" only between filters. RootResource calls the same
 * static methods, so both kinds of link share one query format.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder_v1;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse_v1;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfoBuilder;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchUriGenerator implements UriTool.DerivedUriGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(SearchUriGenerator.class);

    @Override
    public void addDerivedUri(JsonLdObjectBuilder builder, UriTool uriTool) {
        final Class<? extends JsonLdObjectBuilder> builderClass = builder.getClass();

        if (builderClass.equals(TestbedBuilder.class)) {
            TestbedBuilder testbedBuilder = (TestbedBuilder) builder;
            final String testbedId = testbedBuilder.getId();
            if (testbedId != null) {
                // For testbed id x this gives the results URI with ?last=1&testbed=x and the test
                // instances URI with ?testbed=x.
                testbedBuilder.setResultsUri(getResultSearchUri(true, null, testbedId, uriTool));
                testbedBuilder.setTestInstancesUri(getTestInstanceSearchUri(null, testbedId, false, uriTool));
            }
        }

        if (builderClass.equals(TestInstanceBuilder.class)) {
            TestInstanceBuilder testInstanceBuilder = (TestInstanceBuilder) builder;
            final Integer testInstanceId = testInstanceBuilder.getId();
            if (testInstanceId != null) {
                // lastOnly is false here, so id 7 gives ?testinstanceid=7, a link to every result
                // of that instance rather than only the last.
                testInstanceBuilder.setResultsUri(getResultSearchUri(false, testInstanceId, null, uriTool));
            }
        }

        if (builderClass.equals(TestDefinitionBuilder.class)) {
            TestDefinitionBuilder testDefinitionBuilder = (TestDefinitionBuilder) builder;
            final String testDefinitionId = testDefinitionBuilder.getId();
            if (testDefinitionId != null) {
                testDefinitionBuilder.setTestInstancesUri(getTestInstanceSearchUri(testDefinitionId, null, false, uriTool));
            }
        }
    }

    @Override
    public void addForeignUri(JsonLdObjectBuilder builder, UriTool uriTool) {
        if (builder instanceof TestInstanceStatisticsBuilder) {
            TestInstanceStatisticsBuilder tisBuilder = (TestInstanceStatisticsBuilder)builder;
            if (tisBuilder.getTestInstanceId() == null) {
                LOG.warn("addDerivedUri called on TestInstanceStatisticsBuilder without TestInstance ID");
            } else {
                // The statistics object is addressed by the id of the test instance it summarises,
                // not by an id of its own.
                URI uri = uriTool.getUriUsingFedmonObject(TestInstanceStatistics.class, tisBuilder.getTestInstanceId());
                tisBuilder.setUri(uri);
            }
        }
        if (builder instanceof ServerGlimpseBuilder) {
            ServerGlimpseBuilder sgBuilder = (ServerGlimpseBuilder)builder;
            if (sgBuilder.getServerId() == null) {
                LOG.warn("addDerivedUri called on ServerGlimpseBuilder without Server ID");
            } else {
                URI uri = uriTool.getUriUsingFedmonObject(ServerGlimpse.class, sgBuilder.getServerId());
                sgBuilder.setUri(uri);
            }
        }
        if (builder instanceof ServerGlimpseBuilder_v1) {
            ServerGlimpseBuilder_v1 sgBuilder = (ServerGlimpseBuilder_v1)builder;
            if (sgBuilder.getServerId() == null) {
                LOG.warn("addDerivedUri called on ServerGlimpseBuilder without Server ID");
            } else {
                // The v1 builder's URI is resolved against the ServerGlimpse_v1 class rather than
                // ServerGlimpse.
                URI uri = uriTool.getUriUsingFedmonObject(ServerGlimpse_v1.class, sgBuilder.getServerId());
                sgBuilder.setUri(uri);
            }
        }
    }

    /**
     * Filter values are appended as given, without URL encoding, so a value with characters that
     * are not legal in a URI makes new URI fail and this method throw a RuntimeException.
     */
    public static URI getTestInstanceSearchUri(final String testDefinitionId, final String testbedId, final boolean enabledOnly, final UriTool uriTool) {
        final URI base = uriTool.getUriUsingFedmonObject(TestInstance.class, null);
        try {
            // extra starts as "?", so a length above 1 means a filter is already present and the
            // next one needs "&"; with no filters the URI ends in a bare "?".
            String extra = "?";
            if (enabledOnly)
                extra += "enabled=true";
            if (testDefinitionId != null){
                if (extra.length() > 1)
                    extra += "&";
                extra += "testdefinitionname=" + testDefinitionId;
            }
            if (testbedId != null){
                if (extra.length() > 1)
                    extra += "&";
                extra += "testbed=" + testbedId;
            }
            return new URI(base + extra);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to create valid URI for testDefinitionId=\"" + testDefinitionId + "\" testbedId=\"" + testbedId + "\" enabled=" + enabledOnly, e);
        }
    }
    /**
     * Same scheme as getTestInstanceSearchUri: lastOnly true, no instance id and testbed x gives
     * ?last=1&testbed=x, and all three unset leave just "?".
     */
    public static URI getResultSearchUri(final boolean lastOnly, final @Nullable Integer testInstanceId, final String testbedId, final UriTool uriTool) {
        final URI base = uriTool.getUriUsingFedmonObject(Result.class, null);
        try {
            String extra = "?";
            if (lastOnly)
                extra += "last=1";
            if (testInstanceId != null){
                if (extra.length() > 1)
                    extra += "&";
                extra += "testinstanceid=" + testInstanceId;
            }
            if (testbedId != null){
                if (extra.length() > 1)
                    extra += "&";
                extra += "testbed=" + testbedId;
            }
            return new URI(base + extra);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to create valid URI for lastOnly=" + lastOnly + " testInstanceId=\"" + testInstanceId + "\" testbedId=\"" + testbedId + "\"", e);
        }
    }

    public static URI getTestbedEmbedUri( final UriTool uriTool) {
        final URI base = uriTool.getUriUsingFedmonObject(Testbed.class, null);
        try {
            String extra = "?embed=true";
            // toASCIIString escapes any non-ASCII characters of the base before "?embed=true" is
            // added, whereas the other builders concatenate the plain string form.
            return new URI(base.toASCIIString() + extra);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to create valid URI for testbeds with embed", e);
        }
    }

    public static URI getGuiConfigUri(final UriTool uriTool) {
        // Builds a placeholder user so the root document can show what a guiconfig link with user
        // parameters looks like.
        final UserInfo defaultUserInfo = new UserInfoBuilder().setUrn("urn:publicid:IDN+authority.example+user+sampleuser").create();
        return getGuiConfigUri(defaultUserInfo, uriTool);
    }

    /**
     * Unlike the search builders, this starts from the base URL plus "guiconfig" rather than from
     * a UriTool class URI, and it adds "?" only when there is at least one parameter.
     */
    public static URI getGuiConfigUri(final UserInfo userInfo, final UriTool uriTool) {
        final String baseUrl = uriTool.getBaseUrlString();
        assert baseUrl != null;
        assert baseUrl.endsWith("/");
        URI base = null;
        try {
            base = new URI(baseUrl + "guiconfig");
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to create guiconfig URI using baseUrl=\"" + baseUrl + "\"", e);
        }
        try {
            boolean first = true;
            String extra = "";
            // Parameters come out in the iteration order of the map that getQueryParameters
            // returns; the first is preceded by "?" and each later one by "&".
            for (Map.Entry<String, Object> e: userInfo.getQueryParameters().entrySet()) {
                if (first) {
                    extra += "?";
                    first = false;
                } else {
                    extra += "&";
                }
                // Keys and values are form-encoded as UTF-8, so spaces become "+" and reserved
                // characters are percent-escaped; every Java platform supports UTF-8, so the
                // encoding exception is not expected in practice.
                String key = URLEncoder.encode(e.getKey(), "UTF-8");
                String value = URLEncoder.encode(e.getValue().toString(), "UTF-8");
                extra += key + "=" + value;
            }
            return new URI(base.toASCIIString() + extra);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to create valid URI", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Failed to create valid URI", e);
        }
    }

    /**
     * active and expired are unboxed, so callers must pass non-null values; only last may be null.
     * For example, true, false and null give ?active=true.
     */
    public static URI getTaskSearchUri(final Boolean active, final Boolean expired, final Integer last, final UriTool uriTool) {
        final URI base = uriTool.getUriUsingFedmonObject(Task.class, null);
        try {
            String extra = "?";
            if (active)
                extra += "active=true";
            if (expired){
                if (extra.length() > 1)
                    extra += "&";
                extra += "expired=true";
            }
            if (last != null){
                if (extra.length() > 1)
                    extra += "&";
                extra += "last=" + last;
            }
            return new URI(base + extra);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to create valid URI for testbeds with embed", e);
        }
    }
}
