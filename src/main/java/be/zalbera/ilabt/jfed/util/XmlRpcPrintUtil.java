package be.zalbera.ilabt.jfed.util;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Renders XML-RPC values (structs as maps, arrays as collections, strings, numbers, booleans,
 * dates and base64 byte arrays) as JSON text.
 */
public class XmlRpcPrintUtil {
    private XmlRpcPrintUtil() { }

    /**
     * Struct members are sorted by name. null gives "null".
     */
    public static String xmlRpcObjectToString(Object o) {
        StringBuilder res = new StringBuilder();
        append(res, o, "");
        return res.toString();
    }

    private static void append(StringBuilder res, Object o, String indent) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            res.append(o);
        } else if (o instanceof Map) {
            Map<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sorted.put(String.valueOf(e.getKey()), e.getValue());
            if (sorted.isEmpty()) {
                res.append("{}");
                return;
            }
            res.append("{\n");
            String sep = "";
            for (Map.Entry<String, Object> e : sorted.entrySet()) {
                res.append(sep).append(indent).append("  ");
                appendString(res, e.getKey());
                res.append(": ");
                append(res, e.getValue(), indent + "  ");
                sep = ",\n";
            }
            res.append("\n").append(indent).append("}");
        } else if (o instanceof Collection || o instanceof Object[]) {
            Collection<?> items = o instanceof Collection ? (Collection<?>) o : Arrays.asList((Object[]) o);
            if (items.isEmpty()) {
                res.append("[]");
                return;
            }
            res.append("[\n");
            String sep = "";
            for (Object item : items) {
                res.append(sep).append(indent).append("  ");
                append(res, item, indent + "  ");
                sep = ",\n";
            }
            res.append("\n").append(indent).append("]");
        } else if (o instanceof byte[]) {
            appendString(res, Base64.getEncoder().encodeToString((byte[]) o));
        } else if (o instanceof Date) {
            appendString(res, ((Date) o).toInstant().toString());
        } else {
            appendString(res, o.toString());
        }
    }

    private static void appendString(StringBuilder res, String s) {
        res.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': res.append("\\\""); break;
                case '\\': res.append("\\\\"); break;
                case '\n': res.append("\\n"); break;
                case '\r': res.append("\\r"); break;
                case '\t': res.append("\\t"); break;
                default:
                    if (c < 0x20)
                        res.append(String.format("\\u%04x", (int) c));
                    else
                        res.append(c);
            }
        }
        res.append('"');
    }
}
