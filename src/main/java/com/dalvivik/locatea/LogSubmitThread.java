/*
 * Sends the given log lines to a fixed server address as one form-encoded POST, together with the
 * username, when run on a thread. On a 200 reply it makes nextDisplayable LocateA's current screen
 * and shows a success alert in front of it. Any other code, or an IOException, reports an error
 * through the Alerter. Along the way it adds byte estimates to the shared
 * LocateA.__netUsageInBytes counter, and its finally block closes the output stream and the
 * connection.
 */
package com.dalvivik.locatea;

import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;
import com.dalvivik.net.URLEncoder;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Submits the log lines to the server, one a line, and tells the user how it went.
 */
public class LogSubmitThread implements Runnable {

    private static final Logger log = new MidpLogger(LogSubmitThread.class.getName(), Logger.LOGLEVEL_DEBUG);

    /**
     * Unlike the banner fetch, no HTTPS address is chosen here, whatever the user's SSL setting.
     */
    protected static final String URL_REQUEST = "http://www.tracker.example/LogV1/";

    protected LocateA _locateA;

    protected Displayable _nextDisplayable;

    protected Alerter _alerter;

    protected String[] _logLines;

    protected String _username;

    /**
     * @param nextDisplayable - shown after the alert that tells the log was submitted.
     */
    public LogSubmitThread(LocateA locateA, Displayable nextDisplayable, Alerter alerter, String[] logLines, String username) {
        _locateA = locateA;
        _nextDisplayable = nextDisplayable;
        _alerter = alerter;
        _logLines = logLines;
        _username = username;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Each line gets its own trailing newline, so {"a", "b"} becomes "a\nb\n". An empty array
        // still posts, with an empty log field.
        StringBuffer logText = new StringBuffer();
        for (int i = 0; i < _logLines.length; i++) {
            logText.append(_logLines[i]);
            logText.append("\n");
        }
        // Both values are URL-encoded, so a "&" or "=" inside a log line stays inside the log
        // field instead of starting a new one.
        String reqData = "uid=" + URLEncoder.encode(_username) + "&log=" + URLEncoder.encode(logText.toString());
        HttpConnection con = null;
        OutputStream out = null;
        try {
            // The URL length plus a fixed 60 is added before the connection opens, so the counter
            // grows even when opening fails.
            LocateA.__netUsageInBytes += URL_REQUEST.length() + 60;
            con = (HttpConnection) Connector.open(URL_REQUEST, Connector.READ_WRITE, true);
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = con.openOutputStream();
            // The body is counted by its character count, which matches the bytes written only
            // while every character encodes to one byte.
            LocateA.__netUsageInBytes += reqData.length();
            out.write(reqData.getBytes());
            // Reading the response code sends the request and blocks until the server's status
            // line arrives.
            int responseCode = con.getResponseCode();
            LocateA.__netUsageInBytes += 20;
            if (responseCode == HttpConnection.HTTP_OK) {
                log.info("Log submitted.");
                // LocateA repaints only the screen it takes as current.
                _locateA._currentDisplayable = _nextDisplayable;
                // The two-argument setCurrent shows the alert first and switches to
                // nextDisplayable once the alert is dismissed.
                Display.getDisplay(_locateA).setCurrent(new Alert("Log submitted", "The log was submitted.", null, AlertType.INFO), _nextDisplayable);
            } else {
                log.error("Response code [" + responseCode + "] while submitting the log.");
                _alerter.displayAlert("Submit failed", "The server did not take the log. Response code: " + responseCode + ".", AlertType.ERROR, true);
            }
        } catch (IOException e) {
            log.error("IOException while submitting the log. Msg:" + e.getMessage());
            _alerter.displayAlert("Submit failed", "Unable to submit the log. Check the net connection and try again.", AlertType.ERROR, true);
        } finally {
            // The output stream is closed before the connection. A failure while closing is only
            // logged and does not reach the user.
            try {
                if (out != null) {
                    out.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (IOException e) {
                log.error("Got IOException while closing the log connection. Ignoring.");
            }
        }
    }
}
