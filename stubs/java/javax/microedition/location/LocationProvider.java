/*
 * Stand-in for the phone's Location API (JSR 179), which MicroEmulator lacks: only the members
 * LocateA calls. Built into locatea-stubs.jar for the emulator, never into the MIDlet jar.
 */
package javax.microedition.location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Replays the fixes of the file named by the system property location.fixes, one a second: each
 * line "latitude,longitude,speed,course" (speed in m/s; blank lines and lines starting with #
 * are passed over). When the file ends it reports TEMPORARILY_UNAVAILABLE. Without the property
 * there is no provider.
 */
public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final List<String[]> fixes;
    private Thread replay;

    private LocationProvider(List<String[]> fixes) {
        this.fixes = fixes;
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String file = System.getProperty("location.fixes");
        if (file == null) {
            return null;
        }
        List<String[]> fixes = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    fixes.add(line.trim().split("\\s*,\\s*"));
                }
            }
        } catch (IOException e) {
            throw new LocationException("Cannot read fixes file " + file + ": " + e);
        }
        return new LocationProvider(fixes);
    }

    /** A new listener starts the replay from the first fix; null stops it. */
    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        if (replay != null) {
            replay.interrupt();
            replay = null;
        }
        if (listener == null) {
            return;
        }
        replay = new Thread(() -> {
            try {
                for (String[] fix : fixes) {
                    Thread.sleep(1000);
                    QualifiedCoordinates coordinates = new QualifiedCoordinates(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
                    Location location = new Location(coordinates, Float.parseFloat(fix[2]), Float.parseFloat(fix[3]), System.currentTimeMillis());
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    listener.locationUpdated(this, location);
                }
                Thread.sleep(1000);
                listener.providerStateChanged(this, TEMPORARILY_UNAVAILABLE);
            } catch (InterruptedException e) {
                // Stopped by setLocationListener.
            }
        }, "location-replay");
        replay.setDaemon(true);
        replay.start();
    }
}
