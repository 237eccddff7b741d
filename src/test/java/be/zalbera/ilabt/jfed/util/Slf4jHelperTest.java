/*
 * Checks the loggers that Slf4jHelper builds, through the SLF4J Logger interface. A print-stream
 * logger drops messages below its level, fills arguments printf-style and prints a throwable after
 * its message. A multiplex logger passes each message to every target that enables its level, and
 * a null level is refused.
 */
package be.zalbera.ilabt.jfed.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.slf4j.Logger;

import static org.junit.Assert.*;

public class Slf4jHelperTest {
    @Test
    public void logsAtLevelChosenAtRunTimeWithThrowableText() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The level comes from its name through the enum's valueOf, as a setting read at run time
        // would.
        Logger logger = Slf4jHelper.createPrintStreamLogger(new PrintStream(bytes, true), Slf4jHelper.Level.valueOf("WARN"));
        logger.info("not shown");
        // The %s placeholder is expected to be filled printf-style, giving "disk full" in the
        // output.
        logger.warn("disk %s", "full");
        logger.error("failed", new IllegalStateException("the cause"));
        String out = bytes.toString();
        assertFalse(out.contains("not shown"));
        assertTrue(out.contains("Test Output Logger - WARN - disk full"));
        assertTrue(out.contains("Test Output Logger - ERROR - failed\njava.lang.IllegalStateException: the cause"));
        assertFalse(logger.isInfoEnabled());
        assertTrue(logger.isWarnEnabled());
    }

    @Test
    public void multiplexForwardsToEachTargetByItsOwnLevel() {
        StringWriter debugOut = new StringWriter();
        StringWriter errorOut = new StringWriter();
        Logger logger = Slf4jHelper.createMultiplexLogger(
                Slf4jHelper.createPrintWriterLogger(new PrintWriter(debugOut, true), Slf4jHelper.Level.DEBUG),
                Slf4jHelper.createPrintWriterLogger(new PrintWriter(errorOut, true), Slf4jHelper.Level.ERROR));
        logger.debug("details");
        assertTrue(debugOut.toString().contains("DEBUG - details"));
        // The ERROR-level target enables nothing below ERROR, so a DEBUG message leaves it empty.
        assertEquals("", errorOut.toString());
        assertTrue(logger.isDebugEnabled());
        assertFalse(logger.isTraceEnabled());
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullLevelRefused() {
        Slf4jHelper.createPrintStreamLogger(System.out, null);
    }
}
