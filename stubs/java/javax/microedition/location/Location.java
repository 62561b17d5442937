/*
 * Stand-in for the phone's Location API (JSR 179), which MicroEmulator lacks: only the members
 * LocateA calls. Built into locatea-stubs.jar for the emulator, never into the MIDlet jar.
 */
package javax.microedition.location;

/** One fix: position, speed in m/s, course in degrees and the time it was taken. */
public class Location {

    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;

    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return true;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
