/*
 * Runs the equalizer screen: a chart child fragment, a setup child fragment, a row of channel
 * radio buttons, band-type texts and a bypass cover. Every edit from these views becomes a
 * parameter write through panelListener, at an address looked up in IdTables by channel, band and
 * parameter kind. Current values are read back from btService, so the views redraw from the stored
 * parameters rather than from local copies. After each write, syncValue repeats the same value on
 * a paired channel, on the other channels of the group and on the service's linked channel. Filter
 * type, rate and release time are chosen in a list dialog, filter frequencies in a filter dialog,
 * and reset and mode switches in a confirmation dialog. initViews (through onCreateView) must run
 * before setService, and setListener must run before any edit arrives.
 */
package app.galvero.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.config.IdTables;
import app.config.NumericConstants;
import app.dialog.FilterDialog;
import app.dialog.ListDialog;
import app.dialog.ListDialogListener;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogListener;
import app.dialog.ValueListener;
import app.storage.EqMath;

import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.BTService;
import com.bravevel.nakamichi_application_260.service.ChannelInfo;

public class EqualizerFragment extends android.support.v4.app.Fragment {
   /**
    * Radio button ids in channel order; position i in this array is channel index i everywhere
    * else in the class.
    */
   private static final int[] CHANNEL_BUTTON_IDS = new int[]{
      R.id.rd_ch1, R.id.rd_ch2, R.id.rd_ch3, R.id.rd_ch4, R.id.rd_ch5, R.id.rd_ch6, R.id.rd_ch7, R.id.rd_ch8, R.id.rd_ch9, R.id.rd_ch10, R.id.rd_ch11, R.id.rd_ch12
   };
   /**
    * Band being edited on the current channel, set by onBandSelected. Each band takes four
    * addresses, so band 2 of a per-band table starts at its base plus 8.
    */
   private int bandIndex;
   /**
    * 0 selects the low-pass filter (stepsI/stepsJ tables, sync kinds 4 and 5); any other value
    * selects the high-pass filter (stepsK/stepsL, kinds 6 and 7).
    */
   private int filterIndex;
   /**
    * Decides what the list dialog shows and how its selection is applied: 0 is filter type, 1 is
    * filter rate, 2 is limiter release time.
    */
   private int listDialogType;
   private Button backButton;
   private TextView eqNumberText;
   private TextView peakTypeText;
   private TextView highShelfTypeText;
   private TextView lowShelfTypeText;
   private TextView bypassCover;
   /**
    * Sized for twelve channels; only the first NumericConstants.limitValue are shown and iterated.
    */
   private RadioButton[] channelButtons;
   private ChartFragment chartFragment;
   private GalveRoFragment setupFragment;
   private ListDialog listDialog;
   private MessageDialog messageDialog;
   private FilterDialog filterDialog;
   private BTService btService;
   private PanelListener panelListener;
   private int channelIndex = 0;
   /**
    * Nonzero links channels 0 and 1, so a write to one is repeated on the other; the next three
    * fields do the same for 2/3, 4/5 and 6/7.
    */
   private int linkPair01 = 0;
   private int linkPair23 = 0;
   private int linkPair45 = 0;
   private int linkPair67 = 0;
   /**
    * Nonzero makes syncGroup repeat writes on the channels listed in NumericConstants.modeValues.
    */
   private int groupLink = 0;
   /**
    * One listener serves all clickable views of the screen and dispatches by comparing the clicked
    * view with each stored reference.
    */
   private View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // A channel button click switches channel and redraws the screen. It then falls through
         // the checks below, where no type text or back button matches, so it ends at the return.
         for (int i = 0; i < NumericConstants.limitValue; i++) {
            if (view == EqualizerFragment.this.channelButtons[i]) {
               EqualizerFragment.this.selectChannel(i);
               EqualizerFragment.this.refresh();
               EqualizerFragment.this.notifyEqChanged();
            }
         }

         int type;
         // The three type texts write a type code for the current band; 7, 5 and 6 are the same
         // codes that updateEqType maps back to the peak, high-shelf and low-shelf texts.
         if (view == EqualizerFragment.this.peakTypeText) {
            type = 7;
         } else if (view == EqualizerFragment.this.highShelfTypeText) {
            type = 5;
         } else {
            // Clicks on the bypass cover end at the return with no action. Because the cover has a
            // listener it is clickable, so taps on it do not reach the controls beneath it.
            if (view != EqualizerFragment.this.lowShelfTypeText) {
               if (view == EqualizerFragment.this.backButton) {
                  EqualizerFragment.this.panelListener.onBack();
               }

               return;
            }

            type = 6;
         }

         EqualizerFragment.this.setEqType(type);
      }
   };
   /**
    * Receives edits made on the chart. Each one is written, then the setup fragment redisplays the
    * value so both child views agree, then the value is mirrored to linked channels.
    */
   EqChangeListener eqChangeListener = new EqChangeListener() {
      @Override
      public void onGainChanged(int value) {
         // Example: channel 2, band 3 writes to offsetsG[2] + 12.
         int address = IdTables.offsetsG[EqualizerFragment.this.channelIndex] + EqualizerFragment.this.bandIndex * 4;
         EqualizerFragment.this.panelListener.writeValue(address, value);
         EqualizerFragment.this.setupFragment.updateGain();
         EqualizerFragment.this.notifyEqChanged();
         // Mirrored with kind 0, which getAddress maps to the same offsetsG table for partner
         // channels.
         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 0, EqualizerFragment.this.bandIndex, value);
      }

      @Override
      public void onFrequencyChanged(int value) {
         // Frequency uses the offsetsF table with the same four-address band stride and is
         // mirrored with kind 1.
         int address = IdTables.offsetsF[EqualizerFragment.this.channelIndex] + EqualizerFragment.this.bandIndex * 4;
         EqualizerFragment.this.panelListener.writeValue(address, value);
         EqualizerFragment.this.setupFragment.updateFrequency();
         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 1, EqualizerFragment.this.bandIndex, value);
      }

      @Override
      public void onFilterChanged(int value) {
         int kind;
         // The filter dragged on the chart is picked by filterIndex, which a setup callback set
         // earlier. Only the filter frequency is written here: kind 4 for low pass, 6 for high
         // pass.
         if (EqualizerFragment.this.filterIndex == 0) {
            int address = IdTables.stepsI[EqualizerFragment.this.channelIndex];
            EqualizerFragment.this.panelListener.writeValue(address, value);
            EqualizerFragment.this.setupFragment.updateFilter();
            kind = 4;
         } else {
            int address = IdTables.stepsK[EqualizerFragment.this.channelIndex];
            EqualizerFragment.this.panelListener.writeValue(address, value);
            EqualizerFragment.this.setupFragment.updateFilter();
            kind = 6;
         }

         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, kind, 0, value);
      }
   };
   /**
    * Receives selections and edits from the setup fragment. Value edits are written and pushed to
    * the chart, the reverse direction of eqChangeListener.
    */
   GalveRoListener setupListener = new GalveRoListener() {
      @Override
      public void onFilterDialog(int index) {
         // filterIndex must be set before the dialog is filled, since updateFilterDialog and
         // filterValueListener both read it.
         EqualizerFragment.this.filterIndex = index;
         EqualizerFragment.this.showFilterDialog();
         // showFilterDialog guarantees that filterDialog exists, so it can be filled right after
         // it is shown.
         EqualizerFragment.this.updateFilterDialog(index);
      }

      @Override
      public void onFilterTypeClick(int index) {
         EqualizerFragment.this.filterIndex = index;
         // The chart is pointed at this filter before the list opens, so its curve matches the
         // filter whose type is being chosen.
         EqualizerFragment.this.chartFragment.setFilterIndex(EqualizerFragment.this.filterIndex);
         EqualizerFragment.this.chartFragment.updateFilterCurve();
         EqualizerFragment.this.showListDialog(0);
      }

      @Override
      public void onReleaseTimeClick() {
         // Release time is a per-channel limiter setting, so filterIndex is left as it is.
         EqualizerFragment.this.showListDialog(2);
      }

      @Override
      public void onFilterRateClick(int index) {
         EqualizerFragment.this.filterIndex = index;
         EqualizerFragment.this.chartFragment.setFilterIndex(EqualizerFragment.this.filterIndex);
         EqualizerFragment.this.chartFragment.updateFilterCurve();
         EqualizerFragment.this.showListDialog(1);
      }

      @Override
      public void onSelectionCleared() {
         // Clearing both highlights leaves nothing selected on the chart. updateEqType still
         // redraws the type texts for bandIndex, which keeps its last value.
         EqualizerFragment.this.chartFragment.deselectBands();
         EqualizerFragment.this.chartFragment.deselectFilters();
         EqualizerFragment.this.updateEqType();
      }

      @Override
      public void onBandSelected(int band) {
         // The filter highlight is cleared before bandIndex changes.
         EqualizerFragment.this.chartFragment.deselectFilters();
         EqualizerFragment.this.bandIndex = band;
         EqualizerFragment.this.chartFragment.selectBand(band);
         EqualizerFragment.this.updateEqType();
      }

      @Override
      public void onLimiterReplyChanged(int value) {
         // Limiter values are per channel, not per band, so they are mirrored with band 0.
         int address = IdTables.stepsN[EqualizerFragment.this.channelIndex];
         EqualizerFragment.this.panelListener.writeValue(address, value);
         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 9, 0, value);
      }

      @Override
      public void onLowPassChanged(int value) {
         // Same address as the low-pass branch of onFilterChanged, but here the chart is redrawn
         // instead of the setup fragment.
         int address = IdTables.stepsI[EqualizerFragment.this.channelIndex];
         EqualizerFragment.this.panelListener.writeValue(address, value);
         EqualizerFragment.this.chartFragment.updateFilterCurve();
         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 4, 0, value);
      }

      @Override
      public void onBypassChanged(boolean bypass) {
         // The bypass parameter holds 0 when bypassed and 1 when active. That is why
         // updateBypassCover shows the cover on 0 and updateEqType skips the type texts on 0. This
         // write is not mirrored to other channels.
         int address = IdTables.gainsQ[EqualizerFragment.this.channelIndex];
         int value;
         if (bypass) {
            value = 0;
         } else {
            value = 1;
         }

         EqualizerFragment.this.panelListener.writeValue(address, value);
         // refresh redraws the whole screen, so the cover and type texts follow the new bypass
         // state.
         EqualizerFragment.this.refresh();
      }

      @Override
      public void onGainEdited(int value) {
         int address = IdTables.offsetsG[EqualizerFragment.this.channelIndex] + EqualizerFragment.this.bandIndex * 4;
         EqualizerFragment.this.panelListener.writeValue(address, value);
         EqualizerFragment.this.chartFragment.updateBandCurve();
         EqualizerFragment.this.notifyEqChanged();
         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 0, EqualizerFragment.this.bandIndex, value);
      }

      @Override
      public void onEqModeRequested(int mode) {
         // Mode 1 shows message type 2, whose confirmation sets both child fragments to mode 0.
         // Any other mode shows type 1, whose confirmation sets mode 1.
         int messageType = 1;
         int textId;
         if (mode == 1) {
            messageType = 2;
            textId = R.string.peq_to_geq;
         } else {
            textId = R.string.geq_to_peq;
         }

         EqualizerFragment.this.showMessageDialog(messageType, EqualizerFragment.this.getResources().getString(textId));
      }

      @Override
      public void onFilterSelected(int index) {
         EqualizerFragment.this.filterIndex = index;
         // Selecting a filter clears the band highlight, the counterpart of onBandSelected
         // clearing the filter highlight.
         EqualizerFragment.this.chartFragment.deselectBands();
         EqualizerFragment.this.chartFragment.setFilterIndex(EqualizerFragment.this.filterIndex);
         EqualizerFragment.this.chartFragment.updateFilterCurve();
         EqualizerFragment.this.updateEqType();
      }

      @Override
      public void onResetRequested() {
         // Message type 0 is the reset confirmation, which messageDialogListener answers with a
         // delayed per-channel reset.
         EqualizerFragment.this.showMessageDialog(0, EqualizerFragment.this.getResources().getString(R.string.eq_reset_title));
      }

      @Override
      public void onFrequencyEdited(int value) {
         int address = IdTables.offsetsF[EqualizerFragment.this.channelIndex] + EqualizerFragment.this.bandIndex * 4;
         EqualizerFragment.this.panelListener.writeValue(address, value);
         EqualizerFragment.this.chartFragment.updateBandCurve();
         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 1, EqualizerFragment.this.bandIndex, value);
      }

      @Override
      public void onHighPassChanged(int value) {
         int address = IdTables.stepsK[EqualizerFragment.this.channelIndex];
         EqualizerFragment.this.panelListener.writeValue(address, value);
         EqualizerFragment.this.chartFragment.updateFilterCurve();
         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 6, 0, value);
      }

      @Override
      public void onLimiterRangeChanged(int value) {
         int address = IdTables.stepsM[EqualizerFragment.this.channelIndex];
         EqualizerFragment.this.panelListener.writeValue(address, value);
         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 8, 0, value);
      }

      @Override
      public void onQEdited(int value) {
         int address = IdTables.offsetsH[EqualizerFragment.this.channelIndex] + EqualizerFragment.this.bandIndex * 4;
         // The Q value is divided by qStep and cast to int, dropping any fraction, to form the raw
         // code.
         double scaled = value / EqMath.qStep;
         int code;
         if (EqMath.wideQMode) {
            // the high bit marks the extended Q range
            code = (int) scaled | 0x8000;
         } else {
            code = (int) scaled;
         }

         EqualizerFragment.this.panelListener.writeValue(address, code);
         EqualizerFragment.this.chartFragment.updateBandCurve();
         // The encoded code, including the extended-range bit when set, is what gets mirrored, so
         // linked channels receive the same raw value.
         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 2, EqualizerFragment.this.bandIndex, code);
      }
   };
   /**
    * Receives a frequency from the filter dialog, converts it with freqToRaw and writes it to the
    * filter picked by filterIndex, then updates both child views.
    */
   ValueListener filterValueListener = new ValueListener() {
      @Override
      public void onValueChanged(double frequency) {
         int code = EqMath.freqToRaw(frequency);
         int kind;
         if (EqualizerFragment.this.filterIndex == 0) {
            int address = IdTables.stepsI[EqualizerFragment.this.channelIndex];
            EqualizerFragment.this.panelListener.writeValue(address, code);
            EqualizerFragment.this.setupFragment.updateFilter();
            EqualizerFragment.this.chartFragment.updateFilterCurve();
            kind = 4;
         } else {
            int address = IdTables.stepsK[EqualizerFragment.this.channelIndex];
            EqualizerFragment.this.panelListener.writeValue(address, code);
            EqualizerFragment.this.setupFragment.updateFilter();
            EqualizerFragment.this.chartFragment.updateFilterCurve();
            kind = 6;
         }

         EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, kind, 0, code);
      }
   };
   /**
    * Fills and applies the single list dialog according to listDialogType, which showListDialog
    * sets before showing the dialog.
    */
   ListDialogListener listDialogListener = new ListDialogListener() {
      @Override
      public void onCreateItems() {
         if (EqualizerFragment.this.listDialogType == 0) {
            if (EqualizerFragment.this.filterIndex == 0) {
               EqualizerFragment.this.listDialog.setTitle(EqualizerFragment.this.getResources().getString(R.string.filter_l_type));
            } else {
               EqualizerFragment.this.listDialog.setTitle(EqualizerFragment.this.getResources().getString(R.string.filter_h_type));
            }

            // The item count is the length of the string array, so entries added to the resource
            // become list items; the array is fetched again on every iteration.
            for (int i = 0; i < EqualizerFragment.this.getResources().getStringArray(R.array.filter_type).length; i++) {
               EqualizerFragment.this.listDialog.setItem(i, EqualizerFragment.this.getResources().getStringArray(R.array.filter_type)[i]);
            }
         } else if (EqualizerFragment.this.listDialogType == 1) {
            if (EqualizerFragment.this.filterIndex == 0) {
               EqualizerFragment.this.listDialog.setTitle(EqualizerFragment.this.getResources().getString(R.string.filter_l_rate));
            } else {
               EqualizerFragment.this.listDialog.setTitle(EqualizerFragment.this.getResources().getString(R.string.filter_h_rate));
            }

            for (int i = 0; i < EqualizerFragment.this.getResources().getStringArray(R.array.filter_rate).length; i++) {
               EqualizerFragment.this.listDialog.setItem(i, EqualizerFragment.this.getResources().getStringArray(R.array.filter_rate)[i]);
            }
         } else if (EqualizerFragment.this.listDialogType == 2) {
            EqualizerFragment.this.listDialog.setTitle(EqualizerFragment.this.getResources().getString(R.string.limiter_release_time));

            for (int i = 0; i < EqualizerFragment.this.getResources().getStringArray(R.array.limiter_releasetime).length; i++) {
               EqualizerFragment.this.listDialog.setItem(i, EqualizerFragment.this.getResources().getStringArray(R.array.limiter_releasetime)[i]);
            }
         }
      }

      @Override
      public void onItemSelected(int index) {
         // Types 0 and 1 both build the filter code from a type and a rate; type 2 looks up the
         // release-time code directly by list position.
         int type = EqualizerFragment.this.listDialogType;
         int code;
         int kind;
         if (type != 0 && type != 1) {
            if (type == 2) {
               int address = IdTables.stepsO[EqualizerFragment.this.channelIndex];
               // The list position indexes releaseTimeCodes directly, so the resource list and the
               // code table must match in order and length.
               code = EqMath.releaseTimeCodes[index];
               EqualizerFragment.this.panelListener.writeValue(address, code);
               EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, 10, 0, code);
            }
         } else {
            // the code table is indexed by filter type, then by rate
            if (EqualizerFragment.this.filterIndex == 0) {
               // Starts from the current type and rate. A choice from the type list replaces the
               // type (index stays as is). A choice from the rate list replaces the rate, and
               // index is reset to the current type.
               int currentType = EqualizerFragment.this.setupFragment.getLowPassType();
               int rate = EqualizerFragment.this.setupFragment.getLowPassRate();
               if (EqualizerFragment.this.listDialogType != 0) {
                  rate = index;
                  index = currentType;
               }

               // Example: choosing rate 2 while the low-pass type is 1 reads
               // lowPassFilterCodes[filterTypeOffsets[1] + 2].
               int codeIndex = EqMath.filterTypeOffsets[index] + rate;
               int address = IdTables.stepsJ[EqualizerFragment.this.channelIndex];
               code = EqMath.lowPassFilterCodes[codeIndex];
               EqualizerFragment.this.panelListener.writeValue(address, code);
               // Kind 5 mirrors to stepsJ, the table written here; the high-pass branch uses kind
               // 7 for stepsL.
               kind = 5;
            } else {
               int currentType = EqualizerFragment.this.setupFragment.getHighPassType();
               int rate = EqualizerFragment.this.setupFragment.getHighPassRate();
               if (EqualizerFragment.this.listDialogType != 0) {
                  rate = index;
                  index = currentType;
               }

               int codeIndex = EqMath.filterTypeOffsets[index] + rate;
               int address = IdTables.stepsL[EqualizerFragment.this.channelIndex];
               code = EqMath.highPassFilterCodes[codeIndex];
               EqualizerFragment.this.panelListener.writeValue(address, code);
               kind = 7;
            }

            EqualizerFragment.this.syncValue(EqualizerFragment.this.channelIndex, kind, 0, code);
         }

         // refresh runs before dismissal, so the setup fragment redisplays the new type or rate.
         // dismissListDialog also drops the instance, so the next list uses a fresh dialog.
         EqualizerFragment.this.refresh();
         EqualizerFragment.this.dismissListDialog();
      }
   };
   MessageDialogListener messageDialogListener = new MessageDialogListener() {
      @Override
      public void onResult(int type, boolean confirmed) {
         // The dialog is dismissed and released first, for every result, confirmed or not.
         EqualizerFragment.this.dismissMessageDialog();
         if (type == 0) {
            if (confirmed) {
               // Gains are reset at once. The frequencies, Q and types of the same channel follow
               // one second later on resetHandler, then the gains are stored and the screen is
               // redrawn.
               final int channel = EqualizerFragment.this.channelIndex;
               EqualizerFragment.this.resetGains(channel);
               EqualizerFragment.this.resetHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     // The channel is the one selected when the reset was confirmed.
                     EqualizerFragment.this.resetFrequencies(channel);
                     EqualizerFragment.this.saveGains(channel);
                     EqualizerFragment.this.refresh();
                     EqualizerFragment.this.notifyEqChanged();
                  }
               }, 1000L);
            }
         } else if (type == 1) {
            if (confirmed) {
               EqualizerFragment.this.setupFragment.setEqMode(1);
               EqualizerFragment.this.chartFragment.setEqMode(1);
            }
         } else if (type == 2 && confirmed) {
            EqualizerFragment.this.setupFragment.setEqMode(0);
            EqualizerFragment.this.chartFragment.setEqMode(0);
         }
      }
   };
   /**
    * Per-channel copy of band gains, stored at index shiftValue * channel + band and filled by
    * saveGains after a reset.
    */
   private int[] savedGains = new int[372];
   /**
    * Created with the fragment, so posted reset steps run on the thread that created it;
    * onDestroyView removes them.
    */
   private final Handler resetHandler = new Handler();

   private void notifyEqChanged() {
   }

   /**
    * Binds the views of the inflated layout, wires each clickable view to clickListener, and adds
    * the chart and setup child fragments with their callbacks.
    */
   private void initViews(View view) {
      this.backButton = (Button) view.findViewById(R.id.btn_back);
      this.backButton.setOnClickListener(this.clickListener);
      LinearLayout typeLayout = (LinearLayout) view.findViewById(R.id.layout_eq_phl);
      this.eqNumberText = (TextView) view.findViewById(R.id.tv_eq_num);
      this.peakTypeText = (TextView) view.findViewById(R.id.tv_eq_type_p);
      this.peakTypeText.setOnClickListener(this.clickListener);
      this.highShelfTypeText = (TextView) view.findViewById(R.id.tv_eq_type_h);
      this.highShelfTypeText.setOnClickListener(this.clickListener);
      this.lowShelfTypeText = (TextView) view.findViewById(R.id.tv_eq_type_l);
      this.lowShelfTypeText.setOnClickListener(this.clickListener);
      this.bypassCover = (TextView) view.findViewById(R.id.tv_bypass_cover);
      this.bypassCover.setOnClickListener(this.clickListener);
      this.channelButtons = new RadioButton[12];

      for (int i = 0; i < 12; i++) {
         this.channelButtons[i] = (RadioButton) view.findViewById(CHANNEL_BUTTON_IDS[i]);
         this.channelButtons[i].setText(this.getResources().getStringArray(R.array.track_title)[i]);
         this.channelButtons[i].setOnClickListener(this.clickListener);
      }

      // Channels at or above limitValue are hidden (8 is View.GONE). All twelve were still bound
      // above, so indexes up to 11 remain valid.
      for (int i = NumericConstants.limitValue; i < 12; i++) {
         this.channelButtons[i].setVisibility(8);
      }

      this.chartFragment = new ChartFragment();
      this.chartFragment.setEqListener(this.eqChangeListener);
      this.setupFragment = new GalveRoFragment();
      this.setupFragment.setSetupListener(this.setupListener);
      // The child fragments are added by a committed transaction, which attaches them later. Their
      // references can be used at once for setters such as setService.
      android.support.v4.app.FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
      transaction.add(R.id.layout_eq_chart, this.chartFragment);
      transaction.add(R.id.layout_eq_setup, this.setupFragment);
      transaction.commit();
   }

   /**
    * Creates the filter dialog once and reuses it. show is skipped while the dialog is already
    * added, so repeated requests do not stack dialogs.
    */
   private void showFilterDialog() {
      if (this.filterDialog == null) {
         this.filterDialog = new FilterDialog();
         this.filterDialog.setListener(this.filterValueListener);
      }

      if (!this.filterDialog.isAdded()) {
         this.filterDialog.show(this.getFragmentManager(), "dialog_style");
      }
   }

   /**
    * Fills the filter dialog for the given filter. It opens on page 0, takes its titles from the
    * filter and the current channel name, and shows the current values of both filters read from
    * btService, the selected one first.
    */
   private void updateFilterDialog(int index) {
      this.filterDialog.setPage(0);
      int selectedValue;
      int otherAddress;
      if (index == 0) {
         this.filterDialog.setTitles(this.getResources().getString(R.string.lpf_title), this.getResources().getStringArray(R.array.track_title)[this.channelIndex]);
         selectedValue = this.btService.getParam(IdTables.stepsI[this.channelIndex]);
         otherAddress = IdTables.stepsK[this.channelIndex];
      } else {
         this.filterDialog.setTitles(this.getResources().getString(R.string.hpf_title), this.getResources().getStringArray(R.array.track_title)[this.channelIndex]);
         selectedValue = this.btService.getParam(IdTables.stepsK[this.channelIndex]);
         otherAddress = IdTables.stepsI[this.channelIndex];
      }

      int otherValue = this.btService.getParam(otherAddress);
      this.filterDialog.setValues(index, selectedValue, otherValue);
   }

   /**
    * Maps a parameter kind to its address for a channel. Kinds 0 to 3 are per-band tables
    * (offsetsG, offsetsF, offsetsH, offsetsE) offset by band * 4. Kinds 4 to 9 are per-channel
    * entries in stepsI to stepsN, where band is ignored, and any other kind falls to stepsO.
    */
   private int getAddress(int channel, int kind, int band) {
      int base;
      switch (kind) {
         case 0:
            base = IdTables.offsetsG[channel];
            break;
         case 1:
            base = IdTables.offsetsF[channel];
            break;
         case 2:
            base = IdTables.offsetsH[channel];
            break;
         case 3:
            base = IdTables.offsetsE[channel];
            break;
         case 4:
            return IdTables.stepsI[channel];
         case 5:
            return IdTables.stepsJ[channel];
         case 6:
            return IdTables.stepsK[channel];
         case 7:
            return IdTables.stepsL[channel];
         case 8:
            return IdTables.stepsM[channel];
         case 9:
            return IdTables.stepsN[channel];
         default:
            // Kind 10, used for the release time, ends here.
            return IdTables.stepsO[channel];
      }

      return base + band * 4;
   }

   /**
    * Repeats a write on the channel the service reports as linked. This happens only while
    * ChannelInfo.isLinked() holds and the service returns a channel other than -1.
    */
   private void syncLinkedChannel(int channel, int kind, int band, int value) {
      if (ChannelInfo.isLinked()) {
         int linked = this.btService.getLinkedChannel(channel);
         if (linked != -1) {
            int address = this.getAddress(linked, kind, band);
            this.panelListener.writeValue(address, value);
         }
      }
   }

   /**
    * listDialogType is set before the dialog is shown, because onCreateItems and onItemSelected
    * read it to choose the list content and its effect.
    */
   private void showListDialog(int type) {
      this.listDialogType = type;
      if (this.listDialog == null) {
         this.listDialog = new ListDialog();
         this.listDialog.setListener(this.listDialogListener);
      }

      if (!this.listDialog.isAdded()) {
         this.listDialog.show(this.getFragmentManager(), "dialog_style");
      }
   }

   /**
    * The instance is released after dismissal, so showListDialog builds a new one, with its
    * listener, next time.
    */
   private void dismissListDialog() {
      android.support.v4.app.DialogFragment dialog = this.listDialog;
      if (dialog != null) {
         dialog.dismiss();
         this.listDialog = null;
      }
   }

   private void dismissMessageDialog() {
      android.support.v4.app.DialogFragment dialog = this.messageDialog;
      if (dialog != null) {
         dialog.dismiss();
         this.messageDialog = null;
      }
   }

   /**
    * Reuses an open message dialog. Type and message are set after show on every call, so an open
    * dialog switches to the latest request.
    */
   private void showMessageDialog(int type, String message) {
      if (this.messageDialog == null) {
         this.messageDialog = new MessageDialog();
         this.messageDialog.setListener(this.messageDialogListener);
         // Not cancelable, so the dialog closes only through onResult.
         this.messageDialog.setCancelable(false);
      }

      if (!this.messageDialog.isAdded()) {
         this.messageDialog.show(this.getFragmentManager(), "message_dialog");
      }

      this.messageDialog.setType(type);
      this.messageDialog.setMessage(message);
   }

   /**
    * Writes 1, the active (not bypassed) state, without mirroring.
    */
   private void resetBypass(int channel) {
      int address = IdTables.gainsQ[channel];
      this.panelListener.writeValue(address, 1);
   }

   /**
    * Writes the raw code for 0.0 gain to each band that differs and mirrors each change. Bands
    * already at that code get no write.
    */
   private void resetGains(int channel) {
      for (int band = 0; band < NumericConstants.shiftValue; band++) {
         int address = IdTables.offsetsG[channel] + band * 4;
         int flatGain = EqMath.gainToRaw(0.0);
         if (this.btService.getParam(address) != flatGain) {
            this.panelListener.writeValue(address, flatGain);
            this.syncValue(channel, 0, band, flatGain);
         }
      }
   }

   private void resetFrequencies(int channel) {
      for (int band = 0; band < NumericConstants.shiftValue; band++) {
         int offset = band * 4;
         int frequencyAddress = IdTables.offsetsF[channel] + offset;
         // The default frequency of each band comes from freqTable, indexed through boundsG when
         // there are 15 bands and through boundsH otherwise.
         int frequency = EqMath.freqToRaw(NumericConstants.shiftValue == 15 ? EqMath.freqTable[NumericConstants.boundsG[band]]
                 : EqMath.freqTable[NumericConstants.boundsH[band]]);
         if (this.btService.getParam(frequencyAddress) != frequency) {
            this.panelListener.writeValue(frequencyAddress, frequency);
            this.syncValue(channel, 1, band, frequency);
         }

         int qAddress = IdTables.offsetsH[channel] + offset;
         int q;
         if (EqMath.wideQMode) {
            // The default Q uses the same division and extended-range bit as onQEdited. This keeps
            // the comparison with the stored value in the same encoding.
            q = (int) (EqMath.qForIndex(NumericConstants.extendedQIndex) / EqMath.qStep) | 0x8000;
         } else {
            q = (int) (EqMath.qForIndex(NumericConstants.defaultQIndex) / EqMath.qStep);
         }

         if (this.btService.getParam(qAddress) != q) {
            this.panelListener.writeValue(qAddress, q);
            this.syncValue(channel, 2, band, q);
         }

         int typeAddress = IdTables.offsetsE[channel] + offset;
         // Type 7 is the code written by the peak type text.
         if (this.btService.getParam(typeAddress) != 7) {
            this.panelListener.writeValue(typeAddress, 7);
            this.syncValue(channel, 3, band, 7);
         }
      }
   }

   /**
    * Always writes the first entry of each filter code table as the filter type, without
    * mirroring. The filter frequencies come from the preset tables, indexed by the channel's
    * gainsR parameter, and are written and mirrored only when they differ.
    */
   private void resetFilters(int channel) {
      int lowTypeAddress = IdTables.stepsJ[channel];
      this.panelListener.writeValue(lowTypeAddress, EqMath.lowPassFilterCodes[0]);
      int highTypeAddress = IdTables.stepsL[channel];
      this.panelListener.writeValue(highTypeAddress, EqMath.highPassFilterCodes[0]);
      int preset = this.btService.getParam(IdTables.gainsR[channel]);
      int lowFrequency = EqMath.freqToRaw(EqMath.presetLowPassFrequencies[preset]);
      int lowAddress = IdTables.stepsI[channel];
      if (this.btService.getParam(lowAddress) != lowFrequency) {
         this.panelListener.writeValue(lowAddress, lowFrequency);
         this.syncValue(channel, 4, 0, lowFrequency);
      }

      int highFrequency = EqMath.freqToRaw(EqMath.presetHighPassFrequencies[preset]);
      int highAddress = IdTables.stepsK[channel];
      if (this.btService.getParam(highAddress) != highFrequency) {
         this.panelListener.writeValue(highAddress, highFrequency);
         this.syncValue(channel, 6, 0, highFrequency);
      }
   }

   /**
    * Writes fixed limiter range and reply values to the channel without mirroring.
    */
   private void resetLimiter(int channel) {
      int address = IdTables.stepsM[channel];
      this.panelListener.writeValue(address, 200);
      address = IdTables.stepsN[channel];
      this.panelListener.writeValue(address, 3);
   }

   /**
    * Reads each band gain back from btService into savedGains for this channel, so the stored copy
    * follows the parameters as the service reports them.
    */
   private void saveGains(int channel) {
      for (int band = 0; band < NumericConstants.shiftValue; band++) {
         int address = IdTables.offsetsG[channel] + band * 4;
         int value = this.btService.getParam(address);
         this.savedGains[NumericConstants.shiftValue * channel + band] = value;
      }
   }

   /**
    * Writes only when the values differ, so copying onto an identical channel sends no writes; the
    * copy is not mirrored.
    */
   private void copyValue(int fromAddress, int toAddress) {
      int value = this.btService.getParam(fromAddress);
      if (value != this.btService.getParam(toAddress)) {
         this.panelListener.writeValue(toAddress, value);
      }
   }

   /**
    * When group linking is on, repeats the write on every channel in modeValues except the source.
    * The source need not be in the group for the others to receive the write.
    */
   private void syncGroup(int channel, int kind, int band, int value) {
      if (this.groupLink != 0) {
         int i = 0;
         while (true) {
            int[] group = NumericConstants.modeValues;
            if (i >= group.length) {
               return;
            }

            if (channel != group[i]) {
               int address = this.getAddress(group[i], kind, band);
               this.panelListener.writeValue(address, value);
            }

            i++;
         }
      }
   }

   // mirrors a written value to the paired channel, the channel group and the linked channel
   private void syncValue(int channel, int kind, int band, int value) {
      // Channels 0 to 7 have a fixed partner in the pairs 0/1, 2/3, 4/5 and 6/7, used only while
      // that pair's link field is nonzero. -1 means no partner, and channels 8 and above never
      // have one.
      int partner;
      switch (channel) {
         case 0:
            if (this.linkPair01 != 0) {
               partner = 1;
               break;
            }
            partner = -1;
            break;
         case 1:
            if (this.linkPair01 != 0) {
               partner = 0;
               break;
            }
            partner = -1;
            break;
         case 2:
            if (this.linkPair23 != 0) {
               partner = 3;
               break;
            }
            partner = -1;
            break;
         case 3:
            if (this.linkPair23 != 0) {
               partner = 2;
               break;
            }
            partner = -1;
            break;
         case 4:
            if (this.linkPair45 != 0) {
               partner = 5;
               break;
            }
            partner = -1;
            break;
         case 5:
            if (this.linkPair45 != 0) {
               partner = 4;
               break;
            }
            partner = -1;
            break;
         case 6:
            if (this.linkPair67 != 0) {
               partner = 7;
               break;
            }
            partner = -1;
            break;
         case 7:
            if (this.linkPair67 != 0) {
               partner = 6;
               break;
            }
            partner = -1;
            break;
         default:
            partner = -1;
            break;
      }

      if (partner != -1) {
         int address = this.getAddress(partner, kind, band);
         this.panelListener.writeValue(address, value);
      }

      // Channels 4 and 5 never propagate to the channel group, even when groupLink is set.
      if (channel != 4 && channel != 5) {
         this.syncGroup(channel, kind, band, value);
      }

      // Partner, group and linked-channel writes are independent steps, so one target channel can
      // receive the same value from more than one of them.
      this.syncLinkedChannel(channel, kind, band, value);
   }

   private void updateBypassCover() {
      int visibility;
      // 0 is the bypassed state and shows the cover (View.VISIBLE) over the controls; any other
      // value hides it with View.GONE.
      if (this.btService.getParam(IdTables.gainsQ[this.channelIndex]) == 0) {
         visibility = 0;
      } else {
         visibility = 8;
      }

      this.bypassCover.setVisibility(visibility);
   }

   /**
    * Clears all visible buttons, then checks the current channel and, while linking is active, its
    * linked channel, so two buttons can be checked at once.
    */
   private void updateChannelButtons() {
      for (int i = 0; i < NumericConstants.limitValue; i++) {
         this.channelButtons[i].setChecked(false);
      }

      this.channelButtons[this.channelIndex].setChecked(true);
      if (ChannelInfo.isLinked()) {
         int linked = this.btService.getLinkedChannel(this.channelIndex);
         if (linked != -1) {
            this.channelButtons[linked].setChecked(true);
         }
      }
   }

   /**
    * Shows the band number and highlights the current band's type text only for the parametric
    * setup on a channel that is not bypassed; otherwise the texts keep what they showed before.
    */
   private void updateEqType() {
      int bypass = this.btService.getParam(IdTables.gainsQ[this.channelIndex]);
      if (this.setupFragment.isParametric() && bypass != 0) {
         // bandIndex is zero-based, so band 0 is shown as EQ-1.
         this.eqNumberText.setText(String.format("EQ-%d", Integer.valueOf(this.bandIndex + 1)));
         int type = this.btService.getParam(IdTables.offsetsE[this.channelIndex] + this.bandIndex * 4);
         this.peakTypeText.setSelected(false);
         this.highShelfTypeText.setSelected(false);
         this.lowShelfTypeText.setSelected(false);
         TextView selected;
         if (type == 5) {
            selected = this.highShelfTypeText;
         } else if (type == 6) {
            selected = this.lowShelfTypeText;
         } else {
            // Any type code other than 5 or 6 is shown as peak.
            selected = this.peakTypeText;
         }

         selected.setSelected(true);
      }
   }

   /**
    * Resets every visible channel in full: gains, band frequencies, Q and types, then stores the
    * gains and writes the limiter, filter and bypass defaults. Unlike the confirmed single-channel
    * reset, nothing here is delayed.
    */
   public void resetAll() {
      for (int channel = 0; channel < NumericConstants.limitValue; channel++) {
         this.resetGains(channel);
         this.resetFrequencies(channel);
         this.saveGains(channel);
         this.resetLimiter(channel);
         this.resetFilters(channel);
         this.resetBypass(channel);
      }
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
   }

   /**
    * Copies the given channel's EQ and filter settings to every other channel listed in
    * modeValues.
    */
   public void setChannelGroup(int channel) {
      int i = 0;
      while (true) {
         int[] group = NumericConstants.modeValues;
         if (i >= group.length) {
            return;
         }

         if (channel != group[i]) {
            this.copyChannel(channel, group[i]);
         }

         i++;
      }
   }

   /**
    * Must be called after onCreateView, because it passes the service to the child fragments built
    * in initViews; it then selects channel 0.
    */
   public void setService(BTService service) {
      this.btService = service;
      this.chartFragment.setService(service);
      this.setupFragment.setService(service);
      this.selectChannel(0);
   }

   /**
    * Writes the type code for the current band, redraws the screen, then mirrors the code with
    * kind 3.
    */
   public void setEqType(int type) {
      this.panelListener.writeValue(IdTables.offsetsE[this.channelIndex] + this.bandIndex * 4, type);
      this.refresh();
      this.syncValue(this.channelIndex, 3, this.bandIndex, type);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
      View view = inflater.inflate(R.layout.fragment_eq, container, false);
      this.initViews(view);
      return view;
   }

   public void reloadChart() {
      this.chartFragment.onLayoutChanged();
   }

   public void setListener(PanelListener listener) {
      this.panelListener = listener;
   }

   /**
    * Stores the group link flag read by syncGroup; nonzero turns group mirroring on.
    */
   public void setSoundAll(int groupLink) {
      this.groupLink = groupLink;
   }

   /**
    * Edit callbacks write through panelListener, so none may run after it is cleared here; a
    * pending reset is dropped.
    */
   @Override
   public void onDestroyView() {
      this.resetHandler.removeCallbacksAndMessages(null);
      this.panelListener = null;
      super.onDestroyView();
   }

   /**
    * Link flag for the channel 6/7 pair used by syncValue.
    */
   public void setSoundB(int linkPair67) {
      this.linkPair67 = linkPair67;
   }

   /**
    * Link flag for the channel 0/1 pair.
    */
   public void setSoundFront(int linkPair01) {
      this.linkPair01 = linkPair01;
   }

   /**
    * Link flag for the channel 2/3 pair.
    */
   public void setSoundRear(int linkPair23) {
      this.linkPair23 = linkPair23;
   }

   /**
    * Link flag for the channel 4/5 pair.
    */
   public void setSoundSw(int linkPair45) {
      this.linkPair45 = linkPair45;
   }

   /**
    * For each of shiftValue bands, copies gain, frequency, Q and type, then copies the low- and
    * high-pass frequency and type. Limiter, release time and bypass are not copied.
    */
   public void copyChannel(int from, int to) {
      for (int band = 0; band < NumericConstants.shiftValue; band++) {
         int[] gains = IdTables.offsetsG;
         int offset = band * 4;
         this.copyValue(gains[from] + offset, gains[to] + offset);
         int[] frequencies = IdTables.offsetsF;
         this.copyValue(frequencies[from] + offset, frequencies[to] + offset);
         int[] qs = IdTables.offsetsH;
         this.copyValue(qs[from] + offset, qs[to] + offset);
         int[] types = IdTables.offsetsE;
         this.copyValue(types[from] + offset, types[to] + offset);
      }

      int[] lowFrequencies = IdTables.stepsI;
      this.copyValue(lowFrequencies[from], lowFrequencies[to]);
      int[] lowTypes = IdTables.stepsJ;
      this.copyValue(lowTypes[from], lowTypes[to]);
      int[] highFrequencies = IdTables.stepsK;
      this.copyValue(highFrequencies[from], highFrequencies[to]);
      int[] highTypes = IdTables.stepsL;
      this.copyValue(highTypes[from], highTypes[to]);
   }

   /**
    * Moves both child fragments and the radio buttons to the channel. It does not redraw chart or
    * setup values; refresh does that.
    */
   public void selectChannel(int channel) {
      this.channelIndex = channel;
      this.chartFragment.setChannelIndex(channel);
      this.setupFragment.setChannelIndex(this.channelIndex);
      this.updateChannelButtons();
   }

   /**
    * Redraws the whole screen from btService. When stepValue is 1, the eighth channel button is
    * disabled, and a selection of channel 7 first moves to channel 6.
    */
   public void refresh() {
      int layout = NumericConstants.stepValue;
      boolean enabled = true;
      if (layout == 1) {
         // the eighth channel is not available in this layout
         if (this.channelIndex == 7) {
            this.selectChannel(6);
         }

         enabled = false;
      }

      // The button is enabled again under any other layout, so its state follows stepValue each
      // time refresh runs.
      this.channelButtons[7].setEnabled(enabled);
      this.chartFragment.refreshChart();
      this.setupFragment.refreshAll();
      this.updateEqType();
      this.updateBypassCover();
      this.updateChannelButtons();
   }
}
