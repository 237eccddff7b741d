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

    public AggregateManager2(Logger logger, JFedPreferences jFedPreferences) {
        super(logger, jFedPreferences);
    }

    /**
     * The value of a successful GetVersion reply.
     */
    public static class VersionInfo {
        private final Hashtable<String, Object> versionValue;

        VersionInfo(Hashtable<String, Object> versionValue) {
            this.versionValue = versionValue;
        }

        @Override
        public String toString() {
            return "VersionInfo" + versionValue;
        }
    }

    /**
     * GetVersion without options, as every API version understands it.
     */
    @SuppressWarnings("unchecked")
    public AggregateManagerReply<VersionInfo> getVersion(JFedConnection connection) throws JFedException {
        Hashtable<String, Object> raw = executeXmlRpc(connection, "GetVersion", new Vector<>());
        VersionInfo versionInfo = null;
        if (isSuccess(raw) && raw.get("value") instanceof Hashtable)
            versionInfo = new VersionInfo((Hashtable<String, Object>) raw.get("value"));
        return new AggregateManagerReply<>(raw, versionInfo);
    }

    /**
     * ListResources(credentials, options). The reply's value is the RSpec, decompressed when
     * compression was asked for.
     *
     * @param sliceUrn     null for the advertisement; else the manifest of that slice
     * @param extraOptions more options to send; null for none
     */
    public AggregateManagerReply<String> listResources(JFedConnection connection, List<AnyCredential> credentials,
                                                       String rspecType, String rspecVersion, boolean available, boolean compressed,
                                                       String sliceUrn, Map<String, Object> extraOptions) throws JFedException {
        Hashtable<String, Object> options = listResourcesOptions(rspecType, rspecVersion, available, compressed, extraOptions);
        if (sliceUrn != null)
            options.put("geni_slice_urn", sliceUrn);
        Vector<Object> params = new Vector<>();
        params.add(credentialDocuments(credentials));
        params.add(options);
        Hashtable<String, Object> raw = executeXmlRpc(connection, "ListResources", params);
        String rspec = isSuccess(raw) ? rspecFromListResourcesValue(raw.get("value"), compressed) : null;
        return new AggregateManagerReply<>(raw, rspec);
    }
}
