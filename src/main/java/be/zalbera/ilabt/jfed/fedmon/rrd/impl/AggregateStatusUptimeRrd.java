/*
 * Keeps a round-robin database of how long a test instance has been passing since its last
 * failure, in milliseconds, and renders it as graphs in days. getValues turns each Result into one
 * sample and carries state between calls in hackUptime, so results for the same instance must
 * arrive in time order. getGraphInfo lists one graph per data source and archive pair, and
 * makeGraph renders one of them. No statistics are offered for this metric.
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
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateStatusUptimeRrd extends TestInstanceRrd {
  private static final Logger LOG = LoggerFactory.getLogger(AggregateStatusUptimeRrd.class);

  /**
   * Creation time of the first passing result seen since the last failure; it stands in for the
   * failure date when a result carries no lastFailDate, and is cleared by any non-passing result.
   */
  private Date hackUptime;
  
  public AggregateStatusUptimeRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig) {
    super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "uptime");
  }
  
  public AggregateStatusUptimeRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
    super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "uptime", altFile);
  }

  @Override
  protected String getDsLine() {
    return getStringParam("rrd_uptime_ds");
  }

  @Override
  protected String getStepLine() {
    return getStringParam("rrd_uptime_step");
  }

  @Override
  protected String getRraLine() {
    return getStringParam("rrd_uptime_rra");
  }

  @Override
  public List<Val> getValues(Result result) {
    // An explicit okTimeMs sub-result is stored as is; without it the uptime is derived from
    // dates.
    final String okTimeMsString = result.getSubResult("okTimeMs");
    if (okTimeMsString==null) {
      if (result.getSummaryStatus()==Result.ResultStatus.SUCCESS) {

        // Only the first success after a failure sets the start, so later successes measure from
        // it.
        if (hackUptime==null)
          hackUptime = result.getCreated();

        try {
          final String lastFailStr = result.getSubResult("lastFailDate");
          Date lastFail;
          if (lastFailStr==null) {
            lastFail = hackUptime;
            // Null here only when the result has no creation time, so no value can be derived.
            if (lastFail==null)
              return Arrays.asList(new Val(Double.NaN));
          } else {
              // A malformed date raises ParseException, which is caught below to store NaN.
              lastFail = RFC3339Util.rfc3339StringToDate(lastFailStr);
          }
          final Date timeStamp = result.getCreated();
          // Example: a lastFailDate of 10:00 and a result created at 12:00 give 7200000 ms.
          final long okTimeMs = timeStamp.getTime()-lastFail.getTime();
          return Arrays.asList(new Val((double)okTimeMs));
        } catch (ParseException e) {
          //don't store values
          return Arrays.asList(new Val(Double.NaN));
        }
      }

      // hack for uptime. hackUptime is reset when a failure occurs
      hackUptime = null;
      
      // A non-passing result records zero uptime.
      return Arrays.asList(new Val((double)0));
    }
    return Arrays.asList(new Val((double)Long.parseLong(okTimeMsString)));
  }

  @Override
  public TestInstanceStatistics.RrdStatistics getTestStatistics() {
    // Always null: the uptime database offers no day, week or month totals.
    return null;
  }

  @Override
  public List<GraphInfo> getGraphInfo() {
    final long now = System.currentTimeMillis()/1000;

    final List<GraphInfo> res = new ArrayList<>();
    LOG.debug("stored graph start=" + rrdDef.getStartTime());

    int graphNr=0;
    // Uses the same pairing as the downtime graphs: one entry per data source and archive,
    // covering rows * steps * base step seconds back from now.
    for (DsDef dsDef: rrdDef.getDsDefs()) {
      for (ArcDef arcDef: rrdDef.getArcDefs()) {
        final String totalTime = RrdManager.makeTimePretty(arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());

        final long graphStart = now - (arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
        LOG.debug("graph start="+graphStart+" stop="+now+" diff="+(now-graphStart));

        // filename is "graph-" + ds base name + "-" + total time span of the archive
        final String filename = "graph-" + dsBaseName + "-" + totalTime + ".png";
        final File graphFile = new File(RrdManager.getBaseGraphDir(rrdConfig), filename);

        res.add(new GraphInfo(graphFile, "Time without failure", totalTime, testInstance, testDefinition, name, graphStart, now, rrdDef, dsDef, arcDef));
        graphNr++;
      }
    }
    return res;
  }

  @Override
  public void makeGraph(GraphInfo graphInfo) throws IOException {
    // Checked before rendering, since rendering creates the file.
    final boolean newGraph = !graphInfo.getGraphFile().exists();

    final RrdGraphDef gDef1 = new RrdGraphDef();
    //TODO: get from rrdConfig
    gDef1.setWidth(IMG_WIDTH);
    gDef1.setHeight(IMG_HEIGHT);

    gDef1.setFilename(graphInfo.getGraphFile().getAbsolutePath());
    gDef1.setStartTime(graphInfo.getGraphStartTime());
    gDef1.setEndTime(graphInfo.getGraphEndTime());
    gDef1.setUnitsExponent(0);
    gDef1.setAltAutoscale(true);

    gDef1.setVerticalLabel("days");

    String dsNickName = "uptime_ms";

    gDef1.datasource(dsNickName, rrdFile.getAbsolutePath(),
        graphInfo.getDsDef().getDsName(), graphInfo.getArcDef().getConsolFun());

    // convert milliseconds to days
    gDef1.datasource("uptime_days", dsNickName+",86400000.0,/");
    // Example: 172800000 ms plots as 2 days.
    gDef1.area("uptime_days", colorByNr(0), graphInfo.getDsDef().getDsName());

    gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
    gDef1.setImageFormat("png");

    LOG.debug("Rendering graph "+graphInfo.getGraphFile().getAbsolutePath());
    final RrdGraph graph1 = new RrdGraph(gDef1);

    // The byte count is read from the rendered graph only for logging.
    LOG.debug("Rendered graph has size "+graph1.getRrdGraphInfo().getByteCount());

    // Only files created by this call are made readable by all.
    if (newGraph) {
      LOG.debug("Allowing everyone to read graph");
      IOUtils.setAllowAllRead(graphInfo.getGraphFile(), true, false);
    }
  }
}
