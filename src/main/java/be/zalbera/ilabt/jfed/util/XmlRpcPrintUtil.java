package be.zalbera.ilabt.jfed.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Renders XML-RPC values (structs as maps, arrays as collections, strings, numbers, booleans,
 * dates and base64 byte arrays) as JSON text.
 */
public class XmlRpcPrintUtil {
    /**
     * One shared mapper serves every call; ObjectMapper is thread-safe once configured, and this
     * one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private XmlRpcPrintUtil() { }

    /**
     * null gives "null".
     */
    public static String xmlRpcObjectToString(Object o) {
        try {
            // With default settings byte arrays come out as base64 strings and dates as epoch
            // milliseconds.
            return MAPPER.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            // The checked exception is wrapped so callers need not declare it.
            throw new IllegalArgumentException("Not an XML-RPC value: " + o, e);
        }
    }
}
