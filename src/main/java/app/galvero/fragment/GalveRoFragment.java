/*
 * Builds the EQ setup panel from child fragments and routes their clicks into one selection: a
 * band field, a filter or a limiter field. The -/+ buttons turn that selection into a new code,
 * hand it to the listener and re-read the affected views from service, so the shown value comes
 * from service, not from the edit. refreshAll, run from onStart once the child transaction has
 * executed, paints everything, and the update methods repaint parts. The host has to call
 * setService and setSetupListener before the first click.
 */
package app.galvero.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.BTService;
import app.config.IdTables;
import app.config.NumericConstants;
import app.storage.EqMath;

/**
 * EQ setup panel inside the equalizer page: one EqTrackFragment per band, the low-pass (0) and
 * high-pass (1) FilterFragment and the LimiterFragment, with bypass, PEQ/GEQ, reset and -/+
 * buttons. The -/+ buttons step the selected field by one entry of its EqMath table. Values are
 * read from service for the channel set by setChannelIndex; nothing is written here, every edit
 * goes to setupListener. Setters called before the view exists are kept and shown on start.
 */
public class GalveRoFragment extends Fragment {
    /**
     * One per band, created in bindViews; their count is NumericConstants.shiftValue.
     */
    private EqTrackFragment[] trackViews;
    private FilterFragment[] filterViews;
    private LimiterFragment limiterView;
    private ToggleButton bypassButton;
    private Button modeButton;
    private Button resetButton;
    private Button minusButton;
    private Button plusButton;
    private BTService service;
    private GalveRoListener setupListener;

    /**
     * Index into the IdTables arrays used by every read; set by setChannelIndex.
     */
    private int channel = 0;
    /**
     * 1 is PEQ and 0 is GEQ, as in ChartView. GEQ locks band frequency and Q.
     */
    private int eqMode = 1;
    /**
     * At most one of these is not -1. selectedField is the band's field: 0 gain, 1 frequency, 2 Q.
     * selectedLimiter is 0 for the range and 1 for the reply time.
     */
    private int selectedBand = -1;
    private int selectedField = 0;
    private int selectedFilter = -1;
    private int selectedLimiter = -1;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == bypassButton) {
                // The toggle has already flipped when onClick runs, so isChecked is the new bypass
                // state.
                setupListener.onBypassChanged(bypassButton.isChecked());
            } else if (view == modeButton) {
                // Sends the mode now shown; the panel only switches when the host calls setEqMode.
                setupListener.onEqModeRequested(eqMode);
            } else if (view == resetButton) {
                setupListener.onResetRequested();
            } else if (view == minusButton) {
                stepSelected(-1);
            } else if (view == plusButton) {
                stepSelected(1);
            }
        }
    };

    /**
     * Band clicks only change the selection; values change through the -/+ buttons.
     */
    EqTrackListener trackListener = new EqTrackListener() {
        @Override
        public void onGainClicked(int band) {
            selectBand(band, 0);
        }

        @Override
        public void onFreqClicked(int band) {
            selectBand(band, 1);
        }

        @Override
        public void onQClicked(int band) {
            selectBand(band, 2);
        }
    };

    FilterListener filterListener = new FilterListener() {
        /**
         * The first click selects the filter, a click on the selected one opens the dialog.
         */
        @Override
        public void onFreqClicked(int index) {
            // On the second click the host gets onFilterSelected again, then onFilterDialog, in
            // that order.
            if (selectedFilter == index) {
                setupListener.onFilterSelected(index);
                setupListener.onFilterDialog(index);
            } else {
                selectFilter(index);
            }
        }

        @Override
        public void onTypeClicked(int index) {
            // Type and rate clicks select the filter first, so a following -/+ steps this filter's
            // frequency.
            selectFilter(index);
            setupListener.onFilterTypeClick(index);
        }

        @Override
        public void onRateClicked(int index) {
            selectFilter(index);
            setupListener.onFilterRateClick(index);
        }
    };

    LimiterListener limiterListener = new LimiterListener() {
        @Override
        public void onRangeClicked() {
            selectLimiter(0);
        }

        @Override
        public void onReplyClicked() {
            selectLimiter(1);
        }

        @Override
        public void onReleaseClicked() {
            // The release time has no -/+ stepping; the host handles the click wholly and the
            // selection is left as it is.
            setupListener.onReleaseTimeClick();
        }
    };

    /**
     * A click on the field already selected clears the selection.
     */
    private void selectBand(int band, int field) {
        // same is taken before clearSelection resets the fields it compares.
        boolean same = selectedBand == band && selectedField == field;
        clearSelection();
        // Example: with band 2's gain selected, a second click on band 2's gain clears everything
        // and sends onSelectionCleared; a click on band 2's Q instead moves the selection to field
        // 2.
        if (same) {
            setupListener.onSelectionCleared();
        } else {
            selectedBand = band;
            selectedField = field;
            setupListener.onBandSelected(band);
        }
        showSelection();
    }

    private void selectFilter(int index) {
        // A click on the filter already selected leaves the selection and sends nothing; unlike
        // bands, filters are not unselected by clicking.
        if (selectedFilter != index) {
            clearSelection();
            selectedFilter = index;
            setupListener.onFilterSelected(index);
            showSelection();
        }
    }

    private void selectLimiter(int field) {
        boolean same = selectedLimiter == field;
        clearSelection();
        if (!same) {
            selectedLimiter = field;
        }
        // Sent both when a limiter field is selected and when it is unselected.
        setupListener.onSelectionCleared();
        showSelection();
    }

    private void clearSelection() {
        selectedBand = -1;
        selectedField = 0;
        selectedFilter = -1;
        selectedLimiter = -1;
    }

    private static int clamp(int value, int min, int max) {
        // Example: clamp(32, 0, 30) is 30 and clamp(-2, -1, 30) is -1; if min exceeds max the
        // result is min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Steps the selected field by one table entry, reports the new value and shows it again.
     * Gain codes are gain-table indexes; the low-pass stays at or above the high-pass. The limiter
     * range uses the gain codes from -20 dB (0) to its reset value 0 dB (200).
     */
    private void stepSelected(int step) {
        // With nothing selected, -/+ does nothing.
        if (selectedBand >= 0) {
            EqTrackFragment track = trackViews[selectedBand];
            if (selectedField == 0) {
                // The stepped index is passed through rawToGain and then findGainIndex, so the
                // listener gets the code findGainIndex returns, not the bare index plus step.
                setupListener.onGainEdited(EqMath.findGainIndex(EqMath.rawToGain(track.getGainIndex() + step)));
            } else if (selectedField == 1) {
                // Frequency codes are freqTable indexes; with a 31-entry table, code 30 plus 1
                // stays 30 and code 0 minus 1 stays 0.
                setupListener.onFrequencyEdited(clamp(track.getFreqRaw() + step, 0, EqMath.freqTable.length - 1));
            } else {
                // Q is stepped by its position in the active table: the current Q is rounded, its
                // index found, moved by one and clamped, then turned back into a Q with qForIndex
                // and truncated to int.
                double[] table = EqMath.wideQMode ? EqMath.qTableWide : EqMath.qTableNormal;
                int index = clamp(EqMath.findQIndex(EqMath.roundQ(track.getQRaw())) + step, 0, table.length - 1);
                setupListener.onQEdited((int) EqMath.qForIndex(index));
            }
            // Re-reads from service, so the new value appears once the listener's write has
            // reached it.
            refreshBand(selectedBand);
        } else if (selectedFilter >= 0) {
            // Signed codes order the filters: -1 (0xFFFF) is a high-pass OFF, freqTable.length a
            // low-pass OFF, each one step past its end of the table.
            int low = (short) filterViews[0].getFreq();
            // As on the line above, the short cast turns a stored 0xFFFF into -1, so a high-pass
            // OFF sorts below code 0.
            int high = (short) filterViews[1].getFreq();
            int length = EqMath.freqTable.length;
            if (selectedFilter == 0) {
                // The low-pass range runs from the high-pass code (or 0 while the high-pass is
                // off) up to length, its OFF code; with length 31 and high 10, low 10 minus 1
                // stays 10 and low 30 plus 1 gives 31.
                setupListener.onLowPassChanged(clamp(low + step, Math.max(0, high), length));
            } else {
                // The high-pass range runs from -1 up to the low-pass code, capped at length - 1;
                // masking with 0xFFFF sends -1 as 65535, so high 0 minus 1 goes out as 65535.
                setupListener.onHighPassChanged(clamp(high + step, -1, Math.min(length - 1, low)) & 0xFFFF);
            }
            refreshFilters();
        } else if (selectedLimiter == 0) {
            setupListener.onLimiterRangeChanged(clamp(limiterView.getRange() + step, 0, 200));
            refreshLimiter();
        } else if (selectedLimiter == 1) {
            setupListener.onLimiterReplyChanged(clamp(limiterView.getReplyTime() + step, 0, 100));
            refreshLimiter();
        }
    }

    /**
     * Paints the selection flags from the state fields; it needs every child view, so its callers
     * either check isReady or run from a child's click.
     */
    private void showSelection() {
        for (int i = 0; i < trackViews.length; i++) {
            boolean bandSelected = i == selectedBand;
            trackViews[i].setRootSelected(bandSelected);
            trackViews[i].setGainSelected(bandSelected && selectedField == 0);
            trackViews[i].setFreqSelected(bandSelected && selectedField == 1);
            trackViews[i].setQSelected(bandSelected && selectedField == 2);
        }
        for (int i = 0; i < filterViews.length; i++) {
            filterViews[i].setLayoutSelected(i == selectedFilter);
            filterViews[i].setFreqSelected(i == selectedFilter);
        }
        limiterView.setLayoutSelected(selectedLimiter >= 0);
        limiterView.setRangeSelected(selectedLimiter == 0);
        limiterView.setReplyTimeSelected(selectedLimiter == 1);
    }

    private void showEqMode() {
        for (int i = 0; i < trackViews.length; i++) {
            // GEQ disables the frequency and Q fields, and setEqMode has already moved such a
            // selection to gain.
            trackViews[i].setFreqEnabled(eqMode == 1);
            trackViews[i].setQEnabled(eqMode == 1);
        }
        modeButton.setText(eqMode == 1 ? R.string.galvero_peq : R.string.galvero_geq);
    }

    /**
     * The Q shown is the scaled value ChartFragment uses, (code without the wide flag) * qStep.
     */
    private void refreshBand(int band) {
        // The addresses of each band lie four past those of the band before it; band 3 reads base
        // + 12 in each of the four tables.
        int offset = band * 4;
        trackViews[band].setGain(service.getParam(IdTables.offsetsG[channel] + offset));
        trackViews[band].setFreq(service.getParam(IdTables.offsetsF[channel] + offset));
        int q = service.getParam(IdTables.offsetsH[channel] + offset);
        // The product is truncated to int, so setQ gets whole units of the scaled Q.
        trackViews[band].setQ((int) ((EqMath.wideQMode ? q & 0x7fff : q) * EqMath.qStep));
        trackViews[band].setType(service.getParam(IdTables.offsetsE[channel] + offset));
    }

    private void refreshFilters() {
        filterViews[0].setFreqLabel(service.getParam(IdTables.stepsI[channel]));
        filterViews[0].setFrequency(service.getParam(IdTables.stepsJ[channel]));
        filterViews[1].setFreqLabel(service.getParam(IdTables.stepsK[channel]));
        filterViews[1].setSlope(service.getParam(IdTables.stepsL[channel]));
    }

    private void refreshLimiter() {
        limiterView.setRange(service.getParam(IdTables.stepsM[channel]));
        limiterView.setReplyTime(service.getParam(IdTables.stepsN[channel]));
        int release = service.getParam(IdTables.stepsO[channel]);
        // Linear search for the stored release code; an unknown code shows entry 0, and with
        // duplicate codes the last matching index wins.
        int index = 0;
        for (int i = 0; i < EqMath.releaseTimeCodes.length; i++) {
            if (EqMath.releaseTimeCodes[i] == release) {
                index = i;
            }
        }
        limiterView.setReleaseTime(index);
    }

    /**
     * The children exist once their transaction has run, which is done by onStart.
     */
    private boolean isReady() {
        return service != null && limiterView != null && limiterView.getView() != null;
    }

    public void refreshAll() {
        if (!isReady()) {
            return;
        }
        // Bands are painted first, then filters and limiter, then the bypass, mode and selection
        // state kept while the view was missing.
        updateGain();
        refreshFilters();
        refreshLimiter();
        // A stored 0 means bypass is on.
        bypassButton.setChecked(service.getParam(IdTables.gainsQ[channel]) == 0);
        showEqMode();
        showSelection();
    }

    /**
     * Re-reads every band after the chart moved one.
     */
    public void updateGain() {
        if (isReady()) {
            for (int i = 0; i < trackViews.length; i++) {
                refreshBand(i);
            }
        }
    }

    public void updateFrequency() {
        // Frequency and gain sit in the same band columns, so both are repainted together.
        updateGain();
    }

    public void updateFilter() {
        if (isReady()) {
            refreshFilters();
        }
    }

    public int getLowPassType() {
        // Read from the filter view, not from service; valid only once bindViews has created the
        // children.
        return filterViews[0].getType();
    }

    public int getLowPassRate() {
        return filterViews[0].getRate();
    }

    public int getHighPassType() {
        return filterViews[1].getType();
    }

    public int getHighPassRate() {
        return filterViews[1].getRate();
    }

    /**
     * A frequency or Q field selected when going to GEQ falls back to the band's gain.
     */
    public void setEqMode(int mode) {
        eqMode = mode;
        if (mode != 1) {
            selectedField = 0;
        }
        // Before the view is ready the mode is only stored; refreshAll shows it from onStart.
        if (isReady()) {
            showEqMode();
            showSelection();
        }
    }

    public boolean isParametric() {
        return eqMode == 1;
    }

    /**
     * channelIndex is the channel index whose values are shown from the next refresh on.
     */
    public void setChannelIndex(int channelIndex) {
        // Nothing is repainted here; the new channel appears on the next refreshAll or update
        // call.
        channel = channelIndex;
    }

    public void setService(BTService btService) {
        service = btService;
    }

    public void setSetupListener(GalveRoListener listener) {
        setupListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_galvero, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paints everything kept so far, including mode and selection set before the view existed.
        refreshAll();
    }

    @Override
    public void onDestroyView() {
        // The host has to call setSetupListener again for a view that is made anew.
        setupListener = null;
        super.onDestroyView();
    }

    private void bindViews(View view) {
        bypassButton = (ToggleButton) view.findViewById(R.id.btn_galvero_bypass);
        modeButton = (Button) view.findViewById(R.id.btn_galvero_mode);
        resetButton = (Button) view.findViewById(R.id.btn_galvero_reset);
        minusButton = (Button) view.findViewById(R.id.btn_galvero_minus);
        plusButton = (Button) view.findViewById(R.id.btn_galvero_plus);
        Button[] buttons = {bypassButton, modeButton, resetButton, minusButton, plusButton};
        for (Button button : buttons) {
            button.setOnClickListener(clickListener);
        }
        // Set here already because showEqMode touches the band columns, which do not exist until
        // the transaction runs.
        modeButton.setText(eqMode == 1 ? R.string.galvero_peq : R.string.galvero_geq);

        // All band columns go into one horizontal row, in band order.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        trackViews = new EqTrackFragment[NumericConstants.shiftValue];
        for (int i = 0; i < trackViews.length; i++) {
            trackViews[i] = new EqTrackFragment(i);
            trackViews[i].setListener(trackListener);
            transaction.add(R.id.layout_galvero_tracks, trackViews[i]);
        }
        filterViews = new FilterFragment[]{new FilterFragment(0), new FilterFragment(1)};
        filterViews[0].setListener(filterListener);
        filterViews[1].setListener(filterListener);
        transaction.add(R.id.layout_galvero_filter_l, filterViews[0]);
        transaction.add(R.id.layout_galvero_filter_h, filterViews[1]);
        limiterView = new LimiterFragment();
        limiterView.setListener(limiterListener);
        transaction.add(R.id.layout_galvero_limiter, limiterView);
        // commit is asynchronous, so the children's views are still missing when onCreateView
        // returns; isReady checks for that.
        transaction.commit();
    }
}
