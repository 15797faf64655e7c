/*
 * Defines fixed three-byte codes and a level-step table as shared constants.
 */
package app.config;

public class ResponseCodes {

    /**
     * The arrays are final but their bytes stay writable, so a caller that changes one alters it
     * for every user.
     */
    public static final byte[] codeA = {  0x00, 0x00, (byte) 0xa0 };
    public static final byte[] codeB = {  0x00, 0x00, (byte) 0xa1 };
    public static final byte[] codeC = {  0x00, 0x00, (byte) 0xa3 };
    public static final byte[] codeD = {  0x00, 0x00, (byte) 0xa4 };
    public static final byte[] codeE = {  0x00, 0x00, (byte) 0xa6 };
    public static final byte[] codeF = {  0x00, 0x00, (byte) 0xaa };
    public static final byte[] codeG = {  0x04, 0x00, (byte) 0xd0 };
    public static final byte[] codeH = {  0x07, 0x00, (byte) 0xd0 };

    /**
     * Nine values rising by 0x10, from 0x10 to 0x90.
     */
    public static final int[] levelSteps = {
        0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x80, 0x90
    };
}
