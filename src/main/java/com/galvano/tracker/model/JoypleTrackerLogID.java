package com.galvano.tracker.model;

/**
 * The log ids ("logid") of the collector. DW is the data warehouse log.
 */
public enum JoypleTrackerLogID {
    DW(1);

    private final int logID;

    JoypleTrackerLogID(int logID) {
        this.logID = logID;
    }

    public int getLogID() {
        return logID;
    }
}
