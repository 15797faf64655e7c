/*
 * Tracks whether the A2DP link to one remote address is up and passes changes to a listener. Two
 * sources feed setState and the connected flag: the connection-state broadcast, filtered to the
 * stored address, and readState, which asks the A2DP proxy. The proxy arrives asynchronously after
 * construction. Until onServiceConnected runs, readState reports disconnected and setAddress
 * leaves connected false; the proxy callback then works the flag out again.
 */
package app.galvero.core.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Follows the A2DP link to the device whose address setAddress gave. The A2DP state broadcast
 * raises the listener; the profile proxy reads the current state. Apps cannot open or close an
 * A2DP link through the public API, so connect only reports what the system has, and disconnect
 * only marks a connected link as gone for this app.
 */
public class AudioA2dpManager {
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothA2dp a2dp;
    private AudioA2dpListener listener;
    private String address;
    private boolean connected;

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // equalsIgnoreCase returns false for a null address, so broadcasts are ignored until
            // setAddress runs.
            if (device != null && device.getAddress().equalsIgnoreCase(address)) {
                // A missing state extra is read as disconnected.
                setState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
            }
        }
    };

    public AudioA2dpManager(Context context) {
        // Registered once on the application context; the activity drops its listener when it is
        // destroyed, so a later broadcast reaches no destroyed activity.
        context = context.getApplicationContext();
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        if (adapter != null) {
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    a2dp = (BluetoothA2dp) proxy;
                    // Worked out again here, because a setAddress made before the proxy existed
                    // could only see disconnected.
                    connected = readState() == BluetoothProfile.STATE_CONNECTED;
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    a2dp = null;
                }
            }, BluetoothProfile.A2DP);
        }
    }

    public void setListener(AudioA2dpListener listener) {
        this.listener = listener;
    }

    public void setAddress(String address) {
        this.address = address;
        // Reads the link state for the new address without calling the listener.
        connected = readState() == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Reports connecting, then connected at once if the system already holds the link; otherwise
     * the state broadcast tells when the system connects it.
     */
    public void connect() {
        // Connecting leaves the connected flag alone; it only calls onConnecting.
        setState(BluetoothProfile.STATE_CONNECTING);
        if (readState() == BluetoothProfile.STATE_CONNECTED) {
            setState(BluetoothProfile.STATE_CONNECTED);
        }
    }

    public void disconnect() {
        // Only a link that this object counts as connected is reported as dropped, so repeated
        // calls raise onDisconnected once.
        if (connected) {
            setState(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * STATE_DISCONNECTED when the proxy, the address or the permission is missing.
     */
    private int readState() {
        try {
            if (a2dp != null && address != null) {
                return a2dp.getConnectionState(adapter.getRemoteDevice(address));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Maps profile states to callbacks; any other state, such as disconnecting, changes nothing
     * and calls nothing.
     */
    private void setState(int state) {
        if (state == BluetoothProfile.STATE_CONNECTING) {
            if (listener != null) {
                listener.onConnecting();
            }
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            if (listener != null) {
                listener.onConnected();
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }
}
