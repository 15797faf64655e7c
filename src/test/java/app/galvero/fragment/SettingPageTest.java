/*
 * Drives the settings page of a connected app and checks the registers amp ends with, the link
 * choices stored in preferences and what the page shows. open() seeds ten channel levels through
 * pagesB, connects, enters advanced mode and opens the page. Every test calls open() before
 * touching the page, so any register a test needs must be set before that call. The link tests
 * then go to the output page through outputVolume, to see whether a later change spreads to the
 * linked channels.
 */
package app.galvero.fragment;

import static app.config.IdTables.pagesB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.ChannelInfo;
import java.util.List;
import org.junit.Test;

/** The settings page, and the links it sets on the output page. */
public class SettingPageTest extends PageTestBase {

    private View set(int id) {
        return in(SettingFragment.class, id);
    }

    /** Levels 41 + c, phase bit on odd channels. */
    private void open() throws Exception {
        // ChannelInfo.setLinkDirection is static, so it is reset here, and each test starts from
        // the same direction whatever an earlier test left.
        ChannelInfo.setLinkDirection(0);
        amp.setRegister(3079, 0);
        for (int c = 0; c < 10; c++) {
            // Distinct levels show which channel was copied where. Channel 0 gets 41, channel 1
            // gets 0x8000 | 42 and channel 3 gets 0x8000 | 44.
            amp.setRegister(pagesB[c], (c % 2 == 1 ? 0x8000 : 0) | (41 + c));
        }
        // The registers are seeded before connect() so that the full read loads them into the
        // pages.
        connect();
        enterAdvanced();
        click(R.id.layout_page_setting);
    }

    private int sync(String key) {
        // Returns -1 when the key was never written, so an unset link can't pass for a stored 0.
        return activity.getSharedPreferences("app_data", Context.MODE_PRIVATE).getInt(key, -1);
    }

    private void outputVolume(int c, int value) throws Exception {
        click(R.id.btn_back);
        click(R.id.layout_page_output);
        // Goes back, opens the output page and turns channel c's volume knob, so that a change
        // made after linking can be checked.
        turn(ch(c, R.id.layout_vol_output), value, 60);
    }

    /** Each pair copies one channel onto its partner, keeping the partner's phase, and is stored. */
    @Test
    public void pairLinksCopyStoreAndMirrorWithThePartnersPhase() throws Exception {
        open();
        click(set(R.id.btn_link_front));
        // The front link offers both directions. Row 1, picked next, copies CH2 to CH1.
        assertEquals(List.of("CH1 to CH2", "CH2 to CH1"), rows());
        pick(1);
        click(set(R.id.layout_group_2).findViewById(R.id.tv_group_1));
        pick(0);
        click(set(R.id.btn_link_sw));
        pick(0);
        click(set(R.id.layout_group_4).findViewById(R.id.iv_group_link));
        pick(1);
        // Each target takes its source's level but keeps its own phase bit. Channel 0 becomes 42
        // from channel 1 with no bit, and channel 3 becomes 43 from channel 2 with its bit.
        // Channel 5 becomes 45 from channel 4 with its bit, and channel 6 becomes 48 from channel
        // 7 with no bit.
        waitFor(() -> amp.getRegister(pagesB[0]) == 42 && amp.getRegister(pagesB[3]) == (0x8000 | 43)
                && amp.getRegister(pagesB[5]) == (0x8000 | 45) && amp.getRegister(pagesB[6]) == 48);
        // The four link choices are stored under these keys, and 2, 3, 5 and 8 are the values the
        // picks above produce.
        assertEquals(List.of(2, 3, 5, 8), List.of(sync("sync_front"), sync("sync_rear"), sync("sync_sw"), sync("sync_b")));
        // Only groups 1 and 4 are checked as selected after the picks.
        assertTrue(set(R.id.layout_group_1).isSelected() && set(R.id.layout_group_4).isSelected());
        outputVolume(0, 20);
        // The later knob move on channel 0 reaches channel 1 too, with channel 1's phase bit kept.
        // This shows the link mirrors changes and doesn't only copy once.
        waitFor(() -> amp.getRegister(pagesB[1]) == (0x8000 | 60) && amp.getRegister(pagesB[0]) == 60);
        // Channel 4 isn't paired with channel 0, so it keeps its seeded 45.
        assertEquals(45, amp.getRegister(pagesB[4]));
    }

    /** ALL copies one of channels 1-4 to the others and then mirrors it; front and rear go off. */
    @Test
    public void allLinkCopiesToTheFirstFourChannelsAndMirrors() throws Exception {
        open();
        click(set(R.id.btn_link_all));
        // Row 2 makes channel 3 (level 43) the source for channels 1 to 4.
        pick(2);
        // Channel 0 takes 43 without a phase bit, and channel 1 takes 43 with its bit kept.
        waitFor(() -> amp.getRegister(pagesB[0]) == 43 && amp.getRegister(pagesB[1]) == (0x8000 | 43));
        assertEquals(0x8000 | 43, amp.getRegister(pagesB[3]));
        // Setting ALL writes 0 to the front link's stored value.
        assertEquals(0, sync("sync_front"));
        click(set(R.id.btn_link_front));
        // While ALL is set, the front link button only shows a toast and opens no list.
        assertEquals(activity.getString(R.string.sound_all_selected), toast());
        outputVolume(2, 10);
        // A knob change on channel 2 reaches channels 0 to 3, each keeping its phase. Channel 4 is
        // outside the ALL group and stays at 45.
        waitFor(() -> amp.getRegister(pagesB[0]) == 50 && amp.getRegister(pagesB[3]) == (0x8000 | 50));
        assertEquals(0x8000 | 50, amp.getRegister(pagesB[1]));
        assertEquals(45, amp.getRegister(pagesB[4]));
    }

    @Test
    public void noiseGateStepsAndSwitch() throws Exception {
        // Register 3096 is seeded to 2 before open(), so the page shows 2 after the full read.
        amp.setRegister(3096, 2);
        open();
        assertEquals("2", text(set(R.id.tv_noise_gate)));
        click(set(R.id.btn_noise_gate_add));
        waitFor(() -> amp.getRegister(3096) == 3);
        click(set(R.id.btn_noise_gate_sub));
        click(set(R.id.btn_noise_gate_sub));
        // One step up from 2 and two steps down end at 1.
        waitFor(() -> amp.getRegister(3096) == 1);
        assertEquals("1", text(set(R.id.tv_noise_gate)));
        click(set(R.id.iv_noise_gate_switch));
        // Switching off writes 0 and clears the switch's selected state.
        waitFor(() -> amp.getRegister(3096) == 0);
        assertTrue(!set(R.id.iv_noise_gate_switch).isSelected());
        click(set(R.id.iv_noise_gate_switch));
        // Switching back on writes 6, not the last level 1.
        waitFor(() -> amp.getRegister(3096) == 6);
        assertTrue(set(R.id.iv_noise_gate_switch).isSelected());
    }

    @Test
    public void sourceVolumesReadBackAsWritten() throws Exception {
        // regs, bars and texts are matched by index, so the three arrays must keep the same order.
        int[] regs = {3607, 3595, 3619}, bars = {R.id.seekbar_vol_usb, R.id.seekbar_vol_bt, R.id.seekbar_vol_opt};
        int[] texts = {R.id.tv_vol_usb, R.id.tv_vol_bt, R.id.tv_vol_opt};
        // Each register is seeded with 40, and the page then shows 20, half the register value.
        for (int r : regs) amp.setRegister(r, 40);
        open();
        int[] p = new int[3];
        for (int i = 0; i < 3; i++) {
            assertEquals("20", text(set(texts[i])));
            p[i] = step(set(bars[i]));
        }
        // Each register ends at twice the progress that step() left on its bar, the reverse of the
        // halving shown on open.
        waitFor(() -> amp.getRegister(3607) == 2 * p[0] && amp.getRegister(3595) == 2 * p[1] && amp.getRegister(3619) == 2 * p[2]);
        click(R.id.btn_back);
        // Leaving and reopening the page checks the values shown again against the progress set
        // before.
        click(R.id.layout_page_setting);
        for (int i = 0; i < 3; i++) {
            assertEquals(p[i], ((SeekBar) set(bars[i])).getProgress());
            assertEquals("" + p[i], text(set(texts[i])));
        }
    }

    @Test
    public void setupModeListAndAboutText() throws Exception {
        amp.setPresetName(1, "Club");
        // Preset 1 is named and preset 3 gets an empty name. In the list, row 1 shows "Club", and
        // unnamed and empty-named presets show "Mode N", such as "Mode 4" at row 3.
        amp.setPresetName(3, "");
        open();
        assertEquals("About device: DSP Amplifier", text(set(R.id.tv_about_device)));
        click(set(R.id.btn_setup_mode));
        assertEquals(List.of("Mode 1", "Club", "Mode 3", "Mode 4", "Mode 5", "Mode 6"), rows());
        pick(1);
        // Picking a preset fills the name field with that preset's name.
        assertEquals("Club", text(set(R.id.ed_mode_name)));
    }
}
