package com.zenvario.media;

/**
 * A class for enabling vibration.
 */
public class Vibrator {

    /**
     * Runs the vibrator hardware, if it exists, for the given duration.
     * 
     * @param durationInMilliSecs
     */
    public static void vibrate(int durationInMilliSecs) {

    }

}
