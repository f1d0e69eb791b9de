package com.solsazo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTime {
    private static final String dateFormatString = "EEE, MMM dd, yyyy";
    private static final String dateFormatNoYearString = "EEE, MMM dd";
    private static final String shortDateFormatString = "MMM dd, yyyy";
    private static final String timeFormatString = "h:mmaa";
    private static final String twentyFourHourFormatString = "HH:mm";
    private static final String datetimeFormatString = "EEE, MMM dd, yyyy h:mm aa";
    /**
     * "k" is the 1-24 hour field, so midnight is written as 24:00 rather than 00:00.
     */
    private static final String datetimeFormatString24 = "EEE, MMM dd, yyyy k:mm";
    private static final String dateMonthFormatString = "MMMM yyyy";
    private static final String dateMonthDayFormatString = "MMM dd";
    private static final String datetimeFormatStringWithT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String datetimeFormatStringWithSlash = "M/d/yyyy h:m:ss aa";
    private static final String datetimeFormatStringForBackupFolderName = "yyyy-MM-dd-HH-mm-ss";

    public enum DateTimeFormatType {
        LongDate,
        ShortDate,
        LongDateTime,
        StandardDate,
        MonthDate,
        MonthDayDate,
        LongDateNoYear,
        LongDateTimeWithT,
        DateTimeWithSlash,
        DateTimeFolderName
    }

    /**
     * The calendar is the source for all field getters, and date is kept as the same instant.
     * Every change to the calendar must refresh date.
     */
    private Calendar calendar = Calendar.getInstance();
    private Date date;

    public Date getDate() {
        return date;
    }

    public DateTime() {
        date = calendar.getTime();
    }

    public DateTime(Date date) {
        // Clearing first means any field that is not set afterwards falls back to its Calendar
        // default rather than to the current time.
        calendar.clear();
        calendar.setTime(date);

        this.date = date;
    }

    /**
     * month is 0-based as in Calendar, so 0 is January. The time is midnight.
     */
    public DateTime(int year, int month, int day) {
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);

        date = calendar.getTime();
    }

    /**
     * Only the time is set, so the day falls on the Calendar default epoch date, Jan 1, 1970, in
     * the default zone.
     */
    public DateTime(int hour, int minute) {
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        date = calendar.getTime();
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        date = calendar.getTime();
    }

    public DateTime(long milli) {
        calendar.setTimeInMillis(milli);

        date = calendar.getTime();
    }

    /**
     * Get today's date time.
     */
    public static DateTime today() {
        Calendar c = Calendar.getInstance();
        // HOUR, HOUR_OF_DAY and AM_PM are all cleared so that none of them sets the hour again when
        // the time is computed. This makes the result the start of the current day in the default
        // zone.
        c.clear(Calendar.HOUR);
        c.clear(Calendar.HOUR_OF_DAY);
        c.clear(Calendar.AM_PM);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);

        return new DateTime(c.getTime());
    }

    /**
     * Get tomorrow's date time.
     */
    public static DateTime tomorrow() {
        DateTime result = today();
        result.addDays(1);
        return result;
    }

    /**
     * Get yesterday's date time.
     */
    public static DateTime yesterday() {
        DateTime result = today();
        result.addDays(-1);
        return result;
    }

    public static DateTime now() {
        Calendar c = Calendar.getInstance();
        return new DateTime(c.getTime());
    }

    /**
     * Given a year and month, get the first day in a month as DateTime.
     */
    public static DateTime getFirstDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new DateTime(cal.getTime());
    }

    /**
     * Given a year and month, get the last day in a month as DateTime.
     */
    public static DateTime getLastDayOfMonth(int year, int month) {
        DateTime date = DateTime.getFirstDayOfMonth(year, month);
        // For example, Feb 2024 has 29 days, so 28 days are added to Feb 1, which gives Feb 29.
        date.addDays(date.getDaysInMonth() - 1);
        return date;
    }

    /**
     * Get year in the datetime.
     */
    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Get month 0-11 in the datetime.
     */
    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Get day of month.
     */
    public int getDayOfMonth() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get day of week Sunday=1, Monday=2, etc.
     */
    public int getDayOfWeek() {
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Get actual days in month, e.g., February has 28 days.
     */
    public int getDaysInMonth() {
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get hour of day in 24-hour format.
     */
    public int getHourOfDay() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Get minute of the hour.
     */
    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }

    /**
     * Add X Calendar units to the current datetime.
     *
     * @param calendarField the Calendar field to change
     * @param units the amount to add
     */
    private void add(int calendarField, int units) {
        calendar.add(calendarField, units);
        date = calendar.getTime();
    }

    /**
     * Add days to the current datetime.
     */
    public void addDays(int days) {
        add(Calendar.DAY_OF_MONTH, days);
    }

    /**
     * Add weeks to the current datetime.
     */
    public void addWeeks(int weeks) {
        // Adding to WEEK_OF_MONTH moves the date by 7 days per unit and carries across month ends.
        add(Calendar.WEEK_OF_MONTH, weeks);
    }

    /**
     * Add month to the current datetime.
     */
    public void addMonths(int months) {
        add(Calendar.MONTH, months);
    }

    /**
     * Add years to the current datetime.
     */
    public void addYears(int years) {
        add(Calendar.YEAR, years);
    }

    public void addHours(int hours) {
        add(Calendar.HOUR_OF_DAY, hours);
    }

    public void addMinutes(int minutes) {
        add(Calendar.MINUTE, minutes);
    }

    public void addSeconds(int seconds) {
        add(Calendar.SECOND, seconds);
    }

    /**
     * Return true if current datetime is before the DateTime d. If dayOnly is
     * true, then only day value is compared.
     */
    public boolean before(DateTime d, boolean dayOnly) {
        boolean result = false;

        // When dayOnly is true, the calendar day in each object's own calendar is compared by era,
        // then year, then day of year, and the time of day is ignored.
        if (dayOnly) {
            if (calendar.get(Calendar.ERA) == d.calendar.get(Calendar.ERA)) {
                if (calendar.get(Calendar.YEAR) == d.calendar.get(Calendar.YEAR)) {
                    if (calendar.get(Calendar.DAY_OF_YEAR) < d.calendar.get(Calendar.DAY_OF_YEAR)) {
                        result = true;
                    }
                } else if (calendar.get(Calendar.YEAR) < d.calendar.get(Calendar.YEAR)) {
                    result = true;
                }
            } else if (calendar.get(Calendar.ERA) < d.calendar.get(Calendar.ERA)) {
                result = true;
            }
        } else {
            // Compares exact instants down to the millisecond.
            result = date.before(d.date);
        }

        return result;
    }

    /**
     * Return true if current datetime is after the DateTime d. If dayOnly is
     * true, then only day value is compared.
     */
    public boolean after(DateTime d, boolean dayOnly) {
        boolean result = false;

        if (dayOnly) {
            if (calendar.get(Calendar.ERA) == d.calendar.get(Calendar.ERA)) {
                if (calendar.get(Calendar.YEAR) == d.calendar.get(Calendar.YEAR)) {
                    if (calendar.get(Calendar.DAY_OF_YEAR) > d.calendar.get(Calendar.DAY_OF_YEAR)) {
                        result = true;
                    }
                } else if (calendar.get(Calendar.YEAR) > d.calendar.get(Calendar.YEAR)) {
                    result = true;
                }
            } else if (calendar.get(Calendar.ERA) > d.calendar.get(Calendar.ERA)) {
                result = true;
            }
        } else {
            result = date.after(d.date);
        }

        return result;
    }


// =====================================================start of Parse data ===========================

    public static DateTime parse(DateTimeFormatType dateFormat, String value) {
        // Follows the app's 12/24-hour setting. The overload that takes a Locale always uses the
        // 12-hour pattern.
        return parse(dateFormat, value, Locale.getDefault(), true);    // by default follow the app's 12/24-hour setting
    }

    public static DateTime parse(DateTimeFormatType dateFormat, String value, Locale locale) {
        return parse(dateFormat, value, locale, false);
    }

    private static DateTime parse(DateTimeFormatType dateFormat,
                           String value,
                           Locale locale,
                           boolean useSystemFormat) {
        // Null input and unparseable input both return null rather than throwing.
        if (value != null) {
            Date date;
            String formatString = dateFormatString;

            // Types without a case here, such as MonthDate, are parsed with the long date pattern.
            switch (dateFormat) {
                case ShortDate:
                    formatString = shortDateFormatString;
                    break;
                case LongDateTime:
                    formatString = useSystemFormat && ListApplication.is24HourFormat ? DateTime.datetimeFormatString24 : DateTime.datetimeFormatString;
                    break;
                case LongDateTimeWithT:
                    formatString = datetimeFormatStringWithT;
                    break;
                case DateTimeWithSlash:
                    formatString = datetimeFormatStringWithSlash;
                    break;
            }

            try {
                date = new SimpleDateFormat(formatString, locale).parse(value);
                return new DateTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    public static DateTime parseTime(String value) {
        return parseTime(value, Locale.getDefault(), true);    // by default follow the app's 12/24-hour setting
    }

    public static DateTime parseTime(String value, Locale locale) {
        return parseTime(value, locale, false);
    }

    public static DateTime parseTime(String value, Locale locale, boolean useSystemFormat) {
        if (value != null) {
            Date date;
            // In 24-hour mode the pattern is HH:mm, for example "14:30". Otherwise it is h:mmaa,
            // for example "2:30PM".
            String formatString = useSystemFormat && ListApplication.is24HourFormat ? twentyFourHourFormatString: timeFormatString;

            try {
                date = new SimpleDateFormat(formatString, locale).parse(value);
                return new DateTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

// =====================================================end of Parse data =================================    
    
// =====================================================start of Format data ===========================

    public static String format(DateTimeFormatType dateFormat, DateTime dt) {
        return format(dateFormat, dt, Locale.getDefault(), true);    // by default follow the app's 12/24-hour setting
    }

    public static String format(DateTimeFormatType dateFormat, DateTime dt, Locale locale) {
        return format(dateFormat, dt, locale, false);
    }

    private static String format(DateTimeFormatType dateFormat,
                         DateTime dt,
                         Locale locale,
                         boolean useSystemFormat) {
        // A null dt gives an empty string rather than an exception.
        if (dt != null) {
            String formatString = dateFormatString;

            // Types without a case here, such as StandardDate, are formatted with the long date
            // pattern.
            switch (dateFormat) {
                case ShortDate:
                    formatString = shortDateFormatString;
                    break;
                case LongDateTime:
                    formatString = useSystemFormat && ListApplication.is24HourFormat ? DateTime.datetimeFormatString24 : DateTime.datetimeFormatString;
                    break;
                case MonthDate:
                    formatString = dateMonthFormatString;
                    break;
                case MonthDayDate:
                    formatString = dateMonthDayFormatString;
                    break;
                case LongDateNoYear:
                    formatString = dateFormatNoYearString;
                    break;                    
                case DateTimeFolderName:
                	formatString = datetimeFormatStringForBackupFolderName;
                	break;
            }

            return new SimpleDateFormat(formatString, locale).format(dt.getDate());

        } else {
            return "";
        }
    }
    
    public static String formatTime(boolean stripZero, DateTime dt) {
        return formatTime(stripZero, dt, Locale.getDefault(), true);    // by default follow the app's 12/24-hour setting
    }

    public static String formatTime(boolean stripZero, DateTime dt, Locale locale) {
        return formatTime(stripZero, dt, locale, false);
    }

    private static String formatTime(boolean stripZero,
    							     DateTime dt,
    							     Locale locale,
    							     boolean useSystemFormat) {
        if (dt != null) {
            String formatString = useSystemFormat && ListApplication.is24HourFormat ? twentyFourHourFormatString : timeFormatString; 
            String formattedTimeString = new SimpleDateFormat(formatString, locale).format(dt.getDate());
            
            // Lowercasing and zero-stripping apply only when the app setting is used and is
            // 12-hour. For example, "3:00PM" becomes "3pm" when stripZero is true.
            if (useSystemFormat && !ListApplication.is24HourFormat) {
            	formattedTimeString = formattedTimeString.toLowerCase();
            				
	            if(stripZero)
	            	return formattedTimeString.replace(":00", "");
            }
            
           	return formattedTimeString;
        } else {
            return "";
        }
    }
// =====================================================end of Format data =================================================

    /**
     * Set the hour and minute of the datetime.
     */
    public void setTime(int hour, int minute) {
        // Seconds and milliseconds keep their current values.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        date = calendar.getTime();
    }

    /**
     * Return true if the current datetime represents the same day or datetime
     * as d.
     *
     * @param d the datetime to compare with
     * @param dayOnly if true compare day only
     */
    public boolean isSame(DateTime d, boolean dayOnly) {
        boolean result = false;

        if (dayOnly) {
            // When dayOnly is true, the two are the same if era, year and day of year all match in
            // each object's own calendar.
            if (calendar.get(Calendar.ERA) == d.calendar.get(Calendar.ERA)
                    && calendar.get(Calendar.YEAR) == d.calendar.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == d.calendar.get(Calendar.DAY_OF_YEAR)) {
                result = true;
            }
        } else {
            // True only when both represent the same millisecond.
            if (!date.after(d.date) && !date.before(d.date)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Return number of days apart current and d are.
     */
    public int daysAfter(DateTime d) {
        // Counts one-day steps until this date is no longer after d by calendar day, so it returns
        // 0 when this date is on or before d. For example, this = Mar 5 and d = Mar 2 gives 3. d
        // is moved forward during the loop and moved back afterwards, so the caller's object ends
        // on its original day.
        int days = 0;
        while (after(d, true)) {
            d.addDays(1);
            days++;
        }
        
        // Undoes the steps on d, because d belongs to the caller and the loop above changed it.
        d.addDays(days * -1);
        return days;
    }
    
    /**
     * Return number of weeks apart current and d are.
     */
    public int weeksAfter(DateTime d) {
        // Same counting as daysAfter, but in whole weeks, so any remaining part of a week rounds
        // up. For example, 10 days apart gives 2. d is changed and then restored the same way.
        int weeks = 0;
        while (after(d, true)) {
            d.addWeeks(1);
            weeks++;
        }
        
        d.addWeeks(weeks * -1);
        return weeks;
    }
    
    /**
     * Return number of months this date is after d.
     */
    public int monthsAfter(DateTime d) {
    	// Only the year and month fields are compared, and the day is ignored, so Jan 31 to Feb 1
    	// gives 1. When this date's year is earlier than d's, the result is 0 rather than
    	// negative.
    	if (this.getYear() == d.getYear()) {   
    		return this.getMonth() - d.getMonth();
    	} else if (this.getYear() > d.getYear()) {
    		// For example, Mar 2025 against Nov 2023 gives 2*12 + 2 - 10 = 16.
    		return (this.getYear() - d.getYear()) * 12 + this.getMonth() - d.getMonth();
    	} else {
    		return 0;
    	}

    }
    
    /**
     * Return true if the string has the length of a long date such as "EEE, MMM dd, yyyy".
     *
     * @param date the string to check
     */
    public static boolean isLongDate(String date) {
    	// Checks only the length. A long date such as "Mon, Jan 05, 2015" has 17 characters
    	// because dd is zero-padded. Day and month names of other lengths, as in other locales, do
    	// not match. A null argument throws.
    	return (date.length() == 17);
	}
	
    /** 
    * Return a numeric id built from the date and time: the seconds since 1970, so that different
    * date-times get different ids.
    * @param includeSeconds if false, the minutes since 1970 are used
    * */
    public int getDateTimeId(boolean includeSeconds) {
        return (int) (calendar.getTimeInMillis() / (includeSeconds ? 1000 : 60000));
    }
}
