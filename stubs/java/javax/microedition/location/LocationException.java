/*
 * Stand-in for the phone's Location API (JSR 179), which MicroEmulator lacks: only the members
 * LocateA calls. Built into locatea-stubs.jar for the emulator, never into the MIDlet jar.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
