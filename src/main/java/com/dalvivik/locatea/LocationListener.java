package com.dalvivik.locatea;

/**
 * Receives the locations and provider states of a location source. States are the
 * LocateALocation.STATE_* values.
 */
public interface LocationListener {

    public void locationUpdated(LocateALocation location);

    public void providerStateChanged(int state);

}
