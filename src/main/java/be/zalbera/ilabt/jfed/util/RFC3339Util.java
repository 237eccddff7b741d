package be.zalbera.ilabt.jfed.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

public class RFC3339Util {
    private static final DateTimeFormatter WITH_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter WITHOUT_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private RFC3339Util() { }

    /** @return the date in UTC, e.g. 2015-11-30T12:10:00.000Z, with or without milliseconds */
    public static String dateToRFC3339String(Date date, boolean includeMillis) {
        return (includeMillis ? WITH_MILLIS : WITHOUT_MILLIS).format(date.toInstant());
    }

    /** Parses YYYY-MM-DDTHH:MM:SS[.fraction](Z|+HH:MM|-HH:MM); the fraction is cut to milliseconds. */
    public static Date rfc3339StringToDate(String s) throws ParseException {
        if (s == null)
            throw new ParseException("null is not an RFC3339 date", 0);
        try {
            Instant instant = OffsetDateTime.parse(s.trim().toUpperCase(Locale.ROOT), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
            return Date.from(instant.truncatedTo(ChronoUnit.MILLIS));
        } catch (DateTimeParseException e) {
            ParseException pe = new ParseException("Not an RFC3339 date: \"" + s + "\"", e.getErrorIndex());
            pe.initCause(e);
            throw pe;
        }
    }
}
