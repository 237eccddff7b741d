/*
 * Keeps a round-robin database of how long a test instance has been failing, in milliseconds per
 * sample, and turns it into totals and PNG graphs. The three get...Line methods hand
 * downtime-specific config parameters to the superclass. getValues maps each test Result to one
 * sample. getTestStatistics reads day, week and month totals back from the file. getGraphInfo
 * lists one graph per data source and archive pair, and makeGraph renders one of those entries.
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

public class AggregateStatusDowntimeRrd extends TestInstanceRrd {
  
  private static final Logger LOG = LoggerFactory.getLogger(AggregateStatusDowntimeRrd.class);
  
  public AggregateStatusDowntimeRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig) {
    super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "downtime");
  }
  
  public AggregateStatusDowntimeRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
    super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "downtime", altFile);
  }
  
  @Override
  protected String getDsLine() {
    // Returns the configured value for the rrd_downtime_ds key; the step and archive lines below
    // follow the same pattern with their own keys.
    return getStringParam("rrd_downtime_ds");
  }
  
  @Override
  protected String getStepLine() {
    return getStringParam("rrd_downtime_step");
  }
  
  @Override
  protected String getRraLine() {
    return getStringParam("rrd_downtime_rra");
  }
  
  @Override
  public List<Val> getValues(Result result) {
    // An explicit thisFailTimeMs sub-result takes precedence; without it the sample is estimated
    // from the status and the schedule.
    final String failTimeMsString = result.getSubResult("thisFailTimeMs");
    if (failTimeMsString==null) {
      // A passing run without a reported fail time counts as zero downtime.
      if (result.getSummaryStatus()==Result.ResultStatus.SUCCESS) {
        return Arrays.asList(new Val((double)0));
      }
      // A failure with no known frequency or cron expression cannot be sized, so NaN is stored as
      // an unknown sample.
      if (testInstanceFrequency==null)
        return Arrays.asList(new Val(Double.NaN));
      if (testInstanceFrequency.getCron()==null)
        return Arrays.asList(new Val(Double.NaN));
      
      final String cron = testInstanceFrequency.getCron();
      // "*/5 * * * *"
      for (int i=2;i<=30;i++) {
        if (cron.equals("*/"+i+" * * * *"))
          return Arrays.asList(new Val((double)(i*60*1000)));
      }
      return Arrays.asList(new Val(Double.NaN));
    }
    // Long.parseLong throws NumberFormatException on a non-integer sub-result; the value is passed
    // on as a double in milliseconds.
    return Arrays.asList(new Val((double)Long.parseLong(failTimeMsString)));
  }

  @Override
  public TestInstanceStatistics.RrdStatistics getTestStatistics() {
    // Returns null when the database is disabled or its file does not exist yet, so callers must
    // handle a missing result.
    if (!isEnabled())
      return null;
    if (!exists())
      return null;
    
    // Times are Unix seconds; each window starts at now minus the span that RrdManager.rrdTimeToS
    // gives for the time string.
    final long now =  System.currentTimeMillis()/1000;
    final long startMonth = now - RrdManager.rrdTimeToS("1M");
    final long startWeek = now - RrdManager.rrdTimeToS("1w");
    final long startDay = now - RrdManager.rrdTimeToS("1d");
  
    // Opened read-only, as this method only reads totals, and closed again on leaving the try.
    try (final RrdDb rrdDb = new RrdDb(this.rrdFile.getAbsolutePath(), true)) {
  
      // Each window ends now: the month total includes the last week, the week total the last day.
      final FetchRequest fetchRequestAggMonth = rrdDb.createFetchRequest(ConsolFun.TOTAL, startMonth, now);
      final FetchRequest fetchRequestAggWeek = rrdDb.createFetchRequest(ConsolFun.TOTAL, startWeek, now);
      final FetchRequest fetchRequestAggDay = rrdDb.createFetchRequest(ConsolFun.TOTAL, startDay, now);

      final FetchData dataMonth = fetchRequestAggMonth.fetchData();
      final FetchData dataWeek = fetchRequestAggWeek.fetchData();
      final FetchData dataDay = fetchRequestAggDay.fetchData();
  
      LOG.debug("getTestStatistics() agg dataMonth.getColumnCount="+dataMonth.getColumnCount());
      LOG.debug("getTestStatistics() agg dataMonth.getRowCount="+dataMonth.getRowCount());
  
      LOG.debug("getTestStatistics() agg dataWeek.getColumnCount="+dataWeek.getColumnCount());
      LOG.debug("getTestStatistics() agg dataWeek.getRowCount="+dataWeek.getRowCount());
  
      LOG.debug("getTestStatistics() agg dataDay.getColumnCount="+dataDay.getColumnCount());
      LOG.debug("getTestStatistics() agg dataDay.getRowCount="+dataDay.getRowCount());

      LOG.debug("getTestStatistics() agg dataMonth.getDsNames="+Arrays.asList(dataMonth.getDsNames()));
  
      String downTimeDsName = null;
      // Picks the data source whose name contains "downtime", looking first in the definition; if
      // several match, the last one wins.
      for (DsDef dsDef: rrdDef.getDsDefs()) {
        if (dsDef.getDsName().contains("downtime")) {
          downTimeDsName = dsDef.getDsName();
        }
      }
      if (downTimeDsName==null) {
        //Fallback
        LOG.warn("Using Fallback to get DS name");
        // Falls back to the names present in the fetched month data; the RuntimeException thrown
        // when neither has a match is caught below and turns into a null result.
        for (String dsName: dataMonth.getDsNames()) {
          if (dsName.contains("downtime")) {
            downTimeDsName=dsName;
          }
        }
        if (downTimeDsName==null) {
          throw new RuntimeException("no DS name found");
        }
      }

      LOG.debug("getTestStatistics() agg downTimeDsNames=" + downTimeDsName);
  
      // The data source holds milliseconds; the totals are given in seconds.
      final double totalDownTimeMonth = dataMonth.getAggregate(downTimeDsName, ConsolFun.TOTAL) / 1000;
      final double totalDownTimeWeek = dataWeek.getAggregate(downTimeDsName, ConsolFun.TOTAL) / 1000;
      final double totalDownTimeDay = dataDay.getAggregate(downTimeDsName, ConsolFun.TOTAL) / 1000;
    
      // The totals are reported in seconds, e.g. a day total of 300000 ms is reported as 300.0.
      return new TestInstanceStatisticsBuilder.RrdStatisticsBuilder()
          .setMetricName("downtime")
          .setUnit("s")
          .setDayTotal(totalDownTimeDay)
          .setWeekTotal(totalDownTimeWeek)
          .setMonthTotal(totalDownTimeMonth)
          .create();
      
    } catch (Exception e) {
      // Any failure, from opening the file through the data source lookup, is logged and reported
      // as null.
      LOG.error("Failed to fetch statistics data from RRD", e);
      return null;
    }
  }
  
  @Override
  public List<GraphInfo> getGraphInfo() {
    final long now = System.currentTimeMillis()/1000;

    final List<GraphInfo> res = new ArrayList<>();
    LOG.debug("stored graph start=" + rrdDef.getStartTime());

    int graphNr=0;
    // Builds one entry per data source and archive pair; each graph covers rows * steps * base
    // step seconds back from now, e.g. 288 rows of 1 step at 300 s cover 86400 s.
    for (DsDef dsDef: rrdDef.getDsDefs()) {
      for (ArcDef arcDef: rrdDef.getArcDefs()) {
        final String totalTime = RrdManager.makeTimePretty(arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
        
        final long graphStart = now - (arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
        LOG.debug("graph start="+graphStart+" stop="+now+" diff="+(now-graphStart));
        
        // filename is "graph-" + ds base name + "-" + total time span of the archive
        final String filename = "graph-" + dsBaseName + "-" + totalTime + ".png";
        // Graphs of every test instance go to the shared base graph directory from RrdManager.
        final File graphFile = new File(RrdManager.getBaseGraphDir(rrdConfig), filename);
  
        res.add(new GraphInfo(graphFile, "Time with failure", totalTime, testInstance, testDefinition, name, graphStart, now, rrdDef, dsDef, arcDef));
        graphNr++;
      }
    }
    return res;
  }

  @Override
  public void makeGraph(GraphInfo graphInfo) throws IOException {
    // Checked before rendering, because rendering writes the file and would make it look existing.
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

    gDef1.setVerticalLabel("hours");
    
    // The graph step is one consolidated point of the archive, e.g. 12 steps of 300 s give 3600 s.
    final long stepS = graphInfo.getArcDef().getSteps() * graphInfo.getRrdDef().getStep();
    gDef1.setStep(stepS);

    String dsNickName = "downtime_ms";

    // Reads the archive with the consolidation function chosen for this graph, under the name
    // downtime_ms used by the expression below.
    gDef1.datasource(dsNickName, rrdFile.getAbsolutePath(),
        graphInfo.getDsDef().getDsName(), graphInfo.getArcDef().getConsolFun());

    // convert milliseconds to hours
    gDef1.datasource("downtime_hours", dsNickName+",3600000.0,/");

    // Example: a point of 7200000 ms plots as 2 hours; the legend shows the raw data source name.
    gDef1.area("downtime_hours", colorByNr(0), graphInfo.getDsDef().getDsName());

    gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
    gDef1.setImageFormat("png");

    LOG.debug("Rendering graph "+graphInfo.getGraphFile().getAbsolutePath());
    // The RrdGraph constructor renders the PNG and writes it to the file set above.
    new RrdGraph(gDef1);

    // Read permission for all is set only on files this call created; existing files keep their
    // permissions.
    if (newGraph) {
      LOG.debug("Allowing everyone to read graph");
      IOUtils.setAllowAllRead(graphInfo.getGraphFile(), true, false);
    }
  }
}
