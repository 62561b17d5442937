package com.dalvivik.locatea;

import static com.dalvivik.locatea.Phone.SERVER;
import static com.dalvivik.locatea.Phone.command;
import static com.dalvivik.locatea.Phone.key;
import static com.dalvivik.locatea.Phone.select;
import static com.dalvivik.locatea.Phone.shown;
import static com.dalvivik.locatea.Phone.waitFor;
import static com.dalvivik.locatea.screens.MainScreen.banner;
import static com.dalvivik.locatea.screens.MainScreen.gps;
import static com.dalvivik.locatea.screens.MainScreen.message;
import static com.dalvivik.locatea.screens.MainScreen.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Log in/out, updates, messages, the banner and the log, against the stand-in tracking server.
 */
public class TrackingServerTest {

    /** A new LocateA with the login data given in Settings. */
    static LocateA startAs(String username, String password) throws Exception {
        // Phone.start ends any previous LocateA, so each test gets its own instance and an empty
        // record store.
        LocateA locateA = Phone.start();
        // The test relies on fields 0 and 1 of the Settings form being the username and password.
        command(LocateA.COMMAND_MENU_SETTINGS);
        ((TextField) ((Form) shown()).get(0)).setString(username);
        ((TextField) ((Form) shown()).get(1)).setString(password);
        command(LocateA.COMMAND_OK);
        return locateA;
    }

    @Test
    public void logInShowsOkOrIncorrectLoginAndLogOutShowsLoggedOut() throws Exception {
        LocateA locateA = startAs("1234", "5678");
        // The same menu command toggles: the first call logs in and the second logs out. Logging
        // out sets "Logged out" at once, with no wait.
        command(LocateA.COMMAND_MENU_LOG_IN_OUT);
        waitFor("the login", () -> "OK".equals(server(locateA._mainDisplay)));
        command(LocateA.COMMAND_MENU_LOG_IN_OUT);
        assertEquals("Logged out", server(locateA._mainDisplay));

        // Changing the stored password makes the server's password check fail, so it answers
        // login:ok=0, which the screen shows as "Incorrect login".
        locateA._locateAUser.setPassword("0000");
        command(LocateA.COMMAND_MENU_LOG_IN_OUT);
        waitFor("the refusal", () -> "Incorrect login".equals(server(locateA._mainDisplay)));
    }

    @Test
    public void logInWorksOverSsl() throws Exception {
        LocateA locateA = startAs("1234", "5678");
        command(LocateA.COMMAND_MENU_SETTINGS);
        ((ChoiceGroup) ((Form) shown()).get(6)).setSelectedIndex(0, true);
        command(LocateA.COMMAND_OK);
        // The SSL warning may be shown: the user leaves it and logs in.
        locateA.commandAction(LocateA.COMMAND_MENU_LOG_IN_OUT, locateA._mainDisplay);
        waitFor("the login", () -> "OK".equals(server(locateA._mainDisplay)));
        // The server prints "over https" only for an HttpsExchange, so this line proves the
        // request came in on port 443.
        assertEquals(true, SERVER.indexOf("status uid=1234 msg= over https -> login:ok=1") != -1);
    }

    @Test
    public void positionsAndStatusMessageReachTheServer() throws Exception {
        LocateA locateA = startAs("1234", "5678");
        command(LocateA.COMMAND_MENU_MESSAGING);
        // The first entry of the messaging list opens the TextBox for the status text.
        select(0);
        ((TextBox) shown()).setString("Out at the caf\u00E9");
        command(LocateA.COMMAND_OK);
        // In simulation mode the GPS line reads "OK - SIMULATION" once a fix arrives.
        locateA._locateAUser.setLocationMode(LocateA.LOCATION_MODE_SIMULATION);
        command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
        waitFor("a fix", () -> "OK - SIMULATION".equals(gps(locateA._mainDisplay)));

        // The test logs in only after a fix is held, so the update carries lat, which the server
        // prints as a position line.
        command(LocateA.COMMAND_MENU_LOG_IN_OUT);
        waitFor("the position at the server", () -> SERVER.indexOf("position uid=1234 lat=") != -1);
        waitFor("the status message at the server", () -> SERVER.indexOf("status uid=1234 msg=Out at the caf\u00E9 ") != -1);
    }

    @Test
    public void waitingMessageIsShown() throws Exception {
        // User 2000 has one waiting message in Phone's users file. The server adds msg=1 to its
        // reply and then sets the count back to 0.
        LocateA locateA = startAs("2000", "2222");
        command(LocateA.COMMAND_MENU_LOG_IN_OUT);
        waitFor("the message sign", () -> "Message waiting".equals(message(locateA._mainDisplay)));
    }

    @Test
    public void bannerShowsOnceLoggedInAndTheSelectKeyOpensItsLink() throws Exception {
        LocateA locateA = startAs("1234", "5678");
        command(LocateA.COMMAND_MENU_LOG_IN_OUT);
        waitFor("the banner", () -> "Track your fleet with LocateA".equals(banner(locateA._mainDisplay)));
        // The test sends -5 as the select key. The emulator logs the resulting platform request
        // with its URL, and Phone.EMULATOR collects that log.
        key(-5);
        waitFor("the link", () -> Phone.EMULATOR.indexOf("following URL: http://www.tracker.example/fleet/") != -1);

        locateA.commandAction(LocateA.COMMAND_MENU_LOG_IN_OUT, locateA._mainDisplay);
        // After logging out, the banner text is null.
        assertNull(banner(locateA._mainDisplay));
    }

    @Test
    public void submitOnlineSendsTheLog() throws Exception {
        LocateA locateA = startAs("1234", "5678");
        command(LocateA.COMMAND_MENU_EXTRA);
        // The first entry of the Extra menu leads to the screen where COMMAND_SUBMIT_ONLINE is
        // given.
        select(0);
        command(LocateA.COMMAND_SUBMIT_ONLINE);
        // The server prints "log uid=...:" followed by the log text, which is expected to begin
        // with an [INFO] entry.
        waitFor("the log at the server", () -> SERVER.indexOf("log uid=1234:\n[INFO]") != -1);
        waitFor("the confirmation", () -> shown() instanceof Alert && "Log submitted".equals(((Alert) shown()).getTitle()));
        // Once the confirmation alert appears, LocateA's recorded current displayable is the main
        // canvas again.
        assertSame(locateA._mainDisplay, locateA._currentDisplayable);
    }
}
