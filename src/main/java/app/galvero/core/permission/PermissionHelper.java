/*
 * Checks runtime permissions with checkSelfPermission, and the constructor asks for all the
 * missing ones in one request. checkPermissions later checks only the search set again, reports
 * the result to the callback and returns it. release drops the callback.
 */
package app.galvero.core.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Runtime permissions (API 23 and above). The constructor asks once, with request code 2560, for
 * whatever is missing: the search permissions (ACCESS_FINE_LOCATION, from API 31 also BLUETOOTH_SCAN
 * and BLUETOOTH_CONNECT) and READ_EXTERNAL_STORAGE for the local music. The activity gets
 * the answers in onRequestPermissionsResult.
 */
@TargetApi(23)
public class PermissionHelper {
    private static final int REQUEST_CODE = 2560;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.callback = callback;
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : searchPermissions()) {
            // Only permissions not yet granted go into the request.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // When nothing is missing, no request is made, so the activity gets no result callback in
        // that case.
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    private static String[] searchPermissions() {
        // Discovery needs the location for an app built for API 28; API 31 adds the Bluetooth two.
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * true when the device search may run; the callback is told the same.
     */
    public boolean checkPermissions(Activity activity) {
        boolean granted = true;
        for (String permission : searchPermissions()) {
            // &= keeps granted false once any single check fails; READ_EXTERNAL_STORAGE does not
            // count here.
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (callback != null) {
            callback.onPermissionResult(granted);
        }
        return granted;
    }

    public void release() {
        // After release, the check still returns its answer but tells no callback.
        callback = null;
    }
}
