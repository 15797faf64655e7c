/*
 * Callback for the search-permission result from PermissionHelper.
 */
package app.galvero.core.permission;

/**
 * Told by checkPermissions whether every permission the device search needs is granted.
 */
public interface PermissionCallback {

    public void onPermissionResult(boolean granted);
}
