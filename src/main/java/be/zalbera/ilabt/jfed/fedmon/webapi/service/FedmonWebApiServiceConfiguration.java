package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.rrd.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SearchUriGenerator;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.ForbiddenException;

/**
 * Settings read from config.yml.
 */
public class FedmonWebApiServiceConfiguration extends Configuration implements RrdConfig {
    /**
     * Access levels. config.yml lists, per level, the client addresses allowed that level.
     */
    public enum Access { ADMIN, CREATE_TASK_AND_RESULT, RESTART }

    @Valid
    @NotNull
    @JsonProperty("database")
    private DataSourceFactory database = new DataSourceFactory();

    /**
     * Public base URL of this API; the URIs of all objects are built on it.
     */
    @NotNull
    @JsonProperty
    private String baseUrl;

    /**
     * A level missing from config.yml has no list, so every client is refused that level.
     */
    @JsonProperty
    private Map<Access, List<String>> access = new EnumMap<>(Access.class);

    @JsonProperty
    private String rrdDir;

    @JsonProperty
    private String rrdGraphDir;

    @JsonProperty
    private String rrdGraphBaseUrl;

    /**
     * This is not read from config.yml. It is derived from baseUrl by getUriTool().
     */
    private UriTool uriTool;

    public DataSourceFactory getDataSourceFactory() {
        return database;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Made once, on first use, from the base URL.
     */
    @JsonIgnore
    public synchronized UriTool getUriTool() {
        // synchronized keeps concurrent first calls from building two instances. baseUrl is read
        // only once, on that first call.
        if (uriTool == null)
            uriTool = UriTool.make(baseUrl, new SearchUriGenerator());
        return uriTool;
    }

    /**
     * Returns if the caller's client address is listed for this access level, else throws a 403
     * WebApplicationException.
     */
    public void assureAccessAllowed(Access level, HttpServletRequest request) {
        // Jetty gives an IPv6 address in brackets, e.g. "[0:0:0:0:0:0:0:1]"; config.yml lists it without.
        final String address = request.getRemoteAddr().replaceAll("^\\[(.*)\\]$", "$1");
        // Addresses are compared as exact strings, with no ranges or host names. config.yml must
        // spell an address as the request reports it, e.g. 0:0:0:0:0:0:0:1 rather than ::1.
        // ForbiddenException answers with HTTP 403.
        final List<String> allowed = access.get(level);
        if (allowed == null || !allowed.contains(address))
            throw new ForbiddenException("Access level " + level + " is not allowed for client " + address);
    }

    @Override
    public String getRrdGraphBaseUrl() {
        return rrdGraphBaseUrl;
    }

    @Override
    public String getRrdDir() {
        return rrdDir;
    }

    @Override
    public String getRrdGraphDir() {
        return rrdGraphDir;
    }
}
