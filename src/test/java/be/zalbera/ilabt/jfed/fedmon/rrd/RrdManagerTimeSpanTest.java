package be.zalbera.ilabt.jfed.fedmon.rrd;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The time-span rules that the RRD definitions, graphs and statistics rely on.
 */
public class RrdManagerTimeSpanTest {
    @Test
    public void timeSpans() {
        String[] spans = {"300", "5m", "1h", "1d", "1w", "1M", "1y"};
        long[] seconds = {300, 300, 3600, 86400, 7 * 86400, 31 * 86400, 366 * 86400};
        for (int i = 0; i < spans.length; i++)
            assertEquals(spans[i], seconds[i], RrdManager.rrdTimeToS(spans[i]));

        // Graph labels and file names: rrdTimeToS reads them back.
        assertEquals("1M", RrdManager.makeTimePretty(RrdManager.rrdTimeToS("1M")));
        for (long s : new long[]{90, 300, 86400, 7 * 86400, 600 * 6 * 300, 366 * 86400})
            assertEquals(s, RrdManager.rrdTimeToS(RrdManager.makeTimePretty(s)));

        // RRA steps and rows: a plain number is a count, anything else a span.
        assertTrue(RrdManager.isLong("288"));
        assertFalse(RrdManager.isLong("1d"));

        for (String invalid : new String[]{"", "d", "5x", "1.5h", null}) {
            try {
                RrdManager.rrdTimeToS(invalid);
                fail(invalid);
            } catch (IllegalArgumentException expected) {
                // createDef wraps it in the "Error processing RRD ..." RuntimeException
            }
        }
    }
}
