/*
 * Checks the EqMath conversions between device codes and user units. These cover gain, frequency,
 * Q in both ranges, filter codes, volume and noise-gate indexes, the level, phase and mute bits,
 * and the local EFX preset tables. Most tests round-trip every code through a matching pair of
 * conversions. readQ and writeQ rebuild the Q path of the activity, so the flag bit and the
 * scaling are tested together. wideQMode is static and shared by all tests, so the ones that set
 * it rely on normalQ to clear it afterwards.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.NumericConstants;
import org.junit.After;
import org.junit.Test;

/**
 * The conversion rules the pages rely on: round trips, table ends, the wide-Q flag and the
 * examples quoted in the callers' comments.
 */
public class EqMathTest {

    @After
    public void normalQ() {
        // Runs after every test, so a wide-Q setting can't leak into the next test.
        EqMath.wideQMode = false;
    }

    @Test
    public void gainCodesRoundTrip() {
        assertEquals(165, EqMath.gainToRaw(-3.5));
        // MainFragment's knob: 0..240 is -12.0..+12.0 dB
        assertEquals(80, EqMath.gainToRaw((0 - 120) / 10.0));
        // The knob's top, 240, is +12 dB, which is code 320.
        assertEquals(320, EqMath.gainToRaw((240 - 120) / 10.0));
        for (int code = 0; code <= 400; code++) {
            double db = EqMath.rawToGain(code);
            assertEquals(code, EqMath.gainToRaw(db));
            assertEquals(code, EqMath.findGainIndex(db));
            // Every code from 0 to 400 comes back from its dB value through all three paths. Code
            // 165 is -3.5 dB: -3.5 * 10 + 200 = 165.
            assertEquals(code, (int) (db * 10.0 + 200.0)); // EqTrackFragment.setGain
        }
        assertEquals(0, EqMath.findGainIndex(-25));
        // Values outside -20..+20 dB clamp to the ends of the table.
        assertEquals(400, EqMath.findGainIndex(25));
        assertEquals(0.0, EqMath.toRangeDb(200), 0);
        assertEquals(0.3, EqMath.toReplyTimeMs(3), 1e-9);
    }

    @Test
    public void frequencyCodesRoundTrip() {
        double[] t = EqMath.freqTable;
        assertEquals(20.0, t[0], 0);
        assertEquals(20000.0, t[t.length - 1], 0);
        for (int c = 0; c < t.length; c++) {
            // The table must rise strictly, or the lookups by frequency would be ambiguous.
            assertTrue(c == 0 || t[c] > t[c - 1]);
            assertEquals(c, EqMath.freqToRaw(EqMath.rawToFreq(c)));
        }
        assertEquals(NumericConstants.boundsG[1], EqMath.freqToRaw(63.0));
        assertEquals(NumericConstants.boundsG[5], EqMath.freqToRaw(630.0));
        // boundsG entries 1, 5 and 11 are the codes for 63, 630 and 6300 Hz.
        assertEquals(NumericConstants.boundsG[11], EqMath.freqToRaw(6300.0));
        assertEquals(1000.0, EqMath.rawToFreq(200), 0);
        // Frequencies outside the table clamp to its first and last index.
        assertEquals(0, EqMath.findFreqIndex(5));
        assertEquals(t.length - 1, EqMath.findFreqIndex(50000));
        // FilterFragment: OFF below the table (high-pass) and above it (low-pass)
        assertTrue(EqMath.rawToFreq(EqMath.freqToRaw(0)) < t[0]);
        assertTrue(EqMath.rawToFreq(EqMath.freqToRaw(40000)) > t[t.length - 1]);
        assertEquals(0xFFFF, EqMath.freqToRaw(EqMath.rawToFreq(0xFFFF)));
        // Codes beyond the table's indexes, such as t.length and 0xFFFF, also come back unchanged.
        assertEquals(t.length, EqMath.freqToRaw(EqMath.rawToFreq(t.length)));
        for (int item = 0; item < 25; item++) {
            int low = EqMath.freqToRaw(EqMath.presetLowPassFrequencies[item]);
            int high = EqMath.freqToRaw(EqMath.presetHighPassFrequencies[item]);
            assertEquals(low, EqMath.freqToRaw(EqMath.rawToFreq(low)));
            // Each of the 25 preset filter frequencies maps to a code that survives a round trip.
            assertEquals(high, EqMath.freqToRaw(EqMath.rawToFreq(high)));
        }
    }

    /** The read-back of MainActivity.checkQFactorAndUpdate and setLocalEFXDownload. */
    private static double readQ(int code) {
        // In wide mode the 0x8000 flag is masked off before scaling. The scaled value goes through
        // roundQ, and findQIndex picks the table entry.
        int scaled = (int) ((EqMath.wideQMode ? code & 0x7FFF : code) * EqMath.qStep);
        int i = EqMath.findQIndex(EqMath.roundQ(scaled));
        return EqMath.wideQMode ? EqMath.qTableWide[i] : EqMath.qTableNormal[i];
    }

    private static int writeQ(double scaled) {
        // The inverse of readQ: it divides by qStep, truncates, and sets the flag only in wide
        // mode.
        return (int) (scaled / EqMath.qStep) | (EqMath.wideQMode ? 0x8000 : 0);
    }

    @Test
    public void qCodesRoundTripInBothRanges() {
        for (boolean wide : new boolean[] { false, true }) {
            EqMath.wideQMode = wide;
            double[] table = wide ? EqMath.qTableWide : EqMath.qTableNormal;
            for (int i = 0; i < table.length; i++) {
                int code = writeQ(EqMath.qToRaw(table[i]));
                assertEquals(wide, (code & 0x8000) != 0);
                assertEquals(table[i], readQ(code), 0);
                // Writing a table value through qToRaw and writing its index through qForIndex
                // must give the same code.
                assertEquals(code, writeQ(EqMath.qForIndex(i)));
            }
            assertEquals(0, EqMath.findQIndex(0));
            // Out-of-range Q values clamp to the first and last index.
            assertEquals(table.length - 1, EqMath.findQIndex(100));
            // the local EFX Q values are kept as they are
            assertEquals(1.2, readQ(writeQ(EqMath.qToRaw(1.2))), 0);
            assertEquals(7.6, readQ(writeQ(EqMath.qToRaw(7.6))), 0);
        }
    }

    @Test
    public void bandResetQPassesTheToneQCheck() {
        EqMath.wideQMode = true;
        int code = writeQ(EqMath.qForIndex(NumericConstants.extendedQIndex));
        // The reset indexes read back as 1.78 in wide mode and 1.2 in normal mode.
        assertEquals(1.78, readQ(code), 0);
        EqMath.wideQMode = false;
        code = writeQ(EqMath.qForIndex(NumericConstants.defaultQIndex));
        assertEquals(1.2, readQ(code), 0);
    }

    @Test
    public void filterCodesDecodeToTypeAndRate() {
        for (int[] codes : new int[][] { EqMath.lowPassFilterCodes, EqMath.highPassFilterCodes }) {
            for (int type = 0; type < 3; type++) {
                for (int rate = 0; rate < 9; rate++) {
                    // Type-major layout: type 1, rate 4 is at filterTypeOffsets[1] + 4.
                    int code = codes[EqMath.filterTypeOffsets[type] + rate];
                    int v = 0;
                    while (codes[v] != code) {
                        v++;
                    }
                    assertEquals(type, v / 9);
                    // The first index that holds the code must be type * 9 + rate, so no code
                    // appears earlier in its table.
                    assertEquals(rate, v % 9);
                }
            }
        }
        boolean low9 = false, high8 = false;
        for (int i = 0; i < 27; i++) {
            low9 |= EqMath.lowPassFilterCodes[i] == 9;
            high8 |= EqMath.highPassFilterCodes[i] == 8;
        }
        // Each value only has to occur somewhere among the 27 entries of its table.
        assertTrue(low9 && high8);
    }

    @Test
    public void indexTablesRoundTrip() {
        for (int p = 0; p <= 50; p++) {
            int code = EqMath.volumeToRaw(false, EqMath.volumeSteps[p]);
            assertEquals(p, EqMath.volumeToIndex(EqMath.rawToVolume(code)));
            assertEquals(p, EqMath.volumeToIndex(code));
            // Step p comes back from its code whichever flag volumeToRaw gets, and whether
            // volumeToIndex sees the code itself or rawToVolume's value.
            assertEquals(p, EqMath.volumeToIndex(EqMath.volumeToRaw(true, EqMath.volumeSteps[p])));
        }
        // Values past the table clamp to step 50.
        assertEquals(50, EqMath.volumeToIndex(9999));
        for (int level = 0; level <= 6; level++) {
            assertEquals(level, EqMath.toNoiseGateIndex(EqMath.noiseGateValues[level]));
        }
        assertEquals(0, EqMath.noiseGateValues[0]);
        for (int i = 0; i < 8; i++) {
            int v = 0;
            while (EqMath.releaseTimeCodes[v] != EqMath.releaseTimeCodes[i]) {
                v++;
            }
            // Each release-time code first appears at its own index, so the eight codes are all
            // different.
            assertEquals(i, v);
        }
    }

    @Test
    public void levelPhaseAndSwitchBitsRoundTrip() {
        for (boolean phase : new boolean[] { false, true }) {
            for (int level : new int[] { 0, 41, 100, 106 }) {
                int code = EqMath.combineGain(phase, level);
                assertEquals(level, EqMath.getGain(code));
                assertEquals(phase, EqMath.getPhase(code));
                // Replacing the level with 45 by stripVolume and applyVolume keeps the phase bit,
                // the same as combining 45 directly.
                assertEquals(EqMath.combineGain(phase, 45), EqMath.applyVolume(EqMath.stripVolume(code), 45));
            }
            assertEquals(phase, EqMath.isMuted(EqMath.toMuteValue(phase)));
            assertEquals(phase, EqMath.toBoolean(EqMath.fromBoolean(phase)));
        }
        assertFalse(EqMath.isMuted(0));
        // A zero code reads as neither muted nor true.
        assertFalse(EqMath.toBoolean(0));
    }

    @Test
    public void localEfxTablesCoverEveryPresetAndBand() {
        for (int n = 0; n < 6; n++) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 46; j++) {
                    boolean b15 = j < 15;
                    // j from 0 to 14 indexes the 15-band tables, and j from 15 to 45 indexes the
                    // 31 bands of the alternate tables.
                    int band = b15 ? j : j - 15;
                    // Rows come in groups of eight per preset n, and only the first four rows of
                    // each group are checked here.
                    int g = (b15 ? EqMath.efxGains15 : EqMath.efxGainsAlt)[n * 8 + i][band];
                    // Every gain lies between codes 80 and 320 (-12 to +12 dB), and preset 0 is
                    // flat at 200 (0 dB).
                    assertTrue(g >= 80 && g <= 320 && (n > 0 || g == 200));
                    // the band frequencies are the codes EqualizerFragment's band reset writes
                    int[] bounds = b15 ? NumericConstants.boundsG : NumericConstants.boundsH;
                    assertEquals(EqMath.freqToRaw(EqMath.freqTable[bounds[band]]),
                            (b15 ? EqMath.efxFreqs15 : EqMath.efxFreqsAlt)[band]);
                }
            }
        }
    }
}
