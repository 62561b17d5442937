/*
 * Runs a background loop that posts the user's credentials, a status message and, when one is
 * held, the latest location to a tracking server, then reports each outcome to one
 * ExternalDataListener as an ExternalData. Locations arrive through the LocationListener methods
 * and are kept in _location, which doRequest reads once per cycle. handleResponse parses the
 * server's comma-separated key=value reply. run waits between requests in slices of at most ten
 * seconds, so stop() and setUpdateRateInSeconds take effect without waiting out the whole
 * interval. doRequest sends username, password and status message on every request, so set them
 * before the thread starts.
 */
package com.dalvivik.locatea;

import com.dalvivik.calendar.CalendarUtil;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;
import com.dalvivik.net.URLEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

public class ExternalDataThread implements LocationListener, Runnable {

    private static final Logger log = new MidpLogger(ExternalDataThread.class.getName(), Logger.LOGLEVEL_DEBUG);

    /**
     * Used when a location is included; the LoginV1 URLs below carry only credentials, version and
     * message.
     */
    protected static final String URL_REQUEST = "http://www.tracker.example/UpdateV1/";

    protected static final String URL_REQUEST_SSL = "https://tracker.example/UpdateV1/";

    protected static final String URL_REQUEST_NO_DATA = "http://www.tracker.example/LoginV1/";

    protected static final String URL_REQUEST_NO_DATA_SSL = "https://tracker.example/LoginV1/";

    /**
     * Receives every outcome, including start, stop, request errors and parsed replies.
     */
    protected ExternalDataListener _dataListener;

    /**
     * Volatile because stop() clears it from another thread; it is checked in the sleep, read and
     * parse loops.
     */
    protected volatile boolean _running;

    protected String _username;

    protected String _password;

    protected String _statusMsg;

    /**
     * Latest location, or null when none has arrived or the search stopped; written by the
     * location callbacks and read by doRequest.
     */
    protected LocateALocation _location;

    /**
     * Counts consecutive failed requests; reset on success, and reaching 30 ends the loop.
     */
    protected int _errorCounter;

    protected boolean _useSsl;

    /**
     * Interval between requests; a failed request waits a third of it instead.
     */
    protected int _millisBetweenUpdate = 60 * 1000;

    /**
     * Set by setUpdateRateInSeconds to cut the current sleep short; cleared by run.
     */
    protected boolean _updateRateChanged;

    public ExternalDataThread(ExternalDataListener dataListener, boolean useSsl) {
        _dataListener = dataListener;
        _running = false;
        _useSsl = useSsl;
        _updateRateChanged = false;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Setting the flag here means a stop() called before run begins has no lasting effect.
        _running = true;
        _errorCounter = 0;
        log.debug("ExternalDataThread.run()");
        // The listener hears STATUS_STARTED before the first request goes out.
        _dataListener.dataInformationArrived(new ExternalDataImpl(ExternalData.STATUS_STARTED, true));
        try {
            while (_running) {
                // Read fresh each cycle, so a rate changed during the previous sleep applies here.
                int msSleepTime = _millisBetweenUpdate;

                if (!doRequest()) {
                    // Request failed. Shorten the sleep time.
                    _errorCounter++;
                    // With the default 60000 ms, a failed request is retried after 20000 ms.
                    msSleepTime = _millisBetweenUpdate / 3;
                    // With the default interval, this is 30 failures spaced about 20 seconds
                    // apart.
                    if (_errorCounter >= 30) {
                        _running = false;
                        log.error("Server update failed 30 times in a row. Giving up.");
                        _dataListener.dataInformationArrived(new ExternalDataImpl(ExternalData.STATUS_ERROR,
                                ExternalData.ERROR_TOO_MANY_FAILURES, false));
                        return;
                    }
                } else {
                    // Update was successful. Reset error counter.
                    _errorCounter = 0;
                }

                // Sleep.
                int msSleepLeft = msSleepTime;
                // Test for sleepleft. If an update rate change is triggered update should be done immidiatly.
                while (msSleepLeft > 0) {
                    try {
                        // Sleeps at most 10000 ms per slice; 25000 ms left becomes slices of
                        // 10000, 10000 and 5000.
                        Thread.sleep((msSleepLeft < 10000 ? msSleepLeft : 10000));
                        // A rate change ends the wait early, so the next request goes out at once
                        // with the new interval.
                        if (_updateRateChanged) {
                            _updateRateChanged = false;
                            break;
                        }
                    } catch (InterruptedException e) {
                        // The interruption is only logged; the subtraction below still counts the
                        // slice as fully slept.
                        log.info("Interrupted.");
                    }
                    // Subtracts a full 10000 even after a shorter final slice, which drives the
                    // value to zero or below and ends the loop.
                    msSleepLeft -= 10000;
                    // Checked after every slice, so stop() ends the thread within about ten
                    // seconds.
                    if (!_running) {
                        log.info("External data thread was cancelled in middle of sleeping.");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any unexpected exception ends the thread and reports ERROR_UNHANDLED_ERROR with
            // logged-in false.
            log.error("Exception in ExternalLocationThread.run()," + "msg:" + e.getMessage() + "," + "class:" + e.getClass(), e);
            _dataListener.dataInformationArrived(new ExternalDataImpl(ExternalData.STATUS_ERROR, ExternalData.ERROR_UNHANDLED_ERROR, false));
        }
    }

    /**
     * Builds a form-encoded body, POSTs it, and returns true once an HTTP 200 body has been fully
     * read and handed to handleResponse, even if handleResponse then reports an error. HTTP,
     * certificate and IO failures notify the listener before returning false; cancellation while
     * reading returns false without notifying.
     */
    protected boolean doRequest() {
        StringBuffer reqData = new StringBuffer();
        HttpConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        boolean doingDataRequest = false;
        // Read once: the location thread may set _location to null at any time.
        LocateALocation location = _location;
        if (location != null) {
            doingDataRequest = true;
            String lat;
            String lng;
            String spd;
            String trk;
            Date date;
            // Reads all fields under the object's lock, the same lock locationUpdated and
            // providerStateChanged take before replacing _location.
            synchronized (location) {
                lat = String.valueOf(location.getLatitude());
                lng = String.valueOf(location.getLongitude());
                spd = String.valueOf(location.getSpeed());
                trk = String.valueOf(location.getDirection());
                date = location.getDate();
            }
            // clk is sent only when the location has a date: fourteen digits of year, then
            // zero-padded month, day, hour, minute and second in GMT.
            if (date != null) {
                reqData.append("&clk=");
                reqData.append(CalendarUtil.getGMTTimestamp(date.getTime()));
            }

            reqData.append("&lat=");
            reqData.append(URLEncoder.encode(lat));
            reqData.append("&lng=");
            reqData.append(URLEncoder.encode(lng));
            reqData.append("&spd=");
            reqData.append(URLEncoder.encode(spd));
            reqData.append("&trk=");
            reqData.append(URLEncoder.encode(trk));
            // The trailing & joins the location fields to uid; without a location the body starts
            // directly with "uid=".
            reqData.append("&");
        }
        reqData.append("uid=");
        reqData.append(URLEncoder.encode(_username));
        reqData.append("&pwd=");
        reqData.append(URLEncoder.encode(_password));
        reqData.append("&ver=");
        reqData.append(URLEncoder.encode("JAVA-1.0.0"));
        reqData.append("&msg=");
        reqData.append(URLEncoder.encode(_statusMsg));

        try {
            if (_useSsl) {
                // The endpoint depends on whether location fields were added above.
                String url = (doingDataRequest ? URL_REQUEST_SSL : URL_REQUEST_NO_DATA_SSL);
                // Adds the URL length plus a fixed 60 to the shared byte counter.
                LocateA.__netUsageInBytes += url.length() + 60;
                // The third argument asks MIDP to raise timeout exceptions on the connection.
                con = (HttpsConnection) Connector.open(url, Connector.READ_WRITE, true);
                log.debug("URL [" + url + "] open...");

            } else {
                String url = (doingDataRequest ? URL_REQUEST : URL_REQUEST_NO_DATA);
                LocateA.__netUsageInBytes += url.length() + 60;
                con = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                log.debug("URL [" + url + "] open...");
            }
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = con.openOutputStream();
            LocateA.__netUsageInBytes += reqData.length();

            log.debug("Output stream open...");
            out.write(reqData.toString().getBytes());

            // getResponseCode sends the request and waits for the reply; only a 200 reply is read.
            if (con.getResponseCode() == HttpConnection.HTTP_OK) {
                int ch;
                StringBuffer response = new StringBuffer();

                in = con.openInputStream();
                // Each byte becomes one char, so the reply is treated as single-byte text.
                while ((ch = in.read()) != -1) {
                    // Checked for every byte, so stop() can abandon a long reply partway through.
                    if (!_running) {
                        log.warn("External location thread was cancelled in middle of reading a response.");
                        return false;
                    }
                    response.append((char) ch);
                }
                // Adds the reply length plus a fixed 20 to the byte counter.
                LocateA.__netUsageInBytes += response.length() + 20;
                handleResponse(response);

            } else {
                log.error("Response code [" + con.getResponseCode() + "] from location server." + " Message recived:" + con.getResponseMessage());
                // Logged-in stays true, since only the transport failed.
                _dataListener.dataInformationArrived(new ExternalDataImpl(ExternalData.STATUS_ERROR, ExternalData.ERROR_HTTP_RESPONSE_CODE, true));
                return false;
            }

        } catch (CertificateException e) {
            // Caught before IOException because MIDP's CertificateException extends IOException;
            // in the other order this clause would be unreachable.
            log.error("CertificateException. " + ((_useSsl) ? "U" : "Not u") + "sing SSL." + " Msg:" + e.getMessage());
            _dataListener.dataInformationArrived(new ExternalDataImpl(ExternalData.STATUS_ERROR, ExternalData.ERROR_CERTIFICATE, true));
            return false;

        } catch (IOException e) {
            log.error("IOException while sending data. " + ((_useSsl) ? "U" : "Not u") + "sing SSL." + " Msg:" + e.getMessage());
            _dataListener.dataInformationArrived(new ExternalDataImpl(ExternalData.STATUS_ERROR, ExternalData.ERROR_IO, true));
            return false;

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (IOException e) {
                log.error("Got IOException while closing external connection. Ignoring.");
            }
        }
        // Also reached when handleResponse reported an error, so the error counter resets.
        return true;
    }

    /**
     * Expects "login:" or "update:" followed by comma-separated key=value pairs and sends the
     * listener exactly one result unless stop() interrupts parsing. The result starts as
     * ERROR_UNKNOWN_DATA_FORMAT, so a reply with no ok key reports that error.
     */
    protected void handleResponse(StringBuffer response) {
        int length = response.length();
        // Checking size of reply. Should be small - checking just in case.
        if (length > 100 * 1024) {
            log.error("Reply from server was too big. Size was [" + response.length() + "] chars. Max allowed is ["
                    + (100 * 1024) + "].");
            _dataListener.dataInformationArrived(new ExternalDataImpl(ExternalData.STATUS_ERROR, ExternalData.ERROR_RESPONSE_TOO_BIG, true));
            return;
        }

        // Trimming the last char of the response, if there is one.
        if (length > 0) {
            // Removes one character, so "login:ok=1\n" becomes "login:ok=1".
            response.delete(length - 1, length);
        }

        // Reply is probably OK.
        String responseStr = response.toString();

        if (responseStr.startsWith("login:")) {
            // The prefix becomes a comma so the first pair is found like the rest:
            // "update:ok=1,upd=30" becomes ",ok=1,upd=30".
            responseStr = "," + responseStr.substring("login:".length());
        } else if (responseStr.startsWith("update:")) {
            responseStr = "," + responseStr.substring("update:".length());
        } else {
            String msg;
            // Logs at most 255 characters of an unrecognised reply.
            if (responseStr.length() > 255) {
                msg = responseStr.substring(0, 255);
            } else {
                msg = responseStr;
            }
            log.error("Unknown data format received from server. Size: [" + length + "] bytes. Data received:[" + msg + "].");
            _dataListener.dataInformationArrived(new ExternalDataImpl(ExternalData.STATUS_ERROR, ExternalData.ERROR_UNKNOWN_DATA_FORMAT, true));
            return;
        }

        ExternalDataImpl eData = new ExternalDataImpl(ExternalData.STATUS_ERROR, ExternalData.ERROR_UNKNOWN_DATA_FORMAT, true);
        int index;
        // Trace of ",ok=1,upd=30": the first pass leaves "ok=1,upd=30", reads key "ok" and value
        // "1", and keeps ",upd=30"; the second reads "upd" and "30" and leaves "", ending the
        // loop.
        while ((index = responseStr.indexOf(",")) != -1) {
            if (!_running) {
                log.warn("External location thread was cancelled in middle of parsing a response. Ignoring response.");
                return;
            }
            responseStr = responseStr.substring(index + 1);
            index = responseStr.indexOf("=");
            int endIndex = responseStr.indexOf(",");
            if (endIndex == -1) {
                endIndex = responseStr.length();
            }
            // An "=" after the next comma belongs to a later field, not this one.
            if (index == -1 || index > endIndex) {
                // A field without "=" has no value and is passed over.
                responseStr = responseStr.substring(endIndex);
                continue;
            }
            String key = responseStr.substring(0, index);
            String val = responseStr.substring(index + 1, endIndex);
            responseStr = responseStr.substring(endIndex);
            // Only the value "1" means success; any other value reports a username or password
            // error, and a later ok pair overrides an earlier one.
            if ("ok".equals(key)) {
                if ("1".equals(val)) {
                    eData.setStatus(ExternalData.STATUS_OK);
                    eData.setErrorCode(ExternalData.ERROR_NO_ERROR);
                } else {
                    eData.setStatus(ExternalData.STATUS_ERROR);
                    eData.setErrorCode(ExternalData.ERROR_USERNAME_PASSWORD);
                }
            } else if ("upd".equals(key)) {
                try {
                    // A non-numeric value is ignored, leaving the rate at UPDATE_RATE_NOT_SET.
                    eData.setUpdateRate(Integer.parseInt(val));
                } catch (NumberFormatException nfe) {
                }
            } else if ("msg".equals(key)) {
                // Any msg pair sets the flag, whatever its value.
                eData.setNewMessage(true);
            }
        }
        _dataListener.dataInformationArrived(eData);
    }

    /**
     * The listener hears STATUS_LOGGED_OUT at once, before the loop notices; a request already in
     * progress can still report an error afterwards.
     */
    public void stop() {
        _running = false;
        _dataListener.dataInformationArrived(new ExternalDataImpl(ExternalData.STATUS_LOGGED_OUT, false));
    }

    /**
     * Credentials and message are read by doRequest on every request, so a change applies to the
     * next one.
     */
    public void setPassword(String password) {
        this._password = password;
    }

    public void setUsername(String username) {
        this._username = username;
    }

    public void setStatusMessage(String statusMsg) {
        this._statusMsg = statusMsg;
    }

    /**
     * Takes effect on the next request's URL choice.
     */
    public void setUseSsl(boolean useSsl) {
        _useSsl = useSsl;
    }

    /**
     * @see LocationListener#locationUpdated(LocateALocation)
     */
    public void locationUpdated(LocateALocation location) {
        // Waits for any doRequest read holding the previous object's lock; doRequest uses its own
        // copy of the reference, so the new location is sent from the next request on.
        LocateALocation lastLocation = _location;
        if (lastLocation != null) {
            synchronized (lastLocation) {
                _location = location;
            }
        } else {
            _location = location;
        }
    }

    /**
     * @see LocationListener#providerStateChanged(int)
     */
    public void providerStateChanged(int state) {
        // Only STATE_SEARCH_STOPPED acts: dropping the location makes later requests go to the
        // login URL without location fields.
        switch (state) {
            case LocateALocation.STATE_SEARCH_STOPPED:
                LocateALocation lastLocation = _location;
                if (lastLocation != null) {
                    synchronized (lastLocation) {
                        _location = null;
                    }
                }
                break;
            default:
                // Do nothing.
        }
    }

    /*************************************************************************
     * Getters and setters
     */

    public boolean isRunning() {
        return _running;
    }

    public void setUpdateRateInSeconds(int timeInSec) {
        // Compares in milliseconds: asking for 5 seconds stores 10000 ms, and since 5000 never
        // equals 10000, each repeated call sets the change flag again.
        if (timeInSec * 1000 != _millisBetweenUpdate) {
            if (timeInSec < 10) {
                // Min 10 secs between request. Even if a lower number is specified here.
                _millisBetweenUpdate = 10 * 1000;
            } else {
                _millisBetweenUpdate = timeInSec * 1000;
            }
            // run's sleep loop then breaks after its current slice of up to ten seconds, and the
            // next request uses the new interval.
            _updateRateChanged = true;
            log.info("Update rate changed to [" + timeInSec + "] secs.");
        }

    }
}
