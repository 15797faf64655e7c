/*
 * Gives a chart EQ band its response curve and a draggable position. Frequency is the x
 * coordinate, from ChartMarker, and gain is the y coordinate. Type and Q shape the curve computed
 * by getResponse. Every setter marks the curve stale for ChartMarker.getValues.
 */
package com.bravevel.nakamichi_application_260.chart;

/**
 * One EQ band on the chart: type 7 peak, 6 low shelf or 5 high shelf, with centre frequency, gain
 * in dB and Q. The marker sits at (frequency, gain); moving it with setX/setY changes both.
 */
public class EqBand extends ChartMarker {

    /**
     * Any type other than 5 or 6 takes the peak formula.
     */
    private int type = 7;
    private float gain = 0f;
    private float q = 1f;
    private float y;

    /**
     * This converts positions and computes the curve at once, so ChartLayoutConfig's lengths must
     * already be set.
     */
    public EqBand(int plotWidth) {
        super(plotWidth);
        setFreq(1000f);
        setGain(gain);
        getValues();
    }

    public void setType(int type) {
        this.type = type;
        changed = true;
    }

    public void setGain(float gain) {
        this.gain = gain;
        y = ChartLayoutConfig.toYPosition(gain);
        changed = true;
    }

    public void setQ(float q) {
        // A floor of 0.01 keeps the w / q terms of getResponse from dividing by zero.
        this.q = Math.max(q, 0.01f);
        changed = true;
    }

    public float getGain() { return gain; }

    public float getY() { return y; }

    public void setY(float y) {
        this.y = y;
        gain = ChartLayoutConfig.toGain(y);
        changed = true;
    }

    /**
     * Level in dB at the given frequency, from the analog prototypes of the cookbook peak and shelf
     * filters; a peak gives exactly its gain at its centre frequency.
     */
    @Override
    public double getResponse(double frequency) {
        // w is the frequency relative to the centre, and a is the square root of the linear gain.
        double w = frequency / freq;
        double a = Math.pow(10, gain / 40.0);
        double w2 = w * w;
        // A low shelf gives the full gain far below the centre (ratio a², total 40 log a) and 0 dB
        // far above it; at w = 1 both sums are equal, so it gives half the gain. A high shelf
        // mirrors this.
        if (type == 6 || type == 5) {
            double b = Math.sqrt(a) * w / q;
            double lowFirst = (a - w2) * (a - w2) + b * b;
            double highFirst = (1 - a * w2) * (1 - a * w2) + b * b;
            double ratio = type == 6 ? lowFirst / highFirst : highFirst / lowFirst;
            return 20 * Math.log10(a) + 10 * Math.log10(ratio);
        }
        // Far from the centre, num and den both approach (1 - w²)², so the peak falls back to 0
        // dB.
        double num = (1 - w2) * (1 - w2) + (w * a / q) * (w * a / q);
        double den = (1 - w2) * (1 - w2) + (w / (a * q)) * (w / (a * q));
        return 10 * Math.log10(num / den);
    }
}
