/*
 * Hosts the pages of a device control app and connects them to a Bluetooth service and a local
 * audio service, which are bound in onCreate and handed to the pages once connected. Each page
 * listener turns a user change into an address/value write through btService.setParam, and each
 * BTServiceListener callback updates the pages from what the service reports. Connecting runs from
 * the title bar through enableBluetooth, a scan or the location dialog, startBTService, a full
 * parameter read and onParamsLoaded, which starts a one-second TimerThread. That thread only posts
 * messages to the main-thread handler, where timerReadRoutine polls the input source, the music
 * player list and pending list refreshes. Pages are shown or hidden by switchUI from currentPage
 * and previousPage, where 6 is the main page and 0 to 5 are sub-pages.
 */
package com.bravevel.nakamichi_application_260.activity;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import app.galvero.core.permission.PermissionCallback;
import app.galvero.core.permission.PermissionHelper;
import app.dialog.ListDialog;
import app.dialog.ListDialogListener;
import app.galvero.core.dialog.LocationDialog;
import app.galvero.core.dialog.LocationDialogListener;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogListener;
import app.galvero.core.dialog.WaitDialog;
import app.galvero.core.audio.AudioA2dpListener;
import app.galvero.core.audio.AudioA2dpManager;
import app.galvero.fragment.BluetoothCallback;
import app.galvero.fragment.EqualizerFragment;
import app.galvero.fragment.GeneralPage;
import app.galvero.fragment.MainController;
import app.galvero.fragment.MainFragment;
import app.galvero.fragment.MixerFragment;
import app.galvero.fragment.MixerListener;
import app.galvero.fragment.OutputFragment;
import app.galvero.fragment.PanelListener;
import app.galvero.fragment.ParamSink;
import app.galvero.fragment.SettingFragment;
import app.galvero.fragment.TitleBarFragment;
import app.galvero.fragment.TitleBarListener;
import app.galvero.fragment.ValueListener;
import app.musicplayer.MusicPlayerPage;
import app.musicplayer.MusicPlayerPageListener;
import app.config.IdTables;
import app.config.NumericConstants;
import app.galvero.core.storage.ActivityUtils;
import app.storage.DebugFlags;
import app.storage.EqMath;
import app.storage.PrefsUtil;
import app.storage.ToastHelper;

import com.tencent.bugly.crashreport.CrashReport;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.music.AudioPlayService;
import com.bravevel.nakamichi_application_260.service.BTService;
import com.bravevel.nakamichi_application_260.service.BTServiceListener;
import com.bravevel.nakamichi_application_260.service.ChannelInfo;
import com.bravevel.nakamichi_application_260.service.MusicFileOperator;
import com.bravevel.nakamichi_application_260.service.MusicFolderInfo;
import com.bravevel.nakamichi_application_260.service.MusicTrackInfo;

/**
 * Most listeners below call btService without a null check, so they depend on BtConnector having
 * bound the service, which happens after onCreate returns. All of them share the page and media
 * fields that follow.
 */
public class MainActivity extends FragmentActivity {

    // Handler message that triggers one periodic read cycle
    private static final int MSG_TIMER_READ = 0;

    /**
     * The title bar stays visible on every page. switchUI only hides its title on the equalizer
     * page and shows or hides its back button.
     */
    private TitleBarFragment titleBarFragment;
    /**
     * The main page, index 6 in currentPage. It is visible whenever no sub-page is shown.
     */
    private MainFragment mainFragment;

    /**
     * Sub-pages 0 to 5 in currentPage, in field order: output, general, equalizer, setting, mixer
     * and music player. All of them are added once in onCreate and then only shown or hidden.
     */
    private OutputFragment outputFragment;
    private GeneralPage generalPage;
    private EqualizerFragment equalizerFragment;
    private SettingFragment settingFragment;
    private MixerFragment mixerFragment;
    private MusicPlayerPage musicPlayerPage;


    /**
     * currentPage is the page to show and previousPage the one now shown. switchUI uses the pair
     * to choose which fragment to hide, then sets previousPage equal to currentPage. Both start at
     * 6, so the first switchUI call takes the branch that hides every sub-page.
     */
    private int currentPage = 6;
    private int previousPage = 6;

    /**
     * Set by the service connections and cleared to null when the system reports the service gone.
     * Until then, any listener that touches btService will fail.
     */
    private BTService btService;
    private AudioPlayService audioService;


    /**
     * Shows short text messages. Created in onCreate before any service callback can arrive.
     */
    private ToastHelper toastHelper;

    /**
     * Only created on API 23 and above, so it stays null on older devices. Every use is guarded by
     * the same SDK check or by a null check.
     */
    private PermissionHelper permissionHelper;

    /**
     * The dialogs are created lazily and reset to null on dismiss, so each show after a dismiss
     * builds a fresh instance.
     */
    private LocationDialog locationDialog;
    private WaitDialog waitDialog;

    private ListDialog listDialog;
    private MessageDialog messageDialog;

    /**
     * Input source number, taken from the low four bits read at address 3099. Value 2 drives the
     * A2DP audio link and value 7 drives the media player lists. lastInputSource holds the value
     * already acted on, so change handling runs once per switch.
     */
    private int inputSource = 2;
    private int lastInputSource = 2;


    /**
     * Mode number as shown in the pages, from 1 to 6. The service receives callMode - 1, and
     * onParamsLoaded replaces a read value of 0 or above 6 with 1.
     */
    private int callMode = 1;

    /**
     * Written on the main thread and read by TimerThread in its loop condition, hence volatile.
     * Clearing it is the only way the loop is stopped.
     */
    private volatile boolean timerRunning;

    /**
     * Identifies the current timer thread. An older thread that sees a different instance here
     * leaves its loop even if timerRunning was set true again.
     */
    private volatile TimerThread timerThread;



    /**
     * Counts timer ticks spent in the folder list while media plays. checkMediaPlayer opens the
     * playing folder's track list after more than 5 ticks, and user activity resets the count to
     * 0.
     */
    private int refreshCounter;

    /**
     * Mirrors btService.hasMedia as last seen by checkPlayDevice or onParamsLoaded. Media-list
     * callbacks ignore their events while it is false.
     */
    private boolean mediaAvailable = false;

    /**
     * True once the folder and track tables are complete, either after a full device reload
     * (onMusicPlayerReloadOver) or after recovery from storage. Disconnecting or losing media
     * resets it.
     */
    private boolean folderInfoLoaded = false;


    /**
     * Set when media first appears. checkPlayDevice counts mediaPollCount up on each status update
     * and raises refreshPending on the third one, giving the device time before the lists are
     * requested.
     */
    private boolean mediaPending;


    private int mediaPollCount;


    /**
     * Folder whose tracks the track list shows. Track positions in the list are absolute track
     * indexes minus this folder's track start index.
     */
    private int folderIndex;

    /**
     * Cluster of the track the device reports as playing. It is the key used to find the playing
     * folder and track and to mark the list selection. It is reset to 0 in onParamsLoaded and only
     * replaced by a positive, different value.
     */
    private int trackCluster;


    /**
     * Track number and total as reported by the device. The display caps the total at 3000, and
     * the wrap logic in onPlayControl and onPlayTimeUpdate uses currentTrackNo when the cluster
     * has no known index.
     */
    private int currentTrackNo;

    /**
     * Position of the chosen track within the shown folder, not an absolute track index.
     */
    private int selectedTrackIndex;

    private int trackTotal;

    /**
     * True between onStop and onResume. While it is set, showWaitDialog does nothing, so no dialog
     * fragment is shown on a stopped activity.
     */
    private boolean paused;

    private AudioA2dpManager audioA2dpManager;

    /**
     * Owns the BTService binding and the saved device address. AudioConnector owns the
     * AudioPlayService binding.
     */
    private BtConnector btConnector;

    private AudioConnector audioConnector;


    /**
     * Built during activity construction on the main thread, so it uses the main looper. Timer
     * messages and every postDelayed runnable below therefore run on the main thread, one at a
     * time.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMER_READ:
                    // Each timer message triggers exactly one polling pass. The pass is skipped
                    // inside timerReadRoutine while the device is disconnected.
                    timerReadRoutine();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Requests that the music lists be reloaded on the next timer tick. checkRefresh clears it on
     * every tick, even when the current page or input makes it do nothing else.
     */
    private boolean refreshPending;
    /**
     * The permission result is ignored here. Storage permission is handled in
     * onRequestPermissionsResult instead.
     */
    PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionResult(boolean result) {
        }
    };

    TitleBarListener titleBarListener = new TitleBarListener() {
        @Override
        public void onButtonAction(int buttonId, boolean checked) {
            // Button 0 is back, 1 connects or disconnects depending on checked, and 2 opens the
            // input list.
            if (buttonId == 1) {
                if (checked) {
                    // Starts the connect flow: either the enable-Bluetooth request, a scan or the
                    // location dialog. The title bar is shown as disconnected until onParamsLoaded
                    // marks it connected.
                    btConnector.enableBluetooth();
                    titleBarFragment.setConnected(false);
                } else {
                    // Disconnects at once and updates both connection indicators without waiting
                    // for onDeviceDisconnected.
                    btService.disconnect();
                    toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.dev_disconnected));
                    titleBarFragment.setConnected(false);
                    musicPlayerPage.setConnected(false);
                }

            } else if (buttonId == 0) {
                MainActivity.this.onBack();
            } else if (buttonId == 2) {
                MainActivity.this.showInputDialog();
            }
        }
    };

    ValueListener valueListener = new ValueListener() {
        @Override
        public void onValueReset() {
            // Walks all 10 channel slots. Unlinked slots are skipped, and direction 1 copies the
            // first channel into the second while direction 2 copies the second into the first;
            // any other direction leaves the pair untouched.
            for (int i = 0; i < 10; ++i) {
                ChannelInfo channelInfo = MainActivity.this.btService.getChannelInfo(i);
                if (!channelInfo.isLinked()) continue;
                int firstChannel = channelInfo.getFirstChannel();
                int secondChannel = channelInfo.getSecondChannel();
                // getLinkDirection is static on ChannelInfo, so every linked pair in this loop
                // gets the same direction.
                int linkDirection = ChannelInfo.getLinkDirection();
                if (linkDirection == 1) {
                    MainActivity.this.syncChannels(firstChannel, secondChannel);
                    continue;
                }
                if (linkDirection != 2) continue;
                MainActivity.this.syncChannels(secondChannel, firstChannel);
            }
        }

        @Override
        public void onValueChanged(int address, int value) {
            DebugFlags.logEvent("MainActivity", "General Control - Addr: " + address + " Dat: " + value);
            // Writes go straight to the device through setParam. The page is responsible for the
            // address and the encoding of value.
            MainActivity.this.btService.setParam(address, value);
        }
    };


    ParamSink paramSink = new ParamSink() {
        @Override
        public void flush()
        {
            // Same linked-pair copy as valueListener.onValueReset, triggered from the output page
            // instead.
            for (int i = 0; i < 10; ++i) {
                ChannelInfo channelInfo = MainActivity.this.btService.getChannelInfo(i);
                if (!channelInfo.isLinked()) continue;
                int firstChannel = channelInfo.getFirstChannel();
                int secondChannel = channelInfo.getSecondChannel();
                int linkDirection = ChannelInfo.getLinkDirection();
                if (linkDirection == 1) {
                    MainActivity.this.syncChannels(firstChannel, secondChannel);
                    continue;
                }
                if (linkDirection != 2) continue;
                MainActivity.this.syncChannels(secondChannel, firstChannel);
            }

        }

        @Override
        public void writeParam(int address, int value) {
            DebugFlags.logEvent("MainActivity", "Output Control - Addr: " + address + " Dat: " + value);
            MainActivity.this.btService.setParam(address, value);
        }
    };

    PanelListener panelListener = new PanelListener() {

        @Override
        public void onBack() {
            MainActivity.this.onBack();
        }

        @Override
        public void writeValue(int address, int value) {
            DebugFlags.logEvent("MainActivity", "EQ Control - Addr: " + address + " Dat: " + value);
            MainActivity.this.btService.setParam(address, value);
        }
    };

    /**
     * Installed on the setting page through setDspController. Several callbacks here use the
     * device's parameter stream, and the sync callbacks keep the output, general and equalizer
     * pages in step.
     */
    BluetoothCallback bluetoothCallback = new BluetoothCallback() {
        @Override
        public void onVolumeChanged(int preset) {
            if (MainActivity.this.btService.isConnected()) {
                // & binds tighter than |, so only the low byte of preset is kept: preset = 3 gives
                // 0xB503 and preset = 0x1FF gives 0xB5FF.
                MainActivity.this.btService.setParam(3097, 0xB500 | preset & 0xFF);
                // The timer stops first so no poll runs while the device changes its state. The
                // timer is only restarted by onParamsLoaded, which the re-read leads to after 3
                // seconds.
                MainActivity.this.timerReadThreadStop();
                MainActivity.this.showWaitDialog(MainActivity.this.getResources().getString(R.string.reset_preset_ing));
                MainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.dismissWaitDialog();
                        MainActivity.this.readAllParams(true);
                    }
                }, 3000L);
            } else {
                MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void onDataReceived(int preset, byte[] name) {
            if (MainActivity.this.btService.isConnected()) {
                // The callback counts presets from 1 and the service from 0. For example, preset 1
                // is sent as slot 0.
                MainActivity.this.btService.sendPresetData(preset - 1, name);
            } else {
                MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void onConnected() {
            if (MainActivity.this.btService.isConnected()) {
                // Same sequence as onVolumeChanged but with a fixed value. The link state of the
                // output and general pages is cleared before the wait, and the device gets 5
                // seconds instead of 3 before everything is read again.
                MainActivity.this.btService.setParam(3097, 0xA5A6);
                MainActivity.this.timerReadThreadStop();
                MainActivity.this.outputFragment.resetLink();
                MainActivity.this.generalPage.resetDefaults();
                MainActivity.this.showWaitDialog(MainActivity.this.getResources().getString(R.string.reset_factory_ing));
                MainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.dismissWaitDialog();
                        MainActivity.this.readAllParams(true);
                    }
                }, 5000L);
            } else {
                MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.device_disconnected));
            }
        }


        @Override
        public void onMuteChanged(int efxPreset) {
            DebugFlags.logEvent("MainActivity", "onLocalEFX: " + efxPreset);
            // The preset number is written first. setLocalEFXDownload then rewrites the band
            // gains, frequencies and Q values to that preset and starts a download only if any of
            // them changed.
            MainActivity.this.btService.setParam(1376, efxPreset);
            MainActivity.this.setLocalEFXDownload(efxPreset);
        }

        @Override
        public void onBassChanged(int syncMode) {
            DebugFlags.logEvent("MainActivity", "onSoundRearChange: " + syncMode);
            // All three pages get the mode first. Only modes 3 and 4 copy a channel: 3 copies
            // channel 2 into 3 and 4 copies 3 into 2. The mode is then stored under "sync_rear".
            MainActivity.this.outputFragment.setSoundRear(syncMode);
            MainActivity.this.generalPage.setSoundRear(syncMode);
            MainActivity.this.equalizerFragment.setSoundRear(syncMode);

            if (syncMode == 3) {
                MainActivity.this.syncChannels(2, 3);
            } else if (syncMode == 4) {
                MainActivity.this.syncChannels(3, 2);
            }
            PrefsUtil.putPreference(MainActivity.this.getApplicationContext(), "app_data", "sync_rear", syncMode);
        }

        @Override
        public void onTrebleChanged(int syncMode) {
            DebugFlags.logEvent("MainActivity", "onSoundFrontChange: " + syncMode);
            // Mode 1 copies channel 0 into 1 and mode 2 copies 1 into 0. Other modes only update
            // the three pages, and the value is stored under "sync_front".
            MainActivity.this.outputFragment.setSoundFront(syncMode);
            MainActivity.this.generalPage.setSoundFront(syncMode);
            MainActivity.this.equalizerFragment.setSoundFront(syncMode);

            if (syncMode == 1) {
                MainActivity.this.syncChannels(0, 1);
            } else if (syncMode == 2) {
                MainActivity.this.syncChannels(1, 0);
            }
            PrefsUtil.putPreference(MainActivity.this.getApplicationContext(), "app_data", "sync_front", syncMode);
        }

        @Override
        public void onDisconnected() {
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.sound_all_selected));
        }

        @Override
        public void onInputChanged(int mode) {
            if (MainActivity.this.btService.isConnected()) {
                // Nothing is sent when the mode is unchanged. Otherwise the wait dialog stays up
                // until a later service callback dismisses it; for example, mode 3 is sent as 2.
                if (MainActivity.this.callMode != mode) {
                    MainActivity.this.callMode = mode;
                    MainActivity.this.mainFragment.setCallMode(MainActivity.this.callMode);
                    MainActivity.this.showWaitDialog(MainActivity.this.getResources().getString(R.string.calling_mode));
                    MainActivity.this.btService.setCallMode(MainActivity.this.callMode - 1);
                }
            } else {
                MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void onPresetChanged(int syncMode) {
            DebugFlags.logEvent("MainActivity", "onSoundSWChange: " + syncMode);
            // Mode 5 copies channel 4 into 5 and mode 6 copies 5 into 4. The value is stored under
            // "sync_sw".
            MainActivity.this.outputFragment.setSoundSw(syncMode);
            MainActivity.this.generalPage.setSoundSw(syncMode);
            MainActivity.this.equalizerFragment.setSoundSw(syncMode);

            if (syncMode == 5) {
                MainActivity.this.syncChannels(4, 5);
            } else if (syncMode == 6) {
                MainActivity.this.syncChannels(5, 4);
            }
            PrefsUtil.putPreference(MainActivity.this.getApplicationContext(), "app_data", "sync_sw", syncMode);
        }

        @Override
        public void onBalanceChanged(int syncMode) {
            DebugFlags.logEvent("MainActivity", "onSoundAllChange: " + syncMode);
            MainActivity.this.outputFragment.setSoundAll(syncMode);
            MainActivity.this.generalPage.setSoundAll(syncMode);
            MainActivity.this.equalizerFragment.setSoundAll(syncMode);
            // Modes 1 to 4 select channel groups 0 to 3 on all three pages. Any other mode leaves
            // the group as it is, and nothing is stored.
            if (syncMode == 1) {
                MainActivity.this.setChannelGroup(0);
            } else if (syncMode == 2) {
                MainActivity.this.setChannelGroup(1);
            } else if (syncMode == 3) {
                MainActivity.this.setChannelGroup(2);
            } else if (syncMode == 4) {
                MainActivity.this.setChannelGroup(3);
            }
        }

        @Override
        public void onFaderChanged(int syncMode) {
            DebugFlags.logEvent("MainActivity", "onSoundBChange: " + syncMode);
            // Mode 7 copies channel 6 into 7 and mode 8 copies 7 into 6. The value is stored under
            // "sync_b".
            MainActivity.this.outputFragment.setSoundB(syncMode);
            MainActivity.this.generalPage.setSoundB(syncMode);
            MainActivity.this.equalizerFragment.setSoundB(syncMode);

            if (syncMode == 7) {
                MainActivity.this.syncChannels(6, 7);
            } else if (syncMode == 8) {
                MainActivity.this.syncChannels(7, 6);
            }
            PrefsUtil.putPreference(MainActivity.this.getApplicationContext(), "app_data", "sync_b", syncMode);
        }

        @Override
        public void onChannelChanged(int address, int value) {
            DebugFlags.logEvent("MainActivity", "Setting Control - Addr: " + address + " Dat: " + value);
            MainActivity.this.btService.setParam(address, value);
        }
    };

    MixerListener mixerListener = new MixerListener() {
        @Override
        public void setMixerValue(int address, int value) {
            DebugFlags.logEvent("MainActivity", "Mixer Control - Addr: " + address + " Dat: " + value);
            MainActivity.this.btService.setParam(address, value);
        }
    };

    MainController mainControllerListener = new MainController() {
        @Override
        public void setParameter(int address, int value) {
            DebugFlags.logEvent("MainActivity", "Main Control - Addr: " + address + " Dat: " + value);
            MainActivity.this.btService.setParam(address, value);
        }

        @Override
        public void selectPage(int page) {
            // The page number is taken as given; switchUI ignores numbers outside 0 to 6.
            MainActivity.this.currentPage = page;

            switchUI();
        }

        @Override
        public void setAdvancedMode(boolean enterAdvanced) {
            // Only the failed case gives feedback here. A successful entry is left entirely to the
            // main page.
            if (!enterAdvanced) {
                MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().
                        getString(R.string.password_incorrect));
            }
        }

        @Override
        public void selectDspMode(int mode) {
            // Same flow as bluetoothCallback.onInputChanged, except that the setting page is the
            // one updated with the new mode.
            if (MainActivity.this.btService.isConnected()) {
                if (MainActivity.this.callMode != mode) {
                    MainActivity.this.callMode = mode;
                    MainActivity.this.settingFragment.setCallMode(MainActivity.this.callMode);
                    MainActivity.this.showWaitDialog(MainActivity.this.getResources().getString(R.string.calling_mode));

                    MainActivity.this.btService.setCallMode(MainActivity.this.callMode - 1);
                }
            } else {
                MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void openInputMenu() {
            MainActivity.this.showInputDialog();
        }
    };

    MusicPlayerPageListener musicPlayerListener = new MusicPlayerPageListener() {
        @Override
        public void onVolumeChanged(int volume) {
            // Writes nothing while disconnected, and the page is not updated either. volume is
            // first an index into EqMath.volumeSteps, and the looked-up step is converted by
            // volumeToRaw and written to address 3607.
            if (MainActivity.this.btService.isConnected()) {
                MainActivity.this.musicPlayerPage.setVolume(volume);
                volume = EqMath.volumeSteps[volume];
                DebugFlags.logEvent("MainActivity", "onMusicPlayerVolUpdate: " + volume);
                MainActivity.this.btService.setParam(3607, EqMath.volumeToRaw(false, volume));
            }
        }

        @Override
        public void onListItemSelected(int position) {
            DebugFlags.logEvent("MainActivity", "onMusicPlayerPlayListItemSelected: " + position);
            // List mode 0 is the folder list, where a tap opens that folder's tracks. In mode 1,
            // the track list, the tap plays the absolute index trackStart + position; a folder
            // starting at track 40 with position 3 plays track 43.
            if (MainActivity.this.musicPlayerPage.getListMode() == 0) {
                MainActivity.this.showTrackList(position);
            } else if (MainActivity.this.musicPlayerPage.getListMode() == 1) {
                MainActivity.this.selectedTrackIndex = position;
                int trackStart = MainActivity.this.btService.getFolderInfo(MainActivity.this.folderIndex).getTrackStartIndex();
                MainActivity.this.btService.playTrack(trackStart + MainActivity.this.selectedTrackIndex);
                MainActivity.this.musicPlayerPage.setSelectedTrack(MainActivity.this.selectedTrackIndex);
            }
        }

        @Override
        public void onInputChange(int input) {
            if (MainActivity.this.btService.isConnected()) {
                DebugFlags.logEvent("MainActivity", "onMusicPlayerInputChange: " + input);
                // Input 7 is refused while no media is present. Leaving input 7 for another input
                // turns the media player off on the device right away.
                if (input == 7 && !MainActivity.this.mediaAvailable) {
                    MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.no_media));
                } else {
                    MainActivity.this.btService.setParam(3085, input);
                    if (MainActivity.this.inputSource != 2) {
                        if (MainActivity.this.inputSource == 7 && input != 7) {
                            MainActivity.this.btService.setMediaPlayerActive(false);
                        }
                    }

                    // The timer skips reading address 3099 for four ticks after choosing input 7,
                    // or three ticks otherwise. This keeps checkInputSource from acting on a value
                    // read before the device switched.
                    if (input == 7) {
                        MainActivity.this.skipInputPolls = 4;
                    } else {
                        MainActivity.this.skipInputPolls = 3;
                    }
                }
            }
        }

        @Override
        public void onPlayControl(int code) {
            // Random play replaces the step with a random track. Otherwise the list is treated as
            // capped at 3000 tracks: from index 0 with more than 3000 tracks, or from a track
            // number of 3000 or more when the cluster has no index, this plays index 2999. For
            // example, index 0 with 3500 tracks plays 2999; other cases send code 3 unchanged.
            if (code == 3) {
                if (MainActivity.this.musicPlayerPage.isRandomPlay()) {
                    MainActivity.this.setRandomPlay();
                } else {
                    int trackIndex = MainActivity.this.btService.getTrackIndexByCluster(MainActivity.this.trackCluster);
                    if ((trackIndex >= 0) ? (trackIndex == 0 && MainActivity.this.trackTotal > 3000) : MainActivity.this.currentTrackNo >= 3000) {
                        MainActivity.this.btService.playTrack(2999);
                    } else {
                        MainActivity.this.btService.sendPlayControl(3);
                    }
                }
            } else if (code == 4) {
                // The mirror case of code 3. From index 2999 or higher, or from a track number of
                // 3000 or more when the index is unknown, play wraps to index 0; everything else
                // sends code 4.
                if (MainActivity.this.musicPlayerPage.isRandomPlay()) {
                    MainActivity.this.setRandomPlay();
                } else {
                    int trackIndex = MainActivity.this.btService.getTrackIndexByCluster(MainActivity.this.trackCluster);
                    if ((trackIndex >= 0) ? trackIndex >= 2999 : MainActivity.this.currentTrackNo >= 3000) {
                        MainActivity.this.btService.playTrack(0);
                    } else {
                        MainActivity.this.btService.sendPlayControl(4);
                    }
                }
            } else if (code == 1) {
                MainActivity.this.btService.sendPlayControl(1);
            } else if (code == 0) {
                MainActivity.this.btService.sendPlayControl(0);
            } else if (code == 5) {
                MainActivity.this.btService.sendPlayControl(5);
            }
        }

        @Override
        public void onListItemTouch(int position) {
            DebugFlags.logEvent("MainActivity", "onMusicPlayerPlayListItemTouch: " + position);
            // Touching the folder list restarts the count, so the automatic jump to the playing
            // folder waits another six ticks.
            if (MainActivity.this.musicPlayerPage.getListMode() == 0) {
                MainActivity.this.resetRefreshCounter();
            }
        }

        @Override
        public void onBackToFolderList() {
            MainActivity.this.musicPlayerPage.setListTitle(0, MainActivity.this.getResources().getString(R.string.folder_list));
            MainActivity.this.musicPlayerPage.clearList();
            MainActivity.this.musicPlayerPage.clearSelection();
            MainActivity.this.showFolderList();
        }

        @Override
        public void onRefreshRequest() {
            if (MainActivity.this.btService.isConnected()) {
                // A reload is only offered once the tables are complete. Confirming message type 1
                // runs reloadFolderInfo; while a load is still running, only a toast is shown.
                if (MainActivity.this.folderInfoLoaded) {
                    MainActivity.this.showMessageDialog(1, MainActivity.this.getResources().getString(R.string.msg_refresh));
                } else {
                    MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.folder_info_updating));
                }
            }
        }
    };

    AudioA2dpListener audioA2dpListener = new AudioA2dpListener() {
        @Override
        public void onConnecting() {
            DebugFlags.logEvent("MainActivity", "onAudioA2dpConnecting");
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.bt_audio_connecting));
        }

        @Override
        public void onDisconnected() {
            DebugFlags.logEvent("MainActivity", "onAudioA2dpDisconnected");
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.bt_audio_disconnected));
            MainActivity.this.musicPlayerPage.stopBtAudio();
        }

        @Override
        public void onConnected() {
            DebugFlags.logEvent("MainActivity", "onAudioA2dpConnected");
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.bt_audio_connected));
            // Bluetooth audio playback starts only while the device input is 2. Disconnecting
            // stops it regardless of the input.
            if (MainActivity.this.inputSource == 2) {
                MainActivity.this.musicPlayerPage.startBtAudio();
            }
        }
    };

    BTServiceListener btServiceListener = new BTServiceListener() {
        @Override
        public void onBTScanUpdate(String address) {
            DebugFlags.logEvent("MainActivity", "onBTScanUpdate: " + address);
            // Matches each scan result against the saved address. The first match stops the scan
            // and connects through startBTService.
            if (MainActivity.this.btConnector.loadAddress().equals(address)) {
                MainActivity.this.btService.stopScan();
                MainActivity.this.startBTService(address);
            }
        }

        @Override
        public void onBTScanOver() {
            DebugFlags.logEvent("MainActivity", "onBTScanOver");
            // A scan that ends without a match falls back to the location dialog, where the user
            // can pick a device by hand.
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources()
                    .getString(R.string.no_match_device));
            MainActivity.this.dismissWaitDialog();
            MainActivity.this.showLocationDialog();
        }

        @Override
        public void onDeviceConnecting() {
            DebugFlags.logEvent("MainActivity", "设备连接中...");
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.dev_connecting));
            MainActivity.this.showWaitDialog(MainActivity.this.getResources().getString(R.string.dev_connecting));
        }

        @Override
        public void onDeviceConnected() {
            DebugFlags.logEvent("MainActivity", "设备连接成功!");
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.dev_connect_ok));
            MainActivity.this.showWaitDialog(MainActivity.this.getResources().getString(R.string.dev_connect_ok));
            // Queues the full parameter read with announce set, then saves the address that
            // startBTService stored in btConnector, so the next searchOrPair scans for this
            // device.
            MainActivity.this.readAllParams(true);
            MainActivity.this.btConnector.saveAddress();
        }

        @Override
        public void onDeviceConnectFail() {
            DebugFlags.logEvent("MainActivity", "设备连接失败!");
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.dev_connect_fail));
            // Both indicators go back to disconnected, and the wait dialog from onDeviceConnecting
            // is closed.
            MainActivity.this.titleBarFragment.setConnected(false);
            MainActivity.this.musicPlayerPage.setConnected(false);
            MainActivity.this.dismissWaitDialog();
        }

        @Override
        public void onVolumeUpdate(int rawVolume) {
            // The device reports a raw value; volumeToIndex turns it into the page's slider index,
            // the reverse of musicPlayerListener.onVolumeChanged.
            MainActivity.this.musicPlayerPage.setVolume(EqMath.volumeToIndex(rawVolume));
        }

        @Override
        public void onMusicPlayerReloadOver() {
            DebugFlags.logEvent("MainActivity", "onMusicPlayerReloadOver");
            // The tables count as complete right away. Saving them to preferences and files is
            // posted to the main-thread handler.
            MainActivity.this.folderInfoLoaded = true;
            MainActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.saveMusicPlayerInfo();
                    MainActivity.this.musicPlayerPage.setTrackCountText("");
                    DebugFlags.logEvent("MainActivity", "saveMusicPlayerInfoOver");
                }
            });
        }

        @Override
        public void onReloadSuccess() {
            // After 500 ms, checkParamsNeedUpdate compares and rewrites the fixed band frequencies
            // and Q values. If anything was written, startDownload(true) runs, and
            // onDSPDownloadSuccess with true later calls onParamsLoaded; if nothing was written,
            // onParamsLoaded runs at once.
            MainActivity.this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugFlags.logEvent("MainActivity", "onReloadSuccess");
                    MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.reloading_ok));
                    if (MainActivity.this.checkParamsNeedUpdate()) {
                        DebugFlags.logEvent("MainActivity", "CheckFreqAndUpdate and CheckQFactorAndUpdate...");
                        MainActivity.this.btService.startDownload(true);
                    } else {
                        MainActivity.this.onParamsLoaded();
                    }
                }
            }, 500L);
        }

        @Override
        public void onTrackInfoUpdate(int trackIndex) {
            if (MainActivity.this.mediaAvailable) {
                // Index 0 is the first track reported, so the wait dialog from a folder update
                // closes there and the auto-jump count restarts.
                if (trackIndex == 0) {
                    MainActivity.this.resetRefreshCounter();
                    MainActivity.this.dismissWaitDialog();
                }
                if (MainActivity.this.musicPlayerPage.getListMode() == 1) {
                    // Only tracks of the shown folder are placed, at position trackIndex -
                    // trackStart. For example, a folder starting at 40 puts track 43 at row 3, and
                    // the row is selected when its cluster is the playing one.
                    int trackStart = MainActivity.this.btService.getFolderInfo(MainActivity.this.folderIndex).getTrackStartIndex();
                    MusicTrackInfo musicTrackInfo = MainActivity.this.btService.getTrackInfo(trackIndex);
                    if (MainActivity.this.folderIndex == musicTrackInfo.getFolderIndex()) {
                        int position = trackIndex - trackStart;
                        MainActivity.this.musicPlayerPage.setTrackItem(position, position, musicTrackInfo.getTrackString());
                        if (MainActivity.this.trackCluster == musicTrackInfo.getTrackCluster()) {
                            MainActivity.this.musicPlayerPage.setSelectedTrack(position);
                        }
                    }
                }
                // Shows trackIndex + 1 over the total, capped at 3000: trackIndex = 41 with 120
                // tracks gives "42\n120".
                if (MainActivity.this.trackTotal > 3000) {
                    MainActivity.this.musicPlayerPage.setTrackCountText(String.format("%d\n%d", trackIndex + 1, 3000));
                } else {
                    MainActivity.this.musicPlayerPage.setTrackCountText(String.format("%d\n%d", trackIndex + 1, MainActivity.this.trackTotal));
                }
            }
        }

        @Override
        public void onProgressUpdate(int percent) {
            MainActivity.this.updateWaitProgress(percent);
        }

        @Override
        public void onPlayTimeUpdate(int duration, int position) {
            if (MainActivity.this.btService.isConnected()) {
                MainActivity.this.musicPlayerPage.setDuration(duration);
                // Acts one second before the end: with duration 200, position 199 matches. Random
                // play picks a new track; otherwise play wraps to index 0 only at the 3000-track
                // cap, and nothing is sent here in any other case.
                if (MainActivity.this.musicPlayerPage.updatePosition(position) && MainActivity.this.mediaAvailable) {
                    if (MainActivity.this.musicPlayerPage.getDuration() > MainActivity.this.musicPlayerPage.getPosition() &&
                            MainActivity.this.musicPlayerPage.getPosition() == MainActivity.this.musicPlayerPage.getDuration() - 1) {
                        if (MainActivity.this.musicPlayerPage.isRandomPlay()) {
                            MainActivity.this.setRandomPlay();
                        } else {
                            int trackIndex = MainActivity.this.btService.getTrackIndexByCluster(MainActivity.this.trackCluster);
                            if ((trackIndex >= 0) ? trackIndex >= 2999 : MainActivity.this.currentTrackNo >= 3000) {
                                MainActivity.this.btService.playTrack(0);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onTrackNumberUpdate(int trackNo, int total) {
            // Reports with a zero or negative number or total are ignored. The shown total is
            // capped at 3000, so 3500 tracks displays as 3000.
            if (MainActivity.this.btService.isConnected() && trackNo > 0 && total > 0) {
                MainActivity.this.currentTrackNo = trackNo;
                MainActivity.this.trackTotal = total;
                if (MainActivity.this.trackTotal > 3000) {
                    MainActivity.this.musicPlayerPage.setTrackNumber(MainActivity.this.currentTrackNo, 3000);
                } else {
                    MainActivity.this.musicPlayerPage.setTrackNumber(MainActivity.this.currentTrackNo, MainActivity.this.trackTotal);
                }
            }
        }


        @Override
        public void onFolderInfoUpdate(int folder) {
            if (MainActivity.this.mediaAvailable) {
                // Folder names are filled in only while the folder list is showing; in track list
                // mode the update is dropped.
                if (MainActivity.this.musicPlayerPage.getListMode() == 0) {
                    MusicFolderInfo musicFolderInfo = MainActivity.this.btService.getFolderInfo(folder);
                    MainActivity.this.musicPlayerPage.setFolderItem(folder, musicFolderInfo.getFolderString());
                }
            }
        }

        @Override
        public void onMusicPlayerTrackID3Update() {
            if (MainActivity.this.mediaAvailable) {
                DebugFlags.logEvent("MainActivity", "onMusicPlayerTrackID3Update: ID3-Track");
                MainActivity.this.musicPlayerPage.setTrackName(MainActivity.this.btService.getCurrentTrackInfo().getTrackString());
                // Each pending flag is consumed by one ID3 track event. After
                // startFolderInfoUpdate, tables already loaded or recovered from storage end the
                // read here without continuing. After reloadFolderInfo, the saved counts are
                // zeroed so a stale cache cannot be recovered later, and the read continues. With
                // neither flag set, the method returns before continueMusicInfo.
                if (MainActivity.this.folderReloadPending) {
                    MainActivity.this.folderReloadPending = false;
                    if (MainActivity.this.folderInfoLoaded || MainActivity.this.recoverMusicPlayerInfo()) {
                        MainActivity.this.folderInfoLoaded = true;
                        int folderTotal = MainActivity.this.btService.getFolderTotal();
                        // getFolderTotal is a count, so the highest folder index is one less; 12
                        // folders give a maximum index of 11.
                        MainActivity.this.btService.setMaxFolderIndex(folderTotal - 1);
                        MainActivity.this.showFolderList();
                        MainActivity.this.dismissWaitDialog();
                        return;
                    }
                } else {
                    if (!MainActivity.this.trackReloadPending) return;
                    MainActivity.this.trackReloadPending = false;
                    PrefsUtil.putPreference(MainActivity.this.getApplicationContext(), "app_data", "folder_max", 0);
                    PrefsUtil.putPreference(MainActivity.this.getApplicationContext(), "app_data", "track_max", 0);
                }
                MainActivity.this.btService.continueMusicInfo();
            }
        }

        @Override
        public void onMusicPlayerFolderID3Update() {
            if (MainActivity.this.mediaAvailable) {
                DebugFlags.logEvent("MainActivity", "onMusicPlayerFolderID3Update: ID3-Folder");
                MainActivity.this.musicPlayerPage.setFolderName(MainActivity.this.btService.getCurrentFolderInfo().getFolderString());
            }
        }

        @Override
        public void onCallModeStart() {
            MainActivity.this.showWaitDialog(MainActivity.this.getResources().getString(R.string.calling_mode));
        }

        @Override
        public void onCallModeDone() {
            // Reading restarts with announce set to false, so this path does not show the full
            // reload flow.
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.call_mode_ok));
            MainActivity.this.btService.startReading(false);
        }

        @Override
        public void onCallModeSaved(int slot) {
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.save_ok));
            // The service reports a 0-based slot and the pages show callMode, so slot 2 becomes
            // mode 3.
            MainActivity.this.callMode = slot + 1;
            MainActivity.this.mainFragment.setCallMode(MainActivity.this.callMode);
            MainActivity.this.settingFragment.setCallMode(MainActivity.this.callMode);
        }

        @Override
        public void onDeviceDisconnected() {

            // Clearing folderInfoLoaded forces a full folder read after the next connection.
            // Clearing refreshPending drops any list refresh that was waiting for the timer.
            MainActivity.this.folderInfoLoaded = false;
            MainActivity.this.refreshPending = false;

            MainActivity.this.audioA2dpManager.disconnect();
            // Stops the poll loop before the pages are marked disconnected. onParamsLoaded starts
            // it again after a reconnect.
            MainActivity.this.timerReadThreadStop();
            MainActivity.this.titleBarFragment.setConnected(false);
            MainActivity.this.musicPlayerPage.setConnected(false);
        }

        @Override
        public void onReloadStart() {
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.reloading));
            MainActivity.this.showWaitDialog(MainActivity.this.getResources().getString(R.string.reloading));
        }

        @Override
        public void onPlayStateUpdate(int status, int mode) {
            if (MainActivity.this.btService.isConnected()) {
                MainActivity.this.musicPlayerPage.setPlayStatus(status);
                MainActivity.this.musicPlayerPage.setPlayMode(mode);
            }
        }

        @Override
        public void onMediaStatusUpdate(int status, int error) {
            if (MainActivity.this.btService.isConnected()) {
                MainActivity.this.musicPlayerPage.setMediaStatus(status);
                MainActivity.this.musicPlayerPage.setMediaError(error);
            }
        }

        @Override
        public void onDownloadStart() {
            MainActivity.this.showWaitDialog(MainActivity.this.getResources().getString(R.string.downloading));
        }

        @Override
        public void onDSPDownloadSuccess(boolean afterReload) {
            DebugFlags.logEvent("MainActivity", "onDSPDownloadSuccess: " + afterReload);
            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.downloading_ok));

            // A download started from onReloadSuccess finishes the load through onParamsLoaded.
            // Other downloads, such as those from setLocalEFXDownload, only close the wait dialog.
            if (afterReload) {
                MainActivity.this.onParamsLoaded();
            } else {
                MainActivity.this.dismissWaitDialog();
            }
        }

        @Override
        public void onSettingSaved() {

            MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.save_ok));
            MainActivity.this.settingFragment.refresh();
        }

        @Override
        public void onDeviceStatusUpdate(int playDevice, int media) {
            // The arguments are ignored, and checkPlayDevice reads the current state from the
            // service instead.
            if (MainActivity.this.btService.isConnected()) {
                MainActivity.this.checkPlayDevice();
            }
        }

        @Override
        public void onDataReceived(byte[] name) {
            // Invalid data is ignored. Valid data refreshes the mode names on the main and setting
            // pages, closes the wait dialog, and has the next timer tick refresh the music lists.
            if (MainActivity.this.btService.isDataValid()) {
                MainActivity.this.refreshPending = true;

                MainActivity.this.mainFragment.refreshDspModeNames();
                MainActivity.this.settingFragment.refreshModeName();

                MainActivity.this.dismissWaitDialog();
            }
        }

        @Override
        public void onTrackClusterUpdate(int cluster) {
            // Only acts on the music player page, with input 7, media present, and a new positive
            // cluster. A cluster already seen or 0 changes nothing.
            if (MainActivity.this.btService.isConnected() && MainActivity.this.currentPage == 5) {
                if (MainActivity.this.inputSource == 7 && MainActivity.this.mediaAvailable) {
                    if (cluster != MainActivity.this.trackCluster && cluster > 0) {
                        MainActivity.this.trackCluster = cluster;
                        int folder = MainActivity.this.btService.getFolderIndexByCluster(MainActivity.this.trackCluster);
                        if (folder >= 0) {
                            int trackCount;
                            int trackStart;
                            if (MainActivity.this.musicPlayerPage.getListMode() == 1) {
                                // In track list mode, a cluster in the shown folder only moves the
                                // selection to that row; a cluster in another folder rebuilds the
                                // list for that folder.
                                if (folder == MainActivity.this.folderIndex) {
                                    MainActivity.this.musicPlayerPage.clearSelection();
                                    trackStart = MainActivity.this.btService.getFolderInfo(MainActivity.this.folderIndex).getTrackStartIndex();
                                    trackCount = MainActivity.this.btService.getFolderInfo(MainActivity.this.folderIndex).getTrackNum();
                                    for (int i = 0; i < trackCount; ++i) {
                                        MusicTrackInfo musicTrackInfo = MainActivity.this.btService.getTrackInfo(trackStart + i);
                                        if (MainActivity.this.trackCluster != musicTrackInfo.getTrackCluster()) continue;
                                        MainActivity.this.musicPlayerPage.setSelectedTrack(i);
                                        MainActivity.this.musicPlayerPage.scrollToItem(i);
                                        break;
                                    }
                                } else {
                                    MainActivity.this.showTrackList(folder);
                                }
                            }
                            int trackIndex = MainActivity.this.btService.getTrackIndexByCluster(MainActivity.this.trackCluster);
                            if (trackIndex >= 0) {
                                MusicFolderInfo musicFolderInfo = MainActivity.this.btService.getFolderInfo(folder);
                                MainActivity.this.musicPlayerPage.setFolderName(musicFolderInfo.getFolderString());
                                MusicTrackInfo musicTrackInfo = MainActivity.this.btService.getTrackInfo(trackIndex);
                                MainActivity.this.musicPlayerPage.setTrackName(musicTrackInfo.getTrackString());
                            }
                        } else {
                            // An unknown cluster means the tables are incomplete, so new music
                            // info is requested unless a folder or track reload is already
                            // running.
                            if (MainActivity.this.folderReloadPending) return;
                            if (MainActivity.this.trackReloadPending) return;
                            MainActivity.this.btService.requestMusicInfo();
                        }
                    }
                }
            }
        }
    };

    /**
     * Set by startFolderInfoUpdate and reloadFolderInfo respectively, and consumed by
     * onMusicPlayerTrackID3Update on the next ID3 track event.
     */
    private boolean folderReloadPending = false;
    private boolean trackReloadPending = false;

    LocationDialogListener locationDialogListener = new LocationDialogListener() {
        @Override
        public void onDeviceSelected(String btAddress) {
            MainActivity.this.startBTService(btAddress);
            MainActivity.this.dismissLocationDialog();
        }

        @Override
        public void onOpenLocationSettings() {
            // Request code 2 is passed on to btConnector.onBluetoothResult, which only handles
            // code 1, so returning from the settings screen starts nothing.
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            MainActivity.this.startActivityForResult(intent, 2);
        }
    };

    ListDialogListener listDialogListener = new ListDialogListener() {
        @Override
        public void onCreateItems() {

            MainActivity.this.listDialog.setTitle(MainActivity.this.getResources().getString(R.string.input_title));

            // Row i shows the label for input number rateValues[i]. Labels are indexed from 0 and
            // inputs from 1, so input 7 uses entry 6. The label array depends on whether
            // limitValue is above 6.
            for (int i = 0; i < NumericConstants.rateValues.length; ++i) {
                if (NumericConstants.limitValue > 6) {
                    MainActivity.this.listDialog.setItem(i, MainActivity.this.getResources().getStringArray(R.array.input_item)[NumericConstants.rateValues[i] - 1]);
                } else {
                    MainActivity.this.listDialog.setItem(i, MainActivity.this.getResources().getStringArray(R.array.input_item_1)[NumericConstants.rateValues[i] - 1]);
                }
            }
        }

        @Override
        public void onItemSelected(int input) {
            // Maps the row back to an input number. Unlike musicPlayerListener.onInputChange,
            // leaving input 7 is not handled here; checkInputSource turns the media player off
            // once it reads the new input.
            input = NumericConstants.rateValues[input];
            if (input == 7 && !MainActivity.this.mediaAvailable) {
                MainActivity.this.toastHelper.showMessage(MainActivity.this.getResources().getString(R.string.no_media));
            } else {
                MainActivity.this.btService.setParam(3085, input);
                if (input == 7) {
                    MainActivity.this.skipInputPolls = 4;
                } else {
                    MainActivity.this.skipInputPolls = 3;
                }
            }
            // The dialog closes after every selection, including a refused input 7.
            MainActivity.this.dismissInputDialog();
        }
    };

    MessageDialogListener messageDialogListener = new MessageDialogListener() {
        @Override
        public void onResult(int type, boolean confirmed) {

            // Message type 0 exits on confirm, and type 1 starts a full folder reload and shows
            // the wait dialog. Cancelling only closes the dialog.
            MainActivity.this.dismissMessageDialog();
            if (type == 0) {
                if (confirmed) {
                    MainActivity.this.finish();
                }
            } else if (type == 1 && confirmed) {
                MainActivity.this.reloadFolderInfo();
                MainActivity.this.showWaitDialog(MainActivity.this.getResources()
                        .getString(R.string.folder_info_updating));
            }
        }
    };

    private void dismissLocationDialog() {
        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }
    }

    private void showLocationDialog() {
        // Reuses the dialog while it exists. commitAllowingStateLoss lets a service callback show
        // it even after the activity's state has been saved.
        if (locationDialog == null) {
            locationDialog = new LocationDialog(this);
            locationDialog.setListener(locationDialogListener);
            locationDialog.setCancelable(false);
        }

        if (!locationDialog.isAdded()) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(locationDialog, "dialog_style");
            transaction.commitAllowingStateLoss();
        }

        if (Build.VERSION.SDK_INT >= 23) {
            // The permission state is refreshed on every show, since it may have changed since the
            // dialog was built.
            locationDialog.setPermissionState(permissionHelper.checkPermissions(this));
        }
    }

    /**
     * Used by checkParamsNeedUpdate after a reload. Any write it makes here must still be sent to
     * the device with startDownload.
     */
    private boolean checkFreqAndUpdate() {
        boolean matchedSoFar;
        boolean allMatched;
        int i;
        // allMatched and matchedSoFar carry "everything already matched" through the three loops.
        // Any mismatch is written at once and makes the result false. The targets are 6300 for
        // codesV, 630 for codesW and 63 for codesX.
        allMatched = true;
        for (i = 0; i < IdTables.codesV.length; ++i) {
            if (btService.getParam(IdTables.codesV[i]) != EqMath.freqToRaw(6300.0)) {
                btService.setParam(IdTables.codesV[i], EqMath.freqToRaw(6300.0));
                allMatched = false;
            }
        }

        // matchedSoFar starts from the first loop's result, so a mismatch in any of the three
        // tables makes the final result false.
        for (matchedSoFar = allMatched, i = 0; i < IdTables.codesW.length; ++i) {
            if (btService.getParam(IdTables.codesW[i]) != EqMath.freqToRaw(630.0)) {
                btService.setParam(IdTables.codesW[i], EqMath.freqToRaw(630.0));
                matchedSoFar = false;
            }
        }

        for (allMatched = matchedSoFar, i = 0; i < IdTables.codesX.length; ++i) {
            if (btService.getParam(IdTables.codesX[i]) != EqMath.freqToRaw(63.0)) {
                btService.setParam(IdTables.codesX[i], EqMath.freqToRaw(63.0));
                allMatched = false;
            }
        }

        DebugFlags.logEvent("MainActivity", "checkFreqAndUpdate: " + allMatched);
        return allMatched;
    }

    private boolean checkParamsNeedUpdate() {
        // Both checks are always run, because each writes its own mismatches. The result is true
        // when either one changed anything.
        boolean freqMatched = checkFreqAndUpdate();
        boolean qFactorMatched = checkQFactorAndUpdate();
        if (freqMatched && qFactorMatched) {
            return false;
        }
        return true;
    }

    /**
     * Rewrites every codesY Q value whose table entry is not the target. In wide mode, bit 15 is a
     * flag and the low 15 bits hold the scaled Q; the target is 1.78 and the flag is set again on
     * write. In normal mode, the target is 1.2 and the whole value is scaled.
     */
    private boolean checkQFactorAndUpdate() {
        boolean allMatched;
        int i;
        allMatched = true;
        for (i = 0; i < IdTables.codesY.length; ++i) {
            int q = btService.getParam(IdTables.codesY[i]);
            if (EqMath.wideQMode) {
                int scaledQ = (int)((q & 0x7FFF) * EqMath.qStep);
                q = EqMath.findQIndex(EqMath.roundQ(scaledQ));
                // The comparison is an exact double match against the table entry, so the target
                // has to be one of the table's values.
                if (EqMath.qTableWide[q] != 1.78) {
                    scaledQ = (int)(EqMath.qToRaw(1.78) / EqMath.qStep);
                    btService.setParam(IdTables.codesY[i], scaledQ | 0x8000);
                    allMatched = false;
                }
                continue;
            }
            q = EqMath.findQIndex(EqMath.roundQ((int)(q * EqMath.qStep)));
            // Continues past matching entries; only a mismatch is rewritten and clears allMatched.
            if (!(EqMath.qTableNormal[q] != 1.2)) continue;
            allMatched = false;
            q = (int)(EqMath.qToRaw(1.2) / EqMath.qStep);
            btService.setParam(IdTables.codesY[i], q);
        }

        DebugFlags.logEvent("MainActivity", "checkQFactorAndUpdate: " + allMatched);
        return allMatched;
    }

    private void resetRefreshCounter() {
        this.refreshCounter = 0;
    }

    private void handleDestroy() {
        DebugFlags.logEvent("MainActivity", "onDestroy");
        this.timerReadThreadStop();
        // The service is destroyed only after the unbinding, so events it has already queued must
        // not reach this activity.
        if (this.btService != null) {
            this.btService.setListener(null);
        }
        this.handler.removeCallbacksAndMessages(null);
        // Only created on API 23 and above
        if (this.permissionHelper != null) {
            this.permissionHelper.release();
        }
        // The audio listener and both service bindings are released last, after the timer and
        // handler can no longer start new work.
        this.audioA2dpManager.setListener(null);
        this.btConnector.unbind();
        this.audioConnector.unbind();
    }

    private void handlePause() {
        DebugFlags.logEvent("MainActivity", "onPause");
    }

    private void handleResume() {
        DebugFlags.logEvent("MainActivity", "onResume");
        this.paused = false;
        // The equalizer refresh is delayed by 100 ms rather than run inside onResume.
        if(this.currentPage == 2) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.equalizerFragment.refresh();
                }
            }, 100);
        }
    }

    private void handleStart() {
        DebugFlags.logEvent("MainActivity", "onStart");
    }

    private void handleStop() {
        DebugFlags.logEvent("MainActivity", "onStop");
        this.paused = true;
    }


    /**
     * Runs once per binding, before any device values are read. All writes go through
     * setCachedParam, not setParam, and afterwards every channel is marked unmodified and the
     * equalizer is reset.
     */
    private void initDefaultParams() {
        int gain;

        gain = EqMath.combineGain(false, 106);
        btService.setCachedParam(IdTables.pagesA[0], gain);

        gain = EqMath.combineGain(false, 100);
        // Fills the first limitValue entries of pagesB, so the table must be at least that long.
        for (int i = 0; i < NumericConstants.limitValue; ++i) {
            btService.setCachedParam(IdTables.pagesB[i], gain);
        }

        gain = EqMath.gainToRaw(0.0);
        btService.setCachedParam(IdTables.codesS[0], gain);
        btService.setCachedParam(IdTables.codesT[0], gain);
        btService.setCachedParam(IdTables.codesU[0], gain);

        btService.setCachedParam(IdTables.gainsR[0], 6);
        btService.setCachedParam(IdTables.gainsR[1], 12);
        btService.setCachedParam(IdTables.gainsR[2], 15);
        btService.setCachedParam(IdTables.gainsR[3], 18);
        btService.setCachedParam(IdTables.gainsR[4], 22);
        btService.setCachedParam(IdTables.gainsR[5], 23);
        btService.setCachedParam(IdTables.gainsR[6], 0);
        btService.setCachedParam(IdTables.gainsR[7], 0);

        for (int i = 0; i < NumericConstants.limitValue; ++i) {
            btService.setChannelModified(i, false);
        }

        equalizerFragment.resetAll();
    }

    /**
     * Rebuilds the whole track list for the folder and makes it the shown folder. Every track row
     * is added; rows whose cluster matches the playing one are selected and scrolled to, and the
     * loop does not stop at the first match. If none match, the list scrolls to the top.
     */
    private void showTrackList(int folder) {
        if (btService.isConnected()) {
            folderIndex = folder;
            musicPlayerPage.setListTitle(1,
                    btService.getFolderInfo(folderIndex).getFolderString() + "/");
            musicPlayerPage.clearList();
            musicPlayerPage.clearSelection();
            int trackStart = btService.getFolderInfo(folderIndex).getTrackStartIndex();
            int trackCount = btService.getFolderInfo(folderIndex).getTrackNum();
            int found = 0;
            for (int i = 0; i < trackCount; ++i) {
                MusicTrackInfo musicTrackInfo = btService.getTrackInfo(trackStart + i);
                musicPlayerPage.setTrackItem(i, i, musicTrackInfo.getTrackString());
                if (trackCluster != musicTrackInfo.getTrackCluster()) continue;
                musicPlayerPage.setSelectedTrack(i);
                musicPlayerPage.scrollToItem(i);
                found = 1;
            }
            if (found == 0) {
                musicPlayerPage.scrollToItem(0);
            }
        }
    }

    private void showInputDialog() {
        if (listDialog == null) {
            listDialog = new ListDialog();
            listDialog.setListener(listDialogListener);
        }
        // Skips show while the dialog is already attached, so repeated taps don't stack dialogs.
        if (!listDialog.isAdded()) {
            listDialog.show(this.getSupportFragmentManager(), "dialog_style");
        }
    }

    private void showFolderList() {
        if (btService.isConnected()) {
            int maxFolderIndex = btService.getMaxFolderIndex();
            // The range is 0 up to the maximum index inclusive, so a maximum of 4 walks 5 folders.
            // Folders not marked as listed are left out, but their indexes are kept.
            for (int i = 0; i < maxFolderIndex + 1; ++i) {
                MusicFolderInfo musicFolderInfo = btService.getFolderInfo(i);
                if (!musicFolderInfo.getListed()) continue;
                musicPlayerPage.setFolderItem(i, musicFolderInfo.getFolderString());
            }
        }
    }

    private void dismissInputDialog() {
        if (listDialog != null) {
            listDialog.dismiss();
            listDialog = null;
        }
    }

    /**
     * Completes a full read: it takes values from the service cache into the pages and global
     * settings, then starts the timer and marks the connection active. It is reached from
     * onReloadSuccess, either directly or through onDSPDownloadSuccess(true).
     */
    private void onParamsLoaded() {
        int value = btService.getParam(3079);


        // Any positive value at address 3079 sets the global stepValue to 1, and 0 or a negative
        // value sets it to 0.
        if (value > 0) {
            NumericConstants.stepValue = 1;
        } else {
            NumericConstants.stepValue = 0;
        }

        value = EqMath.volumeToIndex(EqMath.rawToVolume(btService.getParam(3607)));
        musicPlayerPage.setVolume(value);

        // A low nibble of 0 keeps the previous input. Leaving input 2 here stops Bluetooth audio,
        // but unlike checkInputSource this path does not connect A2DP when input 2 is entered.
        value = btService.getParam(3099) & 15;
        if (value > 0) {
            inputSource = value;
            titleBarFragment.setInput(inputSource);
            mainFragment.setInput(inputSource);
            musicPlayerPage.setInput(inputSource);
            if (inputSource != lastInputSource) {
                if (lastInputSource == 2) {
                    musicPlayerPage.stopBtAudio();
                }
                lastInputSource = inputSource;
            }
        }

        callMode = btService.getParam(3093);

        if (callMode == 0 || callMode > 6) {
            callMode = 1;

        }

        mainFragment.setCallMode(callMode);
        settingFragment.setCallMode(callMode);

        // Bit 15 of the first offsetsH value switches EqMath, globally, between the wide and
        // normal Q tables. The Q checks and setLocalEFXDownload rely on this flag.
        if ((btService.getParam(IdTables.offsetsH[0]) & 0x8000) > 0) {
            EqMath.wideQMode = true;
        } else {
            EqMath.wideQMode = false;
        }

        for (int i = 0; i < NumericConstants.limitValue; ++i) {
            btService.setChannelModified(i, false);
        }

        mainFragment.refresh();
        outputFragment.refresh();
        generalPage.refresh();
        equalizerFragment.refresh();
        settingFragment.refresh();
        mixerFragment.setInput(inputSource);
        musicPlayerPage.refresh();

        trackCluster = 0;
        mediaAvailable = btService.hasMedia();
        musicPlayerPage.setMediaAvailable(mediaAvailable);

        // A running timer means this is a reload during a session, so the music lists are
        // refreshed on the next tick. On a first load, the 6 mode names are requested instead, and
        // the wait dialog stays until onDataReceived closes it.
        if (timerRunning) {
            refreshPending = true;
            dismissWaitDialog();
        } else {
            for (int i = 0; i < 6; ++i) {
                btService.readModeName(i);
            }
        }

        // Does nothing if the timer is already running, so calling it on every load is harmless.
        timerReadThreadStart();
        titleBarFragment.setConnected(true);
        musicPlayerPage.setConnected(true);
    }

    private void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    private void showWaitDialog(String text) {
        // Calls made while stopped are dropped, not queued. Otherwise the single dialog is reused
        // and only its text changes.
        if (!paused) {
            if (waitDialog == null) {
                waitDialog = new WaitDialog(this);
                waitDialog.setCancelable(false);
            }
            if (!waitDialog.isAdded()) {
                waitDialog.show(getSupportFragmentManager(), "dialog_style");
            }
            waitDialog.setMessage(text);
            waitDialog.refresh();
        }
    }

    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    private void showMessageDialog(int type, String msgStr) {
        if (messageDialog == null) {
            messageDialog = new MessageDialog();
            messageDialog.setListener(messageDialogListener);
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isAdded()) {
            messageDialog.show(getSupportFragmentManager(), "message_dialog");
        }
        // The type is set on every call, so a reused dialog takes the action of the latest
        // request.
        messageDialog.setType(type);
        messageDialog.setMessage(msgStr);
    }

    private void onBack() {
        // Any sub-page returns to the main page. On the main page, back asks whether to exit;
        // other numbers do nothing.
        switch (currentPage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                currentPage = 6;
                switchUI();
                break;
            case 6:
                showMessageDialog(0, getResources().getString(R.string.exit_warn));
                break;
            default:
                break;
        }
    }

    private boolean recoverMusicPlayerInfo() {
        int folderMax;
        folderMax = (Integer) PrefsUtil.getPreference(this, "app_data", "folder_max", 0);
        int trackMax = (Integer) PrefsUtil.getPreference(this, "app_data", "track_max", 0);
        DebugFlags.logEvent("MainActivity",
                String.format("===== recoverMusicPlayerInfo: folderMax:%d, trackMax:%d", folderMax, trackMax));
        DebugFlags.logEvent("MainActivity",
                String.format("===== recoverMusicPlayerInfo: mTrackTotal:%d", trackTotal));
        // Recovery needs positive saved counts, a saved track count equal to the device's current
        // total, and more than 10 tracks. For example, a saved count of 120 against a device total
        // of 120 is recovered, while 8 tracks are always read from the device again.
        if (folderMax <= 0 || trackMax <= 0 || trackMax != trackTotal) {
            return false;
        }
        if (trackMax <= 10) {
            return false;
        }
        MusicFileOperator.recoverMusicFolderInfo(this, btService);
        MusicFileOperator.recoverMusicTrackInfo(this, btService);
        return true;
    }

    private void saveMusicPlayerInfo() {
        DebugFlags.logEvent("MainActivity",
                String.format("===== saveMusicPlayerInfo: mTrackTotal:%d", trackTotal));
        // Saves the counts that recoverMusicPlayerInfo checks, together with the tables, so a
        // later session can skip the full read.
        PrefsUtil.putPreference(this, "app_data", "folder_max", btService.getFolderTotal());
        PrefsUtil.putPreference(this, "app_data", "track_max", trackTotal);
        MusicFileOperator.saveMusicFolderInfo(this, btService);
        MusicFileOperator.saveMusicTrackInfo(this, btService);
    }

    /**
     * Queues the first four entries of the six band tables, every codesY entry and three more
     * addresses, then starts reading. The announce flag is passed to startReading unchanged.
     */
    private void readAllParams(boolean announce) {

        for (int i = 0; i < 4; ++i) {
            btService.queueRead(IdTables.codesS[i]);
            btService.queueRead(IdTables.codesT[i]);
            btService.queueRead(IdTables.codesU[i]);
            btService.queueRead(IdTables.codesV[i]);
            btService.queueRead(IdTables.codesW[i]);
            btService.queueRead(IdTables.codesX[i]);
        }
        for (int i = 0; i < IdTables.codesY.length; ++i) {
            btService.queueRead(IdTables.codesY[i]);
        }

        btService.queueRead(3607);
        btService.queueRead(3595);
        btService.queueRead(3619);
        btService.startReading(announce);
    }

    private void updateWaitProgress(int percent) {
        if (waitDialog != null) {
            waitDialog.setProgress(percent);
        }
    }

    private void setLocalEFXDownload(int efxPreset) {
        int changeCount = 0;

        // Covers 4 channels and shiftValue bands. The preset's gain row is efxPreset * 8 +
        // channel, so preset 2 on channel 1 uses row 17. Band j of each table sits at its base
        // address + j * 4, so band 3 is at base + 12.
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < NumericConstants.shiftValue; ++j) {
                int gain;
                int freq;
                double targetQ;
                // A band count of 15 selects the 15-band tables and a Q of 1.2. Any other count
                // uses the alternate tables and 7.6. Both must equal a Q table entry exactly, as in
                // checkQFactorAndUpdate.
                if (NumericConstants.shiftValue == 15) {
                    gain = EqMath.efxGains15[efxPreset * 8 + i][j];
                    freq = EqMath.efxFreqs15[j];
                    targetQ = 1.2;
                } else {
                    gain = EqMath.efxGainsAlt[efxPreset * 8 + i][j];
                    freq = EqMath.efxFreqsAlt[j];
                    targetQ = 7.6;
                }

                int address = IdTables.offsetsG[i] + j * 4;
                if (btService.getParam(address) != gain) {
                    btService.setParam(address, gain);
                    ++changeCount;
                }

                address = IdTables.offsetsF[i] + j * 4;
                if (btService.getParam(address) != freq) {
                    btService.setParam(address, freq);
                    ++changeCount;
                }

                address = IdTables.offsetsH[i] + j * 4;
                // The wide-mode flag in bit 15 is masked off before scaling and set again before
                // writing, the same encoding as in checkQFactorAndUpdate.
                int qCode = btService.getParam(address);
                if (EqMath.wideQMode) {
                    qCode &= 0x7FFF;
                }
                int scaledQ = (int)(qCode * EqMath.qStep);
                if ((EqMath.wideQMode ? EqMath.qTableWide[EqMath.findQIndex(EqMath.roundQ(scaledQ))]
                        : EqMath.qTableNormal[EqMath.findQIndex(EqMath.roundQ(scaledQ))]) != targetQ) {
                    qCode = (int)(EqMath.qToRaw(targetQ) / EqMath.qStep);
                    if (EqMath.wideQMode) {
                        qCode |= 0x8000;
                    }
                    btService.setParam(address, qCode);
                    ++changeCount;
                }
            }
        }
        DebugFlags.logEvent("MainActivity", "setLocalEFXDownload count:" + changeCount);
        // Only a changed value starts a download, with afterReload set to false, so
        // onDSPDownloadSuccess just closes the wait dialog.
        if (changeCount > 0) {
            btService.startDownload(false);
        }
    }

    /**
     * Called from TimerThread. The message is handled on the main thread by the handler, which
     * calls timerReadRoutine.
     */
    private synchronized void sendTimerMessage(int what) {
        Message message = Message.obtain();
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * Clears the tables and requests music info after 1 second. folderReloadPending lets the next
     * ID3 track event recover saved tables instead of reading everything again.
     */
    private void startFolderInfoUpdate() {
        resetRefreshCounter();
        btService.clearMusicInfo();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.btService.requestMusicInfo();
            }
        }, 1000L);
        folderReloadPending = true;
        musicPlayerPage.setListTitle(0, getResources().getString(R.string.folder_list));
        musicPlayerPage.clearList();
        musicPlayerPage.clearSelection();
    }

    /**
     * Unlike startFolderInfoUpdate, the request goes out at once and folderInfoLoaded is cleared.
     * trackReloadPending makes the next ID3 track event zero the saved counts and continue the
     * full read.
     */
    private void reloadFolderInfo() {
        folderInfoLoaded = false;
        resetRefreshCounter();
        btService.clearMusicInfo();
        btService.requestMusicInfo();
        trackReloadPending = true;
        musicPlayerPage.setListTitle(0, getResources().getString(R.string.folder_list));
        musicPlayerPage.clearList();
        musicPlayerPage.clearSelection();
    }

    private void setRandomPlay() {
        int trackIndex;
        // Picks a uniform index in [0, count): count 50 with a random value of 0.37 gives 18.
        // Complete tables use the available-track count, otherwise the plain track count; a count
        // of 0 sends nothing.
        if (folderInfoLoaded) {
            if (btService.getAvailableTrackCount() <= 0) return;
            trackIndex = (int)((double)btService.getAvailableTrackCount() * Math.random());
            DebugFlags.logEvent("MainActivity", "****** setRandomPlay available: " + btService.getAvailableTrackCount());
            DebugFlags.logEvent("MainActivity", "****** setRandomPlay track: " + trackIndex);
        } else {
            if (btService.getTrackCount() <= 0) return;
            trackIndex = (int)((double)btService.getTrackCount() * Math.random());
            DebugFlags.logEvent("MainActivity", "****** setRandomPlay available: " + btService.getTrackCount());
            DebugFlags.logEvent("MainActivity", "****** setRandomPlay track: " + trackIndex);
        }
        btService.playTrack(trackIndex);
    }

    private void setChannelGroup(int group) {
        outputFragment.setChannelGroup(group);
        generalPage.setChannelGroup(group);
        equalizerFragment.setChannelGroup(group);
    }

    /**
     * Copies channel from into channel to on all three pages and refreshes each one right after,
     * so each page redraws after its own copy.
     */
    private void syncChannels(int from, int to) {
        outputFragment.syncChannelPair(from, to);
        outputFragment.refresh();
        generalPage.copyChannel(from, to);
        generalPage.refresh();
        equalizerFragment.copyChannel(from, to);
        equalizerFragment.refresh();
    }

    private void startBTService(String address) {
        DebugFlags.logEvent("MainActivity", "startBTService: " + address);

        // The address goes to btConnector, for saveAddress after a successful connection, and to
        // the A2DP manager. Service settings are applied before connect, which comes last.
        btConnector.setAddress(address);
        audioA2dpManager.setAddress(address);

        btService.setAddressRange(3643, 3102);

        btService.setDeviceType(NumericConstants.baseValue);

        btService.setModeAddress(3095);
        btService.connect(address);
    }

    private void switchUI() {
        DebugFlags.logEvent("MainActivity", "switchUI");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Leaving the music page before its tables were complete throws away the partial tables,
        // so the next visit starts a fresh folder update.
        if (currentPage != previousPage) {
            if (previousPage == 5 && !folderInfoLoaded) {
                btService.clearMusicInfo();
                musicPlayerPage.setListTitle(0, getResources().getString(R.string.folder_list));
                musicPlayerPage.clearList();
                musicPlayerPage.clearSelection();
            }
            switch (currentPage) {
                case 0:
                    transaction.show(outputFragment);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    outputFragment.refresh();
                    break;
                case 1:
                    transaction.show(generalPage);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    generalPage.refresh();
                    break;
                case 2:
                    transaction.show(equalizerFragment);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    // Only the equalizer page forces landscape and hides the title. Returning to
                    // the main page from it sets portrait again and shows the title.
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    titleBarFragment.setTitleVisible(false);
                    break;
                case 3:
                    transaction.show(settingFragment);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    settingFragment.setCallMode(callMode);
                    settingFragment.refresh();
                    break;
                case 4:
                    transaction.show(mixerFragment);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    mixerFragment.setInput(inputSource);
                    break;
                case 5:
                    transaction.show(musicPlayerPage);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    musicPlayerPage.refresh();
                    // The music page refreshes its lists only with input 7 and media present.
                    // Incomplete tables start a folder update; complete ones request fresh info
                    // and, after 1 second, open the playing folder, or the folder list if the
                    // cluster is unknown. refreshPending is cleared first, so the timer does not
                    // repeat this work.
                    if (btService.isConnected()) {
                        refreshPending = false;
                        if (inputSource == 7 && mediaAvailable) {
                            if (!folderInfoLoaded) {
                                startFolderInfoUpdate();
                                showWaitDialog(getResources().getString(R.string.folder_info_updating));
                            } else {
                                btService.requestMusicInfo();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        int folder = btService.getFolderIndexByCluster(MainActivity.this.trackCluster);
                                        if (folder >= 0) {
                                            MainActivity.this.showTrackList(folder);
                                        } else {
                                            musicPlayerPage.setListTitle(0,
                                                    MainActivity.this.getResources().getString(R.string.folder_list));
                                            musicPlayerPage.clearList();
                                            musicPlayerPage.clearSelection();
                                            showFolderList();
                                        }
                                    }
                                }, 1000L);
                            }
                        }
                    }
                    break;
                case 6:
                    // Only the page that was shown is hidden. A previousPage outside 0 to 5 leaves
                    // the fragments as they are.
                    if (this.previousPage == 0) {
                        transaction.show(this.mainFragment);
                        transaction.hide(this.outputFragment);
                        transaction.commit();
                    } else if (this.previousPage == 1) {
                        transaction.show(this.mainFragment);
                        transaction.hide(this.generalPage);
                        transaction.commit();
                    } else if (this.previousPage == 2) {
                        transaction.show(this.mainFragment);
                        transaction.hide(this.equalizerFragment);
                        transaction.commit();
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    } else if (this.previousPage == 3) {
                        transaction.show(this.mainFragment);
                        transaction.hide(this.settingFragment);
                        transaction.commit();
                    } else if (this.previousPage == 4) {
                        transaction.show(this.mainFragment);
                        transaction.hide(this.mixerFragment);
                        transaction.commit();
                    } else if (this.previousPage == 5) {
                        transaction.show(this.mainFragment);
                        transaction.hide(this.musicPlayerPage);
                        transaction.commit();
                    }
                    mainFragment.refresh();
                    titleBarFragment.setTitleVisible(true);
                    break;
                default:
                    break;
            }

            // The back button is hidden only on the main page, where back leads to the exit
            // prompt.
            if (currentPage == 6) {
                titleBarFragment.setBackVisible(false);
            } else {
                titleBarFragment.setBackVisible(true);
            }

            previousPage = currentPage;
        } else if (currentPage == 6) {
            transaction.show(this.mainFragment);
            transaction.hide(this.outputFragment);
            transaction.hide(this.generalPage);
            transaction.hide(this.equalizerFragment);
            transaction.hide(this.settingFragment);
            transaction.hide(this.mixerFragment);
            transaction.hide(this.musicPlayerPage);
            transaction.commit();
        }
    }

    // Timer polls to skip before reading the input source again
    private int skipInputPolls;

    private void checkInputSource() {

        // While skipping, the cached 3099 value is not used, but the read is still queued at the
        // end.
        if (skipInputPolls > 0) {
            skipInputPolls--;
        } else {
            int input = btService.getParam(3099) & 15;
            // A low nibble of 0 is ignored. The title and main pages get every read value; change
            // handling runs only when the value differs from lastInputSource.
            if (input > 0) {
                inputSource = input;
                DebugFlags.logEvent("MainActivity", "inputVal: " + inputSource);

                titleBarFragment.setInput(inputSource);
                mainFragment.setInput(inputSource);
                if (inputSource != lastInputSource) {
                    // Leaving input 7 turns the media player off. Entering 2 connects A2DP if
                    // needed, and entering 7 with media turns the player on and lets the next
                    // checkRefresh in this same tick load the lists.
                    if (lastInputSource == 7) {
                        btService.setMediaPlayerActive(false);
                        dismissWaitDialog();
                    }
                    musicPlayerPage.setInput(inputSource);
                    if (inputSource == 2) {
                        if (!audioA2dpManager.isConnected()) {
                            audioA2dpManager.connect();
                        }
                    } else if (inputSource == 7 && mediaAvailable) {
                        refreshPending = true;
                        btService.setMediaPlayerActive(true);
                        mediaPending = false;
                        mediaPollCount = 0;
                    }
                    lastInputSource = inputSource;
                }
            }
        }
        // Queued on every tick, including skipped ones, so the service keeps reading address 3099
        // while connected.
        btService.queueRead(3099);
    }

    private void timerReadRoutine() {
        if (btService.isConnected()) {
            // The order matters: checkInputSource can set refreshPending, which checkRefresh
            // handles in the same tick.
            checkInputSource();
            checkMediaPlayer();
            checkRefresh();
        }
    }

    private void checkRefresh() {
        // The flag is cleared even when the page, input or media condition fails, so a request
        // made off the music page is dropped rather than kept for later.
        if (refreshPending) {
            refreshPending = false;
            if (currentPage == 5 && inputSource == 7 && mediaAvailable) {
                if (!folderInfoLoaded) {
                    startFolderInfoUpdate();
                    showWaitDialog(getResources().getString(R.string.folder_info_updating));
                } else {
                    btService.requestMusicInfo();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int folder = btService.getFolderIndexByCluster(MainActivity.this.trackCluster);
                            if (folder >= 0) {
                                MainActivity.this.showTrackList(folder);
                            } else {
                                musicPlayerPage.setListTitle(0,
                                        MainActivity.this.getResources().getString(R.string.folder_list));
                                musicPlayerPage.clearList();
                                musicPlayerPage.clearSelection();
                                MainActivity.this.showFolderList();
                            }
                        }
                    }, 1000L);
                }
            }
        }
    }

    private void timerReadThreadStart() {
        // Each start creates a new thread and stores it in timerThread, so an older thread still
        // in its sleep sees it has been replaced and exits.
        if (!timerRunning) {
            DebugFlags.logEvent("MainActivity", "timerReadThreadStart");
            timerRunning = true;
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    /**
     * Only clears the flag. The thread ends after its current sleep of up to one second, and a
     * message it already posted can still run timerReadRoutine.
     */
    private void timerReadThreadStop() {

        DebugFlags.logEvent("MainActivity", "timerReadThreadStop");
        timerRunning = false;
    }

    private void checkMediaPlayer() {
        if (inputSource == 7 && mediaAvailable) {

            // In the folder list, the sixth tick without a reset opens the playing folder's
            // tracks, if that folder is known. While the track list shows, the count stays at 0.
            if (musicPlayerPage.getListMode() == 0) {
                if (++refreshCounter > 5) {
                    refreshCounter = 0;
                    int folder = btService.getFolderIndexByCluster(trackCluster);
                    if (folder >= 0) {
                        showTrackList(folder);
                    }
                }
            } else if (musicPlayerPage.getListMode() == 1) {
                resetRefreshCounter();
            }
        }
    }

    private void checkPlayDevice() {

        // When media first appears, a refresh is requested on the third status update, counting
        // this one. When media disappears, the complete flag, pending state and tables are
        // cleared.
        if (btService.hasMedia()) {
            if (!mediaAvailable) {
                mediaAvailable = true;
                mediaPending = true;
                mediaPollCount = 0;
            }
            if (mediaPending && ++mediaPollCount > 2) {
                mediaPollCount = 0;
                mediaPending = false;
                if (inputSource == 7) {
                    refreshPending = true;
                }
            }
        } else if (mediaAvailable) {
            mediaAvailable = false;




            folderInfoLoaded = false;
            mediaPending = false;
            mediaPollCount = 0;
            btService.clearMusicInfo();
        }

        // The page takes its media flag from the service again, even where mediaAvailable was just
        // set.
        musicPlayerPage.setPlayDevice(btService.getPlayDevice());
        musicPlayerPage.setMediaAvailable(btService.hasMedia());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1, the enable-Bluetooth request, is handled; code 2 from the location
        // settings screen is ignored.
        btConnector.onBluetoothResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // On the equalizer page, the chart is rebuilt and refreshed 100 ms after the switch to
        // landscape; other pages do nothing here.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugFlags.logEvent("MainActivity", "APP横屏处理");

            if(currentPage == 2) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        equalizerFragment.reloadChart();
                        equalizerFragment.refresh();
                    }
                }, 100);
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DebugFlags.logEvent("MainActivity", "APP竖屏处理");

        }

        int hardKeyboardHidden = configuration.hardKeyboardHidden;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DebugFlags.logEvent("MainActivity", "onCreate");

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // The app starts in portrait. Only the equalizer page switches to landscape, through
        // switchUI.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            DebugFlags.logEvent("MainActivity", "APP横屏!");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Each page gets its listener before it is added. The service is handed to the pages
        // later, in BtConnector's onServiceConnected.
        this.titleBarFragment = new TitleBarFragment();
        this.titleBarFragment.setListener(this.titleBarListener);

        this.mainFragment = new MainFragment();
        this.mainFragment.setController(this.mainControllerListener);

        this.outputFragment = new OutputFragment();
        this.outputFragment.setParamSink(this.paramSink);

        this.generalPage = new GeneralPage();
        this.generalPage.setListener(this.valueListener);

        this.equalizerFragment = new EqualizerFragment();
        this.equalizerFragment.setListener(this.panelListener);

        this.settingFragment = new SettingFragment();
        this.settingFragment.setDspController(this.bluetoothCallback);

        this.mixerFragment = new MixerFragment();
        this.mixerFragment.setMixerListener(this.mixerListener);

        this.musicPlayerPage = new MusicPlayerPage();
        this.musicPlayerPage.setListener(this.musicPlayerListener);

        // All pages are added in one transaction, so all start visible. The first switchUI call,
        // from onServiceConnected, hides every page but the main one.
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();


        transaction.add(R.id.layout_titlebar, this.titleBarFragment);
        transaction.add(R.id.layout_main, this.mainFragment);
        transaction.add(R.id.layout_output, this.outputFragment);
        transaction.add(R.id.layout_general, this.generalPage);
        transaction.add(R.id.layout_eq, this.equalizerFragment);
        transaction.add(R.id.layout_setting, this.settingFragment);
        transaction.add(R.id.layout_mixer, this.mixerFragment);
        transaction.add(R.id.layout_musicplayer, this.musicPlayerPage);
        transaction.commit();


        this.toastHelper = new ToastHelper(this);


        // Binding is asynchronous. Everything that needs btService waits for onServiceConnected.
        this.btConnector = new BtConnector(this);
        this.btConnector.bind();

        this.audioConnector = new AudioConnector(this);
        this.audioConnector.bind();

        this.audioA2dpManager = new AudioA2dpManager(this);
        this.audioA2dpManager.setListener(this.audioA2dpListener);

        // The permission helper exists only on API 23 and above, matching the checks in
        // showLocationDialog and handleDestroy.
        if (Build.VERSION.SDK_INT >= 23) {
            this.permissionHelper = new PermissionHelper(this, this.permissionCallback);
        }

        ActivityUtils.init(this);

    }


    @Override
    protected void onDestroy() {

        // Timers, handler callbacks and bindings are released before the framework's own teardown
        // runs.
        this.handleDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back always goes through onBack, so the default finish never happens here; exiting needs
        // confirmation from the message dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }


    @Override
    protected void onPause() {

        this.handlePause();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2560 is handled. permissions and grantResults are read at the same
        // index, and local music is loaded once storage read access is granted.
        if (requestCode == 2560) {
            if (grantResults == null || permissions == null) {
                return;
            }
            for (int i = 0; i < grantResults.length; i++) {
                DebugFlags.logEvent("MainActivity", String.format("permissions[%d]: ", i)
                        + permissions[i] + String.format(" grantResults: %d", grantResults[i]));

                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        musicPlayerPage.loadLocalMusic();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.handleResume();

    }

    /**
     * Because super is not called, no fragment state goes into the bundle, so a recreated activity
     * has only the fragments onCreate adds.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        this.handleStart();

    }

    @Override
    protected void onStop() {

        // Setting paused before super.onStop keeps later showWaitDialog calls from adding a dialog
        // to a stopped activity.
        this.handleStop();
        super.onStop();
    }

    private class AudioConnector {
        private Context context;
        private ServiceConnection audioConnection = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Hands the audio service to the music page as soon as it is bound; the page has
                // no audio service before this.
                audioService = ((AudioPlayService.LocalBinder)iBinder).getService();
                musicPlayerPage.setAudioService(audioService);

                DebugFlags.logEvent("MainActivity", "onServiceConnected Service: " + audioService.toString());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

                // Logs the old service before clearing the field, so the field must still be set
                // when this runs.
                DebugFlags.logEvent("MainActivity", "onServiceDisconnected Service: " + audioService.toString());
                audioService = null;
            }
        };

        public AudioConnector(Context context) {
            this.context = context;

        }

        public void bind() {
            Intent intent = new Intent(this.context, AudioPlayService.class);

            // BIND_AUTO_CREATE creates the service if needed, and it lives at least as long as
            // this binding. unbind is called from handleDestroy.
            MainActivity.this.bindService(intent, this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        public void unbind() {
            MainActivity.this.unbindService(this.audioConnection);
        }
    }

    private class BtConnector {
        private Context context;
        private String address;

        private ServiceConnection serviceConnection = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Installs the listener and gives the service to every page except the music page,
                // which talks to the activity instead. The cache is then filled with defaults and
                // the pages are redrawn.
                btService = ((BTService.LocalBinder)iBinder).getService();
                btService.setListener(btServiceListener);

                mainFragment.setService(btService);
                outputFragment.setService(btService);
                generalPage.setService(btService);
                equalizerFragment.setService(btService);
                settingFragment.setService(btService);
                mixerFragment.setService(btService);

                DebugFlags.logEvent("MainActivity", "Service: " + btService.toString());

                initDefaultParams();
                mainFragment.refresh();
                outputFragment.refresh();
                generalPage.refresh();
                equalizerFragment.refresh();
                settingFragment.refresh();
                mixerFragment.setInput(inputSource);

                titleBarFragment.setInput(inputSource);
                mainFragment.setInput(inputSource);
                musicPlayerPage.setInput(inputSource);


                // currentPage and previousPage are both still 6 here, so this only hides the
                // sub-pages.
                switchUI();


                // Every sync mode and group selection starts at 0 on the pages, whatever was
                // stored in preferences before.
                outputFragment.setSoundFront(0);
                outputFragment.setSoundRear(0);
                outputFragment.setSoundSw(0);
                outputFragment.setSoundB(0);

                generalPage.setSoundFront(0);
                generalPage.setSoundRear(0);
                generalPage.setSoundSw(0);
                generalPage.setSoundB(0);


                equalizerFragment.setSoundFront(0);
                equalizerFragment.setSoundRear(0);
                equalizerFragment.setSoundSw(0);
                equalizerFragment.setSoundB(0);


                settingFragment.setGroup1Selected(0);
                settingFragment.setGroup2Selected(0);
                settingFragment.setGroup3Selected(0);
                settingFragment.setGroup4Selected(0);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

                // Logs the old service before clearing the field. Listeners that run after this
                // and touch btService will fail.
                DebugFlags.logEvent("MainActivity", "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }
        };

        public BtConnector(Context context) {
            this.context = context;
        }

        private void enableBluetooth() {
            BluetoothAdapter bluetoothAdapter = ((BluetoothManager) MainActivity.this
                    .getSystemService("bluetooth")).getAdapter();
            // A null adapter means the device has no Bluetooth; the user is told and nothing else
            // happens.
            if (bluetoothAdapter == null) {
                toastHelper.showMessage(MainActivity.this
                        .getResources().getString(R.string.bt_useless));
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                // Request code 1 comes back through onActivityResult to onBluetoothResult. When
                // Bluetooth is already on, the search starts at once.
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                MainActivity.this.startActivityForResult(intent, 1);
            } else {
                this.searchOrPair();
                toastHelper.showMessage(MainActivity.this
                        .getResources().getString(R.string.bt_opened));
            }
        }

        private void onBluetoothResult(int requestCode, int resultCode, Intent intent) {


            if (requestCode == 1) {
                // Only an approved request continues to searchOrPair; a cancelled one only shows a
                // message.
                if (resultCode == RESULT_OK) {
                    this.searchOrPair();
                    toastHelper.showMessage(MainActivity.this
                            .getResources().getString(R.string.bt_open_successful));
                } else if (resultCode == RESULT_CANCELED) {
                    toastHelper.showMessage(MainActivity.this
                            .getResources().getString(R.string.bt_open_fail));
                }
            }
        }

        private void searchOrPair() {
            String storedAddress = this.loadAddress();


            // The default address means none was saved, so the user picks a device in the location
            // dialog. Otherwise a scan runs and onBTScanUpdate connects when it finds the saved
            // address.
            if (storedAddress.equals("00:00:00:00:00:00")) {
                MainActivity.this.showLocationDialog();
            } else {
                btService.startScan();
                MainActivity.this
                        .showWaitDialog(MainActivity.this.getResources().getString(R.string.device_searching));
            }
        }

        public String getAddress() {
            return this.address;
        }

        public String loadAddress() {
            // Returns the default string when nothing is stored. searchOrPair compares against
            // that same string.
            return (String) PrefsUtil.getPreference(this.context, "app_data", "bt_address", "00:00:00:00:00:00");
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void bind() {
            Intent intent = new Intent(this.context, BTService.class);

            MainActivity.this.bindService(intent, this.serviceConnection,
                    Context.BIND_AUTO_CREATE);

        }

        public void unbind() {

            MainActivity.this.unbindService(this.serviceConnection);
        }

        public void saveAddress() {
            // Saves the address set by the last startBTService call. It is called from
            // onDeviceConnected, so only a successful connection is stored.
            PrefsUtil.putPreference(this.context, "app_data", "bt_address", this.getAddress());
        }
    }

    private class TimerThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Posts one read message per second until timerRunning is cleared or a newer thread
            // replaces this one. Stopping only clears the flag, so the loop ends after its current
            // sleep. All reading work runs in timerReadRoutine on the handler, not on this thread.
            while (timerRunning && timerThread == this) {
                sendTimerMessage(MSG_TIMER_READ);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
            DebugFlags.logEvent("MainActivity", "TimerReadThread Over!");
        }
    }

}
