package be.zalbera.ilabt.jfed.lowlevel.connection;

/**
 * Stand-in for the federation client library's shared source of server connections. Callers only
 * hold one and pass it on; the stand-ins build their connections with a ConnectionBuilder.
 */
public interface JFedConnectionProvider {
}
