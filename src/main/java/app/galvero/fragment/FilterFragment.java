/*
 * Shows one filter's frequency, type and rate, and turns clicks on those three controls into
 * FilterListener calls tagged with the filter index. The owner sets the listener and, once
 * onCreateView has built the views, pushes device values in. setFrequency or setSlope finds a code
 * in the table chosen by index and splits its position into a type and a rate, while setFreqLabel
 * formats a raw frequency. The getters return only what those setters last stored.
 */
package app.galvero.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import app.storage.EqMath;
import com.bravevel.nakamichi_application_260.R;

/**
 * Suppresses the lint check that flags a fragment whose only constructor takes arguments; here the
 * index arrives through the constructor.
 */
@SuppressLint("ValidFragment")
public class FilterFragment extends Fragment {
    /**
     * Which filter this is: it picks the title entry, the code table (0 uses low-pass codes, any
     * other value high-pass) and the OFF rule in setFreqLabel.
     */
    private int index;
    private LinearLayout filterLayout;
    private TextView titleView;
    private TextView freqView;
    private Button typeButton;
    private Button rateButton;
    /**
     * Raw value last passed to setFreqLabel, not the result of EqMath.rawToFreq.
     */
    private int freq;
    /**
     * Type and rate are derived by setFrequency or setSlope; type is 0, 1 or 2 and indexes
     * filter_type, while rate indexes filter_rate.
     */
    private int type;
    private int rate;
    private FilterListener listener;
    /**
     * listener is used without a null check, so setListener must run before the views can be
     * clicked, and onDestroyView clears it.
     */
    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == freqView) {
                listener.onFreqClicked(index);
            }
            else if (view == typeButton) {
                listener.onTypeClicked(index);
            }
            else if (view == rateButton) {
                listener.onRateClicked(index);
            }
        }
    };

    /**
     * index is fixed for the fragment's life; the constructor touches no views or resources.
     */
    public FilterFragment(int index) {
        super();
        this.index = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_galvero_filter, container, false);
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
        filterLayout = (LinearLayout) view.findViewById(R.id.layout_track_filter);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        // index is used as a position in filter_title, so it must lie within that array.
        titleView.setText(getResources().getStringArray(R.array.filter_title)[index]);

        freqView = (TextView) view.findViewById(R.id.tv_param_freq);
        freqView.setOnClickListener(clickListener);

        typeButton = (Button) view.findViewById(R.id.btn_param_type);
        typeButton.setOnClickListener(clickListener);

        rateButton = (Button) view.findViewById(R.id.btn_param_rate);
        rateButton.setOnClickListener(clickListener);

        ImageView freqLineView = (ImageView) view.findViewById(R.id.iv_param_line_freq);
    }

    public int getRate() {
        return this.rate;
    }

    public int getType() {
        return this.type;
    }

    public int getFreq() {
        return this.freq;
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up code in its code table. An unknown code leaves position at 0, so it shows type 0,
     * rate 0.
     */
    public void setFrequency(int code) {
        // Example with index 1: a code found at position 11 of highPassFilterCodes gives type 1
        // and rate 11 − 9 = 2; a code at position 20 gives type 2 and rate 20 − 18 = 2.
        int i = 0, position = 0, typeIndex = 0, rateIndex = 0;
        // The table is chosen again on each pass from index; the search stops at the first match,
        // so a duplicate code maps to its lowest position.
        while (i < (index == 0 ? EqMath.lowPassFilterCodes : EqMath.highPassFilterCodes).length) {
            if (code == (index == 0 ? EqMath.lowPassFilterCodes : EqMath.highPassFilterCodes)[i]) {
                position = i;
                break;
            }
            i ++;
        }
        // codes come in groups of nine rates per filter type
        if (position >= 0 && position < 9) {
            typeIndex = 0;
            rateIndex = 0 + position;
        }
        else if (position >= 9 && position < 9 + 9) {
            typeIndex = 1;
            rateIndex = position - 9;
        }
        else {
            typeIndex = 2;
            rateIndex = position - 9 - 9;
        }
        type = typeIndex;
        // Writing the button text needs the views, so this must run after onCreateView; the type
        // and rate fields are set before their text.
        typeButton.setText(getResources().getStringArray(R.array.filter_type)[typeIndex]);
        rate = rateIndex;
        rateButton.setText(getResources().getStringArray(R.array.filter_rate)[rateIndex]);
    }

    /**
     * Same mapping as setFrequency, over the same table. An unknown value also falls back to type
     * 0, rate 0.
     */
    public void setSlope(int code) {
        int i = 0, position = 0, typeIndex = 0, rateIndex = 0;
        while (i < (index == 0 ? EqMath.lowPassFilterCodes : EqMath.highPassFilterCodes).length) {
            if (code == (index == 0 ? EqMath.lowPassFilterCodes : EqMath.highPassFilterCodes)[i]) {
                position = i;
                break;
            }
            i ++;
        }
        if (position >= 0 && position < 9) {
            typeIndex = 0;
            rateIndex = 0 + position;
        }
        else if (position >= 9 && position < 9 + 9) {
            typeIndex = 1;
            rateIndex = position - 9;
        }
        else {
            typeIndex = 2;
            rateIndex = position - 9 - 9;
        }
        type = typeIndex;
        typeButton.setText(getResources().getStringArray(R.array.filter_type)[typeIndex]);
        rate = rateIndex;
        rateButton.setText(getResources().getStringArray(R.array.filter_rate)[rateIndex]);
    }

    /**
     * Sets the selected state on the whole filter row; any change in look comes from the layout's
     * resources.
     */
    public void setLayoutSelected(boolean selected) {
        filterLayout.setSelected(selected);
    }

    /**
     * Stores the raw value, converts it with EqMath.rawToFreq and formats it: below 1000 as whole
     * hertz (truncated), otherwise in kilohertz with two decimals below 10 kHz and one decimal
     * above. Example: 99.9 shows 99Hz, 2500 shows 2.50kHz, 12500 shows 12.5kHz.
     */
    public void setFreqLabel(int freq) {
        this.freq = freq;
        double frequency = EqMath.rawToFreq(freq);
        // Any index other than 0 or 1 still stores freq but leaves the text unchanged.
        switch (this.index) {
            // Filter 0 shows OFF above the highest freqTable entry.
            case 0:
                if (frequency > EqMath.freqTable[EqMath.freqTable.length - 1]) {
                    freqView.setText(String.format("OFF"));
                }
                else if (frequency < 100) {
                    freqView.setText(String.format("%dHz", (int)frequency));
                }
                else if (frequency < 1000) {
                    freqView.setText(String.format("%dHz", (int)frequency));
                }
                else {
                    // String.format without a locale uses the device default, so the decimal mark
                    // can differ between devices.
                    frequency = frequency / 1000;
                    if (frequency < 10) {
                        freqView.setText(String.format("%.2fkHz", frequency));
                    }
                    else {
                        freqView.setText(String.format("%.1fkHz", frequency));
                    }
                }
                break;
            // Filter 1 shows OFF below the lowest freqTable entry.
            case 1:
                if (frequency < EqMath.freqTable[0]) {
                    freqView.setText(String.format("OFF"));
                }
                else if (frequency < 100) {
                    freqView.setText(String.format("%dHz", (int)frequency));
                }
                else if (frequency < 1000) {
                    freqView.setText(String.format("%dHz", (int)frequency));
                }
                else {
                    frequency = frequency / 1000;
                    if (frequency < 10) {
                        freqView.setText(String.format("%.2fkHz", frequency));
                    }
                    else {
                        freqView.setText(String.format("%.1fkHz", frequency));
                    }
                }
                break;
            default:
                break;
        }
    }

    public void setFreqSelected(boolean selected) {
        freqView.setSelected(selected ? true : false);
    }
}
