/*
 * Computes the drawn magnitude response of a crossover marker. setType turns a device filter code
 * into a type and an order and, for Bessel, solves once for the scale that puts the -3 dB point at
 * the cutoff. getResponse then applies the Butterworth, Linkwitz-Riley or Bessel power formula at
 * each frequency, normalised to the marker frequency and mirrored for the high-pass.
 */
package com.bravevel.nakamichi_application_260.chart;

import app.storage.EqMath;

/**
 * Crossover filter on the chart: index 0 is the low-pass (L), 1 the high-pass (H). setType takes
 * the device code and decodes it like FilterFragment into a type (0 Butterworth, 1 Bessel, 2
 * Linkwitz-Riley, as in filter_type) and a rate of 6 dB/oct per step. The marker moves only along the 0 dB line.
 */
public class EqFilter extends ChartMarker {

    /**
     * A value of 0 selects the low-pass code table and the frequency/freq ratio; any other value
     * selects the high-pass ones.
     */
    private int index;
    private int type;
    /**
     * The order n used by all three formulas; it is 1 until setType runs.
     */
    private int order = 1;
    /**
     * Scale that puts the Bessel response at -3 dB at the cutoff frequency.
     */
    private double besselCorner = 1;

    public EqFilter(int index, int plotWidth) {
        super(plotWidth);
        this.index = index;
        // The low-pass starts at the top of the plot and the high-pass at the bottom, so each one
        // first passes nearly the whole plotted range.
        setFreq(index == 0 ? maxFreq : minFreq);
    }

    public void setType(int code) {
        int[] codes = index == 0 ? EqMath.lowPassFilterCodes : EqMath.highPassFilterCodes;
        int position = 0;
        // A code that is not in the table leaves position 0, which decodes as the first type at
        // its lowest order.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                position = i;
                break;
            }
        }
        type = 0;
        // Takes the last type whose start offset is not past position, so the offsets must ascend.
        // For example, if the offsets were {0, 4, 8}, position 5 would give type 1 and order 5 - 4
        // + 1 = 2.
        for (int t = 0; t < EqMath.filterTypeOffsets.length; t++) {
            if (position >= EqMath.filterTypeOffsets[t]) {
                type = t;
            }
        }
        order = position - EqMath.filterTypeOffsets[type] + 1;
        // Bisects for the w where besselPower is 0.5 (-3 dB), relying on the power falling as w
        // rises: above 0.5 the guess is still in the passband, so the lower bound moves up. For
        // order 1 the power is 1/(1+w^2), so the result is 1. This step must follow the order
        // update above.
        double low = 0.1, high = 10;
        for (int i = 0; i < 50; i++) {
            besselCorner = (low + high) / 2;
            if (besselPower(besselCorner) > 0.5) {
                low = besselCorner;
            } else {
                high = besselCorner;
            }
        }
        changed = true;
    }

    public float getY() { return ChartLayoutConfig.toYPosition(0f); }

    /**
     * Level in dB at the given frequency, at most 0 and held at -100 far in the stop band.
     * Linkwitz-Riley exists only for even orders (-6 dB at the cutoff); odd orders are drawn as
     * Butterworth.
     */
    @Override
    public double getResponse(double frequency) {
        // Inverting the ratio for the high-pass lets both use the low-pass formulas: with freq
        // 1000, a high-pass evaluated at 500 gets w = 2.
        double w = index == 0 ? frequency / freq : freq / frequency;
        double power;
        if (type == 1) {
            // Scaling by besselCorner moves the Bessel -3 dB point from w = besselCorner to w = 1.
            power = besselPower(w * besselCorner);
        } else if (type == 2 && order % 2 == 0) {
            // Squared 1/(1+w^order): at w = 1 this is 1/4, or -6.02 dB.
            power = 1 / ((1 + Math.pow(w, order)) * (1 + Math.pow(w, order)));
        } else {
            // Butterworth power 1/(1+w^2n) is 0.5 (-3.01 dB) at w = 1. For order 2 at w = 10 it is
            // about 1e-4, or -40 dB.
            power = 1 / (1 + Math.pow(w, 2 * order));
        }
        // The clamp also catches a power of 0 when Math.pow overflows to infinity, whose log is
        // negative infinity.
        return Math.max(-100, 10 * Math.log10(power));
    }

    /**
     * |H(jw)|^2 of the Bessel low-pass of this order, from the reverse Bessel polynomial with
     * a(k) = (2n-k)! / (2^(n-k) k! (n-k)!).
     */
    private double besselPower(double w) {
        double re = 0, im = 0, a0 = 0;
        // Evaluates the polynomial at s = jw. Since j^k cycles through 1, j, -1, -j, k mod 4 picks
        // the part and its sign. For order 2 the coefficients are 3, 3, 1, giving re = 3 - w^2 and
        // im = 3w.
        for (int k = 0; k <= order; k++) {
            double a = factorial(2 * order - k) / (Math.pow(2, order - k) * factorial(k) * factorial(order - k));
            double term = a * Math.pow(w, k);
            if (k == 0) {
                a0 = a;
            }
            switch (k % 4) {
                case 0: re += term; break;
                case 1: im += term; break;
                case 2: re -= term; break;
                default: im -= term; break;
            }
        }
        // Dividing by a0 squared makes the power exactly 1 at w = 0.
        return a0 * a0 / (re * re + im * im);
    }

    /**
     * Uses double because (2n)! passes the int range from order 7 on.
     */
    private static double factorial(int n) {
        double result = 1;
        for (int i = 2; i <= n; i++) {
            result *= i;
        }
        return result;
    }
}
