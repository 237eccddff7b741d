package be.zalbera.ilabt.jfed.lowlevel;

/**
 * Stand-in for the federation client library's API descriptions: which API (and version) a server
 * URL speaks. The ids are the strings stored as Service.api; the GENI AM API is "Geni.AM".
 */
public class ApiInfo {

    public enum ApiName {
        GENI_AM("Geni.AM"),
        PROTOGENI_SA("ProtoGeni.SA"),
        PROTOGENI_CH("ProtoGeni.CH"),
        GENI_CH("Geni.CH"),
        GENI_CH_SA("Geni.CH.SA"),
        GENI_CH_MA("Geni.CH.MA"),
        GENI_SCS("Geni.SCS"),
        PLANETLAB_SLICE_REGISTRY("PlanetLab.SliceRegistry"),
        BONFIRE_OCCI("BonFire.OCCI"),
        GTS_API("GTS"),
        FED4FIRE_FEDMON("Fed4Fire.Monitoring"),
        FED4FIRE_RESERVATION_CALENDER_PAGE("Fed4Fire.ReservationCalendarPage"),
        FED4FIRE_SLA_COLLECTOR("Fed4Fire.SlaCollector"),
        FED4FIRE_REPUTATION_SERVICE("Fed4Fire.ReputationService");

        private final String id;

        ApiName(String id) {
            this.id = id;
        }
    }

    /**
     * Equal on name and version, so it can key maps.
     */
    public static class Api {
        private final ApiName name;
        private final int version;

        public Api(ApiName name, int version) {
            this.name = name;
            this.version = version;
        }

        public ApiName getName() {
            return name;
        }

        public String getId() {
            return name.id;
        }

        public String getVersion() {
            return Integer.toString(version);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Api that = (Api) o;
            return version == that.version && name == that.name;
        }

        @Override
        public int hashCode() {
            return 31 * name.hashCode() + version;
        }

        @Override
        public String toString() {
            return name.id + " v" + version;
        }
    }
}
