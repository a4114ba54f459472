package com.galvano.tracker.model;

/**
 * The sub ids ("subid") of DW logs: the funnel steps and the play-time (access) heartbeats.
 */
public enum JoypleTrackerDWLogSubID {
    FUNNEL(1),
    ACCESS(2);

    private final int logSubID;

    JoypleTrackerDWLogSubID(int logSubID) {
        this.logSubID = logSubID;
    }

    public int getLogSubID() {
        return logSubID;
    }
}
