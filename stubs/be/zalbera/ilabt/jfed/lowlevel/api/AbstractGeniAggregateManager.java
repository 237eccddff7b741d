package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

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

    /**
     * The whole return struct of a call, and the value processed for the caller.
     */
    public static class AggregateManagerReply<T> {
        private final Hashtable<String, Object> rawResult;
        private final T value;

        AggregateManagerReply(Hashtable<String, Object> rawResult, T value) {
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
     * @throws JFedException on connection or HTTP errors, or an XML-RPC fault
     */
    @SuppressWarnings("unchecked")
    public static Hashtable<String, Object> executeXmlRpc(JFedConnection connection, String method, Vector<Object> params) throws JFedException {
        Object result;
        HttpURLConnection http = null;
        try {
            byte[] request = new XmlRpcClientRequestProcessor(TimeZone.getDefault()).encodeRequestBytes(new XmlRpcRequest(method, params), "UTF-8");
            http = connection.openHttpsConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml");
            try (OutputStream out = http.getOutputStream()) {
                out.write(request);
            }
            try (InputStream in = http.getInputStream()) {
                result = new XmlRpcClientResponseProcessor(TimeZone.getDefault()).decodeResponse(in);
            }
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
        return (Hashtable<String, Object>) result;
    }

    /**
     * geni_code 0 in the code struct means success.
     */
    public static boolean isSuccess(Map<String, Object> rawResult) {
        return Integer.valueOf(0).equals(((Map<?, ?>) rawResult.get("code")).get("geni_code"));
    }

    /**
     * The options struct of ListResources for the given RSpec type and version.
     */
    static Hashtable<String, Object> listResourcesOptions(String rspecType, String rspecVersion, boolean available, boolean compressed) {
        Hashtable<String, Object> rspecVersionStruct = new Hashtable<>();
        rspecVersionStruct.put("type", rspecType);
        rspecVersionStruct.put("version", rspecVersion);
        Hashtable<String, Object> options = new Hashtable<>();
        options.put("geni_rspec_version", rspecVersionStruct);
        options.put("geni_available", available);
        options.put("geni_compressed", compressed);
        return options;
    }

    /**
     * The processed value of a ListResources reply: the RSpec text, null when the call did not
     * succeed. Callers ask for it compressed, as base64 of zlib data.
     */
    static String rspecOf(Hashtable<String, Object> rawResult) throws JFedException {
        if (!isSuccess(rawResult) || !(rawResult.get("value") instanceof String))
            return null;
        byte[] compressed = Base64.getMimeDecoder().decode((String) rawResult.get("value"));
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new JFedException("ListResources returned an RSpec that cannot be decompressed", e);
        }
    }
}
