/*
 * Builds GuiConfigSet objects from an id and uri inherited from PrimaryIdObjectBuilder plus
 * bindable and hidden server lists, a flag map, a GtsConfig and triggered messages. Setters chain
 * and store references as given. create() passes every field through, while createMinimized()
 * drops or shrinks fields according to the Minimization level. The reference-list annotations pair
 * each server setter with its getter under the names "bindableServers" and "hideServers".
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.List;
import java.util.Map;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = GuiConfigSet.class)
public class GuiConfigSetBuilder extends PrimaryIdObjectBuilder<String, GuiConfigSet, GuiConfigSetBuilder>{
    
    private List<Server> bindableServers;
    private List<Server> hideServers;
    private Map<String,Object> flags;
    private GtsConfig gtsConfig;
    private List<TriggeredMessage> triggeredMessages;

    public GuiConfigSetBuilder() {
    }

    /**
     * The inherited id and uri are left to super(orig). The five remaining fields take whatever
     * orig's getters return, and nothing is copied here.
     */
    public GuiConfigSetBuilder(GuiConfigSet orig) {
        super(orig);
        this.bindableServers = orig.getBindableServers();
        this.hideServers = orig.getHideServers();
        this.flags = orig.getFlags();
        this.gtsConfig = orig.getGtsConfig();
        this.triggeredMessages = orig.getTriggeredMessages();
    }
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "bindableServers")
    public GuiConfigSetBuilder setBindableServers(
            List<Server> bindableServers) {
        this.bindableServers = bindableServers;
        return this;
    }
    
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "hideServers")
    public GuiConfigSetBuilder setHideServers(
            List<Server> hideServers) {
        this.hideServers = hideServers;
        return this;
    }
    
    public GuiConfigSetBuilder setFlags(Map<String, Object> flags) {
        this.flags = flags;
        return this;
    }
    
    public GuiConfigSetBuilder setGtsConfig(GtsConfig gtsConfig) {
        this.gtsConfig = gtsConfig;
        return this;
    }
    
    public GuiConfigSetBuilder setTriggeredMessages(List<TriggeredMessage> triggeredMessages) {
        this.triggeredMessages = triggeredMessages;
        return this;
    }
    
    /**
     * Passes id first and uri last, which matches the GuiConfigSet constructor's parameter order.
     * Unset fields go through as null.
     */
    @Override
    public GuiConfigSet create() {
        return new GuiConfigSet(
                id, 
                bindableServers,
                hideServers,
                flags,
                gtsConfig,
                triggeredMessages,
                uri);
    }

    /**
     * One minimization flag decides each field. includeId keeps id and uri. includeChildren keeps
     * the two server lists, reduced to MINIMAL_ID_ONLY servers. includeOtherProperties keeps
     * flags, gtsConfig and triggered messages. A null server list stays null instead of being
     * passed to ServerBuilder.minimize.
     */
    @Override
    public GuiConfigSet createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new GuiConfigSet(
                minimization.includeId() ? id : null,
                (bindableServers == null || !minimization.includeChildren()) ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, bindableServers),
                (hideServers == null || !minimization.includeChildren()) ? null : ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, hideServers),
                minimization.includeOtherProperties() ? flags : null,
                minimization.includeOtherProperties() ? gtsConfig : null,
                minimization.includeOtherProperties() ? triggeredMessages : null,
                minimization.includeId() ? uri : null
                );
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "bindableServers")
    public List<Server> getBindableServers() {
        return bindableServers;
    }
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "hideServers")
    public List<Server> getHideServers() {
        return hideServers;
    }

    public Map<String, Object> getFlags() {
        return flags;
    }

    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }

    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }
    
    
}
