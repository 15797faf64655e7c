/*
 * Writes output 2's mixer input registers before connecting, opens the mixer page on output 2, and
 * checks how each input's packed value is shown and rewritten. The level bar changes only the
 * level part and keeps bit 0. The label toggles bit 0 and keeps the level.
 */
package app.galvero.fragment;

import static app.config.IdTables.sampleIndexes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Checkable;
import com.bravevel.nakamichi_application_260.R;
import org.junit.Test;

/** The mixer page: an input's level is level * 256 and bit 0 is its on/off flag. */
public class MixerPageTest extends PageTestBase {

    private View input(int i, int id) {
        // Input rows are found by resource name starting at layout_mixer_in1, so input i uses name
        // index i + 1.
        return in(MixerFragment.class, activity.getResources().getIdentifier("layout_mixer_in" + (i + 1), "id",
                activity.getPackageName())).findViewById(id);
    }

    private void open(int... codes) throws Exception {
        // All 28 inputs are zeroed. Output 2's inputs start at index 14, which is where the given
        // codes go.
        for (int i = 0; i < 28; i++) amp.setRegister(sampleIndexes[i], 0);
        for (int i = 0; i < codes.length; i++) amp.setRegister(sampleIndexes[14 + i], codes[i]);
        connect();
        enterAdvanced();
        click(R.id.layout_page_mixer);
        click(in(MixerFragment.class, R.id.rd_mixer_out2));
    }

    @Test
    public void outputSelectShowsItsInputs() throws Exception {
        open(40 * 256 + 1, 101 * 256, 0);
        assertTrue(((Checkable) in(MixerFragment.class, R.id.rd_mixer_out2)).isChecked());
        assertFalse(((Checkable) in(MixerFragment.class, R.id.rd_mixer_out1)).isChecked());
        assertEquals("40", text(input(0, R.id.tv_mixer_in_value)));
        assertTrue(input(0, R.id.layout_mixer_in_label).isSelected());
        // A stored level of 101 is shown as 100, and with bit 0 clear the label is not selected.
        assertEquals("100", text(input(1, R.id.tv_mixer_in_value)));
        assertFalse(input(1, R.id.layout_mixer_in_label).isSelected());
    }

    @Test
    public void levelBarKeepsTheFlagAndTheLabelTogglesIt() throws Exception {
        open(40 * 256 + 1, 30 * 256);
        int p = step(input(0, R.id.seekbar_mixer));
        waitFor(() -> amp.getRegister(sampleIndexes[14]) == p * 256 + 1);
        assertEquals("" + p, text(input(0, R.id.tv_mixer_in_value)));
        int q = step(input(1, R.id.seekbar_mixer));
        waitFor(() -> amp.getRegister(sampleIndexes[15]) == q * 256);
        // Clicking the label text clears input 0's flag, and clicking the label icon sets input
        // 1's, so both parts of the label toggle.
        click(input(0, R.id.tv_mixer_in_label));
        waitFor(() -> amp.getRegister(sampleIndexes[14]) == p * 256);
        click(input(1, R.id.iv_mixer_in_label));
        waitFor(() -> amp.getRegister(sampleIndexes[15]) == q * 256 + 1);
        assertTrue(input(1, R.id.layout_mixer_in_label).isSelected());
        // Output 1's first input stays 0, so the edits touch only output 2.
        assertEquals(0, amp.getRegister(sampleIndexes[0]));
    }
}
