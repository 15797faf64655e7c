/*
 * Shows one output channel strip, identified by the index given at construction, with mute and
 * phase toggles, a router text, a gain readout, a 0..60 seek bar and a child knob. User actions go
 * to OutputChannelListener tagged with that index. The public setters let the owner push state
 * back into the views without going through the listener. The setters touch views created in
 * bindViews, so they work only after onCreateView has run, and the listener is cleared in
 * onDestroyView.
 */
package app.galvero.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.nakamichi_application_260.R;

public class OutputChannelFragment extends android.support.v4.app.Fragment {
    private LinearLayout channelLayout;
    private TextView channelLabel;
    private ToggleButton muteButton;
    private ToggleButton phaseButton;
    private TextView routerText;
    private TextView gainText;
    private SeekBar volumeBar;
    private TextView coverText;
    private KnobFragment volumeFragment;

    /**
     * Router entry last shown, always kept inside the bounds of ch_router_item.
     */
    private int routerIndex;
    /**
     * Channel number sent back in each listener call and used to pick the label from track_title.
     */
    private int index;

    private OutputChannelListener listener;
    @SuppressLint("ValidFragment")
    public OutputChannelFragment(int index){
        this.index = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_output_ch, container, false);

        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        channelLayout = (LinearLayout) rootView.findViewById(R.id.layout_output_ch);

        channelLabel = (TextView) rootView.findViewById(R.id.tv_output_ch_label);
        channelLabel.setText(getResources().getStringArray(R.array.track_title)[index]);

        gainText = (TextView) rootView.findViewById(R.id.tv_gain);
        gainText.setOnClickListener(buttonClickListener);

        routerText = (TextView) rootView.findViewById(R.id.tv_router);
        routerText.setOnClickListener(buttonClickListener);

        muteButton = (ToggleButton) rootView.findViewById(R.id.btn_spk_mute);
        muteButton.setOnClickListener(buttonClickListener);

        phaseButton = (ToggleButton) rootView.findViewById(R.id.btn_phase);
        phaseButton.setOnClickListener(buttonClickListener);

        // The knob is hosted as a child fragment in layout_vol_output; its changes arrive through
        // volumeListener, in parallel with the seek bar.
        volumeFragment = new KnobFragment( 3, 60);
        volumeFragment.setListener(volumeListener);
        android.support.v4.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.layout_vol_output,volumeFragment);
        fragmentTransaction.commit();

        volumeBar = (SeekBar) rootView.findViewById(R.id.seekbar_vol);
        // Seek bar range 0..60, the same top value that is passed to the knob.
        volumeBar.setMax(60);
        volumeBar.setOnSeekBarChangeListener(volumeBarListener);

        coverText = (TextView) rootView.findViewById(R.id.tv_enable_cover);
    }

    /**
     * Hides the cover and shows the phase button when true, the reverse when false.
     */
    public void setChannelEnabled(boolean isEnabled) {
        // When the strip is disabled, the cover text is shown and the phase button becomes
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        if(isEnabled) {
            coverText.setVisibility(View.GONE);
            phaseButton.setVisibility(View.VISIBLE);
        }
        else {
            coverText.setVisibility(View.VISIBLE);
            phaseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pushes one value to the knob, the bar and the gain text; the bar's setProgress reports
     * fromUser false, so volumeBarListener does not echo it back to the listener.
     */
    public void setVolume(int value) {
        volumeFragment.setValue(value);
        volumeBar.setProgress(value);
        gainText.setText(String.format("%d",value));
    }

    public void setMuted(boolean isMuted) {
        muteButton.setChecked(isMuted);
    }

    public void setMuteEnabled(boolean isEnabled) {
        muteButton.setEnabled(isEnabled);
    }

    public void setListener(OutputChannelListener listener) {
        this.listener = listener;
    }

    public void setSelected(boolean select) {
        if(select)
            channelLayout.setSelected(true);
        else
            channelLayout.setSelected(false);
    }

    public void setPhase(boolean phase) {
        phaseButton.setChecked(phase);
    }

    public void setPhaseEnabled(boolean isEnabled) {
        phaseButton.setEnabled(isEnabled);
    }

    public void setRouter(int value) {
        // Values past the end of ch_router_item fall back to entry 0. Example: with 4 entries, 4
        // or 7 shows entry 0, while 2 shows entry 2.
        routerIndex = value >= getResources().getTextArray(R.array.ch_router_item).length ? 0 : value;
        routerText.setText(getResources().getTextArray(R.array.ch_router_item)[routerIndex]);
    }

    public void setRouterEnabled(boolean isEnabled) {
        routerText.setEnabled(isEnabled);
    }

    public void setVolumeEnabled(boolean isEnabled) {
        volumeBar.setEnabled(isEnabled);
    }

    @Override
    public void onDestroyView() {
        // Dropped so that callbacks cannot reach the owner after the view is destroyed.
        listener = null;
        super.onDestroyView();
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isChecked is read after the click has toggled the button, so the state reported is
            // the new one.
            if(v==muteButton) {
                listener.onMuteChanged(index,muteButton.isChecked());
            }
            else if(v==phaseButton) {
                listener.onPhaseChanged(index,phaseButton.isChecked());
            }
            else if(v==routerText) {
                // Only the index is reported; the router text changes only when setRouter is
                // called.
                listener.onRouterClicked(index);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener volumeBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every drag step is sent to the listener, not just the release, and gainText follows
            // each step.
            if(fromUser) {
                listener.onVolumeChanged(index, progress);
                gainText.setText(String.format("%d",progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    KnobListener volumeListener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int value) {
            // Knob changes are forwarded with no fromUser check, and the seek bar is not moved to
            // match here.
            listener.onVolumeChanged(index,value);
            gainText.setText(String.format("%d",value));
        }
    };
}
