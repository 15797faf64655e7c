/*
 * isEnabled always returns false, and logEvent discards its arguments.
 */
package app.storage;

public class DebugFlags {

    public static void logEvent(String category, String message) {
        isEnabled();
    }

    public static boolean isEnabled() {
        return false;
    }
}
