/*
 * Writes channel strip registers before connecting, opens the output page, and checks that each
 * strip's knob, bar, mute, phase and router write their registers and show them back. Levels are
 * stored 40 above the shown value with bit 15 as phase, so expected values on odd channels carry
 * 0x8000. The routing tests compare the open list's disabled rows with a rule computed from PARTS
 * and block. The link and bridge tests check the partner channel's registers and the lock on its
 * controls.
 */
package app.galvero.fragment;

import static app.config.IdTables.gainsR;
import static app.config.IdTables.pagesB;
import static app.config.IdTables.pagesC;
import static app.config.IdTables.sampleIndexes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Checkable;
import app.config.IdTables;
import app.host.HostLauncher;
import app.storage.EqMath;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.ChannelInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The output page: channel strips, routing, link and stereo bridge. */
public class OutputPageTest extends PageTestBase {

    /** Speaker parts of each router item. */
    private static final String[] PARTS = {"", "t", "m", "w", "tm", "mw", "tmw", "t", "m", "w", "tm", "mw", "tmw",
        "t", "w", "tw", "t", "w", "tw", "t", "w", "tw", "l", "r", "lr"};

    /**
     * Items 1 to 6 give 1, 7 to 12 give 2, 13 to 15 give 3, 16 to 18 give 4, 19 to 21 give 5, 22
     * to 24 give 6, and item 0 gives 0. For example, item 14 gives (14 − 13) / 3 + 3 = 3.
     */
    private static int block(int item) {
        return item < 13 ? (item + 5) / 6 : (item - 13) / 3 + 3;
    }

    /** No bridge, routers and switches off, levels as given (else 60), phase bit on odd channels. */
    private void open(int... levels) throws Exception {
        ChannelInfo.setLinkDirection(0);
        amp.setRegister(3079, 0);
        for (int c = 0; c < 10; c++) {
            amp.setRegister(gainsR[c], 0);
            amp.setRegister(pagesC[c], 0);
            // Channel 1 given 50 is stored as 0x8000 | 50 and shown as level 10.
            amp.setRegister(pagesB[c], (c % 2 == 1 ? 0x8000 : 0) | (c < levels.length ? levels[c] : 60));
        }
        connect();
        enterAdvanced();
        click(R.id.layout_page_output);
    }

    private boolean checked(int c, int id) {
        return ((Checkable) ch(c, id)).isChecked();
    }

    @Test
    public void channelVolumeByKnobAndBar() throws Exception {
        open(60, 50);
        // Knob 30 on channel 1 is stored as 30 + 40 = 70, with its phase bit kept.
        turn(ch(1, R.id.layout_vol_output), 30, 60);
        waitFor(() -> amp.getRegister(pagesB[1]) == (0x8000 | 70));
        assertEquals("30", text(ch(1, R.id.tv_gain)));
        int p = step(ch(1, R.id.seekbar_vol));
        // The bar writes its new position p as p + 40, still with the phase bit.
        waitFor(() -> amp.getRegister(pagesB[1]) == (0x8000 | (p + 40)));
        assertEquals("" + p, text(ch(1, R.id.tv_gain)));
        assertEquals(60, amp.getRegister(pagesB[0]));
    }

    @Test
    public void muteAndPhaseButtons() throws Exception {
        open(60, 50);
        click(ch(0, R.id.btn_spk_mute));
        waitFor(() -> amp.getRegister(pagesC[0]) == 1);
        click(ch(1, R.id.btn_phase));
        // Turning channel 1's phase off clears bit 15 and leaves 50; turning channel 0's on sets
        // that bit over 60.
        waitFor(() -> amp.getRegister(pagesB[1]) == 50);
        click(ch(0, R.id.btn_phase));
        waitFor(() -> amp.getRegister(pagesB[0]) == (0x8000 | 60));
        assertTrue(checked(0, R.id.btn_spk_mute) && checked(0, R.id.btn_phase) && !checked(1, R.id.btn_phase));
    }

    @Test
    public void routingListBlocksHeadsAndWritesThePick() throws Exception {
        // The 14 registers at indexes 28 to 41 start at 1, so both the pick's writes and the ones
        // it clears show up.
        for (int i = 28; i < 42; i++) amp.setRegister(sampleIndexes[i], 1);
        open();
        click(ch(0, R.id.tv_router));
        pick(6);
        // Channel 0 holds item 6, so channel 2's list marks Front L tweeter disabled.
        click(ch(2, R.id.tv_router));
        List<String> rows = rows();
        // Rows count headers too: row 0 is item 0, the Front header sits at row 1, and item 13
        // sits at row 15.
        assertEquals(List.of("# Front", "- Front L tweeter", "# Rear", "Rear L tweeter", "# Center", "Center tweeter",
                "# Subwoofer", "Subwoofer L"), List.of(rows.get(1), rows.get(2), rows.get(14), rows.get(15),
                rows.get(21), rows.get(22), rows.get(25), rows.get(26)));
        // The pick index counts items only, so 20 is Center woofer.
        pick(20);
        waitFor(() -> amp.getRegister(sampleIndexes[41]) == 12801);
        assertEquals(20, amp.getRegister(gainsR[2]));
        assertEquals(9, amp.getRegister(IdTables.stepsJ[2]));
        assertEquals(EqMath.freqToRaw(4000), amp.getRegister(IdTables.stepsI[2]));
        assertEquals(0xFFFF, amp.getRegister(IdTables.stepsK[2]));
        assertEquals(8, amp.getRegister(IdTables.stepsL[2]));
        // After the pick, only indexes 30 to 33 are 0; the others take the same value as index 41.
        for (int i = 0; i < 14; i++) {
            assertEquals(i < 2 || i > 5 ? 12801 : 0, amp.getRegister(sampleIndexes[28 + i]));
        }
        assertEquals("Center woofer", text(ch(2, R.id.tv_router)));
    }

    /**
     * An item is blocked when another channel holds it or an item sharing a speaker with it; the
     * two two-way items of a side (tweeter + midrange, midrange + woofer) do not block each other.
     */
    @Test
    public void routingBlocksItemsSharingASpeaker() throws Exception {
        open();
        // Channel 0 holds each item 1 to 24 in turn while channel 1's list is read. Channel 0 is
        // set back to item 0 before the next pass.
        for (int v = 1; v < 25; v++) {
            click(ch(0, R.id.tv_router));
            pick(v);
            click(ch(1, R.id.tv_router));
            List<Integer> blocked = new ArrayList<>(), expected = new ArrayList<>();
            int row = 0;
            for (String r : rows()) {
                // row counts only non-header rows, so it matches both the pick index and the PARTS
                // index.
                if (!r.startsWith("#")) {
                    if (r.startsWith("-")) blocked.add(row);
                    String a = PARTS[row], b = PARTS[v];
                    // A row is expected to be blocked when it is v itself, or when it is in v's
                    // block, shares a speaker letter with v, and is not a two-letter item facing
                    // another two-letter item. For v = 4 ("tm"): row 1 ("t") is blocked; row 5
                    // ("mw") is not, since 2 × 2 = 4; row 7 ("t") is not, since it is in block 2.
                    if (block(row) == block(v) && a.chars().anyMatch(x -> b.indexOf(x) >= 0)
                            && (row == v || a.length() * b.length() != 4)) expected.add(row);
                    row++;
                }
            }
            assertEquals("item " + v, expected, blocked);
            pick(0);
        }
    }

    /** Levels above 0 are stored 40 higher; the strip takes the 40 off again, keeping the phase. */
    @Test
    public void levelsCarryAnOffsetOf40() throws Exception {
        open(0, 0x8000 | 41);
        assertEquals("0", text(ch(0, R.id.tv_knob_value)));
        assertEquals("1", text(ch(1, R.id.tv_gain)));
        assertTrue(checked(1, R.id.btn_phase) && !checked(0, R.id.btn_phase));
        turn(ch(2, R.id.layout_vol_output), 0, 60);
        // A level of 0 is written as 0, without the offset.
        waitFor(() -> amp.getRegister(pagesB[2]) == 0);
    }

    @Test
    public void linkAsksTheDirectionResyncsAndMirrorsWithThePartnersPhase() throws Exception {
        open(70, 50, 30, 40);
        click(R.id.btn_link);
        // The toggle stays off until a direction is picked.
        assertEquals(List.of(activity.getString(R.string.link_l_to_r), activity.getString(R.string.link_r_to_l)), rows());
        assertFalse(((Checkable) activity.findViewById(R.id.btn_link)).isChecked());
        pick(1);
        // Row 1 is stored as direction 2, one above its index.
        assertEquals(2, ChannelInfo.getLinkDirection());
        assertTrue(((Checkable) activity.findViewById(R.id.btn_link)).isChecked());
        // Right onto left copies each odd channel's level onto the even one: channel 0 takes 50
        // and channel 2 takes 40, each without a phase bit. Channel 1 keeps 0x8000 | 50.
        waitFor(() -> amp.getRegister(pagesB[0]) == 50 && amp.getRegister(pagesB[2]) == 40);
        assertEquals(0x8000 | 50, amp.getRegister(pagesB[1]));
        assertFalse(ch(5, R.id.tv_router).isEnabled());
        turn(ch(2, R.id.layout_vol_output), 25, 60);
        // Channel 3 follows channel 2's edit as 25 + 40 = 65 and keeps its own phase bit.
        waitFor(() -> amp.getRegister(pagesB[3]) == (0x8000 | 65));
        assertEquals("25", text(ch(3, R.id.tv_gain)));
        click(R.id.btn_link);
        assertEquals(0, ChannelInfo.getLinkDirection());
        assertTrue(ch(5, R.id.tv_router).isEnabled());
    }

    /** Bridge on: channel 7 takes channel 6's level and locks; off: it is reset 500 ms later. */
    @Test
    public void stereoBridgeLocksChannel8() throws Exception {
        open(60, 60, 60, 60, 60, 60, 55, 45);
        click(ch(7, R.id.btn_spk_mute));
        // Clicking channel 7's mute also selects its strip, so the test can see the selection move
        // to channel 6.
        assertTrue(ch(7, R.id.layout_output_ch).isSelected());
        click(R.id.btn_stereo_bridge);
        // Channel 7 takes channel 6's 55 and loses its phase bit.
        waitFor(() -> amp.getRegister(3079) == 1 && amp.getRegister(pagesB[7]) == 55);
        HostLauncher.run(1000);
        assertFalse(ch(7, R.id.seekbar_vol).isEnabled() || ch(7, R.id.btn_spk_mute).isEnabled() || ch(7, R.id.tv_router).isEnabled());
        assertTrue(ch(7, R.id.tv_enable_cover).isShown());
        assertTrue(ch(6, R.id.layout_output_ch).isSelected());
        assertFalse(ch(7, R.id.layout_output_ch).isSelected());
        // Unlinking leaves the bridged channel's routing locked.
        click(R.id.btn_link);
        pick(0);
        click(R.id.btn_link);
        assertFalse(ch(7, R.id.tv_router).isEnabled());
        click(R.id.btn_stereo_bridge);
        waitFor(() -> amp.getRegister(3079) == 0);
        HostLauncher.run(300);
        // 300 ms after the bridge goes off, channel 7 still holds 55; the reset to 100 only comes
        // later.
        assertEquals(55, amp.getRegister(pagesB[7]));
        waitFor(() -> amp.getRegister(pagesB[7]) == 100);
        HostLauncher.run(600);
        // After the reset, the strip unlocks and its phase button shows again.
        assertTrue(ch(7, R.id.seekbar_vol).isEnabled() && ch(7, R.id.btn_phase).isShown());
    }
}
