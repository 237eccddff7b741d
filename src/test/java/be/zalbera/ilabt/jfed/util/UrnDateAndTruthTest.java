package be.zalbera.ilabt.jfed.util;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.*;

public class UrnDateAndTruthTest {
    @Test
    public void geniUrnParts() throws Exception {
        GeniUrn urn = new GeniUrn("urn:publicid:IDN+wall2.example.org:proj+authority+my%20am");
        assertEquals("wall2.example.org:proj", urn.getEncodedTopLevelAuthority());
        assertEquals("wall2.example.org", urn.getEncodedTopLevelAuthority_withoutSubAuth());
        assertEquals("my%20am", urn.getEncodedResourceName());
        assertEquals("my am", urn.getResourceName());
        assertEquals("urn:publicid:IDN+wall2.example.org:proj+authority+my%20am", urn.toString());
        assertEquals("urn:publicid:IDN+a.org+authority+sa", GeniUrn.createGeniUrnFromEncodedParts("a.org", "authority", "sa").toString());
    }

    @Test
    public void badGeniUrns() {
        assertNull(GeniUrn.parse(null));
        assertNull(GeniUrn.parse("urn:publicid:IDN+a.org+user"));
        assertNull(GeniUrn.parse("urn:other:IDN+a.org+user+x"));
        assertNull(GeniUrn.parse("urn:publicid:IDN++user+x"));
        try {
            new GeniUrn(null);
            fail();
        } catch (GeniUrn.GeniUrnParseException expected) {
        }
    }

    @Test
    public void rfc3339RoundTripKeepsMillis() throws ParseException {
        Date date = new Date(1448885400123L);
        String text = RFC3339Util.dateToRFC3339String(date, true);
        assertEquals("2015-11-30T12:10:00.123Z", text);
        assertEquals(date, RFC3339Util.rfc3339StringToDate(text));
        assertEquals(new Date(1448885400000L), RFC3339Util.rfc3339StringToDate("2015-11-30t14:10:00+02:00"));
        assertEquals(new Date(1448885400123L), RFC3339Util.rfc3339StringToDate("2015-11-30T12:10:00.123456Z"));
    }

    @Test(expected = ParseException.class)
    public void rfc3339RefusesOtherText() throws ParseException {
        RFC3339Util.rfc3339StringToDate("30/11/2015");
    }

    @Test
    public void truthValues() {
        assertEquals(Boolean.TRUE, TextUtil.stringToBoolean(" Yes"));
        assertEquals(Boolean.TRUE, TextUtil.stringToBoolean("1"));
        assertEquals(Boolean.FALSE, TextUtil.stringToBoolean("FALSE"));
        assertEquals(Boolean.FALSE, TextUtil.stringToBoolean("0"));
        assertNull(TextUtil.stringToBoolean("5"));
        assertNull(TextUtil.stringToBoolean("maybe"));
        assertEquals("null", TextUtil.exceptionToString(null));
    }
}
