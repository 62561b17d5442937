package com.dalvivik.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarUtil {

    /** Help map between int and weekday strings. */
    protected final static String[] WEEKDAYS = new String[8];

    static {
        WEEKDAYS[Calendar.MONDAY] = "Monday";
        WEEKDAYS[Calendar.TUESDAY] = "Tuesday";
        WEEKDAYS[Calendar.WEDNESDAY] = "Wednesday";
        WEEKDAYS[Calendar.THURSDAY] = "Thursday";
        WEEKDAYS[Calendar.FRIDAY] = "Friday";
        WEEKDAYS[Calendar.SATURDAY] = "Saturday";
        WEEKDAYS[Calendar.SUNDAY] = "Sunday";
    }

    /** Help map between int and month strings. */
    protected final static String[] MONTHS = new String[12];

    static {
        MONTHS[Calendar.JANUARY] = "January";
        MONTHS[Calendar.FEBRUARY] = "February";
        MONTHS[Calendar.MARCH] = "March";
        MONTHS[Calendar.APRIL] = "April";
        MONTHS[Calendar.MAY] = "May";
        MONTHS[Calendar.JUNE] = "June";
        MONTHS[Calendar.JULY] = "July";
        MONTHS[Calendar.AUGUST] = "August";
        MONTHS[Calendar.SEPTEMBER] = "September";
        MONTHS[Calendar.OCTOBER] = "October";
        MONTHS[Calendar.NOVEMBER] = "November";
        MONTHS[Calendar.DECEMBER] = "December";
    }

    public final static int TIMESTAMP_UNKNOWN = -1;

    public CalendarUtil() {
    }

    /**
     * Gets the given timestamp pretty formated.
     * 
     * If date is today only the time is returned.
     * If more than one days but less than 1 week, the weekday and time is returned.
     * If more than one week, date and year is returned.
     * 
     * @param timestamp The timestamp to be converted.
     * @return Pretty formated date string.
     */
    public static String getNiceFormattedDate(long timestamp) {
        if (timestamp == TIMESTAMP_UNKNOWN) {
            return "N/A";
        }

        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));

        final Calendar todayBegin = Calendar.getInstance();
        todayBegin.set(Calendar.HOUR_OF_DAY, 0);
        todayBegin.set(Calendar.MINUTE, 0);
        todayBegin.set(Calendar.SECOND, 0);
        todayBegin.set(Calendar.MILLISECOND, 0);

        if (cal.after(todayBegin)) {
            // Today
            return "Today " + fillInZero(cal.get(Calendar.HOUR_OF_DAY)) + ":" + fillInZero(cal.get(Calendar.MINUTE)) + ":"
                    + fillInZero(cal.get(Calendar.SECOND));

        }

        final Calendar weekBegin = Calendar.getInstance();
        weekBegin.setTime(new Date(System.currentTimeMillis() - (60 * 60 * 24 * 7 * 1000)));
        if (cal.after(weekBegin)) {
            // This week
            return WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK)] + " " + fillInZero(cal.get(Calendar.HOUR_OF_DAY)) + ":" + fillInZero(cal.get(Calendar.MINUTE)) + ":"
                    + fillInZero(cal.get(Calendar.SECOND));
        }

        // Older than a week.
        return "" + MONTHS[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.YEAR);
    }

    /**
     * Fills inn a zero beforce the number if number is lower than 10.
     * 11 would be on the form "11", but 9 whould be "09".
     * 
     * @param number Number to be 0 fillen.
     * @return String
     */
    protected static String fillInZero(int number) {
        if (number < 10) {
            return "0" + number;
        } else {
            return "" + number;
        }
    }

    public static String getGMTTimestamp(long time) {
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(new Date(time));
        return "" + cal.get(Calendar.YEAR) + fillInZero(cal.get(Calendar.MONTH) + 1) + fillInZero(cal.get(Calendar.DAY_OF_MONTH))
                + fillInZero(cal.get(Calendar.HOUR_OF_DAY)) + fillInZero(cal.get(Calendar.MINUTE)) + fillInZero(cal.get(Calendar.SECOND));
    }
}
