/*
 * Shows one channel's gain, delay, routing and phase, and forwards clicks on those controls as
 * GeneralChListener calls carrying the channel index. The owner sets the listener and, once
 * onCreateView has built the views, pushes values in through the setters. setDelay turns a delay
 * into whole samples at 48 per 1000 input units. refreshDelayLabels then derives milliseconds,
 * centimetres and inches from that sample count for the three delay labels. A cover view can be
 * shown or removed over the channel.
 */
package app.galvero.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.support.v4.app.Fragment;
import com.bravevel.nakamichi_application_260.R;

@SuppressLint("ValidFragment")
public class GeneralChFragment extends Fragment {
    private int index;
    private LinearLayout layout;

    private TextView labelView;
    private TextView gainView;
    private TextView delayMsView;
    private TextView delayMmView;
    private TextView delayInchView;
    private TextView routerView;
    private ToggleButton phaseToggle;
    private TextView coverView;
    /**
     * The delay is kept as a whole sample count, so every label rounds from the same quantized
     * value.
     */
    private int delaySamples;
    /**
     * Selects the unit of the main delay label: 1 is centimetres, 2 is inches, and any other value
     * is milliseconds.
     */
    private int delayUnit;
    /**
     * Position in ch_router_item; setRouter keeps it below that array's length.
     */
    private int routerIndex;


    private GeneralChListener listener;
    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // All three delay labels make the same onDelayUnitClicked call, without telling which
            // label was hit.
            if (view == delayMsView || view == delayMmView || view == delayInchView) {
                listener.onDelayUnitClicked(index);
            }
            else if (view == gainView) {
                listener.onGainClicked(index);
            }
            else if (view == phaseToggle) {
                // ToggleButton flips its checked state before click listeners run, so isChecked
                // already gives the new phase.
                listener.onPhaseToggled(index, phaseToggle.isChecked());
            }
            else if (view == routerView) {
                listener.onRouterClicked(index);
            }
        }
    };

    public GeneralChFragment(int index) {
        super();
        this.index = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_ch, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // A recreated view needs setListener called again, since the listener is dropped here.
        listener = null;
        super.onDestroyView();
    }

    private void bindViews(View view) {
        layout = (LinearLayout) view.findViewById(R.id.layout_general_ch);
        labelView = (TextView) view.findViewById(R.id.tv_general_ch_label);
        // index selects the label from track_title, so it must lie within that array.
        labelView.setText(getResources().getStringArray(R.array.track_title)[index]);

        gainView = (TextView) view.findViewById(R.id.tv_gain);
        gainView.setOnClickListener(clickListener);
        delayMsView = (TextView) view.findViewById(R.id.tv_delay_ms);
        delayMsView.setOnClickListener(clickListener);
        delayMmView = (TextView) view.findViewById(R.id.tv_delay_mm);
        delayMmView.setOnClickListener(clickListener);
        delayInchView = (TextView) view.findViewById(R.id.tv_delay_inch);
        delayInchView.setOnClickListener(clickListener);

        routerView = (TextView) view.findViewById(R.id.tv_router);
        routerView.setOnClickListener(clickListener);


        phaseToggle = (ToggleButton) view.findViewById(R.id.btn_phase);
        phaseToggle.setOnClickListener(clickListener);

        // The cover gets no click listener; setCoverVisible only shows it or removes it from
        // layout.
        coverView = (TextView) view.findViewById(R.id.tv_enable_cover);
    }

    public void setCoverVisible(boolean visible) {
        coverView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDelay(int delay, int unit) {
        // delay is converted to samples at 48 kHz
        this.delaySamples = (int)Math.round(delay * 48.0 / 1000.0);
        this.delayUnit = unit;
        refreshDelayLabels();
    }

    public void setDelayEnabled(boolean enabled) {
        // Only the main delay label is enabled or disabled; the centimetre and inch labels keep
        // their state.
        delayMsView.setEnabled(enabled);
    }

    public void setGain(int gain) {
        gainView.setText(String.format("%d", gain));
    }

    public void setListener(GeneralChListener listener) {
        this.listener = listener;
    }

    public void setLayoutSelected(boolean selected) {
        layout.setSelected(selected);
    }

    public void setPhase(boolean phase) {
        phaseToggle.setChecked(phase);
    }

    public void setRouter(int routerIndex) {
        this.routerIndex = routerIndex;
        // An index at or past the end of ch_router_item falls back to item 0 before the text is
        // read.
        if (this.routerIndex >= getResources().getTextArray(R.array.ch_router_item).length) this.routerIndex = 0;
        routerView.setText(getResources().getTextArray(R.array.ch_router_item)[this.routerIndex]);
    }

    public void setRouterEnabled(boolean enabled) {
        routerView.setEnabled(enabled);
    }

    private void refreshDelayLabels() {
        // Example for 48 samples: micros is 1000, ms is 1.000, cm is 1000 × 346 / 10000 = 34.60,
        // and inch is 0.3937 × 34.6 = 13.62.
        double micros = delaySamples * 1000.0 / 48.0;
        double ms = Math.round(micros) / 1000.0;
        double cm = Math.round(micros) * 346.0 / 100.0 / 100.0;
        double inch = 0.3937 * cm;
        // A result between 272.4 and 272.5 inches is shown as 273.00.
        if (inch > 272.4 && inch < 272.5) inch = 273.0;
        if (this.delayUnit == 1) { // cm
            delayMsView.setText(String.format("%.2fCM", cm));
        }
        else if (this.delayUnit == 2) { // inch
            delayMsView.setText(String.format("%.2fINCH", inch));
        }
        else { // ms
            delayMsView.setText(String.format("%.3fMS", ms));
        }
        // The centimetre and inch labels show their own unit regardless of delayUnit; only the
        // main label switches.
        delayMmView.setText(String.format("%.2fCM", cm));
        delayInchView.setText(String.format("%.2fINCH", inch));
    }
}
