/*
 * Turns one row of a testbed query into an immutable Testbed for JDBI. Comma-separated category
 * names and category ids are split into two lists that are later paired by position. geni_href is
 * parsed into a URI, and the plain columns are copied into a TestbedBuilder. Columns prefixed
 * proxy$ and organisation$ add a proxy or an id-only organisation only when their id is not NULL.
 * The builder is turned into a Testbed last, after every category has been added.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestbedMapper implements ResultSetMapper<Testbed> {

    private static final Logger LOG = LoggerFactory.getLogger(TestbedMapper.class);

    @Override
    public Testbed map(int index, ResultSet r, StatementContext ctx) throws SQLException {

        // A NULL or blank column gives no categories. Otherwise each comma-separated piece is kept
        // as is, spaces included, so "a, b" yields "a" and " b"; the list from Arrays.asList is
        // fixed-size.
        String categoriesString = r.getString("categories");
        List<String> categoryNames;
        if(categoriesString == null || categoriesString.trim().isEmpty() ){
            categoryNames = Collections.emptyList();
        } else {
            String[] cats = categoriesString.split(",");
            categoryNames = Arrays.asList(cats);
        }

        // Ids must be bare integers between commas: "3,7" gives [3, 7], while "3, 7" makes
        // parseInt throw NumberFormatException on " 7", which aborts mapping of the row.
        String categoryIdsString = r.getString("category_ids");
        List<Integer> categoryIds;
        if(categoryIdsString == null || categoryIdsString.trim().isEmpty() ){
            categoryIds = Collections.emptyList();
        } else {
            String[] catIds = categoryIdsString.split(",");
            categoryIds = new ArrayList<>();
            for(String catIdStr: catIds){
                categoryIds.add(Integer.parseInt(catIdStr));
            }
        }

        String geniHrefString = r.getString("geni_href");
        URI geniUrl = null;
        // A NULL or blank href leaves the URI null. A malformed one is logged with the testbed id
        // and also left null, so a bad href does not stop the row from mapping.
        if(geniHrefString != null && !geniHrefString.trim().isEmpty()){
            try {
                geniUrl = new URI(geniHrefString);
            } catch (URISyntaxException ex) {
                LOG.error("geni_href for testbed \"" + r.getString("id") + "\" is \"" + geniHrefString + "\", which does not parse as a URI");
            }
        } else {
            geniUrl = null;
        }

        TestbedBuilder builder = new TestbedBuilder();
        // getBoolean returns false for a NULL allow_links column, so a missing value reads as
        // links not allowed.
        builder = builder
                .setId(r.getString("id"))
                .setLongName(r.getString("long_name"))
                .setInterfaceUrl(r.getString("iface_url"))
                .setPingHost(r.getString("ping_host"))
                .setInfoUrl(r.getString("info_url"))
                .setHelpUrl(r.getString("help_url"))
                .setDefaultComponentManagerUrn(r.getString("urn"))
                .setOtrsName(r.getString("otrs_name"))
                .setDescription(r.getString("description"))
                .setGeniId(r.getString("geni_id"))
                .setAllowLinks(r.getBoolean("allow_links"))
                .setColor(r.getString("color"))
                .setNodesLocationVisualisationCoordinatesUrl(r.getString("nodes_location_visualisation_coordinates_url"))
                .setNodesLocationVisualisationImageUrl(r.getString("nodes_location_visualisation_image_url"))

                .setGeniHref(geniUrl)
        ;

        // getObject is used for the NULL test because getInt returns 0 for a NULL proxy$id, which
        // would make a missing proxy look like one with id 0.
        Object proxIdObj = r.getObject("proxy$id");
        if(proxIdObj != null) {
            //takes id and converts it to an (incomplete) Proxy object
            ProxyBuilder proxyBuilder = new ProxyBuilder();
            proxyBuilder.setId(r.getInt("proxy$id"));
            proxyBuilder.setName(r.getString("proxy$name"));
            proxyBuilder.setType(r.getString("proxy$type"));
            proxyBuilder.setHostname(r.getString("proxy$hostname"));
            proxyBuilder.setPortRange(r.getString("proxy$port_range"));
            proxyBuilder.setHostKey(r.getString("proxy$host_key"));

            // The testbed gets a one-element proxy list.
            builder.setProxyBuilders(Arrays.asList(proxyBuilder));
        }

        String organisationId = r.getString("organisation$id");
        if(organisationId != null)
            builder.setOrganisation(new OrganisationBuilder().setId(organisationId).create());

        // Names and ids are paired by index, so "a,b" with "3,7" adds (3, "a") and (7, "b"). The
        // assert runs only with assertions enabled. Without it the loop follows the name list, so
        // extra ids are dropped and missing ids throw IndexOutOfBoundsException.
        assert(categoryIds.size() == categoryNames.size());
        for(int i=0; i<categoryNames.size(); i++){
            Integer id = categoryIds.get(i);
            String name = categoryNames.get(i);
            builder = builder.addCategory(id, name);
        }

        return builder.create();
    }

}
