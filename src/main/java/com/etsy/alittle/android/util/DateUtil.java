package com.etsy.alittle.android.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static final String TAG = DateUtil.class.getSimpleName();

    /**
     * Retrieve a formatted date relative to today
     * @param period The number of days to go back
     * @return the formatted date
     */
    public static String getRelativeFormattedDate(final int period) {
        // The pattern is built with the device locale, and getShortDate parses it with the same
        // one, so both ends agree.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // Counts back whole calendar days from now, keeping the current time of day.
        calendar.add(Calendar.DATE, -period);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Retrieve yesterday's formatted date
     * @return the formatted date
     */
    public static String getYesterdayFormattedDate() {
        return getRelativeFormattedDate(1);
    }

    /**
     * Return a short date based on a relative date
     * @param period The number of days to go back
     * @return the formatted shortened date
     */
    public static String getRelativeShortDate(final int period) {
        return getShortDate(getRelativeFormattedDate(period));
    }

    /**
     * Return a short date based on a formatted date
     * @param date The date to format
     * @return the formatted shortened date
     */
    public static String getShortDate(final String date) {
        String prettyFormattedDate = "";
        try {
            @SuppressLint("SimpleDateFormat")
            final SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
            final Date convertedDate = defaultFormat.parse(date);
            final SimpleDateFormat prettyFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
            prettyFormattedDate = prettyFormat.format(convertedDate);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        return prettyFormattedDate;
    }

    /**
     * Return a long date
     * @param date The date to use
     * @return the formatted long date
     */
    public static String getFormattedLongDate(final Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        return android.text.format.DateFormat.format("dd/MM/yyyy", calendar).toString();
    }
}
