/*
 * Shows rows built from a list of Object[] triples. onCreateView clears the rows and unsets its
 * views, then asks the listener to refill the rows through setItem, setEnabledItem or
 * setHeaderItem. Only after that does it find the views and build the rows once. A setter called
 * while a view exists rebuilds the whole list at once. The listener hears the position of a tapped
 * row, and the dialog stays open until its caller dismisses it.
 */
package app.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.bravevel.nakamichi_application_260.R;

/**
 * List picker. Each time the view is built the rows are cleared and asked from the listener's
 * onCreateItems; a tap on an enabled row reports its position, and the caller dismisses.
 */
public class ListDialog extends DialogFragment {
    private ListDialogListener listener;
    private String title = "";
    /**
     * One entry per row: text, caption shown above the row (or null), enabled.
     */
    private ArrayList<Object[]> rows = new ArrayList<>();
    private TextView titleView;
    private LinearLayout itemLayout;

    public void setListener(ListDialogListener listener) {
        this.listener = listener;
    }

    /**
     * DialogFragment has no such query; added means shown or about to be shown.
     */
    public boolean isShowing() {
        return isAdded();
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setItem(int position, String text) {
        setHeaderItem(position, text, null, true);
    }

    public void setEnabledItem(int position, String text, boolean enabled) {
        setHeaderItem(position, text, null, enabled);
    }

    /**
     * header is a section caption drawn above the row; rows skipped in between stay empty and
     * disabled.
     */
    public void setHeaderItem(int position, String text, String header, boolean enabled) {
        // Pads the list so that position exists; example: with 1 row and position 3, slots 1 to 3
        // are added as empty disabled rows, and slot 3 is then overwritten.
        while (rows.size() <= position) {
            rows.add(new Object[]{"", null, false});
        }
        rows.set(position, new Object[]{text, header, enabled});
        if (itemLayout != null) {
            buildRows();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_list, container, false);
        // The views stay unset while the listener fills the rows, so they are built once.
        titleView = null;
        itemLayout = null;
        // Rows from an earlier showing are dropped so the listener's current answers replace them.
        rows.clear();
        if (listener != null) {
            listener.onCreateItems();
        }
        titleView = (TextView) view.findViewById(R.id.tv_dialog_title);
        titleView.setText(title);
        itemLayout = (LinearLayout) view.findViewById(R.id.layout_dialog_items);
        // Builds the rows the listener set while itemLayout was null.
        buildRows();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that setters called between views only store their values.
        titleView = null;
        itemLayout = null;
        super.onDestroyView();
    }

    private void buildRows() {
        LayoutInflater inflater = LayoutInflater.from(itemLayout.getContext());
        // Each rebuild starts from an empty layout, so calling it again never duplicates rows.
        itemLayout.removeAllViews();
        for (int i = 0; i < rows.size(); i++) {
            final int position = i;
            Object[] row = rows.get(i);
            if (row[1] != null) {
                TextView header = (TextView) inflater.inflate(R.layout.dialog_list_header, itemLayout, false);
                header.setText((String) row[1]);
                itemLayout.addView(header);
            }
            TextView item = (TextView) inflater.inflate(R.layout.dialog_list_item, itemLayout, false);
            item.setText((String) row[0]);
            // The casts rely on each triple holding a String, then a String or null, then a
            // Boolean, in that order.
            item.setEnabled((Boolean) row[2]);
            // Disabled rows are dimmed and take no taps.
            if ((Boolean) row[2]) {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemSelected(position);
                        }
                    }
                });
            } else {
                item.setAlpha(0.4f);
            }
            itemLayout.addView(item);
        }
    }
}
