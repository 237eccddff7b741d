/*
 * A member authority service is preferred: all services are scanned for one before any slice
 * authority is tried, and only the first match of either kind is called. The userUrn argument
 * names the user only in the get_credentials call, while the connection always authenticates as
 * the logged-in user. A reply whose code is not success, or a malformed service URL, ends the
 * lookup with a JFedException, with no fallback to the next service.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicConnectionBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionBuilder;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the federation client library's wrapper that picks the API of the logged-in user's
 * authority by itself: it asks the services of the user's authority server for the user's
 * credential, over HTTPS with the user's certificate. A GENI Clearinghouse member authority is
 * asked with get_credentials, a ProtoGENI slice authority with GetCredential.
 */
public class AutomaticUserAndSliceApiWrapper implements UserAndSliceApiWrapper {
    private final GeniUserProvider geniUserProvider;
    private final BasicConnectionBuilderFactory connectionBuilderFactory = new BasicConnectionBuilderFactory();

    private AutomaticUserAndSliceApiWrapper(GeniUserProvider geniUserProvider) {
        this.geniUserProvider = geniUserProvider;
    }

    public static class BasicAutomaticUserAndSliceApiWrapperFactory {
        private final GeniUserProvider geniUserProvider;

        /**
         * The logger, connection provider and preferences are held by the library's own wrapper;
         * this stand-in builds its connections itself and needs only the user.
         */
        public BasicAutomaticUserAndSliceApiWrapperFactory(Logger logger, GeniUserProvider geniUserProvider,
                                                           JFedConnectionProvider connectionProvider, JFedPreferences jFedPreferences) {
            this.geniUserProvider = geniUserProvider;
        }

        public UserAndSliceApiWrapper create() {
            return new AutomaticUserAndSliceApiWrapper(geniUserProvider);
        }
    }

    @Override
    public List<AnyCredential> getUserCredentials(Logger logger, GeniUrn userUrn) throws JFedException {
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        Server authority = user.getUserAuthorityServer();
        List<AnyCredential> res = new ArrayList<>();
        for (Service service : authority.getServices()) {
            if (isApi(service, ApiInfo.ApiName.GENI_CH_MA)) {
                Vector<Object> params = new Vector<>();
                params.add(userUrn.toString());
                params.add(new Vector<>());
                params.add(new Hashtable<>());
                for (Object c : (Collection<?>) call(user, authority, service, "get_credentials", params)) {
                    Map<?, ?> cred = (Map<?, ?>) c;
                    res.add(new AnyCredential((String) cred.get("geni_value"), (String) cred.get("geni_type"), String.valueOf(cred.get("geni_version"))));
                }
                return res;
            }
        }
        for (Service service : authority.getServices()) {
            if (isApi(service, ApiInfo.ApiName.PROTOGENI_SA)) {
                res.add(new AnyCredential((String) call(user, authority, service, "GetCredential", new Vector<>()), "geni_sfa", "3"));
                return res;
            }
        }
        throw new JFedException("The authority of user " + userUrn + " offers no member or slice authority service");
    }

    private static boolean isApi(Service service, ApiInfo.ApiName name) {
        return new ApiInfo.Api(name, 1).getId().equalsIgnoreCase(service.getApi());
    }

    private Object call(GeniUser user, Server authority, Service service, String method, Vector<Object> params) throws JFedException {
        URL url;
        try {
            url = new URL(service.getUrl());
        } catch (MalformedURLException e) {
            throw new JFedException("Invalid URL of the user's authority: " + service.getUrl(), e);
        }
        ConnectionBuilder connectionBuilder = connectionBuilderFactory.createConnectionBuilder();
        connectionBuilder.setUrl(url);
        connectionBuilder.useHttps(new JFedTrustStore(authority), null);
        connectionBuilder.useSslClientAuthentication(user.getCertificateChain(), user.getPrivateKey());
        Hashtable<String, Object> raw = AbstractGeniAggregateManager.executeXmlRpc(connectionBuilder.buildSfaConnection(), method, params);
        if (!AbstractGeniAggregateManager.isSuccess(raw))
            throw new JFedException(method + " at " + url + " failed with code " + raw.get("code") + ": " + raw.get("output"));
        return raw.get("value");
    }
}
