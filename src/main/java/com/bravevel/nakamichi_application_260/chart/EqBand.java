package com.bravevel.nakamichi_application_260.chart;

/**
 * One EQ band on the chart: type 7 peak, 6 low shelf or 5 high shelf, with centre frequency, gain
 * in dB and Q. The marker sits at (frequency, gain); moving it with setX/setY changes both. The
 * curve holds one height above plotBottom per pixel column and is recomputed lazily after a change.
 */
public class EqBand {

    private float[] values;
    private boolean changed = true;
    private int type = 7;
    private float minFreq = ChartLayoutConfig.MIN_FREQ;
    private float maxFreq = ChartLayoutConfig.MAX_FREQ;
    private float freq = 1000f;
    private float gain = 0f;
    private float q = 1f;
    private float x;
    private float y;
    private boolean selected;
    /**
     * Set when a touch lands on the already selected marker, so the drag follows the finger.
     */
    private boolean freeMove;

    public EqBand(int plotWidth) {
        values = new float[plotWidth];
        setFreq(freq);
        setGain(gain);
        getValues();
    }

    public void setType(int type) {
        this.type = type;
        changed = true;
    }

    public void setMinFreq(float minFreq) { this.minFreq = minFreq; }

    public void setMaxFreq(float maxFreq) { this.maxFreq = maxFreq; }

    public void setFreq(float freq) {
        this.freq = freq;
        x = ChartLayoutConfig.toXPosition(Math.max(minFreq, Math.min(maxFreq, freq)));
        changed = true;
    }

    public void setGain(float gain) {
        this.gain = gain;
        y = ChartLayoutConfig.toYPosition(gain);
        changed = true;
    }

    public void setQ(float q) {
        this.q = Math.max(q, 0.01f);
        changed = true;
    }

    public float getFrequency() { return freq; }

    public float getGain() { return gain; }

    public float getX() { return x; }

    public float getY() { return y; }

    public void setX(float x) {
        this.x = x;
        freq = Math.max(minFreq, Math.min(maxFreq, ChartLayoutConfig.toFrequency(x)));
        changed = true;
    }

    public void setY(float y) {
        this.y = y;
        gain = ChartLayoutConfig.toGain(y);
        changed = true;
    }

    public void setSelected(boolean selected) {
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
                values[i] = ChartLayoutConfig.toYPosition((float) getResponse(ChartLayoutConfig.toFrequency(i)));
            }
        }
        return values;
    }

    /**
     * Level in dB at frequency f, from the analog prototypes of the cookbook peak and shelf
     * filters; a peak gives exactly its gain at its centre frequency.
     */
    public double getResponse(double f) {
        double w = f / freq;
        double a = Math.pow(10, gain / 40.0);
        double w2 = w * w;
        if (type == 6 || type == 5) {
            double b = Math.sqrt(a) * w / q;
            double lowFirst = (a - w2) * (a - w2) + b * b;
            double highFirst = (1 - a * w2) * (1 - a * w2) + b * b;
            double ratio = type == 6 ? lowFirst / highFirst : highFirst / lowFirst;
            return 20 * Math.log10(a) + 10 * Math.log10(ratio);
        }
        double num = (1 - w2) * (1 - w2) + (w * a / q) * (w * a / q);
        double den = (1 - w2) * (1 - w2) + (w / (a * q)) * (w / (a * q));
        return 10 * Math.log10(num / den);
    }
}
