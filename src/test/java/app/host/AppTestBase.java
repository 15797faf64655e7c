/*
 * Each job test gets a fresh MainActivity from HostLauncher and the amp it talks to, and acts only
 * through these helpers. Every action runs the main looper afterwards so the work the app posted
 * has finished. startApp sets the three fields and stopApp tears them down. Tests that restart the
 * app within one test reset the same fields themselves. waitFor is the one polling step, and
 * connect, click and the dialog helpers build on it and on find().
 */
package app.host;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;
import app.dialog.ListDialog;
import app.dialog.MessageDialog;
import app.galvero.core.dialog.WaitDialog;
import app.galvero.dsp.dialog.AdvancedDialog;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.activity.MainActivity;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the real MainActivity the way HostLauncher does, with the stand-in amplifier in range, and
 * gives the job tests the user's actions: connect, click, pick from a list, answer a question.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected StandInAmplifier amp;

    @Before
    public void startApp() throws Exception {
        controller = HostLauncher.start();
        activity = controller.get();
        // HostLauncher.amp is read after start(), so the field holds the amp of this launch.
        amp = HostLauncher.amp;
    }

    @After
    public void stopApp() throws Exception {
        // The device ends the link first, so the app is idle when it closes.
        amp.dropLink();
        HostLauncher.run(50);
        // Skips destroying an activity the test has already destroyed itself, as the poll test
        // does.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Presses Connect and waits until the full read is over. */
    protected void connect() throws Exception {
        click(R.id.btn_dev_connect);
        // Connected means the toggle is checked and the WaitDialog of the full read has closed.
        waitFor(() -> ((ToggleButton) activity.findViewById(R.id.btn_dev_connect)).isChecked()
                && find(WaitDialog.class) == null);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected void waitFor(BooleanSupplier condition) throws Exception {
        // 200 rounds of 50 ms of looper time make the ten-second limit. The condition is checked
        // before each round, so a condition that already holds runs no looper time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            HostLauncher.run(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    protected void click(View view) throws Exception {
        // Refuses hidden or disabled views, so a test can't press what a user couldn't.
        assertTrue("not clickable", view.isShown() && view.isEnabled());
        view.performClick();
        // 100 ms of looper time lets the click's posted work run before the test's next step.
        HostLauncher.run(100);
    }

    /** The shown fragment or dialog of that class, or null. */
    protected <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A dialog fragment counts only while visible or while it still has a dialog, so a
            // dismissed one left in the manager is skipped. The first match in fragment order
            // wins.
            if (type.isInstance(f) && f.isAdded() && (!(f instanceof DialogFragment) || f.isVisible() || ((DialogFragment) f).getDialog() != null)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Enters the advanced mode with the password the README names. */
    protected void enterAdvanced() throws Exception {
        click(R.id.btn_advanced);
        AdvancedDialog dialog = find(AdvancedDialog.class);
        ((EditText) dialog.getDialog().findViewById(R.id.et_dialog_password)).setText(activity.getString(R.string.advanced_password));
        click(dialog.getDialog().findViewById(R.id.btn_dialog_ok));
    }

    /** Taps row which of the list dialog that is open (section headers are not rows). */
    protected void pick(int which) throws Exception {
        ListDialog dialog = find(ListDialog.class);
        assertTrue("no list", dialog != null);
        ViewGroup rows = (ViewGroup) dialog.getDialog().findViewById(R.id.layout_dialog_items);
        for (int i = 0, row = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            // Only children with a background count as rows. For a header, a row and a row,
            // pick(1) taps the third child.
            if (child.getBackground() != null && row++ == which) {
                click(child);
                return;
            }
        }
        // Reached when which is at or past the number of rows.
        throw new AssertionError("no row " + which);
    }

    /** Answers the question dialog that is open. */
    protected void answer(boolean yes) throws Exception {
        MessageDialog dialog = find(MessageDialog.class);
        assertTrue("no question", dialog != null);
        click(dialog.getDialog().findViewById(yes ? R.id.btn_dialog_ok : R.id.btn_dialog_cancel));
    }
}
