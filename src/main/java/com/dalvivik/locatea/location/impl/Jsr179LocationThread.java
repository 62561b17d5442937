package com.dalvivik.locatea.location.impl;

import com.dalvivik.locatea.LocateALocation;
import com.dalvivik.locatea.LocationListener;
import com.dalvivik.locatea.location.LocationThread;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;

import java.util.Date;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Listens to the phone's own location provider (JSR 179) and relays its locations and states to
 * the listeners in _locationListenerArray. The provider states 1 to 3 have the same values as
 * LocateALocation's.
 */
public class Jsr179LocationThread implements LocationThread, javax.microedition.location.LocationListener {

    private static final Logger log = new MidpLogger(Jsr179LocationThread.class.getName(), Logger.LOGLEVEL_DEBUG);

    protected LocationListener[] _locationListenerArray = new LocationListener[0];

    protected LocationProvider _provider;

    public void setLocationListenerArray(LocationListener[] locationListenerArray) {
        _locationListenerArray = locationListenerArray;
    }

    /**
     * Gets a provider with the default criteria and listens to it. The provider calls back on
     * its own thread, so run() returns once the listener is set.
     */
    public void run() {
        providerStateChanged(LocateALocation.STATE_SEARCH_STARTED);
        try {
            _provider = LocationProvider.getInstance(null);
            if (_provider == null) {
                log.error("No location provider available.");
                providerStateChanged(LocateALocation.STATE_SEARCH_FAILED);
            } else {
                _provider.setLocationListener(this, -1, -1, -1);
            }
        } catch (LocationException e) {
            log.error("LocationException while getting the location provider. Msg:" + e.getMessage());
            providerStateChanged(LocateALocation.STATE_SEARCH_FAILED);
        } catch (SecurityException e) {
            log.error("SecurityException while getting the location provider. Msg:" + e.getMessage());
            providerStateChanged(LocateALocation.STATE_SEARCH_FAILED_SECURITY);
        }
    }

    /**
     * Detaches from the provider and reports STATE_SEARCH_STOPPED.
     */
    public void stop() {
        if (_provider != null) {
            _provider.setLocationListener(null, -1, -1, -1);
        }
        providerStateChanged(LocateALocation.STATE_SEARCH_STOPPED);
        log.info("Location listening stopped.");
    }

    /**
     * Invalid locations are dropped.
     */
    public void locationUpdated(LocationProvider provider, Location location) {
        if (location.isValid()) {
            QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
            LocateALocation locateALocation = new LocateALocation(coordinates.getLatitude(), coordinates.getLongitude(), location.getSpeed(),
                    location.getCourse(), new Date(location.getTimestamp()));
            for (int i = 0; i < _locationListenerArray.length; i++) {
                _locationListenerArray[i].locationUpdated(locateALocation);
            }
        }
    }

    public void providerStateChanged(LocationProvider provider, int newState) {
        providerStateChanged(newState);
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
