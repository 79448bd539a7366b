/*
 * Keeps a static count that activities raise and lower; isDead is true whenever the count is zero
 * or below, so a count pushed under zero still reads as background.
 */
package com.etsy.alittle.android.lib.logger;

/**
 * Counts the started activities, so the app knows when it goes to the background (the count
 * falls to zero) and comes back. Used from the main thread only.
 */
public class LiveActivityCounter {

    private static int sLiveActivities = 0;

    public static void activityLives() {
        sLiveActivities += 1;
    }

    public static void activityDies() {
        sLiveActivities -= 1;
    }

    public static boolean isDead() {
        return sLiveActivities <= 0;
    }
}
