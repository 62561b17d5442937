/*
 * Produces simulated location fixes once per second by walking one of two fixed routes, chosen at
 * random when the object is built. Each route point is held for 60 ticks while latitude and
 * longitude move linearly toward the next point, and after the last point the route wraps to the
 * first. Fixes are marked as simulated and sent to the listener array; bridge takes no input, and
 * stop ends the loop after its current sleep.
 */
package com.dalvivik.locatea.location.impl;

import com.dalvivik.locatea.LocateALocation;
import com.dalvivik.locatea.LocationListener;
import com.dalvivik.locatea.location.LocationThread;
import com.dalvivik.locatea.math.MathUtil;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class SimulationLocationThread implements LocationThread {
    private static final Logger log = new MidpLogger(SimulationLocationThread.class.getName(), Logger.LOGLEVEL_DEBUG);

    /**
     * Each row is one route; the latitude, longitude, speed and direction tables are read with the
     * same indices, so each route's rows must have equal lengths (11 points for route 0, 6 for
     * route 1).
     */
    protected static final double[][] __latitudeArray = new double[][] {
            { 60.395434D, 60.394332D, 60.395222D, 60.391469D, 60.389413D, 60.393102D, 60.393760D, 60.3963458D, 60.4000344D, 60.402049D, 60.401073D },
            { 51.513283D, 51.511894D, 51.509063D, 51.501958D, 51.501851D, 51.503026D } };

    protected static final double[][] __longitudeArray = new double[][] {
            { 5.325880D, 5.325021D, 5.320473D, 5.317211D, 5.323562D, 5.327039D, 5.325108D, 5.328327D, 5.323390D, 5.320258D, 5.315280D },
            { -0.158787D, -0.175524D, -0.195866D, -0.191317D, -0.174751D, -0.152779D } };

    /**
     * Passed through MathUtil.getMetersPerSecond before a location is built.
     */
    protected static final float[][] __speedArray = new float[][] {
            {   0F,  23F,  22F,  22F,  21F,  20F,  19F,  18F,  17F,  16F,  10F },
            {   0F,  23F,  22F,  22F,  21F,  10F } };

    protected static final float[][] __directionArray = new float[][] {
            { 130F, 122F, 132F, 121F, 121F, 131F, 142F, 232F, 232F, 223F, 0F   },
            { 315F, 270F, 220F, 112F,  90F,   1F } };


    protected LocationListener[] _locationListenerArray = new LocationListener[0];

    /**
     * Volatile because stop() clears it from another thread while run sleeps.
     */
    protected volatile boolean _running = false;

    protected int _routeNo;
    /**
     * Seconds elapsed within the current segment, 0 to 59; it scales the interpolation step.
     */
    protected int _secondCounter;
    /**
     * Index of the current route point, despite counting minutes; it always stays below the
     * route's length.
     */
    protected int _minuteCounter;

    public SimulationLocationThread() {
        super();

        // Picks route 0 or 1 once for the whole life of the object.
        _routeNo = new Random().nextInt(__latitudeArray.length);

        _secondCounter = 0;
        _minuteCounter = 0;
    }


    public void setLocationListenerArray(LocationListener[] locationListenerArray) {
        _locationListenerArray = locationListenerArray;
    }

    public void run() {
        log.debug("SimulationLocationThread.run()");

        _running = true;

        try {
            // Reported once; the loop never reports further states except SEARCH_FAILED after an
            // exception.
            providerStateChanged(LocateALocation.STATE_SEARCH_STARTED);

            while (_running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // Wraps to the start, so on route 1 point 5 interpolates toward point 0.
                int nextIndex = (_minuteCounter + 1) % __latitudeArray[_routeNo].length;

                double lat = __latitudeArray[_routeNo][_minuteCounter];
                // The gap to the next point is divided into 60 steps; on route 0 from point 0 to
                // 1, the step is (60.394332 - 60.395434) / 60 ≈ -0.0000184, so second 30 gives
                // about 60.394883.
                double latDelta = (__latitudeArray[_routeNo][nextIndex] - lat) / 60D;

                lat = lat + (latDelta * _secondCounter);

                double lon = __longitudeArray[_routeNo][_minuteCounter];
                double lonDelta = (__longitudeArray[_routeNo][nextIndex] - lon) / 60D;

                lon = lon + (lonDelta * _secondCounter);

                // Speed and direction are not interpolated; they stay constant for the whole
                // 60-tick segment.
                float speed = __speedArray[_routeNo][_minuteCounter];
                float direction = __directionArray[_routeNo][_minuteCounter];

                // Checked again after the sleep, so a stop made during the sleep skips this pass's
                // fix.
                if (_running) {
                    LocateALocation location = new LocateALocation(
                            lat,
                            lon,
                            MathUtil.getMetersPerSecond(speed),
                            direction,
                            Calendar.getInstance(
                                    TimeZone.getTimeZone("GMT")).getTime());
                    location.setSimulatedLocation(true);

                    locationUpdated(location);
                }

                _secondCounter++;

                // After 60 fixes, the walk moves to the next point, so one loop of route 0 takes
                // 11 minutes and one loop of route 1 takes 6.
                if (_secondCounter >= 60) {
                    _secondCounter = 0;
                    _minuteCounter = (_minuteCounter + 1) % __latitudeArray[_routeNo].length;
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop and is reported as STATE_SEARCH_FAILED.
            providerStateChanged(LocateALocation.STATE_SEARCH_FAILED);

            log.error("Exception in SimulationLocationThread.run():" + e.toString(), e);
        } finally {
            _running = false;
        }
    }

    public void stop() {
        // STATE_SEARCH_STOPPED is reported at once; run leaves its loop after the current sleep.
        _running = false;

        providerStateChanged(LocateALocation.STATE_SEARCH_STOPPED);

        log.info("Location listening stopped.");
    }



    protected void locationUpdated(LocateALocation location) {
        for (int i = 0; i < _locationListenerArray.length; i++) {
            _locationListenerArray[i].locationUpdated(location);
        }
    }

    protected void providerStateChanged(int newState) {
        for (int i = 0; i < _locationListenerArray.length; i++) {
            _locationListenerArray[i].providerStateChanged(newState);
        }
    }

    public Object bridge(Object param) {
        // Not used.
        return null;
    }

}
