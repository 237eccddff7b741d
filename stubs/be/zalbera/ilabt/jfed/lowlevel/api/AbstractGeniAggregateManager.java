package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.xmlrpc.XmlRpcClientException;
import org.apache.xmlrpc.XmlRpcClientRequestProcessor;
import org.apache.xmlrpc.XmlRpcClientResponseProcessor;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

/**
 * Stand-in for the federation client library's base of the GENI Aggregate Manager API clients:
 * XML-RPC calls over a connection, returning the standard {code, value, output} struct. Structs
 * arrive as Hashtable and arrays as Vector.
 */
public abstract class AbstractGeniAggregateManager {
    private static final int READ_TIMEOUT_MS = 5 * 60 * 1000;

    protected final Logger logger;
    protected final JFedPreferences jFedPreferences;

    protected AbstractGeniAggregateManager(Logger logger, JFedPreferences jFedPreferences) {
        this.logger = logger;
        this.jFedPreferences = jFedPreferences;
    }

    /**
     * The whole return struct of a call, and the value processed for the caller (null when the
     * call did not succeed).
     */
    public static class AggregateManagerReply<T> {
        private final Hashtable<String, Object> rawResult;
        private final T value;

        public AggregateManagerReply(Hashtable<String, Object> rawResult, T value) {
            this.rawResult = rawResult;
            this.value = value;
        }

        public Hashtable<String, Object> getRawResult() {
            return rawResult;
        }

        public T getValue() {
            return value;
        }
    }

    /**
     * POSTs one XML-RPC method call over the connection and returns the decoded result, which for
     * the GENI APIs is the return struct.
     *
     * @throws JFedException on connection or HTTP errors, an XML-RPC fault, or a reply that is
     *                       not a struct
     */
    public static Hashtable<String, Object> executeXmlRpc(JFedConnection connection, String method, Vector<Object> params) throws JFedException {
        byte[] request;
        try {
            request = new XmlRpcClientRequestProcessor(TimeZone.getDefault()).encodeRequestBytes(new XmlRpcRequest(method, params), "UTF-8");
        } catch (XmlRpcClientException e) {
            throw new JFedException("Cannot encode XML-RPC call " + method, e);
        }
        Object result;
        HttpURLConnection http = null;
        try {
            http = connection.openHttpsConnection();
            http.setReadTimeout(READ_TIMEOUT_MS);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml");
            http.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = http.getOutputStream()) {
                out.write(request);
            }
            int status = http.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new JFedException("XML-RPC call " + method + " to " + http.getURL() + " failed: HTTP " + status + " " + http.getResponseMessage());
            }
            byte[] reply;
            try (InputStream in = http.getInputStream()) {
                reply = readAll(in);
            }
            result = new XmlRpcClientResponseProcessor(TimeZone.getDefault()).decodeResponse(new ByteArrayInputStream(reply));
        } catch (IOException | XmlRpcClientException e) {
            throw new JFedException("XML-RPC call " + method + " failed: " + e.getMessage(), e);
        } finally {
            if (http != null)
                http.disconnect();
        }
        if (result instanceof XmlRpcException) {
            XmlRpcException fault = (XmlRpcException) result;
            throw new JFedException("XML-RPC call " + method + " returned fault " + fault.code + ": " + fault.getMessage(), fault);
        }
        if (!(result instanceof Hashtable)) {
            throw new JFedException("XML-RPC call " + method + " returned " + (result == null ? "nothing" : "a " + result.getClass().getSimpleName()) + " instead of a struct");
        }
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> res = (Hashtable<String, Object>) result;
        return res;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1)
            out.write(buf, 0, read);
        return out.toByteArray();
    }

    /**
     * geni_code 0 means success. The code is a struct with geni_code, or (for older servers) a
     * plain integer.
     */
    protected static boolean isSuccess(Map<String, Object> rawResult) {
        Object code = rawResult.get("code");
        if (code instanceof Map)
            code = ((Map<?, ?>) code).get("geni_code");
        return code instanceof Integer && (Integer) code == 0;
    }

    /**
     * The options struct of ListResources for the given RSpec type and version.
     */
    protected static Hashtable<String, Object> listResourcesOptions(String rspecType, String rspecVersion, boolean available, boolean compressed, Map<String, Object> extraOptions) {
        Hashtable<String, Object> rspecVersionStruct = new Hashtable<>();
        rspecVersionStruct.put("type", rspecType);
        rspecVersionStruct.put("version", rspecVersion);
        Hashtable<String, Object> options = new Hashtable<>();
        options.put("geni_rspec_version", rspecVersionStruct);
        options.put("geni_available", available);
        options.put("geni_compressed", compressed);
        if (extraOptions != null) {
            for (Map.Entry<String, Object> e : extraOptions.entrySet())
                options.put(e.getKey(), toXmlRpcValue(e.getValue()));
        }
        return options;
    }

    /**
     * Maps and lists as the Hashtable and Vector the XML-RPC writer needs; null entries are left
     * out, as XML-RPC has no null.
     */
    protected static Object toXmlRpcValue(Object o) {
        if (o instanceof Map) {
            Hashtable<String, Object> res = new Hashtable<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                if (e.getKey() != null && e.getValue() != null)
                    res.put(e.getKey().toString(), toXmlRpcValue(e.getValue()));
            return res;
        }
        if (o instanceof Collection) {
            Vector<Object> res = new Vector<>();
            for (Object item : (Collection<?>) o)
                if (item != null)
                    res.add(toXmlRpcValue(item));
            return res;
        }
        return o;
    }

    /**
     * The processed ListResources value: the RSpec text. A compressed RSpec (base64 of zlib data)
     * is decompressed; an RSpec the server sent uncompressed anyway is returned as is.
     */
    protected static String rspecFromListResourcesValue(Object value, boolean compressed) throws JFedException {
        if (!(value instanceof String))
            return null;
        String s = (String) value;
        if (!compressed || s.trim().startsWith("<"))
            return s;
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(Base64.getMimeDecoder().decode(s.trim()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("truncated compressed data");
                out.write(buf, 0, n);
            }
            inflater.end();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | DataFormatException e) {
            throw new JFedException("ListResources returned an RSpec that cannot be decompressed", e);
        }
    }

    /**
     * The credentials as AM API v2 sends them: the credential documents themselves.
     */
    protected static Vector<Object> credentialDocuments(List<AnyCredential> credentials) {
        Vector<Object> res = new Vector<>();
        for (AnyCredential c : credentials)
            res.add(c.getCredentialXml());
        return res;
    }
}
