/*
 * Adds the user's gestures to AppTestBase. It finds a control inside a page fragment, turns a knob
 * with a touch at an angle, and steps a seek bar by key. It also reads the open ListDialog's rows
 * and the latest toast. Knob and bar gestures call HostLauncher.run(100) before returning, so the
 * test can read the result.
 */
package app.galvero.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import app.dialog.ListDialog;
import app.host.AppTestBase;
import app.host.HostLauncher;
import com.bravevel.nakamichi_application_260.R;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;

/** The user's hands on the pages: a finger on a knob, a step on a bar, the open list, the toast. */
public abstract class PageTestBase extends AppTestBase {

    protected View in(Class<? extends Fragment> page, int id) {
        return find(page).getView().findViewById(id);
    }

    /** A control of channel c's strip on the output page. */
    protected View ch(int c, int id) {
        // Strip resource names are one-based, so channel c uses layout_output_ch(c + 1).
        return in(OutputFragment.class, activity.getResources().getIdentifier("layout_output_ch" + (c + 1), "id",
                activity.getPackageName())).findViewById(id);
    }

    protected String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Touches the knob under parent at the angle of value (0..max). */
    protected void turn(View parent, int value, int max) throws Exception {
        View knob = parent.findViewById(R.id.knob);
        // The angle starts at 135 degrees and spans 270 degrees over 0 to max, and the added 0.5
        // aims at the middle of value's slot. For value 30 of 60 this gives 135 + 30.5 × 270 / 60
        // = 272.25 degrees.
        double a = Math.toRadians(135 + (value + 0.5) * 270 / max);
        // The touch lands 1000 px from the knob's center along that angle, with y growing downward
        // as in view coordinates.
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                knob.getWidth() / 2f + (float) (1000 * Math.cos(a)), knob.getHeight() / 2f + (float) (1000 * Math.sin(a)), 0));
        HostLauncher.run(100);
    }

    /** Moves the bar one key step up, as the user does; returns the new position. */
    protected int step(View bar) throws Exception {
        // onKeyDown returns false when the bar does not take the key, for example when it is
        // disabled, and then this assertion fails.
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        HostLauncher.run(100);
        return ((SeekBar) bar).getProgress();
    }

    /** Every line of the open list: headers as "# text", disabled rows as "- text". */
    protected List<String> rows() {
        ViewGroup rows = (ViewGroup) find(ListDialog.class).getDialog().findViewById(R.id.layout_dialog_items);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i);
            // A row with no background counts as a header; any other row is marked by whether it
            // is enabled.
            out.add((v.getBackground() == null ? "# " : v.isEnabled() ? "" : "- ") + text(v));
        }
        return out;
    }

    protected String toast() {
        // Returns null when no toast has been shown, which the advanced password test relies on.
        return ShadowToast.getTextOfLatestToast();
    }
}
