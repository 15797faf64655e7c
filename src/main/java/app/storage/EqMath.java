/*
 * Converts between displayed units and device register codes. Q values snap to the nearest entry
 * of one of two tables, and the shared wideQMode flag picks the table. Frequencies snap to a
 * 358-entry Hz table that the static block builds once. Gains and limiter ranges use an offset
 * tenths-of-dB code, and level registers pack a 15-bit value under a flag bit. The EFX gain tables
 * are also built at class load, by interpolating fixed preset curves over the equalizer's band
 * codes. Every method is static, and only wideQMode is shared state, so its value at call time
 * decides which Q table an index or result refers to.
 */
package app.storage;

import app.config.NumericConstants;

/**
 * Conversions between what the pages show (dB, Hz, Q, slider positions) and the integer codes the
 * device stores, with the fixed tables behind them. Codes are unsigned 16-bit; where a register
 * carries a flag (wide Q, phase, mute) it is the top bit 0x8000 and the value is the low 15 bits.
 * Values the callers leave open are chosen plainly and marked "chosen".
 */
public class EqMath {

    /**
     * Set from bit 0x8000 of the first band Q register. While set, Q writers add the bit, readers
     * mask it off, and the Q conversions use qTableWide instead of qTableNormal.
     */
    public static boolean wideQMode = false;

    /**
     * A Q code holds thousandths of Q in both ranges (chosen), so code * qStep is already the
     * scaled value roundQ takes and qToRaw returns; the widest Q, 28852, leaves the 0x8000 bit free.
     */
    public static final double qStep = 1.0;

    /**
     * Normal range, 0.5 to 20 (shown with two decimals): steps of 0.1 up to 2, of 0.2 up to 8,
     * then of 1. 1.2 is the tone-band, band-reset and 15-band EFX Q, 7.6 the 31-band EFX Q.
     */
    public static final double[] qTableNormal = {
        0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9, 2.0,
        2.2, 2.4, 2.6, 2.8, 3.0, 3.2, 3.4, 3.6, 3.8, 4.0, 4.2, 4.4, 4.6, 4.8, 5.0, 5.2, 5.4, 5.6,
        5.8, 6.0, 6.2, 6.4, 6.6, 6.8, 7.0, 7.2, 7.4, 7.6, 7.8, 8.0,
        9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    /**
     * Wide range, 0.404 to 28.852 (shown with three decimals): round values and the Q of the
     * bandwidths 3, 2, 1, 0.8, 2/3, 1/2, 1/3, 1/4, 1/6, 1/12 and 1/20 octave. 1.78 (0.8 octave) is
     * the wide tone-band and band-reset Q; 1.2 and 7.6 serve the EFX presets as in qTableNormal.
     */
    public static final double[] qTableWide = {
        0.404, 0.5, 0.6, 0.667, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.414, 1.5, 1.6, 1.7, 1.78,
        1.9, 2.0, 2.145, 2.4, 2.6, 2.871, 3.2, 3.6, 4.0, 4.318, 5.0, 5.764, 6.4, 7.0, 7.6, 8.651,
        10.0, 12.0, 14.0, 17.31, 20.0, 24.0, 28.852
    };

    /**
     * Hz of every frequency code; the code is the index, 0 (20 Hz) to 357 (20 kHz). Up to code 80
     * (100 Hz) a code is 1 Hz. Above, the table passes exactly through the ISO third-octave centres
     * at the codes NumericConstants.boundsH gives them (125 Hz = 92 ... 20 kHz = 357) and is
     * geometric in between, rounded to whole Hz (chosen), about 1/36 octave a code.
     */
    public static final double[] freqTable = new double[358];

    /**
     * Low-pass (stepsI) and high-pass (stepsK) frequencies in Hz for each ch_router_item entry
     * (chosen): 40000 and 0 are beyond the table, so freqToRaw makes them OFF codes. High-pass
     * 4 kHz for tweeters, 400 Hz for midranges; low-pass 400 Hz for 3-way woofers, 4 kHz for
     * midranges and 2-way woofers, 80 Hz for subwoofers; everything else is OFF.
     */
    public static final double[] presetLowPassFrequencies = {
        40000, 40000, 4000, 400, 40000, 4000, 40000, 40000, 4000, 400, 40000, 4000, 40000,
        40000, 4000, 40000, 40000, 4000, 40000, 40000, 4000, 40000, 80, 80, 80
    };
    /**
     * Indexed in step with presetLowPassFrequencies: both hold 25 entries, and entry n of each
     * belongs to the same router entry.
     */
    public static final double[] presetHighPassFrequencies = {
        0, 4000, 400, 0, 400, 0, 0, 4000, 400, 0, 400, 0, 0,
        4000, 0, 0, 4000, 0, 0, 4000, 0, 0, 0, 0, 0
    };

    /**
     * First position of each filter_type entry in the filter code tables; each type has the nine
     * filter_rate entries after it.
     */
    public static final int[] filterTypeOffsets = { 0, 9, 18 };

    /**
     * Filter type/rate codes by position type * 9 + rate; the code is the position (chosen), the
     * same for both filters. The router's fixed 9 (low-pass) and 8 (high-pass) are positions 9 and
     * 8, and [0] is the reset code.
     */
    public static final int[] lowPassFilterCodes = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26
    };
    /**
     * This is the same array object as lowPassFilterCodes, so both filters read one table and a
     * write to either shows in both.
     */
    public static final int[] highPassFilterCodes = lowPassFilterCodes;

    /**
     * One code per limiter_releasetime entry; the code is the list position (chosen).
     */
    public static final int[] releaseTimeCodes = { 0, 1, 2, 3, 4, 5, 6, 7 };

    /**
     * Noise gate codes for levels 0 (off) to 6; the code is the level (chosen).
     */
    public static final int[] noiseGateValues = { 0, 1, 2, 3, 4, 5, 6 };

    /**
     * Source volume for each slider position 0 to 50: 0 to 100 in steps of 2 (chosen).
     */
    public static final int[] volumeSteps = new int[51];

    /**
     * Band frequency codes of the local EFX presets: the default band codes of the equalizer.
     */
    public static final int[] efxFreqs15 = NumericConstants.boundsG;
    /**
     * These are plain references to the NumericConstants arrays, so efxFreqs15 and boundsG are one
     * array, as are efxFreqsAlt and boundsH.
     */
    public static final int[] efxFreqsAlt = NumericConstants.boundsH;

    /**
     * dB of each local_efx_item preset at codes 56, 128, 200, 272 and 344 (76 Hz, 250 Hz, 1 kHz,
     * 4 kHz, 16 kHz), straight between them and flat beyond (chosen): Flat, Pop, Rock, Jazz,
     * Classical, Vocal.
     */
    private static final int[][] efxCurves = {
        { 0, 0, 0, 0, 0 }, { -1, 2, 4, 2, -1 }, { 5, 2, -2, 2, 5 },
        { 3, 1, -1, 2, 4 }, { 4, 2, 0, 2, 4 }, { -3, 0, 4, 2, -2 }
    };

    /**
     * Gain codes of the local EFX presets, eight rows (channels) per preset, all alike; rows n * 8
     * to n * 8 + 3 are applied to channels 0 to 3.
     */
    public static final int[][] efxGains15 = efxTable(efxFreqs15);
    /**
     * Field initialisers run in textual order before the static block, so efxCurves must stay
     * declared above these two lines; efxTable reads nothing the static block fills.
     */
    public static final int[][] efxGainsAlt = efxTable(efxFreqsAlt);

    static {
        for (int i = 0; i < volumeSteps.length; i++) {
            volumeSteps[i] = i * 2;
        }
        // Each third-octave centre from 100 Hz to 20 kHz anchors one end of a geometric segment of
        // freqTable.
        double[] iso = { 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600, 2000,
            2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000 };
        // Codes 0 to 80 are linear, 20 + code Hz, so code 80 is 100 Hz, where the first geometric
        // segment starts.
        for (int code = 0; code <= 80; code++) {
            freqTable[code] = 20 + code;
        }
        for (int k = 1; k < iso.length; k++) {
            // boundsH[k + 6] is taken as the code of iso[k - 1] and boundsH[k + 7] as the code of
            // iso[k], so boundsH from index 7 on must line up with this list starting at 100 Hz; a
            // segment's lowCode entry is written by the segment before it.
            int lowCode = NumericConstants.boundsH[k + 6];
            int highCode = NumericConstants.boundsH[k + 7];
            for (int code = lowCode + 1; code <= highCode; code++) {
                // The exponent runs from just above 0 to exactly 1, so the segment ends on iso[k];
                // halfway through the 1000 to 1250 segment it gives 1000 * sqrt(1.25) = 1118.03,
                // stored as 1118.
                freqTable[code] = Math.rint(iso[k - 1] * Math.pow(iso[k] / iso[k - 1], (code - lowCode) / (double) (highCode - lowCode)));
            }
        }
    }

    private static int[][] efxTable(int[] freqs) {
        // The result has 48 rows, 8 for each of the 6 presets.
        int[][] rows = new int[efxCurves.length * 8][];
        for (int preset = 0; preset < efxCurves.length; preset++) {
            // One row array is computed per preset and stored in all 8 of its slots, so those rows
            // are the same object.
            int[] row = new int[freqs.length];
            for (int j = 0; j < freqs.length; j++) {
                // Maps a band code onto the 0 to 4 curve positions, 72 codes apart from code 56;
                // code 164 gives 1.5, and codes below 56 or above 344 clamp to the end points.
                double point = Math.max(0, Math.min(4, (freqs[j] - 56) / 72.0));
                // Capping at 3 keeps left + 1 inside the five curve points when point is exactly
                // 4.
                int left = Math.min((int) point, 3);
                int[] curve = efxCurves[preset];
                // Linear interpolation between neighbouring points; Pop at point 1.5 gives 2 + (4
                // - 2) * 0.5 = 3 dB, which is code 230.
                row[j] = gainToRaw(curve[left] + (curve[left + 1] - curve[left]) * (point - left));
            }
            for (int i = 0; i < 8; i++) {
                rows[preset * 8 + i] = row;
            }
        }
        return rows;
    }

    private static int nearest(double[] table, double value) {
        // A linear scan that replaces best only when an entry is strictly closer, so on a tie the
        // lower index wins; an empty table returns 0.
        int best = 0;
        for (int i = 1; i < table.length; i++) {
            if (Math.abs(table[i] - value) < Math.abs(table[best] - value)) {
                best = i;
            }
        }
        return best;
    }

    private static int nearest(int[] table, int value) {
        int best = 0;
        for (int i = 1; i < table.length; i++) {
            if (Math.abs(table[i] - value) < Math.abs(table[best] - value)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Scaled value (code * qStep, thousandths of Q) to the nearest Q of the active table.
     */
    public static double roundQ(int scaled) {
        // Scaled 1234 becomes 1.234 Q, which rounds to 1.2 in the normal table and to 1.2 in the
        // wide table as well.
        return (wideQMode ? qTableWide : qTableNormal)[findQIndex(scaled / 1000.0)];
    }

    /**
     * Index of the nearest Q in the active table, qTableWide in wide Q mode, else qTableNormal.
     */
    public static int findQIndex(double q) {
        // The result indexes whichever table is active now, so an index kept across a change of
        // wideQMode names a different Q.
        return nearest(wideQMode ? qTableWide : qTableNormal, q);
    }

    /**
     * Q to its scaled value; divided by qStep it is the code, before any 0x8000 flag.
     */
    public static double qToRaw(double q) {
        // Math.round yields a whole number of thousandths; 1.78 gives 1780.
        return Math.round(q * 1000);
    }

    /**
     * Scaled value of entry index of the active Q table.
     */
    public static double qForIndex(int index) {
        // The index must lie within the active table, which has 58 entries in normal mode and 39
        // in wide mode; otherwise the array access throws.
        return qToRaw((wideQMode ? qTableWide : qTableNormal)[index]);
    }

    /**
     * Hz to the code of the nearest table entry. Below 20 Hz gives 0xFFFF and above 20 kHz gives
     * 358, one past the table: the codes of a high-pass and a low-pass filter that is OFF.
     */
    public static int freqToRaw(double hz) {
        // Out-of-range values are tested before rounding so that they become OFF codes instead of
        // snapping to 0 or 357.
        if (hz < freqTable[0]) {
            return 0xFFFF;
        }
        if (hz > freqTable[freqTable.length - 1]) {
            return freqTable.length;
        }
        return findFreqIndex(hz);
    }

    /**
     * Code to Hz. A code read as a negative 16-bit value gives 0 Hz and a code past the table
     * 40 kHz, so FilterFragment shows both as OFF.
     */
    public static double rawToFreq(int code) {
        // The short cast turns 0xFFFF, and every code with bit 0x8000 set, into a negative index.
        int index = (short) code;
        if (index < 0) {
            return 0;
        }
        // 358 or any higher positive code gives 2 * 20000 = 40000 Hz.
        return index < freqTable.length ? freqTable[index] : 2 * freqTable[freqTable.length - 1];
    }

    /**
     * Index of the nearest freqTable entry, so Hz outside the table give its first or last code.
     */
    public static int findFreqIndex(double hz) {
        return nearest(freqTable, hz);
    }

    /**
     * dB to gain code: tenths of a dB offset by 200, so 0 dB is 200 and -3.5 dB is 165.
     */
    public static int gainToRaw(double db) {
        // Math.round rounds halves upward, so -0.05 dB gives 0 tenths and code 200.
        return (int) Math.round(db * 10) + 200;
    }

    public static double rawToGain(int code) {
        // Exact inverse for whole codes: 165 gives -3.5 dB and 400 gives +20 dB.
        return (code - 200) / 10.0;
    }

    /**
     * Index into the gain table of -20.0 to +20.0 dB in 0.1 dB steps, which equals the gain code;
     * gains beyond it give 0 or 400.
     */
    public static int findGainIndex(double db) {
        // +25 dB would give code 450, which clamps to 400; -25 dB clamps to 0.
        return Math.max(0, Math.min(400, gainToRaw(db)));
    }

    /**
     * Level of the nearest noise gate code.
     */
    public static int toNoiseGateIndex(int code) {
        return nearest(noiseGateValues, code);
    }

    /**
     * Limiter range code to dB, the same encoding as gains, so the reset value 200 is 0.0 dB.
     */
    public static double toRangeDb(int code) {
        return rawToGain(code);
    }

    /**
     * Limiter reply time code 0 to 100 to ms, in tenths of a ms (chosen): the reset 3 is 0.3 ms.
     */
    public static double toReplyTimeMs(int code) {
        return code / 10.0;
    }

    /**
     * Source volume code (3595, 3607, 3619): the level, with 0x8000 set when mute is true.
     */
    public static int volumeToRaw(boolean mute, int volume) {
        // The volume is not masked, so it must stay within 15 bits or it reaches the mute bit.
        return combineGain(mute, volume);
    }

    public static int rawToVolume(int code) {
        // Drops the mute bit; 0x8000 | 40 gives 40.
        return getGain(code);
    }

    /**
     * Slider position of the nearest volumeSteps entry. The 0x8000 bit is ignored, so a raw
     * volume code gives the same position as its level.
     */
    public static int volumeToIndex(int volume) {
        // 41 lies equally far from 40 and 42, and the tie goes to the lower position, 20.
        return nearest(volumeSteps, volume & 0x7FFF);
    }

    /**
     * Output level code (pagesA, pagesB): the level, with 0x8000 set when phase is inverted.
     */
    public static int combineGain(boolean phase, int level) {
        // level is ORed in unmasked, so any value above 0x7FFF would change the phase bit.
        return (phase ? 0x8000 : 0) | level;
    }

    public static int getGain(int code) {
        return code & 0x7FFF;
    }

    public static boolean getPhase(int code) {
        return (code & 0x8000) != 0;
    }

    /**
     * Clears the level and keeps the other bits, for applyVolume.
     */
    public static int stripVolume(int code) {
        // For example, 0x8000 | 40 strips to 0x8000, and applyVolume with 60 then gives 0x803C
        // with the flag kept.
        return code & ~0x7FFF;
    }

    public static int applyVolume(int stripped, int level) {
        // Expects stripped to come from stripVolume; leftover level bits would be ORed with the
        // new level.
        return stripped | level;
    }

    /**
     * Channel mute switch (pagesC): 1 is muted, 0 sounds (chosen).
     */
    public static boolean isMuted(int code) {
        // Any nonzero code counts as muted, not only 1.
        return code != 0;
    }

    public static int toMuteValue(boolean mute) {
        return mute ? 1 : 0;
    }

    public static int fromBoolean(boolean on) {
        return on ? 1 : 0;
    }

    public static boolean toBoolean(int code) {
        // Like isMuted, any nonzero code reads as true.
        return code != 0;
    }
}
