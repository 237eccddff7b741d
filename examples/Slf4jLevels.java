import be.zalbera.ilabt.jfed.util.Slf4jHelper;
import org.slf4j.Logger;

/**
 * Logs at a level chosen on the command line: java -cp target/fedmon-webapi-service-1.0-SNAPSHOT.jar examples/Slf4jLevels.java DEBUG
 */
public class Slf4jLevels {
    public static void main(String[] args) {
        // valueOf is case-sensitive, so "debug" throws IllegalArgumentException. With no argument
        // the level is INFO.
        Slf4jHelper.Level level = Slf4jHelper.Level.valueOf(args.length > 0 ? args[0] : "INFO");
        Logger logger = Slf4jHelper.createPrintStreamLogger(System.out, level);
        logger.trace("trace message");
        logger.debug("debug message for %s", "the run");
        logger.info("info message");
        // This checks that a throwable passed as the last argument is printed.
        logger.warn("a warning with its throwable", new IllegalStateException("the cause"));
        logger.error("error message");
    }
}
