package be.zalbera.ilabt.jfed.lowlevel.connection;

/**
 * Stand-in for the federation client library's factory of connection builders.
 */
public class BasicConnectionBuilderFactory {
    public ConnectionBuilder createConnectionBuilder() {
        return new ConnectionBuilder();
    }
}
