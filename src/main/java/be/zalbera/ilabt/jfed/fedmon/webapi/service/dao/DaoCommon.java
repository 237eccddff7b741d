/*
 * Static helpers shared by the DAOs. Some build dynamic SQL: numbered placeholder lists, IN
 * clauses and AND-joined WHERE clauses, plus binding of values under matching numbered names.
 * Others read typed values from a row given as a Map or a JDBC ResultSet. The Map readers throw
 * RuntimeException when the column is absent or has an unexpected type and return null for SQL
 * NULL. Lists stored as comma-separated text are split into strings, integers or id-only Service
 * objects.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.skife.jdbi.v2.Query;

public class DaoCommon {
    /**
     * Joins matchValueCount placeholders with commas: ("svc", 3) gives "#svc0,#svc1,#svc2", and 0
     * gives "".
     */
    static String makeWherePartList(String varName, final int matchValueCount) {
        String res = "";

        boolean first = true;
        for (int i = 0; i < matchValueCount; i++) {
            if (!first) {res += ",";}
            res += "#" + varName + i;
            first = false;
        }
        res += "";

        return res;
    }

    /**
     * Wraps the placeholder list as an IN test: ("id", "svc", 2) gives "id IN (#svc0,#svc1)".
     */
    static String makeWherePart(String colName, String varName, final int matchValueCount) {
        String res = colName + " IN (";

        res += makeWherePartList(varName, matchValueCount);

        res += ")";

        return res;
    }

    /**
     * Each part is put in parentheses and the parts are joined with AND; ["a=1","b=2"] gives "
     * WHERE (a=1) AND (b=2) ". The spaces on both sides let the result sit between other SQL
     * fragments, and an empty list gives "" so no WHERE is added.
     */
    static String joinWhereParts(final List<String> whereParts) {
        String res = "";
        if (!whereParts.isEmpty()) {
            res += " WHERE ";
            boolean first = true;
            for (String wherePart : whereParts) {
                if (!first) {res += " AND ";}
                res += "(" + wherePart + ")";
                first = false;
            }
            res += " ";
        }

        return res;
    }

    /**
     * Binds the values in list order under varName0, varName1 and so on, the same numbering
     * makeWherePartList uses, so the value count must match the count given there. q is reassigned
     * with the query each bind returns.
     */
    static Query<Map<String, Object>> setVars(Query<Map<String, Object>> q, String varName, final List values) {
        int i = 0;
        for (final Object val : values) {
            final String key = varName+i++;
            q = q.bind(key, val);
        }
        return q;
    }


    static Location toLocation(final String columnValue) {
        // A null or blank column gives no Location; any other text goes to
        // Location.decodeFromString.
        if (columnValue == null) {return null;}
        if (columnValue.trim().isEmpty()) {return null;}
        return Location.decodeFromString(columnValue);
    }




    /** @noinspection ProhibitedExceptionThrown*/
    static String rowString(final Map<String, Object> row, final String key) {
        // The column key must be present even when its value is null, so an absent column (an
        // error that lists all columns) is kept apart from SQL NULL (returns null).
        if (!row.containsKey(key)) {throw new RuntimeException("row does not have column \""+key+"\". All columns: "+row.keySet());}
        final Object res = row.get(key);
        if (res == null) {return null;}
        // Only a String is accepted; any other type throws below.
        if (res instanceof String) {return (String) res;}
        throw new RuntimeException("row \""+key+"\" is not a String. It is a "+res.getClass().getName());
    }


    /** @noinspection ProhibitedExceptionThrown*/
    static List<String> rowStringArray(final Map<String, Object> row, final String key) {
        // Same presence and null rules as rowString; the value is comma-separated text turned into
        // a list.
        if (!row.containsKey(key)) {throw new RuntimeException("row does not have column \""+key+"\". All columns: "+row.keySet());}
        final Object res = row.get(key);
        if (res == null) {return null;}
        if (res instanceof String) {
            String s = (String) res;
            if (s.trim().isEmpty()) {return Collections.emptyList();} // deal with empty array
            // Only the whole string is trimmed, so " a, b " gives ["a", " b"], and Arrays.asList
            // returns a fixed-size list.
            String[] rr = s.trim().split(",");
            if (rr.length == 1 && rr[0].trim().isEmpty()) {return Collections.emptyList();} // deal with empty array
            return Arrays.asList(rr);
        }

        throw new RuntimeException("row \""+key+"\" is not a String. It is a "+res.getClass().getName());
    }

    /** @noinspection ProhibitedExceptionThrown*/
    static List<Integer> rowIntegerArray(final Map<String, Object> row, final String key) {
        // Same rules as rowStringArray, but each element is parsed as an int.
        if (!row.containsKey(key)) {throw new RuntimeException("row does not have column \""+key+"\". All columns: "+row.keySet());}
        final Object res = row.get(key);
        if (res == null) {return null;}
        if (res instanceof String) {
            String s = (String) res;
            if (s.trim().isEmpty()) {return Collections.emptyList();} // deal with empty array
            String[] rr = s.trim().split(",");
            if (rr.length == 1 && rr[0].trim().isEmpty()) {return Collections.emptyList();} // deal with empty array
            List<Integer> ia = new ArrayList<>();
            for (String r: rr) {
                // Each element is trimmed before parsing, so "1, 2" gives [1, 2]; a non-numeric
                // element throws NumberFormatException.
                int i = Integer.parseInt(r.trim());
                ia.add(i);
            }
            return ia;
        }

        throw new RuntimeException("row \""+key+"\" is not a String. It is a "+res.getClass().getName());
    }

    /** @noinspection ProhibitedExceptionThrown*/
    @Nullable
    static Boolean rowBoolean(@Nonnull final Map<String, Object> row, @Nonnull final String key) {
        // Accepts only a Boolean value; null stays null, and a missing column or another type
        // throws.
        if (!row.containsKey(key)) {throw new RuntimeException("row does not have column \""+key+"\". All columns: "+row.keySet());}
        final Object res = row.get(key);
        if (res == null) {return null;}
        if (res instanceof Boolean) {return (Boolean) res;}
        throw new RuntimeException("row \""+key+"\" is not a Boolean. It is a "+res.getClass().getName());
    }

    @Nullable
    static Boolean rowBoolean(@Nonnull final ResultSet row, @Nonnull final String key) throws SQLException {
        // getBoolean returns false for SQL NULL, so getObject is checked first to return null
        // instead.
        if (row.getObject(key) == null) {return null;}
        return row.getBoolean(key);
    }

    static boolean rowBoolean(@Nonnull final ResultSet row, @Nonnull final String key, boolean defaultValue) throws SQLException {
        // SQL NULL gives the caller's defaultValue instead of false.
        if (row.getObject(key) == null) {return defaultValue;}
        return row.getBoolean(key);
    }


    /** @noinspection ProhibitedExceptionThrown*/
    static Integer rowInteger(final Map<String, Object> row, final String key) {
        // Integer is returned as is; Long and other Number types go through intValue, which keeps
        // only the low 32 bits, so 4294967297L gives 1.
        if (!row.containsKey(key)) {throw new RuntimeException("row does not have column \""+key+"\". All columns: "+row.keySet());}
        final Object res = row.get(key);
        if (res == null) {return null;}
        if (res instanceof Integer) {return (Integer) res;}
        if (res instanceof Long) {return ((Long) res).intValue();}
        if (res instanceof Number) {return ((Number)res).intValue();}
        throw new RuntimeException("row \""+key+"\" is not a Integer. It is a "+res.getClass().getName());
    }

    static Integer rowInteger(ResultSet row, String key) throws SQLException {
        // getInt returns 0 for SQL NULL, so getObject is checked first to return null.
        if (row.getObject(key) == null) {return null;}
        return row.getInt(key);
    }

    static Long rowLong(ResultSet row, String key) throws SQLException {
        if (row.getObject(key) == null) {return null;}
        // Same NULL check as rowInteger, because getLong returns 0 for NULL.
        return row.getLong(key);
    }

    static be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service rowService(ResultSet row, String key) throws SQLException {
        if (row.getObject(key) == null) {return null;}
        // The column holds a service id, which becomes an id-only Service.
        int serviceId = row.getInt(key);
        return idToService(serviceId);
    }

    /**
     * Parses comma-separated ids and builds an id-only Service for each: "3,5" gives two Services
     * with ids 3 and 5, and a blank string gives an empty list.
     */
    static List<Service> idsToService(String columnValue) {
        if (columnValue == null) {return null;}
        return idToService(csvToIntegerArray(columnValue));
    }
    static Service singleIdToService(String columnValue) {
        if (columnValue == null) {return null;}
        // Parsed without trimming, so " 7" or a blank value throws NumberFormatException.
        Integer id = Integer.parseInt(columnValue);
        return idToService(id);
    }

    private static List<Service> idToService(List<Integer> serviceIds) {
        if (serviceIds == null) {return null;}
        return serviceIds.stream().map(i->idToService(i)).collect(Collectors.toList());
    }
    private static Service idToService(Integer serviceId) {
        if (serviceId == null) {return null;}
        // The Service carries only its id and is created with the ID_ONLY minimization.
        return new ServiceBuilder()
                .setId(serviceId)
                .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }

    /**
     * Same parsing as rowIntegerArray, taking the text directly instead of from a row.
     */
    private static List<Integer> csvToIntegerArray(String columnValue) {
        if (columnValue == null) {return null;}
        String s = columnValue;
        if (s.trim().isEmpty()) {return Collections.emptyList();} // deal with empty array
        String[] rr = s.trim().split(",");
        if (rr.length == 1 && rr[0].trim().isEmpty()) {return Collections.emptyList();} // deal with empty array
        List<Integer> ia = new ArrayList<>();
        for (String r: rr) {
            int i = Integer.parseInt(r.trim());
            ia.add(i);
        }
        return ia;
    }

    /**
     * Same splitting as rowStringArray, taking the text directly; elements are not trimmed.
     */
    static List<String> csvToStringArray(String columnValue) {
        if (columnValue == null) {return null;}
        String s = columnValue;
        if (s.trim().isEmpty()) {return Collections.emptyList();} // deal with empty array
        String[] rr = s.trim().split(",");
        if (rr.length == 1 && rr[0].trim().isEmpty()) {return Collections.emptyList();} // deal with empty array
        return Arrays.asList(rr);
    }
}
