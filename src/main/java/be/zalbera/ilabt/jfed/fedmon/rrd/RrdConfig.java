package be.zalbera.ilabt.jfed.fedmon.rrd;

/**
 * RRD settings. RrdManager reads the two directories, TestInstanceRrd the graph base URL.
 */
public interface RrdConfig {
    /**
     * Public URL under which the graph directory is served; a graph's URL is this plus its file name.
     */
    String getRrdGraphBaseUrl();

    /**
     * Directory holding the RRD files.
     */
    String getRrdDir();

    /**
     * Directory the graph images are written to.
     */
    String getRrdGraphDir();
}
