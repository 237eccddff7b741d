package be.zalbera.ilabt.jfed.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A GENI URN: urn:publicid:IDN+&lt;toplevelauthority&gt;+&lt;type&gt;+&lt;name&gt;
 * The authority may hold a sub-authority after a ':', e.g. "example.org:proj".
 * "Encoded" parts are the parts exactly as written in the URN.
 */
public class GeniUrn {
    private static final String PREFIX = "urn:publicid:IDN+";

    public static class GeniUrnParseException extends Exception {
        public GeniUrnParseException(String message) {
            super(message);
        }
    }

    private final String encodedTopLevelAuthority;
    private final String encodedResourceType;
    private final String encodedResourceName;

    public GeniUrn(String urn) throws GeniUrnParseException {
        if (urn == null)
            throw new GeniUrnParseException("URN is null");
        if (!urn.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            throw new GeniUrnParseException("URN does not start with \"" + PREFIX + "\": \"" + urn + "\"");
        String[] parts = urn.substring(PREFIX.length()).split("\\+", 3);
        if (parts.length < 3 || parts[0].isEmpty())
            throw new GeniUrnParseException("URN does not have the form " + PREFIX + "<authority>+<type>+<name>: \"" + urn + "\"");
        this.encodedTopLevelAuthority = parts[0];
        this.encodedResourceType = parts[1];
        this.encodedResourceName = parts[2];
    }

    /** @return the parsed URN, or null for null or unparsable input */
    public static GeniUrn parse(String urn) {
        try {
            return new GeniUrn(urn);
        } catch (GeniUrnParseException e) {
            return null;
        }
    }

    public static GeniUrn createGeniUrnFromEncodedParts(String encodedTopLevelAuthority, String encodedResourceType, String encodedResourceName) {
        GeniUrn res = parse(PREFIX + encodedTopLevelAuthority + "+" + encodedResourceType + "+" + encodedResourceName);
        if (res == null)
            throw new IllegalArgumentException("Invalid URN parts: \"" + encodedTopLevelAuthority + "\", \"" + encodedResourceType + "\", \"" + encodedResourceName + "\"");
        return res;
    }

    public String getEncodedTopLevelAuthority() {
        return encodedTopLevelAuthority;
    }

    public String getEncodedTopLevelAuthority_withoutSubAuth() {
        int colon = encodedTopLevelAuthority.indexOf(':');
        return colon < 0 ? encodedTopLevelAuthority : encodedTopLevelAuthority.substring(0, colon);
    }

    public String getEncodedResourceName() {
        return encodedResourceName;
    }

    /** @return the name part with its escapes ("%XX", '+' for a space) decoded */
    public String getResourceName() {
        try {
            return URLDecoder.decode(encodedResourceName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return encodedResourceName;
        }
    }

    @Override
    public String toString() {
        return PREFIX + encodedTopLevelAuthority + "+" + encodedResourceType + "+" + encodedResourceName;
    }
}
