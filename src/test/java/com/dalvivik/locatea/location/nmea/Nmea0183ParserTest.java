/*
 * Feeds NMEA 0183 sentences straight to Nmea0183Parser and checks what it reports. RMC fixes reach
 * a LocationListener with signed degrees, speed in m/s and a GMT date, and a void RMC arrives as a
 * provider state. A two-sentence GSV cycle yields satellite arrays read from a static getter.
 */
package com.dalvivik.locatea.location.nmea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvivik.calendar.CalendarUtil;
import com.dalvivik.locatea.LocateALocation;
import com.dalvivik.locatea.LocationListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class Nmea0183ParserTest {

    @Test
    public void rmcSentencesGiveSignedFixesAndVoidOnesTheUnavailableState() {
        // Fixes and states share one list in arrival order, so index 0 is the fix and index 1 the
        // state.
        List<Object> heard = new ArrayList<>();
        Nmea0183Parser parser = new Nmea0183Parser(new LocationListener() {
            public void locationUpdated(LocateALocation location) {
                heard.add(location);
            }

            public void providerStateChanged(int state) {
                heard.add(state);
            }
        });
        // 3351.1280 S is 33 + 51.128/60 = 33.8521333, negated for south. 15112.5580 W is 151 +
        // 12.558/60 = 151.2093, negated for west. 10.0 knots × 0.5144 = 5.144 m/s.
        assertTrue(parser.parseNmeaString("$GPRMC,123456,A,3351.1280,S,15112.5580,W,10.0,90.5,171226,,*00"));
        // Status V returns false and reports STATE_TEMPORARILY_UNAVAILABLE instead of a fix.
        assertFalse(parser.parseNmeaString("$GPRMC,123457,V,,,,,,,171226,,*00"));
        // Without the leading $ the sentence is refused and nothing is reported, so heard keeps
        // two entries.
        assertFalse(parser.parseNmeaString("GPRMC,123458,A,3351.1280,S,15112.5580,W,10.0,90.5,171226,,*00"));

        LocateALocation fix = (LocateALocation) heard.get(0);
        assertEquals(-33.8521333, fix.getLatitude(), 0.000001);
        assertEquals(-151.2093, fix.getLongitude(), 0.000001);
        assertEquals(5.144, fix.getSpeed(), 0.001);
        assertEquals(90.5, fix.getDirection(), 0.001);
        // Time 123456 with date 171226 gives 2026-12-17 12:34:56 GMT.
        assertEquals("20261217123456", CalendarUtil.getGMTTimestamp(fix.getDate().getTime()));
        assertEquals(LocateALocation.STATE_TEMPORARILY_UNAVAILABLE, heard.get(1));
        assertEquals(2, heard.size());
        // A value already in degrees is only signed: E keeps 5.32588 and W negates 151.2093.
        assertEquals(5.32588, parser.getTranslatedCoordinate("5.32588,E"), 0);
        assertEquals(-151.2093, parser.getTranslatedCoordinate("151.2093,W"), 0);
    }

    @Test
    public void aCompleteGsvCycleGivesTheSatellites() {
        Nmea0183Parser parser = new Nmea0183Parser();
        parser.parseNmeaString("$GPGSV,2,1,05,01,10,020,30,02,20,040,35,03,30,060,40,04,40,080,45*00");
        parser.parseNmeaString("$GPGSV,2,2,05,05,50,100,50*00");

        // getGsvData is static. Index 0 holds the satellite count, 1 the ids, 2 the elevations and
        // 4 the signal strengths.
        Object[] satellites = Nmea0183Parser.getGsvData();
        assertEquals(5, ((Integer) satellites[0]).intValue());
        assertArrayEquals(new String[]{"01", "02", "03", "04", "05"}, (String[]) satellites[1]);
        assertArrayEquals(new int[]{10, 20, 30, 40, 50}, (int[]) satellites[2]);
        assertArrayEquals(new int[]{30, 35, 40, 45, 50}, (int[]) satellites[4]);
    }
}
