/*
 * Tests tracking in JSR 179 mode. The first test passes a two-line fixes file through the
 * location.fixes system property. It checks that each fix is shown with hemisphere letters, that
 * the GPS line reads "Temp. unavailable" once the fixes run out, and that stopping clears the
 * display. The second test clears the property and expects the location thread to be dropped and a
 * "Tracking failed" alert to appear.
 */
package com.dalvivik.locatea;

import static com.dalvivik.locatea.Phone.command;
import static com.dalvivik.locatea.Phone.shown;
import static com.dalvivik.locatea.Phone.waitFor;
import static com.dalvivik.locatea.screens.MainScreen.coordinates;
import static com.dalvivik.locatea.screens.MainScreen.gps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class Jsr179TrackingTest {

    @Test
    public void locationApiFixesShowUntilTheProviderIsUnavailable() throws Exception {
        Path fixes = Files.createTempFile("fixes", ".txt");
        // Two fixes of four comma-separated numbers each. The first, 10.5 and -20.25, is shown as
        // "N 10.50000° W 20.25000°".
        Files.write(fixes, "10.5,-20.25,3,90\n10.6,-20.35,3,90\n".getBytes());
        System.setProperty("location.fixes", fixes.toString());
        LocateA locateA = Phone.start();
        locateA._locateAUser.setLocationMode(LocateA.LOCATION_MODE_JSR_179);

        command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
        waitFor("the search to start", () -> "Searching...".equals(gps(locateA._mainDisplay)));
        waitFor("the first fix", () -> "N 10.50000\u00B0 W 20.25000\u00B0".equals(coordinates(locateA._mainDisplay)));
        assertEquals("OK", gps(locateA._mainDisplay));
        waitFor("the second fix", () -> "N 10.60000\u00B0 W 20.35000\u00B0".equals(coordinates(locateA._mainDisplay)));
        waitFor("the end of the fixes", () -> "Temp. unavailable".equals(gps(locateA._mainDisplay)));

        command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
        assertEquals("Stopped", gps(locateA._mainDisplay));
        assertNull(coordinates(locateA._mainDisplay));
    }

    @Test
    public void trackingFailsWithoutALocationProvider() throws Exception {
        // Clears the property, which may have been set by the other test in this JVM, so no fixes
        // file is given.
        System.clearProperty("location.fixes");
        LocateA locateA = Phone.start();
        locateA._locateAUser.setLocationMode(LocateA.LOCATION_MODE_JSR_179);

        command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
        // A null _locationThread is the sign that tracking was given up.
        waitFor("the tracking to fail", () -> locateA._locationThread == null);
        assertEquals("Tracking failed", ((Alert) shown()).getTitle());
    }
}
