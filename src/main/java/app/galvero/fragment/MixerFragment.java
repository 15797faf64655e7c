/*
 * Shows a mixer grid of 12 output buttons by 14 inputs and edits one stored value per output and
 * input pair. Picking an output reloads the 14 input rows from btService.getParam. Clicking an
 * input label flips bit 0 of that pair's value, and dragging its bar rewrites the upper part as
 * volume times 256. Each value is addressed by IdTables.sampleIndexes[output * 14 + input], and
 * changes are sent out through MixerListener.setMixerValue instead of being written here. The
 * handlers use btService and mixerListener without checks, so setService and setMixerListener must
 * run before the user touches the grid.
 */
package app.galvero.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.config.IdTables;
import app.config.NumericConstants;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.BTService;

public class MixerFragment extends android.support.v4.app.Fragment {
    private BTService btService;
    private RadioButton[] outputButtons;

    /**
     * One view id per output; the position in this array is the output number held in
     * selectedOutput.
     */
    private static final int[] outputRadioIds = {R.id.rd_mixer_out1,R.id.rd_mixer_out2,R.id.rd_mixer_out3,R.id.rd_mixer_out4,R.id.rd_mixer_out5,R.id.rd_mixer_out6,R.id.rd_mixer_out7,R.id.rd_mixer_out8,R.id.rd_mixer_out9,R.id.rd_mixer_out10,R.id.rd_mixer_out11,R.id.rd_mixer_out12};
    /**
     * bindViews binds only the first 14 of these ids.
     */
    private static final int[] mixerInputLayoutIds = {R.id.layout_mixer_in1,R.id.layout_mixer_in2,R.id.layout_mixer_in3,R.id.layout_mixer_in4,R.id.layout_mixer_in5,R.id.layout_mixer_in6,R.id.layout_mixer_in7,R.id.layout_mixer_in8,R.id.layout_mixer_in9,R.id.layout_mixer_in10,R.id.layout_mixer_in11,R.id.layout_mixer_in12,R.id.layout_mixer_in13,R.id.layout_mixer_in14,R.id.layout_mixer_in15,R.id.layout_mixer_in16};

    private LinearLayout[] inputLayouts;
    private LinearLayout[] inputLabelLayouts;
    private ImageView[] inputLabelIcons;
    private TextView[] inputLabelTexts;
    private TextView[] inputValueTexts;
    private SeekBar[] inputVolumeBars;

    private MixerListener mixerListener;
    /**
     * Output whose inputs are shown, starting at 0 (the first output). It is multiplied by 14 to
     * find the start of that output's block in IdTables.sampleIndexes.
     */
    private int selectedOutput = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mixer, container, false);
        bindViews(rootView);
        return rootView;
    }
    /**
     * Looks up and wires every control once per inflated view; all handlers index these arrays, so
     * this must run before any click or drag arrives.
     */
    private void bindViews(View rootView) {
        outputButtons = new RadioButton[12];
        for(int i=0;i<12;i++) {
            outputButtons[i] =(RadioButton) rootView.findViewById(outputRadioIds[i]);
            outputButtons[i].setText(getResources().getTextArray(R.array.track_title)[i]);
            outputButtons[i].setOnClickListener(clickListener);
        }


        // Outputs from NumericConstants.limitValue upward stay in the layout but are made
        // invisible, so the 12-slot indexing does not change.
        for(int i=NumericConstants.limitValue;i<12;i++)
            outputButtons[i].setVisibility(View.INVISIBLE);

        inputLayouts = new LinearLayout[14];
        inputLabelLayouts = new LinearLayout[14];
        inputLabelIcons = new ImageView[14];
        inputLabelTexts = new TextView[14];
        inputValueTexts = new TextView[14];
        inputVolumeBars = new SeekBar[14];

        for(int i=0;i<14;i++) {
            inputLayouts[i] = (LinearLayout) rootView.findViewById(mixerInputLayoutIds[i]);

            // Each input row holds the same child ids, so lookups are scoped to that row's layout.
            inputLabelLayouts[i] = (LinearLayout) inputLayouts[i].findViewById(R.id.layout_mixer_in_label);
            // The row layout, icon and text share one listener, so a tap on any of them toggles
            // the same input.
            inputLabelLayouts[i].setOnClickListener(clickListener);
            inputLabelIcons[i] = (ImageView) inputLayouts[i].findViewById(R.id.iv_mixer_in_label);
            inputLabelIcons[i].setOnClickListener(clickListener);
            inputLabelTexts[i] = (TextView) inputLayouts[i].findViewById(R.id.tv_mixer_in_label);
            inputLabelTexts[i].setOnClickListener(clickListener);



            // The first six inputs are numbered by appending i + 1 to a prefix chosen by
            // limitValue; the rest take titles from mixer_in_title starting at its entry 0.
            if(i<6) {
                String inTitle = NumericConstants.limitValue > 6 ? getResources().getString(R.string.mixer_in) : getResources().getString(R.string.mixer_in_1);
                int inputNumber = i + 1;
                inputLabelTexts[i].setText(inTitle + inputNumber);
            }
            else
                inputLabelTexts[i].setText(getResources().getStringArray(R.array.mixer_in_title)[i-6]);

            inputValueTexts[i] = (TextView) inputLayouts[i].findViewById(R.id.tv_mixer_in_value);
            inputVolumeBars[i] = (SeekBar) inputLayouts[i].findViewById(R.id.seekbar_mixer);
            // The range 0..100 matches the clamp in refreshInput; bars stay at 0 until
            // refreshAllInputs reads real values.
            inputVolumeBars[i].setMax(100);
            inputVolumeBars[i].setProgress(0);
            inputVolumeBars[i].setOnSeekBarChangeListener(inputSeekListener);

        }
    }

    @Override
    public void onDestroyView() {
        // Cleared so that no writes are sent once the view is gone.
        mixerListener = null;
        super.onDestroyView();
    }

    public void setService(BTService service) {
        this.btService = service;
    }

    public void setMixerListener(MixerListener listener) {
        mixerListener = listener;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on an output stores it, re-checks the buttons, then reloads all 14 rows from
            // the service for that output.
            for(int i=0;i<outputButtons.length;i++) {
                if(v==outputButtons[i]) {
                    selectedOutput = i;
                    updateOutputButtons();
                    refreshAllInputs();
                }
            }

            for(int i=0;i<14;i++) {
                if(v==inputLabelLayouts[i] || v==inputLabelTexts[i] || v==inputLabelIcons[i]) {
                    // Example: the third output (2) and input 5 give 2 * 14 + 5 = 33.
                    int index = selectedOutput * 14 + i;
                    int regValue = btService.getParam(IdTables.sampleIndexes[index]);
                    int value;
                    // The new state comes from the row's selected state, not from bit 0 of
                    // regValue; only bit 0 changes and the other bits are kept. Example: regValue
                    // 10241 with the row selected gives 10240.
                    if(inputLabelLayouts[i].isSelected()) {
                        value = regValue & (~0x01);
                        inputLabelLayouts[i].setSelected(false);
                    }
                    else {
                        value = regValue | 0x01;
                        inputLabelLayouts[i].setSelected(true);
                    }
                    mixerListener.setMixerValue(IdTables.sampleIndexes[index], value);
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener inputSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are sent; setProgress calls from refreshInput arrive with fromUser
            // false and are ignored.
            if(fromUser) {
                for(int i=0;i<14;i++) {
                    if (seekBar == inputVolumeBars[i]) {
                        int index = selectedOutput * 14 + i;
                        int lastValue = btService.getParam(IdTables.sampleIndexes[index]);
                        // Volume goes in the bits above the low byte, and bit 0 is carried over
                        // from the stored value; the rest of the low byte becomes 0. Example:
                        // progress 40 with bit 0 set gives 40 * 256 + 1 = 10241.
                        int value = (lastValue & 0x01) > 0 ? progress * 256 + 1 : progress * 256;
                        mixerListener.setMixerValue(IdTables.sampleIndexes[index], value);

                        inputValueTexts[i].setText(String.format("%d", progress));
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Function to update the ui of one input
     * @param updatedIndex input to update
     */
    private void refreshInput(int updatedIndex) {
        // Reads the stored value for this input under the current output, then copies bit 0 to the
        // row's selected state and value / 256 to the bar and the text.
        int index = selectedOutput * 14 + updatedIndex;
        int lastValue = btService.getParam(IdTables.sampleIndexes[index]);
        if((lastValue & 0x01) > 0)
            inputLabelLayouts[updatedIndex].setSelected(true);
        else
            inputLabelLayouts[updatedIndex].setSelected(false);

        // Integer division drops the low byte, and results above 100 are clamped to the bar
        // maximum. Example: 10241 / 256 = 40, and 30000 / 256 = 117 shows as 100.
        int volume = lastValue/256 > 100 ? 100 : lastValue/256;

        inputVolumeBars[updatedIndex].setProgress(volume);
        inputValueTexts[updatedIndex].setText(String.format("%d", volume));
    }

    /**
     * Refreshes all inputs of the selected output.
     */
    private void refreshAllInputs() {
        for(int i=0;i<14;i++) {
            refreshInput(i);
        }
    }

    /**
     * Update output button view.
     */
    private void updateOutputButtons() {
        for(int i=0;i<outputButtons.length;i++) {
            if (i == selectedOutput)
                outputButtons[i].setChecked(true);
            else
                outputButtons[i].setChecked(false);
        }
    }

    /**
     * Updates the output buttons and all inputs of the selected output.
     * @param inputSource not used
     */
    public void setInput(int inputSource) {
        // selectedOutput is left unchanged, so this redraws whichever output was last chosen (0
        // until a button is tapped).
        updateOutputButtons();
        refreshAllInputs();
    }
}
