package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the federation client library's GENI Aggregate Manager API v2 client (the calls a
 * scan makes: GetVersion and ListResources).
 */
public class AggregateManager2 extends AbstractGeniAggregateManager {

    /**
     * The logger and preferences are only held by callers; this stand-in reads neither.
     */
    public AggregateManager2(Logger logger, JFedPreferences jFedPreferences) {
    }

    /**
     * The processed value of a GetVersion reply. Callers read the raw reply only, so it holds
     * nothing.
     */
    public static class VersionInfo {
    }

    /**
     * GetVersion without options, as every API version understands it.
     */
    public AggregateManagerReply<VersionInfo> getVersion(JFedConnection connection) throws JFedException {
        return new AggregateManagerReply<>(executeXmlRpc(connection, "GetVersion", new Vector<>()), null);
    }

    /**
     * ListResources(credential documents, options) for the advertisement; the reply's value is
     * the decompressed RSpec. Callers give no slice URN and no extra options.
     */
    public AggregateManagerReply<String> listResources(JFedConnection connection, List<AnyCredential> credentials,
                                                       String rspecType, String rspecVersion, boolean available, boolean compressed,
                                                       String sliceUrn, Map<String, Object> extraOptions) throws JFedException {
        Vector<Object> credentialDocuments = new Vector<>();
        for (AnyCredential c : credentials)
            credentialDocuments.add(c.getCredentialXml());
        Vector<Object> params = new Vector<>();
        params.add(credentialDocuments);
        params.add(listResourcesOptions(rspecType, rspecVersion, available, compressed));
        Hashtable<String, Object> raw = executeXmlRpc(connection, "ListResources", params);
        return new AggregateManagerReply<>(raw, rspecOf(raw));
    }
}
