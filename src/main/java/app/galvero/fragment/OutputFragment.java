/*
 * Hosts twelve output-channel views and turns their volume, mute, phase and routing events into
 * parameter writes through a ParamSink, reading current values back from BTService. Volume changes
 * fan out to the pair partner when that pair's flag is set, to every modeValues channel when
 * linkMode is set, and to the service-reported link partner when ChannelInfo is linked. One
 * ListDialog serves both routing selection and link-direction selection, chosen by dialogMode. The
 * stereo-bridge toggle sets the shared NumericConstants.stepValue, which refresh then reads to
 * lock channel 7. setService and setParamSink must be called before any event or refresh, since
 * every path reads service and writes paramSink.
 */
package app.galvero.fragment;

import static app.config.IdTables.gainsR;
import static app.config.IdTables.pagesB;
import static app.config.IdTables.pagesC;
import static app.config.IdTables.sampleIndexes;
import static app.config.IdTables.stepsI;
import static app.config.IdTables.stepsJ;
import static app.config.IdTables.stepsK;
import static app.config.IdTables.stepsL;
import static app.storage.EqMath.combineGain;
import static app.storage.EqMath.getGain;
import static app.storage.EqMath.getPhase;
import static app.storage.EqMath.isMuted;
import static app.storage.EqMath.presetLowPassFrequencies;
import static app.storage.EqMath.presetHighPassFrequencies;
import static app.storage.EqMath.toMuteValue;
import static app.storage.EqMath.freqToRaw;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.BTService;
import com.bravevel.nakamichi_application_260.service.ChannelInfo;
import app.config.NumericConstants;
import app.dialog.ListDialog;
import app.dialog.ListDialogListener;

public class OutputFragment extends Fragment {
    /**
     * Container ids for the twelve channel fragments, matched by index to channelViews in
     * bindViews.
     */
    private static final int[] channelViewIds = {
            R.id.layout_output_ch1, R.id.layout_output_ch2, R.id.layout_output_ch3, R.id.layout_output_ch4,
            R.id.layout_output_ch5, R.id.layout_output_ch6, R.id.layout_output_ch7, R.id.layout_output_ch8,
            R.id.layout_output_ch9, R.id.layout_output_ch10, R.id.layout_output_ch11, R.id.layout_output_ch12
    };
    /**
     * Six group rows; bindViews hides every row from index limitValue/2 upward.
     */
    private static final int[] groupViewIds = {
            R.id.layout_output_group_1, R.id.layout_output_group_2, R.id.layout_output_group_3,
            R.id.layout_output_group_4, R.id.layout_output_group_5, R.id.layout_output_group_6
    };
    /**
     * Indexed by channel 0..11; every loop over it stops at NumericConstants.limitValue, so that
     * value must not exceed 12.
     */
    private OutputChannelFragment[] channelViews;
    private LinearLayout[] groupLayouts;
    private BTService service;
    private ParamSink paramSink;

    private ToggleButton linkButton;
    private ToggleButton stereoBridgeButton;

    /**
     * The channel the dialogs and selection highlight act on; refresh moves it from 7 to 6 while
     * the bridge is on.
     */
    private int selectedChannel = 0;
    /**
     * 0 selects the routing list and 1 the link-direction list; routerDialogListener reads it when
     * building items and handling a pick.
     */
    private int dialogMode;
    private ListDialog routerDialog;

    /**
     * Nonzero makes a volume change on channel 0 or 1 copy to the other in applyChannelValue. The
     * next three flags do the same for 2/3, 4/5 and 6/7.
     */
    private int pair01Linked = 0;
    private int pair23Linked = 0;
    private int pair45Linked = 0;
    private int pair67Linked = 0;
    /**
     * Nonzero enables propagateToLinked; set through setSoundAll.
     */
    private int linkMode = 0;

    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == linkButton) {
                // The toggle has already flipped to checked, so it is turned back off here and set
                // on again only when a direction is picked in onItemSelected; cancelling the
                // dialog leaves link off.
                if (linkButton.isChecked()) {
                    linkButton.setChecked(false);
                    showRouterDialog(1);  // 링크 선택 다이얼로그
                } else {
                    resetLink();
                }
            } else if (v == stereoBridgeButton) {
                // 스테레오 브리지 상태 토글
                if (stereoBridgeButton.isChecked()) {
                    // The shared flag must be set before refresh runs, because refresh reads
                    // it to lock or unlock channel 7.
                    NumericConstants.stepValue = 1;
                } else {
                    NumericConstants.stepValue = 0;
                }
                // The bridge state is also written to parameter 3079 through paramSink, with the
                // same 0 or 1 value.
                paramSink.writeParam(3079, NumericConstants.stepValue);

                // Bridging copies channel 6's stored gain word into channel 7 on the service
                // directly rather than through paramSink; unbridging resets channel 7's word after
                // 500 ms.
                if (NumericConstants.stepValue == 1) {
                    // 채널 6의 값을 채널 7에 복사
                    int routing = service.getParam(pagesB[6]);
                    service.setParam(pagesB[7], routing);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            service.resetParam(pagesB[7]);
                        }
                    },500);
                }
                // The 1000 ms delay lets this refresh run after the 500 ms reset above, so the
                // views show the reset value.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        refresh();  // UI 갱신
                    }
                }, 1000);
            }
        }
    };

    OutputChannelListener channelListener = new OutputChannelListener() {
        @Override
        public void onVolumeChanged(int channel, int value) {
            // Each event first makes its channel the selected one, so the highlight and any dialog
            // follow the last touched channel.
            selectedChannel = channel;
            refreshSelection();
            int vol = value;
            // The stored gain keeps positive levels 40 above the slider value and leaves zero or
            // below unchanged; refreshChannelLevel undoes this, e.g. slider 10 stores 50 and reads
            // back as 50 - 40 = 10.
            if (value > 0)  {
                // 양수 값은 40을 더해서 저장
                vol = value + 40;
            }
            // The phase already stored for the channel is kept; only the gain part is replaced by
            // the new level.
            int address = pagesB[selectedChannel];
            int originalValue = service.getParam(address);
            boolean phase = getPhase(originalValue);
            int newGain = combineGain(phase, vol);
            paramSink.writeParam(address, newGain);
            // Type 1 fans the new word out to the pair partner, the modeValues group and the
            // remote partner.
            applyChannelValue(selectedChannel, 1, newGain, false);
        }
        @Override
        public void onMuteChanged(int channel, boolean mute) {
            selectedChannel = channel;
            refreshSelection();
            // Mute and phase are written only for this channel; unlike volume they do not go
            // through applyChannelValue.
            applyMute(channel, mute);
        }
        @Override
        public void onPhaseChanged(int channel, boolean phase) {
            selectedChannel = channel;
            refreshSelection();
            applyPhase(channel, phase);
        }
        @Override
        public void onRouterClicked(int channel) {
            selectedChannel = channel;
            refreshSelection();
            showRouterDialog(0);  // 라우팅 선택 다이얼로그
        }
    };

    ListDialogListener routerDialogListener = new ListDialogListener() {
        @Override
        public void onCreateItems() {
            // Mode 0 builds the routing list, mode 1 the two link directions; any other mode adds
            // no items.
            if (dialogMode != 0) {
                if (dialogMode == 1) {
                    // 링크 다이얼로그 초기 설정
                    routerDialog.setTitle(getResources().getString(R.string.link_title));
                    routerDialog.setItem(0, getResources().getString(R.string.link_l_to_r));
                    routerDialog.setItem(1, getResources().getString(R.string.link_r_to_l));
                }
            } else {
                fillRouterItems(routerDialog, getResources(), service, selectedChannel);
            }
        }

        @Override
        public void onItemSelected(int which) {
            // Routing writes the channel's routing and filter defaults, then re-reads routing so
            // the view shows the stored value.
            if (dialogMode == 0) {
                writeRouter(paramSink, service, selectedChannel, which);
                refreshRouting(selectedChannel);

            } else if (dialogMode == 1) {
                // Picking a direction re-checks the link button that the click handler unchecked;
                // item 0 maps to direction 1 and item 1 to direction 2, and routing stays locked
                // on every active channel until resetLink.
                linkButton.setChecked(true);
                if (which == 0) {
                    ChannelInfo.setLinkDirection(1);
                } else if (which == 1) {
                    ChannelInfo.setLinkDirection(2);
                }
                for (int i = 0; i < NumericConstants.limitValue; i++) {
                    channelViews[i].setRouterEnabled(false);
                }
                paramSink.flush();
            }
            // Dismissing also drops the instance, so the next showRouterDialog builds a fresh
            // dialog.
            dismissRouterDialog();
        }
    };

    /**
     * Builds the routing list for selectedChannel: an item that another channel's routing blocks is
     * disabled. GeneralPage builds its routing list with it too.
     */
    static void fillRouterItems(ListDialog routerDialog, Resources res, BTService service, int selectedChannel) {
        // 라우팅 다이얼로그 초기 설정
        int[] selectable = new int[25];
        // Every item starts selectable; 25 slots cover routing values 0..24.
        for (int i = 0; i < 25; i++) {
            selectable[i] = 1;
        }
        // For each other active channel, its stored routing disables that same item plus the
        // overlapping items listed in the switch. Value 0 is never blocked, so any number of
        // channels may share it. Stored values must lie in 0..24 or the index throws.
        for (int i = 0; i < NumericConstants.limitValue; i++) {
            if (selectedChannel != i) {
                int value = service.getParam(gainsR[i]);
                if (value != 0)  {
                    selectable[value] = 0;
                }
                // Example: another channel routed to 2 disables items 2, 4, 5 and 6; one routed to
                // 6 disables 1 through 6. Items 13..24 block each other in groups of three.
                switch (value) {
                    case 1:
                        selectable[4] = 0;
                        selectable[6] = 0;
                        break;
                    case 2:
                        selectable[4] = 0;
                        selectable[5] = 0;
                        selectable[6] = 0;
                        break;
                    case 3:
                        selectable[5] = 0;
                        selectable[6] = 0;
                        break;
                    case 4:
                        selectable[1] = 0;
                        selectable[2] = 0;
                        selectable[6] = 0;
                        break;
                    case 5:
                        selectable[3] = 0;
                        selectable[2] = 0;
                        selectable[6] = 0;
                        break;
                    case 6:
                        selectable[1] = 0;
                        selectable[2] = 0;
                        selectable[3] = 0;
                        selectable[4] = 0;
                        selectable[5] = 0;
                        break;
                    case 7:
                        selectable[10] = 0;
                        selectable[12] = 0;
                        break;
                    case 8:
                        selectable[10] = 0;
                        selectable[11] = 0;
                        selectable[12] = 0;
                        break;
                    case 9:
                        selectable[11] = 0;
                        selectable[12] = 0;
                        break;
                    case 10:
                        selectable[7] = 0;
                        selectable[8] = 0;
                        selectable[12] = 0;
                        break;
                    case 11:
                        selectable[9] = 0;
                        selectable[8] = 0;
                        selectable[12] = 0;
                        break;
                    case 12:
                        selectable[7] = 0;
                        selectable[8] = 0;
                        selectable[9] = 0;
                        selectable[10] = 0;
                        selectable[11] = 0;
                        break;
                    case 13:
                        selectable[15] = 0;
                        break;
                    case 14:
                        selectable[15] = 0;
                        break;
                    case 15:
                        selectable[13] = 0;
                        selectable[14] = 0;
                        break;
                    case 16:
                        selectable[18] = 0;
                        break;
                    case 17:
                        selectable[18] = 0;
                        break;
                    case 18:
                        selectable[16] = 0;
                        selectable[17] = 0;
                        break;
                    case 19:
                        selectable[21] = 0;
                        break;
                    case 20:
                        selectable[21] = 0;
                        break;
                    case 21:
                        selectable[19] = 0;
                        selectable[20] = 0;
                        break;
                    case 22:
                        selectable[24] = 0;
                        break;
                    case 23:
                        selectable[24] = 0;
                        break;
                    case 24:
                        selectable[22] = 0;
                        selectable[23] = 0;
                        break;
                }
            }
        }
        // The title is the channel's track name followed by the router suffix, so track_title
        // needs an entry for selectedChannel.
        routerDialog.setTitle(res.getStringArray(R.array.track_title)[selectedChannel] + res.getString(R.string.ch_router_title));
        // The loop follows the length of the item array, so that array must have at most
        // 25 entries to fit selectable.
        for (int i = 0; i < res.getStringArray(R.array.ch_router_item).length; i++) {
            String title;
            boolean enabled;
            if (selectable[i] == 1) {
                enabled = true;
            } else {
                enabled = false;
            }

            // Items 1, 13, 19 and 22 start sections and are shown as header items with a section
            // label; all others are plain items with the same enabled flag.
            switch (i) {
                case 1:
                    routerDialog.setHeaderItem(i, res.getStringArray(R.array.ch_router_item)[i], res.getString(R.string.ch_router_front), enabled);
                    break;
                case 13:
                    routerDialog.setHeaderItem(i, res.getStringArray(R.array.ch_router_item)[i], res.getString(R.string.ch_router_rear), enabled);
                    break;
                case 19:
                    title = res.getStringArray(R.array.ch_router_item)[i];
                    routerDialog.setHeaderItem(i, title, res.getString(R.string.ch_router_center), enabled);
                    break;
                case 22:
                    title = res.getStringArray(R.array.ch_router_item)[i];
                    routerDialog.setHeaderItem(i, title, res.getString(R.string.ch_router_subwoofer), enabled);
                    break;
                default:
                    routerDialog.setEnabledItem(i, res.getStringArray(R.array.ch_router_item)[i], enabled);
                    break;
            }
        }
    }

    /**
     * Writes router item which to selectedChannel with its filter defaults. GeneralPage writes its
     * routing with it too.
     */
    static void writeRouter(ParamSink paramSink, BTService service, int selectedChannel, int which) {
        // The channel is marked updating for the whole write sequence and cleared only after the
        // last write.
        service.setChannelUpdating(selectedChannel, true);
        // 선택한 라우팅 값 저장
        paramSink.writeParam(gainsR[selectedChannel], which);
        // which indexes both preset filter tables, so each needs an entry for every router item;
        // the low-pass code goes to stepsI and the high-pass code to stepsK.
        int freqCode = freqToRaw(presetLowPassFrequencies[which]);
        paramSink.writeParam(stepsI[selectedChannel], freqCode);
        freqCode = freqToRaw(presetHighPassFrequencies[which]);
        paramSink.writeParam(stepsK[selectedChannel], freqCode);
        // stepsJ and stepsL get the fixed values 9 and 8 on every routing change.
        paramSink.writeParam(stepsJ[selectedChannel], 9);
        paramSink.writeParam(stepsL[selectedChannel], 8);
        // Items 19 to 21 also rewrite the channel's 14-entry block of sampleIndexes starting at
        // selectedChannel*14: offsets found in channels get 12801, offsets 2 to 5 get 0. For
        // example, channel 3 covers sampleIndexes[42..55].
        if (which == 19 || which == 20 || which == 21) {
            int[] channels = {0, 1, 6, 7, 8, 9, 10, 11, 12, 13};

            for (int i = 0; i < 14; i++) {
                boolean contained = false;
                // 해당 인덱스가 목록에 포함되는지 확인
                for (int j = 0; j < 10; j++) {
                    if (i == channels[j]) {
                        contained = true;
                        break;
                    }
                }
                int paramAddress = sampleIndexes[selectedChannel * 14 + i];

                if (contained) {
                    paramSink.writeParam(paramAddress, 12801);
                } else {
                    paramSink.writeParam(paramAddress, 0);
                }
            }
        }
        service.setChannelUpdating(selectedChannel, false);
    }

    /**
     * This runs only while ChannelInfo is linked and the service reports a partner (-1 means
     * none). phase is used only by type 2, which sets the partner's phase and keeps its gain.
     */
    private void syncRemote(int channel, int type, int value, boolean phase) {
        if (ChannelInfo.isLinked()) {
            int linkedChannel = service.getLinkedChannel(channel);
            if (linkedChannel != -1) {
                // Type 0 copies the switch word as is; type 1 replaces only the gain and keeps the
                // partner's phase. Each path refreshes just the partner's view.
                if (type == 0) {
                    int address = pagesC[linkedChannel];
                    paramSink.writeParam(address, value);
                    refreshSwitch(linkedChannel);
                } else if (type == 1) {
                    int address = pagesB[linkedChannel];
                    int originalValue = service.getParam(address);
                    int strippedValue = getGain(value);
                    int adjustedValue = combineGain(getPhase(originalValue), strippedValue);
                    paramSink.writeParam(address, adjustedValue);
                    refreshChannelLevel(linkedChannel);
                } else if (type == 2) {
                    int address = pagesB[linkedChannel];
                    int updatedValue = combineGain(phase, getGain(service.getParam(address)));
                    paramSink.writeParam(address, updatedValue);
                    refreshPhase(linkedChannel);
                }
            }
        }
    }

    public void setParamSink(ParamSink sink) {
        paramSink = sink;
    }

    /**
     * This runs only when linkMode is nonzero. It writes to every entry of modeValues except the
     * source. Unlike syncRemote, it has no type 2.
     */
    private void propagateToLinked(int channel, int type, int value) {
        if (linkMode != 0) {
            int linkedChannel;
            for (int i = 0; i < NumericConstants.modeValues.length; i++) {
                // The source is skipped by value, so modeValues may include it.
                if (channel != NumericConstants.modeValues[i]) {
                    linkedChannel = NumericConstants.modeValues[i];
                    int address;
                    if (type == 0) {
                        address = pagesC[linkedChannel];
                        paramSink.writeParam(address, value);
                        refreshSwitch(linkedChannel);
                    } else if (type == 1) {
                        address = pagesB[linkedChannel];
                        int originalValue = service.getParam(address);
                        // value is reduced to its gain on the first target and stays reduced for
                        // the rest of the loop.
                        value = getGain(value);
                        int updatedValue = combineGain(getPhase(originalValue), value);
                        paramSink.writeParam(address, updatedValue);
                        refreshChannelLevel(linkedChannel);
                    }
                }
            }
        }
    }

    private void refreshChannelLevel(int channel) {
        int gain = getGain(service.getParam(pagesB[channel]));
        // This inverts the +40 offset from onVolumeChanged: a gain of 40 or less is shown as is,
        // and above 40 it drops by 40, e.g. 55 shows 15.
        int value = gain <= 40 ? gain : gain - 40;
        channelViews[channel].setVolume(value);
    }

    private void refreshPhase(int channel) {
        int value = service.getParam(pagesB[channel]);
        channelViews[channel].setPhase(getPhase(value));
    }

    private void refreshRouting(int channel) {
        int value = service.getParam(gainsR[channel]);
        channelViews[channel].setRouter(value);
    }

    /**
     * These four setters store the pair flags used by applyChannelValue: B sets pair 6/7, Front
     * 0/1, Rear 2/3 and Sw 4/5.
     */
    public void setSoundB(int mode) {
        pair67Linked = mode;
    }

    public void setSoundFront(int mode) {
        pair01Linked = mode;
    }

    public void setSoundRear(int mode) {
        pair23Linked = mode;
    }

    public void setSoundSw(int mode) {
        pair45Linked = mode;
    }

    /**
     * The partner is the other half of pair 0/1, 2/3, 4/5 or 6/7 when that pair's flag is nonzero;
     * channels 8 and up never get a partner.
     */
    private void applyChannelValue(int channel, int type, int value, boolean phase) {
        int partner = -1;
        switch (channel) {
            case 0: if (pair01Linked != 0) partner = 1; break;
            case 1: if (pair01Linked != 0) partner = 0; break;
            case 2: if (pair23Linked != 0) partner = 3; break;
            case 3: if (pair23Linked != 0) partner = 2; break;
            case 4: if (pair45Linked != 0) partner = 5; break;
            case 5: if (pair45Linked != 0) partner = 4; break;
            case 6: if (pair67Linked != 0) partner = 7; break;
            case 7: if (pair67Linked != 0) partner = 6; break;
        }

        if (partner != -1) {
            int address;
            int originalValue;
            int gain;
            // Type 1 writes the partner's gain while keeping its stored phase, then refreshes its
            // level.
            switch (type) {
                case 0:  // 스위치 업데이트
                    address = pagesC[partner];
                    paramSink.writeParam(address, value);
                    refreshSwitch(partner);
                    break;
                case 1:  // 이득 업데이트
                    address = pagesB[partner];
                    originalValue = service.getParam(address);
                    gain = value;
                    // value is replaced by its gain part here, so propagateToLinked and syncRemote
                    // below receive the gain only when a partner exists, and the full word
                    // otherwise.
                    value = getGain(gain);
                    gain = combineGain(getPhase(originalValue), value);
                    paramSink.writeParam(address, gain);
                    refreshChannelLevel(partner);
                    break;
            }
        }

        // Channels 4 and 5 are left out of the modeValues propagation.
        if (channel != 4 && channel != 5) {
            propagateToLinked(channel, type, value);
        }
        // Remote sync runs for every channel, including 4 and 5.
        syncRemote(channel, type, value, phase);
    }

    /**
     * Copies the channel's gain to every other modeValues channel, each keeping its own phase; no
     * view is refreshed here.
     */
    public void setChannelGroup(int channel) {
        for (int i = 0; i < NumericConstants.modeValues.length; i++) {
            if (channel != NumericConstants.modeValues[i]) {
                syncChannelPair(channel, NumericConstants.modeValues[i]);
            }
        }
    }

    public void syncChannelPair(int source, int target) {
        copyLinkedValue(pagesB[source], pagesB[target]);
    }

    /**
     * Both arguments are parameter addresses, not channel numbers; the target keeps its own phase
     * and takes the source's gain.
     */
    private void copyLinkedValue(int source, int target) {
        int sourceValue = service.getParam(source);
        int targetValue = service.getParam(target);
        int adjustedValue = getGain(sourceValue);
        int updatedValue = combineGain(getPhase(targetValue), adjustedValue);
        paramSink.writeParam(target, updatedValue);
    }

    /**
     * Re-reads level, mute, phase and routing for every active channel from the service, then
     * rebuilds the highlight and the bridge button; the only state it changes is moving
     * selectedChannel off 7 while bridged.
     */
    public void refresh() {
        for (int chIndex = 0; chIndex < NumericConstants.limitValue; chIndex++) {
            // Only channel 7 depends on the bridge: all its controls are disabled while stepValue
            // is 1 and re-enabled otherwise, so the selection must move off it first.
            if (chIndex == 7) {
                if (NumericConstants.stepValue == 1) {
                    // 스테레오 브리지 ON
                    if (selectedChannel == 7) {
                        selectedChannel = 6;
                    }
                    channelViews[chIndex].setRouterEnabled(false);
                    channelViews[chIndex].setMuteEnabled(false);
                    channelViews[chIndex].setPhaseEnabled(false);
                    channelViews[chIndex].setVolumeEnabled(false);
                    channelViews[chIndex].setChannelEnabled(false);
                } else {
                    // 스테레오 브리지 OFF
                    channelViews[chIndex].setRouterEnabled(true);
                    channelViews[chIndex].setMuteEnabled(true);
                    channelViews[chIndex].setPhaseEnabled(true);
                    channelViews[chIndex].setVolumeEnabled(true);
                    channelViews[chIndex].setChannelEnabled(true);
                }
            }
            refreshChannelLevel(chIndex);
            refreshSwitch(chIndex);
            refreshPhase(chIndex);
            refreshRouting(chIndex);
        }
        refreshSelection();

        if (NumericConstants.stepValue == 1) {
            stereoBridgeButton.setChecked(true);
        } else {
            stereoBridgeButton.setChecked(false);
        }
    }

    private void refreshSelection() {
        for (int i = 0; i < NumericConstants.limitValue; i++) {
            channelViews[i].setSelected(false);
        }
        channelViews[selectedChannel].setSelected(true);

        // The service-reported link partner is highlighted too, so both linked channels appear
        // selected.
        if (ChannelInfo.isLinked()) {
            int linkedChannel = service.getLinkedChannel(selectedChannel);
            if (linkedChannel != -1) {
                channelViews[linkedChannel].setSelected(true);
            }
        }
    }

    private void refreshSwitch(int channel) {
        int value = service.getParam(pagesC[channel]);
        channelViews[channel].setMuted(isMuted(value));
    }

    private void applyMute(int channel, boolean mute) {
        int address = pagesC[channel];
        int muteValue = toMuteValue(mute);
        paramSink.writeParam(address, muteValue);
    }

    /**
     * A phase change keeps the stored gain and swaps only the phase.
     */
    private void applyPhase(int channel, boolean phase) {
        int address = pagesB[channel];
        int originalValue = service.getParam(address);
        int adjustedValue = getGain(originalValue);
        int updatedValue = combineGain(phase, adjustedValue);
        paramSink.writeParam(address, updatedValue);
    }

    /**
     * dialogMode must be set before showing, because onCreateItems reads it to build either the
     * routing list (0) or the link list (1).
     */
    private void showRouterDialog(int mode) {
        dialogMode = mode;
        // One instance is kept while shown; isAdded stops a second show when the dialog is already
        // attached.
        if (routerDialog == null) {
            routerDialog = new ListDialog();
            routerDialog.setListener(routerDialogListener);
        }
        if (!routerDialog.isAdded()) {
            routerDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    private void dismissRouterDialog() {
        if (routerDialog != null) {
            routerDialog.dismiss();
            routerDialog = null;
        }
    }

    public void setSoundAll(int mode) {
        linkMode = mode;
    }

    public void setService(BTService bt) {
        service = bt;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_output, container, false);
        bindViews(root);
        return root;
    }

    private void bindViews(View view) {
        groupLayouts = new LinearLayout[6];
        for (int i = 0; i < groupLayouts.length; i++) {
            groupLayouts[i] = (LinearLayout) view.findViewById(groupViewIds[i]);
        }

        // All twelve channel fragments are created and attached even when limitValue is smaller;
        // only their group rows are hidden.
        channelViews = new OutputChannelFragment[12];
        for (int i = 0; i < channelViews.length; i++) {
            channelViews[i] = new OutputChannelFragment(i);
            channelViews[i].setListener(channelListener);
        }

        // All children are added in one transaction and committed once.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int idx = 0; idx < 12; idx++) {
            transaction.add(channelViewIds[idx], channelViews[idx]);
        }
        transaction.commit();

        // Rows from limitValue/2 upward are hidden, e.g. limitValue 8 hides rows 4 and 5; an odd
        // limitValue rounds down.
        for (int i = (NumericConstants.limitValue / 2); i < 6; i++) {
            groupLayouts[i].setVisibility(View.GONE);
        }

        linkButton = (ToggleButton) view.findViewById(R.id.btn_link);
        linkButton.setOnClickListener(linkClickListener);

        // Both toggles share linkClickListener, which tells them apart by identity.
        stereoBridgeButton = (ToggleButton) view.findViewById(R.id.btn_stereo_bridge);
        stereoBridgeButton.setOnClickListener(linkClickListener);
    }

    /**
     * Direction 0 means unlinked; routing is unlocked on every active channel but a bridged
     * channel 7.
     */
    public void resetLink() {
        linkButton.setChecked(false);
        ChannelInfo.setLinkDirection(0);
        for (int i = 0; i < NumericConstants.limitValue; i++) {
            // Example: with stepValue 1, channel 7 stays locked while the other active channels
            // unlock; with stepValue 0, all of them unlock.
            channelViews[i].setRouterEnabled(i != 7 || NumericConstants.stepValue != 1);
        }
    }
}
