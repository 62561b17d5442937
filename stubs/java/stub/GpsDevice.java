/*
 * Stand-in for a Bluetooth GPS receiver: a device of BlueCove's emulated Bluetooth stack that
 * offers a serial port service named GPS. Not part of the MIDlet.
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Usage: GpsDevice NMEA_FILE, in a JVM started with -Dbluecove.stack=emulator. It is discoverable
 * (GIAC) and sends each client the lines of the file (but those starting with #), CR LF after
 * each, waiting a second before every $GPRMC sentence, and from the top again at the end.
 */
public class GpsDevice {

    public static void main(String[] args) throws Exception {
        final List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.US_ASCII);
        lines.removeIf(line -> line.startsWith("#"));
        LocalDevice localDevice = LocalDevice.getLocalDevice();
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
        System.out.println("GPS device " + localDevice.getBluetoothAddress() + " offers service GPS");
        while (true) {
            final StreamConnection connection = notifier.acceptAndOpen();
            System.out.println("GPS client connected");
            new Thread(() -> send(connection, lines)).start();
        }
    }

    private static void send(StreamConnection connection, List<String> lines) {
        try (OutputStream out = connection.openOutputStream()) {
            while (true) {
                for (String line : lines) {
                    if (line.startsWith("$GPRMC")) {
                        Thread.sleep(1000);
                    }
                    out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("GPS client gone: " + e);
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
