/*
 * Wraps Joda-Time formatting and parsing by pattern, plus Android's 24-hour setting. Parsing tries
 * ISO-8601 first, keeping the string's own offset, and only when that fails reads the server's
 * pattern in the login organization's zone.
 */
package net.dorrilin.common;

import android.text.format.DateFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Date formatting and parsing; times without their own zone are read in the login organization's zone.
 */
public final class DateUtil
{
    public static DateTimeZone getLoginOrgTimezone()
    {
        return PLUtil.getLoginOrgTimezone();
    }

    public static String formatDateTime(ReadableInstant dt, String pattern)
    {
        // With no zone set on the formatter, the instant is printed in its own zone, the one a
        // DateTime was made with.
        return DateTimeFormat.forPattern(pattern).print(dt);
    }

    public static String formatDateTime(ReadableInstant dt, String pattern, DateTimeZone zone)
    {
        return DateTimeFormat.forPattern(pattern).withZone(zone).print(dt);
    }

    public static String formatDateTime(ReadableInstant dt, DateTimeFormatter fmt)
    {
        return fmt.print(dt);
    }

    /** ISO-8601, or the server's "yyyy-MM-dd HH:mm:ss" in the login organization's zone. */
    public static DateTime parseDateTime(String s)
    {
        try
        {
            // withOffsetParsed keeps the offset written in the string: "+02:00" stays +02:00
            // instead of being moved to the default zone.
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(s);
        }
        catch (IllegalArgumentException e)
        {
            // A string that neither form parses throws IllegalArgumentException from this second
            // parse.
            return parseDateTime(s, "yyyy-MM-dd HH:mm:ss", getLoginOrgTimezone());
        }
    }

    public static DateTime parseDateTime(String s, String pattern, DateTimeZone zone)
    {
        return DateTimeFormat.forPattern(pattern).withZone(zone).parseDateTime(s);
    }

    public static boolean isSameDate(ReadableInstant a, ReadableInstant b, DateTimeZone zone)
    {
        // Compares calendar days in the given zone, so two instants an hour apart that fall on
        // either side of midnight there are different dates.
        return new LocalDate(a.getMillis(), zone).equals(new LocalDate(b.getMillis(), zone));
    }

    public static boolean shouldUse24HourFormat()
    {
        return DateFormat.is24HourFormat(PLApplication.getContext());
    }
}
