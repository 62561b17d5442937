/*
 * Formats messages with a level tag, prints them to standard output and keeps the most recent
 * non-debug lines in memory. Level, title and history are static, so all instances share them, and
 * each constructor call overwrites the level and title for every instance. Only debug() checks the
 * level, while info, warn and error always print. getLastLogItemsArray() returns the kept lines,
 * oldest first.
 */
package com.dalvivik.logger.impl;

import com.dalvivik.logger.Logger;

import java.util.Vector;

/**
 * MidpLogger implementation of Logger.
 *
 * Will print messages to standard output, which makes debugging easy.
 */
public class MidpLogger implements Logger {
    /**
     * Marks continuation lines for throwable details. These lines are printed indented without a
     * tag and, being below LOGLEVEL_DEBUG, are never stored in history.
     */
    protected static final int TRACE = -1;

    protected static int _logLevel;
    protected static String _logTitle;

    protected static Vector _historyVector = new Vector();
    protected static final int HISTORY_MAX_ELEMENTS = 25;
    

    public MidpLogger(String logTitle, int logLevel) {
        setLogLevel(logLevel);
        setLogTitle(logTitle);
    }

    public void info(String logString) {
        log(logString, Logger.LOGLEVEL_INFO);
    }

    public void debug(String logString) {
        if (isDebugEnabled()) {
            log(logString, Logger.LOGLEVEL_DEBUG);
        }
    }

    public void warn(String logString) {
        log(logString, Logger.LOGLEVEL_WARN);
    }

    public void warn(String logString, Throwable t) {
        log(logString, Logger.LOGLEVEL_WARN);
        // Only the throwable's message is logged here, while error() also logs its toString().
        log("Stacktrace: " + t.getMessage(), MidpLogger.TRACE);
    }

    public void error(String logString, Throwable t) {
        log(logString, Logger.LOGLEVEL_ERROR);
        log("Exception: " + t, MidpLogger.TRACE);
        log("Message: " + t.getMessage(), MidpLogger.TRACE);
    }

    public void error(String logString) {
        log(logString, Logger.LOGLEVEL_ERROR);
    }

    public boolean isDebugEnabled() {
        // Levels below LOGLEVEL_DEBUG, such as TRACE, also count as debug-enabled.
        if (_logLevel <= Logger.LOGLEVEL_DEBUG) {
            return true;
        }
        return false;
    }

    public int getLogLevel() {
        return _logLevel;
    }

    public void setLogLevel(int logLevel) {
        MidpLogger._logLevel = logLevel;
    }

    public String getLogTitle() {
        return _logTitle;
    }

    public void setLogTitle(String logTitle) {
        MidpLogger._logTitle = logTitle;
    }

    protected void log(String logString, int logLevel) {
        String message;

        switch (logLevel) {
            case LOGLEVEL_DEBUG:
                message = "[DEBUG] " + logString;
                break;
            case LOGLEVEL_INFO:
                message = "[INFO]  " + logString;
                break;
            case LOGLEVEL_WARN:
                message = "[WARN]  " + logString;
                break;
            case LOGLEVEL_ERROR:
                message = "[ERROR] " + logString;
                break;
            case TRACE:
                message = "        " + logString;
                break;
            default:
                message = "[UNKNO] " + logString;
                break;
        }

        // Debug and trace lines are printed but kept out of history. When a 26th line is added the
        // oldest one is dropped, so at most 25 are held.
        if (logLevel > Logger.LOGLEVEL_DEBUG) {
            _historyVector.addElement(message);
            if (_historyVector.size() > HISTORY_MAX_ELEMENTS) {
                _historyVector.removeElementAt(0);
            }
        }

        System.out.println(message);
    }

    public String[] getLastLogItemsArray() {
        // Fills a new array in history order, so callers get a snapshot rather than the Vector
        // itself.
        String[] items = new String[_historyVector.size()];
        for (int x = 0; x < _historyVector.size(); x++) {
            items[x] = (String) _historyVector.elementAt(x);
        }
        return items;
    }
}
