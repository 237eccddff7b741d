/*
 * Accumulates the parts of a JFedExperimenterGuiConfig and keeps each collection in a TreeSet
 * ordered by the items' IDs. create() turns them into the config, and createMinimized() produces a
 * reduced one. Resource classes can be given either as finished ResourceClass objects or as
 * ResourceClassBuilders, but not both at once, and the builders are only run when a config is
 * created. The static minimize helpers wrap an existing config in a new builder and call
 * createMinimized. Whenever server lists are included in the output, they are reduced to ID_ONLY.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = JFedExperimenterGuiConfig.class)
public class JFedExperimenterGuiConfigBuilder extends BasicLdObjectBuilder<JFedExperimenterGuiConfig> {
    
    private UserInfo user;
    private Map<String, Object> flags;
    private GtsConfig gtsConfig;
    /**
     * resourceClasses and resourceClassBuilders are two alternative sources for the same output
     * list. create() and createMinimized() throw IllegalStateException if both are non-null.
     */
    private Set<ResourceClass> resourceClasses;
    private Set<ResourceClassBuilder> resourceClassBuilders;
    private Set<Server> bindableServers;
    private Set<Server> hideServers;
    private Set<TriggeredMessage> triggeredMessages;
    
    //the sets below are ordered by ID; null items or null IDs are rejected
    private static final Comparator<ResourceClass> RESOURCECLASS_COMPARATOR = new Comparator<ResourceClass>() {
        @Override
        public int compare(ResourceClass r1, ResourceClass r2) {
            if (r1 == null || r2 == null)
                throw new NullPointerException("Cannot compare null ResourceClass");
            if (r1.getId() == null || r2.getId() == null)
                throw new NullPointerException("Cannot compare ResourceClasses with null ID");
            return r1.getId().compareTo(r2.getId());
        }
    };
    
    private static final Comparator<TriggeredMessage> TRIGGERED_MESSAGE_COMPARATOR = new Comparator<TriggeredMessage>() {
        @Override
        public int compare(TriggeredMessage r1, TriggeredMessage r2) {
            if (r1 == null || r2 == null)
                throw new NullPointerException("Cannot compare null TriggeredMessage");
            if (r1.getId() == null || r2.getId() == null)
                throw new NullPointerException("Cannot compare TriggeredMessage with null ID");
            return r1.getId().compareTo(r2.getId());
        }
    };
    
    private static final Comparator<ResourceClassBuilder> RESOURCECLASSBUILDER_COMPARATOR = new Comparator<ResourceClassBuilder>() {
        @Override
        public int compare(ResourceClassBuilder r1, ResourceClassBuilder r2) {
            if (r1 == null || r2 == null)
                throw new NullPointerException("Cannot compare null ResourceClassBuilder");
            if (r1.getId() == null || r2.getId() == null)
                throw new NullPointerException("Cannot compare ResourceClassBuilder with null ID");
            return r1.getId().compareTo(r2.getId());
        }
    };
    
    /**
     * Shared by bindableServers and hideServers. These are separate TreeSets, so one server may be
     * in both.
     */
    private static final Comparator<Server> SERVER_COMPARATOR = new Comparator<Server>() {
        @Override
        public int compare(Server s1, Server s2) {
            if (s1 == null || s2 == null)
                throw new NullPointerException("Cannot compare null Server");
            if (s1.getId() == null || s2.getId() == null)
                throw new NullPointerException("Cannot compare Server with null ID");
            return s1.getId().compareTo(s2.getId());
        }
    };

    public JFedExperimenterGuiConfigBuilder() {}
    
    /**
     * Rebuilds sorted sets from orig's lists, so duplicate IDs in orig collapse to one entry, and
     * a null item or null ID throws NullPointerException here. resourceClassBuilders is set to
     * null because orig only carries finished ResourceClass objects, which keeps create() from
     * seeing both sources. user, flags and gtsConfig are taken by reference.
     */
    public JFedExperimenterGuiConfigBuilder(JFedExperimenterGuiConfig orig){
        super(orig);
        this.user = orig.getUser();
        this.flags = orig.getFlags();
        this.gtsConfig = orig.getGtsConfig();
        this.resourceClassBuilders = null;
        if (orig.getResourceClasses() == null)
            this.resourceClasses = null;
        else {
            this.resourceClasses = new TreeSet<>(RESOURCECLASS_COMPARATOR);
            this.resourceClasses.addAll(orig.getResourceClasses());
        }
        if (orig.getBindableServers() == null)
            this.bindableServers = null;
        else {
            this.bindableServers = new TreeSet<>(SERVER_COMPARATOR);
            this.bindableServers.addAll(orig.getBindableServers());
        }
        if (orig.getHideServers() == null)
            this.hideServers = null;
        else {
            this.hideServers = new TreeSet<>(SERVER_COMPARATOR);
            this.hideServers.addAll(orig.getHideServers());
        }
        if (orig.getTriggeredMessages() == null)
            this.triggeredMessages = null;
        else {
            this.triggeredMessages = new TreeSet<>(TRIGGERED_MESSAGE_COMPARATOR);
            this.triggeredMessages.addAll(orig.getTriggeredMessages());
        }
    }

    public JFedExperimenterGuiConfigBuilder setUser(UserInfo user) {
        this.user = user;
        return this;
    }

    /**
     * Copies the map into a TreeMap, so keys are kept sorted and later setFlag calls do not write
     * into the caller's map. The argument must not be null, because the TreeMap copy constructor
     * throws NullPointerException on null.
     */
    public JFedExperimenterGuiConfigBuilder setFlags(Map<String, Object> flags) {
        this.flags = new TreeMap<>(flags);
        return this;
    }
    
    /**
     * Starts a TreeMap when there are no flags yet, then overwrites any earlier value for key.
     */
    public JFedExperimenterGuiConfigBuilder setFlag(String key, Object value) {
        if (flags == null)
            flags = new TreeMap<>();
        flags.put(key, value);
        return this;
    }
    
    public JFedExperimenterGuiConfigBuilder setGtsConfig(GtsConfig gtsConfig) {
        this.gtsConfig = gtsConfig;
        return this;
    }
    
    /**
     * Replaces rather than merges: the previous set is discarded, and null clears it. If this is
     * set while resourceClassBuilders is non-null, create() throws, so clear one source with null
     * before switching to the other.
     */
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = ResourceClass.class)
    public JFedExperimenterGuiConfigBuilder setResourceClasses(Collection<ResourceClass> resourceClasses) {
        if (resourceClasses != null) {
            this.resourceClasses = new TreeSet<>(RESOURCECLASS_COMPARATOR);
            this.resourceClasses.addAll(resourceClasses);
        } else {
            this.resourceClasses = null;
        }
        return this;
    }
    
    /**
     * Starts a set if none exists. An item whose ID equals one already present is ignored.
     */
    public JFedExperimenterGuiConfigBuilder addResourceClass(ResourceClass resourceClass) {
        if (resourceClasses == null)
            resourceClasses = new TreeSet<>(RESOURCECLASS_COMPARATOR);
        resourceClasses.add(resourceClass);
        return this;
    }
    
    /**
     * Same replace-or-clear rule as setResourceClasses. Messages in the built config come out in
     * ID order, not in the order they were added.
     */
    public JFedExperimenterGuiConfigBuilder setTriggeredMessages(Collection<TriggeredMessage> triggeredMessages) {
        if (triggeredMessages != null) {
            this.triggeredMessages = new TreeSet<>(TRIGGERED_MESSAGE_COMPARATOR);            
            this.triggeredMessages.addAll(triggeredMessages);
        } else {
            this.triggeredMessages = null;
        }
        return this;
    }
    
    public JFedExperimenterGuiConfigBuilder addTriggeredMessage(TriggeredMessage triggeredMessage) {
        if (triggeredMessages == null)
            triggeredMessages = new TreeSet<>(TRIGGERED_MESSAGE_COMPARATOR);
        triggeredMessages.add(triggeredMessage);
        return this;
    }
    
    /**
     * Builders are stored here, not built. Each one is turned into a ResourceClass only when
     * create() or createMinimized() runs, in ID order.
     */
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = ResourceClass.class, builderReference = true)
    public JFedExperimenterGuiConfigBuilder setResourceClassBuilders(Collection<ResourceClassBuilder> resourceClassBuilders) {
        if (resourceClassBuilders != null) {
            this.resourceClassBuilders = new TreeSet<>(RESOURCECLASSBUILDER_COMPARATOR);
            this.resourceClassBuilders.addAll(resourceClassBuilders);
        } else {
            this.resourceClassBuilders = null;
        }
        return this;
    }
    
    public JFedExperimenterGuiConfigBuilder addResourceClassBuilder(ResourceClassBuilder resourceClassBuilder) {
        if (resourceClassBuilders == null)
            resourceClassBuilders = new TreeSet<>(RESOURCECLASSBUILDER_COMPARATOR);
        resourceClassBuilders.add(resourceClassBuilder);
        return this;
    }
    
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "bindableServers")
    public JFedExperimenterGuiConfigBuilder setBindableServers(Collection<Server> bindableServers) {
        if (bindableServers != null) {
            this.bindableServers = new TreeSet<>(SERVER_COMPARATOR);
            this.bindableServers.addAll(bindableServers);
        } else {
            this.bindableServers = null;
        }
        return this;
    }
    
    public JFedExperimenterGuiConfigBuilder addBindableServer(Server bindableServer) {
        if (bindableServers == null)
            bindableServers = new TreeSet<>(SERVER_COMPARATOR);
        bindableServers.add(bindableServer);
        return this;
    }
    
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "hideServers")
    public JFedExperimenterGuiConfigBuilder setHideServers(Collection<Server> hideServers) {
        if (hideServers != null) {
            this.hideServers = new TreeSet<>(SERVER_COMPARATOR);
            this.hideServers.addAll(hideServers);
        } else {
            this.hideServers = null;
        }
        return this;
    }
    
    public JFedExperimenterGuiConfigBuilder addHideServer(Server hideServer) {
        if (hideServers == null)
            hideServers = new TreeSet<>(SERVER_COMPARATOR);
        hideServers.add(hideServer);
        return this;
    }
    
    /**
     * Resolves the resource class source first. Builders are each built into a list in ID order,
     * or the ResourceClass set is used directly; with neither, the value stays null, which is the
     * mapping the assert checks. Servers pass through ServerBuilder.minimize with ID_ONLY.
     * Triggered messages are copied into an ArrayList, so messages added as m2 then m1 come out as
     * [m1, m2] when m1's ID sorts first. The config constructor then makes its own unmodifiable
     * copies.
     */
    @Override
    public JFedExperimenterGuiConfig create() {
        if (this.resourceClassBuilders != null && this.resourceClasses != null)
            throw new IllegalStateException("Either none, only resources or only resourceBuilders must be set, not both.");
        
        Collection<ResourceClass> usedResourceClasses = null;
        if (resourceClassBuilders != null)
            usedResourceClasses = this.resourceClassBuilders.stream().map(ResourceClassBuilder::create).collect(Collectors.toList());
        if (resourceClasses != null)
            usedResourceClasses = this.resourceClasses;
        assert (this.resourceClassBuilders == null && this.resourceClasses == null) == (usedResourceClasses == null);
        
        return new JFedExperimenterGuiConfig(
                user,
                flags,
                gtsConfig,
                usedResourceClasses,
                bindableServers == null ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, bindableServers),
                hideServers == null ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, hideServers),
                (triggeredMessages==null) ? null : new ArrayList<>(triggeredMessages)
        );
                
    }

    /**
     * Only includeChildren is consulted, so user, flags, gtsConfig and triggered messages are kept
     * at every level. With children excluded, builders are not built and every child list is null.
     * With children included, resource classes are minimized using the level's children
     * minimization, while servers are always reduced to ID_ONLY whatever the level.
     */
    @Override
    public JFedExperimenterGuiConfig createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        if (this.resourceClassBuilders != null && this.resourceClasses != null)
            throw new IllegalStateException("Either none, only resources or only resourceBuilders must be set, not both.");
        
        Collection<ResourceClass> usedResourceClasses = null;
        if (resourceClassBuilders != null && minimization.includeChildren())
            usedResourceClasses = this.resourceClassBuilders.stream().map(ResourceClassBuilder::create).collect(Collectors.toList());
        if (resourceClasses != null)
            usedResourceClasses = this.resourceClasses;
        // With builders set and children excluded, usedResourceClasses stays null, as it is
        // dropped anyway.
        assert !minimization.includeChildren() || (this.resourceClassBuilders == null && this.resourceClasses == null) == (usedResourceClasses == null);
        
        return new JFedExperimenterGuiConfig(
                user,
                flags,
                gtsConfig,
                (usedResourceClasses == null || !minimization.includeChildren()) ? null : ResourceClassBuilder.minimize(minimization.getChildrenMinimization(), usedResourceClasses),
                (bindableServers == null || !minimization.includeChildren()) ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, bindableServers),
                (hideServers == null || !minimization.includeChildren()) ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, hideServers),
                (triggeredMessages==null) ? null : new ArrayList<>(triggeredMessages)
        );
                
    }    
    
    /**
     * Minimizes each of the given configs.
     * @param minimization the level of minimization each item should get
     * @param in the items to minimize
     * @return the minimized items, or null if in is null
     */
    public static List<JFedExperimenterGuiConfig> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<JFedExperimenterGuiConfig> in) {
        if (in == null)
            return null;
        List<JFedExperimenterGuiConfig> res = new ArrayList<>();
        // Each config is first turned back into a builder, so its lists are re-sorted by ID and
        // entries with duplicate IDs merge before minimizing.
        for (JFedExperimenterGuiConfig jegc : in)
            res.add(new JFedExperimenterGuiConfigBuilder(jegc).createMinimized(minimization));
        return res;        
    }
    
    /**
     * Single-item form of the list version: a null input gives null, otherwise the config goes
     * through a new builder and createMinimized.
     */
    public static JFedExperimenterGuiConfig minimize(JsonLdObjectsMetaData.Minimization minimization, JFedExperimenterGuiConfig in) {
        if (in == null)
            return null;
        return new JFedExperimenterGuiConfigBuilder(in).createMinimized(minimization);        
    }

    public UserInfo getUser() {
        return user;
    }

    public Map<String, Object> getFlags() {
        return flags;
    }

    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }

    /**
     * These getters return the builder's live sets, so changes made through them alter what
     * create() produces.
     */
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = ResourceClass.class)
    public Set<ResourceClass> getResourceClasses() {
        return resourceClasses;
    }
    
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = ResourceClass.class, builderReference = true)    
    public Set<ResourceClassBuilder> getResourceClassBuilders() {
        return resourceClassBuilders;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "bindableServers")
    public Set<Server> getBindableServers() {
        return bindableServers;
    }
    
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "hideServers")
    public Set<Server> getHideServers() {
        return hideServers;
    }

    public Set<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }
    
}
