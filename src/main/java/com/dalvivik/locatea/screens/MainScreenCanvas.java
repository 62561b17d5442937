/*
 * Draws the main screen on a Canvas from fields that its setters fill in. It shows a title bar
 * with a spinner, the server and GPS status lines, the coordinates, an optional red message and a
 * bottom banner. The setters only store values and never repaint, except for the banner.
 * setCheckForAds(true) starts this object as a thread, and run() POSTs the user's credentials,
 * reads one reply line and stores the banner text and link. The _fetchingAd flag allows one fetch
 * at a time. The banner fields are written under the object's lock, so turning the banner off
 * during a fetch wins over the fetch's result.
 */
package com.dalvivik.locatea.screens;

import com.dalvivik.locatea.LocateA;
import com.dalvivik.locatea.MainScreenListener;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;
import com.dalvivik.midp.gui.colors.ColorUtil;
import com.dalvivik.net.URLEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main screen: server and GPS state, coordinates, a waiting message and the banner. Key
 * presses go to the MainScreenListener. The banner is fetched on its own thread, one fetch at a
 * time.
 */
public class MainScreenCanvas extends Canvas implements Runnable {

    private static final Logger log = new MidpLogger(MainScreenCanvas.class.getName(), Logger.LOGLEVEL_DEBUG);

    protected static final String URL_REQUEST = "http://www.tracker.example/AdV1/";

    protected static final String URL_REQUEST_SSL = "https://tracker.example/AdV1/";

    /**
     * Four spinner frames. paint picks _tickCount % 4, so a count of 6 shows TICKS[2], "-".
     */
    protected static final String[] TICKS = new String[]{"|", "/", "-", "\\"};

    protected MainScreenListener _listener;
    /**
     * These defaults show until LocateA sets real status text.
     */
    protected String _serverText = "Logged out";
    protected String _gpsText = "Stopped";
    /**
     * When _coordinates or _messageText is null, nothing is drawn on its row.
     */
    protected String _coordinates;
    protected String _messageText;
    protected boolean _ticking;
    protected int _tickCount;
    protected String _username;
    protected String _password;
    protected boolean _useSsl;
    protected boolean _checkForAds;
    /**
     * Set under the lock in setCheckForAds and cleared in run()'s finally block, so a failed fetch
     * does not block later ones.
     */
    protected boolean _fetchingAd;
    protected String _adText;
    protected String _clickUrl;

    public MainScreenCanvas(MainScreenListener listener) {
        _listener = listener;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int lineHeight = font.getHeight();

        g.setColor(ColorUtil.COLOR_WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(ColorUtil.COLOR_LIGHT_BLUE);
        // The title bar is the bold font's height plus 4 pixels tall, with the title drawn 2
        // pixels in from the top and left.
        g.fillRect(0, 0, width, boldFont.getHeight() + 4);
        g.setColor(ColorUtil.COLOR_BLACK);
        g.setFont(boldFont);
        g.drawString(LocateA.TITLE, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (_ticking) {
            g.drawString(TICKS[_tickCount % TICKS.length], width - 4, 2, Graphics.TOP | Graphics.RIGHT);
        }

        g.setFont(font);
        // The body starts 4 pixels below the title bar, which is the bar's height plus 4.
        int y = boldFont.getHeight() + 8;
        g.drawString("Server: " + _serverText, 2, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        g.drawString("GPS: " + _gpsText, 2, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        if (_coordinates != null) {
            g.drawString(_coordinates, 2, y, Graphics.TOP | Graphics.LEFT);
        }
        // Steps past the coordinate row and one blank row. The coordinate row is skipped even when
        // empty, so the message always sits at the same height.
        y += lineHeight * 2;
        if (_messageText != null) {
            g.setColor(ColorUtil.COLOR_RED);
            g.drawString(_messageText, 2, y, Graphics.TOP | Graphics.LEFT);
        }

        // The banner text is read once into a local, so a concurrent clear between the null check
        // and drawString cannot pass null.
        String adText = _adText;
        if (adText != null) {
            g.setColor(ColorUtil.COLOR_LIGHT_BLUE);
            // The banner bar is one line plus 4 pixels tall, and its text is centred with its
            // bottom 2 pixels above the screen edge.
            g.fillRect(0, height - lineHeight - 4, width, lineHeight + 4);
            g.setColor(ColorUtil.COLOR_BLACK);
            g.drawString(adText, width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Every key press goes to the listener. The canvas itself acts on none of them.
     */
    protected void keyPressed(int keyCode) {
        _listener.keyPressed(keyCode);
    }

    /**
     * Like the other plain setters, this does not repaint, so the new text appears at the next
     * repaint.
     */
    public void setServerText(String serverText) {
        _serverText = serverText;
    }

    public void setGPSText(String gpsText) {
        _gpsText = gpsText;
    }

    /**
     * @param coordinates - the text to show, null clears it.
     */
    public void setCoordinates(String coordinates) {
        _coordinates = coordinates;
    }

    /**
     * @param messageText - the text to show, null clears it.
     */
    public void setMessageText(String messageText) {
        _messageText = messageText;
    }

    /**
     * Turns the sign that fixes keep arriving one step.
     */
    public void tick() {
        // The first tick after stopTicking shows the spinner again. The count keeps its old value,
        // so the spinner continues from where it stopped.
        _ticking = true;
        _tickCount++;
    }

    public void stopTicking() {
        _ticking = false;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public void setUseSsl(boolean useSsl) {
        _useSsl = useSsl;
    }

    /**
     * true starts a banner fetch unless one is under way; false clears the banner.
     */
    public synchronized void setCheckForAds(boolean checkForAds) {
        // Synchronized with the block in run(), so clearing here and storing a fetched banner
        // there cannot interleave. A fetch that ends after false was set stores nothing.
        _checkForAds = checkForAds;
        if (!checkForAds) {
            _adText = null;
            _clickUrl = null;
        } else if (!_fetchingAd) {
            _fetchingAd = true;
            // Each fetch runs on a new thread, so this returns at once.
            new Thread(this).start();
        }
    }

    /**
     * @return the banner's link, or null when no banner is shown.
     */
    public String getClickUrl() {
        return _clickUrl;
    }

    /**
     * Fetches the banner. The reply is "ad:txt=[text],url=[link]" and a newline.
     */
    public void run() {
        // The credentials and the SSL choice are read when the thread starts, so later calls to
        // their setters do not affect a fetch already running.
        String reqData = "uid=" + URLEncoder.encode(_username) + "&pwd=" + URLEncoder.encode(_password);
        String url = _useSsl ? URL_REQUEST_SSL : URL_REQUEST;
        HttpConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            LocateA.__netUsageInBytes += url.length() + 60;
            con = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = con.openOutputStream();
            LocateA.__netUsageInBytes += reqData.length();
            out.write(reqData.getBytes());
            // Any status other than 200 is only logged, and the banner keeps its previous value.
            if (con.getResponseCode() == HttpConnection.HTTP_OK) {
                StringBuffer response = new StringBuffer();
                int ch;
                in = con.openInputStream();
                // Reads byte by byte up to the first newline or the end of the stream, casting
                // each byte to a char. Only single-byte text therefore comes through unchanged.
                while ((ch = in.read()) != -1 && ch != '\n') {
                    response.append((char) ch);
                }
                LocateA.__netUsageInBytes += response.length() + 20;
                String reply = response.toString();
                // For "ad:txt=Sale,url=u", the ",url=" index is 11, so the text is substring(7,
                // 11), "Sale", and the link is substring(16), "u". The first ",url=" is used, so
                // any later one stays in the link.
                int urlIndex = reply.indexOf(",url=");
                if (reply.startsWith("ad:txt=") && urlIndex != -1) {
                    synchronized (this) {
                        if (_checkForAds) {
                            _adText = reply.substring("ad:txt=".length(), urlIndex);
                            _clickUrl = reply.substring(urlIndex + ",url=".length());
                        }
                    }
                    repaint();
                } else {
                    log.warn("Unknown banner reply [" + reply + "].");
                }
            } else {
                log.warn("Response code [" + con.getResponseCode() + "] for the banner.");
            }
        } catch (IOException e) {
            log.warn("IOException while fetching the banner. Msg:" + e.getMessage());
        } finally {
            // Cleared before the streams are closed, whether the fetch succeeded, failed or threw.
            _fetchingAd = false;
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
                log.error("Got IOException while closing the banner connection. Ignoring.");
            }
        }
    }
}
