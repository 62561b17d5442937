/*
 * Reads NMEA text from a stream connection opened at the URL passed to bridge, splits the incoming
 * bytes into lines and queues each line on an Nmea0183Parser that runs on its own thread. The
 * parser calls back into this class as its LocationListener, and every location and provider state
 * is forwarded to the listener array set through setLocationListenerArray. The parser thread
 * starts in the constructor, while run must only be started after bridge has supplied the URL. A
 * Boolean passed to bridge decides whether end of stream leads to a reconnect or ends the thread,
 * and stop ends both the read loop and the parser.
 */
package com.dalvivik.locatea.location.impl;

import com.dalvivik.locatea.LocateALocation;
import com.dalvivik.locatea.LocationListener;
import com.dalvivik.locatea.location.LocationThread;
import com.dalvivik.locatea.location.nmea.Nmea0183Parser;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.BluetoothConnectionException;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class Jsr82LocationThread implements LocationThread, LocationListener {

    private static final Logger log = new MidpLogger(Jsr82LocationThread.class.getName(), Logger.LOGLEVEL_DEBUG);

    /**
     * Connector URL, set only by bridge(String); Connector.open in run reads it, so it must be set
     * before run starts.
     */
    protected String _url;
    protected Nmea0183Parser _parser;
    /**
     * Starts empty so that the forwarding loops do nothing until listeners are set; the array
     * passed in is stored by reference.
     */
    protected LocationListener[] _locationListenerArray = new LocationListener[0];
    /**
     * Volatile because stop() sets it from another thread while run is blocked reading or looping.
     */
    protected volatile boolean _threadStopped;
    /**
     * True unless bridge receives Boolean.FALSE; when false, end of stream stops the thread
     * instead of reconnecting.
     */
    protected boolean _reconnect;

    public Jsr82LocationThread() {
        super();
        // The parser reports back to this object, which then fans out to the listener array.
        _parser = new Nmea0183Parser(this);

        _reconnect = true;

        // The parser sets its own running flag inside its run, so any line appended before that
        // thread has started is dropped.
        new Thread(_parser).start();
    }

    public void setLocationListenerArray(LocationListener[] locationListenerArray) {
        _locationListenerArray = locationListenerArray;
    }

    public void run() {
        InputStream iStream = null;
        Connection connection = null;

        long startTime = System.currentTimeMillis();

        // Starts at -1 because each pass of the connect loop, including the first, increments it;
        // one end-of-stream reconnect logs "Reconnected [1] times."
        int numReconnects = -1;

        try {
            _threadStopped = false;

            connectLoop:
            while (!_threadStopped) {
                boolean eos = false;

                numReconnects++;

                // Reported on every pass, so each reconnect produces a new STATE_SEARCH_STARTED.
                providerStateChanged(LocateALocation.STATE_SEARCH_STARTED);

                // Opened read-only; a failure to connect throws and ends run through one of the
                // catch blocks below.
                connection = Connector.open(_url, Connector.READ);

                if (connection instanceof StreamConnection) {
                    log.info("Connection class:" + connection.getClass().getName());
                } else {
                    log.error("Connection was not of expected type [StreamConnection], but ["
                                      + connection.getClass().getName()
                                      + "]. Unable to connect.");

                    // A connection that is not a StreamConnection ends the thread for good; the
                    // finally block still closes it.
                    providerStateChanged(LocateALocation.STATE_SEARCH_FAILED);

                    return;
                }

                iStream = ((StreamConnection) connection).openInputStream();

                StringBuffer buffer = new StringBuffer();

                // Bytes already waiting when the stream opens are discarded, so parsing begins
                // with newer data; the first line passed on may still start mid-sentence.
                int s = iStream.available();
                if (s > 0) {
                    log.info("Skipped [" + iStream.skip(s) + "] Bytes.");
                }

                while (!_threadStopped && eos == false) {
                    // cPrev resets on every read, so a CR/LF pair split across two reads yields an
                    // extra empty line, which the parser rejects because it does not start with
                    // "$".
                    byte[] charData = new byte[1024];
                    char cPrev = ' ';
                    // Blocks until data arrives; -1 means the remote end closed the stream.
                    int length = iStream.read(charData);

                    if (length == -1) {
                        // -1 = end of stream.
                        eos = true;

                        log.info("End of stream from GPS.");

                        // With reconnect on, both stream and connection are closed and the thread
                        // waits 15 s before reopening. Jumping to connectLoop skips the
                        // STATE_SEARCH_STOPPED report, and the next pass reports
                        // STATE_SEARCH_STARTED again.
                        if (_reconnect) {
                            closeInputStream(iStream);
                            closeConnection(connection);

                            // Memory is released before the 15-second pause between connections.
                            System.gc();

                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                            }

                            continue connectLoop;
                        }

                        // Without reconnect, the thread and its parser end after the
                        // STATE_SEARCH_STOPPED report.
                        _threadStopped = true;
                        // Stops the parser as well, and clearing the flag ends both loops once
                        // STATE_SEARCH_STOPPED has been reported.
                        _parser.stop();

                        continue;
                    }

                    for (int i = 0; i < length; i++) {
                        if (_threadStopped) {
                            break;
                        }

                        // Each byte becomes one char by a plain cast; NMEA text is ASCII.
                        char ch = (char) charData[i];
                        // Either CR or LF ends a line, so "$GPRMC,...\r\n" yields one line: CR
                        // hands it over and the LF that follows is skipped.
                        if (ch == '\n' || ch == '\r') {
                            // A line feed directly after a carriage return ends no new line.
                            if (cPrev == '\r') {
                                continue;
                            }

                            // The completed line goes to the parser's queue, and a fresh buffer
                            // starts the next line.
                            _parser.append(buffer.toString());

                            buffer = new StringBuffer();
                        } else {
                            buffer.append(ch);
                        }
                        cPrev = ch;
                    }
                }

                // Reached when stop() or end of stream without reconnect ends the inner loop;
                // _threadStopped is then true, so the outer loop ends as well.
                providerStateChanged(LocateALocation.STATE_SEARCH_STOPPED);
            }
        } catch (BluetoothConnectionException bEx) {
            // Bluetooth failures log the JSR-82 status code and report STATE_SEARCH_FAILED.
            log.error("BluetoothConnectionException in BT location thread. Status:"
                              + bEx.getStatus()
                              + ",msg:"
                              + bEx.getMessage(), bEx);

            providerStateChanged(LocateALocation.STATE_SEARCH_FAILED);
        } catch (SecurityException e) {
            log.error("SecurityException in BT location thread. Status:"
                              + e.getMessage(), e);

            // Permission denial gets its own state, separate from other failures.
            providerStateChanged(LocateALocation.STATE_SEARCH_FAILED_SECURITY);
        } catch (Exception e) {
            log.error("Exception in BT location thread. Cls:"
                              + e.getClass()
                              + ",msg:"
                              + e.getMessage(), e);

            providerStateChanged(LocateALocation.STATE_SEARCH_FAILED);
        } finally {
            // Runs on every exit, including the early return for a wrong connection type, and
            // closes whatever stream and connection were opened last.
            long ttlRunTime = System.currentTimeMillis() - startTime;

            log.info("BT location thread ran for "
                             + (ttlRunTime / 1000)
                             + " seconds in total.");

            log.info("Reconnected [" + numReconnects + "] times.");

            _threadStopped = true;

            closeInputStream(iStream);

            closeConnection(connection);

            System.gc();
        }
    }

    private void closeInputStream(InputStream iStream) {
        // Null-safe; a close failure is logged and swallowed so that cleanup continues with the
        // connection.
        if (iStream != null) {
            try {
                iStream.close();
            } catch (IOException e) {
                log.error("Failed to close input stream.");
            }
        }
    }

    private void closeConnection(Connection connection) {
        // Null-safe; a close failure is logged and swallowed.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                log.error("Failed to connection stream.");
            }
        }
    }


    /**
     * Stops both this loop and the parser thread and reports STATE_SEARCH_STOPPED at once, without
     * waiting for the blocked read to return.
     */
    public void stop() {
        // Stops the parser too, and reports STATE_SEARCH_STOPPED right away, even though run may
        // still be blocked in read.
        _threadStopped = true;

        _parser.stop();

        providerStateChanged(LocateALocation.STATE_SEARCH_STOPPED);

        log.info("Location listening stopped.");
    }



    public void locationUpdated(LocateALocation location) {
        // Called on the parser thread, so listeners receive locations on that thread in array
        // order.
        for (int i = 0; i < _locationListenerArray.length; i++) {
            _locationListenerArray[i].locationUpdated(location);
        }
    }

    public void providerStateChanged(int newState) {
        // Called both from run's thread and from the parser thread, which reports
        // STATE_TEMPORARILY_UNAVAILABLE.
        for (int i = 0; i < _locationListenerArray.length; i++) {
            _locationListenerArray[i].providerStateChanged(newState);
        }
    }

    public Object bridge(Object param) {
        // A String sets the URL, a Boolean sets reconnect and anything else is only logged; the
        // return value is always null.
        if (param != null && param instanceof String) {
            log.info("bridge:[" + param + "]");
            _url = (String) param;
        } else if (param != null && param instanceof Boolean) {
            _reconnect = ((Boolean) param).booleanValue();
        } else {
            log.info("bridge:" + param);
        }

        return null;
    }

}
