/*
 * Drives LocateA end to end through the Phone helpers. The tests cover simulation tracking,
 * settings that survive an exit and a new start, the four extra-menu screens, the inbox needing
 * login data, the '3' keypad shortcut and the coordinate text format.
 */
package com.dalvivik.locatea;

import static com.dalvivik.locatea.Phone.command;
import static com.dalvivik.locatea.Phone.key;
import static com.dalvivik.locatea.Phone.select;
import static com.dalvivik.locatea.Phone.shown;
import static com.dalvivik.locatea.Phone.waitFor;
import static com.dalvivik.locatea.screens.MainScreen.coordinates;
import static com.dalvivik.locatea.screens.MainScreen.gps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvivik.locatea.screens.AboutForm;
import com.dalvivik.locatea.screens.MemoryNetForm;
import com.dalvivik.locatea.screens.NmeaCanvas;
import com.dalvivik.locatea.screens.SettingsForm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class LocateATest {

    @Test
    public void simulationModeShowsMovingCoordinatesUntilStopped() throws Exception {
        LocateA locateA = Phone.start();
        command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
        waitFor("a simulated fix", () -> "OK - SIMULATION".equals(gps(locateA._mainDisplay)));
        String first = coordinates(locateA._mainDisplay);
        // Only a change in the coordinate text proves that the simulated position moves.
        waitFor("the position to move", () -> !first.equals(coordinates(locateA._mainDisplay)));

        command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
        assertEquals("Stopped", gps(locateA._mainDisplay));
        assertNull(coordinates(locateA._mainDisplay));
    }

    @Test
    public void settingsAreShownAgainAfterExitAndNewStart() throws Exception {
        Phone.start();
        command(LocateA.COMMAND_MENU_SETTINGS);
        Form form = (Form) shown();
        ((TextField) form.get(0)).setString("1234");
        ((TextField) form.get(1)).setString("5678");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(5)).setSelectedIndex(0, true);
        // OK stores the form's values, and the exit ends the first run before the second start.
        command(LocateA.COMMAND_OK);
        command(LocateA.COMMAND_MENU_EXIT);

        // The second start passes false, and the assertions below read back the values stored
        // before the exit.
        Phone.start(false);
        command(LocateA.COMMAND_MENU_SETTINGS);
        SettingsForm settings = (SettingsForm) shown();
        assertEquals("1234", settings.getUsername());
        assertEquals("5678", settings.getPassword());
        // Choice 1 of the third item is expected to come back as LOCATION_MODE_JSR_82, and choice
        // 0 of the sixth item as keypad shortcuts turned on.
        assertEquals(LocateA.LOCATION_MODE_JSR_82, settings.getLocationMode());
        assertTrue(settings.useKeyShortcuts());
    }

    @Test
    public void extraMenuOpensLogMemoryNmeaAndAbout() throws Exception {
        Phone.start();
        // The screen types follow the extra menu's entry order. Back after each one lets the extra
        // command open the menu again.
        Class<?>[] screens = {Form.class, MemoryNetForm.class, NmeaCanvas.class, AboutForm.class};
        for (int i = 0; i < screens.length; i++) {
            command(LocateA.COMMAND_MENU_EXTRA);
            select(i);
            assertTrue(screens[i].isInstance(shown()));
            command(LocateA.COMMAND_BACK);
        }
    }

    @Test
    public void readMessagesOpensTheInboxOnlyWithLoginData() throws Exception {
        LocateA locateA = Phone.start();
        command(LocateA.COMMAND_MENU_MESSAGING);
        select(1);
        // Entry 1 of the messaging menu shows this alert while the username and password are
        // unset.
        assertEquals("Missing login data", ((Alert) shown()).getTitle());

        locateA._locateAUser.setUsername("1234");
        locateA._locateAUser.setPassword("5678");
        command(LocateA.COMMAND_MENU_MESSAGING);
        select(1);
        // Waits until Phone.EMULATOR contains the inbox address with the uid and pwd query values.
        waitFor("the inbox address", () -> Phone.EMULATOR.indexOf("Message/index.php?uid=1234&pwd=5678") != -1);
    }

    @Test
    public void keypadShortcutsWorkOnlyWhenChosen() throws Exception {
        LocateA locateA = Phone.start();
        // While shortcuts are off, '3' leaves the main screen shown. Once they are on, the same
        // key opens the settings.
        key('3');
        assertSame(locateA._mainDisplay, shown());

        locateA._locateAUser.setUseKeypadShortcuts(true);
        key('3');
        assertTrue(shown() instanceof SettingsForm);
    }

    @Test
    public void coordinatesShowHemispheresAndFiveDecimals() {
        // For 60.395434, the value is scaled and rounded to floor(6039543.4 + 0.5) = 6039543,
        // giving "60" and the five decimals "39543". For -151.2093, 15120930 % 100000 = 20930,
        // which becomes "20930" after the 100000 pad and substring(1).
        assertEquals("N 60.39543\u00B0 E 5.32588\u00B0", LocationUtil.getTranslatedCoordinates(60.395434, 5.32588));
        assertEquals("S 33.86880\u00B0 W 151.20930\u00B0", LocationUtil.getTranslatedCoordinates(-33.8688, -151.2093));
    }
}
