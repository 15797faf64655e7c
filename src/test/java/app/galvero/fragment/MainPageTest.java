/*
 * Connects the app through connect() and checks that each main-page and title-bar control writes
 * its register, and that values read from amp come back as display text. Volume knobs store the
 * level 40 higher. EQ knobs store the knob value plus 80 and show (value − 120) / 10 dB. List
 * picks write their row index plus one. Tests that need a starting value set the register before
 * connect(), so the page shows it once connected.
 */
package app.galvero.fragment;

import static app.config.IdTables.codesS;
import static app.config.IdTables.codesT;
import static app.config.IdTables.codesU;
import static app.config.IdTables.gainsR;
import static app.config.IdTables.pagesA;
import static app.config.IdTables.pagesB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import app.galvero.dsp.dialog.AdvancedDialog;
import app.host.HostLauncher;
import com.bravevel.nakamichi_application_260.R;
import java.util.List;
import org.junit.Test;

/** The main page and the title bar, from the app's start against the stand-in. */
public class MainPageTest extends PageTestBase {

    private View main(int id) {
        return in(MainFragment.class, id);
    }

    @Test
    public void inputButtonsOpenTheInputList() throws Exception {
        connect();
        click(main(R.id.btn_input));
        assertEquals(List.of("High level", "Bluetooth", "Optical", "AUX", "USB"), rows());
        // Picking row 2, Optical, writes 3 to register 3085, so the stored value is the row index
        // plus one.
        pick(2);
        waitFor(() -> text(main(R.id.btn_input)).equals("Optical"));
        assertEquals(3, amp.getRegister(3085));
        // The title bar's input button opens the same list and writes the same register.
        click(in(TitleBarFragment.class, R.id.btn_input));
        pick(1);
        waitFor(() -> text(in(TitleBarFragment.class, R.id.btn_input)).equals("Bluetooth"));
        assertEquals(2, amp.getRegister(3085));
    }

    @Test
    public void muteAllWrites1430() throws Exception {
        // Starting from 0 makes the first click's write of 1 observable.
        amp.setRegister(1430, 0);
        connect();
        click(main(R.id.btn_mute_all));
        waitFor(() -> amp.getRegister(1430) == 1);
        click(main(R.id.btn_mute_all));
        waitFor(() -> amp.getRegister(1430) == 0);
    }

    @Test
    public void volumeKnobsWriteTheirChannels() throws Exception {
        for (int ch = 0; ch < 10; ch++) {
            // Channel 3 alone gets router value 22 and an inverted level of 50, so the second
            // knob's target can be told from the rest.
            amp.setRegister(gainsR[ch], ch == 3 ? 22 : 1);
            amp.setRegister(pagesB[ch], ch == 3 ? 0x8000 | 50 : 60);
        }
        connect();
        turn(main(R.id.layout_vol), 5, 66);
        // Knob 5 is stored as 5 + 40 = 45.
        waitFor(() -> amp.getRegister(pagesA[0]) == 45);
        // The first volume window's knob writes the same register as the main knob.
        turn(main(R.id.layout_vol_1), 10, 66);
        waitFor(() -> amp.getRegister(pagesA[0]) == 50);
        assertEquals("10", text(main(R.id.tv_vol_1)));
        turn(main(R.id.layout_vol_2), 7, 60);
        // Knob 7 lands on channel 3 as 7 + 40 = 47 and keeps its phase bit, while channel 2 stays
        // at 60.
        waitFor(() -> amp.getRegister(pagesB[3]) == (0x8000 | 47));
        assertEquals(60, amp.getRegister(pagesB[2]));
        assertEquals("7", text(main(R.id.tv_vol_2)));
    }

    @Test
    public void eqKnobsWriteTheirCodeSets() throws Exception {
        int[][] sets = {codesS, codesT, codesU};
        // All three code sets are zeroed, so each wait can only pass on the new write.
        for (int[] set : sets) for (int c : set) amp.setRegister(c, 0);
        connect();
        int[] knobs = {R.id.layout_vol_eq_1, R.id.layout_vol_eq_2, R.id.layout_vol_eq_3};
        int[] texts = {R.id.tv_vol_eq_1, R.id.tv_vol_eq_2, R.id.tv_vol_eq_3};
        int[] knob = {150, 120, 85};
        for (int k = 0; k < 3; k++) {
            turn(main(knobs[k]), knob[k], 240);
            int[] set = sets[k];
            // Knob 150 gives code 230 and 3.0dB, knob 120 gives 200 and 0.0dB, and knob 85 gives
            // 165 and -3.5dB.
            int code = knob[k] + 80;
            waitFor(() -> amp.getRegister(set[0]) == code && amp.getRegister(set[3]) == code);
            assertEquals(String.format("%.1fdB", (knob[k] - 120) / 10.0), text(main(texts[k])));
        }
    }

    @Test
    public void secondVolumeWindowOnlyShowsTheKnob() throws Exception {
        amp.setRegister(pagesA[0], 50);
        connect();
        click(main(R.id.layout_vol_win_2).findViewById(R.id.tv_vol_win_title));
        assertTrue(main(R.id.layout_vol_win_2).isSelected());
        turn(main(R.id.layout_vol), 20, 66);
        assertEquals("20", text(main(R.id.layout_vol_win_2).findViewById(R.id.tv_vol_win_value)));
        // Half a second later the amplifier still holds 50. While window 2 is selected, the knob
        // changes only the shown value.
        HostLauncher.run(500);
        assertEquals(50, amp.getRegister(pagesA[0]));
    }

    @Test
    public void advancedPasswordOpensTheAdvancedLayout() throws Exception {
        click(main(R.id.btn_advanced));
        // Cancel closes the dialog without any toast.
        click(find(AdvancedDialog.class).getDialog().findViewById(R.id.btn_dialog_cancel));
        assertNull(find(AdvancedDialog.class));
        assertNull(toast());
        click(main(R.id.btn_advanced));
        ((EditText) find(AdvancedDialog.class).getDialog().findViewById(R.id.et_dialog_password)).setText("4321");
        // A wrong password shows the password_incorrect toast and leaves the base layout up.
        click(find(AdvancedDialog.class).getDialog().findViewById(R.id.btn_dialog_ok));
        assertEquals(activity.getString(R.string.password_incorrect), toast());
        assertTrue(main(R.id.layout_base).isShown());
        enterAdvanced();
        assertFalse(main(R.id.layout_base).isShown());
        assertTrue(main(R.id.layout_advanced).isShown());
    }

    /** Mode names, and knobs showing what the codes mean as MainFragment's comments promise. */
    @Test
    public void showsTheAmplifiersNamesAndCodes() throws Exception {
        amp.setPresetName(2, "Club");
        // An empty preset name shows as "Mode" plus the preset number plus one, so preset 4 reads
        // "Mode 5". Preset 2's "Club" shows on the third mode button.
        amp.setPresetName(4, "");
        amp.setRegister(codesS[0], 165);
        amp.setRegister(pagesA[0], 45);
        for (int ch = 0; ch < 10; ch++) amp.setRegister(gainsR[ch], ch == 5 ? 24 : 1);
        amp.setRegister(pagesB[5], 0x8000 | 52);
        connect();
        // Code 165 minus 80 gives knob 85, shown as (85 − 120) / 10 = -3.5dB.
        assertEquals("-3.5dB", text(main(R.id.tv_vol_eq_1)));
        assertEquals("85", text(main(R.id.layout_vol_eq_1).findViewById(R.id.tv_knob_value)));
        // pagesA[0] holds 45; minus the offset of 40 this shows 5.
        assertEquals("5", text(main(R.id.tv_vol_1)));
        // Channel 5, whose router value is 24, drives the second volume text: 52 without the phase
        // bit, minus 40, gives 12.
        assertEquals("12", text(main(R.id.tv_vol_2)));
        assertEquals("Club", text(main(R.id.layout_dsp_mode_3).findViewById(R.id.tv_dsp_mode)));
        assertEquals("Mode 5", text(main(R.id.layout_dsp_mode_5).findViewById(R.id.tv_dsp_mode)));
    }

    @Test
    public void titleBarBackAndModel() throws Exception {
        assertEquals(activity.getString(R.string.app_model_0), text(activity.findViewById(R.id.tv_model)));
        // The back button is hidden on the main page. After the music player page is opened, back
        // returns to MainFragment.
        assertFalse(activity.findViewById(R.id.btn_back).isShown());
        click(main(R.id.layout_page_musicplayer));
        click(R.id.btn_back);
        assertTrue(find(MainFragment.class).isVisible());
    }
}
