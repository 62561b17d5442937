/*
 * Static getters that give tests the main canvas's status texts by reading its fields directly
 * from the same package; a field can be null, as the banner is after logging out.
 */
package com.dalvivik.locatea.screens;

/**
 * What the main screen shows, and its keys, for the tests.
 */
public class MainScreen {

    public static String server(MainScreenCanvas canvas) {
        return canvas._serverText;
    }

    public static String gps(MainScreenCanvas canvas) {
        return canvas._gpsText;
    }

    public static String coordinates(MainScreenCanvas canvas) {
        return canvas._coordinates;
    }

    public static String message(MainScreenCanvas canvas) {
        return canvas._messageText;
    }

    public static String banner(MainScreenCanvas canvas) {
        return canvas._adText;
    }
}
