/*
 * Plain holder for one folder's name, the span of tracks it owns and whether it came from the
 * device's list; each field has a getter and setter and neither constructor checks its arguments.
 */
package com.bravevel.nakamichi_application_260.service;

/**
 * One folder of the device's USB media. trackStartIndex is the absolute index of its first track.
 * listed is false for the empty placeholder BTService returns for an unknown index.
 */
public class MusicFolderInfo {

    private String folderString = "";
    /**
     * With trackNum tracks the folder covers absolute indexes trackStartIndex to trackStartIndex +
     * trackNum - 1; for example start 10 with 3 tracks means tracks 10, 11 and 12.
     */
    private int trackStartIndex;
    private int trackNum;
    private boolean listed;

    /**
     * Leaves the name empty, both counts 0 and listed false, the same state as the placeholder.
     */
    public MusicFolderInfo() {
    }

    public MusicFolderInfo(String folderString, int trackStartIndex, int trackNum) {
        this.folderString = folderString;
        this.trackStartIndex = trackStartIndex;
        this.trackNum = trackNum;
        // Only this constructor or setListed marks a folder as listed.
        this.listed = true;
    }

    public String getFolderString() {
        return folderString;
    }

    public void setFolderString(String folderString) {
        this.folderString = folderString;
    }

    public int getTrackStartIndex() {
        return trackStartIndex;
    }

    public void setTrackStartIndex(int trackStartIndex) {
        this.trackStartIndex = trackStartIndex;
    }

    public int getTrackNum() {
        return trackNum;
    }

    public void setTrackNum(int trackNum) {
        this.trackNum = trackNum;
    }

    public boolean getListed() {
        return listed;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }
}
