/*
 * Stores the application context of the activity passed to init in one static field, replacing any
 * earlier one.
 */
package app.galvero.core.storage;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the application context, taken from the main activity at start.
 */
public class ActivityUtils {
    private static Context appContext;

    public static void init(Activity activity) {
        appContext = activity.getApplicationContext();
    }
}
