/*
 * Reads a cutoff frequency typed in Hz and checks it against a range built from EqMath.freqTable
 * and the other filter's device code. The title, channel name, type and codes are stored until
 * onCreateView, which calls setValues to fill the entry field and the labels. showValues returns
 * early while freqEdit is null, and onDestroyView nulls freqEdit so that later setters only store.
 * On OK the text is parsed; a value outside the range switches to page 1, and a value inside it
 * goes to the ValueListener before the dialog closes.
 */
package app.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.storage.EqMath;
import com.bravevel.nakamichi_application_260.R;

/**
 * Takes a new cutoff frequency in Hz for the low-pass (type 0) or high-pass (type 1) filter. Page
 * 0 shows the current frequency and the entry field; page 1 shows the allowed range after an entry
 * outside it. The range is the frequency table, with the low-pass kept at or above the high-pass.
 * The caller sets titles and values after show, so they are kept until the view exists. OK reports
 * the entry to the listener and closes the dialog.
 */
public class FilterDialog extends DialogFragment {
    private TextView titleView;
    private TextView currentView;
    private TextView rangeView;
    private EditText freqEdit;
    private View editLayout;
    private View rangeLayout;
    private ValueListener listener;

    private int page;
    private String title = "";
    private String channelName = "";
    private int filterType;
    private int rawValue;
    private int otherRawValue;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The three buttons share this listener; any button that is neither OK nor back is
            // treated as cancel.
            if (v.getId() == R.id.btn_filter_dialog_ok) {
                int hz;
                try {
                    hz = Integer.parseInt(freqEdit.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty or unreadable entry becomes -1 and is then checked against the
                    // range like any typed number.
                    hz = -1;
                }
                if (hz < getMinHz() || hz > getMaxHz()) {
                    setPage(1);
                } else {
                    // The listener must be set before OK is pressed; it receives the int widened
                    // to a double.
                    listener.onValueChanged(hz);
                    dismiss();
                }
            } else if (v.getId() == R.id.btn_filter_dialog_back) {
                setPage(0);
            } else {
                dismiss();
            }
        }
    };

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public void setPage(int page) {
        this.page = page;
        showValues();
    }

    public void setTitles(String title, String channelName) {
        this.title = title;
        this.channelName = channelName;
        showValues();
    }

    /**
     * filterType 0 is the low-pass and 1 the high-pass; both values are device frequency codes.
     */
    public void setValues(int filterType, int rawValue, int otherRawValue) {
        this.filterType = filterType;
        this.rawValue = rawValue;
        this.otherRawValue = otherRawValue;
        showValues();
        if (freqEdit != null) {
            double hz = EqMath.rawToFreq(rawValue);
            // If the current code lies outside the range, the field is left empty instead of
            // prefilled with a value that would be refused; otherwise the value is rounded to
            // whole Hz.
            freqEdit.setText(hz < getMinHz() || hz > getMaxHz() ? "" : String.valueOf((int) Math.round(hz)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_filter, container, false);
        titleView = (TextView) view.findViewById(R.id.tv_filter_dialog_title);
        currentView = (TextView) view.findViewById(R.id.tv_filter_dialog_current);
        rangeView = (TextView) view.findViewById(R.id.tv_filter_dialog_range);
        freqEdit = (EditText) view.findViewById(R.id.et_filter_dialog_freq);
        editLayout = view.findViewById(R.id.layout_filter_dialog_edit);
        rangeLayout = view.findViewById(R.id.layout_filter_dialog_range);
        view.findViewById(R.id.btn_filter_dialog_ok).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_filter_dialog_cancel).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_filter_dialog_back).setOnClickListener(clickListener);
        // Replays the values stored before the view existed, now that freqEdit is set; this also
        // runs showValues.
        setValues(filterType, rawValue, otherRawValue);
        return view;
    }

    @Override
    public void onDestroyView() {
        freqEdit = null;
        super.onDestroyView();
    }

    /**
     * The low-pass may not go below the high-pass, whose code is otherRawValue.
     */
    private int getMinHz() {
        double min = EqMath.freqTable[0];
        if (filterType == 0) {
            // Example: if the high-pass code converts to 99.2 Hz and that is above the table
            // minimum, the low-pass minimum becomes ceil(99.2) = 100.
            min = Math.max(min, EqMath.rawToFreq(otherRawValue));
        }
        return (int) Math.ceil(min);
    }

    private int getMaxHz() {
        double max = EqMath.freqTable[EqMath.freqTable.length - 1];
        if (filterType != 0) {
            // For the high-pass, the ceiling is the low-pass frequency, and (int) truncates it, so
            // 1000.7 Hz allows entries up to 1000.
            max = Math.min(max, EqMath.rawToFreq(otherRawValue));
        }
        return (int) max;
    }

    private void showValues() {
        if (freqEdit == null) {
            return;
        }
        titleView.setText(title + " " + channelName);
        double hz = EqMath.rawToFreq(rawValue);
        // A code whose frequency falls outside the table is shown as off instead of as a number.
        boolean off = hz < EqMath.freqTable[0] || hz > EqMath.freqTable[EqMath.freqTable.length - 1];
        currentView.setText(getString(R.string.filter_dialog_current,
                off ? getString(R.string.filter_dialog_off) : (int) Math.round(hz) + " Hz"));
        rangeView.setText(getString(R.string.filter_dialog_range, getMinHz(), getMaxHz()));
        editLayout.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        rangeLayout.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
    }
}
