/*
 * Describes the outcome of one exchange with the tracking server: a status, an error code, whether
 * the user is still logged in, whether a new-message flag was set, and an update rate. The integer
 * constants are the values that status and error code take.
 */
package com.dalvivik.locatea;

public interface ExternalData {

    public static final int STATUS_OK = 1;

    public static final int STATUS_ERROR = -1;

    public static final int STATUS_LOGGED_OUT = 2;

    public static final int STATUS_STARTED = 3;

    // Error codes.
    public static final int ERROR_NO_ERROR = 0;

    public static final int ERROR_UNHANDLED_ERROR = 1;

    public static final int ERROR_RESPONSE_TOO_BIG = 2;

    public static final int ERROR_IO = 4;

    public static final int ERROR_HTTP_RESPONSE_CODE = 5;

    public static final int ERROR_UNKNOWN_DATA_FORMAT = 6;

    public static final int ERROR_USERNAME_PASSWORD = 7;

    public static final int ERROR_TOO_MANY_FAILURES = 8;

    public static final int ERROR_CERTIFICATE = 9;

    /**
     * Returned by getUpdateRate until a rate is set, so a reply that carried no rate can be told
     * apart from one that did.
     */
    public static final int UPDATE_RATE_NOT_SET = -1;

    /**
     * Gets the status.
     * 
     * @return int
     */
    public int getStatus();

    /**
     * Gets the errorCode.
     * 
     * @return int
     */
    public int getErrorCode();

    /**
     * Checks if is userStillLoggedIn.
     * 
     * @return boolean
     */
    public boolean isUserStillLoggedIn();

    public boolean isNewMessage();

    public void setUpdateRate(int updateRateInSeconds);

    public int getUpdateRate();
}
