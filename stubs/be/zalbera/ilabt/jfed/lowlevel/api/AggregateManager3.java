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
 * Stand-in for the federation client library's GENI Aggregate Manager API v3 client (the call a
 * scan makes: ListResources).
 */
public class AggregateManager3 extends AbstractGeniAggregateManager {

    /**
     * The logger and preferences are only held by callers; this stand-in reads neither.
     */
    public AggregateManager3(Logger logger, JFedPreferences jFedPreferences) {
    }

    /**
     * ListResources(credentials, options), with the credentials as v3 credential structs, for the
     * advertisement; the reply's value is the decompressed RSpec. Callers give no extra options.
     */
    public AggregateManagerReply<String> listResources(JFedConnection connection, List<AnyCredential> credentials,
                                                       String rspecType, String rspecVersion, boolean available, boolean compressed,
                                                       Map<String, Object> extraOptions) throws JFedException {
        Vector<Object> credentialStructs = new Vector<>();
        for (AnyCredential c : credentials) {
            Hashtable<String, Object> struct = new Hashtable<>();
            struct.put("geni_type", c.getType());
            struct.put("geni_version", c.getVersion());
            struct.put("geni_value", c.getCredentialXml());
            credentialStructs.add(struct);
        }
        Vector<Object> params = new Vector<>();
        params.add(credentialStructs);
        params.add(listResourcesOptions(rspecType, rspecVersion, available, compressed));
        Hashtable<String, Object> raw = executeXmlRpc(connection, "ListResources", params);
        return new AggregateManagerReply<>(raw, rspecOf(raw));
    }
}
