/*
 * Turns resource-listing test results into RRD samples and renders PNG graphs of them with rrd4j.
 * getValues reads an overall "count" sub-result and, for each of four resource kinds, an available
 * and a total count, giving values named free_all, free_<kind> and tota_<kind>. getGraphInfo plans
 * an "all" and a "detail" graph for each AVERAGE archive, and makeGraph later renders one plan by
 * taking the sub type from the part of its type after the hyphen. The detail graph also reads the
 * stored MAX archive directly through an RrdDb kept in a field, and leaves out kinds whose stored
 * totals never rise above zero.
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
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.Archive;
import org.rrd4j.core.Robin;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListResourcesRrd extends TestInstanceRrd {
    private final static Logger LOG = LoggerFactory.getLogger(ListResourcesRrd.class);

    /**
     * Passes "resrc" to the base class as its fixed name argument; the second constructor also
     * forwards altFile to the base class.
     */
    public ListResourcesRrd(TestInstance testInstance, Frequency testInstanceFrequency,
                   TestDefinition testDefinition,
                   RrdConfig rrdConfig) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "resrc");
    }

    public ListResourcesRrd(TestInstance testInstance, Frequency testInstanceFrequency,
                            TestDefinition testDefinition,
                            RrdConfig rrdConfig, File altFile) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "resrc", altFile);
    }

    /**
     * Appends up to two values for one resource kind: sub-result count<jsonName>Available becomes
     * free_<dsSubName>, and count<jsonName>Total becomes tota_<dsSubName>. For example, jsonName
     * "Vm" with countVmAvailable = "12" adds free_vm = 12.0. Each parse has its own try, so a bad
     * available count still lets the total count through.
     */
    private void helper(Result result, List<Val> res, String jsonName, String dsSubName) {
        String countAvailString = result.getSubResult("count"+jsonName+"Available");
        try {
            // Blank strings are skipped before parsing, because Long.parseLong does not trim and
            // would reject them.
            if (countAvailString != null && !countAvailString.trim().isEmpty())
                res.add(new Val("free_"+dsSubName, (double) Long.parseLong(countAvailString)));
        } catch (NumberFormatException nfe) {
            LOG.debug("Invalid number in result for \"count"+jsonName+"Available\": \"" + countAvailString + "\"");
        }
        String countTotString = result.getSubResult("count"+jsonName+"Total");
        try {
            if (countTotString != null && !countTotString.trim().isEmpty())
                res.add(new Val("tota_"+dsSubName, (double) Long.parseLong(countTotString)));
        } catch (NumberFormatException nfe) {
            LOG.debug("Invalid number in result for \"count"+jsonName+"Total\": \"" + countTotString + "\"");
        }
    }
    @Override
    public List<Val> getValues(Result result) {
        List<Val> res = new ArrayList<Val>();
        //Add all

        String countString = result.getSubResult("count");
        try {
            // Unlike helper, this only checks for null, so an empty count string reaches parseLong
            // and is logged as invalid rather than skipped.
            if (countString != null)
                res.add(new Val("free_all", (double) Long.parseLong(countString)));
        } catch (NumberFormatException nfe) {
            LOG.debug("Invalid number in result for \"count\": \"" + countString + "\"", nfe);
        }

        helper(result, res, "Ipv4", "ip4");
        helper(result, res, "Openflow", "oflw");
        helper(result, res, "Raw", "raw");
        helper(result, res, "Vm", "vm");

        return res;
    }

    @Override
    public TestInstanceStatistics.RrdStatistics getTestStatistics() {
        return null;
    }

    @Override
    public List<GraphInfo> getGraphInfo() {

        // Seconds since the epoch, the unit of RRD timestamps.
        long now = System.currentTimeMillis()/1000;

        List<GraphInfo> res = new ArrayList<GraphInfo>();

        LOG.debug("stored graph start=" + rrdDef.getStartTime());

        for (ArcDef arcDef: rrdDef.getArcDefs()) {
            if (arcDef.getConsolFun()!= ConsolFun.AVERAGE) //only make a graph for the AVERAGE ArcDef
                continue;
            // An archive spans rows × steps × base step seconds; e.g. 600 rows × 1 step × 300 s =
            // 180000 s. Its readable form goes into the file name, so each archive span gets its
            // own PNG.
            String totalTime = RrdManager.makeTimePretty(arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
            // The graph window ends now and reaches back exactly as far as the archive holds data.
            long graphStart = now - arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
            LOG.debug("graph start=" + graphStart + " stop=" + now + " diff=" + (now-graphStart));
            String subType;
            String filename;
            File graphFile;

            // makeGraph splits the type name-subType on "-" and compares the second part with
            // "all" and "detail", so these strings must match its checks.
            subType = "all";
            filename = "graph-" + dsBaseName + "-" + subType + "-" + totalTime + ".png";
            graphFile = new File(RrdManager.getBaseGraphDir(rrdConfig), filename);
            res.add(new GraphInfo(graphFile, "Available Resources", totalTime, testInstance,
                    testDefinition, name + "-" + subType, graphStart, now, rrdDef, null, arcDef));

            subType = "detail";
            filename = "graph-" + dsBaseName + "-" + subType + "-" + totalTime + ".png";
            graphFile = new File(RrdManager.getBaseGraphDir(rrdConfig), filename);
            res.add(new GraphInfo(graphFile, "Resource Overview", totalTime, testInstance,
                    testDefinition, name + "-" + subType, graphStart, now, rrdDef, null, arcDef));

        }
        return res;
    }

    /**
     * Opened read-only by the first detail graph and then reused by every later makeGraph call on
     * this object.
     */
    private RrdDb graphRrdDb = null;

    @Override
    public void makeGraph(GraphInfo graphInfo) throws IOException {
        // The assert expects exactly one hyphen, as in name-subType from getGraphInfo.
        String[] typeParts = graphInfo.getType().split("-");
        assert(typeParts.length == 2);
        String subType = typeParts[1];
        // Checked before rendering, because rendering creates the file; only a newly created file
        // gets its read permission widened at the end.
        boolean newGraph = !graphInfo.getGraphFile().exists();

        RrdGraphDef gDef1 = new RrdGraphDef();

        gDef1.setWidth(IMG_WIDTH);
        gDef1.setHeight(IMG_HEIGHT);
        gDef1.setFilename(graphInfo.getGraphFile().getAbsolutePath());
        gDef1.setStartTime(graphInfo.getGraphStartTime());
        gDef1.setEndTime(graphInfo.getGraphEndTime());


        // Set by whichever branch matches; if neither matches, an exception is thrown before
        // anything is rendered.
        boolean knownSybType = false;

        if (subType.equals("all")) {
            knownSybType = true;

            // Exponent 0 keeps the axis in plain counts instead of scaled units.
            gDef1.setUnitsExponent(0);
            gDef1.setAltAutoscale(true);
            gDef1.setVerticalLabel("available resources");
            String dsNickName = "free_all";
            gDef1.datasource(dsNickName + "_avg", rrdFile.getAbsolutePath(), makeDsName("free_all"), ConsolFun.AVERAGE);
            gDef1.datasource(dsNickName + "_min", rrdFile.getAbsolutePath(), makeDsName("free_all"), ConsolFun.MIN);
            gDef1.line(dsNickName + "_min", colorByNr(0));
            // The band is drawn as a transparent area up to the minimum with max minus min (the
            // RPN "max,min,-" below) stacked on top, so only the span between min and max is
            // coloured; e.g. min 3 and max 8 fill 3 to 8.
            gDef1.area(dsNickName + "_min", new Color(0, 0, 0,0));
            gDef1.datasource(dsNickName + "_max", rrdFile.getAbsolutePath(), makeDsName("free_all"), ConsolFun.MAX);
            gDef1.datasource(dsNickName + "_maxoff", dsNickName + "_max," + dsNickName + "_min,-");
            gDef1.stack(dsNickName + "_maxoff", colorByNr(0), "Free Resources (min/max)");
            gDef1.line(dsNickName + "_avg", brighterColorByNr(0), "Free Resources (average)");

        }

        if (subType.equals("detail")) {
            knownSybType = true;

            gDef1.setUnitsExponent(0);
            gDef1.setMinValue(0.0);

            // The two lists are parallel: index i pairs a data source suffix with its legend text
            // and also picks the colour via colorByNr(i), so reorder them together.
            List<String> dsDetailNames = Arrays.asList(new String[]{"raw", "vm", "ip4", "oflw"});
            List<String> fullDetailNames = Arrays.asList(new String[]{"Raw Nodes", "VM Nodes", "IPv4 Addresses", "Openflow Controllers"});

            if (graphRrdDb == null) {
                graphRrdDb = new RrdDb(rrdFile.getAbsolutePath(), true);
            }

            int nonZeroDetailCount = 0;
            for (int i = 0;  i < dsDetailNames.size(); i++) {
                String dsDetailName = dsDetailNames.get(i);
                String fullDetailName = fullDetailNames.get(i);
                //skip detail data for which the test total number of resources is always 0

                int dsIndex = graphRrdDb.getDsIndex(makeDsName("tota_" +dsDetailName)) ;
                // Takes the MAX archive with the same step count as the planned AVERAGE archive;
                // if there is none, the whole graph fails with an exception.
                Archive archive = graphRrdDb.getArchive(ConsolFun.MAX,   graphInfo.getArcDef().getSteps());
                if (archive == null)
                    throw new RuntimeException("Could not find RRA for MAX " + graphInfo.getArcDef().getSteps());
                Robin robin = archive.getRobin(dsIndex);
                boolean hasNonZero = false;
                // A single stored total above zero is enough to draw the kind; a kind whose total
                // never rose above zero gets no datasource and no legend entry.
                for (int r = 0; r < robin.getSize(); r++) {
                    double v = robin.getValue(r);
                    if (v != Double.NaN && v > 0) {
                        hasNonZero = true;
                        break;
                    }
                }

                if (hasNonZero) {
                    nonZeroDetailCount++;
                    gDef1.datasource("free_" + dsDetailName + "_avg", rrdFile.getAbsolutePath(), makeDsName("free_" + dsDetailName), ConsolFun.AVERAGE);
                    gDef1.datasource("free_" + dsDetailName + "_min", rrdFile.getAbsolutePath(), makeDsName("free_" + dsDetailName), ConsolFun.MIN);
                    gDef1.datasource("free_" + dsDetailName + "_max", rrdFile.getAbsolutePath(), makeDsName("free_" + dsDetailName), ConsolFun.MAX);
                    // The total comes from MAX consolidation and is drawn as a darker line over
                    // the free-count band.
                    gDef1.datasource("tota_" + dsDetailName, rrdFile.getAbsolutePath(), makeDsName("tota_" + dsDetailName), ConsolFun.MAX);

                    gDef1.line("tota_" + dsDetailName, darkerColorByNr(i), "Total " + fullDetailName);
                    gDef1.datasource("free_" + dsDetailName + "_maxoff", "free_" + dsDetailName + "_max," + "free_" + dsDetailName + "_min,-");
                    // Same transparent-base and stacked max-minus-min band as the "all" graph, one
                    // per kind.
                    gDef1.area("free_" +dsDetailName +"_min", new Color(0, 0, 0, 0), null );
                    gDef1.stack("free_" + dsDetailName + "_maxoff", colorByNr(i), "Free " + fullDetailName+" (min/max)");
                    gDef1.line("free_" +dsDetailName + "_avg", brighterColorByNr(i), "Free " + fullDetailName+" (average)");
                }
            }
            // If every kind was skipped, the plot would be empty, so a note explains why.
            if (nonZeroDetailCount == 0)
                gDef1.comment("Note: There are no detailed statistics that have non zero data.");

        }
        if (!knownSybType)
            throw new RuntimeException("Unknown graph sub type: \"" + subType + "\" in graph type \"" + graphInfo.getType()+"\"" );


        // The placeholders are filled with the file name, width and height in the image info that
        // rrd4j reports.
        gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
        gDef1.setImageFormat("png");


        LOG.debug("Rendering graph " + graphInfo.getGraphFile().getAbsolutePath());

        RrdGraph graph1 = new RrdGraph(gDef1);
        LOG.debug("Rendered graph has size " + graph1.getRrdGraphInfo().getByteCount());

        // Only a file this call created gets read access for everyone; an existing file keeps its
        // permissions.
        if (newGraph) {
            LOG.debug("Allowing everyone to read graph");
            IOUtils.setAllowAllRead(graphInfo.getGraphFile(), true, false);
        }
    }
}
