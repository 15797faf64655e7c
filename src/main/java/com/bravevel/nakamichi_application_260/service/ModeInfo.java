/*
 * Keeps a slot's name as the very array passed to setNameBytes, not a copy; it starts as an empty
 * array, so a new ModeInfo reports length 0.
 */
package com.bravevel.nakamichi_application_260.service;

/**
 * Name of one DSP mode (preset) slot as GBK bytes. An empty name (length 0) means the default
 * label is shown.
 */
public class ModeInfo {

    private byte[] nameBytes = new byte[0];

    public int getNameLength() {
        return nameBytes.length;
    }

    public byte[] getNameBytes() {
        return nameBytes;
    }

    public void setNameBytes(byte[] nameBytes) {
        this.nameBytes = nameBytes;
    }
}
