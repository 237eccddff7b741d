package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Shared helpers that turn raw query parameter strings into lists and booleans.
 */
public class ResourceCommon {
    /**
     * Parse a query parameter into a list of strings.
     *
     * The separator is the comma.
     *
     * For example "one,two,three" is parsed as the list "one","two","three".
     * @param arg the query parameter
     * @return a list containing the parts of the parameter
     */
    static List<String> parseArg(String arg) {
        if (arg == null || arg.isEmpty()) {
            return Collections.emptyList();
        }

        // A null, empty or whitespace-only argument gives an immutable empty list.
        if (arg.trim().isEmpty()) {
            return Collections.emptyList();
        }

        // Parts are not trimmed, so "a, b" gives "a" and " b". split drops trailing empty strings,
        // so "a,b," gives two parts, but ",a" keeps a leading "".
        String[] parts = arg.split(",");

        // This catches blanks followed only by commas: " ," splits to [" "].
        if (parts.length == 1 && parts[0].trim().isEmpty())
            return Collections.emptyList();

        // Arrays.asList gives a fixed-size list, so callers cannot add to it.
        return Arrays.asList(parts);
    }

    static List<Integer> parseIntListArg(String arg) {
        if (arg == null || arg.trim().isEmpty())
            return Collections.emptyList();

        String[] parts = arg.split(",");

        if (parts.length == 1 && parts[0].trim().isEmpty())
            return Collections.emptyList();

        List<Integer> res = new ArrayList<>(parts.length);
        // Integer.parseInt does not trim. Parts like " 2", an empty part from ",1", or a value
        // outside int range all end in a 400.
        for (String p: parts) {
            try {
                res.add(Integer.parseInt(p));
            } catch (NumberFormatException e) {
                throw new WebApplicationException("invalid integer in query parameter: \"" + p + "\"", Response.Status.BAD_REQUEST);
            }
        }
        return res;
    }

    public static boolean empty(List<?> l) {
        return l == null || l.isEmpty();
    }

    /**
     * Turns a query parameter string value in a boolean
     *
     * - if paramVal is null: throws a NullPointerException
     * - "false", "0", "no", ... (see TextUtil.stringToBoolean): returns false
     * - "" or "true", ... (see TextUtil.stringToBoolean): returns true
     * @param paramVal the query parameter string value
     * @return see above
     */
    public static boolean parameterTruth(@NotNull String paramVal) {
        // The null check is explicit because @NotNull is not enforced on a direct static call.
        if (paramVal == null)
            throw new NullPointerException("paramVal should not be null");
        // A blank value counts as true, so a flag given without a value reads as set.
        if (paramVal.trim().isEmpty())
            return true;
        Boolean res = TextUtil.stringToBoolean(paramVal);
        // An unrecognised value throws a plain RuntimeException, not a 400.
        if (res == null)
            throw new RuntimeException("Invalid truth value \"" + paramVal + "\"");
        return res;
    }

    /**
     * Turns a query parameter string value in a boolean
     *
     * - if paramVal is null (which is different than an empty string!): returns null
     * - "false", "0", "no", ... (see TextUtil.stringToBoolean): returns false
     * - "" or "true", ... (see TextUtil.stringToBoolean): returns true
     *
     * @param paramVal the query parameter string value
     * @return the boolean value, or null if paramVal == null
     */
    public static Boolean parameterTruthOrNull(@Nullable String paramVal) {
        if (paramVal == null)
            return null;
        if (paramVal.trim().isEmpty())
            return true;
        Boolean res = TextUtil.stringToBoolean(paramVal);
        if (res == null)
            throw new RuntimeException("Invalid truth value \"" + paramVal + "\"");
        return res;
    }
}
