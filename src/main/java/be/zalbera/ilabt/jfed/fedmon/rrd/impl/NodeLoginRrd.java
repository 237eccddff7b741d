/*
 * Records login test outcomes as success, warning and failure samples in an RRD and turns them
 * into statistics and PNG graphs. getValues maps a result's summary status to a single value of 1
 * under the matching data source, so each run adds to at most one series. getTestStatistics
 * aggregates the failure series over the last day, week and month from MAX data. getGraphInfo
 * plans one graph per archive, plus a month graph when there is only one archive, and makeGraph
 * draws the warning and failure series of a plan as filled areas.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.rrd.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLoginRrd extends TestInstanceRrd {
    /**
     * These names are used both when storing values and when drawing them. getTestStatistics finds
     * the failure source by a substring match on FAILURE_COUNT_DS_NAME.
     */
    public static final String SUCCESS_COUNT_DS_NAME = "ok";
    public static final String WARNING_COUNT_DS_NAME = "warn";
    public static final String FAILURE_COUNT_DS_NAME = "fail";

    private static final Logger LOG = LoggerFactory.getLogger(NodeLoginRrd.class);

    /**
     * Passes "login" to the base class as its fixed name argument; the second constructor also
     * forwards altFile.
     */
    public NodeLoginRrd(TestInstance testInstance, Frequency testInstanceFrequency,
                   TestDefinition testDefinition,
                   RrdConfig rrdConfig) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "login");
    }

    public NodeLoginRrd(TestInstance testInstance, Frequency testInstanceFrequency,
                        TestDefinition testDefinition,
                        RrdConfig rrdConfig, File altFile) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "login", altFile);
    }

    @Override
    public List<Val> getValues(Result result) {
        // Any status other than these three adds no value and leaves the list empty.
        boolean isSuccess = result.getSummaryStatus()== Result.ResultStatus.SUCCESS;
        boolean isWarning = result.getSummaryStatus()== Result.ResultStatus.WARNING;
        boolean isFailure = result.getSummaryStatus()== Result.ResultStatus.FAILURE;
        List<Val> res = new ArrayList<Val>();
        if (isSuccess)
            res.add(new Val(SUCCESS_COUNT_DS_NAME, (double) (isSuccess ? 1 : 0)));
        if (isWarning)
            res.add(new Val(WARNING_COUNT_DS_NAME, (double) (isWarning ? 1 : 0)));
        if (isFailure)
            res.add(new Val(FAILURE_COUNT_DS_NAME, (double) (isFailure ? 1 : 0)));
        return res;
    }

    @Override
    public TestInstanceStatistics.RrdStatistics getTestStatistics() {
        // Returns null when disabled, when the RRD file does not exist, or when any read below
        // fails.
        if (!isEnabled())
            return null;
        if (!exists())
            return null;

        long now = System.currentTimeMillis()/1000;
        // Each window ends now: month covers now-1M to now, week now-1w to now, and day the last
        // day.
        long startMonth = now - RrdManager.rrdTimeToS("1M");
        long startWeek = now - RrdManager.rrdTimeToS("1w");
        long startDay = now - RrdManager.rrdTimeToS("1d");

        // Closed again on leaving the try.
        try (RrdDb rrdDb = new RrdDb(rrdFile.getAbsolutePath(), true)) {

            // All three windows fetch MAX data, so the resolution of each comes from whichever
            // stored archive rrd4j uses for that range.
            FetchRequest fetchRequestLoginMonth = rrdDb.createFetchRequest(ConsolFun.MAX, startMonth, now);
            FetchRequest fetchRequestLoginWeek = rrdDb.createFetchRequest(ConsolFun.MAX, startWeek, now);
            FetchRequest fetchRequestLoginDay = rrdDb.createFetchRequest(ConsolFun.MAX, startDay, now);

            FetchData dataMonth = fetchRequestLoginMonth.fetchData();
            FetchData dataWeek = fetchRequestLoginWeek.fetchData();
            FetchData dataDay = fetchRequestLoginDay.fetchData();


            LOG.debug("dataMonth.getColumnCount=" +dataMonth.getColumnCount());
            LOG.debug("dataWeek.getColumnCount=" +dataWeek.getColumnCount());
            LOG.debug("dataDay.getColumnCount=" +dataDay.getColumnCount());
            LOG.debug("dataMonth.getDsNames=" +Arrays.asList(dataMonth.getDsNames()));

            // Stored names need not equal "fail" exactly, so a substring match is used; if several
            // names match, the last one in definition order wins.
            String loginFailureDsName = null;
            for (DsDef dsDef : rrdDef.getDsDefs() ) {
                if (dsDef.getDsName().contains(FAILURE_COUNT_DS_NAME))
                    loginFailureDsName = dsDef.getDsName();
            }
            // The fetched data's names are tried only if the definition has no match. If they have
            // none either, the exception is caught below and the method returns null.
            if (loginFailureDsName == null) {
                // fall back to the DS names of the fetched data
                LOG.warn("Using Fallback to get DS name");
                for (String dsName : dataMonth.getDsNames()) {
                    if (dsName.contains(FAILURE_COUNT_DS_NAME))
                        loginFailureDsName=dsName;
                }
                if (loginFailureDsName == null) {
                    throw new RuntimeException("no DS name found");
                }
            }
            LOG.debug("getTestStatistics() loginFailureDsName=" + loginFailureDsName);

            // The TOTAL aggregate turns each window's failure values into one number, which the
            // builder reports with the unit "times".
            double totalDownTimeMonth = dataMonth.getAggregate(loginFailureDsName, ConsolFun.TOTAL);
            double totalDownTimeWeek =  dataWeek.getAggregate(loginFailureDsName, ConsolFun.TOTAL);
            double totalDownTimeDay =  dataDay.getAggregate(loginFailureDsName, ConsolFun.TOTAL);

            return new TestInstanceStatisticsBuilder.RrdStatisticsBuilder()
                    .setMetricName("failure")
                    .setUnit("times")
                    .setDayTotal(totalDownTimeDay)
                    .setWeekTotal(totalDownTimeWeek)
                    .setMonthTotal(totalDownTimeMonth)
                    .create();

        } catch (Exception e) {
            // Any error, including the missing-name exception above, is logged and turned into a
            // null result.
            LOG.error("Failed to fetch statistics data from RRD", e);
        }
        return null;
    }

    @Override
    public List<GraphInfo> getGraphInfo() {

        long now = System.currentTimeMillis()/1000;

        List<GraphInfo> res = new ArrayList<GraphInfo>();

        LOG.debug("stored graph start="+rrdDef.getStartTime());

        // Unlike the resource graphs, every archive gets a graph, whatever its consolidation
        // function.
        for (ArcDef arcDef: rrdDef.getArcDefs()) {
            // The span is rows × steps × base step seconds, e.g. 288 × 1 × 300 s = 86400 s, one
            // day, and its readable form names the file.
            String totalTime = RrdManager.makeTimePretty(arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
            long graphStart = now - arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
            LOG.debug("graph start="+graphStart+" stop="+now + " diff="+(now-graphStart));
            String filename = "graph-" + dsBaseName + "-" + totalTime + ".png";
            File graphFile = new File(RrdManager.getBaseGraphDir(rrdConfig), filename);
            res.add(new GraphInfo(graphFile, "Login Test Result", totalTime, testInstance, testDefinition, name, graphStart, now, rrdDef, null, arcDef));
        }

        if (rrdDef.getArcDefs().length == 1) {
            // with only 1 RRA, also provide a monthly overview
            long interval = RrdManager.rrdTimeToS("1M");
            String totalTime = RrdManager.makeTimePretty(interval);
            // The extra graph draws from that single archive over a fixed one-month window,
            // whatever span the archive itself has.
            long graphStart = now - interval;
            LOG.debug("graph start="+graphStart+" stop="+now + " diff="+(now-graphStart));
            String filename = "graph-" + dsBaseName + "-" + totalTime + ".png";
            File graphFile = new File(RrdManager.getBaseGraphDir(rrdConfig), filename);
            res.add(new GraphInfo(graphFile, "Login Test Result", totalTime, testInstance, testDefinition, name, graphStart, now, rrdDef, null, rrdDef.getArcDefs()[0]));
        }

        return res;
    }

    /**
     * Matches case-insensitively: failure is red, warning orange and success green; any other name
     * is logged and drawn blue.
     */
    protected static Color colorByDs(String dsDetailName) {
        if (dsDetailName.equalsIgnoreCase(FAILURE_COUNT_DS_NAME))
            return Color.RED;
        if (dsDetailName.equalsIgnoreCase(WARNING_COUNT_DS_NAME))
            return Color.ORANGE;
        if (dsDetailName.equalsIgnoreCase(SUCCESS_COUNT_DS_NAME))
            return Color.GREEN;
        LOG.warn("Unknown ds: "+dsDetailName);
        return Color.BLUE;
    }


    @Override
    public void makeGraph(GraphInfo graphInfo) throws IOException {
        // Checked before rendering creates the file, so only a new file has its read permission
        // widened below.
        boolean newGraph = !graphInfo.getGraphFile().exists();

        RrdGraphDef gDef1 = new RrdGraphDef();

        gDef1.setWidth(IMG_WIDTH);
        gDef1.setHeight(IMG_HEIGHT);
        gDef1.setFilename(graphInfo.getGraphFile().getAbsolutePath());
        gDef1.setStartTime(graphInfo.getGraphStartTime());
        gDef1.setEndTime(graphInfo.getGraphEndTime());

        // The axis shows plain counts and starts at zero.
        gDef1.setUnitsExponent(0);
        gDef1.setMinValue(0);

        // Uses the planned archive's own consolidation function, so each graph shows the kind of
        // data its archive stores; the success series is not drawn.
        gDef1.datasource(WARNING_COUNT_DS_NAME, rrdFile.getAbsolutePath(), makeDsName(WARNING_COUNT_DS_NAME), graphInfo.getArcDef().getConsolFun());
        gDef1.area(WARNING_COUNT_DS_NAME, colorByDs(WARNING_COUNT_DS_NAME), "Not Enough Resources");

        // Failure is added after warning, so where both are non-zero the red area is drawn over
        // the orange one.
        gDef1.datasource(FAILURE_COUNT_DS_NAME, rrdFile.getAbsolutePath(), makeDsName(FAILURE_COUNT_DS_NAME), graphInfo.getArcDef().getConsolFun());
        gDef1.area(FAILURE_COUNT_DS_NAME, colorByDs(FAILURE_COUNT_DS_NAME), "Login Failure");

        gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
        gDef1.setImageFormat("png");

        LOG.debug("Rendering graph " + graphInfo.getGraphFile().getAbsolutePath());

        RrdGraph graph1 = new RrdGraph(gDef1);
        LOG.debug("Rendered graph has size " + graph1.getRrdGraphInfo().getByteCount());

        // Only a file this call created gets read access for everyone.
        if (newGraph) {
            LOG.debug("Allowing everyone to read graph");
            IOUtils.setAllowAllRead(graphInfo.getGraphFile(), true, false);
        }
    }
}
