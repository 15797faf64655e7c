/*
 * Base class for draggable chart markers. Each marker keeps a frequency and a pixel x that stay in
 * step through ChartLayoutConfig, clamped to the marker's own frequency limits. Every setter
 * raises the changed flag. getValues then rebuilds the per-column curve from the subclass's
 * getResponse only when that flag is set, so several edits cost a single recomputation.
 */
package com.bravevel.nakamichi_application_260.chart;

/**
 * A marker on the chart and the response curve it stands for. The marker's x follows its
 * frequency (log axis, kept within minFreq..maxFreq); the curve holds one height above plotBottom
 * per pixel column and is recomputed lazily after a change. EqBand and EqFilter give the response.
 */
public abstract class ChartMarker {

    /**
     * One entry per pixel column of the plot, reused across recomputations.
     */
    protected final float[] values;
    /**
     * Starts true so the first getValues builds the curve.
     */
    protected boolean changed = true;
    protected float minFreq = ChartLayoutConfig.MIN_FREQ;
    protected float maxFreq = ChartLayoutConfig.MAX_FREQ;
    protected float freq;
    protected float x;
    private boolean selected;
    /**
     * Set when a touch lands on the already selected marker, so the drag follows the finger.
     */
    private boolean freeMove;

    protected ChartMarker(int plotWidth) {
        values = new float[plotWidth];
    }

    public void setMinFreq(float minFreq) { this.minFreq = minFreq; }

    public void setMaxFreq(float maxFreq) { this.maxFreq = maxFreq; }

    /**
     * The stored frequency keeps the value as given; only x is clamped to the marker's limits, so
     * getFrequency can lie outside them.
     */
    public void setFreq(float freq) {
        this.freq = freq;
        x = ChartLayoutConfig.toXPosition(Math.max(minFreq, Math.min(maxFreq, freq)));
        changed = true;
    }

    public float getFrequency() { return freq; }

    public float getX() { return x; }

    public void setX(float x) {
        this.x = x;
        // Unlike setFreq, this clamps the stored frequency, so a drag past either limit stops at
        // minFreq or maxFreq.
        freq = Math.max(minFreq, Math.min(maxFreq, ChartLayoutConfig.toFrequency(x)));
        changed = true;
    }

    public void setSelected(boolean selected) {
        // freeMove is true only when a marker that is already selected is selected again;
        // deselecting clears it.
        freeMove = selected && this.selected;
        this.selected = selected;
    }

    public boolean isSelected() { return selected; }

    public boolean isFreeMove() { return freeMove; }

    public float getRadius() { return 20f; }

    public float getTouchSlop() { return 20f; }

    public float[] getValues() {
        if (changed) {
            changed = false;
            for (int i = 0; i < values.length; i++) {
                // Column i is treated as pixel x = i, and the response in dB is converted to a
                // height above plotBottom.
                values[i] = ChartLayoutConfig.toYPosition((float) getResponse(ChartLayoutConfig.toFrequency(i)));
            }
        }
        // The same array is returned on every call, so a held reference shows later
        // recomputations.
        return values;
    }

    /**
     * Level in dB at the given frequency.
     */
    public abstract double getResponse(double frequency);
}
