/*
 * Builds the GUI configuration for a set of config set ids from a PostgreSQL database through
 * JDBI. One query loads the resource classes with their linked resources, and another loads the
 * config set rows with their server lists and JSON columns. getConfig runs both in one transaction
 * and merges the config sets into a single builder. The ids are sent to each query as one
 * comma-joined string that the SQL splits back into an array, so an id must not contain a comma.
 * Related servers and resource classes are objects holding only their id, built by the static idTo
 * helpers.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSetBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.ResultIterator;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JFedExperimenterGuiConfigDao implements GetHandle {
    private static final Logger LOG = LoggerFactory.getLogger(JFedExperimenterGuiConfigDao.class);

    /**
     * Find all ResourceClasses for the given config sets, each with their resources.<br/>
     * The <code>resourceclass_resource_map</code> table links a ResourceClass to a Resource.
     */
    public List<ResourceClassBuilder> findResourceClassByUserConfigSet(Collection<String> guiConfigSetIds) {
        String resourceClassColumns = "rc.id AS resourceclass$id, rc.image_url, rc.image_id, rc.hrn, rc.visible_in_toolbox, rc.draggable_from_toolbox, rc.parent_id, rc.instantiate_as_id," +
                "array_to_string(rc.default_resource_id, ',') AS default_resource_id_csv"; //prefix "resourceclass$". Not a solution for calc columns :(
        // Aliasing r.id as resource$id keeps it apart from rc.id in the row map, whose keys are
        // the column labels of the SELECT.
        String resourceColumns = "r.id AS resource$id, r.server_id, r.rspec_element_name, r.layer3, \n" +
                "r.require_fixed_node_assignment, r.require_disk_image, r.require_hardware_type, \n" +
                "r.allow_fixed_node_assignment, r.allow_disk_image, r.allow_hardware_type, \n" +
                "r.exclusive, r.allow_modify_exclusive, \n" +
                "r.sliver_type, r.hardware_type, r.disk_image, r.component_urn";

        // "&&" is the array overlap test: the class belongs to at least one requested set. Only
        // mapping rows of one of them are joined, so a class without such rows is still listed.
        // The same bound parameter is used in both places. DISTINCT keeps one row for a resource
        // that is mapped to the class in several requested sets.
        String queryString = "SELECT DISTINCT " + resourceClassColumns + ",\n         " + resourceColumns + "\n" +
                " FROM resourceclass rc\n" +
                " LEFT JOIN resourceclass_resource_map map ON rc.id = map.resourceclass_id \n" +
                "    AND map.configset_id = ANY(string_to_array(#guiConfigSetsCsv, ',')::text[]) \n" +
                " LEFT JOIN resource r ON r.id = map.resource_id \n" +
                " WHERE rc.configset_id && string_to_array(#guiConfigSetsCsv, ',')::text[]";

        Handle h = getHandle();
        Query<Map<String, Object>> query = h.createQuery(queryString);
        // JDBI's HashPrefixStatementRewriter treats #name as a named parameter, which is the
        // syntax the query text uses instead of the default colon form.
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        // Example: ids ["a", "b"] become "a,b", which string_to_array turns back into {a,b}; an id
        // containing a comma would be split into two ids.
        String guiConfigSetsCsv = guiConfigSetIds.stream().collect(Collectors.joining(","));
        query = query.bind("guiConfigSetsCsv", guiConfigSetsCsv);

        //key is resourceclass id.
        //Values will also contain all the resources.
        //The result of query will contain multiple lines for each resourceclass.
        //They are merged using a map.
        Map<String, ResourceClassBuilder> resourceClassBuilderById = new TreeMap<>();

        // Each row is one class and resource pair, or one class with null resource columns when
        // the LEFT JOINs find no mapping for it.
        ResultIterator<Map<String, Object>> it = query.iterator();
        while (it.hasNext()) {
            Map<String, Object> row = it.next();

            // The $-prefixed aliases from the SELECT are used here because both tables have an id
            // column.
            String resourceClassId = DaoCommon.rowString(row, "resourceclass$id");
            Integer resourceId = DaoCommon.rowInteger(row, "resource$id");

            // Checked only when assertions are enabled; rc.id comes from the FROM table, not from
            // a joined one.
            assert resourceClassId != null;

            ResourceClassBuilder resourceClass = resourceClassBuilderById.get(resourceClassId);
            // Class fields are read from the first row seen for that id only; later rows of the
            // same class repeat them and only add resources.
            if(resourceClass == null) {
                resourceClass = new ResourceClassBuilder();
                resourceClass.setId(resourceClassId);
                resourceClass.setImageId(DaoCommon.rowString(row, "image_id"));
                resourceClass.setImageUrl(DaoCommon.rowString(row, "image_url"));
                // parent_id and instantiate_as_id become ResourceClass objects holding only the
                // id, or null when the column is null.
                resourceClass.setInstantiateAs(idToResourceClass(DaoCommon.rowString(row, "instantiate_as_id")));
                resourceClass.setParent(idToResourceClass(DaoCommon.rowString(row, "parent_id")));
                resourceClass.setHrn(DaoCommon.rowString(row, "hrn"));
                resourceClass.setVisibleInToolbox(DaoCommon.rowBoolean(row, "visible_in_toolbox"));
                resourceClass.setDraggableFromToolbox(DaoCommon.rowBoolean(row, "draggable_from_toolbox"));

                resourceClassBuilderById.put(resourceClassId, resourceClass);
            }

            // Read on every row of the class, but used only when the row carries a resource.
            List<Integer> defaultResourceIds = DaoCommon.rowIntegerArray(row, "default_resource_id_csv");

            //set resource
            if(resourceId != null) {
                // Reached only for rows where the joins found a resource, so a class with no
                // mapping in the requested sets gets nothing from its row.
                ResourceBuilder resource = new ResourceBuilder();

                resource.setId(resourceId);
                resource.setRspecElementName(DaoCommon.rowString(row, "rspec_element_name"));
                resource.setComponentUrn(DaoCommon.rowString(row, "component_urn"));
                resource.setDiskImage(DaoCommon.rowString(row, "disk_image"));
                resource.setSliverType(DaoCommon.rowString(row, "sliver_type"));
                resource.setHardwareType(DaoCommon.rowString(row, "hardware_type"));
                resource.setDefaultExclusive(DaoCommon.rowBoolean(row, "exclusive"));
                resource.setAllowModifyExclusive(DaoCommon.rowBoolean(row, "allow_modify_exclusive"));

                resource.setLayer3 (DaoCommon.rowBoolean(row, "layer3"));
                resource.setRequireFixedNodeAssignment (DaoCommon.rowBoolean(row, "require_fixed_node_assignment"));
                resource.setRequireDiskImage (DaoCommon.rowBoolean(row, "require_disk_image"));
                resource.setRequireHardwareType (DaoCommon.rowBoolean(row, "require_hardware_type"));
                resource.setAllowFixedNodeAssignment (DaoCommon.rowBoolean(row, "allow_fixed_node_assignment"));
                resource.setAllowDiskImage (DaoCommon.rowBoolean(row, "allow_disk_image"));
                resource.setAllowHardwareType (DaoCommon.rowBoolean(row, "allow_hardware_type"));

                // The server is an object holding only its id; a null server_id gives a null
                // server.
                resource.setServer(idToServer(DaoCommon.rowInteger(row, "server_id")));

                // Added once per joined row; the query gives one row per resource of the class.
                resourceClass.addResourceBuilder(resource);
                // A resource is also a default when its id is in the default_resource_id array of
                // the class, for example {3,7} marks resources 3 and 7 but not 5. A default id
                // whose resource is not mapped in the requested sets adds nothing.
                if(defaultResourceIds != null && defaultResourceIds.contains(resourceId))
                    resourceClass.addDefaultResourceBuilder(resource);
            }
        }

        return new ArrayList<ResourceClassBuilder>(resourceClassBuilderById.values());
    }

    /**
     * Get all GuiConfigSets with the given ids from the DB.
     */
    public List<GuiConfigSet> getUserConfigSets(Collection<String> guiConfigSetIds) {
        // Array columns are flattened to CSV and JSON columns are cast to text, so each arrives as
        // a plain string. There is no ORDER BY, so rows come in no set order.
        String queryString = "SELECT id,\n" +
                "         array_to_string(bindable_servers_id, ',') AS bindable_servers_csv,\n" +
                "         array_to_string(hide_servers_id, ',') AS hide_servers_csv, \n" +
                "         flags::text AS flags_text, \n" +
                "         gts::text AS gts_json_text, \n" +
                "         triggered_messages::text AS triggered_messages_json_text \n" +
                " FROM configset\n" +
                " WHERE id = ANY(string_to_array(#guiConfigSetsCsv, ','))";

        Handle h = getHandle();
        Query<Map<String, Object>> query = h.createQuery(queryString);
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        String guiConfigSetsCsv = guiConfigSetIds.stream().collect(Collectors.joining(","));
        query = query.bind("guiConfigSetsCsv", guiConfigSetsCsv);

        List<GuiConfigSet> res = new ArrayList<>();

        ResultIterator<Map<String, Object>> it = query.iterator();
        while (it.hasNext()) {
            Map<String, Object> row = it.next();
            String id = DaoCommon.rowString(row, "id");

            // A null array column gives a null list, which is passed to the builder as is.
            List<Server> bindableServers = idToServer(DaoCommon.rowIntegerArray(row, "bindable_servers_csv"));
            List<Server> hideServers = idToServer(DaoCommon.rowIntegerArray(row, "hide_servers_csv"));

            String flagsStr = DaoCommon.rowString(row, "flags_text");
            String gtsJsonStr = DaoCommon.rowString(row, "gts_json_text");
            String triggeredMessagesJsonStr = DaoCommon.rowString(row, "triggered_messages_json_text");

            GuiConfigSetBuilder guiConfigSetBuilder = new GuiConfigSetBuilder();
            guiConfigSetBuilder.setId(id);
            guiConfigSetBuilder.setBindableServers(bindableServers);
            guiConfigSetBuilder.setHideServers(hideServers);

            // Each JSON column is optional: a null column leaves that property unset. JSON that
            // does not parse is logged and skipped, and fails hard only when assertions are
            // enabled.
            if(flagsStr != null) {
                try {
                    // Parsed into a raw Map with a new ObjectMapper on each call; for example
                    // {"a":true} gives key a with Boolean true.
                    Map<String, Object> flagsJson = new ObjectMapper().readValue(flagsStr, Map.class);
                    guiConfigSetBuilder.setFlags(flagsJson);
                } catch (IOException e) {
                    LOG.error("Error parsing flag JSON in DB. \"" + flagsStr + "\"");
                    assert false;
                }
            }
            if(gtsJsonStr != null) {
                try {
                    GtsConfig gtsConfig = new ObjectMapper().readValue(gtsJsonStr, GtsConfig.class);
                    guiConfigSetBuilder.setGtsConfig(gtsConfig);
                } catch (IOException e) {
                    LOG.error("Error parsing gts JSON in DB. \"" + gtsJsonStr + "\"", e);
                    assert false;
                }
            }
            if(triggeredMessagesJsonStr != null) {
                try {
                    // The TypeReference keeps the element type, so Jackson builds TriggeredMessage
                    // objects instead of maps.
                    List<TriggeredMessage> triggeredMessages = new ObjectMapper().readValue(triggeredMessagesJsonStr, new TypeReference<List<TriggeredMessage>>(){});
                    guiConfigSetBuilder.setTriggeredMessages(triggeredMessages);
                } catch (IOException e) {
                    LOG.error("Error parsing gts JSON in DB. \"" + triggeredMessagesJsonStr + "\"", e);
                    assert false;
                }
            }

            // One GuiConfigSet per row; a requested id that has no configset row is absent from
            // the result.
            res.add(guiConfigSetBuilder.create());
        }
        return res;
    }

    /**
     * JDBI generates the body; the result holds one config set id for each mapping row whose
     * urn_tla matches.
     */
    @SqlQuery("SELECT configset_id FROM userurn_configset_map WHERE urn_tla = :userUrnTla")
    public abstract Collection<String> getGuiConfigSetIdFromUserUrn(
            @NotNull @Bind("userUrnTla") String userUrnTla
    );

    @Transaction
    public JFedExperimenterGuiConfigBuilder getConfig(Collection<String> guiConfigSetIds) {
        List<ResourceClassBuilder> resourceClasses = this.findResourceClassByUserConfigSet(guiConfigSetIds);

        List<GuiConfigSet> guiConfigSets = this.getUserConfigSets(guiConfigSetIds);

        //global user settings.
        Set<Server> bindableServers = new HashSet<>();
        // Server lists are a union over all sets; duplicates collapse according to Server equals
        // and hashCode.
        Set<Server> hideServers = new HashSet<>();

        // Flags are merged key by key: a key present in several sets ends with the value of the
        // last set iterated. That order follows the unsorted rows from getUserConfigSets.
        Map<String, Object> mergedFlags = new TreeMap<>();
        GtsConfig gtsConfig = null;
        List<TriggeredMessage> triggeredMessages = null;

        for(GuiConfigSet guiConfigSet : guiConfigSets) {
            assert(guiConfigSet != null);
            if(guiConfigSet.getBindableServers() != null)
                bindableServers.addAll(guiConfigSet.getBindableServers());
            if(guiConfigSet.getHideServers() != null)
                hideServers.addAll(guiConfigSet.getHideServers());

            if(guiConfigSet.getFlags() != null)
                mergedFlags.putAll(guiConfigSet.getFlags());
            if(guiConfigSet.getGtsConfig() != null) {
                // At most one set may carry a GTS config, and the same holds for triggered
                // messages below; without assertions a later one replaces the earlier.
                assert(gtsConfig == null); //only one allowed
                gtsConfig = guiConfigSet.getGtsConfig();
            }
            if(guiConfigSet.getTriggeredMessages() != null) {
                assert(triggeredMessages == null); //only one allowed
                triggeredMessages = guiConfigSet.getTriggeredMessages();
            }

        }

        JFedExperimenterGuiConfigBuilder resBuilder = new JFedExperimenterGuiConfigBuilder();

        // Empty merged values are not set on the builder, so an empty union is treated the same as
        // no data.
        if(!bindableServers.isEmpty())
            resBuilder.setBindableServers(new ArrayList<>(bindableServers));
        if(!hideServers.isEmpty())
            resBuilder.setHideServers(new ArrayList<>(hideServers));
        if(!mergedFlags.isEmpty())
            resBuilder.setFlags(mergedFlags);
        if(gtsConfig != null)
            resBuilder.setGtsConfig(gtsConfig);
        if(triggeredMessages != null)
            resBuilder.setTriggeredMessages(triggeredMessages);

        // Resource classes are always set, even when the list is empty.
        resBuilder.setResourceClassBuilders(resourceClasses);

        return resBuilder;
    }


    //------------------------------------

    /**
     * Converts all Integer resourceIds to Resource objects containing only the id.
     */
    private static List<Resource> idToResource(List<Integer> resourceIds) {
        if(resourceIds == null)
            return null;
        // Maps each id in order through the single-id overload, so a null entry stays null at the
        // same position in the result.
        return resourceIds.stream().map((i) -> idToResource(i)).collect(Collectors.toList());
    }

    /**
     * Converts Integer resourceId to a Resource object containing only the id.
     */
    private static Resource idToResource(Integer resourceId) {
        if(resourceId == null)
            return null;
        return new ResourceBuilder().setId(resourceId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }

    /**
     * Converts all Integer serverIds to Server objects containing only the id.
     */
    private static List<Server> idToServer(List<Integer> serverIds) {
        if(serverIds == null)
            return null;
        // Keeps list order and null entries in the same way as the resource variant.
        return serverIds.stream().map((i) -> idToServer(i)).collect(Collectors.toList());
    }

    /**
     * Converts Integer serverId to a Server object containing only the id.
     */
    private static Server idToServer(Integer serverId) {
        if(serverId == null)
            return null;
        return new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }

    /**
     * Converts all Strings resourceClassIds to ResourceClass objects containing only the id.
     */
    private static List<ResourceClass> idToResourceClass(List<String> resourceClassIds) {
        if(resourceClassIds == null)
            return null;
        // Keeps list order and null entries in the same way as the other list helpers.
        return resourceClassIds.stream().map((i) -> idToResourceClass(i)).collect(Collectors.toList());
    }

    /**
     * Converts String resourceClassId to a ResourceClass object containing only the id.
     */
    private static ResourceClass idToResourceClass(String resourceClassId) {
        if(resourceClassId == null)
            return null;
        return new ResourceClassBuilder().setId(resourceClassId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
}
