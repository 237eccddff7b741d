package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.fedmon.rrd.impl.AggregateStatusDowntimeRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.impl.AggregateStatusUptimeRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.impl.ListResourcesRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.impl.NodeLoginRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the RRDs that apply to a test instance, and converts RRD time spans.
 */
public class RrdManager {
    // rrdtool's units: "m" is a minute, "M" a month of 31 days, "y" a year of 366 days.
    private static final String UNITS = "yMwdhms";
    /**
     * This array is index-aligned with UNITS. Both run from the largest unit down, which
     * makeTimePretty relies on.
     */
    private static final long[] UNIT_S = {366 * 86400L, 31 * 86400L, 7 * 86400L, 86400L, 3600L, 60L, 1L};

    private final RrdConfig rrdConfig;

    public RrdManager(RrdConfig rrdConfig) {
        this.rrdConfig = rrdConfig;
    }

    /**
     * Builds each RRD whose parameters the test instance or its definition has: NodeLoginRrd and
     * ListResourcesRrd when rrd_ds, rrd_step and rrd_rra are set and rrd_ds holds the data sources
     * that one writes (ok, warn, fail or free_*, tota_*), AggregateStatusUptimeRrd when the
     * rrd_uptime_* parameters are set and AggregateStatusDowntimeRrd when the rrd_downtime_* ones are.
     * Nothing is created on disk, and whether an RRD is enabled is left to the caller.
     *
     * @param onTempFiles false to bind each RRD to its real file in the RRD directory; true to bind
     *                    it to a new temporary file instead, for example to rebuild it and then
     *                    put it in place with copyToRealFile()
     */
    public List<TestInstanceRrd> get(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, boolean onTempFiles) throws IOException {
        final List<TestInstanceRrd> res = new ArrayList<>();
        // NodeLoginRrd and ListResourcesRrd share these three parameters. Both are added when
        // rrd_ds names data sources of each kind.
        if (hasParams(testInstance, testDefinition, "rrd_ds", "rrd_step", "rrd_rra")) {
            final List<String> dsSubNames = new ArrayList<>();
            // The entries are separated by whitespace, and the second colon-separated field is
            // taken as the name. For example, "DS:free_x:GAUGE:600:0:U" yields "free_x". Entries
            // without a colon are skipped. hasParams above guarantees a non-null value here.
            for (String dsString : testInstance.getStringParameterOrDefault("rrd_ds", testDefinition).trim().split("\\s+")) {
                final String[] dsParts = dsString.split(":");
                if (dsParts.length > 1)
                    dsSubNames.add(dsParts[1]);
            }
            if (dsSubNames.contains(NodeLoginRrd.SUCCESS_COUNT_DS_NAME) || dsSubNames.contains(NodeLoginRrd.WARNING_COUNT_DS_NAME)
                    || dsSubNames.contains(NodeLoginRrd.FAILURE_COUNT_DS_NAME))
                res.add(new NodeLoginRrd(testInstance, testInstanceFrequency, testDefinition, rrdConfig, altFile(onTempFiles)));
            if (dsSubNames.stream().anyMatch(n -> n.startsWith("free_") || n.startsWith("tota_")))
                res.add(new ListResourcesRrd(testInstance, testInstanceFrequency, testDefinition, rrdConfig, altFile(onTempFiles)));
        }
        if (hasParams(testInstance, testDefinition, "rrd_uptime_ds", "rrd_uptime_step", "rrd_uptime_rra"))
            res.add(new AggregateStatusUptimeRrd(testInstance, testInstanceFrequency, testDefinition, rrdConfig, altFile(onTempFiles)));
        if (hasParams(testInstance, testDefinition, "rrd_downtime_ds", "rrd_downtime_step", "rrd_downtime_rra"))
            res.add(new AggregateStatusDowntimeRrd(testInstance, testInstanceFrequency, testDefinition, rrdConfig, altFile(onTempFiles)));
        return res;
    }

    /**
     * A parameter counts as set when the instance or its definition gives a non-null value, even
     * an empty one.
     */
    private static boolean hasParams(TestInstance testInstance, TestDefinition testDefinition, String... paramNames) {
        for (String paramName : paramNames) {
            if (testInstance.getStringParameterOrDefault(paramName, testDefinition) == null)
                return false;
        }
        return true;
    }

    /**
     * A null altFile makes TestInstanceRrd use the real file.
     */
    private static File altFile(boolean onTempFile) throws IOException {
        if (!onTempFile)
            return null;
        // The temporary file already exists, empty, on return. deleteOnExit only removes it at a
        // normal JVM exit.
        final File res = File.createTempFile("rrd-", ".rrd");
        res.deleteOnExit();
        return res;
    }

    public static File getBaseRrdDir(RrdConfig rrdConfig) {
        return getDir(rrdConfig.getRrdDir(), "rrdDir");
    }

    public static File getBaseGraphDir(RrdConfig rrdConfig) {
        return getDir(rrdConfig.getRrdGraphDir(), "rrdGraphDir");
    }

    /**
     * The directory, made if it does not exist yet.
     */
    private static File getDir(String path, String propertyName) {
        if (path == null)
            throw new RuntimeException("Configuration is missing RRD property " + propertyName + ".");
        final File dir = new File(path);
        // The result of mkdirs is ignored. The isDirectory check covers both an existing directory
        // and a failed mkdirs.
        dir.mkdirs();
        if (!dir.isDirectory())
            throw new RuntimeException("RRD " + propertyName + " \"" + dir.getAbsolutePath() + "\" is not a directory and could not be made.");
        return dir;
    }

    /**
     * Converts an rrdtool time span to seconds: a plain number of seconds, or a number with one of
     * the units s, m (minute), h, d, w, M (month) or y. For example "300" and "5m" give 300.
     *
     * @throws IllegalArgumentException on anything else
     */
    public static long rrdTimeToS(String time) {
        final String t = time == null ? "" : time.trim();
        // Only the last character can be a unit, and units are case-sensitive: "5m" gives 300, but
        // "5M" gives 5 * 31 * 86400 = 13392000. Null, empty and "5 m" all end in
        // IllegalArgumentException.
        final int unit = t.isEmpty() ? -1 : UNITS.indexOf(t.charAt(t.length() - 1));
        try {
            if (unit < 0)
                return Long.parseLong(t);
            return Long.parseLong(t.substring(0, t.length() - 1)) * UNIT_S[unit];
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid RRD time \"" + time + "\"", e);
        }
    }

    /**
     * This is true only for a plain base-10 long such as "300". It is false for "5m" and for null.
     */
    public static boolean isLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Short form of a time span, in the largest unit that divides it exactly, e.g. 86400 gives "1d"
     * and 90 gives "90s". rrdTimeToS reads it back.
     */
    public static String makeTimePretty(long seconds) {
        // Trying the largest unit first gives the shortest form: 604800 gives "1w", 2678400 gives
        // "1M" and 120 gives "2m". Zero matches no unit and falls through to "0s".
        for (int i = 0; i < UNIT_S.length; i++) {
            if (seconds != 0 && seconds % UNIT_S[i] == 0)
                return (seconds / UNIT_S[i]) + UNITS.substring(i, i + 1);
        }
        return seconds + "s";
    }

    /**
     * Seconds until a graph of this period is out of date: the time one pixel of the graph
     * covers, and at least one step.
     */
    public static long periodAndStepToExpireS(long stepS, long periodS) {
        // Integer division rounds down. With a 300 s step, any period shorter than 300 * IMG_WIDTH
        // seconds expires after 300 s.
        return Math.max(stepS, periodS / TestInstanceRrd.IMG_WIDTH);
    }
}
