/*
 * Keeps one round-robin database file per test instance: it turns the instance's rrd_ds, rrd_rra
 * and rrd_step parameters into an rrd4j definition, creates the file, adds one sample per Result
 * and publishes graph details. The constructor sets dsBaseName and rrdFile before calling
 * createDef, because createDef and makeDsName read both. Subclasses decide which values each
 * Result yields (getValues), which graphs exist (getGraphInfo) and how each is drawn (makeGraph).
 * insert opens the database on its first call and reuses it after that. A file built at an
 * alternate path can later be moved into place with copyToRealFile, which first backs up what is
 * there.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TestInstanceRrd {
    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceRrd.class);

    protected static final int IMG_WIDTH = 500;
    protected static final int IMG_HEIGHT = 300;
    protected static final String FILE_FORMAT = "png";

    protected final TestInstance testInstance;
    protected final Frequency testInstanceFrequency;
    protected final TestDefinition testDefinition;
    protected final RrdConfig rrdConfig;
    protected final String name;

    protected final RrdDef rrdDef;
    protected final String dsBaseName;
    protected final File rrdFile;

    /**
     * Names the file dsBaseName plus ".rrd" inside the base directory from RrdManager; name "ping"
     * with instance id 42 gives "ping-42.rrd".
     */
    private File getRealRrdFile() {
        String filename;

        filename = dsBaseName + ".rrd";

        return new File(RrdManager.getBaseRrdDir(rrdConfig), filename);
    }

    public TestInstanceRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, String name) {
        this(testInstance, testInstanceFrequency, testDefinition, rrdConfig, name, null);
    }

    /**
     * A non-null altFile replaces the real location for every read and write; copyToRealFile later
     * copies it into the real location.
     */
    public TestInstanceRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, String name, File altFile) {
        this.testInstance = testInstance;
        this.testInstanceFrequency = testInstanceFrequency;
        this.testDefinition = testDefinition;
        this.rrdConfig = rrdConfig;
        this.name = name;

        // Base of every DS name, so each test instance gets its own names and file.
        dsBaseName = name + "-" + testInstance.getId();

        rrdFile = altFile == null ? getRealRrdFile() : altFile;

        // Must run last, since createDef reads rrdFile and dsBaseName, which are set just above.
        rrdDef = createDef();
    }

    /**
     * Looks the parameter up through getStringParameterOrDefault; a null result throws a
     * RuntimeException naming both the instance and definition ids, so a missing parameter fails
     * early rather than being parsed as null.
     */
    protected String getStringParam(String paramName) {
        String res = testInstance.getStringParameterOrDefault(paramName, testDefinition);

        if (res == null) { // we should always have a default of this in the testdefinition
            throw new RuntimeException("There is no \"" + paramName + "\" parameter found in either testinstance or testdefinition! " +
                    "(it should have at least been in testdefinition). ti=" + testInstance.getId() + " td=" + testDefinition.getId());
        }

        return res;
    }

    /**
     *
     * @param dsSubName This is not the actual DS name in the rrd file! Call makeDsName(subName) to get the real DS name
     */
    protected String makeDsName(String dsSubName) {
        // With sub name "rtt" and base "ping-42" this returns "rtt-ping-42"; a null sub name
        // returns just "ping-42". The assert catches a caller passing a name that already contains
        // the base.
        if(dsSubName != null) {
            assert !dsSubName.contains(dsBaseName) : "dsSubName="+dsSubName + " dsBaseName=" + dsBaseName;
            return dsSubName + "-" + dsBaseName;
        } else {
            return dsBaseName;
        }
    }

    protected RrdDef createDef() {
        String ds = getDsLine();
        String rra = getRraLine();
        String step = getStepLine();

        // Start time is 366 days before now, in seconds: 24*60*60*366 = 31,622,400 seconds back.
        long now = System.currentTimeMillis() / 1000;
        long startTime = now - (24 * 60 * 60 * (366));
        long stepS = RrdManager.rrdTimeToS(step);

        assert rrdFile != null;
        RrdDef rrdDef = new RrdDef(rrdFile.getAbsolutePath(), startTime, stepS);
        rrdDef.setVersion(2);

        // The DS line holds space-separated entries of the form DS:subName:type:heartbeat:min:max,
        // and each entry must split into exactly 6 colon parts, for example
        // "DS:rtt:GAUGE:<rrd.heartbeat>:0:U".
        String[] dsStrings = ds.split(" ");
        for (String dsString : dsStrings) {
            String[] dsParts = dsString.split(":");

            if (dsParts.length != 6 || !dsParts[0].equals("DS")) {
                throw new RuntimeException("Invalid RRD DS line: \"" + dsString + "\" (parsed into " + dsParts.length + " parts: " + Arrays.asList(dsParts) + "). " +
                        "Full DS line: " + ds);
            }

            DsType dsType;
            long heartbeat;
            double min;
            double max;
            String dsSubName;

            try {
                dsSubName = dsParts[1];
                // The type must match a DsType constant exactly, case included; any parse error
                // here is wrapped with the full DS line.
                dsType = DsType.valueOf(dsParts[2]);// may throw IllegalArgumentException
                heartbeat = makeHeartBeat(stepS, dsParts[3]);
                // "U" for min or max becomes NaN, which rrd4j treats as no bound.
                min = dsParts[4].equals("U") ? Double.NaN : Double.parseDouble(dsParts[4]);
                max = dsParts[5].equals("U") ? Double.NaN : Double.parseDouble(dsParts[5]);
            } catch (Throwable e) {
                throw new RuntimeException("Error processing RRD DS line: \"" + ds + "\" (parsed into " + dsParts.length + " parts: " + Arrays.asList(dsParts) + ")", e);
            }
            // With a single DS entry the sub name is dropped and the DS is named dsBaseName alone;
            // with several, each gets its sub name prefix. Values for a single-DS file must
            // therefore come with a null dsSubName so insert maps them to the same name.
            String dsName = makeDsName(dsStrings.length > 1 ? dsSubName : null);

            LOG.debug("dsname=" + dsName + " dsBaseName=" + dsBaseName + " dsSubName=" + dsSubName + " dsCount=" + dsStrings.length);
            LOG.debug("rrdDef.addDatasource(" + dsName + ", " + dsType + ", " + heartbeat + ", " + min + ", " + max + ");");
            rrdDef.addDatasource(dsName, dsType, heartbeat, min, max);
        }

        // RRA entries have the form RRA:cf:xff:steps:rows with exactly 5 parts. Steps and rows are
        // either plain integers or time strings converted to seconds.
        String rraStrings[] = rra.split(" ");
        for (String rraString : rraStrings) {
            String rraParts[] = rraString.split(":");

            if (rraParts.length != 5 || !rraParts[0].equals("RRA")) {
                throw new RuntimeException("Invalid RRD RRA line: \"" + rraString + "\" (parsed into " + rraParts.length + " parts: " + Arrays.asList(rraParts) + "). " +
                        "Full rrd_rra: " + rra);
            }

            ConsolFun cf;
            double xff;
            long steps;
            long rows;

            try {
                cf = ConsolFun.valueOf(rraParts[1]);// may throw IllegalArgumentException
                xff = Double.parseDouble(rraParts[2]);
                if (RrdManager.isLong(rraParts[3])) {
                    steps = Long.parseLong(rraParts[3]);
                } else {
                    long rraStepS = RrdManager.rrdTimeToS(rraParts[3]);
                    // Converts a time span into a count of primary steps by integer division: if
                    // rrdTimeToS gives 3600 and the step is 60, steps = 60.
                    steps = rraStepS / stepS;
                }
                if (RrdManager.isLong(rraParts[4])) {
                    rows = Long.parseLong(rraParts[4]);
                } else {
                    long rraRowS = RrdManager.rrdTimeToS(rraParts[4]);
                    // Rows cover the given span at steps*stepS seconds per row: a span of 86400
                    // with 60 steps of 60 s gives 86400/3600 = 24 rows; any remainder is dropped.
                    rows = rraRowS / (steps * stepS);
                }
            } catch (Throwable e) {
                throw new RuntimeException("Error processing RRD RRA line: \"" + rraString + "\" (parsed into " + rraParts.length + " parts: " + Arrays.asList(rraParts) + ") " +
                        "Full rrd_rra: " + rra, e);
            }

            LOG.debug("rrdDef.addArchive(" + cf + ", " + xff + ", " + steps + ", " + rows + ");");
            // rrd4j takes int counts here, so the long values are narrowed.
            rrdDef.addArchive(cf, xff, (int) steps, (int) rows);
        }

        return rrdDef;
    }

    /**
     * The placeholder "<rrd.heartbeat>" gives a heartbeat of step plus the maximum test duration
     * plus 60 s. With step 300 and a maximum duration of 120000 ms: 300 + 120 + 60 = 480. Any
     * other text is parsed as a time string.
     */
    protected long makeHeartBeat(long step, String hb) {
        if(hb.trim().equalsIgnoreCase("<rrd.heartbeat>")) {
            long res = step;

            // add max test duration
            res += testDefinition.getMaxTestDurationMs() / 1000;

            // extra margin of 60 seconds
            res += 60;
            return res;
        } else {
            return RrdManager.rrdTimeToS(hb);
        }
    }

    protected String getDsLine(){
        return getStringParam("rrd_ds");
    }

    protected String getStepLine(){
        return getStringParam("rrd_step");
    }

    protected String getRraLine(){
        return getStringParam("rrd_rra");
    }

    /**
     * Builds a fresh definition rather than using the field, so the file's start time is 366 days
     * before this call. Constructing the RrdDb from a definition writes the file to rrdFile.
     */
    public void create() throws IOException {
        RrdDef rrdDef = createDef();

        LOG.info("Estimated " + rrdFile.getAbsolutePath() + " size: " + rrdDef.getEstimatedSize());

        RrdDb rrdDb = new RrdDb(rrdDef);

        LOG.debug("RRD file " + rrdFile.getAbsolutePath() + " created.");

        // Reads the definition back from the new database and compares it with the one requested;
        // a mismatch throws instead of returning.
        if (rrdDb.getRrdDef().equals(rrdDef)) { // validate definition
            LOG.debug("RRD file structure OK");
            rrdDb.close();
        } else {
            throw new RuntimeException("Invalid RRD file created. This is a serious bug, bailing out");
        }
    }

    public File getRrdFile() {
        return rrdFile;
    }

    /**
     * Each Val's dsSubName is mapped to the real DS name with makeDsName(dsSubName)
     */
    protected abstract List<Val> getValues(Result result);

    /**
     * One value for one data source; a null dsSubName stands for the single DS named dsBaseName.
     */
    protected class Val {
        protected String dsSubName = null;
        /**
         * NaN is allowed and is stored as unknown.
         */
        protected Double value;

        public Val(Double value) {
            this.value = value;
        }

        public Val(String dsSubName, Double value) {
            this.dsSubName = dsSubName;
            this.value = value;
        }
    }

    /**
     * Silences only the per-insert debug logs; the "No values found" message is still logged.
     */
    private boolean disableInsertDebug = false;

    public void setDisableInsertDebug(boolean disableInsertDebug) {
        this.disableInsertDebug = disableInsertDebug;
    }

    public abstract TestInstanceStatistics.RrdStatistics getTestStatistics();

    /**
     * Opened on the first insert and kept for later inserts, so repeated inserts do not reopen the
     * file.
     */
    private RrdDb insertRrdDb = null;

    /**
     * Returns the number of values set on the sample, 0 when getValues yields none.
     */
    public int insert(Result result) throws IOException {

        if (insertRrdDb == null)
            insertRrdDb = new RrdDb(rrdFile.getAbsolutePath());

        long timestamp = result.getCreated().getTime() / 1000; // RRD time is in seconds but getTime in java is in miliseconds

        if (!disableInsertDebug)
            LOG.debug("Starting insert on RDD with times:\n" + insertRrdDb.getLastUpdateTime() + " -> last update time\n" + insertRrdDb.getRrdDef().getStartTime() + " -> start time\n" + timestamp + " -> current sample time");

        // The sample's timestamp comes from the Result's creation time, not the time of the call.
        Sample sample = insertRrdDb.createSample(timestamp);

        List<Val> vals = getValues(result);

        for (Val val : vals) {
            String dsName = makeDsName(val.dsSubName);

            if (!disableInsertDebug)
                LOG.debug("Will insert " + timestamp + ":" + val.value + " into DS " + dsName + " with dsSubName=" + val.dsSubName);
            // val.value can be: Double.NaN to map to rrd value "U"
            sample.setValue(dsName, val.value);
        }

        if (!disableInsertDebug)
            LOG.debug("Inserting all values");
        // The sample is written only when at least one value was set; an empty list leaves the
        // database untouched.
        if (!vals.isEmpty()) {
            // we actually have values to insert
            sample.update();
        } else {
            LOG.debug("No values found to insert @ " + timestamp);
        }
        if (!disableInsertDebug)
            LOG.debug("Inserting: done");

        return vals.size();
    }

    /**
     * Index 0 to 5 picks a fixed colour and anything else, negatives included, gives gray. The
     * three palette methods use the same index order, so series n gets matching plain, brighter
     * and darker shades.
     */
    protected static Color colorByNr(int nr) {
        switch (nr) {
            case 0:
                return Color.BLUE;
            case 1:
                return Color.GREEN;
            case 2:
                return Color.CYAN;
            case 3:
                return Color.MAGENTA;
            case 4:
                return Color.YELLOW;
            case 5:
                return Color.RED;
            default:
                return Color.GRAY;
        }
    }

    /**
     * Each brighter colour keeps the base colour's 255 channels and raises its zero channels to
     * 100.
     */
    protected static Color brighterColorByNr(int nr) {
        switch (nr) {
            case 0:
                return new Color(100, 100, 255);
            case 1:
                return new Color(100, 255, 100);
            case 2:
                return new Color(100, 255, 255);
            case 3:
                return new Color(255, 100, 255);
            case 4:
                return new Color(255, 255, 100);
            case 5:
                return new Color(255, 100, 100);
        }

        return Color.GRAY.brighter();
    }

    protected static Color darkerColorByNr(int nr) {
        switch (nr) {
            case 0:
                return Color.BLUE.darker();
            case 1:
                return Color.GREEN.darker();
            case 2:
                return Color.CYAN.darker();
            case 3:
                return Color.MAGENTA.darker();
            case 4:
                return Color.YELLOW.darker();
            case 5:
                return Color.RED.darker();
            default:
                return Color.GRAY.darker();
        }
    }

    public String getType() {
        return name;
    }

    public abstract void makeGraph(GraphInfo graphInfo) throws IOException;

    public abstract List<GraphInfo> getGraphInfo();

    /**
     * Holds everything needed to draw one graph, plus how long that graph stays valid.
     */
    protected static class GraphInfo {
        public final File graphFile;
        public final String description;
        public final String periodString;
        private final long periodS;
        public final TestInstance testInstance;
        public final TestDefinition testDefinition;
        public final String type;
        private final long graphStartTime;
        private final long graphEndTime;
        private final DsDef dsDef;
        private final ArcDef arcDef;
        private final RrdDef rrdDef;
        private final long expireS;

        public GraphInfo(File graphFile, String description, String periodString, TestInstance testInstance, TestDefinition testDefinition, String type, long graphStartTime, long graphEndTime, RrdDef rrdDef, DsDef dsDef, ArcDef arcDef) {
            this.graphFile = graphFile;
            this.description = description;
            this.periodString = periodString;
            // periodS here comes from the period string, while the local periodS below is the
            // archive's full time span; getPeriodS returns this field.
            this.periodS = RrdManager.rrdTimeToS(periodString);
            this.testInstance = testInstance;
            this.testDefinition = testDefinition;
            this.type = type;
            this.graphStartTime = graphStartTime;
            this.graphEndTime = graphEndTime;
            this.dsDef = dsDef;
            this.arcDef = arcDef;
            this.rrdDef = rrdDef;

            long stepS = rrdDef.getStep();
            // Span covered by the archive: 1 step per row, 1440 rows and a 60 s step give 86400 s,
            // which together with the step determines expireS.
            long periodS = arcDef.getSteps() * arcDef.getRows() * rrdDef.getStep();
            expireS = RrdManager.periodAndStepToExpireS(stepS, periodS);
        }

        public RrdDef getRrdDef() {
            return rrdDef;
        }

        public TestInstance getTestInstance() {
            return testInstance;
        }

        public Long getPeriodS() {
            return periodS;
        }

        public String getType() {
            return type;
        }

        public File getGraphFile() {
            return graphFile;
        }

        public long getGraphStartTime() {
            return graphStartTime;
        }

        public long getGraphEndTime() {
            return graphEndTime;
        }

        public DsDef getDsDef() {
            return dsDef;
        }

        public ArcDef getArcDef() {
            return arcDef;
        }

        public long getExpireS () {
            return expireS;
        }
    }

    public Date getRrdStartTime() {
        // rrd4j times are seconds; Date needs milliseconds.
        return new Date(rrdDef.getStartTime() * 1000);
    }

    public void addGraphsInfoToResult(ResultBuilder res) throws IOException {

        // The base URL must be a String; a base without a trailing slash gets one added so the
        // file name can be appended directly.
        Object urlBaseStr = rrdConfig.getRrdGraphBaseUrl();
        if (urlBaseStr == null || !(urlBaseStr instanceof String))
            throw new RuntimeException("Configuration is missing RRD graph URL base property.");

        if (!((String) urlBaseStr).endsWith("/"))
            urlBaseStr = urlBaseStr + "/";

        // This opens (and closes again) the RRD file, so a missing or unreadable file raises
        // IOException before any sub results are added.
        new RrdDb(rrdFile.getAbsolutePath()).close();

        List<GraphInfo> graphInfos = getGraphInfo();

        int i = 0;
        for (GraphInfo gi : graphInfos) {
            // Keys combine dsBaseName with the graph's position in the list, so "ping-42" gives
            // "graph-url-ping-42-0", "graph-desc-ping-42-0" and "graph-period-ping-42-0" for the
            // first graph.
            String uniqueName = dsBaseName + "-" + i;

            res.addSubResult("graph-url-" + uniqueName, urlBaseStr + gi.graphFile.getName());
            res.addSubResult("graph-desc-" + uniqueName, gi.description);
            res.addSubResult("graph-period-" + uniqueName, gi.periodString);

            LOG.debug("added RDD graph info for " + uniqueName + " @ " + urlBaseStr + gi.graphFile.getName());

            i++;
        }
    }

    /**
     * Checks only the shape of the DS line, not its types or numbers, then draws each graph from
     * getGraphInfo in list order and returns that list.
     */
    public List<GraphInfo> updateAllGraphs() throws IOException {
        LOG.debug("Rendering graphs");
        long startTime = System.currentTimeMillis();

        // valid check of rrd_ds
        String ds = getDsLine();
        // Each DS of the line (split on spaces, as in createDef) must have 6 parts.
        for (String dsString : ds.split(" ")) {
            String[] dsParts = dsString.split(":");
            if (dsParts.length != 6 || !dsParts[0].equals("DS")) {
                throw new RuntimeException("Invalid RRD DS line: \"" + ds + "\" (parsed into " + dsParts.length + " parts: " + Arrays.asList(dsParts) + ")");
            }
        }

        List<GraphInfo> res = getGraphInfo();

        for (GraphInfo g : res) {
            makeGraph(g);
        }

        long stopTime = System.currentTimeMillis();
        LOG.debug("Rendered graph(s) in " + (stopTime - startTime) + " ms");

        return res;
    }

    /**
     * copy RRD file to its real location, backing up an existing file there first
     * @throws IOException
     */
    public void copyToRealFile() throws IOException {
        // The source is the working file; the target is always the real location built from
        // dsBaseName, whatever altFile was.
        File cur = rrdFile;
        File orig = getRealRrdFile();

        // The backup sits beside the real file with ".bck" appended and is replaced on every call;
        // it is made only when the real file already exists.
        File bck = new File(orig.getParent(), orig.getName() + ".bck");

        LOG.debug("Will copy " + cur.getAbsolutePath() + " to " + orig.getAbsolutePath() + " (while making sure there is a backup)");

        if(orig.exists()) {
            LOG.debug("cp " + orig.getAbsolutePath() + " " + bck.getAbsolutePath());
            Files.copy(orig.toPath(), bck.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        LOG.debug("cp " + cur.getAbsolutePath() + " " + orig.getAbsolutePath());
        // Copied rather than moved, so the working file stays where it was.
        Files.copy(cur.toPath(), orig.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public boolean isEnabled() {
        // A missing rrd_enabled parameter logs a warning and counts as disabled.
        Boolean res = testInstance.getBooleanParameterOrDefault("rrd_enabled", testDefinition);
        if (res == null) {
            LOG.warn("There is no \"rrd_enabled\" parameter found in either testinstance or testdefinition! (will fall back to false)");
            return false;
        }
        return res;
    }

    /**
     * returns if file exists and is larger than 0 byte
     */
    public boolean exists() {
        try {
            // A zero-byte file counts as absent, and an error while reading the size is logged and
            // also treated as absent.
            return rrdFile.exists() && Files.size(rrdFile.toPath()) > 0;
        } catch (IOException e) {
            LOG.error("Exception fetching file size of " + rrdFile.getAbsolutePath() + ". Will assume file does not exist!");
            return false;
        }
    }
}
