/*
 * Checks ChartLayoutConfig's static mapping between chart pixels and frequency or gain, and the
 * per-pixel curves that EqBand and EqFilter build on it, for a chart 1000 wide and 400 high. The
 * axis test shows a log X axis from 20 Hz to 20 kHz and a linear Y axis from -20 to +20 dB. The
 * curve arrays hold one Y position for each X pixel, so 200 means flat.
 */
package com.bravevel.nakamichi_application_260.chart;

import static org.junit.Assert.assertEquals;

import app.storage.EqMath;
import org.junit.Before;
import org.junit.Test;

/**
 * Plain JUnit checks of the chart geometry and the band and filter curves (no Android classes).
 */
public class ChartMathTest {

    @Before
    public void setUp() {
        // The lengths are static, so every test depends on this running again before it.
        ChartLayoutConfig.setXTotalLength(1000);
        ChartLayoutConfig.setYTotalLength(400);
    }

    @Test
    public void axesMapBothWays() {
        assertEquals(0f, ChartLayoutConfig.toXPosition(20f), 0.01f);
        assertEquals(1000f, ChartLayoutConfig.toXPosition(20000f), 0.01f);
        // √(20·20000) ≈ 632 Hz, the geometric middle of the range, lands at x 500, which shows the
        // scale is logarithmic.
        assertEquals(500f, ChartLayoutConfig.toXPosition((float) Math.sqrt(20 * 20000)), 0.01f);
        assertEquals(1000f, ChartLayoutConfig.toFrequency(ChartLayoutConfig.toXPosition(1000f)), 0.1f);
        assertEquals(0f, ChartLayoutConfig.toYPosition(-20f), 0.01f);
        assertEquals(200f, ChartLayoutConfig.toYPosition(0f), 0.01f);
        assertEquals(400f, ChartLayoutConfig.toYPosition(20f), 0.01f);
        assertEquals(-7.5f, ChartLayoutConfig.toGain(ChartLayoutConfig.toYPosition(-7.5f)), 0.001f);
    }

    @Test
    public void peakReachesItsGainAtItsCentre() {
        EqBand band = new EqBand(1000);
        band.setType(7);
        band.setQ(2f);
        band.setGain(6f);
        // Placing the centre at the frequency of x 500 puts the 6 dB height at index 500; index 0,
        // far to the left, stays near 200.
        band.setFreq(ChartLayoutConfig.toFrequency(500));
        assertEquals(ChartLayoutConfig.toYPosition(6f), band.getValues()[500], 0.01f);
        assertEquals(200f, band.getValues()[0], 1f);
        assertEquals(500f, band.getX(), 0.01f);
        assertEquals(ChartLayoutConfig.toYPosition(6f), band.getY(), 0.01f);
    }

    @Test
    public void draggedBandGivesFrequencyAndGain() {
        EqBand band = new EqBand(1000);
        band.setX(250);
        // y 300 is halfway from the 0 dB line at 200 to the top at 400, so the gain is 10 dB.
        band.setY(300);
        assertEquals(ChartLayoutConfig.toFrequency(250), band.getFrequency(), 0.01f);
        assertEquals(10f, band.getGain(), 0.001f);
        assertEquals(ChartLayoutConfig.toYPosition(10f), band.getValues()[250], 0.01f);
    }

    @Test
    public void filtersAreFlatInTheirPassBand() {
        for (int code : EqMath.lowPassFilterCodes) {
            EqFilter low = new EqFilter(0, 1000);
            low.setType(code);
            low.setFreq(10000f);
            // x 400 is about 317 Hz (20·1000^0.4), far below the 10 kHz cutoff at about x 900, so
            // these pixels must be flat.
            for (int i = 0; i < 400; i++) {
                assertEquals(200f, low.getValues()[i], 0.5f);
            }
            assertEquals(true, low.getValues()[999] < 200f);
        }
        for (int code : EqMath.highPassFilterCodes) {
            EqFilter high = new EqFilter(1, 1000);
            high.setType(code);
            high.setFreq(50f);
            // x 600 is about 1262 Hz (20·1000^0.6), well above the 50 Hz cutoff at about x 133.
            for (int i = 600; i < 1000; i++) {
                assertEquals(200f, high.getValues()[i], 0.5f);
            }
            assertEquals(true, high.getValues()[0] < 200f);
        }
    }

    /**
     * At the cutoff Butterworth and Bessel are at -3 dB and an even Linkwitz-Riley at -6 dB; far
     * in the stop band each rate step adds 6 dB an octave.
     */
    @Test
    public void filterCodesGiveTypeAndRate() {
        for (int type = 0; type < 3; type++) {
            for (int rate = 0; rate < 9; rate++) {
                EqFilter high = new EqFilter(1, 1000);
                // Each type owns 9 consecutive rate codes, starting at filterTypeOffsets[type].
                high.setType(EqMath.highPassFilterCodes[EqMath.filterTypeOffsets[type] + rate]);
                high.setFreq(1000f);
                String name = type + "/" + rate;
                // An odd rate index means rate + 1 is an even order, which is the case the doc
                // gives -6 dB.
                assertEquals(name, type == 2 && rate % 2 == 1 ? -6 : -3, high.getResponse(1000), 0.05);
                // from about -40 dB on, where the curve is straight and above its -100 dB floor
                double f = 1000 / Math.pow(100, 1.0 / (rate + 1));
                if (type != 1) {
                    assertEquals(name, 6 * (rate + 1), high.getResponse(f) - high.getResponse(f / 2), 0.3);
                }
            }
        }
    }
}
