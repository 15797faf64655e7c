/*
 * Maps between frequency/gain and plot pixels for every chart marker, using two static lengths
 * that the whole chart shares. Both lengths start at 0 and must be set before any marker is built,
 * because markers convert positions in their constructors and setters. The log helpers only write
 * debug events.
 */
package com.bravevel.nakamichi_application_260.chart;

import app.storage.DebugFlags;

/**
 * Plot geometry shared by the chart: a log frequency axis from 20 Hz to 20 kHz over the plot width
 * and a linear -20..+20 dB axis over the plot height. Positions are pixels from plotLeft and above
 * plotBottom. ChartFragment sets both lengths before it builds bands and filters.
 */
public class ChartLayoutConfig {

    public static final float MIN_FREQ = 20f;
    public static final float MAX_FREQ = 20000f;
    public static final float MIN_GAIN = -20f;
    public static final float MAX_GAIN = 20f;

    /**
     * Both lengths are shared by every marker; while they are 0, the inverse conversions divide by
     * zero.
     */
    private static int xTotalLength;
    private static int yTotalLength;

    public static void setXTotalLength(int length) { xTotalLength = length; }

    public static void setYTotalLength(int length) { yTotalLength = length; }

    /**
     * 20 Hz maps to 0 and 20 kHz to xTotalLength; 632 Hz lies in the middle.
     */
    public static float toXPosition(float freq) {
        // Math.log(1000) is the span of the axis, so each third of the width is one decade.
        return (float) (xTotalLength * Math.log(freq / MIN_FREQ) / Math.log(MAX_FREQ / MIN_FREQ));
    }

    public static float toFrequency(float x) {
        // Inverse of toXPosition: x = xTotalLength / 3 gives 20 * 1000^(1/3) = 200 Hz.
        return (float) (MIN_FREQ * Math.pow(MAX_FREQ / MIN_FREQ, x / xTotalLength));
    }

    /**
     * -20 dB maps to 0, 0 dB to half the height and +20 dB to yTotalLength.
     */
    public static float toYPosition(float gain) {
        return (gain - MIN_GAIN) * yTotalLength / (MAX_GAIN - MIN_GAIN);
    }

    public static float toGain(float y) {
        // Inverse of toYPosition: y = 0.75 * yTotalLength gives +10 dB.
        return MIN_GAIN + y * (MAX_GAIN - MIN_GAIN) / yTotalLength;
    }

    /**
     * Called after every refresh and drag. The curves recompute themselves on the next getValues.
     */
    public static void logBand(EqBand band) {
        DebugFlags.logEvent("ChartLayoutConfig", "band " + band.getFrequency() + "Hz " + band.getGain() + "dB");
    }

    public static void logFilter(EqFilter filter) {
        DebugFlags.logEvent("ChartLayoutConfig", "filter " + filter.getFrequency() + "Hz");
    }
}
