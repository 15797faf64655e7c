/*
 * Fills a list with Bluetooth devices and reports the tapped address to its listener. showState
 * runs when the view is built and again when setPermissionState arrives. With permission, it
 * registers an ACTION_FOUND receiver on the constructor's context, adds the bonded devices and
 * starts discovery; the searching flag makes this happen once per view. addDevice is the only path
 * that adds rows, and it skips repeated addresses. onDestroyView stops the search and forgets the
 * addresses, so a rebuilt view lists every device again.
 */
package app.galvero.core.dialog;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.bravevel.nakamichi_application_260.R;

/**
 * Device picker, shown when no device address is stored. It lists the paired devices and those
 * found by its own discovery, once per address; a tap reports the address. Without the
 * permissions it only shows a hint and searches as soon as setPermissionState reports them.
 */
@SuppressLint("ValidFragment")
public class LocationDialog extends DialogFragment {
    /**
     * Context passed in at construction, used to register and unregister the discovery receiver.
     */
    private Context context;
    private LocationDialogListener listener;
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Stays true where the host never reports it (below API 23, where nothing is asked at run time).
     */
    private boolean permissionGranted = true;
    private boolean searching;
    /**
     * Addresses already shown in the current view, used to drop repeats.
     */
    private ArrayList<String> addresses = new ArrayList<>();
    private TextView hintView;
    private LinearLayout deviceLayout;

    private BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each device found by discovery goes through the same duplicate check as the paired
            // ones.
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_dialog_location) {
                if (listener != null) {
                    listener.onOpenLocationSettings();
                }
            } else {
                // Every other button closes the dialog.
                dismiss();
            }
        }
    };

    public LocationDialog(Context context) {
        super();
        this.context = context;
    }

    public void setListener(LocationDialogListener listener) {
        this.listener = listener;
    }

    public void setPermissionState(boolean granted) {
        permissionGranted = granted;
        // With no view yet, the state is only stored, and onCreateView applies it.
        if (deviceLayout != null) {
            showState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_location, container, false);
        hintView = (TextView) view.findViewById(R.id.tv_dialog_hint);
        deviceLayout = (LinearLayout) view.findViewById(R.id.layout_dialog_items);
        view.findViewById(R.id.btn_dialog_location).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(clickListener);
        showState();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The receiver is registered only while searching is true, so unregistering is tied to the
        // same flag.
        if (searching) {
            searching = false;
            context.unregisterReceiver(foundReceiver);
            adapter.cancelDiscovery();
        }
        // Cleared because the rows go away with the view.
        addresses.clear();
        hintView = null;
        deviceLayout = null;
        super.onDestroyView();
    }

    private void showState() {
        hintView.setVisibility(permissionGranted ? View.GONE : View.VISIBLE);
        // Paired devices come first; discovery reports the others one by one.
        if (permissionGranted && !searching) {
            searching = true;
            context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addDevice(device);
            }
            // Discovery keeps going until cancelDiscovery in onDestroyView.
            adapter.startDiscovery();
        }
    }

    private void addDevice(BluetoothDevice device) {
        // No row can be added once the view is gone, and a device reported both by the paired list
        // and by discovery appears only once.
        if (device == null || deviceLayout == null || addresses.contains(device.getAddress())) {
            return;
        }
        final String address = device.getAddress();
        addresses.add(address);
        TextView item = (TextView) LayoutInflater.from(deviceLayout.getContext())
                .inflate(R.layout.dialog_list_item, deviceLayout, false);
        // A device without a name shows only its address.
        item.setText(device.getName() != null ? device.getName() + "\n" + address : address);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeviceSelected(address);
                }
            }
        });
        deviceLayout.addView(item);
    }
}
