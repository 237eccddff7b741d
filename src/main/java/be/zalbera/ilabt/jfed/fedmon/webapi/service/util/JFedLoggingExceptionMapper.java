package be.zalbera.ilabt.jfed.fedmon.webapi.service.util;

import io.dropwizard.jersey.errors.LoggingExceptionMapper;

/**
 * Turns exceptions from the resources into a JSON reply {"code": ..., "message": ...}. A
 * WebApplicationException keeps its status and message (a redirect is passed on as is, a 5xx is
 * also logged). Any other exception is logged with a random id and answered 500 with that id in
 * the message, so a reply can be matched with the log.
 * Registered as an anonymous subclass, so Jersey reads the handled exception type from E.
 */
public abstract class JFedLoggingExceptionMapper<E extends Throwable> extends LoggingExceptionMapper<E> {
}
