/*
 * Answers GET /guiconfig with the jFed experimenter GUI configuration that fits the calling
 * client, as described by query parameters bound into AnnotatedUserInfoBuilder. The request's
 * builder is wrapped in a CacheKey and looked up in a small expiring cache. On a miss the loader
 * runs uncachedGet, which merges the "extra" ids with the config sets the DAO maps to the user's
 * URN authority. It then asks the DAO for the combined config, adds URIs and returns a minimized
 * copy. Because the class is a singleton, one cache is shared by all requests.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedExperimenterGuiConfigDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfoBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import jersey.repackaged.com.google.common.cache.CacheBuilder;
import jersey.repackaged.com.google.common.cache.CacheLoader;
import jersey.repackaged.com.google.common.cache.LoadingCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/guiconfig")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class JFedExperimenterGuiConfigResource {
    private final static Logger LOG = LoggerFactory.getLogger(JFedExperimenterGuiConfigResource.class);

    @Context
    UriInfo uriInfo;
    private final JFedExperimenterGuiConfigDao jFedExperimenterGuiConfigDao;
    private final GuiConfigSetDao guiConfigSetDao;
    private final ResourceClassDao resourceClassDao;
    private final ResourceDao resourceDao;
    private final FedmonWebApiServiceConfiguration configuration;


    /**
     * Keys the cache by URN authority and the extra list only. The version fields and the rest of
     * the URN are not part of equality, so clients that differ only there share one cached config,
     * built from whichever builder caused the load.
     */
    private static class CacheKey {
        private final String userTld;
        private final List<String> extra;

        private UserInfoBuilder userInfoBuilder;

        public CacheKey(UserInfoBuilder userInfo) {
            // When parse yields null, userTld is null, and equals and hashCode treat two null
            // authorities as equal.
            GeniUrn urn = GeniUrn.parse(userInfo.getUrn());
            this.userTld = urn == null ? null : urn.getEncodedTopLevelAuthority();
            // extra is a List, so order counts: extra "a,b" and "b,a" are different keys, even
            // though uncachedGet later sorts both into the same set of ids.
            this.extra = userInfo.getExtra();

            userInfoBuilder = userInfo;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (extra != null ? !extra.equals(cacheKey.extra) : cacheKey.extra != null) return false;
            if (userTld != null ? !userTld.equals(cacheKey.userTld) : cacheKey.userTld != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = userTld != null ? userTld.hashCode() : 0;
            result = 31 * result + (extra != null ? extra.hashCode() : 0);
            return result;
        }

        public UserInfoBuilder getUserInfoBuilder() {
            return userInfoBuilder;
        }
    }

    /**
     * Holds at most 10 configs, each dropped 10 minutes after it was loaded, so a served config is
     * at most that old. A miss calls uncachedGet with the builder stored in the key.
     */
    LoadingCache<CacheKey, JFedExperimenterGuiConfig> guiConfigs = CacheBuilder.newBuilder()
            .maximumSize(10)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(
                new CacheLoader<CacheKey, JFedExperimenterGuiConfig>() {
                    @Override
                    public JFedExperimenterGuiConfig load(CacheKey key) {
                        return JFedExperimenterGuiConfigResource.this.uncachedGet(key.getUserInfoBuilder());
                    }
                });

    public JFedExperimenterGuiConfigResource(JFedExperimenterGuiConfigDao jFedExperimenterGuiConfigDao, GuiConfigSetDao guiConfigSetDao, ResourceClassDao resourceClassDao, ResourceDao resourceDao, FedmonWebApiServiceConfiguration configuration) {
        this.jFedExperimenterGuiConfigDao = jFedExperimenterGuiConfigDao;
        this.guiConfigSetDao = guiConfigSetDao;
        this.resourceClassDao = resourceClassDao;
        this.resourceDao = resourceDao;
        this.configuration = configuration;
    }

    public static class AnnotatedUserInfoBuilder extends UserInfoBuilder {
        public AnnotatedUserInfoBuilder() {
           super();
        }

        public AnnotatedUserInfoBuilder(UserInfo orig) {
            super(orig);
        }

        @Override
        @QueryParam("userurn")
        public AnnotatedUserInfoBuilder setUrn(String urn) {
            return (AnnotatedUserInfoBuilder)super.setUrn(urn);
        }

        @Override
        @QueryParam("extra")
        public AnnotatedUserInfoBuilder setExtraFromCsvString(String extraCsv) {
            return (AnnotatedUserInfoBuilder)super.setExtraFromCsvString(extraCsv);
        }

        @Override
        @QueryParam("version-jfed")
        public AnnotatedUserInfoBuilder setVersionJFed(String versionJFed) {
            return (AnnotatedUserInfoBuilder)super.setVersionJFed(versionJFed);
        }

        @Override
        @QueryParam("version-java")
        public AnnotatedUserInfoBuilder setVersionJava(String versionJava) {
            return (AnnotatedUserInfoBuilder)super.setVersionJava(versionJava);
        }

        @Override
        @QueryParam("version-java-vendor")
        public AnnotatedUserInfoBuilder setVersionJavaVendor(String versionJavaVendor) {
            return (AnnotatedUserInfoBuilder)super.setVersionJavaVendor(versionJavaVendor);
        }

        @Override
        @QueryParam("version-java-spec")
        public AnnotatedUserInfoBuilder setVersionJavaSpec(String versionJavaSpec) {
            return (AnnotatedUserInfoBuilder)super.setVersionJavaSpec(versionJavaSpec);
        }

        @Override
        @QueryParam("version-os")
        public AnnotatedUserInfoBuilder setVersionOs(String versionOs) {
            return (AnnotatedUserInfoBuilder)super.setVersionOs(versionOs);
        }

        @Override
        @QueryParam("version-arch")
        public AnnotatedUserInfoBuilder setVersionArch(String versionArch) {
            return (AnnotatedUserInfoBuilder)super.setVersionArch(versionArch);
        }
    }

    @GET
    @Timed
    public JFedExperimenterGuiConfig get(@BeanParam AnnotatedUserInfoBuilder userInfoBuilder) {
        // A new key is made on every request but compares by value, so repeat requests hit the
        // cache. getUnchecked rethrows a runtime failure inside the loader wrapped in Guava's
        // UncheckedExecutionException.
        return guiConfigs.getUnchecked(new CacheKey(userInfoBuilder));
    }


    /**
     * Does the full lookup without the cache, so each call reaches the DAO. The cache loader also
     * calls this method, passing the builder stored in the key.
     */
    public JFedExperimenterGuiConfig uncachedGet(UserInfoBuilder userInfoBuilder) {
        UserInfo userInfo = userInfoBuilder.create();

        Collection<String> guiConfigSetIds = userInfoToGuiConfigSetIds(userInfo);

        LOG.debug("JFedExperimenterGuiConfig GET UserInfo translates to config sets: " + guiConfigSetIds);

        JFedExperimenterGuiConfigBuilder resBuilder = jFedExperimenterGuiConfigDao.getConfig(guiConfigSetIds);

        // Runs before createMinimized, so the result is built from the builder after its URIs are
        // set; the return value is not used.
        configuration.getUriTool().setUriRecursive(resBuilder);

        return resBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBED_ONLY_CHILDREN);
    }

    /**
     * Returns a sorted set without duplicates, filled first with the extra ids and then with the
     * ids the DAO maps to the user's authority. Example: extra [b, a] and authority sets [a, c]
     * give [a, b, c].
     */
    private Collection<String> userInfoToGuiConfigSetIds(UserInfo userInfo) {
        Set<String> res = new TreeSet<>();
        if (userInfo.getExtra() != null) {
            res.addAll(userInfo.getExtra());
        }

        GeniUrn
        userUrn = GeniUrn.parse(userInfo.getUrn());
        if (userUrn != null) {
            // Looks up by the authority without its sub-authority, a different form from the
            // getEncodedTopLevelAuthority value that CacheKey uses.
            String tla = userUrn.getEncodedTopLevelAuthority_withoutSubAuth();
            Collection<String> configSetsFromUserUrn = jFedExperimenterGuiConfigDao.getGuiConfigSetIdFromUserUrn(tla);
            // The DAO is expected to return a collection, not null. An empty one only logs a
            // warning, and the request goes on with the extra ids alone.
            assert configSetsFromUserUrn != null;
            if (configSetsFromUserUrn.isEmpty()) {
                LOG.warn("No configset found for user of authority \"" + tla + "\": " + userUrn);
            }
            res.addAll(configSetsFromUserUrn);
        } else {
            // Without a parseable user URN, only the extra ids are used, after this warning.
            LOG.warn("JFedExperimenterGuiConfig get request without user URN");
        }

        return res;
    }

}
