package com.dalvivik.locatea;

/**
 * Formats positions for the screen.
 */
public class LocationUtil {

    /**
     * Degrees with five decimals and the hemisphere letter. For example, 60.395434 and -0.158787
     * give "N 60.39543° W 0.15879°".
     */
    public static String getTranslatedCoordinates(double latitude, double longitude) {
        return getTranslatedCoordinate(latitude, 'N', 'S') + " " + getTranslatedCoordinate(longitude, 'E', 'W');
    }

    protected static String getTranslatedCoordinate(double coordinate, char positive, char negative) {
        long scaled = (long) Math.floor(Math.abs(coordinate) * 100000D + 0.5D);
        String decimals = String.valueOf(100000 + scaled % 100000).substring(1);
        return (coordinate < 0 ? negative : positive) + " " + (scaled / 100000) + "." + decimals + "\u00B0";
    }
}
