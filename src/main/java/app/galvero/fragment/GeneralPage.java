/*
 * Paints every channel strip from BTService and turns strip clicks, the gain knob, the delay bar
 * and the link button into parameter writes. All writes pass through sink to the ValueListener,
 * and writeLinked spreads a gain or delay edit over pair, group and link partners, using a flag
 * array so each channel is written once. selectedChannel ties the knob and the bar to one strip,
 * and refresh repaints everything after each change. refresh does nothing until the view and
 * service exist, and writes need the listener to be set.
 */
package app.galvero.fragment;

import static app.config.IdTables.gainsR;
import static app.config.IdTables.pagesB;
import static app.config.IdTables.pagesD;
import static app.storage.EqMath.combineGain;
import static app.storage.EqMath.getGain;
import static app.storage.EqMath.getPhase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.BTService;
import com.bravevel.nakamichi_application_260.service.ChannelInfo;
import app.config.NumericConstants;
import app.dialog.ListDialog;
import app.dialog.ListDialogListener;

/**
 * Page 1: gain, phase, delay and routing of every output channel on twelve GeneralChFragment
 * strips. The gain knob and the delay bar edit the selected strip. Every write goes to the
 * ValueListener; gain and delay are mirrored to linked channels the way OutputFragment mirrors.
 */
public class GeneralPage extends Fragment {
    /**
     * Strip containers in channel order; container i holds GeneralChFragment i.
     */
    private static final int[] channelViewIds = {
            R.id.layout_general_ch1, R.id.layout_general_ch2, R.id.layout_general_ch3, R.id.layout_general_ch4,
            R.id.layout_general_ch5, R.id.layout_general_ch6, R.id.layout_general_ch7, R.id.layout_general_ch8,
            R.id.layout_general_ch9, R.id.layout_general_ch10, R.id.layout_general_ch11, R.id.layout_general_ch12
    };
    /**
     * Each group container holds two strips, so limitValue / 2 of them stay visible.
     */
    private static final int[] groupViewIds = {
            R.id.layout_general_group_1, R.id.layout_general_group_2, R.id.layout_general_group_3,
            R.id.layout_general_group_4, R.id.layout_general_group_5, R.id.layout_general_group_6
    };
    /**
     * Delay is kept in samples at 48 kHz, 0 to 960 (20 ms).
     */
    static final int MAX_DELAY = 960;

    private GeneralChFragment[] channelViews;
    private KnobFragment gainKnob;
    private SeekBar delayBar;
    private ToggleButton linkButton;
    private BTService service;
    private ValueListener listener;

    /**
     * The strip whose gain and delay the knob and the bar show and edit.
     */
    private int selectedChannel = 0;
    /**
     * 0 ms, 1 cm, 2 inch, as GeneralChFragment.setDelay takes it.
     */
    private int delayUnit = 0;
    /**
     * 0 is the routing dialog and 1 is the link-direction dialog.
     */
    private int dialogMode;
    /**
     * One ListDialog serves both modes; it is dropped after each choice and made anew by
     * showDialog.
     */
    private ListDialog routerDialog;
    /**
     * Nonzero values mirror gain and delay to the pair (0-1, 2-3, 4-5, 6-7) or to the group.
     */
    private int[] pairLinked = new int[4];
    private int groupLinked = 0;

    /**
     * Every write of this page, including those of OutputFragment's routing rules, ends here.
     */
    private final ParamSink sink = new ParamSink() {
        @Override
        public void writeParam(int address, int value) {
            listener.onValueChanged(address, value);
        }

        @Override
        public void flush() {
            // Reached after a new link direction is chosen.
            listener.onValueReset();
        }
    };

    private final GeneralChListener channelListener = new GeneralChListener() {
        @Override
        public void onDelayUnitClicked(int index) {
            // Cycles 0, 1, 2, 0; one unit serves all strips, so any strip's button changes them
            // all.
            delayUnit = (delayUnit + 1) % 3;
            refresh();
        }

        @Override
        public void onPhaseToggled(int index, boolean phase) {
            // Only this channel is written: the phase flips and the stored gain is kept, with no
            // mirroring to linked channels.
            int level = service.getParam(pagesB[index]);
            sink.writeParam(pagesB[index], combineGain(phase, getGain(level)));
            refresh();
        }

        @Override
        public void onGainClicked(int index) {
            selectedChannel = index;
            refresh();
        }

        @Override
        public void onRouterClicked(int index) {
            selectedChannel = index;
            refresh();
            showDialog(0);
        }
    };

    private final KnobListener gainListener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int value) {
            // Knob 0 is stored as 0 and any other value 40 higher, which shownGain undoes: knob 5
            // is stored as 45 and shown as 5.
            writeLinked(selectedChannel, true, value > 0 ? value + 40 : 0);
            refresh();
        }
    };

    private final SeekBar.OnSeekBarChangeListener delayListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress in refresh fires this too; only moves made by the user are written.
            if (fromUser) {
                writeLinked(selectedChannel, false, progress);
                refresh();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private final ListDialogListener dialogListener = new ListDialogListener() {
        @Override
        public void onCreateItems() {
            if (dialogMode == 0) {
                // The routing items come from OutputFragment for the selected channel.
                OutputFragment.fillRouterItems(routerDialog, getResources(), service, selectedChannel);
            } else {
                routerDialog.setTitle(getResources().getString(R.string.link_title));
                routerDialog.setItem(0, getResources().getString(R.string.link_l_to_r));
                routerDialog.setItem(1, getResources().getString(R.string.link_r_to_l));
            }
        }

        @Override
        public void onItemSelected(int which) {
            if (dialogMode == 0) {
                OutputFragment.writeRouter(sink, service, selectedChannel, which);
            } else {
                // The button is checked only once a direction is chosen; item 0 sets direction 1
                // and item 1 direction 2.
                linkButton.setChecked(true);
                ChannelInfo.setLinkDirection(which == 0 ? 1 : 2);
                sink.flush();
            }
            // The dialog is dismissed and forgotten, so the next showDialog makes a new one.
            routerDialog.dismiss();
            routerDialog = null;
            refresh();
        }
    };

    private final View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // As on the output page: checking waits for a direction, unchecking unlinks.
            if (linkButton.isChecked()) {
                // ToggleButton has already flipped when onClick runs, so it is set back until the
                // direction dialog confirms.
                linkButton.setChecked(false);
                showDialog(1);
            } else {
                ChannelInfo.setLinkDirection(0);
                refresh();
            }
        }
    };

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public void setService(BTService btService) {
        service = btService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general, container, false);
        channelViews = new GeneralChFragment[12];
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < channelViews.length; i++) {
            channelViews[i] = new GeneralChFragment(i);
            channelViews[i].setListener(channelListener);
            transaction.add(channelViewIds[i], channelViews[i]);
        }
        gainKnob = new KnobFragment(3, 60);
        gainKnob.setListener(gainListener);
        transaction.add(R.id.layout_general_knob, gainKnob);
        transaction.commit();
        // Example: limitValue 8 hides groups 4 and 5, leaving 8 strips.
        for (int i = NumericConstants.limitValue / 2; i < groupViewIds.length; i++) {
            view.findViewById(groupViewIds[i]).setVisibility(View.GONE);
        }
        delayBar = (SeekBar) view.findViewById(R.id.seekbar_general_delay);
        // Bar progress is the stored delay in samples, so no conversion is needed in either
        // direction.
        delayBar.setMax(MAX_DELAY);
        delayBar.setOnSeekBarChangeListener(delayListener);
        linkButton = (ToggleButton) view.findViewById(R.id.btn_link);
        linkButton.setOnClickListener(linkClickListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        listener = null;
        super.onDestroyView();
    }

    /**
     * Re-reads every strip, then the selection, the knob and the delay bar. Channel 7 is locked
     * while the stereo bridge is on.
     */
    public void refresh() {
        // gainKnob is checked too, because its view appears only after the child transaction runs.
        if (channelViews == null || service == null || gainKnob.getView() == null) {
            return;
        }
        // bridged comes from stepValue being 1; a selection on channel 7 then moves to 6.
        boolean bridged = NumericConstants.stepValue == 1;
        if (bridged && selectedChannel == 7) {
            selectedChannel = 6;
        }
        // Only the first limitValue strips are painted; the others are left as they are.
        for (int ch = 0; ch < NumericConstants.limitValue; ch++) {
            int level = service.getParam(pagesB[ch]);
            // Samples at 48 kHz times 1000 / 48 give microseconds: 960 samples show as 20000, and
            // integer division makes 1 sample 20.
            channelViews[ch].setDelay(service.getParam(pagesD[ch]) * 1000 / 48, delayUnit);
            channelViews[ch].setGain(shownGain(level));
            channelViews[ch].setPhase(getPhase(level));
            channelViews[ch].setRouter(service.getParam(gainsR[ch]));
            channelViews[ch].setLayoutSelected(ch == selectedChannel);
            if (ch == 7) {
                channelViews[ch].setCoverVisible(bridged);
                // Routing is locked on every strip while ChannelInfo reports a link, and on
                // channel 7 while bridged.
                channelViews[ch].setRouterEnabled(!bridged && !ChannelInfo.isLinked());
                channelViews[ch].setDelayEnabled(!bridged);
            } else {
                channelViews[ch].setRouterEnabled(!ChannelInfo.isLinked());
            }
        }
        // The knob and the bar follow selectedChannel, which may have moved to 6 above.
        gainKnob.setValue(shownGain(service.getParam(pagesB[selectedChannel])));
        delayBar.setProgress(service.getParam(pagesD[selectedChannel]));
    }

    /**
     * Levels above 40 are stored 40 higher, as on the output page.
     */
    private static int shownGain(int level) {
        int gain = getGain(level);
        // Example: a gain of 45 shows as 5 and a gain of 30 as 30.
        return gain <= 40 ? gain : gain - 40;
    }

    /**
     * Unlinks the channels, unlocks routing and shows delays in ms again.
     */
    public void resetDefaults() {
        delayUnit = 0;
        ChannelInfo.setLinkDirection(0);
        if (linkButton != null) {
            // Null before onCreateView, when refresh does nothing either.
            linkButton.setChecked(false);
        }
        refresh();
    }

    /**
     * Pair 0 is channels 0-1; setSoundRear, setSoundSw and setSoundB set pairs 1, 2 and 3, that is
     * channels 2-3, 4-5 and 6-7.
     */
    public void setSoundFront(int linked) {
        pairLinked[0] = linked;
    }

    public void setSoundRear(int linked) {
        pairLinked[1] = linked;
    }

    public void setSoundSw(int linked) {
        pairLinked[2] = linked;
    }

    public void setSoundB(int linked) {
        pairLinked[3] = linked;
    }

    public void setSoundAll(int linked) {
        groupLinked = linked;
    }

    /**
     * Copies channel source to every other member of the group.
     */
    public void setChannelGroup(int source) {
        // modeValues lists the group's channels; the source is skipped so it is not copied onto
        // itself.
        for (int ch : NumericConstants.modeValues) {
            if (ch != source) {
                copyChannel(source, ch);
            }
        }
    }

    /**
     * Copies gain (the target keeps its phase), delay and router; only values that differ are
     * written.
     */
    public void copyChannel(int from, int to) {
        copyValue(pagesB[to], combineGain(getPhase(service.getParam(pagesB[to])), getGain(service.getParam(pagesB[from]))));
        copyValue(pagesD[to], service.getParam(pagesD[from]));
        copyValue(gainsR[to], service.getParam(gainsR[from]));
    }

    private void copyValue(int address, int value) {
        if (service.getParam(address) != value) {
            sink.writeParam(address, value);
        }
    }

    /**
     * Writes a gain level (each channel keeps its own phase) or a delay to channel ch, its pair,
     * its group (channels 4 and 5 do not lead the group, as on the output page) and its
     * ChannelInfo link partner.
     */
    private void writeLinked(int ch, boolean gain, int value) {
        // One flag per channel, so a channel reached in several ways, such as pair and link
        // partner, is written once.
        boolean[] targets = new boolean[12];
        targets[ch] = true;
        // ch ^ 1 is the other channel of the pair, so 2 gives 3 and 5 gives 4; pairLinked[ch / 2]
        // is that pair's flag, and channels 8 to 11 have none.
        if (ch < 8 && pairLinked[ch / 2] != 0) {
            targets[ch ^ 1] = true;
        }
        // Every member of modeValues is added, whether or not ch belongs to the group.
        if (groupLinked != 0 && ch != 4 && ch != 5) {
            for (int member : NumericConstants.modeValues) {
                targets[member] = true;
            }
        }
        // A -1 from getLinkedChannel is skipped; the call is made twice, once to test and once to
        // index.
        if (ChannelInfo.isLinked() && service.getLinkedChannel(ch) != -1) {
            targets[service.getLinkedChannel(ch)] = true;
        }
        for (int i = 0; i < targets.length; i++) {
            // Gain writes keep each target's own phase; delay writes copy the value unchanged.
            if (targets[i] && gain) {
                sink.writeParam(pagesB[i], combineGain(getPhase(service.getParam(pagesB[i])), value));
            } else if (targets[i]) {
                sink.writeParam(pagesD[i], value);
            }
        }
    }

    private void showDialog(int mode) {
        // dialogMode is set before showing, so onCreateItems fills in the right items.
        dialogMode = mode;
        if (routerDialog == null) {
            routerDialog = new ListDialog();
            routerDialog.setListener(dialogListener);
        }
        // isAdded keeps a dialog that is already up from being shown twice.
        if (!routerDialog.isAdded()) {
            routerDialog.show(getFragmentManager(), "dialog_style");
        }
    }
}
