package com.solsazo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** The date rules that bought-on dates, expiration dates and notification ids rest on. */
public class DateTimeTest {
    /** In the afternoon, today and the month's first and last days still start at midnight. */
    @Test
    public void dayStartsAreMidnightInTheAfternoon() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Moves the default zone so the local time is 14:xx whatever the real hour. For example,
        // utcHour 9 gives GMT+05:00. Offsets range from +14 to -09, which are all valid zones.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - utcHour)));
        try {
            DateTime today = DateTime.today();
            assertEquals(0, today.getHourOfDay());
            // A day start carries no milliseconds.
            assertEquals(0, today.getDate().getTime() % 1000);
            // Months are zero-based, so month 1 is February; 2024 is a leap year, hence the 29th.
            assertEquals(new DateTime(2024, 1, 1).getDate(), DateTime.getFirstDayOfMonth(2024, 1).getDate());
            assertEquals(new DateTime(2024, 1, 29).getDate(), DateTime.getLastDayOfMonth(2024, 1).getDate());
        } finally {
            // Restores the real zone so later tests are not run in the shifted one.
            TimeZone.setDefault(zone);
        }
    }

    /** A slash date-time keeps its PM, and two date-times whose parts add up alike get two ids. */
    @Test
    public void slashTimesKeepPmAndIdsTellDateTimesApart() {
        assertEquals(15, DateTime.parse(DateTime.DateTimeFormatType.DateTimeWithSlash, "1/2/2024 3:05:00 PM", Locale.US).getHourOfDay());
        // Months 0 and 1 with days 2 and 1 give the same sum, so an id built by adding the parts
        // would clash.
        assertNotEquals(new DateTime(2024, 0, 2, 9, 30, 0).getDateTimeId(true), new DateTime(2024, 1, 1, 9, 30, 0).getDateTimeId(true));
        assertNotEquals(new DateTime(2024, 0, 2, 9, 30, 0).getDateTimeId(false), new DateTime(2024, 1, 1, 9, 30, 0).getDateTimeId(false));
    }
}
