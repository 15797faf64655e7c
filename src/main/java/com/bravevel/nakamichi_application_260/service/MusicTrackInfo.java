/*
 * Plain holder for one track's name, owning folder index and cluster number, each with a getter
 * and setter and no checks on the values.
 */
package com.bravevel.nakamichi_application_260.service;

/**
 * One track of the device's USB media: its name, the folder holding it (-1 when unknown) and the
 * FAT cluster the device reports while it plays.
 */
public class MusicTrackInfo {

    private String trackString = "";
    /**
     * Defaults to -1 so a track built with the no-argument constructor reads as having no known
     * folder rather than folder 0.
     */
    private int folderIndex = -1;
    private int trackCluster;

    /**
     * Gives an empty name, folder -1 and cluster 0 until the setters fill them.
     */
    public MusicTrackInfo() {
    }

    public MusicTrackInfo(String trackString, int folderIndex, int trackCluster) {
        this.trackString = trackString;
        this.folderIndex = folderIndex;
        this.trackCluster = trackCluster;
    }

    public String getTrackString() {
        return trackString;
    }

    public void setTrackString(String trackString) {
        this.trackString = trackString;
    }

    public int getFolderIndex() {
        return folderIndex;
    }

    public void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }

    public int getTrackCluster() {
        return trackCluster;
    }

    public void setTrackCluster(int trackCluster) {
        this.trackCluster = trackCluster;
    }
}
