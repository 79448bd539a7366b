/*
 * Pairs a date with its server timezone name, and getDate shifts it to device-local time.
 */
package com.etsy.alittle.android.entity.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.TimeZone;

import lombok.Data;

@Data
public class TimezoneDate {

    private Date date;

    private String timezone;

    @JsonProperty("timezone_type")
    private int type;

    public Date getDate() {
        if (timezone == null) {
            return date;
        }
        TimeZone timeZoneServer = TimeZone.getTimeZone(timezone);
        if (timeZoneServer == null) return date;
        // Raw offsets ignore daylight saving; a UTC+2 server date on a UTC device moves two hours
        // earlier.
        return new Date(date.getTime() + TimeZone.getDefault().getRawOffset() - timeZoneServer.getRawOffset());
    }

}
