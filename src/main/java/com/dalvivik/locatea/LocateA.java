/*
 * Runs a location-reporting client: it loads the stored user settings, builds screens on demand
 * and turns commands and key presses into screen switches or into starting and stopping two
 * background workers. The ExternalDataThread gets the credentials and status message, is started
 * by logInOut and reports back through dataInformationArrived. A LocationThread is loaded by class
 * name according to the location mode and reports through locationUpdated and
 * providerStateChanged. Each location thread is given this object and the data thread as
 * listeners, so every position reaches both the main screen and the data thread. initDisplay is
 * the one place that swaps the visible Displayable and records _screenMode, which startApp uses to
 * rebuild the screen after a pause. The location thread reference can be cleared by worker
 * callbacks, so readers copy it to a local and stop it while holding the thread object's monitor.
 */
package com.dalvivik.locatea;

import com.dalvivik.locatea.location.LocationThread;
import com.dalvivik.locatea.recordstore.LocateAStore;
import com.dalvivik.locatea.screens.AboutForm;
import com.dalvivik.locatea.screens.Jsr82ListBridge;
import com.dalvivik.locatea.screens.MainScreenCanvas;
import com.dalvivik.locatea.screens.MemoryNetForm;
import com.dalvivik.locatea.screens.NmeaCanvas;
import com.dalvivik.locatea.screens.SettingsForm;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;
import com.dalvivik.net.URLEncoder;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point for LocateA JavaME client.
 * 
 */
public class LocateA extends MIDlet implements CommandListener, ExternalDataListener, LocationListener, Alerter, MainScreenListener {

    /**
     * Shared logger at debug level. Its buffered recent entries are what the log screen shows and
     * what LogSubmitThread is given.
     */
    static final Logger log = new MidpLogger("LocateA", Logger.LOGLEVEL_DEBUG);

    public static final String TITLE = "LocateA";
    public static final String VERSION = "JAVA-1.0.0";
    public static final String WEBSITE = "http://www.geoposter.example";
    /**
     * Location mode values are switched on in startStopTracking. Any other stored value falls to
     * its default branch and only shows an alert.
     */
    public static final int LOCATION_MODE_SIMULATION = 0;
    public static final int LOCATION_MODE_JSR_179 = 1;
    public static final int LOCATION_MODE_JSR_82 = 2;
    public static int __netUsageInBytes;

    /**
     * The negative minimize id never ends up in _screenMode, because initDisplay returns from that
     * case after switching to the main screen.
     */
    protected static final int SCREEN_MINIMIZE = -1;
    /**
     * Ids handled by initDisplay. A maintainer adding a screen must add a case there, and a
     * matching displayable check in commandAction if the screen uses this object as its listener.
     */
    protected static final int SCREEN_MAIN = 1;
    protected static final int SCREEN_MENU_MESSAGES = 3;
    protected static final int SCREEN_MESSAGE_SET_STATUS = 4;
    protected static final int SCREEN_MESSAGE_READ = 5;
    protected static final int SCREEN_MESSAGE_WRITE = 6;
    protected static final int SCREEN_MENU_EXTRA = 7;
    protected static final int SCREEN_SETTINGS = 8;
    protected static final int SCREEN_ABOUT = 9;
    protected static final int SCREEN_LOG = 10;
    protected static final int SCREEN_MEMORY_NET_USAGE = 11;
    protected static final int SCREEN_SELECT_JSR82_DEVICE = 12;
    protected static final int SCREEN_SELECT_JSR82_SERVICE = 13;
    protected static final int SCREEN_NMEA_DATA = 14;
    protected static final int SCREEN_BANNER = 15;

    /**
     * Templates whose %USERNAME% and %PASSWORD% placeholders getParsedUrl fills with URL-encoded
     * credentials before platformRequest opens them.
     */
    protected static final String URL_MSG_READ = "http://www.geoposter.example/Message/index.php?uid=%USERNAME%&pwd=%PASSWORD%";
    protected static final String URL_MSG_WRITE = "http://www.geoposter.example/Message/send_group.php?loginuserid=%USERNAME%&password=%PASSWORD%";

    /**
     * Main screen and menu commands are matched by identity in commandAction, so these shared
     * instances must be the ones added to screens. COMMAND_SELECT has type ITEM, which is also
     * what the device list branch matches on.
     */
    protected static final Command COMMAND_SELECT = new Command("Select", Command.ITEM, 1);
    protected static final Command COMMAND_OK = new Command("OK", Command.OK, 1);
    protected static final Command COMMAND_CANCEL = new Command("Cancel", Command.CANCEL, 2);
    protected static final Command COMMAND_BACK = new Command("Back", Command.BACK, 2);
    /**
     * The only SCREEN-type command on the log form, so that form's listener treats any SCREEN
     * command as a request to submit.
     */
    protected static final Command COMMAND_SUBMIT_ONLINE = new Command("Submit online", Command.SCREEN, 1);
    protected static final Command COMMAND_MENU_LOG_IN_OUT = new Command("Log in/out", Command.SCREEN, 1);
    protected static final Command COMMAND_MENU_START_STOP_TRACKING = new Command("Start/stop tracking", Command.SCREEN, 1);
    protected static final Command COMMAND_MENU_MESSAGING = new Command("Messaging", Command.SCREEN, 3);
    protected static final Command COMMAND_MENU_SETTINGS = new Command("Settings", Command.SCREEN, 4);
    protected static final Command COMMAND_MENU_EXTRA = new Command("Extra", Command.SCREEN, 5);
    protected static final Command COMMAND_MENU_MINIMIZE = new Command("Minimize", Command.SCREEN, 6);
    protected static final Command COMMAND_MENU_EXIT = new Command("Exit", Command.EXIT, 7);

    /**
     * The order of these entries is relied on: commandAction maps selected indexes 0 to 2 and 0 to
     * 3 straight to screens. Reordering here must be mirrored there.
     */
    protected static final String __menuMessagingArray[] = new String[]{"Set status message", "Read messages", "Write messages"};
    protected static final String __menuMoreArray[] = new String[]{"Application log", "Memory/net usage", "NMEA data", "About LocateA"};

    /**
     * Set once in initApp. startApp treats a null value as the first start.
     */
    protected Display _display;
    /**
     * The screen that alerts return to, and the test for whether the main canvas is visible before
     * repainting.
     */
    protected Displayable _currentDisplayable;
    /**
     * Last screen id that reached the end of initDisplay. startApp restores it after a pause.
     */
    protected int _screenMode;
    protected MainScreenCanvas _mainDisplay;
    protected List _messagingMenuList;
    protected List _menuMoreList;
    protected LocateAStore _store;
    protected LocateAUser _locateAUser;
    /**
     * Makes the exit hint before platform requests show only once per run. initApp resets it.
     */
    protected boolean _userHasSeenExitWarning;
    protected ExternalDataThread _externalDataThread;
    protected LocationThread _locationThread;
    /**
     * Cache for hasJsr82Support: the second flag records that the class lookup has been tried, the
     * first holds the result.
     */
    protected static boolean __hasJsr82Support;
    protected static boolean __hasCheckedForJsr82Support;
    /**
     * True only after the user picks "New search" in the device list. It is cleared on cancel and
     * when moving on to service search, and is read through searchForJsr82Device.
     */
    protected static boolean __searchForJsr82Device = false;
    /**
     * Copied from the user settings just before a Bluetooth list is built and read back through
     * getLastJsr82Address.
     */
    protected static String __lastJsr82Address;
    /**
     * Device object returned by the device list's bridge(null). The service list receives it
     * through bridge.
     */
    protected Object _currentDevice;

    /**
     * This method gets invoked by AMS when the application is about to enter
     * the Active state.
     */
    protected void startApp() throws MIDletStateChangeException {
        log.debug("startApp()");
        // _display is null only before initApp has run. Any later call is a resume, which reopens
        // the record store closed in pauseApp and rebuilds the screen from _screenMode.
        if (_display == null) {
            initApp();
        } else {
            _store.initRecordStore();
            initDisplay(_screenMode);
        }
        log.debug("startApp() done.");
    }

    /**
     * This method is called by AMS when the application enters Pause state. For
     * this purpose, Pause state is a state in which the application has been
     * put into background, is not visible, yet is currently in memory.
     * 
     */
    protected void pauseApp() {
        log.debug("pauseApp()");
        // Only the record store is closed. The data and location threads keep running while
        // paused.
        _store.closeRecordStore();
    }

    /**
     * Called by AMS to allow the MIDlet a programmatic way to terminate by
     * itself.
     * 
     * @param unconditional
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        log.debug("destroyApp(" + unconditional + ")");
        // Also reached from the Exit command before notifyDestroyed. Each worker is stopped and
        // its reference cleared so nothing else calls into it.
        _store.closeRecordStore();

        if (_externalDataThread != null) {
            _externalDataThread.stop();
            _externalDataThread = null;
        }
        if (_locationThread != null) {
            _locationThread.stop();
            _locationThread = null;
        }
    }

    /**
     * Main init of midlet.
     */
    protected void initApp() {
        log.debug("initApp()");
        // Static flags survive between runs in the same VM, so they are reset explicitly here.
        __searchForJsr82Device = false;
        _userHasSeenExitWarning = false;
        _store = new LocateAStore();
        _store.initRecordStore();
        _locateAUser = _store.getLocateAUser();
        // Created but not started here. logInOut starts it on demand. The SSL choice given now is
        // later updated through setUseSsl when settings are saved.
        _externalDataThread = new ExternalDataThread(this, _locateAUser.useSsl());
        // _display must exist before initDisplay, which ends by calling setCurrent on it.
        _display = Display.getDisplay(this);
        initDisplay(SCREEN_MAIN);
        log.info("JSR 82 support:" + hasJsr82Support());
        log.info("microedition.location.version:" + System.getProperty("microedition.location.version"));
        // Warns only when both the location API property is absent and the Bluetooth class cannot
        // be loaded. The alert stays until dismissed and then shows the main screen.
        if (System.getProperty("microedition.location.version") == null && !hasJsr82Support()) {
            Alert alert = new Alert("GPS not supported", "This device does not seem to support GPS using Java. Application will not run as intended.", null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);
            _display.setCurrent(alert, _currentDisplayable);
        }
        // Check if we should automatically log in and start tracking
        if (_locateAUser.logInOnStartup() && isLoginValid()) {
            log.info("Starting automatically.");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Nothing to do here.
            }
            startStopTracking();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Nothing to do here.
            }
            logInOut();
        }
    }

    /**
     * Handling for switching display and initiating display.
     * 
     * @param displayMode , constant from this class like SCREEN_MAIN,
     *            SCREEN_SETTINGS.
     */
    protected void initDisplay(int displayMode) {
        log.debug("initDisplay()");
        switch (displayMode) {
            // The messaging list is built once and reused until Back in commandAction clears it.
            case SCREEN_MENU_MESSAGES: {
                if (_messagingMenuList == null) {
                    _messagingMenuList = new List("Messaging", Choice.IMPLICIT, __menuMessagingArray, null);
                    _messagingMenuList.setSelectCommand(COMMAND_SELECT);
                    _messagingMenuList.addCommand(COMMAND_BACK);
                    _messagingMenuList.setCommandListener(this);
                }
                _currentDisplayable = _messagingMenuList;
                break;
            }
            case SCREEN_MENU_EXTRA: {
                if (_menuMoreList == null) {
                    _menuMoreList = new List("Extra", Choice.IMPLICIT, __menuMoreArray, null);
                    _menuMoreList.setSelectCommand(COMMAND_SELECT);
                    _menuMoreList.addCommand(COMMAND_BACK);
                    _menuMoreList.setCommandListener(this);
                }
                _currentDisplayable = _menuMoreList;
                break;
            }
            case SCREEN_SETTINGS: {
                // Rebuilt on each visit from the current user values, so leaving with Cancel
                // throws away any edits.
                Form form = new SettingsForm(_locateAUser.getUsername(), _locateAUser.getPassword(), _locateAUser.isFullscreen(), _locateAUser.getLocationMode(), _locateAUser.displayMinimize(),
                        _locateAUser.useKeypadShortcuts(), _locateAUser.guessServiceUrl(), _locateAUser.reconnect(), _locateAUser.useSsl(), _locateAUser.logInOnStartup());
                form.addCommand(COMMAND_OK);
                form.addCommand(COMMAND_CANCEL);
                form.setCommandListener(this);
                _currentDisplayable = form;
                break;
            }
            case SCREEN_MESSAGE_SET_STATUS: {
                // The status message is limited to 255 characters. The MIDP TextBox constructor
                // throws IllegalArgumentException if the stored text is longer than that.
                final TextBox textBox = new TextBox("Set status message", _locateAUser.getStatusMessage(), 255, TextField.ANY);
                textBox.addCommand(COMMAND_OK);
                textBox.addCommand(COMMAND_CANCEL);
                // OK stores the text and pushes it to the data thread. Any other command returns
                // to the main screen without changes.
                textBox.setCommandListener(new CommandListener() {

                    public void commandAction(Command command, Displayable displayable) {
                        if (command.getCommandType() == Command.OK) {
                            _locateAUser.setStatusMessage(textBox.getString());
                            _externalDataThread.setStatusMessage(_locateAUser.getStatusMessage());
                        }
                        initDisplay(SCREEN_MAIN);
                    }
                });
                _currentDisplayable = textBox;
                break;
            }
            case SCREEN_ABOUT: {
                Form form = new AboutForm();
                form.addCommand(COMMAND_BACK);
                form.setCommandListener(this);
                _currentDisplayable = form;
                break;
            }
            case SCREEN_LOG:
                // The log form is a snapshot of the log at the moment it opens. New entries appear
                // only when the screen is opened again.
                Form form = new Form("Log");
                String logMessages[] = log.getLastLogItemsArray();
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                for (int i = 0; i < logMessages.length; i++) {
                    StringItem item = new StringItem(null, logMessages[i] + "\n");
                    item.setFont(font);
                    item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    form.append(item);
                }
                form.addCommand(COMMAND_BACK);
                form.addCommand(COMMAND_SUBMIT_ONLINE);
                // Submitting runs on a new thread and leaves the log form shown. Back, or any
                // non-SCREEN command, returns to the main screen.
                form.setCommandListener(new CommandListener() {

                    public void commandAction(Command command, Displayable displayable) {
                        if (command.getCommandType() == Command.SCREEN) {
                            // We submit the log online.
                            new Thread(new LogSubmitThread(LocateA.this, _mainDisplay, LocateA.this, log.getLastLogItemsArray(), _locateAUser.getUsername())).start();
                        } else {
                            initDisplay(SCREEN_MAIN);
                        }
                    }
                });
                _currentDisplayable = form;
                break;
            // Reuses the form variable declared in the log case, which stays in scope for the rest
            // of the switch body. It is assigned here before use.
            case SCREEN_MEMORY_NET_USAGE: {
                form = new MemoryNetForm();
                form.addCommand(COMMAND_BACK);
                form.setCommandListener(this);
                _currentDisplayable = form;
                break;
            }
            case SCREEN_SELECT_JSR82_DEVICE: {
                try {
                    // The settings value is copied into the static field before the list is
                    // created by name.
                    __lastJsr82Address = _locateAUser.getLastBTAddress();
                    // Loaded by class name, so this class has no direct link to the Bluetooth list
                    // type. A missing class, a failing constructor or a failed cast all land in
                    // the catch below.
                    List list = (List) Class.forName("com.dalvivik.locatea.screens.Jsr82DeviceList").newInstance();
                    list.setSelectCommand(COMMAND_SELECT);
                    list.addCommand(COMMAND_CANCEL);
                    list.setCommandListener(this);
                    ((Jsr82ListBridge) list).setAlerter(this);
                    _currentDisplayable = list;
                } catch (Exception e) {
                    // Both the exception class and its message are logged.
                    log.error("Constructor of the JSR 82 device list threw an exception:class:" + e.getClass() + ",msg:" + e.getMessage());
                    Alert alert = new Alert("Failed to get devices", "Bluetooth must be started on this device to discover other units.", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    // The alert is shown over the previous screen. The return skips the
                    // _screenMode update and the final setCurrent, so the mode stays on the last
                    // real screen.
                    _display.setCurrent(alert, _currentDisplayable);
                    return;
                }
                break;
            }
            case SCREEN_SELECT_JSR82_SERVICE: {
                try {
                    __lastJsr82Address = _locateAUser.getLastBTAddress();
                    List list = (List) Class.forName("com.dalvivik.locatea.screens.Jsr82ServiceList").newInstance();
                    list.setSelectCommand(COMMAND_SELECT);
                    list.addCommand(COMMAND_CANCEL);
                    list.setCommandListener(this);
                    ((Jsr82ListBridge) list).setAlerter(this);
                    ((Jsr82ListBridge) list).bridge(_currentDevice);
                    _currentDisplayable = list;
                } catch (Exception e) {
                    log.error("Constructor of the JSR 82 service list threw an exception:class:" + e.getClass() + ",msg:" + e.getMessage());
                    Alert alert = new Alert("Failed to get services", "Bluetooth must be started on this device to discover other units.", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    _display.setCurrent(alert, _currentDisplayable);
                    return;
                }
                break;
            }
            case SCREEN_NMEA_DATA: {
                NmeaCanvas nmeaDataCanvas = new NmeaCanvas(_locateAUser.isFullscreen());
                nmeaDataCanvas.addCommand(COMMAND_BACK);
                nmeaDataCanvas.setCommandListener(this);
                _currentDisplayable = nmeaDataCanvas;
                break;
            }
            case SCREEN_MESSAGE_READ: {
                // Both read and write need non-empty credentials, because getParsedUrl places them
                // in the URL.
                if (!isLoginValid()) {
                    displayAlert("Missing login data", "Fill in both username and password in the settings to check messages.", AlertType.ERROR, true);
                } else {
                    try {
                        if (!_userHasSeenExitWarning) {
                            _userHasSeenExitWarning = true;
                            displayAlert("Exit application", "It may be necessary to exit the application to be able to read/send messages.", AlertType.INFO, true);
                        }
                        // The URL holds the encoded credentials. The "Message waiting" text is
                        // cleared only after platformRequest returns without throwing.
                        platformRequest(getParsedUrl(URL_MSG_READ));
                        _mainDisplay.setMessageText(null);
                    } catch (ConnectionNotFoundException ex) {
                        displayAlert("Unable to read message", "Device could not handle address to message inbox.", AlertType.ERROR, true);
                    }
                }
                // Returns without changing the screen or _screenMode. Only alerts are shown and
                // the platform handles the URL.
                return;
            }
            case SCREEN_MESSAGE_WRITE:
                if (!isLoginValid()) {
                    displayAlert("Missing login data", "Fill in both username and password in the settings to write messages.", AlertType.ERROR, true);
                } else {
                    try {
                        if (!_userHasSeenExitWarning) {
                            _userHasSeenExitWarning = true;
                            displayAlert("Exit application", "It may be necessary to exit the application to be able to read/send messages.", AlertType.INFO, true);
                        }
                        platformRequest(getParsedUrl(URL_MSG_WRITE));
                    } catch (ConnectionNotFoundException ex) {
                        displayAlert("Unable to write message", "Device could not handle address to message composer.", AlertType.ERROR, true);
                    }
                }
                // Like the read case, the screen and _screenMode are left as they were.
                return;
            case SCREEN_MINIMIZE: {
                // The main screen is prepared first, so it is what reappears when the application
                // is brought back. The null setCurrent then asks the platform to move the
                // application to the background.
                initDisplay(SCREEN_MAIN);
                _display.setCurrent(null);
                return;
            }
            case SCREEN_BANNER: {
                String clickUrl = _mainDisplay.getClickUrl();
                // A null or empty click URL does nothing.
                if (clickUrl != null && !"".equals(clickUrl)) {
                    try {
                        if (!_userHasSeenExitWarning) {
                            _userHasSeenExitWarning = true;
                            displayAlert("Exit application", "It may be necessary to exit the application to be able to see the banner ad.", AlertType.INFO, true);
                        }
                        platformRequest(clickUrl);
                    } catch (ConnectionNotFoundException ex) {
                        displayAlert("Unable to display advertisement", "Device could not handle the address for the advertisement.", AlertType.ERROR, true);
                    }
                } // else we have no link address currently.
                return;
            }
            case SCREEN_MAIN:
            default: {
                // The main canvas is created once. Its menu commands and listener are attached
                // only then.
                if (_mainDisplay == null) {
                    log.debug("Initializing main display!");
                    _mainDisplay = new MainScreenCanvas(this);
                    _mainDisplay.setUsername(_locateAUser.getUsername());
                    _mainDisplay.setPassword(_locateAUser.getPassword());
                    _mainDisplay.setUseSsl(_locateAUser.useSsl());
                    _mainDisplay.addCommand(COMMAND_MENU_LOG_IN_OUT);
                    _mainDisplay.addCommand(COMMAND_MENU_START_STOP_TRACKING);
                    _mainDisplay.addCommand(COMMAND_MENU_MESSAGING);
                    _mainDisplay.addCommand(COMMAND_MENU_SETTINGS);
                    _mainDisplay.addCommand(COMMAND_MENU_EXTRA);
                    _mainDisplay.addCommand(COMMAND_MENU_EXIT);
                    _mainDisplay.setCommandListener(this);
                }
                // The minimize command is added or removed on each visit to follow the current
                // setting. Adding a command already present has no effect in MIDP.
                if (_locateAUser.displayMinimize()) {
                    _mainDisplay.addCommand(COMMAND_MENU_MINIMIZE);
                } else {
                    _mainDisplay.removeCommand(COMMAND_MENU_MINIMIZE);
                }
                // Full-screen mode is re-applied on each visit so a settings change takes effect
                // at once.
                _mainDisplay.setFullScreenMode(_locateAUser.isFullscreen());
                _currentDisplayable = _mainDisplay;
                break;
            }
        }
        // Reached only by screens that were actually built. Early returns above leave the previous
        // mode in place.
        _screenMode = displayMode;
        log.debug("Setting new display:" + _currentDisplayable);
        _display.setCurrent(_currentDisplayable);
    }

    /**
     * Handling for input. Mostly commands on menu handling and navigation.
     * 
     * @param c
     * @param d
     */
    public void commandAction(Command c, Displayable d) {
        log.debug("Command:label=" + c.getLabel() + ", display=" + d.getClass().getName());
        // Screens kept in fields are matched by identity first. Screens rebuilt on each visit are
        // matched by type further down.
        if (d == _mainDisplay) {
            // Main screen menu.
            if (c == COMMAND_MENU_LOG_IN_OUT) {
                logInOut();
            } else if (c == COMMAND_MENU_START_STOP_TRACKING) {
                startStopTracking();
            } else if (c == COMMAND_MENU_MESSAGING) {
                initDisplay(SCREEN_MENU_MESSAGES);
            } else if (c == COMMAND_MENU_SETTINGS) {
                initDisplay(SCREEN_SETTINGS);
            } else if (c == COMMAND_MENU_EXTRA) {
                initDisplay(SCREEN_MENU_EXTRA);
            } else if (c == COMMAND_MENU_MINIMIZE) {
                initDisplay(SCREEN_MINIMIZE);
            } else if (c == COMMAND_MENU_EXIT) {
                try {
                    // MIDletStateChangeException is caught and logged, and the MIDlet still calls
                    // notifyDestroyed afterwards.
                    destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    log.error("Got MIDletStateChangeException when trying to exit MIDlet.", ex);
                }
                log.info("See you!");
                notifyDestroyed();
            }
        } else if (d == _messagingMenuList) {
            // Handling action for the _messagingMenuList.
            if (c == COMMAND_BACK) {
                // Clearing the list makes the next visit build a fresh one, with the selection
                // back at the first entry.
                _messagingMenuList = null;
                initDisplay(SCREEN_MAIN);
            } else if (c == COMMAND_SELECT) {
                // Indexes follow the order of __menuMessagingArray.
                switch (_messagingMenuList.getSelectedIndex()) {
                    case 0:
                        initDisplay(SCREEN_MESSAGE_SET_STATUS);
                        break;
                        
                    case 1:
                        initDisplay(SCREEN_MESSAGE_READ);
                        break;

                    case 2:
                        initDisplay(SCREEN_MESSAGE_WRITE);
                        break;

                }
            }
        } else if (d == _menuMoreList) {
            // Handling action for the _menuMoreList.
            if (c == COMMAND_BACK) {
                _menuMoreList = null;
                initDisplay(SCREEN_MAIN);
            } else if (c == COMMAND_SELECT) {
                // Indexes follow the order of __menuMoreArray.
                switch (_menuMoreList.getSelectedIndex()) {
                    case 0:
                        initDisplay(SCREEN_LOG);
                        break;
                        
                    case 1:
                        initDisplay(SCREEN_MEMORY_NET_USAGE);
                        break;
                        
                    case 2:
                        initDisplay(SCREEN_NMEA_DATA);
                        break;

                    case 3:
                        initDisplay(SCREEN_ABOUT);
                        break;
                }
            }
        } else if (d instanceof NmeaCanvas) {
            // The NMEA canvas's own repainting is stopped before leaving it.
            switch (c.getCommandType()) {
                case Command.BACK:
                    ((NmeaCanvas) d).stopRepaint();
                    initDisplay(SCREEN_MAIN);
                    break;
            }
        } else if (d instanceof AboutForm) {
            switch (c.getCommandType()) {
                case Command.BACK:
                    initDisplay(SCREEN_MAIN);
                    break;
            }
        } else if (d instanceof List) {
            Jsr82ListBridge jsr82ListBridge = (Jsr82ListBridge) d;
            String listId = jsr82ListBridge.getId();
            // The list id tells the device list from the service list.
            if ("device".equals(listId)) {
                switch (c.getCommandType()) {
                    // Cancel stops the running inquiry, clears the search flag and returns to the
                    // main screen.
                    case Command.CANCEL:
                        __searchForJsr82Device = false;
                        jsr82ListBridge.cancelInquiry();
                        initDisplay(SCREEN_MAIN);
                        break;
                    // COMMAND_SELECT has type ITEM, so this branch handles picking an entry.
                    case Command.ITEM:
                        List list = (List) d;
                        // The inquiry is cancelled before the selection is read, whatever is
                        // chosen.
                        jsr82ListBridge.cancelInquiry();
                        String selectedString = list.getString(list.getSelectedIndex());
                        log.info("Selected device [" + selectedString + "].");
                        // "New search" rebuilds the device list with the search flag set.
                        if ("New search".equals(selectedString)) {
                            __searchForJsr82Device = true;
                            initDisplay(SCREEN_SELECT_JSR82_DEVICE);
                        } else if ("Last used unit".equals(selectedString)) {
                            try {
                                _locationThread = (LocationThread) Class.forName("com.dalvivik.locatea.location.impl.Jsr82LocationThread").newInstance();
                                _locationThread.bridge(_locateAUser.getLastBTAddress());
                                _locationThread.bridge(new Boolean(_locateAUser.reconnect()));
                                // Listeners are set and the thread started while holding its
                                // monitor. A concurrent stop, which locks the same object, waits
                                // until both are done.
                                synchronized (_locationThread) {
                                    _locationThread.setLocationListenerArray(new LocationListener[]{this, _externalDataThread});
                                    new Thread(_locationThread).start();
                                }
                            } catch (Exception e) {
                                log.error("Unable to start tracking. Code:4,cls:" + e.getClass() + ",msg:" + e.getMessage(), e);
                                displayAlert("Failed to start", "Unable to start tracking. See log for details.", AlertType.ERROR, true);
                            }
                            // The main screen is shown whether or not the start succeeded. The
                            // alert from the catch is replaced by the main screen here.
                            initDisplay(SCREEN_MAIN);
                        } else if (_locateAUser.guessServiceUrl()) {
                            try {
                                _locationThread = (LocationThread) Class.forName("com.dalvivik.locatea.location.impl.Jsr82LocationThread").newInstance();
                                String connectionUrl = jsr82ListBridge.getServiceUrl();
                                _locationThread.bridge(connectionUrl);
                                _locateAUser.setLastBTAddress(connectionUrl);
                                _locationThread.bridge(new Boolean(_locateAUser.reconnect()));
                                synchronized (_locationThread) {
                                    _locationThread.setLocationListenerArray(new LocationListener[]{this, _externalDataThread});
                                    new Thread(_locationThread).start();
                                }
                            } catch (Exception e) {
                                log.error("Unable to start tracking. Code:1,cls:" + e.getClass() + ",msg:" + e.getMessage(), e);
                                displayAlert("Failed to start", "Unable to start tracking. See log for details.", AlertType.ERROR, true);
                            }
                            initDisplay(SCREEN_MAIN);
                        } else {
                            // Otherwise bridge(null) returns the selected device. A null result
                            // keeps the device list shown and starts nothing.
                            _currentDevice = jsr82ListBridge.bridge(null);
                            if (_currentDevice != null) {
                                // Search for services available on the device.
                                __searchForJsr82Device = false;
                                initDisplay(SCREEN_SELECT_JSR82_SERVICE);
                            }
                        }
                        break;
                }
            } else if ("service".equals(listId)) {
                // The service list is matched by command identity, unlike the device list, which
                // is matched by command type.
                if (c == COMMAND_SELECT) {
                    List list = (List) d;
                    String connectionUrl = list.getString(list.getSelectedIndex());
                    jsr82ListBridge.cancelInquiry();
                    log.info("Selected service [" + connectionUrl + "].");
                    // "New search" rebuilds the service list for the same _currentDevice.
                    if ("New search".equals(connectionUrl)) {
                        initDisplay(SCREEN_SELECT_JSR82_SERVICE);
                    } else {
                        try {
                            // The connection URL comes from the bridge, not from the list entry's
                            // text. A null URL starts nothing but still returns to the main
                            // screen.
                            connectionUrl = jsr82ListBridge.getServiceUrl();
                            if (connectionUrl != null) {
                                _locationThread = (LocationThread) Class.forName("com.dalvivik.locatea.location.impl.Jsr82LocationThread").newInstance();
                                _locateAUser.setLastBTAddress(connectionUrl);
                                // The saved address and the static copy are updated together, so
                                // the next device list can offer it as the last used unit.
                                __lastJsr82Address = _locateAUser.getLastBTAddress();
                                _locationThread.bridge(_locateAUser.getLastBTAddress());
                                _locationThread.bridge(new Boolean(_locateAUser.reconnect()));
                                synchronized (_locationThread) {
                                    _locationThread.setLocationListenerArray(new LocationListener[]{this, _externalDataThread});
                                    new Thread(_locationThread).start();
                                }
                            }
                        } catch (Exception e) {
                            log.error("Unable to start tracking. Code:2,cls:" + e.getClass() + ",msg:" + e.getMessage(), e);
                            displayAlert("Failed to start", "Unable to start tracking. See log for details.", AlertType.ERROR, true);
                        }
                        initDisplay(SCREEN_MAIN);
                    }
                } else if (c == COMMAND_CANCEL) {
                    // Cancel in the service list goes back to the device list, not to the main
                    // screen.
                    initDisplay(SCREEN_SELECT_JSR82_DEVICE);
                }
            }
        } else if (d instanceof SettingsForm) {
            switch (c.getCommandType()) {
                case Command.CANCEL:
                    initDisplay(SCREEN_MAIN);
                    break;
                case Command.OK:
                    // Every setting is copied from the form into the user object.
                    SettingsForm settingsForm = (SettingsForm) d;
                    _locateAUser.setUsername(settingsForm.getUsername());
                    _locateAUser.setPassword(settingsForm.getPassword());
                    _locateAUser.setFullscreen(settingsForm.isFullscreen());
                    _locateAUser.setLocationMode(settingsForm.getLocationMode());
                    _locateAUser.setDisplayMinimize(settingsForm.displayMinimize());
                    _locateAUser.setUseKeypadShortcuts(settingsForm.useKeyShortcuts());
                    _locateAUser.setGuessServiceUrl(settingsForm.guessServiceUrl());
                    _locateAUser.setReconnect(settingsForm.reconnect());
                    boolean sslSelected = settingsForm.useSsl();
                    // If SSL has been selected but only now, display a warning.
                    boolean displaySslModeWarning = sslSelected && !_locateAUser.useSsl();
                    _locateAUser.setUseSsl(sslSelected);
                    _locateAUser.setLogInOnStartup(settingsForm.logInOnStartup());
                    // New credentials and the SSL choice are pushed to the data thread under its
                    // monitor, and the main canvas gets the same values.
                    synchronized (_externalDataThread) {
                        _externalDataThread.setUsername(_locateAUser.getUsername());
                        _externalDataThread.setPassword(_locateAUser.getPassword());
                        _externalDataThread.setUseSsl(_locateAUser.useSsl());
                    }
                    _mainDisplay.setUsername(_locateAUser.getUsername());
                    _mainDisplay.setPassword(_locateAUser.getPassword());
                    _mainDisplay.setUseSsl(_locateAUser.useSsl());
                    initDisplay(SCREEN_MAIN);
                    // The alert is shown after the main screen is set, so dismissing it returns to
                    // the main screen.
                    if (displaySslModeWarning) {
                        displayAlert("SSL encryption", "Turn off the SSL encryption again if server updates stop to work. The server's certificate may not be approved by your device's vendor.", AlertType.WARNING, true);
                    }
                    break;
            }
        } else if (d instanceof MemoryNetForm) {
            // Only Back is handled on the memory and net usage form.
            if (c == COMMAND_BACK) {
                initDisplay(SCREEN_MAIN);
            }
        }
    }

    protected void logInOut() {
        // Acts as a toggle driven by the data thread's running state: stop if running, otherwise
        // start if the credentials are present.
        if (_externalDataThread.isRunning()) {
            // Stop requests.
            _mainDisplay.setCheckForAds(false);
            initDisplay(SCREEN_MAIN);
            synchronized (_externalDataThread) {
                _externalDataThread.stop();
            }
        } else if (!isLoginValid()) {
            displayAlert("Missing login data", "Fill in both username and password in the settings to log in.", AlertType.ERROR, true);
        } else {
            // Log in.
            initDisplay(SCREEN_MAIN);
            // A new Thread is made around the same runnable on each login, after it is given fresh
            // credentials and status message.
            synchronized (_externalDataThread) {
                _externalDataThread.setUsername(_locateAUser.getUsername());
                _externalDataThread.setPassword(_locateAUser.getPassword());
                _externalDataThread.setStatusMessage(_locateAUser.getStatusMessage());
                new Thread(_externalDataThread).start();
            }
        }
    }

    protected boolean isLoginValid() {
        // Needs both username and password to be non-null and non-empty.
        return _locateAUser.getUsername() != null && !"".equals(_locateAUser.getUsername()) && _locateAUser.getPassword() != null && !"".equals(_locateAUser.getPassword());
    }

    protected void startStopTracking() {
        // The main screen is shown first, so alerts and the Bluetooth device list open over it.
        initDisplay(SCREEN_MAIN);
        // Read once: the location thread may set _locationThread to null at any time.
        LocationThread locationThread = _locationThread;
        // A running thread is stopped and its reference cleared. Otherwise a new one is started
        // according to the location mode.
        if (locationThread != null) {
            synchronized (locationThread) {
                locationThread.stop();
                _locationThread = null;
            }
        } else {
            switch (_locateAUser.getLocationMode()) {
                case LOCATION_MODE_SIMULATION:
                case LOCATION_MODE_JSR_179: {
                    try {
                        // One case serves both modes and picks the class name from the mode. Any
                        // exception while loading or starting is logged as code 3 and shown as an
                        // alert.
                        _locationThread = (LocationThread) Class.forName(_locateAUser.getLocationMode() == LOCATION_MODE_SIMULATION ? "com.dalvivik.locatea.location.impl.SimulationLocationThread" : "com.dalvivik.locatea.location.impl.Jsr179LocationThread").newInstance();
                        synchronized (_locationThread) {
                            _locationThread.setLocationListenerArray(new LocationListener[]{this, _externalDataThread});
                            new Thread(_locationThread).start();
                        }
                    } catch (Exception e) {
                        log.error("Unable to start tracking. Code:3,cls:" + e.getClass() + ",msg:" + e.getMessage(), e);
                        displayAlert("Failed to start", "Unable to start tracking. See log for details.", AlertType.ERROR, true);
                    }
                    break;
                }
                case LOCATION_MODE_JSR_82: {
                    // In Bluetooth mode no thread starts here. commandAction starts one once a
                    // device or service is chosen.
                    initDisplay(SCREEN_SELECT_JSR82_DEVICE);
                    break;
                }
                default: {
                    displayAlert("GPS not supported", "This device does not seem to support GPS using Java. Unable to start tracking.", AlertType.ERROR, true);
                    break;
                }
            }
        }
    }

    /**
     * Replaces only the first occurrence of each placeholder. For example, "x?u=%USERNAME%" has
     * the placeholder at index 4, so the result is "x?u=" plus the encoded username plus
     * everything after the placeholder's 10 characters. A null url is returned as null.
     */
    protected String getParsedUrl(String url) {
        if (url != null) {
            final String userString = "%USERNAME%";
            int index = url.indexOf(userString);
            if (index != -1) {
                url = url.substring(0, index) + URLEncoder.encode(_locateAUser.getUsername()) + url.substring(index + userString.length());
            }
            final String passwordString = "%PASSWORD%";
            index = url.indexOf(passwordString);
            if (index != -1) {
                url = url.substring(0, index) + URLEncoder.encode(_locateAUser.getPassword()) + url.substring(index + passwordString.length());
            }
        }
        // The parsed url contains the password, so it is not logged.
        log.debug("Parsed url.");
        return url;
    }

    public static Image getImage(String name) {
        // Returns null when the resource cannot be loaded, so callers must allow for a missing
        // image.
        Image img = null;
        try {
            img = Image.createImage(name);
            log.debug("Image [" + name + "] created.");
        } catch (IOException e) {
            log.error("IOException while loading image [" + name + "].", e);
        }
        return img;
    }

    /**
     * Called by ExternalDataThread when we have received new status data.
     * 
     * @param externalData - the data recieved.
     */
    public void dataInformationArrived(ExternalData externalData) {
        int currentStatus = externalData.getStatus();
        int errorCode = externalData.getErrorCode();
        // Sets the main screen's server text from the status. For STATUS_ERROR the error code
        // decides the text.
        switch (currentStatus) {

            case ExternalData.STATUS_OK:
                _mainDisplay.setServerText("OK");
                // Ad checks are turned on only on an OK status. logInOut turns them off on logout.
                _mainDisplay.setCheckForAds(true);
                break;

            case ExternalData.STATUS_STARTED:
                _mainDisplay.setServerText("Logging in...");
                break;
                
            case ExternalData.STATUS_LOGGED_OUT:
                _mainDisplay.setServerText("Logged out");
                break;
                
            case ExternalData.STATUS_ERROR:
                // Error status; the error code tells what went wrong.
                if (errorCode == ExternalData.ERROR_UNHANDLED_ERROR && !externalData.isUserStillLoggedIn()) {
                    _mainDisplay.setServerText("Logged out");
                } else if (errorCode == ExternalData.ERROR_UNHANDLED_ERROR || errorCode == ExternalData.ERROR_IO || errorCode == ExternalData.ERROR_HTTP_RESPONSE_CODE
                        || errorCode == ExternalData.ERROR_UNKNOWN_DATA_FORMAT || errorCode == ExternalData.ERROR_RESPONSE_TOO_BIG) {
                    _mainDisplay.setServerText("Temp. failure");
                } else if (errorCode == ExternalData.ERROR_CERTIFICATE) {
                    _mainDisplay.setServerText("Certificate failure");
                } else if (errorCode == ExternalData.ERROR_USERNAME_PASSWORD) {
                    _mainDisplay.setServerText("Incorrect login");
                } else if (errorCode == ExternalData.ERROR_TOO_MANY_FAILURES) {
                    _mainDisplay.setServerText("Logged out");
                    // Only this error code also raises an alert that stays until dismissed.
                    displayAlert("Too many failures", "The last 30 server updates failed. Check net connection and either log in again or restart LocateA.", AlertType.ERROR, true);
                }
                break;                
        }
        
        // A new message forces the main screen back into view and flashes the backlight for 1000
        // ms.
        if (externalData.isNewMessage()) {
            _mainDisplay.setMessageText("Message waiting");
            initDisplay(SCREEN_MAIN);
            _display.flashBacklight(1000);
        }
        // Repaints only while the main canvas is visible, so other screens are not disturbed.
        if (_currentDisplayable == _mainDisplay) {
            _mainDisplay.repaint();
        }
        // The server can change how often the data thread polls. The not-set value leaves the
        // current rate unchanged.
        if (externalData.getUpdateRate() != ExternalData.UPDATE_RATE_NOT_SET) {
            _externalDataThread.setUpdateRateInSeconds(externalData.getUpdateRate());
        }
    }

    /**
     * Called by LocationThread instance when the device has a new location
     * available.
     * 
     * @param location - the new location.
     */
    public void locationUpdated(LocateALocation location) {
        // Each fix ticks the main screen and marks simulated positions in the GPS text.
        _mainDisplay.tick();
        if (location.isSimulatedLocation()) {
            _mainDisplay.setGPSText("OK - SIMULATION");
        } else {
            _mainDisplay.setGPSText("OK");
        }
        // Coordinates are formatted through LocationUtil before display.
        _mainDisplay.setCoordinates(LocationUtil.getTranslatedCoordinates(location.getLatitude(), location.getLongitude()));
        if (_currentDisplayable == _mainDisplay) {
            _mainDisplay.repaint();
        }
    }

    /**
     * Called by LocationThread instance when the GPS state changes.
     * 
     * @param state - the new GPS state (ex.
     *            LocationProvider.AVAILABLE).
     */
    public void providerStateChanged(int state) {
        // Read once where it is stopped: the user may stop tracking at any time.
        LocationThread locationThread;
        // Every state change ticks the screen, then the GPS text and coordinates are set by state.
        _mainDisplay.tick();
        // The out-of-service and failed states stop the thread and clear its reference. Search
        // stopped only clears the reference. Every state except available and search started
        // clears the coordinates.
        switch (state) {
            case LocateALocation.STATE_AVAILABLE:
                log.info("Provider state: AVAILABLE.");
                _mainDisplay.setGPSText("Available");
                break;
            case LocateALocation.STATE_TEMPORARILY_UNAVAILABLE:
                // The provider does not tell whether this state is temporary
                // or permanent, so it is shown as "Temp. unavailable".
                _mainDisplay.setCoordinates(null);
                _mainDisplay.setGPSText("Temp. unavailable");
                break;
            case LocateALocation.STATE_OUT_OF_SERVICE:
                log.info("Provider state: OUT OF SERVICE.");
                _mainDisplay.setCoordinates(null);
                _mainDisplay.setGPSText("Out of service");
                locationThread = _locationThread;
                // Checked on the local copy, because the user may have stopped tracking from
                // another thread in the meantime.
                if (locationThread != null) {
                    synchronized (locationThread) {
                        locationThread.stop();
                        _locationThread = null;
                    }
                }
                _mainDisplay.stopTicking();
                break;
            case LocateALocation.STATE_SEARCH_STARTED:
                log.info("Provider state: SEARCH STARTED.");
                _mainDisplay.setGPSText("Searching...");
                break;
            case LocateALocation.STATE_SEARCH_STOPPED:
                log.info("Provider state: SEARCH STOPPED.");
                _mainDisplay.setCoordinates(null);
                _mainDisplay.setGPSText("Stopped");
                // After this state the thread reference is cleared without a stop call, so the
                // next start/stop command starts a new thread.
                if (_locationThread != null) {
                    _locationThread = null;
                }
                _mainDisplay.stopTicking();
                break;

            case LocateALocation.STATE_SEARCH_FAILED:
                // no break;
            case LocateALocation.STATE_SEARCH_FAILED_SECURITY:
                log.info("Provider state: SEARCH FAILED.");
                _mainDisplay.setCoordinates(null);
                _mainDisplay.setGPSText("Failed");
                // Only the security failure gets the permission message. Plain failures get the
                // generic retry message.
                if (state == LocateALocation.STATE_SEARCH_FAILED_SECURITY) {
                    displayAlert("Tracking failed", "Application does not have a permission to query for location data.", AlertType.ERROR, true);
                } else {
                    displayAlert("Tracking failed", "Failed during tracking. Please try again. See log for clues.", AlertType.ERROR, true);
                }
                locationThread = _locationThread;
                if (locationThread != null) {
                    synchronized (locationThread) {
                        locationThread.stop();
                        _locationThread = null;
                    }
                }
                _mainDisplay.stopTicking();
                break;
            default:
                // Unknown states are logged and change nothing but the tick and repaint.
                log.warn("Provider state: Unknown! State=[" + state + "]");
                break;
        }
        if (_currentDisplayable == _mainDisplay) {
            _mainDisplay.repaint();
        }
    }

    /**
     * Check if the JavaME device has JSR 82 support.
     * 
     * @return true if we have support for it.
     */
    public static boolean hasJsr82Support() {
        // The checked flag is set before the lookup, so the class is looked up only once per
        // process. Later calls return the cached result.
        if (!__hasCheckedForJsr82Support) {
            try {
                __hasCheckedForJsr82Support = true;
                Class.forName("javax.bluetooth.LocalDevice");
                __hasJsr82Support = true;
            } catch (ClassNotFoundException ex) {
                __hasJsr82Support = false;
            }
        }
        return __hasJsr82Support;
    }

    public static boolean searchForJsr82Device() {
        return __searchForJsr82Device;
    }

    public static String getLastJsr82Address() {
        // Empty text and the four-character text "null" both count as no address. A null field
        // passes both checks and is returned as null anyway.
        if (!"".equals(__lastJsr82Address) && !"null".equals(__lastJsr82Address)) {
            return __lastJsr82Address;
        }
        return null;
    }

    public void displayAlert(String title, String message, AlertType type, boolean isError) {
        // Errors stay up until dismissed, while other alerts use the device's default timeout. In
        // both cases the alert returns to _currentDisplayable.
        Alert alert = new Alert(title, message, null, type);
        if (isError) {
            alert.setTimeout(Alert.FOREVER);
        }
        _display.setCurrent(alert, _currentDisplayable);
    }

    /**
     * Capture events based on key presses.
     * 
     * @param keyCode - the code for the pressed key, negative value for non
     *            standard keys.
     */
    public void keyPressed(int keyCode) {
        // These two key codes open the banner link even when keypad shortcuts are off. The other
        // keys act only when shortcuts are on.
        if (keyCode == 8 || keyCode == -5) {
            // Select/fire key opens the banner link.
            initDisplay(SCREEN_BANNER);
        } else if (_locateAUser.useKeypadShortcuts()) {
            switch (keyCode) {
                case Canvas.KEY_STAR: {
                    // Minimize if supported.
                    if (_locateAUser.displayMinimize()) {
                        initDisplay(SCREEN_MINIMIZE);
                    }
                    break;
                }
                case Canvas.KEY_NUM0: {
                    // Opening log.
                    initDisplay(SCREEN_LOG);
                    break;
                }
                case Canvas.KEY_NUM1: {
                    // Log in.
                    logInOut();
                    break;
                }
                case Canvas.KEY_NUM2: {
                    // Start/stop GPS.
                    startStopTracking();
                    break;
                }
                case Canvas.KEY_NUM3: {
                    // Settings-screen.
                    initDisplay(SCREEN_SETTINGS);
                    break;
                }
                case Canvas.KEY_NUM4: {
                    // Set status message
                    initDisplay(SCREEN_MESSAGE_SET_STATUS);
                    break;
                }
                case Canvas.KEY_NUM5: {
                    // Read message
                    initDisplay(SCREEN_MESSAGE_READ);
                    break;
                }
                case Canvas.KEY_NUM6: {
                    // Write message
                    initDisplay(SCREEN_MESSAGE_WRITE);
                    break;
                }
            }
        }
    }
}
