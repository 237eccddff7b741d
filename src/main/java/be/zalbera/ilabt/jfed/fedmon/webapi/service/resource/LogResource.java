/*
 * Serves the /log REST endpoints for creating a log, reading its metadata and raw content,
 * updating a restricted set of its fields, and appending content to it. Metadata reads go through
 * LogDao.getById and come back with a self URI and a content URI that getUri builds from the
 * configured base URL. Every write first calls configuration.assureAccessAllowed with
 * CREATE_TASK_AND_RESULT. A log is created empty by POST /log, and content is then appended by
 * POST on {id}/content, where the request Content-Type decides between the byte-array and the
 * String handler. updateLog calls getLog both to load the stored log and to build its reply.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.LogDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;

import com.codahale.metrics.annotation.Timed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces(MediaType.APPLICATION_JSON)
@Path("/log")
public class LogResource {

    private static final Logger LOG = LoggerFactory.getLogger(LogResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Storage for log metadata and content; every endpoint here reads or writes through it.
     */
    private final LogDao logDAO;
    /**
     * Supplies the base URL used by getUri and the access checks made before each write.
     */
    private final FedmonWebApiServiceConfiguration configuration;

    public LogResource(LogDao logDAO, FedmonWebApiServiceConfiguration configuration) {
        this.logDAO = logDAO;
        this.configuration = configuration;
    }

    /**
     * Construct a URI to the REST API for a specific Log.
     * @param logId the id (or null for the URI for the logs collection)
     * @param contentUri true for the URI to the content field, false for the URI of the object itself
     * @return the URI
     */
    private URI getUri(Long logId, boolean contentUri) {
        try {
            // Adds a separator only when the base URL lacks a trailing one, so a base of "x/api"
            // or of "x/api/" both give "x/api/log/7" for id 7.
            String slash = (configuration.getBaseUrl().endsWith("/") ? "" : "/");

            if (logId == null) {
                return new URI(configuration.getBaseUrl() + slash + "log");
            }

            if (contentUri) {
                return new URI(configuration.getBaseUrl() + slash + "log/" + logId + "/content");
            } else {
                return new URI(configuration.getBaseUrl() + slash + "log/" + logId);
            }
        } catch (URISyntaxException e) {
            // The URISyntaxException is wrapped in a WebApplicationException with no status, which
            // JAX-RS answers with 500, because only a bad base URL can make these strings invalid.
            throw new WebApplicationException("Failed to construct URI. Server misconfiguration? baseUrl=\"" + configuration.getBaseUrl() + "\"", e);
        }
    }

    @GET
    @Timed
    @Path("{id}")
    public Log getLog(@NotNull @PathParam("id") Long id,
                      @Context HttpServletRequest request
    ) throws SQLException {

        // A missing id yields null here, which becomes a 404 below.
        Log res = logDAO.getById(id);

        if (res == null) {
            throw new NotFoundException("There is no object with id=" + id);
        }

        // The result is copied into a builder so the uri and content fields are filled from the
        // configured base URL rather than taken from storage.
        LogBuilder logBuilder = new LogBuilder(res);
        logBuilder.setUri(getUri(id, false));
        logBuilder.setContent(getUri(id, true));
        return logBuilder.create();
    }

    @GET
    @Timed
    @Path("{id}/content")
    @Produces(MediaType.WILDCARD)
    public Response getContent(@NotNull @PathParam("id") Long id,
                               @Context HttpServletRequest request
    ) throws SQLException {

        // Four outcomes follow: no row gives 404 in plain text, a row without a media type gives
        // 500, a row without content gives 204, and otherwise the bytes are streamed with the
        // stored type.
        LogDao.ContentAndType res = logDAO.getContentById(id);

        if (res == null) {
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity("Log " + id + " does not exist")
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }
        if (res.getMediaType() == null) {
            LOG.error("Got invalid res from logDAO res.getContent() == null -> " + (res.getContent() == null) +
                    " res.getMediaType() == null -> " + (res.getMediaType() == null));
            return Response
                    .serverError()
                    .entity("Got invalid res from logDAO")
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }
        if (res.getContent() == null) {
            return Response
                    .noContent()
                    .build();
        }


        // The bytes are written only when JAX-RS writes the response body, after this method has
        // returned, so res is captured by the anonymous class.
        StreamingOutput stream = new StreamingOutput() {
            @Override
            public void write(OutputStream os) throws IOException, WebApplicationException {
                os.write(res.getContent());
            }
        };

        // The stored media type becomes the response Content-Type, so a JSON log is served as
        // application/json.
        return Response.ok(stream, logMediaTypeToJerseyMediaType(res.getMediaType())).build();
    }

    /**
     * Maps each of the five stored media types to its JAX-RS constant; any other constant throws
     * RuntimeException, and a null argument makes the switch throw NullPointerException.
     */
    public static MediaType logMediaTypeToJerseyMediaType(Log.LogMediaType logMediaType) {
        switch (logMediaType) {
            case TEXT:
                return MediaType.TEXT_PLAIN_TYPE;
            case JSON:
                return MediaType.APPLICATION_JSON_TYPE;
            case XML:
                return MediaType.APPLICATION_XML_TYPE;
            case HTML:
                return MediaType.TEXT_HTML_TYPE;
            case BINARY:
                return MediaType.APPLICATION_OCTET_STREAM_TYPE;
            default:
                throw new RuntimeException("Unsupported Log.LogMediaType \"" + logMediaType + "\"");
        }
    }

    public static Log.LogMediaType jerseyMediaTypeToLogMediaType(MediaType jerseyMediaType) {
        // MediaType.equals also compares parameters, so "application/json;charset=UTF-8" matches
        // none of these branches and falls through to TEXT with a warning.
        if (jerseyMediaType.equals(MediaType.TEXT_PLAIN_TYPE)) {
            return Log.LogMediaType.TEXT;
        } else if (jerseyMediaType.equals(MediaType.APPLICATION_JSON_TYPE)) {
            return Log.LogMediaType.JSON;
        } else if (jerseyMediaType.equals(MediaType.APPLICATION_XML_TYPE)) {
            return Log.LogMediaType.XML;
        } else if (jerseyMediaType.equals(MediaType.TEXT_HTML_TYPE)) {
            return Log.LogMediaType.HTML;
        } else if (jerseyMediaType.equals(MediaType.APPLICATION_OCTET_STREAM_TYPE)) {
            return Log.LogMediaType.BINARY;
        } else {
            // Instead of failing, the method falls back to TEXT, so callers always get a non-null
            // result.
            LOG.warn("Unsupported jersey MediaType \"" + jerseyMediaType + "\". Will treat as plain text instead!");
            return Log.LogMediaType.TEXT;
        }
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Timed
    @Path("")
    public Log createLog(@NotNull Log log,
                         @Context HttpServletRequest request
    ) throws SQLException {

        // The access check runs before any validation of the body.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);

        // complete may be absent or false, but a new log cannot start out complete.
        if (log.getComplete() != null && log.getComplete()) {
            throw new BadRequestException("Log to create may not be complete");
        }
        if (log.getStopTime() != null) {
            throw new BadRequestException("Log to create may not have a stop time");
        }
        // The client must give mediaType, live and name; id, uri, content, size and stopTime
        // belong to the server and must be absent.
        if (log.getMediaType() == null) {
            throw new BadRequestException("Log to create must have a media type");
        }
        if (log.getContent() != null) {
            throw new BadRequestException("Log to create may not have content URI filled in");
        }
        if (log.getId() != null) {
            throw new BadRequestException("Log to create may not have ID filled in");
        }
        if (log.getUri() != null) {
            throw new BadRequestException("Log to create may not have URI filled in");
        }
        if (log.getLive() == null) {
            throw new BadRequestException("Log to create must specify \"live\"");
        }
        if (log.getName() == null) {
            throw new BadRequestException("Log to create must specify \"name\"");
        }
        if (log.getSize() != null) {
            throw new BadRequestException("Log to create must not have size");
        }

        // A missing start time defaults to the current time from Clock.
        if (log.getStartTime() == null) {
            log = new LogBuilder(log).setStartTime(Clock.nowTimestamp()).create();
        }

        // The insert returns the new id; a null id is treated as a server error and gives 500.
        final Long logId = logDAO.insert(log);
        if (logId == null) {
            //user will get a 500 error
            LOG.error("Error creating Log (logDAO.insert returned null ID)");
            throw new InternalServerErrorException("Error creating Log (logDAO.insert returned null ID)");
        }

        // The reply is built from the submitted log plus the new id, both URIs and a size of 0,
        // since a new log holds no content yet.
        LogBuilder logBuilder = new LogBuilder(log).setId(logId);
        logBuilder.setUri(getUri(logId, false));
        logBuilder.setContent(getUri(logId, true));
        logBuilder.setSize(0L);
        return logBuilder.create();
    }

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Timed
    @Path("{id}")
    public Response updateLog(@NotNull @PathParam("id") Long id,
                              @NotNull Log userUpdateRequest,
                              @Context HttpServletRequest request
    ) throws SQLException {
        // Needs the same access level as creating a log.
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, request);

        // The body must carry the path id, so no other log is changed.
        if (!id.equals(userUpdateRequest.getId()))
            throw new BadRequestException("path ID does not match provided JSON id");

        // Throws NotFoundException if no log has this id.
        Log origLog = getLog(userUpdateRequest.getId(), request);

        LogBuilder updatedLog = new LogBuilder(userUpdateRequest);

        //complete field: no changing from true to false allowed
        if (origLog.getComplete() != null && userUpdateRequest.getComplete() != null
                && !userUpdateRequest.getComplete() && origLog.getComplete()) {
            throw new BadRequestException("complete cannot be changed to false");
        }
        if (userUpdateRequest.getComplete() == null) {
            updatedLog.setComplete(origLog.getComplete());
        }

        //name: not allowed to change after set
        if (origLog.getName() != null && userUpdateRequest.getName() != null
                && !userUpdateRequest.getName().equals(origLog.getName())) {
            throw new BadRequestException("name cannot be changed");
        }
        if (origLog.getName() != null && userUpdateRequest.getName() == null) {
            updatedLog.setName(origLog.getName());
        }

        //only allowed to change stopTime one time
        if (origLog.getStopTime() != null && userUpdateRequest.getStopTime() != null
                && !userUpdateRequest.getStopTime().equals(origLog.getStopTime())) {
            throw new BadRequestException("stopTime cannot be changed once set");
        }
        if (origLog.getStopTime() != null && userUpdateRequest.getStopTime() == null) {
            updatedLog.setStopTime(origLog.getStopTime());
        }

        //only allowed to change task one time
        if (origLog.getTaskId() != null && userUpdateRequest.getTaskId() != null
                && !userUpdateRequest.getTaskId().equals(origLog.getTaskId())) {
            throw new BadRequestException("task cannot be changed once set");
        }
        if (origLog.getTaskId() != null && userUpdateRequest.getTaskId() == null) {
            updatedLog.setTaskId(origLog.getTaskId());
        }

        //only allowed to change result one time
        if (origLog.getResultId() != null && userUpdateRequest.getResultId() != null
                && !userUpdateRequest.getResultId().equals(origLog.getResultId())) {
            throw new BadRequestException("result cannot be changed once set");
        }
        if (origLog.getResultId() != null && userUpdateRequest.getResultId() == null) {
            updatedLog.setResultId(origLog.getResultId());
        }

        //not allowed to change mediaType
        if (origLog.getMediaType() != null && userUpdateRequest.getMediaType() != null
                && !userUpdateRequest.getMediaType().equals(origLog.getMediaType())) {
            throw new BadRequestException("mediaType cannot be changed");
        }

        //not allowed to change live
        if (origLog.getLive() != null && userUpdateRequest.getLive() != null
                && !userUpdateRequest.getLive().equals(origLog.getLive())) {
            throw new BadRequestException("live cannot be changed");
        }

        //not allowed to change startTime
        if (origLog.getStartTime() != null && userUpdateRequest.getStartTime() != null
                && !userUpdateRequest.getStartTime().equals(origLog.getStartTime())) {
            throw new BadRequestException("startTime cannot be changed");
        }

        // Only stopTime, complete, resultId and taskId are handed to the DAO; name, mediaType,
        // live and startTime are checked above but never written.
        int rowsModified = logDAO.updateFields(
                userUpdateRequest.getId(),
                userUpdateRequest.getStopTime(),
                userUpdateRequest.getComplete(),
                userUpdateRequest.getResultId(),
                userUpdateRequest.getTaskId());

        // Any count other than exactly one updated row is reported as 404, with the count in the
        // message.
        if (rowsModified != 1) {
            throw new NotFoundException("Failed to update log with id=" + userUpdateRequest.getId() + " (modified DB rows=" + rowsModified + ")");
        }


        // Reads the log back through getLog so the reply shows what was stored, with its URIs.
        return Response.ok(getLog(userUpdateRequest.getId(), request), MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @Timed
    @Path("{id}/content")
    @Consumes({"application/octet-stream"})
    public Response appendContent(@NotNull @PathParam("id") Long id, byte[] content, @Context HttpServletRequest httpServletRequest) throws SQLException {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, httpServletRequest);

        // A Content-Type that byHttpMediaType does not recognise gives null and so a 415 reply.
        Log.LogMediaType mediaType = Log.LogMediaType.byHttpMediaType(httpServletRequest.getContentType());
        if (mediaType == null) {
            LOG.error("appendStringContent call for UNSUPPORTED_MEDIA_TYPE: \"" + httpServletRequest.getContentType() + "\"");
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        }
        // The assert runs only when the JVM has assertions enabled; otherwise nothing checks the
        // mapping here.
        assert(mediaType.equals(Log.LogMediaType.BINARY));

        InputStream appendedIS = new ByteArrayInputStream(content);
        // The body is passed as a stream together with the BINARY type name; a result of 0 rows
        // means nothing was appended and the caller gets 400.
        int rowsChanged = logDAO.appendContent(id, appendedIS, Log.LogMediaType.BINARY.name());
        if (rowsChanged == 0) {
            LOG.error("Could not append binary content to log " + id);

            // The log is read again only at debug level, to record its stored media type and
            // complete flag next to the requested type and so help tell why no row changed.
            if (LOG.isDebugEnabled()) {
                Log log = logDAO.getById(id);
                if (log == null) {
                    LOG.debug("Log is null");
                } else {
                    LOG.debug("request.mediaType=" + Log.LogMediaType.BINARY.name() + " log.mediaType=" + log.getMediaType() + " log.complete=" + log.isComplete());
                }
            }

            throw new WebApplicationException("Could not append content to log " + id, Response.Status.BAD_REQUEST);
        }

        // Success gives 204 with no body.
        return Response.noContent().build();
    }

    @POST
    @Timed
    @Path("{id}/content")
    @Consumes({MediaType.WILDCARD})
    public Response appendStringContent(@NotNull @PathParam("id") Long id, String content, @Context HttpServletRequest httpServletRequest) throws SQLException {
        configuration.assureAccessAllowed(FedmonWebApiServiceConfiguration.Access.CREATE_TASK_AND_RESULT, httpServletRequest);

        Log.LogMediaType mediaType = Log.LogMediaType.byHttpMediaType(httpServletRequest.getContentType());
        if (mediaType == null) {
            LOG.error("appendStringContent call for UNSUPPORTED_MEDIA_TYPE: \"" + httpServletRequest.getContentType() + "\"");
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        }
        assert(!mediaType.equals(Log.LogMediaType.BINARY));

        // The String is encoded again as UTF-8 bytes before being stored, whatever charset the
        // request declared.
        InputStream contentIS = new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8")));
        // Unlike the binary path, the media type name passed on comes from the request header,
        // such as TEXT for text/plain.
        int rowsChanged = logDAO.appendContent(id, contentIS, mediaType.name());
        if (rowsChanged == 0) {
            LOG.error("Could not append String content to log " + id);

            if (LOG.isDebugEnabled()) {
                Log log = logDAO.getById(id);
                if (log == null) {
                    LOG.debug("Log is null");
                } else {
                    LOG.debug("request.mediaType=" + mediaType.name() + " log.mediaType=" + log.getMediaType() + " log.complete=" + log.isComplete());
                }
            }

            throw new WebApplicationException("Could not append content to log " + id, Response.Status.BAD_REQUEST);
        }

        return Response.noContent().build();
    }

}
