/*
 * Holds one user's settings as mutable fields with a getter for each and a setter for all but the
 * alert text. A user built with no arguments has empty strings, false flags and the simulation
 * location mode. Two full constructors exist. One takes the location mode as an int. The other
 * takes a JSR 179 choice, turns it into a mode and hands everything to the first, so both set
 * every field the same way.
 */
package com.dalvivik.locatea;

/**
 * The user's settings, kept in the record store by LocateAStore.
 */
public class LocateAUser {

    /**
     * The string fields start as "" rather than null, so each string getter of a default user
     * returns "".
     */
    protected String _username = "";
    protected String _password = "";
    /**
     * No setter exists for the alert text, so it changes only through one of the full
     * constructors.
     */
    protected String _alert = "";
    /**
     * Every boolean flag defaults to false, so a default user has fullscreen, shortcuts,
     * reconnect, SSL and log-in-on-startup off.
     */
    protected boolean _fullscreen;
    protected int _locationMode = LocateA.LOCATION_MODE_SIMULATION;
    protected String _statusMessage = "";
    protected String _lastBTAddress = "";
    protected boolean _displayMinimize;
    protected boolean _useKeypadShortcuts;
    protected boolean _guessServiceUrl;
    protected boolean _reconnect;
    protected boolean _useSsl;
    protected boolean _logInOnStartup;

    /**
     * Keeps the field defaults above, including the simulation mode.
     */
    public LocateAUser() {
    }

    /**
     * All values, in the order LocateAStore writes them.
     */
    public LocateAUser(String username, String password, String alert, boolean fullscreen, int locationMode, String statusMessage, String lastBTAddress,
            boolean displayMinimize, boolean useKeypadShortcuts, boolean guessServiceUrl, boolean reconnect, boolean useSsl, boolean logInOnStartup) {
        // Values are copied as given with no checks, so a null string argument stays null and
        // overrides the "" default.
        _username = username;
        _password = password;
        _alert = alert;
        _fullscreen = fullscreen;
        _locationMode = locationMode;
        _statusMessage = statusMessage;
        _lastBTAddress = lastBTAddress;
        _displayMinimize = displayMinimize;
        _useKeypadShortcuts = useKeypadShortcuts;
        _guessServiceUrl = guessServiceUrl;
        _reconnect = reconnect;
        _useSsl = useSsl;
        _logInOnStartup = logInOnStartup;
    }

    /**
     * Records V1 to V3 kept a JSR 179 choice instead of the location mode: true gives JSR 179,
     * false JSR 82.
     */
    public LocateAUser(String username, String password, String alert, boolean fullscreen, boolean useJsr179, String statusMessage, String lastBTAddress,
            boolean displayMinimize, boolean useKeypadShortcuts, boolean guessServiceUrl, boolean reconnect, boolean useSsl, boolean logInOnStartup) {
        // A true flag gives LOCATION_MODE_JSR_179 and a false flag LOCATION_MODE_JSR_82, so a user
        // read through this path never starts in simulation mode.
        this(username, password, alert, fullscreen, useJsr179 ? LocateA.LOCATION_MODE_JSR_179 : LocateA.LOCATION_MODE_JSR_82, statusMessage, lastBTAddress,
                displayMinimize, useKeypadShortcuts, guessServiceUrl, reconnect, useSsl, logInOnStartup);
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getAlert() {
        return _alert;
    }

    public boolean isFullscreen() {
        return _fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        _fullscreen = fullscreen;
    }

    public int getLocationMode() {
        return _locationMode;
    }

    public void setLocationMode(int locationMode) {
        _locationMode = locationMode;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        _statusMessage = statusMessage;
    }

    public String getLastBTAddress() {
        return _lastBTAddress;
    }

    public void setLastBTAddress(String lastBTAddress) {
        _lastBTAddress = lastBTAddress;
    }

    /**
     * These boolean getters use the bare setting name, not an "is" prefix; callers must use these
     * exact names.
     */
    public boolean displayMinimize() {
        return _displayMinimize;
    }

    public void setDisplayMinimize(boolean displayMinimize) {
        _displayMinimize = displayMinimize;
    }

    public boolean useKeypadShortcuts() {
        return _useKeypadShortcuts;
    }

    public void setUseKeypadShortcuts(boolean useKeypadShortcuts) {
        _useKeypadShortcuts = useKeypadShortcuts;
    }

    public boolean guessServiceUrl() {
        return _guessServiceUrl;
    }

    public void setGuessServiceUrl(boolean guessServiceUrl) {
        _guessServiceUrl = guessServiceUrl;
    }

    public boolean reconnect() {
        return _reconnect;
    }

    public void setReconnect(boolean reconnect) {
        _reconnect = reconnect;
    }

    public boolean useSsl() {
        return _useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        _useSsl = useSsl;
    }

    public boolean logInOnStartup() {
        return _logInOnStartup;
    }

    public void setLogInOnStartup(boolean logInOnStartup) {
        _logInOnStartup = logInOnStartup;
    }
}
