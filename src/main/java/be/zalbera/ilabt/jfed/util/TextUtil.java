package be.zalbera.ilabt.jfed.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class TextUtil {
    private TextUtil() { }

    /**
     * @return true for "true", "yes", "1"; false for "false", "no", "0" (trimmed, ignoring case); null for anything else
     */
    public static Boolean stringToBoolean(String s) {
        if (s == null)
            return null;
        // Locale.ROOT keeps the lowercasing, and so the matching, the same whatever the default
        // locale is.
        switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "true":
            case "yes":
            case "1":
                return true;
            case "false":
            case "no":
            case "0":
                return false;
            default:
                return null;
        }
    }

    /** @return the full stack trace of the throwable, or "null" for null */
    public static String exceptionToString(Throwable t) {
        if (t == null)
            return "null";
        StringWriter sw = new StringWriter();
        // Closing the PrintWriter flushes it, so sw holds the whole trace when it is read below.
        try (PrintWriter pw = new PrintWriter(sw)) {
            t.printStackTrace(pw);
        }
        return sw.toString();
    }
}
