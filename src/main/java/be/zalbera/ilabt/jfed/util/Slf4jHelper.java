/*
 * Provides SLF4J Logger implementations that write to a PrintStream or PrintWriter, plus one that
 * fans every call out to several other loggers; callers obtain them only through the three static
 * factory methods. Each printing logger extends AbstractSlf4JLoggerImpl, which turns every SLF4J
 * overload into a formatted string and one call of its handle method with a Level, catching and
 * reporting handle failures. The subclass's handle then drops messages below the configured Level
 * and prints one prefixed line. MultiplexLogger keeps no level of its own and simply repeats each
 * call on every logger it was given, in array order.
 */
package be.zalbera.ilabt.jfed.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.InvalidParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

import static be.zalbera.ilabt.jfed.util.Slf4jHelper.Level.*;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Slf4jHelper {
    // Used only by callHandle to report, through the regular SLF4J backend, a handle method that
    // threw; it is not one of the loggers this class builds.
    private static final Logger LOG = LoggerFactory.getLogger(Slf4jHelper.class);

    /**
     * Log level enum, for use with printed loggers (logger to print to System.out, to file, ...).
     * Will be converted to Strings matching the methods from Slf4j logger when printing (debug, trace, ...)
     */
    public enum Level {
        /**
         * The numbers rise with severity, and includes compares only these numbers, so a lower
         * configured level lets more messages through.
         */
        TRACE(0),
        DEBUG(1),
        INFO(2),
        WARN(3),
        ERROR(4);

        private final int level;

        Level(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * check if given level is included in this level (if true, messages with given level should be logged/printed)
         *
         * @param level level to check with this level
         * @return true if message with given level should be included (logged/printed/...) in this level
         */
        public boolean includes(Level level) {
            // Read as "a logger configured at this level prints a message of the given level". For
            // example, a logger at INFO (2) includes WARN (3) because 2 <= 3, but not DEBUG (1)
            // because 2 > 1; equal levels are always included.
            return this.getLevel() <= level.getLevel();
        }
    }

    // Throwing here keeps the class non-instantiable even through reflection, since every member
    // is static.
    private Slf4jHelper() {
        throw new RuntimeException("This is static only class");
    }

    /**
     * creates a Logger that prints messages to the given PrintStream
     *
     * @param printStream PrintStream to print messages to (see info, debug, error, ...)
     * @param level       messages must match this level to be printed
     * @return logger
     */
    public static Logger createPrintStreamLogger(PrintStream printStream, Level level) {
        // Passing a null level fails at once with InvalidParameterException from the
        // AbstractSlf4JLoggerImpl constructor, not later on the first message.
        return new PrintStreamLogger(printStream, level);
    }

    /**
     * creates a Logger that prints messages to the given PrintWriter
     *
     * @param printWriter PrintWriter to print messages to (see info, debug, error, ...)
     * @param level       messages must match this level to be printed
     * @return logger
     */
    public static Logger createPrintWriterLogger(PrintWriter printWriter, Level level) {
        // Lines are written with println and are never flushed here, so whether they appear right
        // away depends on how the caller built the PrintWriter.
        return new PrintWriterLogger(printWriter, level);
    }

    /**
     * Will pass all calls on given logger(s) to all other given loggers
     *
     * @param loggers loggers to forward all messages to
     * @return a logger that forwards to all given loggers
     */
    public static Logger createMultiplexLogger(Logger... loggers) {
        // The varargs array is stored as given, so calling this with no arguments yields a logger
        // whose isXxxEnabled methods all return false and whose log calls do nothing.
        return new MultiplexLogger(loggers);
    }


    // Filters and prints each message as a single println on the stream; it shares level and error
    // handling with every other subclass through AbstractSlf4JLoggerImpl.
    private static class PrintStreamLogger extends AbstractSlf4JLoggerImpl {
        private final PrintStream out;

        public PrintStreamLogger(PrintStream out) {
            // Defaults to INFO, so trace and debug messages are dropped while info, warn and error
            // are printed.
            this(out, INFO);
        }

        public PrintStreamLogger(PrintStream out, Level level) {
            super(level);
            this.out = out;
        }

        @Override
        public String getName() {
            // The fixed name is also the prefix of every printed line, so all instances print the
            // same prefix whatever stream they target.
            return "Test Output Logger";
        }

        @Override
        protected void handle(Level msgLevel, String message, Throwable throwable) {
            // The level check happens here, after the caller has already run String.format, so
            // filtered messages still pay the formatting cost.
            if (!level.includes(msgLevel)) {
                return;
            }
            if (throwable != null) {
                // The stack text goes after a newline, so it appears on lines below the message
                // but within the same println call.
                message += "\n" + TextUtil.exceptionToString(throwable);
            }
            // For example, a logger at DEBUG receiving info("started") prints "Test Output Logger
            // - INFO - started"; the level part is the enum constant's name.
            out.println(getName() + " - " + msgLevel + " - " + message);
        }
    }

    // Identical to PrintStreamLogger apart from the output type, so both produce the same line
    // format for the same calls.
    private static class PrintWriterLogger extends AbstractSlf4JLoggerImpl {
        private final PrintWriter out;

        public PrintWriterLogger(PrintWriter out) {
            this(out, INFO);
        }

        public PrintWriterLogger(PrintWriter out, Level level) {
            super(level);
            this.out = out;
        }

        @Override
        public String getName() {
            return "Test Output Logger";
        }

        @Override
        protected void handle(Level msgLevel, String message, Throwable throwable) {
            if (!level.includes(msgLevel)) {
                return;
            }
            if (throwable != null) {
                message += "\n" + TextUtil.exceptionToString(throwable);
            }
            // PrintWriter.println only flushes when the writer was created with automatic
            // flushing, so buffered lines may stay unwritten until the caller flushes or closes
            // it.
            out.println(getName() + " - " + msgLevel + " - " + message);
        }
    }

    // Reduces the whole SLF4J Logger interface to the single handle method: each overload picks a
    // Level, builds the final message text and calls callHandle. The isXxxEnabled answers come
    // from the same includes test that subclasses use in handle, so the two stay consistent.
    public abstract static class AbstractSlf4JLoggerImpl implements Logger {
        /**
         * Minimum level a message must have to be printed; it is fixed for the lifetime of the
         * logger and is read by subclasses in their handle methods.
         */
        protected final Level level;

        public AbstractSlf4JLoggerImpl(Level level) {
            // Rejecting null here means includes can later be called on level without a null check
            // in any overload or subclass.
            if (level == null) {
                throw new InvalidParameterException("Logger level may not be null");
            }
            this.level = level;
        }

        /**
         * Derived classes must implement this method to do the actual logging.
         *
         * @param msgLevel  log level of this message
         * @param message   message string
         * @param throwable a throwable to be printed (only when not null)
         */
        protected abstract void handle(Level msgLevel, String message, Throwable throwable);

        //
        // METHODS TO IMPLEMENT AS REQUIRED BY SLF4j LOGGER INTERFACE:
        //

        @Override
        public boolean isTraceEnabled() {
            // True only when the logger is configured at TRACE, since TRACE is the lowest value
            // and includes needs the configured value to be no higher.
            return level.includes(TRACE);
        }

        @Override
        public boolean isTraceEnabled(Marker marker) {
            return level.includes(TRACE); //don't look at marker
        }

        @Override
        public boolean isDebugEnabled() {
            return level.includes(DEBUG);
        }

        @Override
        public boolean isDebugEnabled(Marker marker) {
            return level.includes(DEBUG); //don't look at marker
        }

        @Override
        public boolean isInfoEnabled() {
            return level.includes(INFO);
        }

        @Override
        public boolean isInfoEnabled(Marker marker) {
            return level.includes(INFO); //don't look at marker
        }

        @Override
        public boolean isWarnEnabled() {
            return level.includes(WARN);
        }

        @Override
        public boolean isWarnEnabled(Marker marker) {
            return level.includes(WARN); //don't look at marker
        }

        @Override
        public boolean isErrorEnabled() {
            // Always true: ERROR has the highest number (4), so every configured level satisfies
            // includes(ERROR).
            return level.includes(ERROR);
        }

        @Override
        public boolean isErrorEnabled(Marker marker) {
            return level.includes(ERROR); //don't look at marker
        }

        /**
         * Per-instance flag, so each logger reports its first handle failure separately; it is
         * never reset once set.
         */
        private boolean handledExceptionInLogging = false;

        /**
         * Every logging overload goes through here so that an exception thrown by a subclass's
         * handle (for example from a failing stream) never reaches the code that was only trying
         * to log.
         */
        private void callHandle(Level level, String message, Throwable throwable) {
            try {
                handle(level, message, throwable);
            } catch (Exception e) {
                // The first failure is reported through LOG together with its exception; every
                // later failure on this instance is swallowed silently, while handle is still
                // attempted on each call.
                if (!handledExceptionInLogging) {
                    LOG.error("Warning: Exception in " + getClass() + ".handle(). Logging will possibly stop working. (NOTE: this error is reported only once.)", e);
                    handledExceptionInLogging = true; //we will try again if the handle fails again, but we only log the error once (to not have the logging go on and on and on and ...)
                }
            }
        }

        @Override
        public void trace(String message) {
            // The message is passed through unchanged, with no formatting, so any "%" in it is
            // printed literally.
            callHandle(TRACE, message, null);
        }

        @Override
        public void trace(String message, Object arg) {
            // Arguments are applied with String.format, so patterns need java.util.Formatter
            // syntax such as "%s"; SLF4J-style "{}" placeholders are printed as they are.
            // String.format runs before callHandle, so a formatting exception reaches the caller
            // instead of being caught there.
            callHandle(TRACE, String.format(message, arg), null);
        }

        @Override
        public void trace(String message, Object arg, Object arg1) {
            callHandle(TRACE, String.format(message, arg, arg1), null);
        }

        @Override
        public void trace(String message, Object... arguments) {
            // The whole array is handed to String.format as its argument list, so "%s %s" with two
            // arguments fills both placeholders in order.
            callHandle(TRACE, String.format(message, arguments), null);
        }

        @Override
        public void trace(String message, Throwable throwable) {
            // The throwable is passed on separately and handle decides whether to append it, based
            // on its null check.
            callHandle(TRACE, message, throwable);
        }

        @Override
        public void trace(Marker marker, String message) {
            // The marker-taking overloads produce exactly the same output as their unmarked
            // counterparts, because the marker is dropped before callHandle.
            callHandle(TRACE, message, null); //don't look at marker
        }

        @Override
        public void trace(Marker marker, String message, Object arg) {
            callHandle(TRACE, String.format(message, arg), null); //don't look at marker
        }

        @Override
        public void trace(Marker marker, String message, Object arg, Object arg1) {
            callHandle(TRACE, String.format(message, arg, arg1), null); //don't look at marker
        }

        @Override
        public void trace(Marker marker, String message, Object... arguments) {
            callHandle(TRACE, String.format(message, arguments), null); //don't look at marker
        }

        @Override
        public void trace(Marker marker, String message, Throwable throwable) {
            // Here the stack text is appended before callHandle and handle receives null, so for a
            // non-null throwable the printed lines match the unmarked trace(String, Throwable);
            // the text is built even when TRACE is filtered out.
            callHandle(TRACE, message + "\n" + TextUtil.exceptionToString(throwable), null); //don't look at marker
        }

        @Override
        public void debug(String message) {
            // The debug overloads follow the same scheme as the trace ones, differing only in
            // passing DEBUG, so they print only when the logger is at TRACE or DEBUG.
            callHandle(DEBUG, message, null);
        }

        @Override
        public void debug(String message, Object arg) {
            callHandle(DEBUG, String.format(message, arg), null);
        }

        @Override
        public void debug(String message, Object arg, Object arg1) {
            callHandle(DEBUG, String.format(message, arg, arg1), null);
        }

        @Override
        public void debug(String message, Object... arguments) {
            // As with trace, the arguments go through String.format, not SLF4J placeholder
            // substitution.
            callHandle(DEBUG, String.format(message, arguments), null);
        }

        @Override
        public void debug(String message, Throwable throwable) {
            callHandle(DEBUG, message, throwable);
        }

        @Override
        public void debug(Marker marker, String message) {
            callHandle(DEBUG, message, null); //don't look at marker
        }

        @Override
        public void debug(Marker marker, String message, Object arg) {
            callHandle(DEBUG, String.format(message, arg), null); //don't look at marker
        }

        @Override
        public void debug(Marker marker, String message, Object arg, Object arg1) {
            callHandle(DEBUG, String.format(message, arg, arg1), null); //don't look at marker
        }

        @Override
        public void debug(Marker marker, String message, Object... arguments) {
            callHandle(DEBUG, String.format(message, arguments), null); //don't look at marker
        }

        @Override
        public void debug(Marker marker, String message, Throwable throwable) {
            // Same early appending of the stack text as in the marker trace overload, with handle
            // receiving a null throwable.
            callHandle(DEBUG, message + "\n" + TextUtil.exceptionToString(throwable), null); //don't look at marker
        }

        @Override
        public void info(String message) {
            // The info overloads pass INFO, so they print for loggers configured at TRACE, DEBUG
            // or INFO, including the default constructors' INFO.
            callHandle(INFO, message, null);
        }

        @Override
        public void info(String message, Object arg) {
            callHandle(INFO, String.format(message, arg), null);
        }

        @Override
        public void info(String message, Object arg, Object arg1) {
            callHandle(INFO, String.format(message, arg, arg1), null);
        }

        @Override
        public void info(String message, Object... arguments) {
            callHandle(INFO, String.format(message, arguments), null);
        }

        @Override
        public void info(String message, Throwable throwable) {
            // The throwable is left to handle, which appends it only when it is not null.
            callHandle(INFO, message, throwable);
        }

        @Override
        public void info(Marker marker, String message) {
            callHandle(INFO, message, null); //don't look at marker
        }

        @Override
        public void info(Marker marker, String message, Object arg) {
            callHandle(INFO, String.format(message, arg), null); //don't look at marker
        }

        @Override
        public void info(Marker marker, String message, Object arg, Object arg1) {
            callHandle(INFO, String.format(message, arg, arg1), null); //don't look at marker
        }

        @Override
        public void info(Marker marker, String message, Object... arguments) {
            callHandle(INFO, String.format(message, arguments), null); //don't look at marker
        }

        @Override
        public void info(Marker marker, String message, Throwable throwable) {
            // The stack text is concatenated here, so handle sees one combined message and no
            // throwable.
            callHandle(INFO, message + "\n" + TextUtil.exceptionToString(throwable), null); //don't look at marker
        }

        @Override
        public void warn(String message) {
            // The warn overloads pass WARN and are dropped only by loggers configured at ERROR.
            callHandle(WARN, message, null);
        }

        @Override
        public void warn(String message, Object arg) {
            callHandle(WARN, String.format(message, arg), null);
        }

        @Override
        public void warn(String message, Object arg, Object arg1) {
            callHandle(WARN, String.format(message, arg, arg1), null);
        }

        @Override
        public void warn(String message, Object... arguments) {
            // Formatting uses String.format here too, so a pattern written for SLF4J "{}"
            // placeholders keeps its braces in the output.
            callHandle(WARN, String.format(message, arguments), null);
        }

        @Override
        public void warn(String message, Throwable throwable) {
            callHandle(WARN, message, throwable);
        }

        @Override
        public void warn(Marker marker, String message) {
            callHandle(WARN, message, null); //don't look at marker
        }

        @Override
        public void warn(Marker marker, String message, Object arg) {
            callHandle(WARN, String.format(message, arg), null); //don't look at marker
        }

        @Override
        public void warn(Marker marker, String message, Object arg, Object arg1) {
            callHandle(WARN, String.format(message, arg, arg1), null); //don't look at marker
        }

        @Override
        public void warn(Marker marker, String message, Object... arguments) {
            callHandle(WARN, String.format(message, arguments), null); //don't look at marker
        }

        @Override
        public void warn(Marker marker, String message, Throwable throwable) {
            // Combines message and stack text before the call, matching the other
            // marker-with-throwable overloads.
            callHandle(WARN, message + "\n" + TextUtil.exceptionToString(throwable), null); //don't look at marker
        }

        @Override
        public void error(String message) {
            // The error overloads pass ERROR, which every configured level includes, so these
            // messages reach handle's output unless handle itself fails.
            callHandle(ERROR, message, null);
        }

        @Override
        public void error(String message, Object arg) {
            callHandle(ERROR, String.format(message, arg), null);
        }

        @Override
        public void error(String message, Object arg, Object arg1) {
            callHandle(ERROR, String.format(message, arg, arg1), null);
        }

        @Override
        public void error(String message, Object... arguments) {
            callHandle(ERROR, String.format(message, arguments), null);
        }

        @Override
        public void error(String message, Throwable throwable) {
            // The throwable is appended by handle after a newline when it is not null.
            callHandle(ERROR, message, throwable);
        }

        @Override
        public void error(Marker marker, String message) {
            callHandle(ERROR, message, null); //don't look at marker
        }

        @Override
        public void error(Marker marker, String message, Object arg) {
            callHandle(ERROR, String.format(message, arg), null); //don't look at marker
        }

        @Override
        public void error(Marker marker, String message, Object arg, Object arg1) {
            callHandle(ERROR, String.format(message, arg, arg1), null); //don't look at marker
        }

        @Override
        public void error(Marker marker, String message, Object... arguments) {
            callHandle(ERROR, String.format(message, arguments), null); //don't look at marker
        }

        @Override
        public void error(Marker marker, String message, Throwable throwable) {
            // The stack text is built unconditionally here, before callHandle, and handle receives
            // null as the throwable.
            callHandle(ERROR, message + "\n" + TextUtil.exceptionToString(throwable), null); //don't look at marker
        }

    }


    /**
     * Will pass all calls on given logger(s) to all other given loggers
     */
    private static class MultiplexLogger implements Logger {
        /**
         * Delegates in the order they were passed; the same order is used for every forwarded call
         * and every enabled check.
         */
        private final Logger[] loggers;

        private MultiplexLogger(Logger[] loggers) {
            // The caller's array is kept as is, without copying, so later changes to its elements
            // change where messages go.
            this.loggers = loggers;
        }

        //
        // METHODS TO IMPLEMENT AS REQUIRED BY SLF4j LOGGER INTERFACE:
        //

        @Override
        public String getName() {
            // Fixed name; the delegates' own names are not reflected here.
            return "MultiplexLogger";
        }


        @Override
        public boolean isTraceEnabled() {
            // True as soon as one delegate would accept TRACE, so a caller guarding with
            // isTraceEnabled still builds the message when only some delegates will print it; with
            // no delegates the result is false.
            for (Logger logger : loggers) {
                if (logger.isTraceEnabled()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isTraceEnabled(Marker marker) {
            // The marker is forwarded, so each delegate decides for itself whether to use it.
            for (Logger logger : loggers) {
                if (logger.isTraceEnabled(marker)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            // Same any-delegate rule as the trace check: one enabled delegate is enough for true.
            for (Logger logger : loggers) {
                if (logger.isDebugEnabled()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isDebugEnabled(Marker marker) {
            for (Logger logger : loggers) {
                if (logger.isDebugEnabled(marker)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isInfoEnabled() {
            // Stops at the first delegate that reports INFO enabled; later delegates are not
            // asked.
            for (Logger logger : loggers) {
                if (logger.isInfoEnabled()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isInfoEnabled(Marker marker) {
            for (Logger logger : loggers) {
                if (logger.isInfoEnabled(marker)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isWarnEnabled() {
            // Same short-circuit rule as the other enabled checks, applied to WARN.
            for (Logger logger : loggers) {
                if (logger.isWarnEnabled()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isWarnEnabled(Marker marker) {
            for (Logger logger : loggers) {
                if (logger.isWarnEnabled(marker)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isErrorEnabled() {
            // For delegates made by this class this is always true, since their isErrorEnabled
            // always returns true; other delegates answer for themselves.
            for (Logger logger : loggers) {
                if (logger.isErrorEnabled()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isErrorEnabled(Marker marker) {
            for (Logger logger : loggers) {
                if (logger.isErrorEnabled(marker)) {
                    return true;
                }
            }
            return false;
        }


        @Override
        public void trace(String message) {
            // The raw message is forwarded, and each delegate applies its own level filter;
            // nothing is filtered here.
            for (Logger logger : loggers) {
                logger.trace(message);
            }
        }

        @Override
        public void trace(String message, Object arg) {
            for (Logger logger : loggers) {
                // The pattern and argument are passed on unformatted, so each delegate formats in
                // its own way: printing loggers built here use String.format, while a regular
                // SLF4J backend logger substitutes "{}" placeholders.
                logger.trace(message, arg);
            }
        }

        @Override
        public void trace(String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.trace(message, arg, arg1);
            }
        }

        @Override
        public void trace(String message, Object... arguments) {
            for (Logger logger : loggers) {
                // The same argument array is handed to every delegate.
                logger.trace(message, arguments);
            }
        }

        @Override
        public void trace(String message, Throwable throwable) {
            for (Logger logger : loggers) {
                // No exception handling wraps the loop, so a delegate that throws stops the call
                // from reaching the delegates after it.
                logger.trace(message, throwable);
            }
        }


        @Override
        public void trace(Marker marker, String message) {
            for (Logger logger : loggers) {
                logger.trace(marker, message);
            }
        }

        @Override
        public void trace(Marker marker, String message, Object arg) {
            for (Logger logger : loggers) {
                logger.trace(marker, message, arg);
            }
        }

        @Override
        public void trace(Marker marker, String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.trace(marker, message, arg, arg1);
            }
        }

        @Override
        public void trace(Marker marker, String message, Object... arguments) {
            for (Logger logger : loggers) {
                logger.trace(marker, message, arguments);
            }
        }

        @Override
        public void trace(Marker marker, String message, Throwable throwable) {
            for (Logger logger : loggers) {
                // The marker and throwable go through untouched, leaving each delegate to decide
                // how to print them.
                logger.trace(marker, message, throwable);
            }
        }

        @Override
        public void debug(String message) {
            for (Logger logger : loggers) {
                // The debug forwarding methods repeat the trace pattern with the matching debug
                // overload on each delegate.
                logger.debug(message);
            }
        }

        @Override
        public void debug(String message, Object arg) {
            for (Logger logger : loggers) {
                logger.debug(message, arg);
            }
        }

        @Override
        public void debug(String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.debug(message, arg, arg1);
            }
        }

        @Override
        public void debug(String message, Object... arguments) {
            for (Logger logger : loggers) {
                // Each delegate receives the same unformatted pattern and arguments.
                logger.debug(message, arguments);
            }
        }

        @Override
        public void debug(String message, Throwable throwable) {
            for (Logger logger : loggers) {
                logger.debug(message, throwable);
            }
        }


        @Override
        public void debug(Marker marker, String message) {
            for (Logger logger : loggers) {
                logger.debug(marker, message);
            }
        }

        @Override
        public void debug(Marker marker, String message, Object arg) {
            for (Logger logger : loggers) {
                logger.debug(marker, message, arg);
            }
        }

        @Override
        public void debug(Marker marker, String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.debug(marker, message, arg, arg1);
            }
        }

        @Override
        public void debug(Marker marker, String message, Object... arguments) {
            for (Logger logger : loggers) {
                logger.debug(marker, message, arguments);
            }
        }

        @Override
        public void debug(Marker marker, String message, Throwable throwable) {
            for (Logger logger : loggers) {
                logger.debug(marker, message, throwable);
            }
        }

        @Override
        public void info(String message) {
            for (Logger logger : loggers) {
                // The info forwarding methods call the matching info overload on every delegate in
                // array order.
                logger.info(message);
            }
        }

        @Override
        public void info(String message, Object arg) {
            for (Logger logger : loggers) {
                logger.info(message, arg);
            }
        }

        @Override
        public void info(String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.info(message, arg, arg1);
            }
        }

        @Override
        public void info(String message, Object... arguments) {
            for (Logger logger : loggers) {
                logger.info(message, arguments);
            }
        }

        @Override
        public void info(String message, Throwable throwable) {
            for (Logger logger : loggers) {
                // Each delegate decides for itself whether to print the throwable.
                logger.info(message, throwable);
            }
        }


        @Override
        public void info(Marker marker, String message) {
            for (Logger logger : loggers) {
                logger.info(marker, message);
            }
        }

        @Override
        public void info(Marker marker, String message, Object arg) {
            for (Logger logger : loggers) {
                logger.info(marker, message, arg);
            }
        }

        @Override
        public void info(Marker marker, String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.info(marker, message, arg, arg1);
            }
        }

        @Override
        public void info(Marker marker, String message, Object... arguments) {
            for (Logger logger : loggers) {
                logger.info(marker, message, arguments);
            }
        }

        @Override
        public void info(Marker marker, String message, Throwable throwable) {
            for (Logger logger : loggers) {
                logger.info(marker, message, throwable);
            }
        }

        @Override
        public void warn(String message) {
            for (Logger logger : loggers) {
                // The warn forwarding methods follow the same loop, so a delegate's own level
                // alone decides whether it prints.
                logger.warn(message);
            }
        }

        @Override
        public void warn(String message, Object arg) {
            for (Logger logger : loggers) {
                logger.warn(message, arg);
            }
        }

        @Override
        public void warn(String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.warn(message, arg, arg1);
            }
        }

        @Override
        public void warn(String message, Object... arguments) {
            for (Logger logger : loggers) {
                logger.warn(message, arguments);
            }
        }

        @Override
        public void warn(String message, Throwable throwable) {
            for (Logger logger : loggers) {
                logger.warn(message, throwable);
            }
        }


        @Override
        public void warn(Marker marker, String message) {
            for (Logger logger : loggers) {
                logger.warn(marker, message);
            }
        }

        @Override
        public void warn(Marker marker, String message, Object arg) {
            for (Logger logger : loggers) {
                logger.warn(marker, message, arg);
            }
        }

        @Override
        public void warn(Marker marker, String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.warn(marker, message, arg, arg1);
            }
        }

        @Override
        public void warn(Marker marker, String message, Object... arguments) {
            for (Logger logger : loggers) {
                logger.warn(marker, message, arguments);
            }
        }

        @Override
        public void warn(Marker marker, String message, Throwable throwable) {
            for (Logger logger : loggers) {
                logger.warn(marker, message, throwable);
            }
        }

        @Override
        public void error(String message) {
            for (Logger logger : loggers) {
                // The error forwarding methods also call every delegate in order, with no level
                // check here.
                logger.error(message);
            }
        }

        @Override
        public void error(String message, Object arg) {
            for (Logger logger : loggers) {
                logger.error(message, arg);
            }
        }

        @Override
        public void error(String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.error(message, arg, arg1);
            }
        }

        @Override
        public void error(String message, Object... arguments) {
            for (Logger logger : loggers) {
                logger.error(message, arguments);
            }
        }

        @Override
        public void error(String message, Throwable throwable) {
            for (Logger logger : loggers) {
                logger.error(message, throwable);
            }
        }


        @Override
        public void error(Marker marker, String message) {
            for (Logger logger : loggers) {
                logger.error(marker, message);
            }
        }

        @Override
        public void error(Marker marker, String message, Object arg) {
            for (Logger logger : loggers) {
                logger.error(marker, message, arg);
            }
        }

        @Override
        public void error(Marker marker, String message, Object arg, Object arg1) {
            for (Logger logger : loggers) {
                logger.error(marker, message, arg, arg1);
            }
        }

        @Override
        public void error(Marker marker, String message, Object... arguments) {
            for (Logger logger : loggers) {
                logger.error(marker, message, arguments);
            }
        }

        @Override
        public void error(Marker marker, String message, Throwable throwable) {
            for (Logger logger : loggers) {
                // This is the last overload; every Logger method, enabled checks included, goes
                // through the same loop over the array.
                logger.error(marker, message, throwable);
            }
        }
    }
}
