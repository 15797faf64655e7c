/*
 * Shows a rotary knob with a numeric readout and a progress bar, all tied to one integer value
 * scaled against maxValue. Turning the knob maps its angle linearly to a value, then updates the
 * bar and the text and reports the value to KnobListener. setValue goes the other way, turning a
 * value into an angle. knobType picks one of three layouts, and the angle range is read from the
 * knob view when the view is created.
 */
package app.galvero.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import app.storage.DebugFlags;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.usuraknob.KnobView;
import com.bravevel.nakamichi_application_260.usuraknob.OnAngleChangeListener;
import com.bravevel.nakamichi_application_260.view.ProgressBarView;

@SuppressLint("ValidFragment")
public class KnobFragment extends Fragment {
    private KnobView knobView;
    private TextView valueView;
    private ProgressBarView progressBar;
    /**
     * Kept across view creation; onCreateView applies it to the bar, the text and the knob.
     */
    private int value = 0;
    /**
     * Top of the value scale and the progress bar's maximum; it is 66 unless the two-argument
     * constructor sets it.
     */
    private int maxValue = 66;
    /**
     * minAngle and maxAngle stay zero until onCreateView copies them from the knob view.
     */
    private float minAngle;
    private float maxAngle;
    private float currentAngle;
    /**
     * 1 and 2 pick their own layouts; 0 and any other value use fragment_knob.
     */
    private int knobType = 0;

    private KnobListener listener;

    /**
     * Runs on every angle change. listener is used without a null check, so setListener must run
     * first, and no event may arrive after onDestroyView.
     */
    private OnAngleChangeListener angleListener = new OnAngleChangeListener() {

        @Override
        public void onAngleChanged(float angle) {
            DebugFlags.logEvent("KnobFragment", "angle: " + angle);
            value = angleToValue(angle);
            progressBar.setProgress(value);
            valueView.setText(String.format("%d", value));
            listener.onKnobValueChanged(value);
        }
    };

    public KnobFragment() {
        super();
    }

    public KnobFragment(int knobType, int maxValue) {
        super();
        this.knobType = knobType;
        this.maxValue = maxValue;
    }

    private int angleToValue(float angle) {
        // Linear map truncated toward zero. Example with angles 0 to 300 and maxValue 66: angle
        // 150 gives 33, and angle 149 gives 32.78, which becomes 32.
        return (int) ((angle -= this.minAngle) / (this.maxAngle - this.minAngle) * (float)this.maxValue);
    }

    private float valueToAngle(int value) {
        // Inverse of angleToValue: with the same range, value 33 gives 33 / 66 × 300 + 0 = 150.
        return (float)value / (float)this.maxValue * (this.maxAngle - this.minAngle) + this.minAngle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = 0;
        switch (this.knobType) {
            case 1:
                layoutId = R.layout.fragment_knob_1;
                break;
            case 2:
                layoutId = R.layout.fragment_knob_2;
                break;
            default:
                layoutId = R.layout.fragment_knob;
                break;
        }
        View view = inflater.inflate(layoutId, container, false);
        valueView = (TextView) view.findViewById(R.id.tv_knob_value);
        knobView = (KnobView) view.findViewById(R.id.knob);
        knobView.setListener(angleListener);
        progressBar = (ProgressBarView) view.findViewById(R.id.progressbar_view);
        progressBar.setMax(maxValue);
        progressBar.setProgress(this.value);
        // The angle range has to be read before valueToAngle below, which would otherwise scale
        // against zeros.
        minAngle = knobView.getMinAngle();
        maxAngle = knobView.getMaxAngle();
        currentAngle = valueToAngle(this.value);
        knobView.setCurrentAngle(currentAngle);
        valueView.setText(String.format("%d", this.value));
        return view;
    }

    @Override
    public void onDestroyView() {
        listener = null;
        super.onDestroyView();
    }

    public void setListener(KnobListener listener) {
        this.listener = listener;
    }

    /**
     * Writes to the views directly, so it is only valid after onCreateView has created them.
     */
    public void setValue(int value) {
        this.value = value;
        progressBar.setProgress(this.value);
        valueView.setText(String.format("%d", this.value));
        currentAngle = valueToAngle(this.value);
        knobView.setCurrentAngle(currentAngle);
        // invalidate makes the knob redraw at the new angle.
        knobView.invalidate();
    }
}
