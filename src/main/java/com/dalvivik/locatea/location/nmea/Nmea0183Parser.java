/*
 * Turns NMEA 0183 text lines into locations and satellite data on a thread of its own. append
 * queues lines in a Vector, and run takes them out one at a time, waiting on that Vector while it
 * is empty, then passes each line to parseNmeaString. A $GPRMC sentence becomes a LocateALocation
 * handed to the listener, while $GPGSV sentences build up satellite lists across a numbered group;
 * once the group completes, those lists are published to static arrays that getGsvData returns.
 * append only accepts lines after run has set the running flag, and stop wakes the waiting thread
 * so it can end.
 */
package com.dalvivik.locatea.location.nmea;

import com.dalvivik.locatea.LocateALocation;
import com.dalvivik.locatea.LocationListener;
import com.dalvivik.locatea.math.MathUtil;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class Nmea0183Parser implements Runnable {

    private static final Logger log = new MidpLogger(Nmea0183Parser.class.getName(), Logger.LOGLEVEL_DEBUG);

    /**
     * Set true by run and false by stop; append drops lines while it is false.
     */
    protected boolean _running;
    /**
     * Queue of pending lines: append adds them and run removes them. It is also the lock and the
     * wait/notify monitor between the two threads.
     */
    protected Vector _nmeaStringVector;

    /**
     * Null with the no-arg constructor; every callback checks it before use.
     */
    protected LocationListener _listener;

    /**
     * Number of the last GSV sentence accepted in the current group; 0 means sentence 1 is
     * expected next.
     */
    protected int _lastGsvSentenceNo;

    /**
     * Values of the group being collected; the four vectors are parallel, one entry per satellite
     * at the same index.
     */
    protected int _currentNumberOfSatellitesInView;
    protected Vector _currentSatellitePRNVector;
    protected Vector _currentSatelliteElevationVector;
    protected Vector _currentSatelliteAzimuthVector;
    protected Vector _currentSatelliteSNRVector;

    /**
     * Static, so the last complete group is shared by all parser instances; reads and writes hold
     * the Nmea0183Parser.class lock.
     */
    protected static int _lastNumberOfSatellitesInView;
    protected static String[] _lastSatellitePrnArray;
    protected static int[] _lastSatelliteElevationArray;
    protected static int[] _lastSatelliteAzimuthArray;
    protected static int[] _lastSatelliteSnrArray;


    public Nmea0183Parser(LocationListener listener) {
        _listener = listener;

        _nmeaStringVector = new Vector();

        _lastGsvSentenceNo = 0;

        // The current vectors are still null here, so this call only creates empty vectors and
        // publishes nothing.
        prepareVectors();
    }

    public Nmea0183Parser() {
        this(null);
    }

    public void append(String string) {
        // Lines arriving before run starts or after stop are discarded.
        if (_running) {
            synchronized (_nmeaStringVector) {
                _nmeaStringVector.addElement(string);
                try {
                    // A single notify is enough because only the run thread waits on this queue.
                    _nmeaStringVector.notify();
                } catch (java.lang.IllegalMonitorStateException ex) {
                    log.warn("IllegalMonitorStateException.");
                }
            }
        }
    }

    public void run() {
        _running = true;

        while (_running) {
            String nmeaString = null;

            synchronized (_nmeaStringVector) {
                // Waiting again in a loop covers wakeups that leave the queue empty; stop breaks
                // the wait by clearing _running.
                while (_running && _nmeaStringVector.isEmpty()) {
                    try {
                        _nmeaStringVector.wait();
                    } catch (java.lang.IllegalMonitorStateException ex) {
                        log.warn("IllegalMonitorStateException.");
                    } catch (InterruptedException e) {
                    }
                }

                // Empty when woken by stop, in which case nmeaString stays null and
                // parseNmeaString rejects it.
                if (!_nmeaStringVector.isEmpty()) {
                    try {
                        nmeaString = (String) _nmeaStringVector.elementAt(0);
                        _nmeaStringVector.removeElementAt(0);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        log.error("ArrayIndexOutOfBoundsException in NMEA thread.");

                        break;
                    }
                }
            }

            // Parsing happens outside the lock, so append is not held up while a sentence is
            // parsed.
            parseNmeaString(nmeaString);
        }

        // Lines still queued at stop are dropped.
        _nmeaStringVector.removeAllElements();
    }

    /**
     * Parses an NMEA sentence and passes a resulting location to the listener.
     *
     * @param nmeaString NMEA sentence to parse
     * @return <code>true</code> if a location was parsed and passed on.
     */

    protected boolean parseNmeaString(String nmeaString) {
        // Only GPRMC returns true; GPGSV updates satellite state and returns false, and any other
        // sentence type is ignored.
        if (!isValidNmeaString(nmeaString)) {
            return false;
        }

        try {
            // Fields start as NaN or null, so anything a sentence lacks stays unset.
            LocateALocation location = new LocateALocation(Double.NaN,
                                                           Double.NaN,
                                                           Float.NaN,
                                                           Float.NaN,
                                                           null);

            // The first token is the sentence type, including its "$".
            Nmea0183Tokenizer tokenizer = new Nmea0183Tokenizer(nmeaString);

            String nmeaCmnd = tokenizer.next();

            if ("$GPRMC".equals(nmeaCmnd)) {
                Date date = null;

                // Starts from the current GMT date and time; the time fields are replaced from the
                // sentence and the date fields only later.
                Calendar calDate = Calendar.getInstance(TimeZone
                                                                .getTimeZone("GMT"));

                boolean updateCalDate = false;

                String timeString = tokenizer.next();

                // Time is hhmmss; milliseconds are zero.
                if (timeString != null && timeString.length() >= 6) {
                    // Any parse failure leaves updateCalDate false, and then no date is set on the
                    // location.
                    try {
                        calDate.set(Calendar.MILLISECOND, 0);
                        calDate.set(Calendar.HOUR_OF_DAY, Integer
                                .parseInt(timeString.substring(0, 2)));
                        calDate.set(Calendar.MINUTE, Integer
                                .parseInt(timeString.substring(2, 4)));
                        calDate.set(Calendar.SECOND, Integer
                                .parseInt(timeString.substring(4, 6)));

                        updateCalDate = true;
                    } catch (NumberFormatException nfEx) {
                        // Ignore.
                    } catch (ArrayIndexOutOfBoundsException iobex) {
                        // Ignore.
                    }
                }

                String warningAlarmIndicator = tokenizer.next();

                // A "V" status drops the sentence after reporting the GPS as temporarily
                // unavailable, so no location is sent.
                if ("V".equals(warningAlarmIndicator)) {
                    // The listener hears STATE_TEMPORARILY_UNAVAILABLE for each such sentence.
                    if (_listener != null) {
                        _listener.providerStateChanged(LocateALocation.STATE_TEMPORARILY_UNAVAILABLE);
                    }

                    return false;
                }

                String latitudeString = tokenizer.next();

                // Latitude is ddmm.mmmm: "4916.45" gives 49 + 16.45 / 60 = 49.274167.
                if (latitudeString != null && latitudeString.length() >= 3) {
                    double latitude = Double.valueOf(latitudeString.substring(0, 2)).doubleValue()
                            + Double.valueOf(latitudeString.substring(2)).doubleValue()
                            / 60.0D;

                    String northOrSouth = tokenizer.next();
                    if ("S".equals(northOrSouth)) {
                        // Subtracting twice the value negates it, so a southern 49.274167 becomes
                        // -49.274167.
                        latitude -= (2 * latitude);
                    }

                    location.setLatitude(latitude);

                    String longitudeString = tokenizer.next();

                    // Longitude uses three degree digits: "12311.12" gives 123 + 11.12 / 60 =
                    // 123.185333, negated for "W".
                    if (longitudeString != null && longitudeString.length() >= 4) {
                        double longitude = Double.valueOf(longitudeString.substring(0, 3)).doubleValue()
                                + Double.valueOf(longitudeString.substring(3)).doubleValue() / 60.0D;
                        String eastOrWest = tokenizer.next();
                        if ("W".equals(eastOrWest)) {
                            longitude -= (2 * longitude);
                        }

                        location.setLongitude(longitude);
                    } else {
                        // A sentence without a usable latitude or longitude produces no location
                        // at all.
                        return false;
                    }
                } else {
                    return false;
                }

                String speedOverGroundString = tokenizer.next();
                if (speedOverGroundString != null
                        && !"".equals(speedOverGroundString)) {
                    // RMC speed over ground is in knots; MathUtil converts it before storing, and
                    // an empty field gives NaN.
                    location.setSpeed(MathUtil
                                              .getMetersPerSecond(Float
                                                                          .parseFloat(speedOverGroundString)));
                } else {
                    location.setSpeed(Float.NaN);
                }

                String courseOverGroundString = tokenizer.next();
                if (courseOverGroundString != null
                        && !"".equals(courseOverGroundString)) {
                    // Course over ground in degrees, stored as given; an empty field gives NaN.
                    location.setDirection(Float.parseFloat(courseOverGroundString));
                } else {
                    location.setDirection(Float.NaN);
                }

                String dateString = tokenizer.next();
                // The date is taken only when the time parsed and the field is ddmmyy; month is
                // decreased by one for Calendar's zero-based months, and the year is "20" followed
                // by the two digits.
                if (updateCalDate
                        && dateString != null && dateString.length() == 6) {
                    updateCalDate = false;

                    try {
                        calDate.set(Calendar.DATE, Integer
                                .parseInt(dateString.substring(0, 2)));
                        calDate.set(Calendar.MONTH, Integer
                                .parseInt(dateString.substring(2, 4)) - 1);
                        calDate.set(Calendar.YEAR, Integer
                                .parseInt("20" + dateString.substring(4, 6)));

                        date = calDate.getTime();

                        updateCalDate = true;
                    } catch (NumberFormatException nfEx) {
                        // Ignore.
                    } catch (ArrayIndexOutOfBoundsException iobex) {
                        // Ignore.
                    }
                }

                // date is non-null only when both time and date parsed; otherwise the location
                // keeps a null date.
                if (updateCalDate) {
                    location.setDate(date);
                }

                if (_listener != null) {
                    _listener.locationUpdated(location);
                }

                return true;
            } else if ("$GPGSV".equals(nmeaCmnd)) {
                // A missing or non-numeric count throws, which the catch below logs, and the
                // sentence is skipped.
                int totalNumberOfGsvSentences = Integer.valueOf(tokenizer.next()).intValue();
                int currentNumberOfGsvSentence = Integer.valueOf(tokenizer.next()).intValue();

                // Only the next sentence in sequence adds satellites; with a group of 3, receiving
                // 1 and then 3 keeps sentence 1's satellites, ignores sentence 3's and still
                // publishes the group.
                if (currentNumberOfGsvSentence == _lastGsvSentenceNo + 1) {
                    _currentNumberOfSatellitesInView = Integer.valueOf(tokenizer.next()).intValue();

                    // Each GSV sentence carries at most four satellites, and the first blank field
                    // ends the list early.
                    for (int i = 0; i < 4; i++) {
                        String satellitePrn = tokenizer.next();
                        if (satellitePrn == null || "".equals(satellitePrn)) {
                            break;
                        }

                        String satelliteElevation = tokenizer.next();
                        if (satelliteElevation == null || "".equals(satelliteElevation)) {
                            break;
                        }

                        String satelliteAzimuth = tokenizer.next();
                        if (satelliteAzimuth == null || "".equals(satelliteAzimuth)) {
                            break;
                        }

                        String satelliteSnr = tokenizer.next();
                        if (satelliteSnr == null || "".equals(satelliteSnr)) {
                            break;
                        }

                        // Values are added only after all four fields are present, which keeps the
                        // vectors the same length.
                        _currentSatellitePRNVector.addElement(satellitePrn);
                        _currentSatelliteElevationVector.addElement(Integer.valueOf(satelliteElevation));
                        _currentSatelliteAzimuthVector.addElement(Integer.valueOf(satelliteAzimuth));
                        _currentSatelliteSNRVector.addElement(Integer.valueOf(satelliteSnr));
                    }

                    _lastGsvSentenceNo = currentNumberOfGsvSentence;
                }

                // The last sentence number ends the group whether or not it was accepted,
                // publishing what was collected and resetting for the next group.
                if (currentNumberOfGsvSentence == totalNumberOfGsvSentences) {
                    _lastGsvSentenceNo = 0;

                    prepareVectors();
                }
            }
        } catch (Exception ex) {
            // Any parse error is logged with the raw sentence, and false is returned.
            log.error("e:" + ex.getClass() + "," + ex.getMessage()
                              + "," + nmeaString);
        }

        return false;
    }


    protected void prepareVectors() {
        // Copies the current group into new static arrays only when it holds at least one
        // satellite and all four vectors have the same size, then starts empty vectors; arrays
        // already returned by getGsvData are never changed afterwards.
        synchronized (Nmea0183Parser.class) {
            if (_currentSatellitePRNVector != null) {
                int size = _currentSatellitePRNVector.size();
                if (size > 0
                        && size == _currentSatelliteElevationVector.size()
                        && size == _currentSatelliteAzimuthVector.size()
                        && size == _currentSatelliteSNRVector.size()) {
                    // The satellite count comes from the GSV field and can exceed the number of
                    // satellites listed.
                    _lastNumberOfSatellitesInView = _currentNumberOfSatellitesInView;

                    _lastSatellitePrnArray = new String[size];
                    _lastSatelliteElevationArray = new int[size];
                    _lastSatelliteAzimuthArray = new int[size];
                    _lastSatelliteSnrArray = new int[size];

                    for (int i = 0; i < size; i++) {
                        _lastSatellitePrnArray[i] = (String) _currentSatellitePRNVector.elementAt(i);
                        _lastSatelliteElevationArray[i] = ((Integer) _currentSatelliteElevationVector.elementAt(i)).intValue();
                        _lastSatelliteAzimuthArray[i] = ((Integer) _currentSatelliteAzimuthVector.elementAt(i)).intValue();
                        _lastSatelliteSnrArray[i] = ((Integer) _currentSatelliteSNRVector.elementAt(i)).intValue();
                    }
                }
            }

            _currentNumberOfSatellitesInView = 0;

            _currentSatellitePRNVector = new Vector();
            _currentSatelliteElevationVector = new Vector();
            _currentSatelliteAzimuthVector = new Vector();
            _currentSatelliteSNRVector = new Vector();
        }
    }

    /**
     * Utility routine to translate NMEA coordinate format to a
     * double. Ex: "56.347727,N" returns 56.347727
     */
    protected double getTranslatedCoordinate(String coordWithLeadChar) {
        // Splits at the first comma and takes the sign from the letter after it: "12.5,W" gives
        // -12.5. No comma, or any letter other than N, E, S or W, gives NaN.
        if (coordWithLeadChar != null) {
            int commaIndex = coordWithLeadChar.indexOf(",");

            if (commaIndex != -1 && coordWithLeadChar.length() > commaIndex) {
                String leadChar = coordWithLeadChar.substring(commaIndex + 1,
                                                              commaIndex + 2);

                String coord = coordWithLeadChar.substring(0, commaIndex);

                if ("N".equals(leadChar) || "E".equals(leadChar)) {
                    return Double.valueOf(coord).doubleValue();
                } else if ("S".equals(leadChar) || "W".equals(leadChar)) {
                    return Double.valueOf("-" + coord).doubleValue();
                }
            }
        }

        return Double.NaN;
    }

    /**
     * Checks the string for compliance to the NMEA data format.
     *
     * @param nmeaString String to be checked.
     * @return <code>true</code> if the string is compliant. <code>false</code> otherwise.
     */
    protected boolean isValidNmeaString(String nmeaString) {
        // Only the sentence's shape is tested: null, over 82 characters, a missing leading "$" or
        // no "*" fails.
        if (nmeaString == null) {
            return false;
        } else if (nmeaString.length() > 82) {
            // NMEA sentences must be a maximum of 82 characters long.
            return false;
        } else if (!nmeaString.startsWith("$")) {
            // NMEA sentences must start with the $ character.
            return false;
        } else if (nmeaString.indexOf("*") == -1) {
            // NMEA sentences must have a * character.
            return false;
        }

        return true;
    }

    public void stop() {
        _running = false;

        // Wake up the parser thread if it is waiting for sentences.
        synchronized (_nmeaStringVector) {
            // notifyAll under the queue lock wakes a waiting run, which sees _running false and
            // exits.
            _nmeaStringVector.notifyAll();
        }
    }

    public static Object[] getGsvData() {
        // Returns {Integer count, String[] PRNs, int[] elevations, int[] azimuths, int[] SNRs};
        // the arrays are null until the first complete group has been published.
        synchronized (Nmea0183Parser.class) {
            return new Object[] {
                    new Integer(_lastNumberOfSatellitesInView),
                    _lastSatellitePrnArray,
                    _lastSatelliteElevationArray,
                    _lastSatelliteAzimuthArray,
                    _lastSatelliteSnrArray };
        }
    }



}
