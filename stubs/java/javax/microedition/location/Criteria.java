/*
 * Stand-in for the phone's Location API (JSR 179), which MicroEmulator lacks: only the members
 * LocateA calls. Built into locatea-stubs.jar for the emulator, never into the MIDlet jar.
 */
package javax.microedition.location;

/** Criteria for choosing a provider; the stand-in has one provider and no criteria. */
public class Criteria {
}
