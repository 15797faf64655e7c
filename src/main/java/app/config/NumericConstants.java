/*
 * Holds shared numeric tables and tunable values as public statics; nothing here computes, so
 * callers index the arrays directly, and fields without final can be reassigned by any class.
 */
package app.config;

public class NumericConstants {

    public static int baseValue = 0x1024;
    public static int stepValue = 1;
    public static final int[] modeValues = { 0, 1, 2, 3 };

    public static int limitValue = 10;
    public static int shiftValue = 31;

    public static final int[] rateValues = { 1, 2, 3, 5, 7 };

    /**
     * Index of the band-reset Q in EqMath.qTableWide (1.78) and in EqMath.qTableNormal (1.2).
     */
    public static int extendedQIndex = 15;
    public static int defaultQIndex = 7;

    /**
     * Ascending, 15 entries; every entry also appears in boundsH, so this is a coarser pick from
     * the same grid.
     */
    public static final int[] boundsG = {
        0x14, 0x2b, 0x5c, 0x80, 0x99, 0xb0, 0xbd, 0xd4,
        0xec, 0x104, 0x11c, 0x128, 0x134, 0x14b, 0x158
    };
    /**
     * Ascending, 31 entries starting from zero.
     */
    public static final int[] boundsH = {
        0x00, 0x05, 0x0c, 0x14, 0x1e, 0x2b, 0x3c, 0x50,
        0x5c, 0x69, 0x75, 0x80, 0x8c, 0x99, 0xa4, 0xb0,
        0xbd, 0xc8, 0xd4, 0xe0, 0xec, 0xf8, 0x104, 0x110,
        0x11c, 0x128, 0x134, 0x140, 0x14b, 0x158, 0x165
    };

    public static float scaleI = 7.6f;
    public static float scaleJ = 8.01f;
}
