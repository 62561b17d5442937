/*
 * Tests JSR 82 tracking end to end on BlueCove's emulated Bluetooth. The class setup starts the
 * emulator server, gives LocateA's threads this thread's stack and runs the stub GPS device,
 * playing stubs/route.nmea, on a second emulated stack. The first test picks the device and its
 * GPS service through LocateA's lists and checks the fixes and satellites. It then stops tracking
 * and restarts through the "Last used unit" entry. The second test replaces the GPS with a
 * loopback socket server that closes each connection at once. It checks that, with reconnect off,
 * tracking stops after a single connection.
 */
package com.dalvivik.locatea;

import static com.dalvivik.locatea.Phone.command;
import static com.dalvivik.locatea.Phone.select;
import static com.dalvivik.locatea.Phone.shown;
import static com.dalvivik.locatea.Phone.waitFor;
import static com.dalvivik.locatea.screens.MainScreen.coordinates;
import static com.dalvivik.locatea.screens.MainScreen.gps;
import static org.junit.Assert.assertEquals;

import com.dalvivik.locatea.location.nmea.Nmea0183Parser;
import com.dalvivik.locatea.screens.Jsr82DeviceList;
import com.dalvivik.locatea.screens.Jsr82ServiceList;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.GpsDevice;

/**
 * Tracking over BlueCove's emulated Bluetooth stack, in this JVM, with the stand-in GPS device.
 */
public class BluetoothGpsTest {

    @BeforeClass
    public static void gpsDevice() throws Exception {
        // The in-process server has to run before any emulated stack is created.
        EmulatorTestsHelper.startInProcessServer();
        // LocateA's device is the stack of this thread and of every thread without one.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        // The GPS device gets its own emulated stack, so LocateA's search finds it as a separate
        // device. Checked exceptions from GpsDevice.main are rethrown unchecked.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                GpsDevice.main(new String[]{"stubs/route.nmea"});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * True only when the shown screen is of the given list class, has at least two entries and its
     * entry at index 1 equals the given text.
     */
    static boolean listShows(Class<?> list, String entry) throws Exception {
        return list.isInstance(shown()) && ((List) shown()).size() > 1 && entry.equals(((List) shown()).getString(1));
    }

    @Test
    public void gpsDeviceAndServiceAreListedAndTheirFixesShownAgainAsLastUsedUnit() throws Exception {
        LocateA locateA = Phone.start();
        // Sets the mode directly on the loaded user, bypassing the settings form.
        locateA._locateAUser.setLocationMode(LocateA.LOCATION_MODE_JSR_82);
        command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
        // A size above 1 means an entry exists at index 1, which select(1) then picks.
        waitFor("the GPS device", () -> Jsr82DeviceList.class.isInstance(shown()) && ((List) shown()).size() > 1);
        select(1);
        waitFor("its GPS service", () -> listShows(Jsr82ServiceList.class, "GPS"));
        // A second search on the same list shows the service once, at the position of its URL.
        Jsr82ServiceList services = (Jsr82ServiceList) shown();
        waitFor("the search to end", () -> "Select service".equals(services.getTitle()));
        services.bridge(null);
        waitFor("the second search to end", () -> "Select service".equals(services.getTitle()) && services.size() > 1);
        select(services.size() - 1);
        // Waits for GPS "OK" with coordinates starting "N 60.39", the latitude of the route's
        // fixes.
        waitFor("a fix", () -> "OK".equals(gps(locateA._mainDisplay)) && coordinates(locateA._mainDisplay).startsWith("N 60.39"));
        // Waits until the second element of the GSV data is a nine-entry String array.
        waitFor("the satellites", () -> ((String[]) Nmea0183Parser.getGsvData()[1]).length == 9);

        command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
        // The stopped thread closes its connection once its read returns, at the next sentence.
        Thread.sleep(2000);
        command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
        // After the stop and restart, the device list offers "Last used unit" at index 1.
        waitFor("the last used unit", () -> listShows(Jsr82DeviceList.class, "Last used unit"));
        select(1);
        waitFor("a fix again", () -> "OK".equals(gps(locateA._mainDisplay)) && coordinates(locateA._mainDisplay) != null);
    }

    @Test
    public void withoutReconnectTrackingStopsAtTheEndOfTheGpsStream() throws Exception {
        LocateA locateA = Phone.start();
        // Port 0 takes any free port on the loopback address. Closing the socket at the end of the
        // try makes accept throw, which ends the accepting thread.
        try (ServerSocket gps = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AtomicInteger connections = new AtomicInteger();
            new Thread(() -> {
                try {
                    while (true) {
                        // Each accepted connection is closed at once, so LocateA's stream ends
                        // immediately. The counter records how many connections arrived.
                        gps.accept().close();
                        connections.incrementAndGet();
                    }
                } catch (IOException closed) {
                    // The test is over.
                }
            }).start();
            locateA._locateAUser.setLocationMode(LocateA.LOCATION_MODE_JSR_82);
            locateA._locateAUser.setReconnect(false);
            // A socket URL as the last address makes "Last used unit" connect to the local server
            // instead of a Bluetooth device.
            locateA._locateAUser.setLastBTAddress("socket://127.0.0.1:" + gps.getLocalPort());
            command(LocateA.COMMAND_MENU_START_STOP_TRACKING);
            waitFor("the last used unit", () -> listShows(Jsr82DeviceList.class, "Last used unit"));
            select(1);
            waitFor("the stream to end", () -> connections.get() == 1 && "Stopped".equals(gps(locateA._mainDisplay)));
            // Waits one more second, so a reconnect attempt would have raised the count to 2
            // before the assertion.
            Thread.sleep(1000);
            assertEquals(1, connections.get());
        }
    }
}
