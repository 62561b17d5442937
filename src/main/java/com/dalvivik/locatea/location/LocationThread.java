package com.dalvivik.locatea.location;

import com.dalvivik.locatea.LocationListener;

/**
 * A location source that runs on its own thread and reports to its listeners.
 */
public interface LocationThread extends Runnable {

    public void setLocationListenerArray(LocationListener[] locationListenerArray);

    public void stop();

    /**
     * Passes an implementation specific value, like a connection URL, to the thread.
     */
    public Object bridge(Object param);

}
