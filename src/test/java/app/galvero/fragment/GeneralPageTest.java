/*
 * Drives the general page, where one shared gain knob (0 to 60) and one delay bar edit whichever
 * channel strip is selected, and checks both the strip texts and the amplifier registers. A strip
 * is selected by clicking its gain text, and turnKnob and slideDelay then act on it until another
 * strip is selected. Levels are written 40 higher with bit 15 as the phase flag, and delays are
 * written in samples at 48 per ms. The tests check that linked, paired, grouped or bridged
 * channels follow the edited one or stay locked.
 */
package app.galvero.fragment;

import static app.config.IdTables.gainsR;
import static app.config.IdTables.pagesB;
import static app.config.IdTables.pagesD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.config.NumericConstants;
import app.host.HostLauncher;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.ChannelInfo;
import org.junit.Test;

public class GeneralPageTest extends PageTestBase {

    @Test
    public void editsAChannelAndTheLinkedPartnerFollows() throws Exception {
        // Direction 0 starts with no link, so only channel 2 changes until the rear link is set.
        ChannelInfo.setLinkDirection(0);
        connect();
        enterAdvanced();
        click(R.id.layout_page_general);
        select(2);
        turnKnob(20);
        slideDelay(2);
        click(strip(2).findViewById(R.id.btn_phase));
        click(strip(2).findViewById(R.id.tv_router));
        pick(13);
        // Knob 20 is stored as 20 + 40 = 60 with the phase bit set, two 1 ms steps give 96
        // samples, and the router register gets the picked item 13.
        waitFor(() -> amp.getRegister(pagesB[2]) == (0x8000 | 60) && amp.getRegister(pagesD[2]) == 96
                && amp.getRegister(gainsR[2]) == 13);
        // 2 ms reads as 69.20 cm, which is 34.60 cm per ms, and as 27.24 inch.
        assertEquals("20 2.000MS 69.20CM 27.24INCH Rear L tweeter", texts(2));
        assertTrue(((ToggleButton) strip(2).findViewById(R.id.btn_phase)).isChecked());

        // The rear pair is linked from the settings page: channel 3 takes channel 2's values.
        click(R.id.btn_back);
        click(R.id.layout_page_setting);
        click(R.id.btn_link_rear);
        pick(0);
        click(R.id.btn_back);
        click(R.id.layout_page_general);
        // Channel 2 is still selected, so the knob edits it and the rear link carries the change
        // across.
        turnKnob(10);
        // Channel 3 gets 10 + 40 = 50 without the phase bit, along with channel 2's 96-sample
        // delay and router item 13.
        waitFor(() -> amp.getRegister(pagesB[2]) == (0x8000 | 50) && amp.getRegister(pagesB[3]) == 50
                && amp.getRegister(pagesD[3]) == 96 && amp.getRegister(gainsR[3]) == 13);
        assertEquals("10 2.000MS 69.20CM 27.24INCH Rear L tweeter", texts(3));
        assertFalse(((ToggleButton) strip(3).findViewById(R.id.btn_phase)).isChecked());
    }

    @Test
    public void delayIsShownInMsCmAndInchOnEveryStrip() throws Exception {
        open(R.id.layout_page_general);
        select(0);
        slideDelay(20);
        select(1);
        slideDelay(1);
        // The bar ends at 960 samples (20 ms), whose 272.44 inch is shown as 273.
        assertEquals("20.000MS 692.00CM 273.00INCH", delayTexts(0));
        // 1 ms reads as 34.60 cm and 13.62 inch.
        assertEquals("1.000MS 34.60CM 13.62INCH", delayTexts(1));
        String[] shown = {"692.00CM 34.60CM", "273.00INCH 13.62INCH", "20.000MS 1.000MS"};
        // Each click on strip 1's delay text moves every strip to the next unit: cm, then inch,
        // then back to ms. Strips 0 and 1 are therefore compared in the same unit after every
        // click.
        for (String s : shown) {
            click(strip(1).findViewById(R.id.tv_delay_ms));
            assertEquals(s, text(0, R.id.tv_delay_ms) + " " + text(1, R.id.tv_delay_ms));
        }
    }

    @Test
    public void gainAndDelayFollowThePairAndTheGroupAndTheGroupCopiesItsSource() throws Exception {
        open(R.id.layout_page_general);
        GeneralPage page = find(GeneralPage.class);
        // Sound front 1 makes channels 0 and 1 follow each other's gain and delay.
        page.setSoundFront(1);
        // Channel 0 is inverted; a channel that follows keeps its own phase.
        click(strip(0).findViewById(R.id.btn_phase));
        select(1);
        turnKnob(30);
        slideDelay(1);
        assertEquals("30 1.000MS", gainDelay(0));
        assertEquals("30 1.000MS", gainDelay(1));
        // Channel 2 is outside the pair and keeps its untouched 60 and 0 ms.
        assertEquals("60 0.000MS", gainDelay(2));
        assertTrue(((ToggleButton) strip(0).findViewById(R.id.btn_phase)).isChecked());

        page.setSoundAll(1);
        // Channels 4 and 5 lead no group; any other channel leads channels 0 to 3.
        select(5);
        turnKnob(5);
        // Only channel 5's own gain moves to 5; channels 0 to 4 keep 30, 30, 60, 60 and 60.
        assertEquals("30 30 60 60 60 5", gains(0, 6));
        select(8);
        turnKnob(15);
        // Selecting channel 8 moves channels 0 to 3 with it to 15, while channels 4 to 7 keep 60,
        // 5, 60 and 60.
        assertEquals("15 15 15 15 60 5 60 60 15", gains(0, 9));
        assertTrue(((ToggleButton) strip(0).findViewById(R.id.btn_phase)).isChecked());

        page.setSoundAll(0);
        // With the group off, channel 3 alone gets a 2 ms delay.
        select(3);
        slideDelay(2);
        // Setting group 1 and refreshing overwrites that 2 ms edit. Channels 0 and 3 come back
        // with the same gain, delay and routing, and channel 0 still keeps its inverted phase.
        page.setChannelGroup(1);
        page.refresh();
        assertEquals("15 1.000MS Front R full range", gainDelay(3) + " " + text(3, R.id.tv_router));
        assertEquals("15 1.000MS Front R full range", gainDelay(0) + " " + text(0, R.id.tv_router));
        assertTrue(((ToggleButton) strip(0).findViewById(R.id.btn_phase)).isChecked());
    }

    @Test
    public void linkToggleCopiesEachPairMirrorsEditsAndLocksRouting() throws Exception {
        open(R.id.layout_page_general);
        View link = find(GeneralPage.class).getView().findViewById(R.id.btn_link);
        select(1);
        turnKnob(25);
        slideDelay(1);
        click(link);
        pick(1);
        // Right onto left: channel 1 is copied onto channel 0.
        assertEquals("25 1.000MS", gainDelay(0));
        assertTrue(((ToggleButton) link).isChecked());
        // While linked, routing is locked, as shown here on strip 4.
        assertFalse(strip(4).findViewById(R.id.tv_router).isEnabled());
        // Channel 8's partner, channel 9, takes the same knob edit.
        select(8);
        turnKnob(12);
        assertEquals("12 12", gains(8, 10));

        // A second click turns the link off: routing unlocks and channel 8's next edit no longer
        // reaches channel 9.
        click(link);
        assertTrue(strip(4).findViewById(R.id.tv_router).isEnabled());
        turnKnob(40);
        assertEquals("40 12", gains(8, 10));
    }

    @Test
    public void theStereoBridgeLocksChannel7() throws Exception {
        open(R.id.layout_page_output);
        // The bridge is switched on from the output page. The general page then shows channel 7
        // covered, with its routing and delay locked.
        click(R.id.btn_stereo_bridge);
        click(R.id.btn_back);
        click(R.id.layout_page_general);
        assertTrue(strip(7).findViewById(R.id.tv_enable_cover).isShown());
        assertFalse(strip(7).findViewById(R.id.tv_router).isEnabled());
        assertFalse(strip(7).findViewById(R.id.tv_delay_ms).isEnabled());
        // Selecting channel 7 selects channel 6, so the knob and the bar cannot reach channel 7.
        strip(7).findViewById(R.id.tv_gain).performClick();
        assertTrue(strip(6).findViewById(R.id.layout_general_ch).isSelected());
        turnKnob(7);
        slideDelay(1);
        assertEquals("7 1.000MS", gainDelay(6));
        // Channel 7 keeps the defaults 60 and 0 ms.
        assertEquals("60 0.000MS", gainDelay(7));

        click(R.id.btn_back);
        click(R.id.layout_page_output);
        // A second click turns the bridge off, so channel 7's cover goes and its routing unlocks.
        click(R.id.btn_stereo_bridge);
        click(R.id.btn_back);
        click(R.id.layout_page_general);
        assertFalse(strip(7).findViewById(R.id.tv_enable_cover).isShown());
        assertTrue(strip(7).findViewById(R.id.tv_router).isEnabled());
    }

    /** Opens a page from the main page without the amplifier; no link or bridge is left on. */
    private void open(int page) throws Exception {
        // Both are static, so they are set back to 0 here before the page opens. No connect() is
        // made, so only the views are checked.
        ChannelInfo.setLinkDirection(0);
        NumericConstants.stepValue = 0;
        enterAdvanced();
        click(page);
    }

    private void select(int ch) throws Exception {
        // Clicking a strip's gain text selects that strip; the knob and the delay bar then act on
        // it.
        click(strip(ch).findViewById(R.id.tv_gain));
    }

    private String gainDelay(int ch) {
        return text(ch, R.id.tv_gain) + " " + text(ch, R.id.tv_delay_ms);
    }

    /**
     * Joins the gain texts of channels from up to but not including to, space separated; gains(8,
     * 10) gives channels 8 and 9.
     */
    private String gains(int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int ch = from; ch < to; ch++) {
            s.append(ch > from ? " " : "").append(text(ch, R.id.tv_gain));
        }
        return s.toString();
    }

    /** The view of strip i of the general page. */
    private View strip(int i) {
        // Strip i is the i-th child fragment of the general page, so this relies on the strips
        // being added in channel order.
        return find(GeneralPage.class).getChildFragmentManager().getFragments().get(i).getView();
    }

    private String text(int ch, int id) {
        return ((TextView) strip(ch).findViewById(id)).getText().toString();
    }

    private String delayTexts(int ch) {
        return text(ch, R.id.tv_delay_ms) + " " + text(ch, R.id.tv_delay_mm) + " " + text(ch, R.id.tv_delay_inch);
    }

    private String texts(int ch) {
        return text(ch, R.id.tv_gain) + " " + delayTexts(ch) + " " + text(ch, R.id.tv_router);
    }

    private void turnKnob(int value) throws Exception {
        // The general knob runs from 0 to 60.
        turn(in(GeneralPage.class, R.id.layout_general_knob), value, 60);
    }

    /** Each step of the delay bar is 1 ms (48 samples). */
    private void slideDelay(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            step(in(GeneralPage.class, R.id.seekbar_general_delay));
        }
    }
}
