/*
 * Event entity deserialized by Jackson; snake_case JSON keys are mapped onto camelCase fields.
 * Events sort by distance alone through compareTo. The nested Coordinates class carries the
 * longitude and latitude.
 */
package com.etsy.alittle.android.entity.event;

import android.support.annotation.NonNull;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.googlemap.Direction;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class Event extends AbstractEntity<Integer> implements Comparable<Event> {

    private String name;
    private String address;
    @JsonProperty("zip_code")
    private String zipCode;
    private String city;
    private String county;
    private Coordinates coordinates;
    @JsonProperty("start_date")
    private Date startDate;
    @JsonProperty("end_date")
    private Date endDate;
    @JsonProperty("opening_hours")
    private String openingHours;
    @JsonProperty("participant_count")
    private int participantCount;
    private String presentation;
    private String url;
    private float distance;
    /**
     * This field has no JsonProperty mapping, and no code here sets it.
     */
    private Direction.Route.Leg.TextValue drivingDistance;

    /**
     * Orders events by ascending distance, so sorting a list puts the nearest first. For example,
     * 1.5 against 3.0 gives -1, and equal distances give 0. Other fields are not compared.
     */
    @Override
    public int compareTo(@NonNull Event another) {
        return distance == another.distance ? 0 : (distance > another.distance ? 1 : -1);
    }

    @Data
    @ToString
    public static class Coordinates {
        private double longitude;
        private double latitude;
    }
}
