/*
 * Robolectric tests that drive the equalizer page only through its UI and check that each edit
 * lands in three places: amp's registers, the text of the band, filter and limiter panels, and
 * ChartView's private tracers read by reflection. A test seeds registers, calls openEq, acts
 * through clicks, the plus and minus buttons, dialogs or chart drags, then waits with held for the
 * expected register before it checks what is shown. Across the tests a raw gain r shows as (r -
 * 200) / 10 dB, so 200 is 0.0dB and 231 is 3.1dB, and band b of a channel uses register offset + 4
 * * b.
 */
package app.galvero.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import app.config.IdTables;
import app.config.NumericConstants;
import app.dialog.FilterDialog;
import app.host.AppTestBase;
import app.host.HostLauncher;
import app.storage.EqMath;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.chart.ChartLayoutConfig;
import com.bravevel.nakamichi_application_260.chart.ChartView;
import com.bravevel.nakamichi_application_260.chart.EqBand;
import com.bravevel.nakamichi_application_260.chart.EqFilter;
import com.bravevel.nakamichi_application_260.service.ChannelInfo;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The equalizer page's jobs from the app's start: each change reaches the stand-in, the setup
 * panel and the chart.
 */
public class EqualizerPageTest extends AppTestBase {

    /**
     * ChannelInfo's link direction and EqMath.wideQMode are static and carry over between tests in
     * one run, so each test starts unlinked and with wideQMode off.
     */
    @Before
    public void noLink() {
        ChannelInfo.setLinkDirection(0);
        EqMath.wideQMode = false;
    }

    /**
     * With the EQ of channels 1 and 2 active: connects, enters the advanced mode, opens the
     * equalizer and turns the screen as the app asks.
     */
    private void openEq() throws Exception {
        // The bypass test expects this 1 to come back once bypass is turned off again.
        amp.setRegister(IdTables.gainsQ[0], 1);
        amp.setRegister(IdTables.gainsQ[1], 1);
        connect();
        enterAdvanced();
        click(R.id.layout_page_eq);
        turn();
    }

    /** Turns the screen to the orientation the app asked for, as the system does. */
    private void turn() throws Exception {
        // A requested orientation is not applied in the test by itself; this sets the matching
        // qualifier and pushes a configuration change so the page is laid out again at that size.
        boolean land = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        controller.configurationChange();
        HostLauncher.run(300);
    }

    private View band(int b, int id) {
        // Band b is the b-th child row of layout_galvero_tracks, so band indexes follow the order
        // of the rows in that container.
        return ((ViewGroup) activity.findViewById(R.id.layout_galvero_tracks)).getChildAt(b).findViewById(id);
    }

    private View in(int container, int id) {
        return activity.findViewById(container).findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private ChartView chart() {
        return (ChartView) activity.findViewById(R.id.chartview);
    }

    private EqBand chartBand(int b) {
        // Reads ChartView's private arrays by field name; renaming tracers or filterTracers breaks
        // these helpers at run time, not at compile time.
        return ((EqBand[]) ReflectionHelpers.getField(chart(), "tracers"))[b];
    }

    private EqFilter chartFilter(int i) {
        return ((EqFilter[]) ReflectionHelpers.getField(chart(), "filterTracers"))[i];
    }

    /** Waits until the stand-in holds the value at the address. */
    private void held(int address, int value) throws Exception {
        // Waits for the value instead of reading it once, so an assertion does not depend on when
        // the write arrives.
        waitFor(() -> amp.getRegister(address) == value);
    }

    private void touch(int action, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and no modifier keys are set; the event
        // goes straight to the chart, not through the activity.
        chart().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        HostLauncher.run(50);
    }

    /** Drags the marker at plot position (x, y) by (dx, dy) pixels (ChartFragment's paddings). */
    private void drag(float x, float y, float dx, float dy) throws Exception {
        // Plot x starts 68 pixels from the left and plot y grows upward from 32 pixels above the
        // bottom; for a 400 pixel tall chart, plot y 100 is screen y 268, so a negative dy moves
        // the marker up the plot.
        float sx = 68 + x, sy = chart().getHeight() - 32 - y;
        touch(MotionEvent.ACTION_DOWN, sx, sy);
        touch(MotionEvent.ACTION_MOVE, sx + dx, sy + dy);
        // Lifting the finger asks for a frame that shows the marker unselected.
        ReflectionHelpers.setField(chart(), "needsDraw", false);
        touch(MotionEvent.ACTION_UP, sx + dx, sy + dy);
        // The flag was cleared just before the lift, so true here can only come from handling the
        // UP event.
        assertTrue((boolean) ReflectionHelpers.getField(chart(), "needsDraw"));
    }

    @Test
    public void equalizerOpensInLandscapeWithoutTitleAndBackTurnsPortrait() throws Exception {
        openEq();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(find(EqualizerFragment.class).isVisible());
        // The title area in layout_self is hidden while the equalizer is up and shows again after
        // returning.
        assertFalse(activity.findViewById(R.id.layout_self).isShown());
        // The chart is rebuilt at the landscape size.
        assertEquals(chart().getWidth() - 136, chartBand(0).getValues().length);
        // Back asks for portrait, which takes effect only once turn applies it.
        click(in(R.id.layout_eq, R.id.btn_back));
        turn();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(find(MainFragment.class).isVisible());
        assertTrue(activity.findViewById(R.id.layout_self).isShown());
    }

    @Test
    public void pickingAChannelShowsItsValues() throws Exception {
        // Raw 250 is 5.0dB; channels 3 and 7 get it while channel 8 keeps 200, so seeing 5.0dB
        // after picking channel 8 shows that channel 7's data was loaded.
        amp.setRegister(IdTables.offsetsG[2], 250);
        amp.setRegister(IdTables.offsetsG[6], 250);
        amp.setRegister(IdTables.offsetsG[7], 200);
        amp.setRegister(3079, 0);
        openEq();
        click(R.id.rd_ch3);
        assertEquals("5.0dB", text(band(0, R.id.tv_ch_gain)));
        assertEquals(5f, chartBand(0).getGain(), 0.01f);
        assertTrue(((Checkable) activity.findViewById(R.id.rd_ch3)).isChecked());
        // Bridged, channel 8 can't stay picked: the refresh on return shows channel 7 throughout.
        click(R.id.rd_ch8);
        NumericConstants.stepValue = 1;
        controller.pause().resume();
        HostLauncher.run(300);
        assertTrue(((Checkable) activity.findViewById(R.id.rd_ch7)).isChecked());
        assertEquals("5.0dB", text(band(0, R.id.tv_ch_gain)));
        assertEquals(5f, chartBand(0).getGain(), 0.01f);
    }

    @Test
    public void plusAndMinusStepTheSelectedBandFieldAndMirrorToTheLinkedChannel() throws Exception {
        // Band 1 of channel 1, at offset + 4: gain 230 is 3.0dB, the frequency is a freqTable
        // index and Q 1200 shows as 1.20.
        int g = IdTables.offsetsG[0] + 4, f = IdTables.offsetsF[0] + 4, q = IdTables.offsetsH[0] + 4;
        amp.setRegister(g, 230);
        amp.setRegister(f, 200);
        amp.setRegister(q, 1200);
        openEq();
        // Set after opening, direction 1 copies channel 1 onto channel 2, so every write below
        // must also appear at the same band of the offsets[1] registers.
        ChannelInfo.setLinkDirection(1);
        click(band(1, R.id.tv_ch_gain));
        click(R.id.btn_galvero_plus);
        held(g, 231);
        held(IdTables.offsetsG[1] + 4, 231);
        assertEquals("3.1dB", text(band(1, R.id.tv_ch_gain)));
        assertEquals(3.1f, chartBand(1).getGain(), 0.01f);
        click(band(1, R.id.tv_ch_freq));
        click(R.id.btn_galvero_plus);
        held(f, 201);
        held(IdTables.offsetsF[1] + 4, 201);
        // The frequency register holds a freqTable index; index 201 is shown in kHz with two
        // decimals.
        assertEquals(String.format("%.2fkHz", EqMath.freqTable[201] / 1000), text(band(1, R.id.tv_ch_freq)));
        assertEquals(EqMath.freqTable[201], chartBand(1).getFrequency(), 0.01);
        click(band(1, R.id.tv_ch_q));
        click(R.id.btn_galvero_minus);
        // Minus lowers Q from 1200 to 1100, shown as raw / 1000.
        held(q, 1100);
        held(IdTables.offsetsH[1] + 4, 1100);
        assertEquals("1.10", text(band(1, R.id.tv_ch_q)));
    }

    @Test
    public void draggingABandPointSetsItsFrequencyAndGainAndAFilterPointItsCutoff() throws Exception {
        int g = IdTables.offsetsG[0] + 8, f = IdTables.offsetsF[0] + 8;
        amp.setRegister(g, 200);
        amp.setRegister(f, 200);
        openEq();
        click(band(2, R.id.tv_ch_gain));
        EqBand b = chartBand(2);
        // Thirty pixels right and twenty up the plot, since a screen dy of -20 points upward.
        drag(b.getX(), b.getY(), 30, -20);
        float x = b.getX(), y = b.getY();
        // The marker keeps exactly the dragged x; the registers then get the nearest table indexes
        // for the frequency and gain at the new point.
        assertEquals(ChartLayoutConfig.toXPosition((float) EqMath.freqTable[200]) + 30, x, 0.5f);
        held(g, EqMath.findGainIndex(ChartLayoutConfig.toGain(y)));
        held(f, EqMath.findFreqIndex(ChartLayoutConfig.toFrequency(x)));
        // Right means a higher frequency and up means more gain, so both indexes rose above 200.
        assertTrue(amp.getRegister(g) > 200 && amp.getRegister(f) > 200);
        assertEquals(String.format("%.1fdB", EqMath.rawToGain(amp.getRegister(g))), text(band(2, R.id.tv_ch_gain)));
        click(in(R.id.layout_galvero_filter_l, R.id.tv_param_freq));
        EqFilter low = chartFilter(0);
        drag(low.getX(), low.getY(), -40, 0);
        // Dragging the low filter's marker 40 pixels left writes its new cutoff index to
        // stepsI[0].
        held(IdTables.stepsI[0], EqMath.findFreqIndex(ChartLayoutConfig.toFrequency(low.getX())));
        assertTrue(low.getFrequency() < 20000);
    }

    @Test
    public void bandTypeButtonsSetPeakHighAndLowShelf() throws Exception {
        // Type register of band 3, at offset + 12; gain 260 is 6.0dB, enough for the shelves to
        // tilt the curve.
        int t = IdTables.offsetsE[0] + 12;
        amp.setRegister(IdTables.offsetsG[0] + 12, 260);
        amp.setRegister(IdTables.offsetsF[0] + 12, 200);
        amp.setRegister(t, 7);
        openEq();
        click(band(3, R.id.tv_ch_gain));
        int[] ids = {R.id.tv_eq_type_h, R.id.tv_eq_type_l, R.id.tv_eq_type_p};
        String[] shown = {"H", "L", "P"};
        for (int i = 0; i < 3; i++) {
            click(ids[i]);
            // The H, L and P buttons write types 5, 6 and 7.
            held(t, new int[] {5, 6, 7}[i]);
            assertEquals(shown[i], text(band(3, R.id.tv_ch_type)));
            assertTrue(activity.findViewById(ids[i]).isSelected());
            float[] curve = chartBand(3).getValues();
            // Compares the curve's right end with its left: a high shelf must rise by more than 5,
            // a low shelf fall by more than 5, and a peak keep the ends within 1; the message
            // carries the type and the rise for a failing run.
            float rise = curve[curve.length - 1] - curve[0];
            assertTrue(shown[i] + rise, i == 0 ? rise > 5 : i == 1 ? rise < -5 : Math.abs(rise) < 1);
        }
    }

    @Test
    public void bypassTurnsOnAndOff() throws Exception {
        openEq();
        View cover = activity.findViewById(R.id.tv_bypass_cover);
        click(R.id.btn_galvero_bypass);
        // Bypass writes 0 to the EQ enable register that openEq set to 1, and turning it off
        // writes 1 back.
        held(IdTables.gainsQ[0], 0);
        assertTrue(cover.isShown());
        click(R.id.btn_galvero_bypass);
        held(IdTables.gainsQ[0], 1);
        assertFalse(cover.isShown());
        assertFalse(((Checkable) activity.findViewById(R.id.btn_galvero_bypass)).isChecked());
    }

    @Test
    public void resetAndModeSwitchAskFirst() throws Exception {
        // Channel 1 band 0 gets gain 260, Q 3000 and type 5 (H), and channel 2 band 0 also gets
        // type 5, so the reset's effect on each channel can be told apart.
        int g = IdTables.offsetsG[0], f = IdTables.offsetsF[0], q = IdTables.offsetsH[0], t = IdTables.offsetsE[0];
        amp.setRegister(g, 260);
        amp.setRegister(f, 100);
        amp.setRegister(q, 3000);
        amp.setRegister(t, 5);
        amp.setRegister(IdTables.offsetsE[1], 5);
        openEq();
        click(R.id.btn_galvero_reset);
        answer(true);
        // Picking another channel within the second leaves it alone.
        click(R.id.rd_ch2);
        // Reset restores gain 200 (0.0dB), type 7 (P) and Q 1200; the expected frequency index
        // depends on NumericConstants.shiftValue.
        held(g, 200);
        held(t, 7);
        held(q, 1200);
        assertEquals(EqMath.freqToRaw(EqMath.freqTable[NumericConstants.shiftValue == 15
                ? NumericConstants.boundsG[0] : NumericConstants.boundsH[0]]), amp.getRegister(f));
        // Channel 2 keeps type 5: the reset touched only the channel picked when it was confirmed.
        assertEquals(5, amp.getRegister(IdTables.offsetsE[1]));
        click(R.id.rd_ch1);
        assertEquals("0.0dB", text(band(0, R.id.tv_ch_gain)));
        assertEquals("P", text(band(0, R.id.tv_ch_type)));
        assertEquals(0f, chartBand(0).getGain(), 0.01f);

        click(band(0, R.id.tv_ch_freq));
        click(R.id.btn_galvero_mode);
        answer(true);
        assertEquals(activity.getString(R.string.galvero_geq), text(activity.findViewById(R.id.btn_galvero_mode)));
        // In GEQ the frequency field is disabled and the chart's eqMode is 0; switching back gives
        // eqMode 1 and enables Q again.
        assertFalse(band(0, R.id.tv_ch_freq).isEnabled());
        assertEquals(0, (int) ReflectionHelpers.getField(chart(), "eqMode"));
        // The frequency field falls back to the gain in GEQ.
        click(R.id.btn_galvero_plus);
        // Gain goes from 200 to 201 even though the frequency field was the one selected.
        held(g, 201);
        click(R.id.btn_galvero_mode);
        answer(true);
        assertTrue(band(0, R.id.tv_ch_q).isEnabled());
        assertEquals(1, (int) ReflectionHelpers.getField(chart(), "eqMode"));
        // Closing the app within the second drops the rest of the reset.
        click(R.id.tv_eq_type_h);
        click(R.id.btn_galvero_reset);
        answer(true);
        // No assertion follows: the test passes if stopping the app while a reset is pending
        // raises nothing in the time run lets pass.
        stopApp();
        HostLauncher.run(1500);
    }

    @Test
    public void filterFrequenciesTypeAndRate() throws Exception {
        // 358 and 0xFFFF are the OFF codes of the low and high filters, as the OFF texts below and
        // the last stepping test show.
        amp.setRegister(IdTables.stepsI[0], 358);
        amp.setRegister(IdTables.stepsK[0], 0xFFFF);
        openEq();
        View lowFreq = in(R.id.layout_galvero_filter_l, R.id.tv_param_freq);
        View highFreq = in(R.id.layout_galvero_filter_h, R.id.tv_param_freq);
        assertEquals("OFF", text(lowFreq));
        // The first click selects the field and the second brings up the FilterDialog that enterHz
        // fills.
        click(lowFreq);
        click(lowFreq);
        enterHz("5000");
        held(IdTables.stepsI[0], EqMath.freqToRaw(5000));
        assertEquals("5.00kHz", text(lowFreq));
        assertEquals(5000, chartFilter(0).getFrequency(), 1);
        click(highFreq);
        click(highFreq);
        enterHz("6000");
        // 6000 Hz for the high filter lies above the low filter's 5000, so the dialog shows its
        // range panel and writes nothing; after going back, 100 Hz is accepted.
        assertTrue(find(FilterDialog.class).getDialog().findViewById(R.id.layout_filter_dialog_range).isShown());
        click(find(FilterDialog.class).getDialog().findViewById(R.id.btn_filter_dialog_back));
        enterHz("100");
        held(IdTables.stepsK[0], 80);
        assertEquals("100Hz", text(highFreq));
        assertEquals(100, chartFilter(1).getFrequency(), 0.01);

        // The low filter's type and rate share stepsJ[0]: picking type 2 gives 18, then rate 3
        // gives 21, while the high filter's rate has its own register, stepsL[0].
        click(in(R.id.layout_galvero_filter_l, R.id.btn_param_type));
        pick(2);
        held(IdTables.stepsJ[0], 18);
        click(in(R.id.layout_galvero_filter_l, R.id.btn_param_rate));
        pick(3);
        held(IdTables.stepsJ[0], 21);
        assertEquals("Linkwitz-Riley", text(in(R.id.layout_galvero_filter_l, R.id.btn_param_type)));
        assertEquals("24 dB/oct", text(in(R.id.layout_galvero_filter_l, R.id.btn_param_rate)));
        EqFilter low = chartFilter(0);
        // At the cutoff's x position the Linkwitz-Riley curve sits at the chart's -6 level.
        assertEquals(ChartLayoutConfig.toYPosition(-6), low.getValues()[(int) low.getX()], 1);
        click(in(R.id.layout_galvero_filter_h, R.id.btn_param_rate));
        pick(1);
        held(IdTables.stepsL[0], 1);
        assertEquals("12 dB/oct", text(in(R.id.layout_galvero_filter_h, R.id.btn_param_rate)));
    }

    /**
     * Fills the dialog that is open now and confirms it, so the caller must have opened it first.
     */
    private void enterHz(String hz) throws Exception {
        FilterDialog dialog = find(FilterDialog.class);
        ((EditText) dialog.getDialog().findViewById(R.id.et_filter_dialog_freq)).setText(hz);
        click(dialog.getDialog().findViewById(R.id.btn_filter_dialog_ok));
    }

    @Test
    public void limiterRangeReplyAndReleaseTime() throws Exception {
        amp.setRegister(IdTables.stepsM[0], 190);
        amp.setRegister(IdTables.stepsN[0], 50);
        openEq();
        click(in(R.id.layout_galvero_limiter, R.id.tv_param_range));
        click(R.id.btn_galvero_plus);
        // Range 191 shows as -0.9dB on the same (r - 200) / 10 scale as band gain; reply time 49
        // shows as r / 10, 4.9ms.
        held(IdTables.stepsM[0], 191);
        assertEquals("-0.9dB", text(in(R.id.layout_galvero_limiter, R.id.tv_param_range)));
        click(in(R.id.layout_galvero_limiter, R.id.tv_param_reply_time));
        click(R.id.btn_galvero_minus);
        held(IdTables.stepsN[0], 49);
        assertEquals("4.9ms", text(in(R.id.layout_galvero_limiter, R.id.tv_param_reply_time)));
        click(in(R.id.layout_galvero_limiter, R.id.btn_param_release_time));
        pick(4);
        // Release time 4 is listed as 200 ms.
        held(IdTables.stepsO[0], 4);
        assertEquals("200 ms", text(in(R.id.layout_galvero_limiter, R.id.btn_param_release_time)));
    }

    /** Presses the buttons on the field in turn, then waits for the stand-in to hold value. */
    private void step(View field, int address, int value, int... buttons) throws Exception {
        click(field);
        for (int b : buttons) {
            click(b);
        }
        held(address, value);
    }

    @Test
    public void stepsStopAtTheEndsOfTheirTablesAndKeepTheFiltersInOrder() throws Exception {
        int plus = R.id.btn_galvero_plus, minus = R.id.btn_galvero_minus;
        // Address and value pairs, read two at a time by the loop; most values sit at an end of
        // their field's table, and channel 2's filter cutoffs sit one step from OFF.
        int[] values = {IdTables.offsetsG[0], 400, IdTables.offsetsF[0], 357, IdTables.offsetsH[0], 20000,
            IdTables.stepsI[0], 100, IdTables.stepsK[0], 100, IdTables.stepsM[0], 200, IdTables.stepsN[0], 100,
            IdTables.stepsI[1], 357, IdTables.stepsK[1], 0};
        for (int i = 0; i < values.length; i += 2) {
            amp.setRegister(values[i], values[i + 1]);
        }
        openEq();
        // Each field goes past its end and back one step: without the stop it ends elsewhere.
        step(band(0, R.id.tv_ch_gain), IdTables.offsetsG[0], 399, plus, minus);
        step(band(0, R.id.tv_ch_freq), IdTables.offsetsF[0], 356, plus, minus);
        step(band(0, R.id.tv_ch_q), IdTables.offsetsH[0], 19000, plus, minus);
        View low = in(R.id.layout_galvero_filter_l, R.id.tv_param_freq);
        View high = in(R.id.layout_galvero_filter_h, R.id.tv_param_freq);
        step(low, IdTables.stepsI[0], 101, minus, plus);
        // The low filter was just left at 101 and the high filter may not pass it: plus takes 100
        // to 101, the second plus is refused, and minus returns 100.
        step(high, IdTables.stepsK[0], 100, plus, plus, minus);
        step(in(R.id.layout_galvero_limiter, R.id.tv_param_range), IdTables.stepsM[0], 199, plus, minus);
        step(in(R.id.layout_galvero_limiter, R.id.tv_param_reply_time), IdTables.stepsN[0], 99, plus, minus);
        // One step past the table's end is a filter's OFF code, and no further.
        click(R.id.rd_ch2);
        // From 357 one plus reaches the OFF code 358; from 0 one minus reaches 0xFFFF.
        step(low, IdTables.stepsI[1], 358, plus);
        assertEquals("OFF", text(low));
        step(high, IdTables.stepsK[1], 0xFFFF, minus);
        assertEquals("OFF", text(high));
        // Minus at OFF changes nothing, so the plus that follows leads straight back to 0.
        click(minus);
        click(plus);
        held(IdTables.stepsK[1], 0);
        // Plus at OFF stays there, so minus comes back to 357.
        step(low, IdTables.stepsI[1], 357, plus, minus);
    }
}
