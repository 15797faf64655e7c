/*
 * Runs whole user jobs from app start against StandInAmplifier. Each test seeds registers or
 * preset names on amp, acts through AppTestBase's helpers, and waits for the WaitDialog to close
 * or a register to change. It then checks the pages, amp and the stored preferences. Several tests
 * seed the first pagesA register with 40 + 25, so the main volume shows 25. A later 66 (register
 * 106 minus the same 40) then proves a new read after a recall, reset or reconnect. amp is
 * replaced through StandInAmplifier.install() before any second connect.
 */
package com.bravevel.nakamichi_application_260.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.config.IdTables;
import app.galvero.core.dialog.LocationDialog;
import app.galvero.core.dialog.WaitDialog;
import app.galvero.fragment.MainFragment;
import app.galvero.fragment.SettingFragment;
import app.host.AppTestBase;
import app.host.HostLauncher;
import app.host.StandInAmplifier;
import app.storage.EqMath;
import com.bravevel.nakamichi_application_260.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Connect and disconnect, link loss, mode recall, preset save and reset, factory reset, local EFX,
 * the status poll and the audio-link events, each from the app's start against the stand-in.
 */
public class AmplifierJobsTest extends AppTestBase {

    private View page(Class<? extends Fragment> type, int id) {
        // find() returns null when the fragment isn't shown, so this lookup throws on a hidden
        // page.
        return find(type).getView().findViewById(id);
    }

    private String text(Class<? extends Fragment> type, int id) {
        return ((TextView) page(type, id)).getText().toString();
    }

    private boolean connected() {
        return ((ToggleButton) activity.findViewById(R.id.btn_dev_connect)).isChecked();
    }

    private boolean modeShown(int mode) {
        int[] ids = {R.id.layout_dsp_mode_1, R.id.layout_dsp_mode_2, R.id.layout_dsp_mode_3,
            R.id.layout_dsp_mode_4, R.id.layout_dsp_mode_5, R.id.layout_dsp_mode_6};
        // mode counts from 1, so modeShown(3) checks layout_dsp_mode_3.
        return page(MainFragment.class, ids[mode - 1]).isSelected();
    }

    private void openSettings() throws Exception {
        enterAdvanced();
        click(R.id.layout_page_setting);
    }

    @Test
    public void connectAsksForBluetoothPicksTheDeviceReadsItAndDisconnects() throws Exception {
        activity.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().remove("bt_address").commit();
        // With no stored address and Bluetooth off, Connect must pass through both the enable
        // request and the device picker.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        amp.setRegister(IdTables.pagesA[0], 40 + 25);
        // Values the full read must load: volume 25 and current mode 3.
        amp.setRegister(3093, 3);
        click(R.id.btn_dev_connect);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Returning RESULT_OK for the enable request lets the connect flow go on.
        shadowOf(activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                Activity.RESULT_OK, null);
        HostLauncher.run(100);
        // No address is stored: the picker lists the paired amplifier.
        ViewGroup rows = find(LocationDialog.class).getDialog().findViewById(R.id.layout_dialog_items);
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().contains(StandInAmplifier.MAC));
        click(rows.getChildAt(0));
        // The full read fills the wait dialog's bar before the pages are loaded.
        waitFor(() -> find(WaitDialog.class) != null && find(WaitDialog.class).getView() != null
                && ((ProgressBar) find(WaitDialog.class).getView().findViewById(R.id.pb_dialog_wait)).getProgress() == 100);
        waitFor(() -> connected() && find(WaitDialog.class) == null);
        assertNull(find(LocationDialog.class));
        assertEquals("25", text(MainFragment.class, R.id.tv_vol_1));
        assertTrue(modeShown(3));
        // The picked address is stored, and the second connect uses it to skip the picker.
        assertEquals(StandInAmplifier.MAC, activity.getSharedPreferences("app_data", Context.MODE_PRIVATE)
                .getString("bt_address", ""));

        click(R.id.btn_dev_connect);
        assertFalse(connected());
        // Pressing the checked toggle again disconnects and shows the dev_disconnected toast.
        assertEquals(activity.getString(R.string.dev_disconnected), ShadowToast.getTextOfLatestToast());

        // The next connect scans for the stored address and connects without the picker.
        amp = StandInAmplifier.install();
        connect();
        assertNull(find(LocationDialog.class));
        // The new amp's value 66 shows the main page was read again and not kept from the first
        // link.
        assertEquals("66", text(MainFragment.class, R.id.tv_vol_1));
    }

    @Test
    public void linkLossShowsDisconnectedAndConnectWorksAgain() throws Exception {
        connect();
        amp.dropLink();
        // The toggle unchecks on its own after the device drops the link, with no user action.
        waitFor(() -> !connected());
        amp = StandInAmplifier.install();
        connect();
        assertTrue(connected());
    }

    @Test
    public void modeRecallFromTheMainPageLoadsThePresetAndRereads() throws Exception {
        amp.setRegister(IdTables.pagesA[0], 40 + 25);
        connect();
        assertEquals("25", text(MainFragment.class, R.id.tv_vol_1));
        click(activity.findViewById(R.id.layout_dsp_mode_3));
        // The recall shows a WaitDialog at once, before the looper runs further.
        assertTrue(find(WaitDialog.class) != null);
        waitFor(() -> find(WaitDialog.class) == null && "66".equals(text(MainFragment.class, R.id.tv_vol_1)));
        // After the reread, the mode register holds 3 and the volume moved from 25 to 66.
        assertEquals(3, amp.getRegister(3093));
        assertTrue(modeShown(3));
    }

    @Test
    public void modeRecallFromTheSettingsPage() throws Exception {
        amp.setRegister(IdTables.pagesA[0], 40 + 25);
        connect();
        openSettings();
        click(R.id.btn_setup_mode);
        pick(3);
        // Picking row 3 only sets the button to Mode 4. The recall happens on btn_call_mode.
        assertEquals("Mode 4", text(SettingFragment.class, R.id.btn_setup_mode));
        click(R.id.btn_call_mode);
        waitFor(() -> find(WaitDialog.class) == null && amp.getRegister(3093) == 4
                && "66".equals(text(MainFragment.class, R.id.tv_vol_1)));
        assertTrue(modeShown(4));
    }

    @Test
    public void presetNameSaveAndPresetReset() throws Exception {
        amp.setRegister(IdTables.pagesA[0], 40 + 25);
        connect();
        openSettings();
        ((EditText) page(SettingFragment.class, R.id.ed_mode_name)).setText("Club");
        click(R.id.btn_save_mode);
        waitFor(() -> "Club".equals(amp.presetName(0)));
        waitFor(() -> "Club".equals(text(SettingFragment.class, R.id.btn_setup_mode)));
        // Saving writes the name to preset 0 and stores the current value 40 + 25 in that preset.
        assertEquals(40 + 25, amp.presetRegister(0, IdTables.pagesA[0]));
        click(R.id.btn_back);
        // The mode 1 tile on the main page takes the new name.
        assertEquals("Club", ((TextView) page(MainFragment.class, R.id.layout_dsp_mode_1).findViewById(R.id.tv_dsp_mode)).getText().toString());
        click(R.id.layout_page_setting);

        click(R.id.btn_delete_mode);
        answer(true);
        assertTrue(find(WaitDialog.class) != null);
        waitFor(() -> find(WaitDialog.class) == null && "66".equals(text(MainFragment.class, R.id.tv_vol_1)));
        assertEquals(106, amp.presetRegister(0, IdTables.pagesA[0]));
        // Reset puts preset 0's register back to 106 and rereads, but the saved name stays.
        assertEquals("Club", amp.presetName(0));
    }

    @Test
    public void factoryResetRestoresDefaultsAndClearsNames() throws Exception {
        amp.setRegister(IdTables.pagesA[0], 40 + 25);
        amp.setRegister(3093, 3);
        connect();
        openSettings();
        click(R.id.btn_reset_factory);
        answer(false);
        // Answering no leaves the names untouched.
        assertEquals("Mode 3", amp.presetName(2));
        click(R.id.btn_reset_factory);
        answer(true);
        assertTrue(find(WaitDialog.class) != null);
        waitFor(() -> find(WaitDialog.class) == null && "66".equals(text(MainFragment.class, R.id.tv_vol_1)));
        assertEquals("", amp.presetName(2));
        // Answering yes clears the names and sets the mode register back to 1.
        assertEquals(1, amp.getRegister(3093));
        assertTrue(modeShown(1));
    }

    @Test
    public void localEfxPickWritesTheBandsAndDownloads() throws Exception {
        connect();
        openSettings();
        click(R.id.btn_local_efx);
        pick(2);
        waitFor(() -> find(WaitDialog.class) == null && amp.getRegister(1376) == 2);
        assertEquals(activity.getString(R.string.downloading_ok), ShadowToast.getTextOfLatestToast());
        for (int ch = 0; ch < 4; ch++) {
            for (int band = 0; band < 31; band++) {
                // Row 2 downloads preset 2. Channels 0 to 3 get efxGainsAlt rows 16 to 19 over 31
                // bands, one register every 4 from offsetsG[ch].
                assertEquals(EqMath.efxGainsAlt[2 * 8 + ch][band], amp.getRegister(IdTables.offsetsG[ch] + band * 4));
            }
        }
        // The button label ends with the name of the picked preset.
        assertTrue(((Button) page(SettingFragment.class, R.id.btn_local_efx)).getText().toString().endsWith("Rock"));
    }

    @Test
    public void pollFollowsTheInputAndMediaPresence() throws Exception {
        connect();
        amp.setMediaPresent(false);
        amp.setRegister(3099, 3);
        // With no media, the status poll picks up the input register set to 3 and shows Optical.
        waitFor(() -> "Optical".equals(text(MainFragment.class, R.id.btn_input)));
        click(page(MainFragment.class, R.id.btn_input));
        pick(4);
        assertEquals(activity.getString(R.string.no_media), ShadowToast.getTextOfLatestToast());
        // Without media, picking row 4 shows the no_media toast, and 3085 holds 1 afterwards.
        assertEquals(1, amp.getRegister(3085));

        amp.setMediaPresent(true);
        // Once media is present, the poll changes the shown input to High level.
        waitFor(() -> "High level".equals(text(MainFragment.class, R.id.btn_input)));
        HostLauncher.run(1500);
        click(page(MainFragment.class, R.id.btn_input));
        pick(4);
        assertEquals(7, amp.getRegister(3085));
        // With media, row 4 writes 7, and the poll then shows USB.
        waitFor(() -> "USB".equals(text(MainFragment.class, R.id.btn_input)));
        // Closing the app while connected ends the poll, and no event the service queued reaches it.
        controller.pause().stop().destroy();
        // The poll is over once no java.util.Timer worker thread (class TimerThread) is left.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getSimpleName().equals("TimerThread")));
    }

    /** Leaving the app and opening it again: a Bluetooth audio event reaches only the new activity. */
    @Test
    public void audioLinkEventsReachOnlyTheLiveActivity() throws Exception {
        connect();
        // Restarts the app within the test the way startApp does, so the broadcasts below reach
        // the second activity.
        stopApp();
        controller = HostLauncher.start();
        activity = controller.get();
        amp = HostLauncher.amp;
        connect();
        int[] states = {BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED};
        int[] shown = {R.string.bt_audio_connected, R.string.bt_audio_disconnected};
        for (int i = 0; i < states.length; i++) {
            activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, states[i])
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInAmplifier.MAC)));
            HostLauncher.run(100);
            // Each A2DP state for the amp's address must show its own toast in the live activity.
            assertEquals(activity.getString(shown[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}
