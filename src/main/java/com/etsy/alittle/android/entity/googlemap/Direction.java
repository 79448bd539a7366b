/*
 * Directions data bound by Jackson: a top-level status string plus routes, each route holding legs
 * and an encoded overview polyline. Legs give a distance and a duration as text-and-number pairs,
 * plus start and end addresses. Snake_case JSON keys are mapped through JsonProperty.
 */
package com.etsy.alittle.android.entity.googlemap;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class Direction extends AbstractEntity<Integer> {
    private List<Route> routes;
    private String status;

    /**
     * Each constant carries the lowercase string that getValue returns, for example WALKING gives
     * "walking".
     */
    public static enum Mode {
        DRIVING("driving"),
        WALKING("walking"),
        BICYCLING("bicycling"),
        TRANSIT("transit");

        private String value;

        public String getValue() {
            return value;
        }

        Mode(String value) {
            this.value = value;
        }
    }

    @Data
    @ToString
    public static class Route {
        private List<Leg> legs;

        /**
         * Binds the JSON key "overview_polyline" to this camelCase field.
         */
        @JsonProperty("overview_polyline")
        private OverviewPolyline overviewPolyline;

        @Data
        @ToString
        public static class Leg {
            private TextValue distance;
            private TextValue duration;

            @JsonProperty("start_address")
            private String startAddress;

            @JsonProperty("end_address")
            private String endAddress;

            /**
             * Pairs a display string in text with an int in value for the same distance or
             * duration.
             */
            @Data
            @ToString
            public static class TextValue {
                private String text;
                private int value;

            }

        }


        @Data
        @ToString
        public static class OverviewPolyline {
            private String points;
        }

    }

}
