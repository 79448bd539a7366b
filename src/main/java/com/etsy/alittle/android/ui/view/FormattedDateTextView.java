package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;

/**
 * An object extending hidable text view which simplifies the process of setting a "last updated" or
 * "still going" on a date.
 */
public class FormattedDateTextView extends HidableTextView {

    public enum Format {
        TIME_AGO,
        SAME_DAY_TIME,
        TIME
    }

    public FormattedDateTextView(Context context) {
        super(context);
    }

    public FormattedDateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormattedDateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(Date date, Format format) {
        setText(date, format, "%s");
    }

    public void setText(Date date, Format format, String formatStr) {
        setText(date, format, formatStr, false);
    }

    public void setText(Date date, Format format, String formatStr, boolean fromHtml) {
        String timeText = "";
        // A null format throws at the switch; a null date throws only for TIME, as the other two
        // helpers return an empty string.
        switch (format) {
            case TIME_AGO:
                timeText = String.format(formatStr, timeAgoInWords(date));
                break;
            case SAME_DAY_TIME:
                timeText = String.format(formatStr, sameDayTime(date));
                break;
            case TIME:
                timeText = String.format(formatStr, DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME));
                break;
            default:
                // Unreachable for the three current constants; timeText stays empty and is set
                // again below.
                this.setText("");
                break;
        }
        // Empty text skips HTML parsing and is set as a plain string.
        if(fromHtml && (!timeText.isEmpty())){
            this.setText(Html.fromHtml(timeText));
        }
        else{
            this.setText(timeText);
        }
    }
    
    /**
     * Takes this {@link Date} and returns a nicely displayed relative time span like "1 days ago" or "10 mins ago"
     * 
     * @return The nicely formatted time span or empty string if date is null.
     */
    public static String timeAgoInWords(Date d) {
        // Rounds to whole minutes relative to now, so anything under a minute old reads as "0 mins
        // ago" or similar.
        return (d == null) ? "" : DateUtils.getRelativeTimeSpanString(
                d.getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
    }
    
    /**
     * Takes this {@link Date} and returns its time, like "10:00pm" or "4:06pm", if it falls on today,
     * otherwise its date.
     * @return A formatted string representing the given date. If the date is
     * null the string will be empty.
     */
    public static String sameDayTime(Date d) {
        // Shows the short time when the date falls on today, otherwise the medium date.
        return (d == null) ? "" : DateUtils.formatSameDayTime(d.getTime(), new Date().getTime(), DateFormat.MEDIUM, DateFormat.SHORT).toString();
    }
}
