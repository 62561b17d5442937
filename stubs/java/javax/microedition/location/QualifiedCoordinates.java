/*
 * Stand-in for the phone's Location API (JSR 179), which MicroEmulator lacks: only the members
 * LocateA calls. Built into locatea-stubs.jar for the emulator, never into the MIDlet jar.
 */
package javax.microedition.location;

public class QualifiedCoordinates {

    private final double latitude;
    private final double longitude;

    QualifiedCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
