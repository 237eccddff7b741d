/*
 * Reads and writes testbed rows through Jdbi. Two annotated statements bind a Testbed bean's
 * properties for an update and an insert. `query` builds a SELECT over testbed_with_categories,
 * left-joined to proxy, organisation, server and, when deep, service, and adds WHERE clauses only
 * for the filters that are supplied. Each result row is one flattened join, so a testbed repeats
 * once per server or service. Maps keyed by id make sure each testbed, organisation, server and
 * service builder is made only once, and later rows attach to that builder. Finished testbeds come
 * out through their organisation builders, or directly when they have no organisation, and
 * `search`, `findAll` and `findById` are shallow wrappers over `query`.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.ResultIterator;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the SQLObject Dao Object for Testbeds.
 * Jdbi is used.
 */
public abstract class TestbedDao implements GetHandle {

    /**
     * Used for the generated query text and per-row tracing at debug level, and at error level for
     * an unparseable geni_href or a repeated service row.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TestbedDao.class);

    /**
     * Each :name is filled from the bean property of that name, so geni_href needs the URI as a
     * string through geniHrefAsString. allow_links is written exactly as given, so null stays null
     * here, unlike in insert. Categories and the proxy are not written by this statement. Because
     * the method returns void, an id that matches no row passes silently.
     */
    @SqlUpdate("UPDATE testbed \n" +
            "SET iface_url=:interfaceUrl,\n" +
            "    default_urn=:defaultComponentManagerUrn,\n" +
            "    default_server_id=:defaultServerId,\n" +
            "    info_url=:infoUrl,\n" +
            "    long_name=:longName,\n" +
            "    help_url=:helpUrl,\n" +
            "    ping_host=:pingHost,\n" +
            "    otrs_name=:otrsName,\n" +
            "    description=:description,\n" +
            "    geni_id=:geniId,\n" +
            "    geni_href=:geniHrefAsString,\n" +
            "    organisation_id=:organisationId,\n" +
            "    allow_links=:allowLinks,\n" +
            "    color=:color,\n" +
            "    logo=:logo,\n" +
            "    nodes_location_visualisation_coordinates_url=:nodesLocationVisualisationCoordinatesUrl,\n" +
            "    nodes_location_visualisation_image_url=:nodesLocationVisualisationImageUrl\n" +
            "WHERE id=:id")
    public abstract void update(@BindBean Testbed testbed);

    /**
     * The id is supplied by the caller rather than generated. COALESCE turns a null allowLinks
     * into false, so a new row never stores null in allow_links. Columns and values are listed in
     * the same order, with default_server_id moved to the end of both lists.
     */
    @SqlUpdate("INSERT INTO testbed (id, iface_url, default_urn, info_url, long_name, help_url, ping_host, \n" +
            "      otrs_name, description, geni_id, geni_href, organisation_id, allow_links,color,logo, \n" +
            "      nodes_location_visualisation_coordinates_url, nodes_location_visualisation_image_url,\n" +
            "      default_server_id) \n" +
            "VALUES (:id, :interfaceUrl, :defaultComponentManagerUrn, :infoUrl, :longName, :helpUrl, :pingHost, :otrsName, :description, \n" +
            "        :geniId, :geniHrefAsString, :organisationId, COALESCE(:allowLinks, false), :color, :logo, \n" +
            "        :nodesLocationVisualisationCoordinatesUrl, :nodesLocationVisualisationImageUrl,\n" +
            "        :defaultServerId)")
    public abstract void insert(@BindBean Testbed testbed);

    /**
     * Runs a shallow query (deep=false): organisations carry only their id, servers only their id
     * and base URL, and no services are loaded. A null or empty list adds no filter for that
     * field.
     */
    public List<Testbed> search(UriTool uriAdder, List<String> categories, List<String> geniIds, List<String> ids, List<String> urns) {
        return query(uriAdder, categories, geniIds, ids, urns, null, false);
    }

    /**
     * No filters and not deep, so every row of testbed_with_categories comes back in shallow form.
     */
    public List<Testbed> findAll(UriTool uriAdder) {
        return query(uriAdder, null, null, null, null, null, false);
    }

    @Nullable
    public Testbed findById(@Nullable UriTool uriAdder, @Nonnull String id) {
        // Filters only by the single id. An id that is blank after trimming adds no filter at all.
        List<Testbed> res = query(uriAdder, null, null, null, null, id, false);
        // An unknown id yields no rows, so null is returned rather than an exception being thrown.
        if (res.isEmpty())
            return null;
        // Only checked when assertions are enabled; otherwise the first testbed is returned.
        assert res.size() == 1 : "size=" + res.size();
        return res.get(0);
    }

    /**
     * When deep is false, only the ids of the organisation, server and proxy columns and the
     * server base URL are selected, and the service join is left out. Filters left null or empty
     * are ignored. The handle is obtained from getHandle and is closed after all rows have been
     * turned into Testbed objects.
     */
    public List<Testbed> query(
            @Nullable UriTool uriAdder,
            @Nullable List<String> categories,
            @Nullable List<String> geniIds,
            @Nullable List<String> ids,
            @Nullable List<String> urns,
            @Nullable String id,
            boolean deep) {
        // Joined columns are aliased with a prefix such as "server$" or "organisation$" so that
        // their names cannot clash with the testbed's own columns in the row map. The deep block
        // ends with a comma so that the proxy columns can follow either branch. Category arrays
        // are flattened to comma-separated strings and split again when the testbed is built.
        String queryString = "SELECT t.id,\n" +
                "         t.iface_url,t.default_urn,t.info_url,t.long_name,\n" +
                "         t.help_url,t.ping_host,t.otrs_name,\n" +
                "         t.description,t.geni_id,t.geni_href,\n" +
                "         array_to_string(t.categories, ',') AS categories, \n" +
                "         array_to_string(t.category_ids, ',') AS category_ids,\n" +
                "         t.allow_links,t.color,t.logo,\n" +
                "         t.nodes_location_visualisation_coordinates_url,\n" +
                "         t.nodes_location_visualisation_image_url,\n" +
                "         t.default_server_id,\n" +
                "         serve.id AS server$id,\n" +
                "         serve.base_url AS server$base_url,\n" +
                "         o.id AS organisation$id,\n" +
                (deep ?
                        "         o.name AS organisation$name,\n" +
                                "         o.site_url AS organisation$site_url,\n" +
                                "         o.logo_url AS organisation$logo_url,\n" +
                                "         o.coordinates AS organisation$coordinates,\n" +
                                "         serve.name AS server$name,\n" +
                                "         serve.allowed_certificate_alias AS server$allowed_certificate_alias,\n" +
                                "         serve.certificate_chain AS server$certificate_chain,\n" +
                                "         serve.coordinates AS server$coordinates,\n" +
                                "         serve.server_type AS server$server_type,\n" +
                                "         serve.urn_tld AS server$urn_tld,\n" +
                                "         array_to_string(serve.flags, ',') AS server$flags,\n" +
                                "         array_to_string(serve.scs, ',') AS server$scs,\n" +
                                "         array_to_string(serve.user_auth, ',') AS server$user_auth,\n" +
                                "         serve.default_scs AS server$default_scs,\n" +
                                "         serve.default_user_auth AS server$default_user_auth,\n" +
                                "         serve.default_urn AS server$default_urn,\n" +
                                "         serve.default_am AS server$default_am,\n" +
                                "         servi.id AS service$id,\n" +
                                "         servi.api AS service$api,\n" +
                                "         servi.api_version AS service$api_version,\n" +
                                "         servi.urn AS service$urn,\n" +
                                "         servi.url AS service$url, \n"

                        : "") +
                "         p.id AS proxy$id,\n" +
                "         p.name AS proxy$name,\n" +
                "         p.type AS proxy$type,\n" +
                "         p.hostname AS proxy$hostname,\n" +
                "         p.port_range AS proxy$port_range,\n" +
                "         p.host_key AS proxy$host_key\n" +
                " FROM testbed_with_categories t \n" +
                " LEFT JOIN proxy p ON t.proxy_id = p.id \n" +
                " LEFT JOIN organisation o ON t.organisation_id = o.id \n" +
                " LEFT JOIN server serve ON serve.testbed_id = t.id \n" +
                ((deep) ? " LEFT JOIN service servi ON servi.server_id = serve.id \n" : "") +
                "";
        // A filter is active only for a non-null, non-empty list, or for an id that is not blank
        // after trimming.
        boolean searchCats = (categories != null) && !categories.isEmpty();
        boolean searchGeniIds = (geniIds != null) && !geniIds.isEmpty();
        boolean searchIds = (ids != null) && !ids.isEmpty();
        boolean searchUrns = (urns != null) && !urns.isEmpty();
        boolean searchId = (id != null) && !id.trim().isEmpty();

        List<String> whereParts = new ArrayList<>();

        // The placeholder prefix passed here, such as "gid", must be the same one later given to
        // DaoCommon.setVars, or the generated placeholders will be left unbound.
        if (searchGeniIds)
            whereParts.add(DaoCommon.makeWherePart("geni_id", "gid", geniIds.size()));
        if (searchUrns)
            whereParts.add(DaoCommon.makeWherePart("t.default_urn", "urns", urns.size()));
        if (searchIds)
            whereParts.add(DaoCommon.makeWherePart("t.id", "ids", ids.size()));
        // Uses the #name form because the statement is rewritten with HashPrefixStatementRewriter
        // below.
        if (searchId)
            whereParts.add("t.id = #id");
        // The PostgreSQL && operator tests for array overlap: a testbed matches if any of its
        // categories is among the requested names. The ::varchar[] cast gives the bound values the
        // same type as the column.
        if (searchCats)
            whereParts.add("t.categories && ARRAY[" + DaoCommon.makeWherePartList("tbcat", categories.size()) + "]::varchar[]");


        // The joined clause is appended only when it has non-blank text, so a query with no
        // filters has no WHERE clause.
        String where = DaoCommon.joinWhereParts(whereParts);
        if ((where != null) && !where.trim().isEmpty())
            queryString += where;
        LOG.debug("Testbed Query = " + queryString);
        Handle h = getHandle();
        Query<Map<String, Object>> query = h.createQuery(queryString);
        // Needed so that #name placeholders are recognised and bound by name. Without it, "#id"
        // and the generated parts would stay as literal SQL text.
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        // Binding is by name, so the order of these blocks does not have to match the order of the
        // WHERE parts.
        if (searchGeniIds) {
            query = DaoCommon.setVars(query, "gid", geniIds);
        }
        if (searchIds) {
            query = DaoCommon.setVars(query, "ids", ids);
        }
        if (searchUrns) {
            query = DaoCommon.setVars(query, "urns", urns);
        }
        if (searchCats) {
            query = DaoCommon.setVars(query, "tbcat", categories);
        }
        if (searchId) {
            query = query.bind("id", id);
        }

        // nested list (base-list)
        List<Testbed> testbeds = new ArrayList<>();
        // temporary map
        Map<String, OrganisationBuilder> organisationBuildersById = new HashMap<>();
        // Testbeds whose organisation id is null cannot be reached through an organisation
        // builder, so they are kept here and created directly at the end.
        List<TestbedBuilder> noOrganisationTestbedBuilders = new ArrayList<>();
        // more temporary maps
        Map<String, TestbedBuilder> testbedBuildersById = new HashMap<>();
        Map<Integer, ServerBuilder> serverBuildersById = new HashMap<>();
        Map<Integer, ServiceBuilder> serviceBuildersById = new HashMap<>();

        ResultIterator<Map<String, Object>> it = query.iterator();
        while (it.hasNext()) {
            Map<String, Object> row = it.next();
            String organisationId = DaoCommon.rowString(row, "organisation$id");
            String testbedId = DaoCommon.rowString(row, "id");
            Integer serverId = DaoCommon.rowInteger(row, "server$id");
            // service$id is only selected in deep mode, so in shallow mode it is not read and
            // stays null.
            Integer serviceId = (deep) ? DaoCommon.rowInteger(row, "service$id") : null;

            if (testbedId == null)
                throw new RuntimeException("testbed.id may not be NULL");

            // These flags are computed before the row is processed, so they tell whether this row
            // is the first one for each entity.
            boolean existingTestbed = testbedBuildersById.containsKey(testbedId);
            boolean existingServer = (serverId != null) && serverBuildersById.containsKey(serverId);
            boolean existingService = (serviceId != null) && serviceBuildersById.containsKey(serviceId);

            LOG.debug("Processing row with " + organisationId + " " + testbedId + " " + serverId + " " + serviceId);

            TestbedBuilder curTestbedBuilder;
            if (!existingTestbed) { // comes once per testbed: first the Testbed, then its Organisation
                assert testbedId != null;
                LOG.debug("Creating Testbed " + testbedId);
                // Names and ids come from parallel arrays and are paired by position. For example,
                // "a,b" with "3,7" gives category 3 named a and category 7 named b. A non-numeric
                // id makes Integer.parseInt throw.
                String categoriesString = DaoCommon.rowString(row, "categories");
                List<String> categoryNames;
                if ((categoriesString == null) || categoriesString.trim().isEmpty())
                    categoryNames = Collections.emptyList();
                else {
                    String[] cats = categoriesString.split(",");
                    categoryNames = Arrays.asList(cats);
                }

                String categoryIdsString = DaoCommon.rowString(row, "category_ids");
                List<Integer> categoryIds;
                if ((categoryIdsString == null) || categoryIdsString.trim().isEmpty())
                    categoryIds = Collections.emptyList();
                else {
                    String[] catIds = categoryIdsString.split(",");
                    categoryIds = new ArrayList<>();
                    for (String catIdStr : catIds) {
                        categoryIds.add(Integer.parseInt(catIdStr));
                    }
                }


                // A geni_href that is not a valid URI is logged and treated as absent, so one bad
                // value does not make the whole query fail.
                String geniHrefString = DaoCommon.rowString(row, "geni_href");
                URI geniUrl;
                if ((geniHrefString == null ) || (geniHrefString.trim().isEmpty()))  {
                    geniUrl = null;
                } else {
                    try {
                        geniUrl = new URI(geniHrefString);
                    } catch (URISyntaxException e) {
                        LOG.error("geni_href for testbed \"" + DaoCommon.rowString(row, "id") + "\" is \"" + geniHrefString + "\", which does not parse as a URI");
                        geniUrl = null;
                    }
                }

                // The default server builder carries only the id from default_server_id. If that
                // column is null, the first server row of this testbed becomes the default further
                // down.
                curTestbedBuilder = new TestbedBuilder();
                curTestbedBuilder
                        = curTestbedBuilder.setId(DaoCommon.rowString(row, "id"))
                        .setLongName(DaoCommon.rowString(row, "long_name"))
                        .setInterfaceUrl(DaoCommon.rowString(row, "iface_url"))
                        .setPingHost(DaoCommon.rowString(row, "ping_host"))
                        .setInfoUrl(DaoCommon.rowString(row, "info_url"))
                        .setHelpUrl(DaoCommon.rowString(row, "help_url"))
                        .setDefaultComponentManagerUrn(DaoCommon.rowString(row, "default_urn"))
                        .setOtrsName(DaoCommon.rowString(row, "otrs_name"))
                        .setDescription(DaoCommon.rowString(row, "description"))
                        .setGeniId(DaoCommon.rowString(row, "geni_id"))
                        .setAllowLinks(DaoCommon.rowBoolean(row,"allow_links"))
                        .setColor(DaoCommon.rowString(row, "color"))
                        .setLogo(DaoCommon.rowString(row, "logo"))
                        .setNodesLocationVisualisationCoordinatesUrl(DaoCommon.rowString(row, "nodes_location_visualisation_coordinates_url"))
                        .setNodesLocationVisualisationImageUrl(DaoCommon.rowString(row, "nodes_location_visualisation_image_url"))
                        .setGeniHref(geniUrl)
                        .setDefaultServerBuilder(idToServerBuilder(DaoCommon.rowInteger(row,"default_server_id")))
                ;
                testbedBuildersById.put(testbedId, curTestbedBuilder);
                // URIs are only assigned when a UriTool is given; findById may pass null, leaving
                // the builders without URIs.
                if (uriAdder != null)
                    uriAdder.setBuilderUri(curTestbedBuilder, true);

                assert(categoryIds.size() == categoryNames.size());
                for (int i=0; i<categoryNames.size(); i++) {
                    TestbedCategoryBuilder testbedCategoryBuilder = new TestbedCategoryBuilder();
                    testbedCategoryBuilder.setId(categoryIds.get(i));
                    testbedCategoryBuilder.setName(categoryNames.get(i));
                    if (uriAdder != null)
                        uriAdder.setBuilderUri(testbedCategoryBuilder, true);
                    curTestbedBuilder = curTestbedBuilder.addCategory(testbedCategoryBuilder.create());
                }

                // Proxy columns are read only on the testbed's first row, since a single proxy_id
                // joins to at most one proxy. A null proxy$id means the testbed has none.
                if (row.containsKey("proxy$id") && row.get("proxy$id") != null) {
                    ProxyBuilder proxyBuilder = new ProxyBuilder();
                    proxyBuilder.setId(DaoCommon.rowInteger(row, "proxy$id"));
                    proxyBuilder.setName(DaoCommon.rowString(row, "proxy$name"));
                    proxyBuilder.setType(DaoCommon.rowString(row, "proxy$type"));
                    proxyBuilder.setHostname(DaoCommon.rowString(row, "proxy$hostname"));
                    proxyBuilder.setPortRange(DaoCommon.rowString(row, "proxy$port_range"));
                    proxyBuilder.setHostKey(DaoCommon.rowString(row, "proxy$host_key"));
                    if (uriAdder != null)
                        uriAdder.setBuilderUri(proxyBuilder, true);
                    curTestbedBuilder.setProxyBuilders(Arrays.asList(proxyBuilder));

                }

                if (organisationId == null) {
                    LOG.debug("Testbed " + testbedId + " has no Organisation");
                    noOrganisationTestbedBuilders.add(curTestbedBuilder);
                } else {
                    // An organisation's fields come from the first row that mentions it. In
                    // shallow mode only its id is set.
                    OrganisationBuilder organisationBuilder = organisationBuildersById.get(organisationId);
                    if (organisationBuilder == null) {
                        LOG.debug("Creating Organisation " + organisationId);
                        organisationBuilder = new OrganisationBuilder();
                        organisationBuilder.setId(DaoCommon.rowString(row, "organisation$id"));
                        if (deep) {
                            organisationBuilder.setName(DaoCommon.rowString(row, "organisation$name"));
                            organisationBuilder.setLogoUrl(DaoCommon.rowString(row, "organisation$logo_url"));
                            organisationBuilder.setSiteUrl(DaoCommon.rowString(row, "organisation$site_url"));
                            organisationBuilder.setLocation(DaoCommon.toLocation(DaoCommon.rowString(row, "organisation$coordinates")));
                        }
                        organisationBuildersById.put(organisationId, organisationBuilder);
                        if (uriAdder != null)
                            uriAdder.setBuilderUri(organisationBuilder, true);
                    }
                    LOG.debug("Adding Testbed " + testbedId + " to Organisation " + organisationId);
                    // Linking through the organisation builder is how the testbed later reaches
                    // the result list, via organisation.getTestbeds().
                    organisationBuilder.addTestbedBuilder(curTestbedBuilder);
                }
            } else {
                // Later rows of the same testbed only add servers or services to the builder that
                // already exists.
                curTestbedBuilder = testbedBuildersById.get(testbedId);
                assert curTestbedBuilder != null;
            }

            ServerBuilder curServerBuilder;
            // A null server id comes from the LEFT JOIN when the testbed has no server rows.
            if (serverId != null) {
                assert testbedId != null : "server " + serverId + " without testbed";
                assert curTestbedBuilder != null : "testbed without builder for server " + serverId + " testbed " + testbedId;

                if (!existingServer) {
                    LOG.debug("Creating Server " + serverId);
                    curServerBuilder = new ServerBuilder();
                    curServerBuilder.setId(DaoCommon.rowInteger(row, "server$id"));
                    curServerBuilder.setBaseUrl(DaoCommon.rowString(row, "server$base_url"));
                    if (deep) {
                        curServerBuilder.setName(DaoCommon.rowString(row, "server$name"));
                        curServerBuilder.setAllowedCertificateAlias(DaoCommon.rowString(row, "server$allowed_certificate_alias"));
                        curServerBuilder.setCertificateChain(DaoCommon.rowString(row, "server$certificate_chain"));
                        curServerBuilder.setLocation(DaoCommon.toLocation(DaoCommon.rowString(row, "server$coordinates")));
                        curServerBuilder.setServerType(DaoCommon.rowString(row, "server$server_type"));
                        curServerBuilder.setUrnTld(DaoCommon.rowString(row, "server$urn_tld"));
                        curServerBuilder.setFlags(DaoCommon.rowStringArray(row, "server$flags"));
                        curServerBuilder.setScs(idToService(DaoCommon.rowIntegerArray(row, "server$scs")));
                        curServerBuilder.setUserAuth(idToService(DaoCommon.rowIntegerArray(row, "server$user_auth")));
                        curServerBuilder.setDefaultScs(idToService(DaoCommon.rowInteger(row, "server$default_scs")));
                        curServerBuilder.setDefaultUserAuth(idToService(DaoCommon.rowInteger(row, "server$default_user_auth")));
                        curServerBuilder.setDefaultComponentManagerUrn(DaoCommon.rowString(row, "server$default_urn"));
                        // Default AM and service references keep only ids: idToService and
                        // idToServiceBuilder build objects with nothing but the id.
                        curServerBuilder.setDefaultAMServiceBuilder(idToServiceBuilder(DaoCommon.rowInteger(row, "server$default_am")));
                    }
                    serverBuildersById.put(serverId, curServerBuilder);
                    if (uriAdder != null)
                        uriAdder.setUriRecursive(curServerBuilder, true);
                    // This is where the fallback default server is chosen. With no
                    // default_server_id and servers 5 then 9 in row order, server 5 becomes the
                    // default, so the choice follows the order in which the database returns rows.
                    curTestbedBuilder.addServerBuilder(curServerBuilder);
                    if ((curTestbedBuilder.getDefaultServerBuilder() == null) && (curTestbedBuilder.getDefaultServer() == null))
                        curTestbedBuilder.setDefaultServerBuilder(curServerBuilder);
                } else {
                    curServerBuilder = serverBuildersById.get(serverId);
                    assert curServerBuilder != null;
                }
            } else {
                // Without a server, the chained LEFT JOIN gives no service either, which the
                // assertion checks.
                curServerBuilder = null;
                assert serviceId == null : "service " + serviceId + " without server";
            }

            // Services are only present in deep mode, because shallow queries neither join nor
            // select them.
            if (deep && (serviceId != null)) {
                assert serverId != null : "service " + serviceId + " without server";
                assert curServerBuilder != null : "server without builder for service " + serviceId + " server " + serverId;

                if (!existingService) {
                    LOG.debug("Creating Service " + serviceId);
                    ServiceBuilder curServiceBuilder = new ServiceBuilder();
                    curServiceBuilder.setId(DaoCommon.rowInteger(row, "service$id"));
                    curServiceBuilder.setApi(DaoCommon.rowString(row, "service$api"));
                    curServiceBuilder.setApiVersion(DaoCommon.rowString(row, "service$api_version"));
                    curServiceBuilder.setUrn(DaoCommon.rowString(row, "service$urn"));
                    curServiceBuilder.setUrl(DaoCommon.rowString(row, "service$url"));
                    if (uriAdder != null)
                        uriAdder.setBuilderUri(curServiceBuilder, true);

                    // The API name is matched ignoring case. An AM service only fills gaps: a
                    // server whose default URN or default AM already came from its own columns
                    // keeps those values. For example, with server$default_urn null and service
                    // urn X, the server's default URN becomes X, and the first such service
                    // becomes the default AM.
                    if ((curServiceBuilder.getApi() != null)
                            && curServiceBuilder.getApi().equalsIgnoreCase("Geni.AM")) {
                        // If this is am service:

                        // - If urn is set, also set server's default component manager urn if default is still null
                        if ((curServiceBuilder.getUrn() != null)
                                && (curServerBuilder.getDefaultComponentManagerUrn() == null)) {
                            curServerBuilder.setDefaultComponentManagerUrn(curServiceBuilder.getUrn());
                        }

                        // - If dafault AM is not set (not builder or created object): set default AM to this one:
                        if ((curServerBuilder.getDefaultAMService() == null) && (curServerBuilder.getDefaultAMServiceBuilder() == null)) {
                            curServerBuilder.setDefaultAMServiceBuilder(curServiceBuilder);
                        }

                    }

                    // Registering the id means a later row with the same service id takes the else
                    // branch instead of adding the service again.
                    serviceBuildersById.put(serviceId, curServiceBuilder);
                    curServerBuilder.addServiceBuilder(curServiceBuilder);
                } else {
                    // A repeated service id is logged and asserted against, but otherwise the row
                    // is ignored and the first builder stays unchanged.
                    ServiceBuilder curServiceBuilder = serviceBuildersById.get(serviceId);
                    assert curServiceBuilder != null;
                    LOG.error("In the current query, you should never have 2 rows with the same service!");
                    assert false : "In the current query, you should never have 2 rows with the same service!";
                }
            }
        }

        // convert the organisationsBuilders and noOrganisationTestbedBuilders to regular Organisation and Testbed Objects.
        for (OrganisationBuilder organisationBuilder : organisationBuildersById.values()) {
            Organisation organisation = organisationBuilder.create();
            for (Testbed testbed : organisation.getTestbeds()) {
                testbeds.add(testbed);
            }
        }
        for (TestbedBuilder testbedBuilder : noOrganisationTestbedBuilders) {
            testbeds.add(testbedBuilder.create());
        }

        // Closes the handle obtained from getHandle once the row iterator has been read to the end
        // and every result object exists.
        h.close();

        return testbeds;
    }

    /**
     * A null list maps to null. Otherwise each id becomes an ID-only Service in the same order,
     * and a null element becomes a null entry.
     */
    private static List<Service> idToService(List<Integer> serviceIds) {
        if (serviceIds == null)
            return null;
        else {
            return serviceIds.stream().map(i -> idToService(i)).collect(Collectors.toList());
        }
    }

    private static Service idToService(Integer serviceId) {
        if (serviceId == null)
            return null;
        else {
            // A minimized Service with only its id, used as a reference from the server rather
            // than a full service.
            return new ServiceBuilder().setId(serviceId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        }
    }

    /**
     * Gives the server a builder holding only the default AM's id. If an AM service row loaded
     * later is also the default, the full builder does not replace it, because this one is already
     * set.
     */
    private static ServiceBuilder idToServiceBuilder(Integer serviceId) {
        if (serviceId == null)
            return null;
        else {
            return new ServiceBuilder().setId(serviceId);
        }
    }

    /**
     * A placeholder holding only the default server id. Because it is non-null, the first-server
     * fallback in query does not replace it.
     */
    private static ServerBuilder idToServerBuilder(Integer serverId) {
        if (serverId == null)
            return null;
        else {
            return new ServerBuilder().setId(serverId);
        }
    }
}
