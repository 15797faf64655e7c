/*
 * Builds a settings screen whose taps, list picks, confirmations and seek-bar drags are turned
 * into calls on a BluetoothCallback, and whose displayed state is filled from a BTService.
 * bindViews wires every control to one of three listeners: itemClickListener, volumeChangeListener
 * or the list and message dialog listeners. The list dialog is shared by three menus, and the
 * fields dialogKind and soundSubGroup decide both which rows it shows and what a chosen row sends.
 * setService and setDspController must be called before refresh or any user input, because every
 * refresh method reads btService and every handler writes to dspController.
 */
package app.galvero.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.support.v4.app.Fragment;

import app.dialog.ListDialog;
import app.dialog.ListDialogListener;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogListener;
import app.storage.EqMath;

import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.BTService;

import java.io.UnsupportedEncodingException;

public class SettingFragment extends Fragment {
    /**
     * Resource ids of the four group rows, in the same order as the indexes 0 to 3 used by
     * groupLayouts and by the group cases in itemClickListener.
     */
    private static final int[] layoutGroupIds = new int[]{
            R.id.layout_group_1,
            R.id.layout_group_2,
            R.id.layout_group_3,
            R.id.layout_group_4
    };
    /**
     * Handles every button, toggle and group row on the screen by comparing the clicked view
     * against the bound fields. Each click ends by clearing focus from the mode name field.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The group loop runs for every click but matches only a group's title, subtitle or
            // link view. It does not return, so the else-if chain below still runs, but none of
            // its branches match a group view.
            for (int i = 0; i < 4; i++) {
                if (v == groupTitleViews[i] || v == groupSubtitleViews[i] || v == groupLinkViews[i]) {
                    // A selected group is turned off by sending 0 through its own callback method.
                    // An unselected group opens the sound menu for that index, and it only becomes
                    // selected once a row is picked in onItemSelected.
                    if (groupLayouts[i].isSelected()) {
                        groupLayouts[i].setSelected(false);
                        switch (i) {
                            case 0:
                                dspController.onTrebleChanged(0);
                                break;
                            case 1:
                                dspController.onBassChanged(0);
                                break;
                            case 2:
                                dspController.onPresetChanged(0);
                                break;
                            case 3:
                                dspController.onFaderChanged(0);
                                break;
                        }
                    } else {
                        openListDialog(0, i);
                    }
                }
            }
            // ToggleButton flips its checked state before this listener runs, so isChecked here is
            // the new state. A newly checked toggle is unchecked again at once, and onItemSelected
            // checks it only after a row is chosen, so cancelling the dialog leaves it off.
            if (v == frontLinkButton) {
                if (!frontLinkButton.isChecked()) {
                    dspController.onTrebleChanged(0);
                } else {
                    frontLinkButton.setChecked(false);
                    if (!allLinkButton.isChecked()) {
                        openListDialog(0, 0);
                    } else {
                        // While the ALL toggle is checked, turning on front or rear calls
                        // onDisconnected instead of opening a menu.
                        dspController.onDisconnected();
                    }
                }
            } else if (v == rearLinkButton) {
                if (!rearLinkButton.isChecked()) {
                    dspController.onBassChanged(0);
                } else {
                    rearLinkButton.setChecked(false);
                    if (!allLinkButton.isChecked()) {
                        openListDialog(0, 1);
                    } else {
                        dspController.onDisconnected();
                    }
                }
            } else if (v == swLinkButton) {
                // The SW toggle has no ALL check and always opens sub-menu 2 when turned on.
                if (swLinkButton.isChecked()) {
                    swLinkButton.setChecked(false);
                    openListDialog(0, 2);
                } else {
                    dspController.onPresetChanged(0);
                }
            } else if (v == allLinkButton) {
                // ALL uses sub-menu 4, which has no group row. Its pick in onItemSelected also
                // clears front and rear.
                if (allLinkButton.isChecked()) {
                    allLinkButton.setChecked(false);
                    openListDialog(0, 4);
                } else {
                    dspController.onBalanceChanged(0);
                }
            } else if (v == setupModeButton) {
                openListDialog(1, 0);
            } else if (v == callModeButton) {
                // Sends the 1-based mode number that is currently selected, 1 by default.
                dspController.onInputChanged(selectedMode);
            } else if (v == saveModeButton) {
                try {
                    // The name goes out as GBK bytes. refreshModeName and onCreateItems decode with the
                    // same charset, so both sides must change together.
                    dspController.onDataReceived(selectedMode, modeNameEdit.getText().toString().getBytes("GBK"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (v == deleteModeButton) {
                // The confirmation is message kind 1, which onResult maps to
                // dspController.onVolumeChanged(selectedMode).
                showMessageDialog(1, getResources().getString(R.string.reset_preset));
            } else if (v == noiseGateSubButton) {
                // The level is an index into EqMath.noiseGateValues and is clamped to that array's
                // bounds. For example, at level 0 a subtract stays at 0 and still sends
                // noiseGateValues[0].
                noiseGateLevel--;
                if (noiseGateLevel < 0) {
                    noiseGateLevel = 0;
                }
                dspController.onChannelChanged(3096, EqMath.noiseGateValues[noiseGateLevel]);
                noiseGateText.setText(String.format("%d", noiseGateLevel));
            } else if (v == noiseGateAddButton) {
                noiseGateLevel++;
                // At the last index an add keeps the level there and sends the same value again.
                if (noiseGateLevel >= EqMath.noiseGateValues.length) {
                    noiseGateLevel = EqMath.noiseGateValues.length - 1;
                }
                dspController.onChannelChanged(3096, EqMath.noiseGateValues[noiseGateLevel]);
                noiseGateText.setText(String.format("%d", noiseGateLevel));
            } else if (v == noiseGateSwitch) {
                // The switch toggles between level 0 (off) and level 6, and does not restore any
                // earlier level. With level 3, a tap sets 0 and clears the selection.
                if (noiseGateLevel == 0) {
                    noiseGateLevel = 6;
                    noiseGateSwitch.setSelected(true);
                } else {
                    noiseGateLevel = 0;
                    noiseGateSwitch.setSelected(false);
                }
                // The same address 3096 is read back in refreshNoiseGate, which derives the level
                // and the switch state from it.
                dspController.onChannelChanged(3096, EqMath.noiseGateValues[noiseGateLevel]);
                noiseGateText.setText(String.format("%d", noiseGateLevel));
            } else if (v == resetFactoryButton) {
                showMessageDialog(0, getResources().getString(R.string.reset_factory));
            } else if (v == localEfxButton) {
                openListDialog(2, 0);
            }
            // Runs after every branch, including clicks that match nothing.
            modeNameEdit.clearFocus();
        }
    };
    /**
     * Indexed 0 to 3 in the same order as layoutGroupIds. The selected state of each row marks
     * whether that group is on.
     */
    private LinearLayout[] groupLayouts;
    private TextView[] groupTitleViews;
    private TextView[] groupSubtitleViews;
    private ImageView[] groupLinkViews;
    private ToggleButton frontLinkButton;
    private ToggleButton rearLinkButton;
    private ToggleButton swLinkButton;
    private ToggleButton allLinkButton;
    private TextView noiseGateText;
    private Button noiseGateSubButton;
    private Button noiseGateAddButton;
    private ImageView noiseGateSwitch;
    private Button setupModeButton;
    private Button callModeButton;
    private Button saveModeButton;
    private Button deleteModeButton;
    private EditText modeNameEdit;
    private Button resetFactoryButton;
    private Button localEfxButton;
    private SeekBar usbVolumeBar;
    private SeekBar btVolumeBar;
    private SeekBar optVolumeBar;
    private TextView usbVolumeText;
    private TextView btVolumeText;
    private TextView optVolumeText;

    private TextView aboutDeviceText;

    /**
     * Receives every outgoing change. It is set through setDspController and cleared in onDetach,
     * so input handled after detach would find it null.
     */
    private BluetoothCallback dspController;

    private ListDialog listDialog;
    // 列表弹窗的种类(0:控制媒体， 1: 切换DSP模式， 2: 本地音效)
    private int dialogKind;
    // 控制媒体二级菜单的种类(0:Front，1:Rear，2:SW，3:B，4:ALL)
    private int soundSubGroup;

    private MessageDialog messageDialog;

    /**
     * A 1-based mode number. getModeInfo is called with selectedMode - 1.
     */
    private int selectedMode = 1;
    private String modeName;
    /**
     * An index into EqMath.noiseGateValues, kept within its bounds by the add and subtract
     * handlers.
     */
    private int noiseGateLevel;

    private BTService btService;

    /**
     * Reacts only to user drags, so the setProgress calls in refreshVolumes do not echo values
     * back to the device.
     */
    SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                int address;
                if (seekBar == usbVolumeBar) {
                    usbVolumeText.setText(String.format("%d", progress));
                    // These addresses are the same parameters refreshVolumes reads. Change both
                    // places together.
                    address = 3607;
                } else if (seekBar == btVolumeBar) {
                    btVolumeText.setText(String.format("%d", progress));
                    address = 3595;
                } else if (seekBar == optVolumeBar) {
                    optVolumeText.setText(String.format("%d", progress));
                    address = 3619;
                } else {
                    return;
                }
                // Progress runs from 0 to 50 because bindViews sets max 50, so EqMath.volumeSteps
                // is read at indexes 0 through 50. For example, a drag to 20 sends
                // volumeToRaw(false, volumeSteps[20]).
                dspController.onChannelChanged(address, EqMath.volumeToRaw(false, EqMath.volumeSteps[progress]));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    // List Dialog 的回调
    ListDialogListener listDialogListener = new ListDialogListener() {
        @Override
        public void onCreateItems() {
            // Fills the shared dialog according to dialogKind. Kind 0 takes both its title and its
            // rows from the string array of the current soundSubGroup.
            switch (dialogKind) {
                case 0:
                    switch (soundSubGroup) {
                        case 0:
                            listDialog.setTitle(getResources().getString(R.string.sound_front_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_front_item).length; i++) {
                                listDialog.setItem(i, getResources().getStringArray(R.array.sound_front_item)[i]);
                            }
                            break;
                        case 1:
                            listDialog.setTitle(getResources().getString(R.string.sound_rear_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_rear_item).length; i++) {
                                listDialog.setItem(i, getResources().getStringArray(R.array.sound_rear_item)[i]);
                            }
                            break;
                        case 2:
                            listDialog.setTitle(getResources().getString(R.string.sound_sw_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_sw_item).length; i++) {
                                listDialog.setItem(i, getResources().getStringArray(R.array.sound_sw_item)[i]);
                            }
                            break;
                        case 3:
                            listDialog.setTitle(getResources().getString(R.string.sound_b_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_b_item).length; i++) {
                                listDialog.setItem(i, getResources().getStringArray(R.array.sound_b_item)[i]);
                            }
                            break;
                        case 4:
                            listDialog.setTitle(getResources().getString(R.string.sound_all_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_all_item).length; i++) {
                                listDialog.setItem(i, getResources().getStringArray(R.array.sound_all_item)[i]);
                            }
                            break;
                    }
                    break;
                case 1:
                    listDialog.setTitle(getResources().getString(R.string.setup_mode_text));
                    // Exactly six mode rows are listed. Each one is named either from the GBK
                    // bytes stored on the device or from a default label.
                    for (int i = 0; i < 6; i++) {
                        try {
                            int modeLength = btService.getModeInfo(i).getNameLength();
                            if (modeLength > 0) {
                                modeName = new String(btService.getModeInfo(i).getNameBytes(), 0, modeLength, "GBK");
                            } else {
                                // An empty stored name falls back to the label resource followed
                                // by the 1-based number, so row 2 shows that label followed by 3.
                                // If decoding throws, modeName keeps whatever it held before, and
                                // that value is used for the row.
                                modeName = String.format("%s%d", getResources().getString(R.string.dsp_mode_name), i + 1);
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        listDialog.setItem(i, modeName);
                    }
                    break;
                case 2:
                    listDialog.setTitle(getResources().getString(R.string.local_efx));
                    for (int i = 0; i < getResources().getStringArray(R.array.local_efx_item).length; i++) {
                        listDialog.setItem(i, getResources().getStringArray(R.array.local_efx_item)[i]);
                    }
                    break;
            }
        }

        @Override
        public void onItemSelected(int index) {
            // For the sound menu, each group offsets the row index into its own pair of codes:
            // front 1–2, rear 3–4, SW 5–6 and the fourth group 7–8. These are the same pairs that
            // setGroup1Selected through setGroup4Selected test, so picking row 1 in the rear menu
            // sends 4.
            switch (dialogKind) {
                case 0:
                    switch (soundSubGroup) {
                        case 0:
                            groupLayouts[0].setSelected(true);
                            frontLinkButton.setChecked(true);
                            dspController.onTrebleChanged(index + 1);
                            break;
                        case 1:
                            groupLayouts[1].setSelected(true);
                            rearLinkButton.setChecked(true);
                            dspController.onBassChanged(index + 3);
                            break;
                        case 2:
                            groupLayouts[2].setSelected(true);
                            swLinkButton.setChecked(true);
                            dspController.onPresetChanged(index + 5);
                            break;
                        case 3:
                            groupLayouts[3].setSelected(true);
                            dspController.onFaderChanged(index + 7);
                            break;
                        // Choosing an ALL row first sends 0 for front and rear and unchecks both
                        // toggles, then sends index + 1 through onBalanceChanged.
                        case 4:
                            frontLinkButton.setChecked(false);
                            rearLinkButton.setChecked(false);
                            dspController.onTrebleChanged(0);
                            dspController.onBassChanged(0);
                            allLinkButton.setChecked(true);
                            dspController.onBalanceChanged(index + 1);
                            break;
                    }
                    break;
                case 1:
                    // List rows are 0-based and modes are 1-based, so row 0 selects mode 1.
                    // setCallMode ignores values of 0 or below.
                    setCallMode(index + 1);
                    break;
                case 2:
                    // The row index is sent unchanged, and the button label is then re-read from
                    // parameter 1376 through refreshLocalEfx.
                    dspController.onMuteChanged(index);
                    refreshLocalEfx();
                    break;
            }
            // Every pick ends here, so the dialog is dropped and openListDialog builds a new one
            // next time.
            dismissListDialog();
        }
    };

    // Message Dialog 的回调
    MessageDialogListener messageDialogListener = new MessageDialogListener() {
        // Kind 0 is the factory reset prompt and kind 1 is the preset reset prompt, both raised
        // from itemClickListener. A declined prompt sends nothing.
        @Override
        public void onResult(int kind, boolean confirmed) {
            dismissMessageDialog();
            if (kind == 0) {
                if (confirmed) {
                    dspController.onConnected();
                }
            } else if (kind == 1) {
                if (confirmed) {
                    dspController.onVolumeChanged(selectedMode);
                }
            }
        }
    };

    private void openListDialog(int dialogKind, int subGroup) {
        // dialogKind and soundSubGroup must be set before show(), because onCreateItems and
        // onItemSelected read them. soundSubGroup keeps its last value for other kinds.
        this.dialogKind = dialogKind;
        if (dialogKind == 0) {
            soundSubGroup = subGroup;
        }
        // A dialog instance is reused while the field holds it. It is only nulled in
        // dismissListDialog, after a row has been picked.
        if (listDialog == null) {
            listDialog = new ListDialog();
            listDialog.setListener(listDialogListener);
        }
        if (!listDialog.isShowing()) {
            listDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * Nulling the field makes the next open create a new dialog with the listener attached again.
     */
    private void dismissListDialog() {
        if (listDialog != null) {
            listDialog.dismiss();
            listDialog = null;
        }
    }

    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    private void showMessageDialog(int kind, String message) {
        // The dialog is created once and reused until onResult dismisses it. Type and message are
        // set on every call, even when the dialog is already showing.
        if (messageDialog == null) {
            messageDialog = new MessageDialog();
            messageDialog.setListener(messageDialogListener);
            // The dialog cannot be cancelled, so it closes only through onResult.
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isShowing()) {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }
        messageDialog.setType(kind);
        messageDialog.setMessage(message);
    }

    /**
     * Must run before any refresh or setGroupNSelected call, because those methods use the arrays
     * and views assigned here.
     */
    private void bindViews(View view) {

        groupLayouts = new LinearLayout[4];
        groupTitleViews = new TextView[4];
        groupSubtitleViews = new TextView[4];
        groupLinkViews = new ImageView[4];

        // Each group row is looked up once, and its child views are then found inside that row, so
        // all four rows share the same child ids.
        for (int i = 0; i < 4; i++) {
            groupLayouts[i] = view.findViewById(layoutGroupIds[i]);

            groupTitleViews[i] = groupLayouts[i].findViewById(R.id.tv_group_1);
            groupTitleViews[i].setOnClickListener(itemClickListener);
            // Group i takes entries 2i and 2i+1 of track_title, so group 2 gets entries 4 and 5
            // and the array needs at least eight entries.
            groupTitleViews[i].setText(getResources().getStringArray(R.array.track_title)[i * 2]);

            groupSubtitleViews[i] = groupLayouts[i].findViewById(R.id.tv_group_2);
            groupSubtitleViews[i].setOnClickListener(itemClickListener);
            groupSubtitleViews[i].setText(getResources().getStringArray(R.array.track_title)[i * 2 + 1]);

            groupLinkViews[i] = groupLayouts[i].findViewById(R.id.iv_group_link);
            groupLinkViews[i].setOnClickListener(itemClickListener);
        }

        frontLinkButton = view.findViewById(R.id.btn_link_front);
        frontLinkButton.setOnClickListener(itemClickListener);
        rearLinkButton = view.findViewById(R.id.btn_link_rear);
        rearLinkButton.setOnClickListener(itemClickListener);
        swLinkButton = view.findViewById(R.id.btn_link_sw);
        swLinkButton.setOnClickListener(itemClickListener);
        allLinkButton = view.findViewById(R.id.btn_link_all);
        allLinkButton.setOnClickListener(itemClickListener);

        noiseGateText = view.findViewById(R.id.tv_noise_gate);
        noiseGateSubButton = view.findViewById(R.id.btn_noise_gate_sub);
        noiseGateSubButton.setOnClickListener(itemClickListener);
        noiseGateAddButton = view.findViewById(R.id.btn_noise_gate_add);
        noiseGateAddButton.setOnClickListener((itemClickListener));
        noiseGateSwitch = view.findViewById(R.id.iv_noise_gate_switch);
        noiseGateSwitch.setOnClickListener(itemClickListener);

        setupModeButton = view.findViewById(R.id.btn_setup_mode);
        setupModeButton.setOnClickListener(itemClickListener);
        callModeButton = view.findViewById(R.id.btn_call_mode);
        callModeButton.setOnClickListener(itemClickListener);
        saveModeButton = view.findViewById(R.id.btn_save_mode);
        saveModeButton.setOnClickListener(itemClickListener);
        deleteModeButton = view.findViewById(R.id.btn_delete_mode);
        deleteModeButton.setOnClickListener(itemClickListener);

        modeNameEdit = view.findViewById(R.id.ed_mode_name);
        modeNameEdit.clearFocus();

        resetFactoryButton = view.findViewById(R.id.btn_reset_factory);
        resetFactoryButton.setOnClickListener(itemClickListener);

        localEfxButton = view.findViewById(R.id.btn_local_efx);
        localEfxButton.setOnClickListener(itemClickListener);

        usbVolumeBar = view.findViewById(R.id.seekbar_vol_usb);
        usbVolumeBar.setOnSeekBarChangeListener(volumeChangeListener);
        // A max of 50 ties the progress range to indexes 0 to 50, which are used both for
        // EqMath.volumeSteps and for volumeToIndex results.
        usbVolumeBar.setMax(50);

        btVolumeBar = view.findViewById(R.id.seekbar_vol_bt);
        btVolumeBar.setOnSeekBarChangeListener(volumeChangeListener);
        btVolumeBar.setMax(50);

        optVolumeBar = view.findViewById(R.id.seekbar_vol_opt);
        optVolumeBar.setOnSeekBarChangeListener(volumeChangeListener);
        optVolumeBar.setMax(50);

        usbVolumeText = view.findViewById(R.id.tv_vol_usb);
        btVolumeText = view.findViewById(R.id.tv_vol_bt);
        optVolumeText = view.findViewById(R.id.tv_vol_opt);

        aboutDeviceText = view.findViewById(R.id.tv_about_device);
        // Formats the label as the about text, a space, then the model string.
        aboutDeviceText.setText(String.format("%s %s", getResources().getString(R.string.about_device), getResources().getString(R.string.app_model_0)));
    }

    /**
     * Shows the entry name that parameter 1376 selects. A value at or past the end of
     * local_efx_item falls back to entry 0.
     */
    private void refreshLocalEfx() {
        int efxIndex = btService.getParam(1376);
        if (efxIndex >= getResources().getStringArray(R.array.local_efx_item).length) {
            efxIndex = 0;
        }
        localEfxButton.setText(String.format("%s: %s", getResources().getString(R.string.local_efx), getResources().getStringArray(R.array.local_efx_item)[efxIndex]));
    }

    /**
     * Rebuilds noiseGateLevel from the device value, so later add and subtract steps start from
     * the device state. The switch is shown as on for any level above 0.
     */
    private void refreshNoiseGate() {
        int noiseGateValue = btService.getParam(3096);
        noiseGateLevel = EqMath.toNoiseGateIndex(noiseGateValue);
        noiseGateText.setText(String.format("%d", noiseGateLevel));
        if (noiseGateLevel == 0) {
            noiseGateSwitch.setSelected(false);
        } else {
            noiseGateSwitch.setSelected(true);
        }
    }

    /**
     * Reads the same three addresses that volumeChangeListener writes, converts each raw value
     * into a 0–50 step index, and sets both the bar and its number.
     */
    private void refreshVolumes() {
        int value;
        value = btService.getParam(3607);
        // Converts in the opposite direction to the listener, first raw to volume and then volume
        // to index, so the bar position matches what a drag at that index would send.
        value = EqMath.volumeToIndex(EqMath.rawToVolume(value));
        usbVolumeBar.setProgress(value);
        usbVolumeText.setText(String.format("%d", value));

        value = btService.getParam(3595);
        value = EqMath.volumeToIndex(EqMath.rawToVolume(value));
        btVolumeBar.setProgress(value);
        btVolumeText.setText(String.format("%d", value));

        value = btService.getParam(3619);
        value = EqMath.volumeToIndex(EqMath.rawToVolume(value));
        optVolumeBar.setProgress(value);
        optVolumeText.setText(String.format("%d", value));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be set before refresh or opening the mode menu, since both read mode and parameter data
     * from this service.
     */
    public void setService(BTService service) {
        btService = service;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        bindViews(view);

        return view;
    }

    /**
     * Values of 0 or below are ignored and leave the current mode and name as they are. A valid
     * number also refreshes the name field and the setup button.
     */
    public void setCallMode(int modeNumber) {
        if (modeNumber > 0) {
            selectedMode = modeNumber;
            refreshModeName();
        }
    }

    /**
     * Cleared again in onDetach, so it has to be set anew after the fragment is re-attached.
     */
    public void setDspController(BluetoothCallback controller) {
        dspController = controller;
    }

    /**
     * Codes 7 and 8 are the two values onItemSelected sends for the fourth group. Any other code
     * deselects the row.
     */
    public void setGroup4Selected(int code) {
        if (code == 7 || code == 8) {
            groupLayouts[3].setSelected(true);
        } else {
            groupLayouts[3].setSelected(false);
        }
    }

    /**
     * Drops the controller so that a detached fragment holds no reference to it.
     */
    @Override
    public void onDetach() {
        dspController = null;
        super.onDetach();
    }

    /**
     * Matches the 1–2 codes sent for group 0, so an outside code can update the row without
     * sending anything back.
     */
    public void setGroup1Selected(int code) {
        if (code == 1 || code == 2) {
            groupLayouts[0].setSelected(true);
        } else {
            groupLayouts[0].setSelected(false);
        }
    }

    public void setGroup2Selected(int code) {
        if (code == 3 || code == 4) {
            groupLayouts[1].setSelected(true);
        } else {
            groupLayouts[1].setSelected(false);
        }
    }

    public void setGroup3Selected(int code) {
        if (code == 5 || code == 6) {
            groupLayouts[2].setSelected(true);
        } else {
            groupLayouts[2].setSelected(false);
        }
    }

    /**
     * Refreshes every section from btService. It needs both setService and bindViews to have run
     * first.
     */
    public void refresh() {
        refreshNoiseGate();
        refreshLocalEfx();
        refreshModeName();
        refreshVolumes();
    }

    /**
     * Shows the stored name of the selected mode in both the edit field and the setup button, or
     * the default label with the mode number when the stored name is empty. For example, mode 1
     * reads getModeInfo(0).
     */
    public void refreshModeName() {
        // 查询设置模式
        try {
            // This uses the same GBK decoding as the mode list in onCreateItems, so the two stay
            // consistent with the bytes sent by the save button.
            int modeLength = btService.getModeInfo(selectedMode - 1).getNameLength();
            if (modeLength > 0) {
                modeName = new String(btService.getModeInfo(selectedMode - 1).getNameBytes(), 0, modeLength, "GBK");
            } else {
                modeName = String.format("%s%d", getResources().getString(R.string.dsp_mode_name), selectedMode);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        modeNameEdit.setText(modeName);
        setupModeButton.setText(modeName);
    }
}
