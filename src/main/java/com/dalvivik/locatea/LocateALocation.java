package com.dalvivik.locatea;

import java.util.Date;

public class LocateALocation {

    public static final int STATE_AVAILABLE = 1;

    public static final int STATE_TEMPORARILY_UNAVAILABLE = 2;

    public static final int STATE_OUT_OF_SERVICE = 3;

    public static final int STATE_SEARCH_STARTED = 10;

    public static final int STATE_SEARCH_STOPPED = 11;
    
    public static final int STATE_SEARCH_FAILED = 12;
    
    public static final int STATE_SEARCH_FAILED_SECURITY = 13;

    protected double _latitude;

    protected double _longitude;

    protected float _speed;

    protected float _direction;

    protected boolean _simulatedLocation = false;

    protected Date _date;

    public LocateALocation(double latitude,
                           double longitude,
                           float speed,
                           float direction,
                           Date date) {
        _latitude = latitude;
        _longitude = longitude;
        _speed = speed;
        _direction = direction;
        _date = date;
    }

    /**
     * Sets the direction.
     * 
     * @param direction The direction to set.
     */
    public void setDirection(float direction) {
        this._direction = direction;
    }

    /**
     * Sets the latitude.
     * 
     * @param latitude The latitude to set
     */
    public void setLatitude(double latitude) {
        this._latitude = latitude;
    }

    /**
     * Sets the speed.
     * 
     * @param speed The speed to set
     */
    public void setSpeed(float speed) {
        this._speed = speed;
    }

    /**
     * Sets the longitude.
     * 
     * @param longitude The longitude to set
     */
    public void setLongitude(double longitude) {
        this._longitude = longitude;
    }

    /**
     * Gets the direction.
     * 
     * @return float
     * 
     * @see LocateALocation#setDirection(float)
     */
    public float getDirection() {
        return _direction;
    }

    /**
     * Gets the latitude.
     * 
     * @return double
     */
    public double getLatitude() {
        return _latitude;
    }

    /**
     * Gets the longitude.
     * 
     * @return double
     */
    public double getLongitude() {
        return _longitude;
    }

    /**
     * Gets the speed.
     * 
     * @return float
     */
    public float getSpeed() {
        return _speed;
    }

    /**
     * Sets the fakeLocation.
     * 
     * @param fakeLocation The fakeLocation to set
     */
    public void setSimulatedLocation(boolean fakeLocation) {
        this._simulatedLocation = fakeLocation;
    }

    /**
     * Gets the fakeLocation.
     * 
     * @return boolean
     */
    public boolean isSimulatedLocation() {
        return _simulatedLocation;
    }

    /**
     * Gets the date.
     * 
     * @return Date
     */
    public Date getDate() {
        return _date;
    }

    /**
     * Sets the date.
     * 
     * @param date The date to set.
     */
    public void setDate(Date date) {
        this._date = date;
    }

}
