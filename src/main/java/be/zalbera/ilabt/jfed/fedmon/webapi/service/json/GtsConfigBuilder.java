/*
 * Collects the three lists of a GtsConfig (locations, external domains and VLAN info) through
 * chained setters and passes them unchanged to the GtsConfig constructor in create(). The copy
 * constructor seeds the builder from an existing GtsConfig, so a caller can replace one list and
 * rebuild.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = GtsConfig.class)
public class GtsConfigBuilder extends BasicLdObjectBuilder<GtsConfig> {
    
    private List<String> locations;
    private List<GtsConfig.ExternalDomain> externalDomains;
    private List<GtsConfig.VlanInfo> gtsToFed4FIREVlans;

    public GtsConfigBuilder() {}
    
    /**
     * Stores the list references that orig's getters return, without copying them here.
     */
    public GtsConfigBuilder(GtsConfig orig){
        super(orig);
        this.locations = orig.getLocations();
        this.externalDomains = orig.getExternalDomains();
        this.gtsToFed4FIREVlans = orig.getGtsToFed4FIREVlans();
    }
    
    public GtsConfigBuilder setLocations(List<String> locations) {
        this.locations = locations;
        return this;
    }
    
    public GtsConfigBuilder setExternalDomains(List<GtsConfig.ExternalDomain> externalDomains) {
        this.externalDomains = externalDomains;
        return this;
    }
    
    public GtsConfigBuilder setGtsToFed4FIREVlans(List<GtsConfig.VlanInfo> gtsToFed4FIREVlans) {
        this.gtsToFed4FIREVlans = gtsToFed4FIREVlans;
        return this;
    }

    /**
     * Fields that were never set stay null and reach the GtsConfig constructor as null.
     */
    @Override
    public GtsConfig create() {
        return new GtsConfig(this.locations, this.externalDomains, this.gtsToFed4FIREVlans);
    }

    public List<String> getLocations() {
        return locations;
    }

    public List<GtsConfig.ExternalDomain> getExternalDomains() {
        return externalDomains;
    }

    public List<GtsConfig.VlanInfo> getGtsToFed4FIREVlans() {
        return gtsToFed4FIREVlans;
    }
    
    
}
