package com.vmware.voss.util;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Formats and parses the date forms used in S3 and REST payloads, always in GMT.
 */
public class DateTimeHelper {

    public static final DateTimeZone GMT = DateTimeZone.UTC;

    /**
     * ISO 8601 with milliseconds and a literal 'Z', e.g. "2021-03-04T05:06:07.089Z".
     */
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * RFC 1123 as used in HTTP date headers, e.g. "Thu, 04 Mar 2021 05:06:07 GMT".
     */
    private static final String RFC1123_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    private DateTimeHelper() {
    }

    /**
     * A null date gives null.
     */
    public static String formatByISO8601(Date date) {
        if (date == null) {
            return null;
        }
        return DateTimeFormat.forPattern(ISO8601_FORMAT).withZone(GMT).print(date.getTime());
    }

    /**
     * The instant is printed in GMT, whatever the offset of the given time.
     */
    public static String formatByISO8601(OffsetDateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return formatByISO8601(Date.from(dateTime.toInstant()));
    }

    /**
     * Accepts any ISO 8601 date-time, with or without milliseconds and offset; text without an
     * offset is read as GMT. Null or blank text gives null, and malformed text throws
     * IllegalArgumentException.
     */
    public static Date fromISO8601(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        return ISODateTimeFormat.dateTimeParser().withZone(GMT).parseDateTime(text.trim()).toDate();
    }

    /**
     * A null date gives null.
     */
    public static String formatByRFC1123(Date date) {
        if (date == null) {
            return null;
        }
        return DateTimeFormat.forPattern(RFC1123_FORMAT).withLocale(Locale.US).withZone(GMT).print(date.getTime());
    }

    /**
     * Null, blank or malformed text gives null, so an unreadable HTTP date header counts as absent.
     */
    public static Date fromRFC1123(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return Date.from(ZonedDateTime.parse(text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
