/*
 * Pairs two channel numbers fixed at construction with a link setting held once for the whole
 * class, so one direction applies to every ChannelInfo.
 */
package com.bravevel.nakamichi_application_260.service;

/**
 * One output channel and the partner it pairs with. The link direction is shared by every pair:
 * 0 off, 1 copies the first channel onto the second, 2 the second onto the first.
 */
public class ChannelInfo {

    /**
     * Static state outlives any screen or test: it keeps the last value set until setLinkDirection
     * changes it, which is why EqualizerPageTest resets it to 0 before each test. Values other
     * than 0, 1 and 2 are stored as given and also count as linked.
     */
    private static int linkDirection = 0;

    private final int firstChannel;
    private final int secondChannel;
    private boolean modified;
    private boolean updating;

    public ChannelInfo(int firstChannel, int secondChannel) {
        this.firstChannel = firstChannel;
        this.secondChannel = secondChannel;
    }

    public static boolean isLinked() {
        return linkDirection != 0;
    }

    public static void setLinkDirection(int direction) {
        linkDirection = direction;
    }

    public static int getLinkDirection() {
        return linkDirection;
    }

    public int getFirstChannel() {
        return firstChannel;
    }

    public int getSecondChannel() {
        return secondChannel;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }
}
