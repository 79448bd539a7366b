// Stand-in for Appboy's Month enum.
package com.appboy.enums;

public enum Month {
    JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;

    /** @param month zero based, as Calendar.MONTH */
    public static Month getMonth(int month) {
        return values()[month];
    }
}
